package galrevio.storieschat.Utilities;

import android.util.Patterns;

public class GlobalVariables {

    /**
     * Base address of the backend, without a trailing slash. Every API call goes to
     * SERVER_URL + "/v1/api/..." and the socket connects here too. The stand-in server listens
     * on http://127.0.0.1:8080 by default; -Dstorieschat.server=... points the app elsewhere.
     */
    public static final String SERVER_URL = System.getProperty("storieschat.server", "http://127.0.0.1:8080");

    /**
     * Tells a receiver which request or socket event a result belongs to.
     */
    public enum tags {
        GetData,
        GetPosts,
        GetSearch,
        GetMessages,
        GetContactUs,
        GetTerms,
        GetConsultationDetails,
        send_message,
        message_received,
        post_received,
        post_deleted,
        comment_received,
        comment_deleted,
        reply_received,
        reply_deleted,
        broadcast_post,
        broadcast_post_delete,
        broadcast_comment,
        broadcast_comment_delete,
        broadcast_reply,
        broadcast_reply_delete,
        consultation_group_received,
        consultation_group_deleted,
        consultation_group_user_received,
        consultation_group_user_deleted
    }

    public enum RequestType {
        Get,
        Post,
        Put,
        Delete
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

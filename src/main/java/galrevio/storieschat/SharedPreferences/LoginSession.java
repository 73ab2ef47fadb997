/*
 * Stores the signed-in user in its own SharedPreferences file through static methods, each of
 * which opens the file by name. saveData writes the profile and the is_login flag in one edit.
 * savePassword, setId and the count setters write their own keys separately, so saveData leaves
 * the password and counts untouched. String getters return "" and int getters a fixed default when
 * a key is absent. clearData empties this file, removes the token through ConfigurationFile and
 * restarts at LoginActivity.
 */
package galrevio.storieschat.SharedPreferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import galrevio.storieschat.Activities.LoginActivity;
import galrevio.storieschat.Models.UserModelInfo;

/**
 * The signed-in user. Sign-in always stores the id and password; the rest of the user is stored
 * by saveData, which is what makes the session remembered (isLogin) at the next start.
 */
public class LoginSession {

    /**
     * This file is separate from ConfigurationFile's, so clear() in clearData cannot touch the
     * language stored there.
     */
    private static final String FILE_NAME = "login_session";
    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_ID = "id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_USER_IMAGE = "user_image";
    private static final String KEY_USER_COVER = "user_cover";
    private static final String KEY_ABOUT = "about";
    private static final String KEY_BIO = "bio";
    private static final String KEY_SITE_URL = "site_url";
    private static final String KEY_IS_PRIVATE = "isprivate";
    /**
     * UserModelInfo has no password or counts, so these three keys are written only by their own
     * setters.
     */
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_MESSAGES_COUNT = "messages_count";
    private static final String KEY_NOTI_COUNT = "noti_count";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Used by every string getter, so a missing key reads as "". A null field given to saveData
     * also reads as "", because putString with null removes the key.
     */
    private static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    /**
     * user must not be null. All keys go into one edit, so they change together. apply() updates
     * the values in memory at once and writes them to disk in the background. is_login is set to
     * true only here and is cleared only by clearData.
     */
    public static void saveData(Context context, UserModelInfo user) {
        getPreferences(context).edit()
                .putBoolean(KEY_IS_LOGIN, true)
                .putInt(KEY_ID, user.id)
                .putString(KEY_USERNAME, user.username)
                .putString(KEY_EMAIL, user.email)
                .putString(KEY_USER_IMAGE, user.user_image)
                .putString(KEY_USER_COVER, user.user_cover)
                .putString(KEY_ABOUT, user.about)
                .putString(KEY_BIO, user.bio)
                .putString(KEY_SITE_URL, user.site_url)
                .putInt(KEY_IS_PRIVATE, user.isprivate)
                .apply();
    }

    /**
     * false until saveData has run, and false again after clearData.
     */
    public static boolean isLogin(Context context) {
        return getPreferences(context).getBoolean(KEY_IS_LOGIN, false);
    }

    /**
     * Forgets the user and the token, then opens the sign-in screen on a fresh task.
     */
    public static void clearData(Context context) {
        // clear() drops every key in this file, including the password and both counts; the token
        // lives in ConfigurationFile and needs its own removal.
        getPreferences(context).edit().clear().apply();
        ConfigurationFile.clearToken(context);

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a context that is not an Activity start the screen; CLEAR_TASK removes the
        // task's existing activities, so back cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * -1 when nobody is signed in, which matches no user.
     */
    public static int getId(Context context) {
        return getPreferences(context).getInt(KEY_ID, -1);
    }

    public static void setId(Context context, int id) {
        // Writes the id alone; is_login and the other keys stay as they are.
        getPreferences(context).edit().putInt(KEY_ID, id).apply();
    }

    public static String getUsername(Context context) {
        return getString(context, KEY_USERNAME);
    }

    public static String getEmail(Context context) {
        return getString(context, KEY_EMAIL);
    }

    public static String getUserImage(Context context) {
        return getString(context, KEY_USER_IMAGE);
    }

    public static String getUserCover(Context context) {
        return getString(context, KEY_USER_COVER);
    }

    public static String getAbout(Context context) {
        return getString(context, KEY_ABOUT);
    }

    public static String getBio(Context context) {
        return getString(context, KEY_BIO);
    }

    public static String getSiteUrl(Context context) {
        return getString(context, KEY_SITE_URL);
    }

    public static String getPassword(Context context) {
        return getString(context, KEY_PASSWORD);
    }

    public static void savePassword(Context context, String password) {
        getPreferences(context).edit().putString(KEY_PASSWORD, password).apply();
    }

    /**
     * 1 means private.
     */
    public static boolean isPrivate(Context context) {
        // A missing key reads as 0, and only a stored 1 counts as private. Example: 0 gives false,
        // 1 gives true, 2 gives false.
        return getPreferences(context).getInt(KEY_IS_PRIVATE, 0) == 1;
    }

    public static void setIsPrivate(Context context, int isPrivate) {
        // Takes the raw int, the same form saveData stores from UserModelInfo.isprivate.
        getPreferences(context).edit().putInt(KEY_IS_PRIVATE, isPrivate).apply();
    }

    public static int getMessagesCount(Context context) {
        // 0 when never stored, and again after clearData.
        return getPreferences(context).getInt(KEY_MESSAGES_COUNT, 0);
    }

    public static void setMessagesCount(Context context, int messagesCount) {
        getPreferences(context).edit().putInt(KEY_MESSAGES_COUNT, messagesCount).apply();
    }

    public static int getNotiCount(Context context) {
        return getPreferences(context).getInt(KEY_NOTI_COUNT, 0);
    }

    public static void setNotiCount(Context context, int notiCount) {
        getPreferences(context).edit().putInt(KEY_NOTI_COUNT, notiCount).apply();
    }

    public static void setCounts(Context context, int messagesCount, int notiCount) {
        // Both counts go into one edit, so they change together; each getter reads 0 until a count
        // is set.
        getPreferences(context).edit()
                .putInt(KEY_MESSAGES_COUNT, messagesCount)
                .putInt(KEY_NOTI_COUNT, notiCount)
                .apply();
    }
}

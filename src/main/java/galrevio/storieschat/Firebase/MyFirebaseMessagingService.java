/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification.
 * onMessageReceived reads the title, body, numeric type and target id from the data payload. When
 * there is no data, it reads only the title and body from the notification payload, then hands
 * everything to buildNotif. buildNotif picks the activity that a tap opens from the type and, for
 * every type except messages, raises the unread count stored through LoginSession before posting.
 * All notifications share id 0, so each new one replaces the one before.
 */
package galrevio.storieschat.Firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import galrevio.storieschat.Activities.DetailsmessageActivity;
import galrevio.storieschat.Activities.NotificationsActivity;
import galrevio.storieschat.Activities.StoryDetailsActivity;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * These are the values the "type" field must parse to; any other number falls to the default
     * branch and is treated like GENERAL_NOTIFICATION.
     */
    private static final int FRIEND_REQUEST_NOTIFICATION = 1;
    private static final int ACCEPTED_NOTIFICATION = 2;
    private static final int COMMENT_NOTIFICATION = 3;
    private static final int GENERAL_NOTIFICATION = 4;
    private static final int MESSAGE_NOTIFICATION = 5;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = "";
        String message = "";
        String type = "";
        int typeId = 0;
        Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Log.d(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        Log.d(TAG, "FCM Data Message: " + remoteMessage.getData().toString());

        try {
            // The app name is only a starting title. A data payload without "title" overwrites it
            // with an empty string, because optString returns "" for missing keys. A notification
            // payload overwrites it with its own title, which may be null.
            title = getString(R.string.app_name);
            if (remoteMessage.getData().size() > 0) {
                JSONObject jsonobject = new JSONObject(remoteMessage.getData());
                title = jsonobject.optString("title");
                message = jsonobject.optString("body");
                type = jsonobject.optString("type");
                // optInt yields 0 when "id" is missing or not numeric, so the types that pass the
                // id on then send "0".
                typeId = jsonobject.optInt("id");
            } else
                if (remoteMessage.getNotification() != null) {
                    title = remoteMessage.getNotification().getTitle();
                    message = remoteMessage.getNotification().getBody();
                }

            // A missing type is a general notification. Otherwise type must be a decimal integer
            // string: anything else throws here, the catch blocks only print it, and no
            // notification is posted.
            buildNotif(title, message, type.isEmpty() ? GENERAL_NOTIFICATION : Integer.valueOf(type), typeId);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildNotif(String title, String message, int type, int id) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Context context = getApplicationContext();
        Intent notificationIntent;
        // Example: type "3" with id 42 parses to COMMENT_NOTIFICATION and opens
        // StoryDetailsActivity with the extra id "42". Type "9" has no case and goes to the
        // default branch.
        switch (type) {
            case FRIEND_REQUEST_NOTIFICATION:
            notificationIntent = new Intent(context, NotificationsActivity.class);
            notificationIntent.putExtra("x", 1);
            // Read-then-write on the stored count, adding one unread notification.
            LoginSession.setNotiCount(getApplicationContext(),LoginSession.getNotiCount(getApplicationContext())+1);
            break;
            case ACCEPTED_NOTIFICATION:
                notificationIntent = new Intent(context, NotificationsActivity.class);
                notificationIntent.putExtra("id", String.valueOf(id));
                LoginSession.setNotiCount(getApplicationContext(),LoginSession.getNotiCount(getApplicationContext())+1);

                break;
            case COMMENT_NOTIFICATION:
                notificationIntent = new Intent(context, StoryDetailsActivity.class);
                notificationIntent.putExtra("id", String.valueOf(id));
                LoginSession.setNotiCount(getApplicationContext(),LoginSession.getNotiCount(getApplicationContext())+1);

                break;
            case MESSAGE_NOTIFICATION:
                notificationIntent = new Intent(context, DetailsmessageActivity.class);
                notificationIntent.putExtra("id", String.valueOf(id));
                // The push title doubles as the conversation name, and the unread count is left
                // unchanged for messages.
                notificationIntent.putExtra("name", title);

                break;
            default:
                notificationIntent = new Intent(context, NotificationsActivity.class);
                LoginSession.setNotiCount(getApplicationContext(),LoginSession.getNotiCount(getApplicationContext())+1);

                break;


        }
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP brings an
        // already open instance of the target forward by removing the activities above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later push to the same target activity
        // replaces the extras of the existing PendingIntent instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.logo);

        NotificationCompat.Builder mBuilder = null;

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating the channel again on each push does not
        // duplicate it, because the system keeps one channel per id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("ID", "Name", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());

        }
        // Both branches set the same small icon; only the large logo bitmap depends on Lollipop or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_logo_text);
            mBuilder.setLargeIcon(icon);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_logo_text);
        }
        mBuilder.setContentTitle(title).setContentText(message)
                .setContentIntent(pendingIntent).setSound(soundUri).setAutoCancel(true).build();

        // With the fixed id 0, posting again replaces the visible notification rather than
        // stacking a second one.
        mNotificationManager.notify(0, mBuilder.build());
    }
}

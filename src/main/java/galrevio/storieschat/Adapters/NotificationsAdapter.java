/*
 * Lists notifications, showing the sender's avatar, an HTML line with the colored name followed by
 * the message text, and the creation date. The click handler is attached in onBindViewHolder and
 * branches on the notification type. Types 1 and 2 treat the notification id as a user id: it
 * opens the user's own profile fragment in HomeActivity or ViewProfileActivity for anyone else.
 * Type 3 passes the id to StoryDetailsActivity. Any other type makes the tap do nothing.
 */
package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.StoryDetailsActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Models.NotificationsModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationsViewHolder> {

    private Activity activity;
    private ArrayList<NotificationsModelInfo> notifications;

    public NotificationsAdapter(Activity activity, ArrayList<NotificationsModelInfo> notifications) {
        this.activity = activity;
        this.notifications = notifications;
    }

    @Override
    public NotificationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layout = activity.getLayoutInflater().inflate(R.layout.item_notifications, parent, false);
        NotificationsViewHolder notificationsViewHolder = new NotificationsViewHolder(layout);
        return notificationsViewHolder;
    }

    @Override
    public void onBindViewHolder(NotificationsViewHolder holder, final int position) {

        holder.bind(notifications.get(position));

        // The listener captures the position at bind time and looks up the item again from the
        // list when the row is tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int type = notifications.get(position).type;
                if (type == 1 || type == 2) {

                    // The id is stored as a String, so Integer.valueOf requires a numeric value
                    // and throws NumberFormatException otherwise before it is compared with the
                    // session id.
                    if (Integer.valueOf(notifications.get(position).id) == LoginSession.getId(activity)) {
                        ((HomeActivity) activity).pushFragment(4729, null);
                    } else {
                        //view profile
                        Intent intent = new Intent(activity, ViewProfileActivity.class);
                        // Here the id is forwarded unchanged as a String extra.
                        intent.putExtra("id", notifications.get(position).id);
                        activity.startActivity(intent);
                    }

                } else if (type == 3) {

                    Intent intent = new Intent(activity, StoryDetailsActivity.class);
                    // For type 3 the same id field is passed on as a story id.
                    intent.putExtra("id", notifications.get(position).id);
                    activity.startActivity(intent);
                }

            }
        });


    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public class NotificationsViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profilePhotoImage;
        private TextView notificationTextView;
        private TextView dateTextView;


        public NotificationsViewHolder(View view) {
            super(view);

            profilePhotoImage = (CircleImageView) view.findViewById(R.id.profile_photo_image);
            notificationTextView = (TextView) view.findViewById(R.id.notification_text_view);
            dateTextView = (TextView) view.findViewById(R.id.date_text_view);
        }

        public void bind(final NotificationsModelInfo notification) {

            // A synchronous Picasso exception is logged and replaced by the default avatar.
            try {
                Picasso.with(activity)
                        .load(notification.user_image)
                        .placeholder(R.drawable.ic_default_image_user)
                        .error(R.drawable.ic_default_image_user)
                        .into(profilePhotoImage);
            } catch (Exception error) {
                error.printStackTrace();
                profilePhotoImage.setImageResource(R.drawable.ic_default_image_user);
            }

            // The name is wrapped in a font tag carrying the accent color, and the message is
            // appended after it; because Html.fromHtml parses the whole string, any markup inside
            // the name or message is rendered as markup too.
            String message = "<font color='" + activity.getResources().getColor(R.color.colorAccent) + "'>" + notification.name + " </font>" + notification.message;
            notificationTextView.setText(Html.fromHtml(message));
            dateTextView.setText(notification.created_at);

        }
    }
}

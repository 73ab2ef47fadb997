/*
 * Shows a list of conversations, one per row, with the other user's avatar, username, reply text
 * and creation date. Each row has three click targets. The avatar and the username both open
 * ViewProfileActivity with the user id as a String extra. A tap anywhere else on the row opens
 * DetailsmessageActivity with the conversation id, the username and the same user id. The adapter
 * keeps the caller's list and reads its size for the item count.
 */
package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import galrevio.storieschat.Activities.DetailsmessageActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Models.ConversationModelInfo;
import galrevio.storieschat.R;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessagesViewHolder> {

    private Activity activity;
    private ArrayList<ConversationModelInfo> messages;

    public MessagesAdapter(Activity activity, ArrayList<ConversationModelInfo> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public MessagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated without attaching, because RecyclerView adds the row itself.
        View layout = activity.getLayoutInflater().inflate(R.layout.item_messages, parent, false);
        MessagesViewHolder messagesViewHolder = new MessagesViewHolder(layout);
        return messagesViewHolder;
    }

    @Override
    public void onBindViewHolder(MessagesViewHolder holder, final int position) {

        holder.bind(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public class MessagesViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profilePhotoImage;
        private TextView usernameTextView;
        private TextView messageTextView;
        private TextView dateTextView;


        public MessagesViewHolder(View view) {
            super(view);

            profilePhotoImage = (CircleImageView) view.findViewById(R.id.profile_photo_image);
            usernameTextView = (TextView) view.findViewById(R.id.username_text_view);
            messageTextView = (TextView) view.findViewById(R.id.message_text_view);
            dateTextView = (TextView) view.findViewById(R.id.date_text_view);
        }

        public void bind(final ConversationModelInfo message) {

            // Falls back to the default avatar if Picasso throws while the request is being set
            // up; failures during loading use the error drawable.
            try {
                Picasso.with(activity)
                        .load(message.user_image)
                        .placeholder(R.drawable.ic_default_image_user)
                        .error(R.drawable.ic_default_image_user)
                        .into(profilePhotoImage);
            } catch (Exception error) {
                error.printStackTrace();
                profilePhotoImage.setImageResource(R.drawable.ic_default_image_user);
            }

            usernameTextView.setText(message.username);
            messageTextView.setText(message.reply);
            dateTextView.setText(message.created_at);

            // The avatar and the name have their own click listeners, so they consume the tap and
            // open the profile instead of triggering the row listener below.
            profilePhotoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //view profile
                    Intent intent = new Intent(activity, ViewProfileActivity.class);
                    intent.putExtra("id", String.valueOf(message.user_id));
                    activity.startActivity(intent);
                }
            });

            usernameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //view profile
                    Intent intent = new Intent(activity, ViewProfileActivity.class);
                    intent.putExtra("id", String.valueOf(message.user_id));
                    activity.startActivity(intent);

                }
            });

            // This listener handles taps on the rest of the row and is replaced on each bind, so
            // it always refers to the currently bound conversation.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //details message
                    Intent intent = new Intent(activity, DetailsmessageActivity.class);
                    // The conversation id is passed with its model type, while the user id is
                    // converted to a String, so the receiving activity must read each extra with
                    // the matching type.
                    intent.putExtra("conversation_id", message.id);
                    intent.putExtra("name", message.username);
                    intent.putExtra("id", String.valueOf(message.user_id));
                    activity.startActivity(intent);
                }
            });
        }
    }
}

/*
 * Shows the messages of one conversation, with each row choosing between two mirrored layouts. It
 * compares the message's user_id with the signed-in id from LoginSession, then fills only the
 * chosen layout with the text, date and avatar, and picks a bubble background for the "ar" or "en"
 * language setting. Tapping an avatar leads to the user's own home screen or to another user's
 * profile. A long press on any row asks for confirmation and then calls
 * ConversationConnection.deleteMessage with the message id, the row position and the activity's
 * progress view.
 */
package galrevio.storieschat.Adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import galrevio.storieschat.Activities.DetailsmessageActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Connections.ConversationConnection;
import galrevio.storieschat.Models.ConversationDetailsModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ConversationDetailsAdapter extends RecyclerView.Adapter<ConversationDetailsAdapter.ConversationDetailsViewHolder> {


    private ArrayList<ConversationDetailsModelInfo> conversationDetails;
    /**
     * Typed as DetailsmessageActivity, not a plain Activity, because the delete call reads its
     * progress field.
     */
    private DetailsmessageActivity activity;

    public ConversationDetailsAdapter(DetailsmessageActivity activity, ArrayList<ConversationDetailsModelInfo> conversationDetails) {
        this.activity = activity;
        this.conversationDetails = conversationDetails;
    }

    @Override
    public ConversationDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is given only for layout params; RecyclerView attaches the row itself.
        View view = activity.getLayoutInflater().inflate(R.layout.item_details_messages, parent, false);
        return new ConversationDetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConversationDetailsViewHolder holder, int position) {
        // The position is captured by the long-press handler and passed to the delete call.
        holder.bind(conversationDetails.get(position), position);
    }

    @Override
    public int getItemCount() {
        return conversationDetails.size();
    }

    /**
     * Each row holds both a sender and a receiver layout, and bind shows exactly one of them.
     */
    public class ConversationDetailsViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout senderLayout;
        private LinearLayout senderMessageLayout;
        private CircleImageView senderImage;
        private TextView senderMessage;
        private TextView senderDate;

        private LinearLayout receiverLayout;
        private LinearLayout receiverMessageLayout;
        private TextView receiverMessage;
        private TextView receiverDate;
        private CircleImageView receiverImage;

        public ConversationDetailsViewHolder(View itemView) {
            super(itemView);
            senderLayout = (LinearLayout) itemView.findViewById(R.id.sender_layout);
            senderMessageLayout = (LinearLayout) itemView.findViewById(R.id.sender_message_layout);
            senderImage = (CircleImageView) itemView.findViewById(R.id.sender_image);
            senderMessage = (TextView) itemView.findViewById(R.id.sender_message);
            senderDate = (TextView) itemView.findViewById(R.id.sender_date);

            receiverLayout = (LinearLayout) itemView.findViewById(R.id.receiver_layout);
            receiverMessageLayout = (LinearLayout) itemView.findViewById(R.id.receiver_message_layout);
            receiverMessage = (TextView) itemView.findViewById(R.id.receiver_message);
            receiverDate = (TextView) itemView.findViewById(R.id.receiver_date);
            receiverImage = (CircleImageView) itemView.findViewById(R.id.receiver_image);

        }

        public void bind(final ConversationDetailsModelInfo message, final int position) {
            // Messages of the current user are shown in the receiver layout
            if (message.user_id == LoginSession.getId(activity)) {
                // Both layouts' visibility is set on every bind because a reused holder may have
                // shown the other side before.
                senderLayout.setVisibility(View.GONE);
                receiverLayout.setVisibility(View.VISIBLE);

                // Only "ar" and "en" select a background; any other language code leaves this
                // view's background as it was inflated or last set.
                if (ConfigurationFile.getCurrentLanguage(activity).equals("ar")) {
                    receiverMessageLayout.setBackground(activity.getResources().getDrawable(R.drawable.receiver_message_ar));
                }
                else if (ConfigurationFile.getCurrentLanguage(activity).equals("en")) {
                    receiverMessageLayout.setBackground(activity.getResources().getDrawable(R.drawable.receiver_message_en));
                }


                receiverMessage.setText(message.reply);
                receiverDate.setText(message.created_at);
                try {
                        // If loading throws, the catch puts the default image on the view so the
                        // avatar is not left showing an earlier row's photo.
                        Picasso.with(activity).load(message.user_image).placeholder(R.drawable.ic_default_image_user).error(R.drawable.ic_default_image_user).into(receiverImage);
                } catch (Exception e) {
                    e.printStackTrace();
                    receiverImage.setImageResource(R.drawable.ic_default_image_user);
                }

                receiverImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NEW_TASK is added and the fragmentID extra of 4729 is passed, so
                        // HomeActivity decides which screen to open from that extra.
                        Intent intent = new Intent(activity, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("fragmentID", 4729);
                        activity.startActivity(intent);
                    }
                });
            } else {
                // This branch covers every message whose user_id differs from the signed-in id.
                receiverLayout.setVisibility(View.GONE);
                senderLayout.setVisibility(View.VISIBLE);


                if (ConfigurationFile.getCurrentLanguage(activity).equals("ar")) {
                    senderMessageLayout.setBackground(activity.getResources().getDrawable(R.drawable.sender_message_ar));
                }
                else if (ConfigurationFile.getCurrentLanguage(activity).equals("en")) {
                    // As on the receiver side, language codes other than "ar" and "en" keep the
                    // current background.
                    senderMessageLayout.setBackground(activity.getResources().getDrawable(R.drawable.sender_message_en));
                }

                senderMessage.setText(message.reply);
                senderDate.setText(message.created_at);
                try {
                        Picasso.with(activity).load(message.user_image).placeholder(R.drawable.ic_default_image_user).error(R.drawable.ic_default_image_user).into(senderImage);
                } catch (Exception e) {
                    e.printStackTrace();
                    senderImage.setImageResource(R.drawable.ic_default_image_user);
                }

                senderImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ViewProfileActivity.class);
                        // The id is sent as a String, so ViewProfileActivity receives text even
                        // though user_id is compared as a number above.
                        intent.putExtra("id", String.valueOf(message.user_id));
                        activity.startActivity(intent);
                    }
                });
            }

            // The listener is set on the whole row, so the delete prompt works for messages from
            // either side.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Nothing is deleted on the long press itself; the connection is called only
                    // from the positive button.
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.delete_message))
                            .setMessage(activity.getString(R.string.sure_delete_message))

                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continue with delete operation
                                    ConversationConnection.deleteMessage(activity, message.id, position, activity.progress);
                                }
                            })

                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            })
                            .show();
                    // Returning true consumes the long press, so no ordinary click is delivered
                    // after it.
                    return true;
                }
            });
        }
    }

}

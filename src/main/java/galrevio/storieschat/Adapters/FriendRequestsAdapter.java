/*
 * Lists incoming friend requests, each with a photo, the sender's name in the accent color
 * followed by the request message, and a date. The confirm and delete buttons get their listeners
 * once, when the holder is built. They look up the request at click time and pass its id, index,
 * fragment and progress bar to ProfileConnection. Tapping anywhere else on the row opens the
 * sender's profile. The confirm path casts the activity to NotificationsActivity, so that is the
 * activity the adapter expects.
 */
package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import galrevio.storieschat.Activities.NotificationsActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.Fragments.FriendRequestsFragment;
import galrevio.storieschat.Models.FriendRequestsModelInfo;
import galrevio.storieschat.R;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FriendRequestsAdapter extends RecyclerView.Adapter<FriendRequestsAdapter.FriendRequestsViewHolder> {

    private Activity activity;
    private FriendRequestsFragment friendRequestsFragment;
    /**
     * The list is shared with the caller by reference; button handlers index into it at click
     * time, so it must match what the adapter was last notified of.
     */
    private ArrayList<FriendRequestsModelInfo> friendRequests;

    public FriendRequestsAdapter(Activity activity, FriendRequestsFragment friendRequestsFragment, ArrayList<FriendRequestsModelInfo> friendRequests) {
        this.activity = activity;
        this.friendRequestsFragment = friendRequestsFragment;
        this.friendRequests = friendRequests;
    }

    @Override
    public FriendRequestsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = activity.getLayoutInflater().inflate(R.layout.item_friend_requests, parent, false);
        return new FriendRequestsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FriendRequestsViewHolder holder, int position) {
        // Unlike the buttons, bind needs no position because the row click captures the request
        // object itself.
        holder.bind(friendRequests.get(position));
    }

    @Override
    public int getItemCount() {
        return friendRequests.size();
    }

    public class FriendRequestsViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView profilePhotoImage;
        private TextView friendRequestTextView;
        private TextView dateTextView;
        private Button confirmFriendRequestButton;
        private Button deleteFriendRequestButton;

        public FriendRequestsViewHolder(View itemView) {
            super(itemView);
            profilePhotoImage = (CircleImageView) itemView.findViewById(R.id.profile_photo_image);
            friendRequestTextView = (TextView) itemView.findViewById(R.id.friend_request_text_view);
            dateTextView = (TextView) itemView.findViewById(R.id.date_text_view);
            confirmFriendRequestButton = (Button) itemView.findViewById(R.id.confirm_friend_request_button);
            // The listener is built once per holder, not once per bind, so it asks for
            // getAdapterPosition when tapped; after earlier rows are removed this gives the row's
            // current index, not the one it had when bound.
            confirmFriendRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    // NO_POSITION is reported while the holder's item is being removed or a layout
                    // is pending; the tap is then ignored instead of indexing the list with -1.
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The request's id and the current index go to the connection along with the
                    // fragment's progress bar; the activity must be a NotificationsActivity for
                    // this cast.
                    ProfileConnection.confirmFriendRequest((NotificationsActivity) activity, friendRequestsFragment, friendRequests.get(pos).id, pos, friendRequestsFragment.progressBar);
                }
            });
            deleteFriendRequestButton = (Button) itemView.findViewById(R.id.delete_friend_request_button);
            deleteFriendRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The delete button calls unfollowFriend with the id passed through
                    // Integer.valueOf, and it uses the plain Activity with no cast.
                    ProfileConnection.unfollowFriend(activity, friendRequestsFragment, Integer.valueOf(friendRequests.get(pos).id), pos, friendRequestsFragment.progressBar);
                }
            });
        }

        public void bind(final FriendRequestsModelInfo friendRequest) {
            try {
                    Picasso.with(activity).load(friendRequest.user_image).placeholder(R.drawable.ic_default_image_user).error(R.drawable.ic_default_image_user).into(profilePhotoImage);
            } catch (Exception e) {
                e.printStackTrace();
                profilePhotoImage.setImageResource(R.drawable.ic_default_image_user);
            }
            // The sender's name is highlighted in the accent color
            String convertedFriendRequest = "<font color='" + activity.getResources().getColor(R.color.colorAccent) + "'>" + friendRequest.name + " </font>" + friendRequest.message;
            friendRequestTextView.setText(Html.fromHtml(convertedFriendRequest));
            dateTextView.setText(friendRequest.created_at);

            // This listener is set again on every bind because it captures this row's request; it
            // sends the request's id as the "id" extra.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ViewProfileActivity.class);
                    intent.putExtra("id", friendRequest.id);
                    activity.startActivity(intent);
                }
            });
        }
    }
}

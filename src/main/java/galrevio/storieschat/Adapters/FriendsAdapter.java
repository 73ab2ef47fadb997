/*
 * Binds a list of friends to the rows of item_friends, showing each friend's avatar and username.
 * The adapter keeps the caller's list and reads its size for the item count. When the adapter's id
 * matches the logged-in user's id, each row shows an options icon. That icon opens a
 * block/unfollow dialog, which passes the friend's id and current row position to
 * ProfileConnection. Tapping a row opens ViewProfileActivity for another user, or pushes a
 * fragment on HomeActivity when the row is the logged-in user.
 */
package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.Fragments.FriendsFragment;
import galrevio.storieschat.Models.FriendsModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendsViewHolder> {

    private Activity activity;
    private FriendsFragment friendsFragment;
    private ArrayList<FriendsModel> friends;
    /**
     * Compared with the session id in bind; only when they are equal does each row offer block and
     * unfollow.
     */
    private int id;

    public FriendsAdapter(Activity activity, FriendsFragment friendsFragment, ArrayList<FriendsModel> friends, int id) {
        this.activity = activity;
        this.friendsFragment = friendsFragment;
        this.friends = friends;
        this.id = id;
    }

    @Override
    public FriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row is inflated against the parent for layout params but not attached, because
        // RecyclerView adds the view itself.
        View layout = activity.getLayoutInflater().inflate(R.layout.item_friends, parent, false);
        FriendsViewHolder friendsViewHolder = new FriendsViewHolder(layout);
        return friendsViewHolder;
    }

    @Override
    public void onBindViewHolder(FriendsViewHolder holder, final int position) {

        holder.bind(friends.get(position));
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    /**
     * Looks up the three row views once, so recycled rows reuse them on every bind.
     */
    public class FriendsViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView friendProfilePhoto;
        private TextView friendNameText;
        private ImageView friendOptionsImage;


        public FriendsViewHolder(View view) {
            super(view);

            friendProfilePhoto = (CircleImageView) view.findViewById(R.id.friend_profile_photo);
            friendNameText = (TextView) view.findViewById(R.id.friend_name_text);
            friendOptionsImage = (ImageView) view.findViewById(R.id.friend_options_image);
        }

        public void bind(final FriendsModel friend) {

            // A synchronous exception thrown by Picasso falls back to the default avatar; a load
            // that fails later shows the error drawable instead.
            try {
                Picasso.with(activity)
                        .load(friend.user_image)
                        .placeholder(R.drawable.ic_default_image_user)
                        .error(R.drawable.ic_default_image_user)
                        .into(friendProfilePhoto);
            } catch (Exception error) {
                friendProfilePhoto.setImageResource(R.drawable.ic_default_image_user);
            }

            friendNameText.setText(friend.username);

            // Visibility is set in both branches because holders are recycled, so a row reused
            // from another binding must not keep a stale icon or listener state.
            if (id == LoginSession.getId(activity)) {

                friendOptionsImage.setVisibility(View.VISIBLE);
                friendOptionsImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The labels come from string resources, and the dialog matches the tapped
                        // label against the same resources, so the order of the two adds does not
                        // affect which action runs.
                        final ArrayAdapter<String> friendOptions = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item);
                        friendOptions.add(activity.getString(R.string.block));
                        friendOptions.add(activity.getString(R.string.unfollow));

                        // Item 0 is preselected, and tapping any item runs its action at once and
                        // then dismisses the dialog.
                        new AlertDialog.Builder(activity)
                                .setSingleChoiceItems(friendOptions, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int position) {

                                        String optionName = friendOptions.getItem(position);

                                        if (optionName.equals(activity.getString(R.string.block))) {

                                            // The position is read when the option is tapped, not
                                            // when the row was bound, so it reflects the row's
                                            // current place in the list; this call requires the
                                            // activity to be a HomeActivity.
                                            ProfileConnection.blockFriend((HomeActivity) activity, friendsFragment, friend.id, getAdapterPosition(), null);

                                        } else if (optionName.equals(activity.getString(R.string.unfollow))) {

                                            // Unlike block, unfollow hands over the fragment's
                                            // progress bar to the connection call.
                                            ProfileConnection.unfollowFriend(activity, friendsFragment, friend.id, getAdapterPosition(), friendsFragment.progressBar);
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                    }
                });

            } else {
                friendOptionsImage.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind so it captures the friend now shown in this
            // row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The user's own entry stays inside HomeActivity instead of opening the
                    // separate profile screen.
                    if (friend.id == LoginSession.getId(activity)) {
                        ((HomeActivity) activity).pushFragment(4729, null);
                    } else {
                        Intent intent = new Intent(activity, ViewProfileActivity.class);
                        // The id travels as a String extra under "id", the same key the other
                        // adapters use for ViewProfileActivity.
                        intent.putExtra("id", String.valueOf(friend.id));
                        activity.startActivity(intent);
                    }
                }
            });
        }
    }
}

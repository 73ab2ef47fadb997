/*
 * Shows a list of users as rows with a photo, name, about text, an options icon that asks
 * ProfileConnection to block that user, a button that opens the user's profile, and an ad slot on
 * some rows. The signed-in user's id from LoginSession is checked on each bind and on each button
 * tap. It decides whether the options icon shows and where the profile button leads. The block
 * action and the own-profile path both cast the activity to HomeActivity, so the adapter must be
 * built with a HomeActivity for those taps to work.
 */
package galrevio.storieschat.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.Fragments.DetailsconstaltantFragment;
import galrevio.storieschat.Models.UserModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ConsultationGroupDetailsAdapter extends RecyclerView.Adapter<ConsultationGroupDetailsAdapter.ConsultationGroupDetailsViewHolder> {

    /**
     * The caller's list is held by reference and read by index, so changes to it must be followed
     * by the matching notify call before the next layout.
     */
    private ArrayList<UserModelInfo> users;
    private DetailsconstaltantFragment detailsconstaltantFragment;
    private Activity activity;

    public ConsultationGroupDetailsAdapter(Activity activity, DetailsconstaltantFragment detailsconstaltantFragment, ArrayList<UserModelInfo> users) {
        this.activity = activity;
        this.detailsconstaltantFragment = detailsconstaltantFragment;
        this.users = users;
    }

    @Override
    public ConsultationGroupDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params resolve.
        View view = activity.getLayoutInflater().inflate(R.layout.item_consultation_group_details, parent, false);
        return new ConsultationGroupDetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConsultationGroupDetailsViewHolder holder, int position) {
        // The position is passed on so the block action can tell the connection which row it
        // concerns.
        holder.bind(users.get(position), position);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class ConsultationGroupDetailsViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView userProfilePhoto;
        private TextView userNameText;
        private ImageView userOptionsImage;
        private TextView userDetailsText;
        private Button viewProfileButton;
        private AdView adView;

        public ConsultationGroupDetailsViewHolder(View itemView) {
            super(itemView);
            userProfilePhoto = (CircleImageView) itemView.findViewById(R.id.user_profile_photo);
            userNameText = (TextView) itemView.findViewById(R.id.user_name_text);
            userOptionsImage = (ImageView) itemView.findViewById(R.id.user_options_image);
            userDetailsText = (TextView) itemView.findViewById(R.id.user_details_text);
            viewProfileButton = (Button) itemView.findViewById(R.id.view_profile_button);
            adView=(AdView)itemView.findViewById(R.id.adView);

        }

        public void bind(final UserModelInfo user, final int position) {
            // If Picasso throws here, the catch sets the default image directly, so a recycled row
            // does not keep the previous user's photo.
            try {
                    Picasso.with(activity).load(user.user_image).placeholder(R.drawable.ic_default_image_user).error(R.drawable.ic_default_image_user).into(userProfilePhoto);
            } catch (Exception e) {
                e.printStackTrace();
                userProfilePhoto.setImageResource(R.drawable.ic_default_image_user);
            }
            userNameText.setText(user.username);

            Log.e("gvgvg", String.valueOf(LoginSession.getId(activity)));
            // The current user cannot block himself
            if (user.id == LoginSession.getId(activity)) {
                userOptionsImage.setVisibility(View.GONE);
            } else {
                userOptionsImage.setVisibility(View.VISIBLE);
            }
            userOptionsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The fragment, user id and bound position are handed to the connection; the
                    // final argument is null.
                    ProfileConnection.blockFriend((HomeActivity) activity, detailsconstaltantFragment, user.id, position, null);
                }
            });


            userDetailsText.setText(user.about);

            viewProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is compared when the button is tapped, not when the row is bound, so
                    // it uses the session id at that moment.
                    if (user.id == LoginSession.getId(activity)) {
                        ((HomeActivity) activity).pushFragment(4729, null);
                    } else {
                        Intent intent = new Intent(activity, ViewProfileActivity.class);
                        // This putExtra overload requires UserModelInfo to be Serializable or
                        // Parcelable; the whole object is sent under "data".
                        intent.putExtra("data", user);
                        activity.startActivity(intent);
                    }
                }
            });

            // An ad is shown after every third item
            if ((position + 1) % 3 == 0) {
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                // Hiding is needed because a reused holder that showed an ad would otherwise keep
                // it on a row that should have none.
                adView.setVisibility(View.GONE);
            }
        }
    }
}

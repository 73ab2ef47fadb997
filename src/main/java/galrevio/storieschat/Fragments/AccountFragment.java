/*
 * Shows a user's profile inside HomeActivity. The header widgets it fills (toolbar title, cover
 * background, photo, friends count, follow button) belong to the activity, while this fragment's
 * own layout holds the message button and three tabs. Everything starts from the
 * ProfileDataModelInfo passed as the "data" argument; without it, no view is set up and the header
 * is left untouched. setUserData fills the header, and friendFollowed rebinds the follow and
 * message buttons for the current follow state. Follow, unfollow and block requests go through
 * ProfileConnection, which receives this fragment and its progress bar.
 */
package galrevio.storieschat.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Activities.DetailsmessageActivity;
import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Activities.ViewProfileActivity;
import galrevio.storieschat.Adapters.ViewPagerAdapter;
import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.Models.ProfileDataModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.Utilities.BaseFragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class AccountFragment extends BaseFragment {

    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager profileViewPager;
    private TabLayout profileTabs;
    private Activity activity;
    private FloatingActionButton messageFab;
    private TextView newPost;
    String username;
    private ProgressBar progressBar;
    private ProfileDataModelInfo profileModel;
    int id;
    /**
     * Picasso holds its Target only weakly, so this field keeps the cover callback strongly
     * reachable until the load ends.
     */
    Target coverTarget;

    @Nullable
    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        activity = getActivity();
        Bundle args = getArguments();

        if (args != null && args.containsKey("data")) {
            profileModel = (ProfileDataModelInfo) args.getSerializable("data");


            profileViewPager = (ViewPager) view.findViewById(R.id.profile_view_pager);
            // setupViewPager reads profileModel, so it runs only after the argument is read. The
            // tabs are linked once the adapter is set, in the order timeline, friends, about.
            setupViewPager();

            profileTabs = (TabLayout) view.findViewById(R.id.profile_tabs);
            profileTabs.setupWithViewPager(profileViewPager);
            profileTabs.setTabTextColors(getResources().getColor(R.color.grey), getResources().getColor(R.color.colorAccent));

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            messageFab = (FloatingActionButton) view.findViewById(R.id.message_fab);
            setUserData(profileModel);
        }

        return view;
    }

    public void setUserData(ProfileDataModelInfo profileModel) {

        // Every widget touched here lives in HomeActivity, so nothing runs once the fragment has
        // lost its activity.
        if(getActivity()!=null){
        ((HomeActivity) getActivity()).toolbarTitleText.setText(profileModel.user.username);
        try {
            // The cover becomes a background drawable, which needs a bitmap Target rather than
            // loading into an ImageView. A failed load leaves the current background as it is, and
            // so does a load that ends after the fragment has left its activity.
            Picasso.with(getActivity()).load(profileModel.user.user_cover).placeholder(R.drawable.default_cover).error(R.drawable.default_cover).into(coverTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (getActivity() != null)
                        ((HomeActivity) getActivity()).fragmentUpperAccount.setBackground(new BitmapDrawable(bitmap));


                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ((HomeActivity) getActivity()).fragmentUpperAccount.setBackground(getResources().getDrawable(R.drawable.default_cover));
        }

        try {

            // Picasso loads the photo straight into the activity's ImageView; a missing or broken
            // URL shows the default user image.
            Picasso.with(getActivity()).load(profileModel.user.user_image).placeholder(R.drawable.ic_default_image_user).error(R.drawable.ic_default_image_user).into(((HomeActivity) getActivity()).accountPhoto);

        } catch (Exception e) {
            e.printStackTrace();
            ((HomeActivity) getActivity()).accountPhoto.setImageResource(R.drawable.ic_default_image_user);
        }
        ((HomeActivity) getActivity()).accountFriendsCountText.setText(String.valueOf(profileModel.friends_count)+" "+getString(R.string.friends));
        // id and username are saved for the click listeners bound in friendFollowed, which read
        // them only when clicked.
        id = profileModel.user.id;
        username = profileModel.user.username;
            if (profileModel.follow) {
            messageFab.setVisibility(View.VISIBLE);

            ((HomeActivity) getActivity()).followButton.setText(getString(R.string.unfollow));
        } else {
            messageFab.setVisibility(View.GONE);
            ((HomeActivity) getActivity()).followButton.setText(getString(R.string.follow));

        }
        // menu is false here, so loading the data never closes the screen. This call also binds
        // the button listeners, which the lines above do not.
        friendFollowed(profileModel.follow, false);
    }
    }
    /**
     * Rebinds the click listeners of the follow and message buttons for the given state, and
     * shows or hides messaging with the matching button text. With follow false it leaves the
     * screen when menu is true.
     */
    public void friendFollowed(boolean follow, boolean menu) {

        if(getActivity()!=null) {
        if (follow) {
            messageFab.setVisibility(View.VISIBLE);
            ((HomeActivity) getActivity()).followButton.setText(getString(R.string.unfollow));
            messageFab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DetailsmessageActivity.class);
                    // DetailsmessageActivity gets the same "id" string and "name" extras that the
                    // message push builds for it.
                    intent.putExtra("id", String.valueOf(id));
                    intent.putExtra("name", username);
                    getActivity().startActivity(intent);
                }

            });

            ((HomeActivity) getActivity()).followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ProfileConnection.unfollowFriend(getActivity(), AccountFragment.this, id, 0, progressBar);
                }
            });

        } else {
            messageFab.setVisibility(View.GONE);
            ((HomeActivity) getActivity()).followButton.setText(getString(R.string.follow));
            ((HomeActivity) getActivity()).followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ProfileConnection.followFriend(getActivity(), AccountFragment.this, id,progressBar);
                }
            });
            if (menu)
                ((HomeActivity) getActivity()).onBackPressed();


        }
        }
    }

    public void setupViewPager() {
        // A child fragment manager is used because these pages are nested inside this fragment.
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        Bundle timelineBundle = new Bundle();
        timelineBundle.putInt("id", profileModel.user.id);
        Fragment timelineFragment = new TimelineFragment();
        timelineFragment.setArguments(timelineBundle);
        viewPagerAdapter.addFragment(timelineFragment, getString(R.string.timeline));

        Fragment friendsFragment = new FriendsFragment();
        Bundle friendsBundle = new Bundle();
        friendsBundle.putInt("id", profileModel.user.id);
        friendsFragment.setArguments(friendsBundle);
        viewPagerAdapter.addFragment(friendsFragment, getString(R.string.friends));

        Fragment aboutProfileFragment = new AboutProfileFragment();
        Bundle aboutProfileBundle = new Bundle();
        // About gets both "data" and "id", and AboutProfileFragment shows session values when that
        // id is the signed-in user. Timeline and friends get only the id.
        aboutProfileBundle.putSerializable("data", profileModel);
        aboutProfileBundle.putInt("id", profileModel.user.id);
        aboutProfileFragment.setArguments(aboutProfileBundle);
        viewPagerAdapter.addFragment(aboutProfileFragment, getString(R.string.about));


        profileViewPager.setAdapter(viewPagerAdapter);

    }

    @Override
    public void onResume() {
        // This runs on every return to this screen, so HomeActivity's bars are set again each
        // time.
        super.onResume();
        ((HomeActivity) getActivity()).editTool_BottomBars(8428);


    }

    public void blockUser() {

        // Needs profileModel, which is set only when "data" was passed.
        ProfileConnection.blockFriend((HomeActivity) getActivity(), this, profileModel.user.id, 0, progressBar);
    }

    public void blocked() {

        // Sets a static flag on ViewProfileActivity, shared across its instances, then leaves
        // through the activity stored in onCreateView.
        ViewProfileActivity.blocked = true;
        Toast.makeText(activity, getString(R.string.user_blocked), Toast.LENGTH_SHORT).show();
       activity.onBackPressed();
    }
}

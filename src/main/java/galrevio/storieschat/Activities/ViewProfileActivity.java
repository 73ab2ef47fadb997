/*
 * Shows another user's profile header: cover, photo, name, about text, a follow/unfollow button
 * and, when allowed, a button into the full profile. onCreate fills the header from a serialized
 * user passed under "data", or only records an id passed under "id", then requests the profile
 * through ProfileConnection. setData re-renders the screen from the fetched ProfileDataModelInfo
 * and hands the follow state to friendFollowed. mId is the shared key that every later reload
 * uses. profile must already be set by setData before friendFollowed runs, because friendFollowed
 * writes to it.
 */
package galrevio.storieschat.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.Models.ProfileDataModelInfo;
import galrevio.storieschat.Models.UserModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

public class ViewProfileActivity extends AppCompatActivity {
    private FrameLayout accountCoverPhotoLayout;
    private CircleImageView accountPhoto;
    private TextView privateAccountText;
    private TextView accountNameTextView;
    private TextView accountAboutTextView;
    private Button viewProfileButton;
    private ImageView backImage;
    private ProgressBar progressBar;
    private Button followButton;
    private ProfileDataModelInfo profile;
    private String mId;
    /**
     * Static, so its value is shared by every instance; onCreate clears it, and onResume closes
     * the screen while it is true.
     */
    public static boolean blocked;
    /**
     * Picasso holds Target callbacks only through weak references, so the anonymous target is kept
     * here to stay reachable until the cover bitmap arrives; each load reassigns it.
     */
    Target coverTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);
        blocked = false;
        accountCoverPhotoLayout = findViewById(R.id.accountCoverPhotoLayout);
        backImage = findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        accountPhoto = findViewById(R.id.account_photo);
        accountNameTextView = findViewById(R.id.account_name_text_view);
        accountAboutTextView = findViewById(R.id.account_about_text_view);
        viewProfileButton = findViewById(R.id.view_profile_button);
        privateAccountText = findViewById(R.id.private_account_text);
        followButton = findViewById(R.id.follow_button);
        progressBar = findViewById(R.id.progressBar);
        // The "data" key wins when both keys are present; with neither key, or no extras at all,
        // nothing is loaded and mId stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("data")) {
                // Fields carried over from the calling screen are shown at once, before any
                // network reply arrives.
                UserModelInfo data = (UserModelInfo) extras.getSerializable("data");
                mId = String.valueOf(data.id);
                try {
                    // The cover is a layout background rather than an ImageView, so it needs a
                    // Target that wraps the bitmap in a BitmapDrawable; a failed load leaves
                    // whatever background is already set.
                    Picasso.with(this).load(data.user_cover).placeholder(R.drawable.default_cover).error(R.drawable.default_cover).into(coverTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            accountCoverPhotoLayout.setBackground(new BitmapDrawable(bitmap));
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
                } catch (Exception e) {
                    // Only an exception thrown while building the request lands here; load errors
                    // go to onBitmapFailed instead.
                    e.printStackTrace();
                    accountCoverPhotoLayout.setBackground(getResources().getDrawable(R.drawable.default_cover));
                }
                try {
                    Picasso.with(this).load(data.user_image).placeholder(R.drawable.ic_default_image_user).error(R.drawable.ic_default_image_user).into(accountPhoto);
                } catch (Exception e) {
                    e.printStackTrace();
                    accountPhoto.setImageResource(R.drawable.ic_default_image_user);
                }
                accountNameTextView.setText(data.username);
                accountAboutTextView.setText(data.about);
                ProfileConnection.getProfileData(this, null, String.valueOf(data.id), progressBar);
            } else {
                if (extras.containsKey("id")) {
                    // With a bare id the header keeps its layout defaults until the profile reply
                    // is rendered.
                    String userId = extras.getString("id");
                    mId = userId;
                    ProfileConnection.getProfileData(this, null, userId, progressBar);
                }
            }
        }
    }


    /**
     * Renders the fetched profile over whatever onCreate showed, and keeps it in profile for the
     * follow button and the full-profile intent.
     */
    public void setData(ProfileDataModelInfo data) {
        profile = data;
        Log.e("ff", String.valueOf(profile.user.user_cover));
        try {
            Picasso.with(this).load(profile.user.user_image).placeholder(R.drawable.ic_default_image_user).error(R.drawable.ic_default_image_user).into(accountPhoto);
        } catch (Exception e) {
            e.printStackTrace();
            accountPhoto.setImageResource(R.drawable.ic_default_image_user);
        }
        try {
            Picasso.with(this).load(profile.user.user_cover).placeholder(R.drawable.default_cover).error(R.drawable.default_cover).into(coverTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    accountCoverPhotoLayout.setBackground(new BitmapDrawable(bitmap));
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
            accountCoverPhotoLayout.setBackground(getResources().getDrawable(R.drawable.default_cover));
        }
        accountNameTextView.setText(profile.user.username);
        accountAboutTextView.setText(profile.user.about);
        // Passing callapi false only rebinds the button, so no reload is triggered from inside
        // setData.
        friendFollowed(profile.follow, profile.user.id, false);
        // The profile can be opened when the viewer follows or the account is public. For example,
        // isprivate 1 with follow false hides the button and shows the private notice, while
        // isprivate 0 shows the button whatever the follow state is.
        if (profile.follow || profile.user.isprivate == 0) {
            privateAccountText.setVisibility(View.GONE);
            viewProfileButton.setVisibility(View.VISIBLE);
        } else {
            viewProfileButton.setVisibility(View.GONE);
            privateAccountText.setVisibility(View.VISIBLE);
        }
        // The listener reads the profile field at click time, so a later setData call changes what
        // gets sent.
        viewProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(ViewProfileActivity.this,HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The profile travels inside a nested Bundle under "extra", next to the fragmentID
                // int.
                intent.putExtra("fragmentID", 8428);
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", profile);
                intent.putExtra("extra", bundle);
                startActivity(intent);

            }
        });
    }

    /**
     * Stores the follow state in profile.follow and binds the button to the opposite action:
     * following binds unfollowFriend, not following binds followFriend, both with idFriend. With
     * callapi true, the profile is then fetched again for mId so the screen can reflect the
     * server.
     */
    public void friendFollowed(boolean follow, final int idFriend, boolean callapi) {
        profile.follow = follow;
        if (follow) {
            // The label switches to unfollow only when callapi is false; with callapi true the
            // label is left unchanged here.
            if (!callapi)
                followButton.setText(getString(R.string.unfollow));
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileConnection.unfollowFriend(ViewProfileActivity.this, null, idFriend, 0, progressBar);
                }
            });
        } else {
            followButton.setText(getString(R.string.follow));
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileConnection.followFriend(ViewProfileActivity.this, null, idFriend, progressBar);
                }
            });
        }
        if (callapi) {
            ProfileConnection.getProfileData(this, null, mId, progressBar);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the saved language on every resume, storing "en" when none has been saved.
        String lang = ConfigurationFile.getCurrentLanguage(this);
        ConfigurationFile.setCurrentLanguage(this, lang.equals("") ? "en" : lang);
        // onResume also runs right after onCreate, so on first open the profile is requested in
        // both places.
        if (blocked) {
            onBackPressed();
        } else {
            ProfileConnection.getProfileData(this, null, mId, progressBar);

        }
    }
}

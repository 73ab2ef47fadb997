/*
 * Shows the logged-in user's profile: cover, photo and username in views that belong to
 * HomeActivity, plus Timeline, Friends and About tabs. It also lets the user replace the photo or
 * the cover. Tapping the photo or the camera view records the choice in isProfilePhoto, checks
 * permissions and opens Camera.showGallery. onActivityResult then reads the captured or picked
 * image, scales it and sends it through ProfileConnection.editProfile. imageUpdated shows
 * pickedBitmap after an update and rebuilds the tabs, and setData rebinds the session data and
 * shows the friend count.
 */
package galrevio.storieschat.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import galrevio.storieschat.Activities.HomeActivity;
import galrevio.storieschat.Adapters.ViewPagerAdapter;
import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.Models.ProfileDataModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;
import galrevio.storieschat.Utilities.BaseFragment;
import galrevio.storieschat.Utilities.Camera;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.FileNotFoundException;

public class ProfileFragment extends BaseFragment {

    /**
     * Static. Set to the logged-in user's id on each view creation and used to request that
     * profile.
     */
    public static int id;
    private TabLayout profileTabs;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager profileViewPager;
    /**
     * Chooses between photo and cover. It is set by the tapped view and read when the image comes
     * back and in imageUpdated.
     */
    private boolean isProfilePhoto = true;
    private ProgressBar progressBar;
    private String idImagePath;
    private Bitmap pickedBitmap;
    /**
     * Held in a field because Picasso keeps its Target only weakly, so a local one could be
     * collected before the cover finishes loading.
     */
    Target coverTarget;

    public ProfileFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        id = LoginSession.getId(getActivity());
        ((HomeActivity) getActivity()).cameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The assignment stores the choice before the call, because onActivityResult and
                // imageUpdated read the field later, not this argument.
                addPhoto(isProfilePhoto = false);
            }
        });

        ((HomeActivity) getActivity()).profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhoto(isProfilePhoto = true);
            }
        });

        profileViewPager = (ViewPager) rootView.findViewById(R.id.profile_view_pager);
        setupViewPager();
        profileTabs = (TabLayout) rootView.findViewById(R.id.profile_tabs);
        profileTabs.setupWithViewPager(profileViewPager);
        profileTabs.setTabTextColors(getResources().getColor(R.color.grey), getResources().getColor(R.color.colorAccent));

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        bindData();
        // Cached session values are shown first by bindData, then the profile data for the same id
        // is requested from the server.
        ProfileConnection.getProfileData(getActivity(), this, String.valueOf(id), null);

        return rootView;
    }

    public void bindData() {
        // Every view touched here belongs to HomeActivity, so each step checks getActivity() again
        // in case the fragment has left it.
        if (getActivity() != null) {
            try {
                Picasso.with(getActivity())
                        .load(LoginSession.getUserCover(getActivity()))
                        .placeholder(R.drawable.default_cover) // optional
                        .error(R.drawable.default_cover)         // optional
                        .into(coverTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                if (getActivity() != null)
                                    ((HomeActivity) getActivity()).fragmentUpperProfile.setBackground(new BitmapDrawable(bitmap));
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                // If Picasso throws, the default cover is set directly.
                if (getActivity() != null)
                    ((HomeActivity) getActivity()).fragmentUpperProfile.setBackground(getResources().getDrawable(R.drawable.default_cover));
            }
            try {
                if (getActivity() != null)
                    Picasso.with(getActivity())
                            .load(LoginSession.getUserImage(getActivity()))
                            .placeholder(R.drawable.ic_default_image_user) // optional
                            .error(R.drawable.ic_default_image_user)         // optional
                            .into(((HomeActivity) getActivity()).profilePhoto);
            } catch (Exception ex) {
                ex.printStackTrace();
                if (getActivity() != null)
                    ((HomeActivity) getActivity()).profilePhoto.setImageResource(R.drawable.ic_default_image_user);
            }

            if (getActivity() != null)
                ((HomeActivity) getActivity()).usernameText.setText(LoginSession.getUsername(getActivity()));
        }
    }

    public void addPhoto(boolean isProfile) {
        if (Build.VERSION.SDK_INT >= 23) {
            // All three permissions must already be granted. Otherwise all three are requested
            // with code 8210, which onRequestPermissionsResult handles.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Camera.showGallery(getActivity(), this, isProfile);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8210);
            }
        } else {
            Camera.showGallery(getActivity(), this, isProfile);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // photo taken with the camera
        if (requestCode == Camera.CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            idImagePath = Camera.getPath(getActivity(), Camera.fileUri);
            try {
                // In this branch pickedBitmap keeps the full decoded image shown by imageUpdated.
                // Only the 400x400 copy is uploaded.
                pickedBitmap = Camera.decodeUri(getActivity(), Camera.fileUri);
                // The captured file is decoded a second time to make the upload copy.
                Bitmap bitmap = BitmapFactory.decodeFile(idImagePath);
                // Example: a 1200x900 image becomes 400x400 with filtering, so its aspect ratio is
                // not kept.
                Bitmap small = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
                idImagePath = Camera.convert(small);
                // The image goes in the sixth string after the language for the photo, or in the
                // tenth and last for the cover. All other fields are sent empty.
                if (isProfilePhoto)
                    ProfileConnection.editProfile(getActivity(), this, progressBar, ConfigurationFile.getCurrentLanguage(getActivity()), "", "", "", "", "", idImagePath, "", "", "", "");
                else
                    ProfileConnection.editProfile(getActivity(), this, progressBar, ConfigurationFile.getCurrentLanguage(getActivity()), "", "", "", "", "", "", "", "", "", idImagePath);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
            }


        // image picked from the gallery
        } else if (requestCode == Camera.GALLERY_REQUEST && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();
            String[] projection = {MediaStore.Images.Media.DATA};

            // Turns the content Uri into a file path through the MediaStore DATA column. The first
            // row is the picked image.
            Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, projection, null, null,
                    null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(projection[0]);
            idImagePath = cursor.getString(columnIndex);
            cursor.close();
            Bitmap bitmap = BitmapFactory.decodeFile(idImagePath);
            Bitmap small = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
            // Unlike the camera branch, the scaled copy is both shown and uploaded.
            pickedBitmap = small;
            idImagePath = Camera.convert(small);
            if (isProfilePhoto)
                ProfileConnection.editProfile(getActivity(), this, progressBar, ConfigurationFile.getCurrentLanguage(getActivity()), "", "", "", "", "", idImagePath, "", "", "", "");
            else
                ProfileConnection.editProfile(getActivity(), this, progressBar, ConfigurationFile.getCurrentLanguage(getActivity()), "", "", "", "", "", "", "", "", "", idImagePath);

            Log.e("idImagePath", idImagePath);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 8210: {
                // Only the first result is checked, but addPhoto checks all three permissions
                // again, so it asks again if another was refused.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addPhoto(isProfilePhoto);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds a new adapter with new tab fragments each time, so calling it again reloads all three
     * tabs.
     */
    public void setupViewPager() {
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPagerAdapter.addFragment(new TimelineFragment(), getString(R.string.timeline));
        viewPagerAdapter.addFragment(new FriendsFragment(), getString(R.string.friends));
        viewPagerAdapter.addFragment(new AboutProfileFragment(), getString(R.string.about));
        profileViewPager.setAdapter(viewPagerAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HomeActivity) getActivity()).editTool_BottomBars(4729);
    }

    /**
     * On success the local pickedBitmap is shown directly instead of reloading the image from the
     * server. Once the fragment has left its activity, the next one shows the stored image.
     */
    public void imageUpdated(boolean isSuccess) {
        if (isSuccess && getActivity() != null) {
            if (isProfilePhoto)
                ((HomeActivity) getActivity()).profilePhoto.setImageBitmap(pickedBitmap);
            else
                ((HomeActivity) getActivity()).fragmentUpperProfile.setBackground(new BitmapDrawable(pickedBitmap));
            // After each successful change, the tabs are rebuilt with fresh fragments.
            setupViewPager();
        }
    }

    /**
     * Refreshes cover, photo and name from the session and shows friends_count. Example: 12 shows
     * as "12 " followed by the friends label.
     */
    public void setData(ProfileDataModelInfo data) {
        bindData();
        if (getActivity() != null)
            ((HomeActivity) getActivity()).profileFriendsCountText.setText(String.valueOf(data.friends_count) + " " + getString(R.string.friends));
    }
}

/*
 * Lets the user edit an existing post passed in as the "data" extra. onCreate fills the subject,
 * description and link fields from that post and downloads its saved gallery images on a
 * background thread. Downloaded, camera and gallery images all pass through photoAdded into the
 * shared images list, which removePhoto shrinks and editPost sends with the texts and the post id
 * through PostConnection. addPhoto checks runtime permissions before opening the picker,
 * onRequestPermissionsResult retries it once they are granted, and onActivityResult turns the
 * chosen photo into a 400 by 400 bitmap for the list.
 */
package galrevio.storieschat.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Adapters.AddStoryGalleryItemAdapter;
import galrevio.storieschat.Connections.PostConnection;
import galrevio.storieschat.Models.GalleryImage;
import galrevio.storieschat.Models.PostGalleryModelInfo;
import galrevio.storieschat.Models.PostModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.Utilities.Camera;

import com.volokh.danylo.hashtaghelper.HashTagHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class EditStoryActivity extends AppCompatActivity {

    /**
     * The post being edited; its fields seed the form and its id is what editPost sends back.
     */
    private PostModelInfo post;

    private EditText storySubjectEditText, storyDescriptionEditText, postSoundcloudEditText, postYoutubeEditText;

    private HashTagHelper subjectHelper, descriptiongHelper;

    /**
     * Every image in the gallery, old and new, in display order. Each adapter is built over this
     * same list, so a change here shows once the adapter is rebuilt or notified.
     */
    private ArrayList<GalleryImage> images = new ArrayList<>();
    private RecyclerView postGalleryRecyclerView;
    /**
     * Scratch slot for the latest image's path or converted string; each download and each picked
     * photo overwrites it, so it holds only the last one.
     */
    private String idImagePath;
    private AddStoryGalleryItemAdapter postGalleryItemAdapter;
    private RecyclerView.LayoutManager postGalleryLayoutManager;

    private ImageView close, btnSoundcloud, btnYoutubeLink, btnCamera;
    private TextView saveStory;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_story);

        Bundle extras = getIntent().getExtras();

        // Without extras, or without the "data" key, none of the views below are looked up and no
        // post is loaded.
        if (extras != null) {

            if (extras.containsKey("data")) {

                post = (PostModelInfo) extras.getSerializable("data");

                close = (ImageView) findViewById(R.id.close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

                saveStory = (TextView) findViewById(R.id.save_story);
                saveStory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editPost();
                    }
                });

                storySubjectEditText = (EditText) findViewById(R.id.story_subject_edit_text);
                storySubjectEditText.setText(post.title);

                storyDescriptionEditText = (EditText) findViewById(R.id.story_description_edit_text);
                storyDescriptionEditText.setText(post.long_description);

                postGalleryRecyclerView = (RecyclerView) findViewById(R.id.post_gallery_recycler_view);

                // Each saved gallery image is downloaded and re-added through photoAdded, so old
                // and new images go into the same list in the same converted form. The downloads
                // run off the main thread, where the platform refuses network calls, and each
                // image is added on the main thread. A failure (bad URL, I/O error) drops only that
                // image, and the loop goes on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (PostGalleryModelInfo recordImage : post.gallery) {

                            try {

                                URL url = new URL(recordImage.image);

                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();

                                final Bitmap img = BitmapFactory.decodeStream(input);
                                input.close();
                                connection.disconnect();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        idImagePath = Camera.convert(img);

                                        photoAdded(img, idImagePath);

                                        postGalleryItemAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                            catch (NetworkOnMainThreadException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();

                postSoundcloudEditText = (EditText) findViewById(R.id.post_soundcloud_edit_text);
                postYoutubeEditText = (EditText) findViewById(R.id.post_youtube_edit_text);

                // A null soundcloud_url throws here, and the catch leaves the field with the
                // visibility the layout gives it. An empty one hides the field until the
                // Soundcloud button shows it again.
                try {

                    if (post.soundcloud_url.isEmpty()) {
                        postSoundcloudEditText.setVisibility(View.GONE);
                    }
                    else {
                        postSoundcloudEditText.setVisibility(View.VISIBLE);
                        postSoundcloudEditText.setText(post.soundcloud_url);
                    }
                } catch (NullPointerException ignore) {

                }

                // Same rule for the YouTube link: hidden when empty, filled and shown when set,
                // left as laid out when null.
                try {

                    if (post.youtube_url.isEmpty()) {
                        postYoutubeEditText.setVisibility(View.GONE);
                    }
                    else {
                        postYoutubeEditText.setVisibility(View.VISIBLE);
                        postYoutubeEditText.setText(post.youtube_url);
                    }
                } catch (NullPointerException ignore) {

                }

                btnSoundcloud = (ImageView) findViewById(R.id.btnSoundcloud);
                // Reveals the link field, moves focus to it and forces the soft keyboard, since a
                // hidden field has no other way to be opened; a failure to reach the keyboard
                // service is only logged.
                btnSoundcloud.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postSoundcloudEditText.setVisibility(View.VISIBLE);
                        postSoundcloudEditText.requestFocus();

                        try {

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context
                                    .INPUT_METHOD_SERVICE);

                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                btnYoutubeLink = (ImageView) findViewById(R.id.btnYoutubeLink);
                // Same as the Soundcloud button, for the YouTube link field.
                btnYoutubeLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postYoutubeEditText.setVisibility(View.VISIBLE);
                        postYoutubeEditText.requestFocus();

                        try {

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context
                                    .INPUT_METHOD_SERVICE);

                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                btnCamera = (ImageView) findViewById(R.id.btnCamera);
                btnCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker opens only while the list holds fewer than four images; at
                        // four the button shows a toast instead. Example: three images loaded from
                        // the post leave room for one more.
                        if (images.size() < 4) {
                            addPhoto();
                        }
                        else {
                            Toast.makeText(EditStoryActivity.this, getString(R.string.max_photos),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

                progressBar = (ProgressBar) findViewById(R.id.progressBar);
            }
        }

        // Both helpers watch their fields and colour hashtags blue as the text changes; the click
        // listeners are empty, so tapping a tag does nothing.
        subjectHelper = HashTagHelper.Creator.create(getResources().getColor(R
                .color.blue), new HashTagHelper.OnHashTagClickListener() {
            @Override
            public void onHashTagClicked(String hashTag) {

            }
        });

        descriptiongHelper = HashTagHelper.Creator.create(getResources().getColor(R
                .color.blue), new HashTagHelper.OnHashTagClickListener() {
            @Override
            public void onHashTagClicked(String hashTag) {

            }
        });

        // These attach to the fields found and filled inside the "data" branch above, so they come
        // after it.
        subjectHelper.handle(storySubjectEditText);
        descriptiongHelper.handle(storyDescriptionEditText);
    }

    /**
     * Opens the image picker through Camera.showGallery. Before Android 6.0 permissions are
     * granted at install time, so there the picker opens with no check.
     */
    public void addPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // All three permissions must be granted. If any is missing, all three are requested
            // with code 8210, and onRequestPermissionsResult calls addPhoto again once all three
            // are granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest
                    .permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {

                Camera.showGallery(EditStoryActivity.this, null, false);
            }
            else {

                ActivityCompat.requestPermissions(EditStoryActivity.this, new String[]{
                        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, 8210);
            }
        }
        else {
            Camera.showGallery(EditStoryActivity.this, null, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Camera result: the path of Camera.fileUri is resolved, the file is decoded and stretched
        // to 400 by 400 whatever its shape, and the string from Camera.convert is kept with the
        // bitmap. A missing file is only logged, and nothing is added.
        if (requestCode == Camera.CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {

            idImagePath = Camera.getPath(this, Camera.fileUri);

            try {

                Camera.decodeUri(EditStoryActivity.this, Camera.fileUri);

                Bitmap bitmap = BitmapFactory.decodeFile(idImagePath);
                bitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, true);

                idImagePath = Camera.convert(bitmap);

                photoAdded(bitmap, idImagePath);

                postGalleryItemAdapter.notifyDataSetChanged();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Gallery result: the content URI is resolved to a file path through the MediaStore DATA
        // column, then scaled and added like a camera photo. A picker that gives no cursor, no row
        // or no readable path has the picture read through the URI.
        if (requestCode == Camera.GALLERY_REQUEST && resultCode == Activity.RESULT_OK) {

            Uri uri = data.getData();

            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);

            idImagePath = null;
            if (cursor != null && cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                idImagePath = cursor.getString(columnIndex);
            }

            if (cursor != null)
                cursor.close();

            Bitmap picked = BitmapFactory.decodeFile(idImagePath);
            try {
                if (picked == null)
                    picked = Camera.decodeUri(EditStoryActivity.this, uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the URI cannot be opened either, nothing is added to the gallery.
                return;
            }

            // Like a camera photo, the pick is stretched to exactly 400 by 400; a 1200 by 800
            // image becomes 400 by 400 and loses its 3:2 ratio.
            Bitmap bitmap = Bitmap.createScaledBitmap(picked,
                    400, 400, true);
            idImagePath = Camera.convert(bitmap);

            photoAdded(bitmap, idImagePath);

            postGalleryItemAdapter.notifyDataSetChanged();

            Log.e("idImagePath", idImagePath);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
            @NonNull int[] grantResults) {
        switch (requestCode) {
            // All three results must be granted: addPhoto would ask again for a refused one, and a
            // refusal for good answers at once, over and over.
            case 8210: {

                if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                    addPhoto();
                }
                break;
            }
            default:
                // Request codes this activity did not send go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Appends one image and rebuilds the grid with one column per image, so all images sit in a
     * single row; the third image, for example, gives a three-column grid. A new adapter is set
     * each time over the same list, and the grid is made visible again in case the last removal
     * hid it.
     */
    public void photoAdded(Bitmap bitmap, String imagePath) {
        GalleryImage recordImage = new GalleryImage(bitmap, imagePath);
        images.add(recordImage);

        postGalleryRecyclerView.setVisibility(View.VISIBLE);

        postGalleryLayoutManager = new GridLayoutManager(EditStoryActivity.this, images.size());

        postGalleryRecyclerView.setLayoutManager(postGalleryLayoutManager);

        postGalleryItemAdapter = new AddStoryGalleryItemAdapter(EditStoryActivity.this, images);
        postGalleryRecyclerView.setAdapter(postGalleryItemAdapter);
    }

    /**
     * Removes the image at this index, not by object, and rebuilds the grid with the new count.
     * When the list empties, the grid is hidden instead, because a grid cannot have zero columns.
     */
    public void removePhoto(int position) {

        images.remove(position);

        if (images.size() > 0) {

            postGalleryLayoutManager = new GridLayoutManager(EditStoryActivity.this, images.size());

            postGalleryRecyclerView.setLayoutManager(postGalleryLayoutManager);

            postGalleryItemAdapter = new AddStoryGalleryItemAdapter(EditStoryActivity.this, images);
            postGalleryRecyclerView.setAdapter(postGalleryItemAdapter);
        }
        else {

            postGalleryRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the current subject, description, both link texts and the images list with the post's
     * id. A hidden link field still sends its text, which is empty when it was never filled. The
     * progress bar is handed over for the request to drive.
     */
    public void editPost() {

        PostConnection.editPost(EditStoryActivity.this, storySubjectEditText.getText().toString(),
                storyDescriptionEditText.getText().toString(), postSoundcloudEditText.getText().toString(),
                postYoutubeEditText.getText().toString(), images, post.id, progressBar);
    }
}

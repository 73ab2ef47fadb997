/*
 * Composes a new story: subject and description fields with hashtag colouring, optional SoundCloud
 * and YouTube link fields shown by their buttons, and up to four photos. The camera button checks
 * runtime permissions and opens Camera.showGallery. The image that comes back in onActivityResult
 * is scaled to 400×400, Base64-encoded and appended through photoAdded, which rebuilds the grid.
 * The post button passes every field, the image list, the progress bar and the app's shared socket
 * to PostConnection.addPost. The images list is the state shared by picking, removing and posting.
 */
package galrevio.storieschat.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import galrevio.storieschat.Adapters.AddStoryGalleryItemAdapter;
import galrevio.storieschat.Connections.PostConnection;
import galrevio.storieschat.Models.GalleryImage;
import galrevio.storieschat.R;
import galrevio.storieschat.Utilities.BaseActivity;
import galrevio.storieschat.Utilities.Camera;
import galrevio.storieschat.Utilities.SocketApp;

import com.github.nkzawa.socketio.client.Socket;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class AddStoryActivity extends BaseActivity implements View.OnClickListener {

    private EditText storySubjectEditText,storyDescriptionEditText;
    private RecyclerView postGalleryRecyclerView;
    private AddStoryGalleryItemAdapter postGalleryItemAdapter;
    private RecyclerView.LayoutManager postGalleryLayoutManager;
    private EditText postSoundcloudEditText,postYoutubeEditText;
    private ImageView btnSoundcloud,btnYoutubeLink,btnCamera;
    private Button postStoryButton;
    private HashTagHelper subjectHelper,descriptiongHelper;
    /**
     * Briefly holds a file path during decoding, then is overwritten with the Base64 string of the
     * same image.
     */
    private String idImagePath;
    /**
     * Each entry keeps the scaled bitmap for display and its Base64 text for upload; the list's
     * size enforces the four-photo cap in onClick.
     */
    private ArrayList<GalleryImage> images = new ArrayList<>();
    private ImageView btnBack;
    private ProgressBar progressBar;
    Socket mSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_story);

        // The socket comes from the application object, so this screen reuses the app-wide
        // connection and hands it to addPost.
        mSocket = ((SocketApp)getApplication()).getSocket();
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

         storySubjectEditText=(EditText)findViewById(R.id.story_subject_edit_text) ;
         storyDescriptionEditText=(EditText)findViewById(R.id.story_description_edit_text) ;
         // The click callbacks are empty; the helpers only colour hashtags blue as the user types.
         subjectHelper = HashTagHelper.Creator.create(getResources().getColor(R.color.blue), new HashTagHelper.OnHashTagClickListener() {
            @Override
            public void onHashTagClicked(String hashTag) {

            }
        });
        descriptiongHelper = HashTagHelper.Creator.create(getResources().getColor(R.color.blue), new HashTagHelper.OnHashTagClickListener() {
            @Override
            public void onHashTagClicked(String hashTag) {

            }
        });
        subjectHelper.handle(storySubjectEditText);
        descriptiongHelper.handle(storyDescriptionEditText);
         postGalleryRecyclerView=(RecyclerView)findViewById(R.id.post_gallery_recycler_view) ;
         postSoundcloudEditText=(EditText)findViewById(R.id.post_soundcloud_edit_text) ;
         postYoutubeEditText=(EditText)findViewById(R.id.post_youtube_edit_text) ;
         btnSoundcloud=(ImageView) findViewById(R.id.btnSoundcloud);
         btnSoundcloud.setOnClickListener(this);
         btnYoutubeLink=(ImageView)findViewById(R.id.btnYoutubeLink) ;
        btnYoutubeLink.setOnClickListener(this);
       btnCamera=(ImageView)findViewById(R.id.btnCamera) ;
         btnCamera.setOnClickListener(this);
         postStoryButton=(Button) findViewById(R.id.post_story_button);
         postStoryButton.setOnClickListener(this);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnSoundcloud :
                // The link field stays hidden until its button is pressed, and the keyboard is
                // then forced open so typing can start at once.
                postSoundcloudEditText.setVisibility(View.VISIBLE);
                postSoundcloudEditText.requestFocus();
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                }catch(Exception exc){
                    exc.printStackTrace();
                }
                // A failure to reach the input method service is only logged; the field is still
                // shown and focused.
                break;
            case R.id.btnYoutubeLink :
                postYoutubeEditText.setVisibility(View.VISIBLE);
                postYoutubeEditText.requestFocus();
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                }catch(Exception exc){
                    exc.printStackTrace();
                }
                break;
            case R.id.btnCamera :
                // at most four photos per story
                if(images.size() < 4)
                {
                    addPhoto();
                }
                else
                {
                    // A fifth photo is refused with a toast, and nothing opens.
                    Toast.makeText(this, getString(R.string.max_photos), Toast.LENGTH_LONG).show();

                }
                break;
            case R.id.post_story_button :
                // Text is sent as typed, so a link field that was never opened is sent as an empty
                // string.
                PostConnection.addPost(this,storySubjectEditText.getText().toString() , storyDescriptionEditText.getText().toString() , postSoundcloudEditText.getText().toString() ,postYoutubeEditText.getText().toString(), images,progressBar,mSocket);
                break;
        }
    }

    public void addPhoto() {
        // Below API 23 permissions are granted at install time, so the gallery opens without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // The gallery opens only when camera, read and write storage are all granted;
                // otherwise all three are requested together.
                Camera.showGallery(this, null, false);
            }
            else {
                // 8210: request code for the camera and storage permissions
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA,android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8210);
            }
        }
        else {
            Camera.showGallery(this,null,false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // A camera capture is read back from Camera.fileUri, the Uri held on the Camera class.
        if (requestCode == Camera.CAMERA_REQUEST && resultCode == RESULT_OK) {
            idImagePath = Camera.getPath(this, Camera.fileUri);
            Bitmap bitmap;
            try {
                // A FileNotFoundException from decodeUri skips the whole add. The bitmap that is
                // kept comes from the next line's path decode.
                bitmap = Camera.decodeUri(this, Camera.fileUri);
                bitmap = BitmapFactory.decodeFile(idImagePath);
                // The fixed 400×400 size ignores aspect ratio, so a 4000×3000 photo is squashed to
                // a square; it also keeps the Base64 text small.
                bitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
                String base64 = Camera.convert(bitmap);
                idImagePath = base64;
                photoAdded(bitmap,base64);
                // photoAdded has just installed a new adapter, so this notifies that fresh one.
                postGalleryItemAdapter.notifyDataSetChanged();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == Camera.GALLERY_REQUEST && resultCode == RESULT_OK) {
            // The file path is read from the MediaStore DATA column of the first row. A picker
            // that gives no cursor, no row or no readable path has the picture read through the Uri.
            Uri contentURI = data.getData();
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = this.getContentResolver().query(contentURI, projection, null, null, null);
            idImagePath = null;
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                idImagePath = cursor.getString(columnIndex);
            }
            if (cursor != null)
                cursor.close();
            // A null or unreadable path makes decodeFile return null, which sends the code to the
            // Uri decode below.
            Bitmap bitmap = BitmapFactory.decodeFile(idImagePath);
            try {
                if (bitmap == null)
                    bitmap = Camera.decodeUri(this, contentURI);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the Uri cannot be opened either, the pick is dropped and nothing is added.
                return;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, 400, 400, true);
            String base64 = Camera.convert(bitmap);
            idImagePath = base64;
            photoAdded(bitmap,base64);
            postGalleryItemAdapter.notifyDataSetChanged();
            Log.e("idImagePath", idImagePath);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 8210:
                // All three results must be granted: addPhoto would ask again for a refused one,
                // and a refusal for good answers at once, over and over.
                if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    addPhoto();
                }
                break;
            default:
                // Request codes other than 8210 go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * The layout manager and adapter are rebuilt on every add rather than notified. The span count
     * equals the photo count, so three photos sit in one row of three columns.
     */
    public void photoAdded(Bitmap bitmap,String idImagePath)
    {
        images.add(new GalleryImage(bitmap,idImagePath));
        postGalleryRecyclerView.setVisibility(View.VISIBLE);
        postGalleryLayoutManager = new GridLayoutManager(this,images.size());
        postGalleryRecyclerView.setLayoutManager(postGalleryLayoutManager);
        postGalleryItemAdapter =new AddStoryGalleryItemAdapter(this, images);
        postGalleryRecyclerView.setAdapter(postGalleryItemAdapter);
    }
    /**
     * position must be a valid index into images, or remove throws IndexOutOfBoundsException. With
     * photos left, the grid is rebuilt with the new count. With none, it is hidden instead,
     * because GridLayoutManager rejects a span count of 0.
     */
    public void removePhoto(int position)
    {
        images.remove(position);
        if(images.size() >0)
        {
            postGalleryLayoutManager = new GridLayoutManager(this,images.size());
            postGalleryRecyclerView.setLayoutManager(postGalleryLayoutManager);
            postGalleryItemAdapter =new AddStoryGalleryItemAdapter(this, images);
            postGalleryRecyclerView.setAdapter(postGalleryItemAdapter);
        }
        else
        {
            postGalleryRecyclerView.setVisibility(View.GONE);
        }
    }
}

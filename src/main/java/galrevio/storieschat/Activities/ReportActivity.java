/*
 * Builds a problem report from a name, an email, a message and an optional picture, and passes it
 * to ConfigurationConnection.sentReport. hasImage and imageBase are the picture state shared
 * between the picker result and the send button. onActivityResult sets them after scaling the
 * chosen picture, the close icon clears hasImage, and onClick sends whatever they hold. Picking a
 * picture first needs camera and storage permissions on API 23 and up. The permission answer loops
 * back into addPhoto, which then opens the picker through Camera.showGallery.
 */
package galrevio.storieschat.Activities;

import android.Manifest;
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Connections.ConfigurationConnection;
import galrevio.storieschat.R;
import galrevio.storieschat.Utilities.Camera;
import galrevio.storieschat.Utilities.GlobalVariables;

import java.io.FileNotFoundException;

public class ReportActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar mainToolbar;
    private TextView toolbarTitle ;
    private ProgressBar progressBar;
    private ImageView backImage;
    ImageView reportIMG,closeIMG;
    RelativeLayout reportImageLAY;
    EditText nameET,emailET,messageET;
    Button sentBTN;
    /**
     * True only while a picture is attached and shown; sentReport is told through this flag
     * whether imageBase should count.
     */
    boolean hasImage =false;
    /**
     * Holds a file path while a picture is being read, then the Camera.convert result of the
     * scaled bitmap.
     */
    String imageBase ="";
    TextView attachTV;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        initview();
    }
    void initview(){
        mainToolbar = (Toolbar)findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        backImage = (ImageView)findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.report));


        reportIMG = (ImageView)findViewById(R.id.report_image);
        closeIMG = (ImageView)findViewById(R.id.close_image);
        reportImageLAY = (RelativeLayout)findViewById(R.id.image_lay);
        nameET = (EditText)findViewById(R.id.name_et);
        emailET = (EditText)findViewById(R.id.email_et);
        messageET = (EditText)findViewById(R.id.message_et);
        attachTV = (TextView) findViewById(R.id.attach_image_text);
        sentBTN = (Button) findViewById(R.id.sent_btn);
        attachTV.setOnClickListener(this);
        sentBTN.setOnClickListener(this);
        closeIMG.setOnClickListener(this);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
    }

    @Override
    public void onClick(View v) {
        if (v==sentBTN){
            String name = nameET.getText().toString();
            String email = emailET.getText().toString();
            String message = messageET.getText().toString();
            // Name must be non-empty and the email must pass GlobalVariables.isEmailValid; the
            // message may be empty. Only one field error is set: the name wins when both fail, and
            // a non-empty but invalid email gets the toast without a field error.
            if (!GlobalVariables.isEmailValid(email)||name.isEmpty()){
                Toast.makeText(this,getString(R.string.reqData),Toast.LENGTH_LONG).show();
                if (name.isEmpty()){
                    nameET.setError(getString(R.string.field_required));
                }else if (email.isEmpty()){
                    emailET.setError(getString(R.string.field_required));
                }
            }else {

                ConfigurationConnection.sentReport(ReportActivity.this, name, email, message,hasImage,imageBase, nameET, emailET, messageET,progressBar,reportImageLAY);
            }
        }else if (v==attachTV){
          addPhoto();
        }else if (v==closeIMG){
            // imageBase is left as it is; the cleared flag alone marks the picture as removed.
            hasImage = false;
            reportImageLAY.setVisibility(View.GONE);
        }
    }
    public void addPhoto() {
        // Below API 23 permissions are granted at install, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(ReportActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(ReportActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(ReportActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // The request code here must match the one checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(ReportActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        8210);

            } else {
                Camera.showGallery(ReportActivity.this,null,false);
            }
        } else {
            Camera.showGallery(ReportActivity.this,null,false);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera branch reads the image through Camera.fileUri. The gallery branch reads it
        // from the returned intent's data.
        if (requestCode == Camera.CAMERA_REQUEST && resultCode == RESULT_OK) {
            imageBase = Camera.getPath(ReportActivity.this,Camera.fileUri);
            try {
                Camera.decodeUri(ReportActivity.this,Camera.fileUri);
                // The bitmap is read from the resolved file path, then forced to 400 by 400, so a
                // non-square photo is stretched. imageBase is then replaced by the converted form
                // of that scaled copy.
                Bitmap bitmap = BitmapFactory.decodeFile(imageBase);
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 400,400, true);
                reportIMG.setImageBitmap(resizedBitmap);
                imageBase = Camera.convert(resizedBitmap);
                hasImage = true;
                reportImageLAY.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                hasImage = false;
                reportImageLAY.setVisibility(View.GONE);

            }

        }else if (requestCode == Camera.GALLERY_REQUEST && resultCode == RESULT_OK) {

            Uri selectedImage = data.getData();
            // Looks up the file-path column for the picked URI so the file can be decoded from
            // disk. A picker that gives no cursor, no row or no readable path has the picture read
            // through the URI.
            String[] filePath = { MediaStore.Images.Media.DATA };
            Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
            // Reset first so a path left from an earlier pick is never decoded.
            imageBase = null;
            if (c != null && c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(filePath[0]);
                imageBase = c.getString(columnIndex);
            }

            // Closed whether or not a row was found.
            if (c != null)
                c.close();
            Bitmap bitmap = BitmapFactory.decodeFile(imageBase);
            try {
                if (bitmap == null)
                    bitmap = Camera.decodeUri(ReportActivity.this, selectedImage);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the URI cannot be opened either, the earlier attachment state is left
                // untouched.
                return;
            }
            // Same 400 by 400 scaling and conversion as the camera branch.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 400,400, true);
            reportIMG.setImageBitmap(resizedBitmap);
            imageBase = Camera.convert(resizedBitmap);
            hasImage = true;
            reportImageLAY.setVisibility(View.VISIBLE);


        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes go to the base class.
        if (requestCode != 8210) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            // Only when all three are granted: addPhoto would ask again for a refused one, and a
            // refusal for good answers at once, over and over.
            addPhoto();
        }
    }
}

package galrevio.storieschat.Utilities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.ArrayAdapter;

import galrevio.storieschat.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a picture from the gallery or takes one with the camera. The result comes back to the
 * caller's onActivityResult with request code GALLERY_REQUEST (data.getData() is the image) or
 * CAMERA_REQUEST (the photo is in fileUri).
 */
public class Camera {

    public static final int GALLERY_REQUEST = 100;
    public static final int CAMERA_REQUEST = 1888;

    /**
     * Where the camera writes the photo of the last capture.
     */
    public static Uri fileUri;

    /**
     * Offers gallery or camera. When fragment is not null the request is started through it, so
     * the fragment's onActivityResult gets the result. isProfile tells a profile photo from a
     * cover; the caller keeps that choice itself, so both get the same chooser.
     */
    public static void showGallery(final Activity activity, final Fragment fragment, boolean isProfile) {
        final ArrayAdapter<String> options = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item);
        options.add(activity.getString(R.string.choose_from_gallery));
        options.add(activity.getString(R.string.take_photo));

        new AlertDialog.Builder(activity)
                .setAdapter(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        if (position == 0)
                            openGallery(activity, fragment);
                        else
                            openCamera(activity, fragment);
                    }
                })
                .show();
    }

    private static void openGallery(Activity activity, Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (fragment != null)
            fragment.startActivityForResult(intent, GALLERY_REQUEST);
        else
            activity.startActivityForResult(intent, GALLERY_REQUEST);
    }

    private static void openCamera(Activity activity, Fragment fragment) {
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg");
        fileUri = Uri.fromFile(file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        if (fragment != null)
            fragment.startActivityForResult(intent, CAMERA_REQUEST);
        else
            activity.startActivityForResult(intent, CAMERA_REQUEST);
    }

    /**
     * The file path behind uri: its path for a file Uri, the MediaStore DATA column otherwise.
     */
    public static String getPath(Activity activity, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(projection[0]));
        cursor.close();
        return path;
    }

    /**
     * Decodes the image at uri, halving it while both sides stay at least 400 pixels.
     */
    public static Bitmap decodeUri(Activity activity, Uri uri) throws FileNotFoundException {
        final int requiredSize = 400;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream input = activity.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(input, null, bounds);
        close(input);

        int width = bounds.outWidth;
        int height = bounds.outHeight;
        int scale = 1;
        while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        input = activity.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        close(input);
        return bitmap;
    }

    private static void close(InputStream input) {
        try {
            if (input != null)
                input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bitmap as JPEG, in base64 text on one line. This is what is sent as an image.
     */
    public static String convert(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }
}

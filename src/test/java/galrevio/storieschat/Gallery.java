package galrevio.storieschat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/** Plays the gallery app's media store: a content Uri whose MediaStore DATA column is a picture's file path. */
public class Gallery extends ContentProvider {

    private static final String AUTHORITY = "galrevio.storieschat.test.gallery";

    /** The content Uri the gallery hands back when picture is picked. */
    public static Uri pick(File picture) {
        Robolectric.setupContentProvider(Gallery.class, AUTHORITY);
        return Uri.parse("content://" + AUTHORITY + picture.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[]{uri.getPath()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

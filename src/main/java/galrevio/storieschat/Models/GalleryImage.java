/*
 * Pairs a Bitmap with a path string. Both are set once in the constructor and only read through
 * getters.
 */
package galrevio.storieschat.Models;

import android.graphics.Bitmap;

public class GalleryImage {
    private Bitmap bitmap;
    private String path;

    public GalleryImage(Bitmap bitmap, String path) {
        this.bitmap = bitmap;
        this.path = path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPath() {
        return path;
    }
}

/*
 * One gallery image string; Serializable, so a serialized PostModelInfo can include it.
 */
package galrevio.storieschat.Models;

import java.io.Serializable;

public class PostGalleryModelInfo implements Serializable {
    public String image;

    public String getImage() {
        return image;
    }
}

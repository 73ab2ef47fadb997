/*
 * One post: author, title and text, YouTube and SoundCloud URL strings, gallery images and
 * comments with their count. It is Serializable, and so are the gallery and comment element types,
 * so the whole post serializes. The getters cover only some fields; the rest are read directly as
 * public fields.
 */
package galrevio.storieschat.Models;

import java.io.Serializable;
import java.util.ArrayList;

public class PostModelInfo implements Serializable {
    public int id;
    public int user_id;
    public String username;
    public String user_image;
    public String created_at;
    public String title;
    public String long_description;
    public String youtube_url;
    public String soundcloud_url;
    public ArrayList<PostGalleryModelInfo> gallery;
    public int comments_count;
    public ArrayList<CommentModelInfo> comments;

    public int getId() {
        return id;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<PostGalleryModelInfo> getGallery() {
        return gallery;
    }
}

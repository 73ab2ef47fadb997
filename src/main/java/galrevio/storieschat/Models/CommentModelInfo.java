/*
 * One comment with author, text, time and reply count; Serializable, so a serialized PostModelInfo
 * can contain it.
 */
package galrevio.storieschat.Models;

import java.io.Serializable;

public class CommentModelInfo implements Serializable {
    public int id;
    public String user_id;
    public String username;
    public String user_image;
    public String comment;
    public String created_at;
    public int replay_comments_count;
}

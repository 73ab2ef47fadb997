/*
 * One reply to a comment: author, its text and creation time.
 */
package galrevio.storieschat.Models;

public class CommentReplayModelInfo {
    public int id;
    public String user_id;
    public String username;
    public String user_image;
    public String comment_replay;
    public String created_at;
}

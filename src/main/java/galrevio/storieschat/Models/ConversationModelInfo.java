/*
 * One conversation entry: ids, username, image, reply text and creation time.
 */
package galrevio.storieschat.Models;

public class ConversationModelInfo {
    public int id;
    public int user_id;
    public String username;
    public String user_image;
    public String reply;
    public String created_at;
}

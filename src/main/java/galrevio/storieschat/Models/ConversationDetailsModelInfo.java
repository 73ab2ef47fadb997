/*
 * One reply in a conversation, with author id and image.
 */
package galrevio.storieschat.Models;

public class ConversationDetailsModelInfo {
    public int id;
    public int user_id;
    public String reply;
    public String created_at;
    public String user_image;
}

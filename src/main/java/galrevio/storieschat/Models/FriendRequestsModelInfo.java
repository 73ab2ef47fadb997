/*
 * One request: string id, name, message, image and creation time.
 */
package galrevio.storieschat.Models;

public class FriendRequestsModelInfo {
    public String id;
    public String name;
    public String message;
    public String user_image;
    public String created_at;
}

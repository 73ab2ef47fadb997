/*
 * One friend: numeric id, username and image.
 */
package galrevio.storieschat.Models;

public class FriendsModel {
    public int id;
    public String username;
    public String user_image;
}

/*
 * One notification: an int type plus string id, name, message, image and time.
 */
package galrevio.storieschat.Models;

public class NotificationsModelInfo {
    public int type;
    public String id;
    public String name;
    public String message;
    public String user_image;
    public String created_at;
}

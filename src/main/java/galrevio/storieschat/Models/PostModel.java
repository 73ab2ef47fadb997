/*
 * Posts in data, with a success flag plus messages and notification counts.
 */
package galrevio.storieschat.Models;

import java.util.ArrayList;

public class PostModel {
    public boolean success;
    public int messages_count;
    public int noti_count;
    public ArrayList<PostModelInfo> data;
}

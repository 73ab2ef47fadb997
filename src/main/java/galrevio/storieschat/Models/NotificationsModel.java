/*
 * Notification entries in data, with a success flag and notification count.
 */
package galrevio.storieschat.Models;

import java.util.ArrayList;

public class NotificationsModel {
    public boolean success;
    public int noti_count;
    public ArrayList<NotificationsModelInfo> data;
}

/*
 * Success flag plus one group's data: title, two images, users_count and a users list. users_count
 * is stored apart from the size of that list.
 */
package galrevio.storieschat.Models;

import java.util.ArrayList;

public class ConsultationGroupDetailsModel {
    public boolean success;
    public ConsultationGroupDetailsModelInfo data;

    public static class ConsultationGroupDetailsModelInfo {
        public String title;
        public String profile_img;
        public String cover_img;
        public int users_count;
        public ArrayList<UserModelInfo> users;
    }
}

/*
 * Success flag plus a list of search entries. SearchModelInfo is a static nested class, so entries
 * can be built without an outer instance; each one has four strings: id, title, username and
 * image.
 */
package galrevio.storieschat.Models;

import java.util.ArrayList;

public class SearchModel {
    public boolean success;
    public ArrayList<SearchModelInfo> data;

    public static class SearchModelInfo {
        public String id;
        public String title;
        public String username;
        public String image;

        public SearchModelInfo(String id, String title, String username, String image) {
            this.id = id;
            this.title = title;
            this.username = username;
            this.image = image;
        }
    }
}

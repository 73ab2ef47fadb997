/*
 * Read-only entry of three strings (id, imageurl, username), set in the constructor and read
 * through getters.
 */
package galrevio.storieschat.Models;

public class BLockingList {
    private String id;
    private String imageurl;
    private String username;

    public BLockingList(String id, String imageurl, String username) {
        this.id = id;
        this.imageurl = imageurl;
        this.username = username;
    }

    public String getId() {
        return id;
    }

    public String getImageurl() {
        return imageurl;
    }

    public String getUsername() {
        return username;
    }
}

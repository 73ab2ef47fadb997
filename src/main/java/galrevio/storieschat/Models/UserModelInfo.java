package galrevio.storieschat.Models;

import java.io.Serializable;

public class UserModelInfo implements Serializable {
    public int id;
    public String username;
    public String email;
    public String user_image;
    public String user_cover;
    public String about;
    public String bio;
    public String site_url;
    public int isprivate;
}

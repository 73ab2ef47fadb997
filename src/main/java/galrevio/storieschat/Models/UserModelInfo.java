/*
 * One user's profile with a numeric id and string fields. Gson reads isprivate from the JSON key
 * "isprivate" or "private"; the second cannot be a Java field name because it is a keyword.
 */
package galrevio.storieschat.Models;

import com.google.gson.annotations.SerializedName;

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
    @SerializedName(value = "isprivate", alternate = {"private"})
    public int isprivate;
}

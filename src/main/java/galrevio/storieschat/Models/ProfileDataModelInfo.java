/*
 * A user with friends count and follow flag; Serializable.
 */
package galrevio.storieschat.Models;

import java.io.Serializable;

public class ProfileDataModelInfo implements Serializable {
    public UserModelInfo user;
    public int friends_count;
    public boolean follow;
}

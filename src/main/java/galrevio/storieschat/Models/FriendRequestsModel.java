/*
 * Friend request entries in data, with a success flag.
 */
package galrevio.storieschat.Models;

import java.util.ArrayList;

public class FriendRequestsModel {
    public boolean success;
    public ArrayList<FriendRequestsModelInfo> data;
}

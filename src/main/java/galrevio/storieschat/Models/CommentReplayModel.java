/*
 * Reply entries in data, with a success flag.
 */
package galrevio.storieschat.Models;

import java.util.ArrayList;

public class CommentReplayModel {
    public boolean success;
    public ArrayList<CommentReplayModelInfo> data;
}

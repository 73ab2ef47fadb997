/*
 * Comment entries in data, with a success flag.
 */
package galrevio.storieschat.Models;

import java.util.ArrayList;

public class CommentModel {
    public boolean success;
    public ArrayList<CommentModelInfo> data;
}

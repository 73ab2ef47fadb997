/*
 * One conversation's id and its reply entries, with a success flag.
 */
package galrevio.storieschat.Models;

import java.util.ArrayList;

public class ConversationDetailsModel {
    public boolean success;
    public int id;
    public ArrayList<ConversationDetailsModelInfo> data;
}

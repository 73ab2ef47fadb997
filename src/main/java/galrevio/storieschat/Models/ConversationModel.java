/*
 * Conversation entries in data, with a success flag and messages count.
 */
package galrevio.storieschat.Models;

import java.util.ArrayList;

public class ConversationModel {
    public boolean success;
    public int messages_count;
    public ArrayList<ConversationModelInfo> data;
}

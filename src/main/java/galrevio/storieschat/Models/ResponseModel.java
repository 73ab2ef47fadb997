/*
 * Only a success flag and a message string.
 */
package galrevio.storieschat.Models;

public class ResponseModel {
    public boolean success;
    public String message;
}

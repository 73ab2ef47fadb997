/*
 * A success flag with a token and its expire, both as text.
 */
package galrevio.storieschat.Models;

public class TokenModel {
    public boolean success;
    public String token;
    public String expire;
}

/*
 * Sign-up or sign-in result: success, message, token, expire and the user. The nested
 * RegisterErrorModel holds lists of messages for username and email.
 */
package galrevio.storieschat.Models;

import java.util.List;

public class RegisterLoginModel {
    public boolean success;
    public String message;
    public String token;
    public String expire;
    public UserModelInfo data;

    public static class RegisterErrorModel {
        public List<String> username;
        public List<String> email;
    }
}

/*
 * Wraps one ProfileDataModelInfo in data, with a success flag.
 */
package galrevio.storieschat.Models;

public class ProfileDataModel {
    public boolean success;
    public ProfileDataModelInfo data;
}

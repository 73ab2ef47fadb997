/*
 * One consultation group; every field, number included, is a String, and it is Serializable.
 */
package galrevio.storieschat.Models;

import java.io.Serializable;

public class Consultation_groupsModel implements Serializable {
    public String id;
    public String title;
    public String number;
    public String img;
    public String cover;
}

/*
 * One drawer row: an icon drawable resource id and its label, both fixed at construction.
 * HomeActivity adds the rows in a set order, and that order gives each row its position.
 */
package galrevio.storieschat.Models;

public class ItemSlideMenu {
    private int imageIcon;
    private String name;

    public ItemSlideMenu(int imageIcon, String name) {
        this.imageIcon = imageIcon;
        this.name = name;
    }

    public int getImageIcon() {
        return imageIcon;
    }

    public String getName() {
        return name;
    }
}

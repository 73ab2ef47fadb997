/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package galrevio.storieschat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galrevio.apps.shareme.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the fully qualified name of the app's own C2D_MESSAGE permission.
 */
package hr.melbenor.aapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "hr.melbenor.aapp.permission.C2D_MESSAGE";
    }
}

/*
 * Holds permission names as string constants, grouped in a nested class so code can refer to them.
 */
package apprentice.ichthus;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "apprentice.ichthus.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "apprentice.ichthus.permission.MAPS_RECEIVE";
    }
}

/*
 * Holds the package's cloud-to-device push message permission name as a constant.
 */
package com.pellenex.rossiya;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pellenex.rossiya.permission.C2D_MESSAGE";
    }
}

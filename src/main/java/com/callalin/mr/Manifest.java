/*
 * Holds the permission name constant for this package.
 */
package com.callalin.mr;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.callalin.mr.permission.C2D_MESSAGE";
    }
}

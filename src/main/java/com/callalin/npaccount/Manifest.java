/*
 * Holds the same permission name string as the com.callalin.mr Manifest.
 */
package com.callalin.npaccount;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.callalin.mr.permission.C2D_MESSAGE";
    }
}

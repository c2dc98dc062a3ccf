/*
 * Guards for setup code. The argument checks throw IllegalArgumentException naming the argument.
 * The permission and initialization checks throw the store's own exception, with a message saying
 * what to declare or call.
 */
package com.callalin.platform.store.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.NexonStoreException;

import java.util.Arrays;

/**
 * Checks that throw when they fail.
 */
public final class Validate {
    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null");
        }
    }

    /**
     * Empty means length zero, so a string made only of spaces passes.
     */
    public static void notNullOrEmpty(String arg, String name) {
        if (Utility.isNullOrEmpty(arg)) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null or empty");
        }
    }

    public static void hasInternetPermissions(Context context) {
        hasPermission(context, Manifest.permission.INTERNET);
    }

    public static void hasBillingPermission(Context context) {
        hasPermission(context, "com.android.vending.BILLING");
    }

    /**
     * Throws until the store reports itself initialized.
     */
    public static void isInitialized() {
        if (!NexonStore.isInitialized()) {
            throw new NexonStoreException("The NexonStore has not been initialized, call NexonStore.initialize() first.");
        }
    }

    // The permission must be declared in AndroidManifest.xml.
    private static void hasPermission(Context context, String permission) {
        try {
            // Reads the permissions requested in the app's manifest. This checks only that the
            // permission is declared, not that it was granted at run time.
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions is null when the manifest requests none, so that case also
            // falls through to the throw below.
            if (requested != null && Arrays.asList(requested).contains(permission)) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // reported below
        }
        // Reached when the list lacks the permission or the package lookup failed. For example, a
        // manifest requesting only INTERNET passes hasInternetPermissions but makes
        // hasBillingPermission throw here.
        throw new NexonStoreException("AndroidManifest.xml must declare the permission " + permission + ".");
    }
}

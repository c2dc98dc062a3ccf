/*
 * Small string helpers: an emptiness check that treats null as empty, a random UUID string, and
 * Base64 text decoded as UTF-8.
 */
package com.callalin.platform.store.internal;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Utility {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static String base64DecodeStr(String s) {
        return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}

// Stand-in for the IAB Open Measurement SDK's entry point (partner build com.iab.omid.library.cloudxio), which no
// registry serves. Activation only records that the SDK is active.
package com.iab.omid.library.cloudxio;

import android.content.Context;

public final class Omid {
    private static volatile boolean active;

    private Omid() {
    }

    public static void activate(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}

// Stand-in for the Singular SDK's com.singular.sdk.Singular, which no registry serves here.
// adRevenue logs the reported ad revenue; nothing reaches Singular.
package com.singular.sdk;

import android.util.Log;

public class Singular {
    public static void adRevenue(SingularAdData data) {
        Log.i("Singular", "adRevenue " + data);
    }
}

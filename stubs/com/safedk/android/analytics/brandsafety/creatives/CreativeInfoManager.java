// Stand-in for SafeDK's com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager, which no
// registry serves. Called member only: a(sdk, stream, path), which notes a file an SDK opened; here it logs it.
package com.safedk.android.analytics.brandsafety.creatives;

import android.util.Log;

import java.io.FileInputStream;

public class CreativeInfoManager {
    public static void a(String sdk, FileInputStream stream, String path) {
        Log.d("CreativeInfoManager", sdk + " opened " + path);
    }
}

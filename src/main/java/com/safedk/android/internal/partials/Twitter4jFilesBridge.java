/*
 * Opens a file for reading on a caller's behalf, logging the path and passing the new stream,
 * tagged "twitter4j", to CreativeInfoManager before returning it.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class Twitter4jFilesBridge {

    public static FileInputStream fileInputStreamCtor(String path) throws FileNotFoundException {
        Logger.d( "Twitter4jFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/Twitter4jFilesBridge;->fileInputStreamCtor(Ljava/lang/String;)Ljava/io/FileInputStream;");
        Logger.d("SafeDKFiles", "fileInputStreamCtor started, path = " + path);
        // If opening fails, FileNotFoundException propagates before the stream is handed on.
        FileInputStream stream = new FileInputStream(path);
        CreativeInfoManager.a("twitter4j", stream, path);
        return stream;
    }
}

/*
 * Checks that Twitter4jFilesBridge.fileInputStreamCtor opens a FileInputStream on the given path
 * and logs the opened path under the CreativeInfoManager tag. A missing file must throw
 * FileNotFoundException without logging, so the log holds exactly one entry.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class Twitter4jFilesBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensTheFileAndReportsItToSafeDkButAMissingFileThrowsUnreported() throws Exception {
        File image = folder.newFile("image.png");
        // A single known byte lets the test prove the stream reads the file's own content.
        Files.write(image.toPath(), new byte[] {7});

        try (FileInputStream in = Twitter4jFilesBridge.fileInputStreamCtor(image.getPath())) {
            assertEquals(7, in.read());
        }
        // The exception escapes before any entry is logged for the missing path.
        assertThrows(FileNotFoundException.class,
                () -> Twitter4jFilesBridge.fileInputStreamCtor(new File(folder.getRoot(), "missing.png").getPath()));

        assertEquals(List.of("twitter4j opened " + image.getPath()),
                ShadowLog.getLogsForTag("CreativeInfoManager").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}

/*
 * Checks AppConfig.LoadServerVersion against a version.xml with two entries, the second padded
 * with spaces. The 1.0 entry does not appear in SERVER_OTA_VERSION. The padded 25 is trimmed into
 * the first slot, and the other three slots are empty strings. After the file is deleted, a second
 * fetch fails, and reloading the config still gives the same array.
 */
package tzone.btlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Server;
import tzone.btlogger.Page.OTADownloadActivityTest;

@RunWith(RobolectricTestRunner.class)
public class ServerVersionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shortVersionFileLeavesTheRestEmptyAndAFailedFetchKeepsTheLast() throws Exception {
        new File(AppSession.TempFolderPath).mkdirs();
        AppConfig.SERVER_OTA_VERSION = null;
        File version = new File(tmp.getRoot(), "version.xml");
        Files.write(version.toPath(), "<?xml version=\"1.0\"?>\n<versions>\n <version>1.0</version>\n <version> 25 </version>\n</versions>\n".getBytes("UTF-8"));
        Server server = Server.start(tmp.getRoot());
        try {
            AppConfig.LoadServerVersion();
            OTADownloadActivityTest.await(() -> AppConfig.SERVER_OTA_VERSION != null);
            assertArrayEquals(new String[]{"25", "", "", ""}, AppConfig.SERVER_OTA_VERSION);
            version.delete();
            AppConfig.LoadServerVersion();
            // The failed fetch is not awaited, since SERVER_OTA_VERSION is already set; the
            // half-second sleep and looper idle give it time to end.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // Checking after Load shows that the last good array is also what a config reload
            // gives, not only what stayed in memory.
            AppConfig.Load();
            assertArrayEquals(new String[]{"25", "", "", ""}, AppConfig.SERVER_OTA_VERSION);
        } finally {
            server.stop();
        }
    }
}

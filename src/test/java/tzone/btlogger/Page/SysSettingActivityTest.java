/*
 * Checks SysSettingActivity's update button against a version.xml that standin.Server serves from
 * a temporary folder. With 1.1 served while the page shows v1.0, each tap starts an ACTION_VIEW
 * intent for the app download link. After the file is rewritten to 1.0, a new page shows the
 * lan_95 toast and starts nothing. The await helper from OTADownloadActivityTest polls, because
 * the answer comes back after the click returns.
 */
package tzone.btlogger.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Server;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class SysSettingActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void updateOpensTheDownloadOnlyForANewerApp() throws Exception {
        File version = new File(tmp.getRoot(), "version.xml");
        Files.write(version.toPath(), "<versions><version>1.1</version><version>25</version></versions>".getBytes("UTF-8"));
        Server server = Server.start(tmp.getRoot());
        try {
            SysSettingActivity a = Robolectric.setupActivity(SysSettingActivity.class);
            // The page shows v1.0, lower than the 1.1 in the first file, so these taps count as
            // finding a newer app.
            assertEquals("v1.0", ((TextView) a.findViewById(R.id.txtVersion)).getText().toString());
            a.findViewById(R.id.btnUpdate).performClick();
            Intent[] started = new Intent[1];
            OTADownloadActivityTest.await(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, started[0].getAction());
            assertEquals("https://development.vendor.example/sensor/temperature/android/app.apk", started[0].getDataString());
            // A second tap on the same page must start the view intent again, not just the first
            // one.
            a.findViewById(R.id.btnUpdate).performClick();
            OTADownloadActivityTest.await(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, started[0].getAction());

            // Now equal to the shown version, so there is no newer app; a new page is opened for
            // this case.
            Files.write(version.toPath(), "<versions><version>1.0</version><version>25</version></versions>".getBytes("UTF-8"));
            // Reset so the await below waits for a toast from this case only.
            ShadowToast.reset();
            SysSettingActivity b = Robolectric.setupActivity(SysSettingActivity.class);
            b.findViewById(R.id.btnUpdate).performClick();
            OTADownloadActivityTest.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(b.getString(R.string.lan_95), ShadowToast.getTextOfLatestToast());
            // No intent at all, so an equal version leads to the toast and not to the download.
            assertNull(shadowOf(b).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }
}

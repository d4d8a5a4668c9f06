/*
 * Robolectric tests of OTADownloadActivity, which the tests reach through SysSettingActivity's OTA
 * button. Where a server is needed, standin.Server serves copies of files from stubs/server out of
 * a temporary folder. freshStart drops the saved AppConfig.dat, reloads the config and starts the
 * server-version fetch. open waits for the page's first alert dialog and returns the page. The
 * tests cover a download followed by a second visit, a server that is not started, and leaving
 * during a download. The static await, message and string helpers are also used by other test
 * classes.
 */
package tzone.btlogger.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.OBVANIA.Bluetooth.Temperature.Model.FileUpdate;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Server;
import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class OTADownloadActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Ends with a slash so a file name can be appended directly, as ota + "BT04.update" does
     * below.
     */
    final String ota = Environment.getExternalStorageDirectory() + "/TZ_BTLogger/OTA/";

    /**
     * Polls at most 200 times, idling the main looper and then sleeping 50 ms. It gives up after
     * about 10 seconds without failing, leaving the caller's next assertion to report what did not
     * happen.
     */
    public static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown since the last ShadowAlertDialog.reset.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    OTADownloadActivity open() throws Exception {
        // Reset first so the await below waits for a dialog shown by this page, not one left from
        // an earlier open.
        ShadowAlertDialog.reset();
        SysSettingActivity s = Robolectric.setupActivity(SysSettingActivity.class);
        s.findViewById(R.id.btnOTA).performClick();
        // The intent the settings page started is the one passed to buildActivity, so the download
        // page gets whatever extras the button puts in it.
        Intent i = shadowOf(s).getNextStartedActivity();
        OTADownloadActivity a = Robolectric.buildActivity(OTADownloadActivity.class, i).setup().get();
        await(() -> message() != null);
        return a;
    }

    void freshStart() throws Exception {
        // The folder must exist before Load. Deleting AppConfig.dat makes Load start from a fresh
        // config. The server-version result arrives later, which is why callers wait on
        // SERVER_OTA_VERSION.
        new File(AppSession.TempFolderPath).mkdirs();
        new File(ota).getParentFile().mkdirs();
        new File(AppSession.TempFolderPath + "AppConfig.dat").delete();
        AppConfig.Load();
        AppConfig.LoadServerVersion();
    }

    @Test
    public void newerFirmwareIsSavedThenNothingNewer() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "OTA").mkdirs();
        for (String f : new String[]{"version.xml", "OTA/BT04.update", "OTA/BT05.update"})
            Files.copy(new File("stubs/server", f).toPath(), new File(dir, f).toPath());
        Server server = Server.start(dir);
        try {
            // Removed so the first visit has to download both files instead of finding them from
            // an earlier run.
            new File(ota, "BT04.update").delete();
            new File(ota, "BT05.update").delete();
            freshStart();
            await(() -> AppConfig.SERVER_OTA_VERSION != null);
            OTADownloadActivity a = open();
            // After the first visit the bar is full, and FileUpdate reads the saved files back as
            // version 25 (BT04) and type 3A01 (BT05).
            assertEquals(string(R.string.lan_222), message());
            assertEquals(100, ((ProgressBar) a.findViewById(R.id.progressOTA)).getProgress());
            assertEquals("25", new FileUpdate(ota + "BT04.update").getVersion());
            assertEquals("3A01", new FileUpdate(ota + "BT05.update").getType());
            // The second visit finds the files already on disk and shows lan_95 instead.
            open();
            assertEquals(string(R.string.lan_95), message());
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverNotAnsweringShowsTheNetworkMessage() throws Exception {
        freshStart();
        // No server is started in this test; the half-second sleep and looper idle give the fetch
        // time to end, so SERVER_OTA_VERSION is known to be null before the page opens.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppConfig.SERVER_OTA_VERSION);
        open();
        assertEquals(string(R.string.lan_130), message());
    }

    @Test
    public void backDuringTheDownloadStopsIt() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "OTA").mkdirs();
        Files.copy(new File("stubs/server/OTA/BT04.update").toPath(), new File(dir, "OTA/BT04.update").toPath());
        new File(ota).mkdirs();
        new File(ota, "BT04.update").delete();
        // Set directly so the page has a version to download without fetching version.xml; only
        // the first of the four entries is filled.
        AppConfig.SERVER_OTA_VERSION = new String[]{"25", "", "", ""};
        ShadowAlertDialog.reset();
        Server server = Server.start(dir);
        try {
            synchronized (server) { // the server answers once the page is gone
                ActivityController<OTADownloadActivity> c = Robolectric.buildActivity(OTADownloadActivity.class).setup();
                c.get().findViewById(R.id.btnBack).performClick();
                c.pause().stop().destroy();
            }
            // About two seconds of sleeping and idling let any late answer land before checking
            // that no file was written and no dialog was shown.
            for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
            assertFalse(new File(ota, "BT04.update").exists());
            assertNull(message());
        } finally {
            server.stop();
        }
    }

    static String string(int id) {
        // Reads from the application rather than an activity, so it also works once the page is
        // gone.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}

/*
 * Runs StartActivity first from a missing app folder and no session, then again with a saved
 * session. The page asks for permissions including BLUETOOTH_SCAN, and creates the folder only
 * after onRequestPermissionsResult. It then starts SNActivity and finishes while the server
 * versions arrive from the server on stubs/server. The second launch must restore the user name,
 * email and session ID that SetUserSessionID stored.
 */
package tzone.btlogger;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.Server;
import tzone.btlogger.Page.Local.SNActivity;
import tzone.btlogger.Page.OTADownloadActivityTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void afterThePermissionsMakesTheFolderRestoresTheSessionFillsTheFirmwareVersionsAndOpensSN() throws Exception {
        File dir = new File(AppSession.TempFolderPath);
        if (dir.exists())
            try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
                // Reverse order puts "dir/x/y" before "dir/x" and "dir/x" before "dir", so each
                // folder is already empty when File.delete reaches it.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        AppSession.Logout(RuntimeEnvironment.getApplication());
        AppConfig.SERVER_OTA_VERSION = null;
        Server server = Server.start(new File("stubs/server"));

        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.BLUETOOTH_SCAN));
        assertFalse(dir.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every asked
        // permission reports granted.
        int[] granted = new int[asked.length];
        a.onRequestPermissionsResult(1, asked, granted);
        assertTrue(dir.isDirectory());
        // No session was stored after Logout, so the first start leaves UserSessionID null.
        assertNull(AppSession.UserSessionID);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SNActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(a.isFinishing());
        try {
            // The server stops in finally even if the wait throws; the array check after it needs
            // no server.
            OTADownloadActivityTest.await(() -> AppConfig.SERVER_OTA_VERSION != null);
        } finally {
            server.stop();
        }
        assertArrayEquals(new String[]{"25", "16", "", ""}, AppConfig.SERVER_OTA_VERSION);

        AppSession.UserSessionID = "S1";
        AppSession.UserName = "ann";
        AppSession.Email = "ann@example.com";
        AppSession.SetUserSessionID(RuntimeEnvironment.getApplication());
        // Cleared after saving, so the values seen after the second start must come back from what
        // SetUserSessionID stored.
        AppSession.UserSessionID = AppSession.UserName = AppSession.Email = null;
        StartActivity b = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("S1", AppSession.UserSessionID);
        assertEquals("ann", AppSession.UserName);
        assertEquals("ann@example.com", AppSession.Email);
        assertEquals(SNActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Tests SNActivity, the start page. It covers the time zone prompt shown on start, the side menu
 * and the pages its entries open, and the scan page that fills the serial number field. It also
 * covers the buttons that open a page for that serial number or fall back to the scan list, and
 * the session check against a local Server. The last test also waits for the periodic ping that
 * uploads nearby loggers together with the device position.
 */
package tzone.btlogger.Page.Local;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zxing.activity.CaptureActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import standin.Logger;
import standin.Server;
import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.Page.AppCheckerActivity;
import tzone.btlogger.Page.OTAActivity;
import tzone.btlogger.Page.SysSettingActivity;
import tzone.btlogger.Page.TimeZoneActivity;
import tzone.btlogger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SNActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns and consumes the next intent the page started.
     */
    private static Intent Started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Returns the view's x position on screen, used to see whether the options button slides when
     * the menu opens.
     */
    private static int X(View v) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return xy[0];
    }

    /** Lets the main looper and real time run a little. */
    private static void Pass() throws InterruptedException {
        // Simulated looper time moves the page's timers; the real sleep lets background threads
        // (Bluetooth, HTTP) make progress between rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }

    @Test
    public void startPromptsTheTimeZoneAndTheMenuOpensAndClosesAndOpensItsPages() {
        // Logging out first gives the start page no session to check.
        AppSession.Logout(RuntimeEnvironment.getApplication());
        AppConfig.Timezone = 8;
        SNActivity a = Robolectric.buildActivity(SNActivity.class).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.lan_272), shadowOf(d).getTitle().toString());
        String msg = shadowOf(d).getMessage().toString();
        // The message starts with lan_273 and today's date, and ends with lan_274 and the
        // configured offset; Timezone 8 is shown as +8.0.
        assertTrue(msg.startsWith(a.getString(R.string.lan_273) + ":" + new SimpleDateFormat("yyyy/MM/dd").format(new Date())));
        assertTrue(msg.endsWith("\n" + a.getString(R.string.lan_274) + ":+8.0"));
        // The negative button leads to the time zone page.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimeZoneActivity.class.getName(), Started(a).getComponent().getClassName());

        View options = a.findViewById(R.id.btnOptions), history = a.findViewById(R.id.txtHistoryReport);
        // Records the options button's x position with the menu closed, to compare once it opens
        // and after it closes again.
        int x = X(options);
        assertFalse(history.isShown());
        options.performClick();
        assertTrue(history.isShown());
        assertTrue(X(options) > x);
        // Tapping the title closes the menu and returns the options button to its first position.
        a.findViewById(R.id.txtBTLogger).performClick();
        assertFalse(history.isShown());
        assertEquals(x, X(options));

        // entries and pages are parallel arrays: entry i must start the page at index i.
        int[] entries = {R.id.txtHistoryReport, R.id.txtPrint, R.id.txtOTA, R.id.txtChecker, R.id.btnSetting};
        Class<?>[] pages = {ReportListActivity.class, PrinterActivity.class, OTAActivity.class, AppCheckerActivity.class, SysSettingActivity.class};
        for (int i = 0; i < entries.length; i++) {
            options.performClick();
            a.findViewById(entries[i]).performClick();
            assertEquals(pages[i].getName(), Started(a).getComponent().getClassName());
            options.performClick();
        }
    }

    @Test
    public void theCodeScanFillsTheSNWhichTheButtonsOpenElseTheyOpenTheScanList() {
        AppSession.Logout(RuntimeEnvironment.getApplication());
        SNActivity a = Robolectric.buildActivity(SNActivity.class).setup().get();
        // The scan area starts CaptureActivity for a result, and that request is then played
        // through a real CaptureActivity.
        a.findViewById(R.id.layoutScan).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), r.intent.getComponent().getClassName());
        CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, r.intent).setup().get();
        // The capture page's form is the first child of the content view; its child 0 is the code
        // field and child 1 the button that returns the code.
        ViewGroup form = (ViewGroup) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("13180438");
        form.getChildAt(1).performClick();
        // Hands the capture page's result back to SNActivity, which writes the code into
        // txtSearch.
        shadowOf(a).receiveResult(r.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        TextView search = (TextView) a.findViewById(R.id.txtSearch);
        assertEquals("13180438", search.getText().toString());

        // Submit, Config and Info map to Sync, Config and the device-info page; each intent must
        // carry the scanned SN.
        int[] buttons = {R.id.btnSubmit, R.id.btnConfig, R.id.btnInfo};
        Class<?>[] pages = {SyncActivity.class, ConfigActivity.class, DeviceNoConnectActivity.class};
        for (int i = 0; i < 3; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent started = Started(a);
            assertEquals(pages[i].getName(), started.getComponent().getClassName());
            assertEquals("13180438", started.getStringExtra("SN"));
        }
        // With no SN, every button opens the scan list instead, with Type "1", "2" or "3" in
        // button order.
        search.setText("");
        for (int i = 0; i < 3; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent started = Started(a);
            assertEquals(ScanDeviceActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("" + (i + 1), started.getStringExtra("Type"));
        }
    }

    @Test
    public void aRefusedSessionIsLoggedOutAndAConfirmedOneUploadsTheLoggersSeenWithThePosition() throws Exception {
        // The server knows only session S1, belonging to ann; S0 below is unknown, so the start
        // page's check refuses it.
        Files.write(new File(tmp.getRoot(), "users.txt").toPath(), "ann pw ann@example.com\n".getBytes("UTF-8"));
        Files.write(new File(tmp.getRoot(), "sessions.txt").toPath(), "S1 ann\n".getBytes("UTF-8"));
        Server server = Server.start(tmp.getRoot());
        try {
            new File(AppSession.TempFolderPath).mkdirs();
            AppSession.UserSessionID = "S0";
            AppSession.UserName = "bob";
            AppSession.Email = "bob@example.com";
            // Saving the session makes SNActivity find it on start and check it with the server.
            AppSession.SetUserSessionID(RuntimeEnvironment.getApplication());
            SNActivity a = Robolectric.buildActivity(SNActivity.class).setup().get();
            // Waits up to 200 rounds for the refused session to be cleared, then one more round
            // for the dialog to appear.
            for (int i = 0; i < 200 && AppSession.UserSessionID != null; i++) Pass();
            Pass();
            assertEquals("Not signed in or session expired", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            // Logging out also removes the saved session file.
            assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "UserSession.dat").exists());

            AppSession.UserSessionID = "S1";
            AppSession.UserName = "ann";
            AppSession.SetUserSessionID(RuntimeEnvironment.getApplication());
            AppConfig.AutoSync = true;
            // Auto sync, Bluetooth, the location permission and GPS are all switched on so the
            // page can build its ping with a position.
            AppConfig.AutoSyncInterval = 0; // 0 minutes: an upload each second once loggers are seen
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Logger.Load(new File("stubs/loggers"));
            // A double quote in the name checks that it survives the JSON upload unchanged.
            ConfigActivityTest.Find("13180438").Name = "Co\"ld1";
            Logger.StartAll();
            ActivityController<SNActivity> cb = Robolectric.buildActivity(SNActivity.class).setup();
            TextView name = (TextView) cb.get().findViewById(R.id.txtUserName);
            // txtUserName shows ann once the server has confirmed session S1.
            for (int i = 0; i < 200 && !name.getText().toString().equals("ann"); i++) Pass();
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(22.5);
            l.setLongitude(114.1);
            // This position should reach the ping as "22.5,114.1".
            shadowOf(lm).simulateLocation(l);
            JSONObject ping = null;
            File uploads = new File(tmp.getRoot(), "uploads");
            // Polls the uploads folder until some file named *-Ping-ann.json lists logger
            // 13180438; earlier pings may lack it before the logger has been seen.
            for (int i = 0; i < 200 && ping == null; i++) {
                Pass();
                File[] fs = uploads.listFiles();
                if (fs != null)
                    for (File f : fs) {
                        JSONObject o = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
                        if (f.getName().endsWith("-Ping-ann.json") && o.getString("List").contains("13180438")) ping = o;
                    }
            }
            // Destroying the page stops its timers before the assertions run.
            cb.destroy();
            assertEquals("ann", name.getText().toString());
            assertEquals("22.5,114.1", ping.getString("LatLng"));
            JSONObject bt05 = null;
            for (Object o : ping.getJSONArray("List"))
                if (((JSONObject) o).getString("SN").equals("13180438")) bt05 = (JSONObject) o;
            // 4.6 is the temperature the 13180438 logger reports, which the scan list test also
            // shows.
            assertEquals(4.6, bt05.getDoubleValue("Temperature"), 0);
            assertEquals("Co\"ld1", bt05.getString("Name"));
        } finally {
            server.stop();
            // Reloading the config resets the auto sync settings changed by this test.
            AppConfig.Load();
        }
    }
}

/*
 * Drives the logger settings page against the sample loggers in stubs/loggers. Open passes an SN
 * in the intent, answers the token prompt through Token, and idles the looper so that the page can
 * read the logger. The tests cover a wrong token closing the page with a toast, a high limit
 * outside the allowed range being refused, a valid write changing the Logger's fields, a read with
 * no prompt on older firmware, submit being enabled again after a write gets no answer, no retry
 * prompt after the page is closed, and the light and disconnect handling. Find, Pass, Token and
 * Message are public static and are reused by the other page tests in this package.
 */
package tzone.btlogger.Page.Local;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.Logger;
import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /** Bluetooth on, the sample loggers running, and the settings these pages expect (other tests change them). */
    @Before
    public void setUp() throws Exception {
        AppConfig.TemperatureUnit = 0;
        AppConfig.IsShowToken = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The loggers are loaded from the files and started again before each test.
        Logger.Load(new File("stubs/loggers"));
        Logger.StartAll();
    }

    /**
     * Linear search of Logger.Loggers by SN; returns null when none matches.
     */
    public static Logger Find(String sn) {
        for (Logger l : Logger.Loggers) if (l.SN.equals(sn)) return l;
        return null;
    }

    /**
     * Runs the tasks that fall due within ms of main-looper time; work on other threads is not
     * waited for.
     */
    public static void Pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String Message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Types the token into the prompt that is open and confirms it. */
    public static void Token(String title, String token) {
        // The title is checked first, so a token typed into the wrong dialog fails at once.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        ((EditText) shadowOf(d).getView()).setText(token);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the page 3000 ms of looper time to act on the token.
        Pass(3000);
    }

    private static ConfigActivity Open(String sn, String token) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ConfigActivity.class).putExtra("SN", sn);
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class, i).setup().get();
        // The prompt's title is "SN(", the serial, ")" and then the lan_97 string.
        Token("SN(" + sn + ")" + a.getString(R.string.lan_97), token);
        return a;
    }

    private static TextView Text(ConfigActivity a, int id) {
        return (TextView) a.findViewById(id);
    }

    @Test
    public void wrongTokenRefusedThenSettingsShownChangedSavedAndShownAgain() {
        // For 13221207, 000000 is refused and 246810 is accepted.
        ConfigActivity a = Open("13221207", "000000");
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.lan_168), ShadowToast.getTextOfLatestToast());

        a = Open("13221207", "246810");
        assertEquals("Lab4", Text(a, R.id.txtDeviceName).getText().toString());
        assertEquals("15.0", Text(a, R.id.txtLT).getText().toString());
        assertEquals(2, ((Spinner) a.findViewById(R.id.txtInterval2)).getSelectedItemPosition());
        assertTrue(((RadioButton) a.findViewById(R.id.rbtnShutdown2)).isChecked());

        Text(a, R.id.txtDeviceName).setText("Lab5");
        ((Spinner) a.findViewById(R.id.txtInterval2)).setSelection(4);
        Text(a, R.id.txtLT).setText("2");
        Text(a, R.id.txtHT).setText("61");
        a.findViewById(R.id.btnSubmit).performClick();
        // 61 is above the upper bound, so the page shows lan_109 followed by the allowed range
        // [-25.0,60.0].
        assertEquals(a.getString(R.string.lan_109) + " [-25.0,60.0]", Message());
        Text(a, R.id.txtHT).setText("8");
        a.findViewById(R.id.btnSubmit).performClick();
        // 100 ms of looper time lets the write's answer arrive before the success message is read.
        Pass(100);
        assertEquals(a.getString(R.string.lan_112), Message());
        Logger l = Find("13221207");
        // Spinner position 4 is written as an interval of 5000, and the texts "2" and "8" arrive
        // as 2.0 and 8.0.
        assertEquals("Lab5 5000 2.0 8.0 1", l.Name + " " + l.Interval + " " + l.LT + " " + l.HT + " " + l.Shutdown);

        a = Open("13221207", "246810");
        assertEquals("Lab5", Text(a, R.id.txtDeviceName).getText().toString());
        assertEquals("8.0", Text(a, R.id.txtHT).getText().toString());
        assertEquals(4, ((Spinner) a.findViewById(R.id.txtInterval2)).getSelectedItemPosition());
    }

    @Test
    public void a3A01BelowFirmware10IsReadWithTheTokenPromptOff() {
        // With the prompt off and firmware 9, no token dialog is expected, and the page reads the
        // name on its own.
        AppConfig.IsShowToken = false;
        Find("13180438").Firmware = 9;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ConfigActivity.class).putExtra("SN", "13180438");
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class, i).setup().get();
        Pass(3000);
        assertEquals("Cold1", Text(a, R.id.txtDeviceName).getText().toString());
    }

    @Test
    public void submitIsEnabledAgainWhenAWriteGetsNoAnswer() throws Exception {
        ConfigActivity a = Open("13221207", "246810");
        a.findViewById(R.id.btnSubmit).performClick(); // the logger's answer waits on the main looper
        // Sleeping in real time without idling keeps the logger's answer queued while the page's
        // wait runs out; after idle, submit must be enabled.
        Thread.sleep(17500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void noRetryPromptAfterThePageIsClosedInTheRetryPause() throws Exception {
        ConfigActivity a = Open("13201105", "000000");
        // Starts a retry for lan_151; the page is closed during the pause before the retry.
        a.isRetry(a.getString(R.string.lan_151));
        a.finish();
        // The 3.5 s sleep covers the retry pause, after which no dialog titled lan_226 may be the
        // latest one.
        Thread.sleep(3500);
        Pass(100);
        // String.valueOf also covers a dialog with no title.
        assertNotEquals(a.getString(R.string.lan_226), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void lightBlinksOnThe3A04AndADisconnectReachesThePage() {
        ConfigActivity a = Open("13201105", "000000");
        assertEquals("-30.0", Text(a, R.id.txtLT).getText().toString());
        Logger l = Find("13201105");
        a.findViewById(R.id.btnLight).performClick();
        Pass(100);
        // Blinks counts the light commands the logger received; one click gives 1.
        assertEquals(1, l.Blinks);
        // The link is dropped from the logger's side, and the page must report it with lan_151.
        l.Disconnect();
        Pass(100);
        assertEquals(a.getString(R.string.lan_151), Message());
    }
}

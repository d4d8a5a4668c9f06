/*
 * Runs AppCheckerActivity against the loggers set up by ConfigActivityTest.setUp. Each check types
 * an SN into the latest dialog, presses OK, calls Pass(3000) and returns the page's log text. The
 * logger with the default token is read (14 values) and written back, and its stored fields are
 * then checked. A logger with another token gets a password error.
 */
package tzone.btlogger.Page;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Logger;
import tzone.btlogger.Page.Local.ConfigActivityTest;
import tzone.btlogger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tzone.btlogger.Page.Local.ConfigActivityTest.Find;
import static tzone.btlogger.Page.Local.ConfigActivityTest.Pass;

@RunWith(RobolectricTestRunner.class)
public class AppCheckerActivityTest {
    /**
     * Each call starts a new activity, and the dialog it shows is taken as the latest one.
     */
    private static String Check(String sn) {
        AppCheckerActivity a = Robolectric.setupActivity(AppCheckerActivity.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(sn);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pass(3000);
        return ((TextView) a.findViewById(R.id.txtPrintLog)).getText().toString();
    }

    @Test
    public void defaultTokenReadsAndWritesBackAnotherTokenFails() throws Exception {
        new ConfigActivityTest().setUp();
        String log = Check("13180438");
        assertTrue(log, log.contains("Password is ok!"));
        assertTrue(log, log.contains("Read configuration success!(size:14)"));
        assertTrue(log, log.contains("Write configuration success!"));
        Logger l = Find("13180438");
        // Checks the values held by the logger itself after the write.
        assertEquals("Cold1 2000 2.0 8.0 Fridge A", l.Name + " " + l.Interval + " " + l.LT + " " + l.HT + " " + l.Notes);

        log = Check("11182447");
        assertTrue(log, log.contains("Password is error!"));
    }
}

/*
 * Checks that RestoreFactorySettingsActivity acts only on a logger from its own list, reusing
 * ConfigActivityTest's setUp and its Find and Pass helpers. While both loggers are stopped, the
 * serial field stays empty. Once 11182447 restarts, its serial appears. After submit, the test
 * polls for lan_172 and then checks the logger's token, interval, transmit power and sampling
 * interval.
 */
package tzone.btlogger.Page;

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
import static org.robolectric.Shadows.shadowOf;
import static tzone.btlogger.Page.Local.ConfigActivityTest.Find;
import static tzone.btlogger.Page.Local.ConfigActivityTest.Pass;

@RunWith(RobolectricTestRunner.class)
public class RestoreFactorySettingsActivityTest {
    @Test
    public void onlyALoggerOfThePagesListGetsTheFactorySettings() throws Exception {
        new ConfigActivityTest().setUp();
        Logger listed = Find("11182447");
        listed.Stop();
        Find("13180438").Stop();
        RestoreFactorySettingsActivity a = Robolectric.setupActivity(RestoreFactorySettingsActivity.class);
        TextView sn = (TextView) a.findViewById(R.id.txtSN);
        Pass(3000);
        assertEquals("", sn.getText().toString());

        // 600 differs from the 60 expected at the end, so the final assertion shows that the page
        // changed it.
        listed.SamplingInterval = 600;
        listed.Start();
        Pass(1000);
        assertEquals("11182447", sn.getText().toString());
        a.findViewById(R.id.btnSubmit).performClick();
        String done = a.getString(R.string.lan_172);
        // At most 40 rounds of Pass(200) plus a 200 ms sleep, about 8 seconds of real time, before
        // the assertion below decides.
        for (int k = 0; k < 40 && !done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())); k++) {
            Pass(200);
            Thread.sleep(200);
        }
        assertEquals(done, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("000000 2000 -4 60", listed.Token + " " + listed.Interval + " " + listed.TransmitPower + " " + listed.SamplingInterval);
    }
}

/*
 * Checks the connected device page. After the token prompt, it shows the logger's stored maximum,
 * minimum and record count, and by then the logger has no open links. The page then keeps updating
 * the live temperature and shows a loss rate. Both tests reuse ConfigActivityTest's setUp and
 * helpers, and each destroys its controller at the end.
 */
package tzone.btlogger.Page.Local;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Logger;
import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tzone.btlogger.Page.Local.ConfigActivityTest.Find;
import static tzone.btlogger.Page.Local.ConfigActivityTest.Pass;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    @Test
    public void readsTheSettingsOnceThenShowsLiveValuesAndTheLossRate() throws Exception {
        // setUp is called by hand because this class has no @Before.
        new ConfigActivityTest().setUp();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("SN", "13180438");
        ActivityController<DeviceActivity> c = Robolectric.buildActivity(DeviceActivity.class, i).setup();
        DeviceActivity a = c.get();
        ConfigActivityTest.Token("SN(13180438)" + a.getString(R.string.lan_97), "000000");
        assertEquals("8.0°C", ((TextView) a.findViewById(R.id.labTempMax2)).getText().toString());
        assertEquals("2.0°C", ((TextView) a.findViewById(R.id.labTempMin2)).getText().toString());
        assertEquals("144", ((TextView) a.findViewById(R.id.labSaveCount2)).getText().toString());
        Logger l = Find("13180438");
        // No open links after the read shows that the page read the settings and then let the
        // connection go.
        assertTrue(l.Links.isEmpty());

        l.Temperature = 5.0;
        TextView t = (TextView) a.findViewById(R.id.labRealtimeTemperature2);
        // At most 30 rounds of 1 s looper time plus 200 ms of real sleep, waiting for the changed
        // temperature to show.
        for (int k = 0; k < 30 && !t.getText().toString().equals("5.0°C"); k++) {
            Pass(1000);
            Thread.sleep(200);
        }
        assertEquals("5.0°C", t.getText().toString());
        String loss = ((TextView) a.findViewById(R.id.labRevTotal2)).getText().toString();
        // The loss text has the form "N% [a/b]", with a starting at 1 and no leading zero, for
        // example "25% [3/4]".
        assertTrue(loss, loss.matches("\\d+% \\[[1-9]\\d*/\\d+\\]"));
        c.destroy();
    }

    @Test
    public void a3A01BelowFirmware10IsReadWithTheTokenPromptOff() throws Exception {
        new ConfigActivityTest().setUp();
        // With the prompt off and firmware 9, the stored maximum must appear with no token typed.
        AppConfig.IsShowToken = false;
        Find("13180438").Firmware = 9;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("SN", "13180438");
        ActivityController<DeviceActivity> c = Robolectric.buildActivity(DeviceActivity.class, i).setup();
        Pass(3000);
        assertEquals("8.0°C", ((TextView) c.get().findViewById(R.id.labTempMax2)).getText().toString());
        c.destroy();
    }
}

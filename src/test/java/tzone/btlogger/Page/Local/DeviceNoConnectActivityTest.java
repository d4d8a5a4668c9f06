/*
 * Checks the page that shows a logger's adverts without connecting. For a given SN it shows the
 * name with the SN, battery, temperature, humidity, the advert time and the temperature's text
 * colour, and it updates when the logger's reading changes. With Bluetooth off, opening it shows
 * lan_7. An SN that no logger has closes the page with lan_100 once scanning ends.
 */
package tzone.btlogger.Page.Local;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.Logger;
import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceNoConnectActivityTest {
    @Before
    public void setUp() throws Exception {
        // Other tests may leave Fahrenheit selected, so Celsius is set here for the °C texts.
        AppConfig.TemperatureUnit = 0;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Logger.Load(new File("stubs/loggers"));
        Logger.StartAll();
    }

    private DeviceNoConnectActivity Open(String sn) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceNoConnectActivity.class).putExtra("SN", sn);
        return Robolectric.buildActivity(DeviceNoConnectActivity.class, i).setup().get();
    }

    private static String Text(DeviceNoConnectActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Same as ConfigActivityTest.Pass: advances main-looper time by ms.
     */
    private static void Pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsLiveAdvertsOfTheLoggerWithThatSN() throws Exception {
        DeviceNoConnectActivity a = Open("13180438");
        Pass(2000);
        assertEquals("BT05(13180438)", Text(a, R.id.labDeviceName2));
        assertEquals("Battery 87%", Text(a, R.id.labbattery));
        assertEquals("4.6°C", Text(a, R.id.labRealtimeTemperature2));
        assertEquals("55.2%", Text(a, R.id.labRealtimeHumidity2));
        assertEquals(Color.BLACK, ((TextView) a.findViewById(R.id.labRealtimeTemperature2)).getCurrentTextColor());
        String time = Text(a, R.id.labRealtimeTime);
        // The assertions after the wait show that the second logger in the list is the one with SN
        // 13180438.
        Logger.Loggers.get(1).Temperature = 5.1;
        Thread.sleep(1100); // the advert's time is the wall clock's, in whole seconds
        Pass(2000);
        assertEquals("5.1°C", Text(a, R.id.labRealtimeTemperature2));
        // compareTo compares the texts, so the newer advert time must sort after the earlier one
        // as a string.
        assertTrue(Text(a, R.id.labRealtimeTime).compareTo(time) > 0);

        DeviceNoConnectActivity b = Open("11182447");
        Pass(1000);
        assertEquals("BT04(11182447)", Text(b, R.id.labDeviceName2));
        assertEquals("9.3°C", Text(b, R.id.labRealtimeTemperature2));
        // This logger's temperature is shown in red, where the first one was black.
        assertEquals(Color.RED, ((TextView) b.findViewById(R.id.labRealtimeTemperature2)).getCurrentTextColor());
        // This logger reports no humidity, so the field is left empty.
        assertEquals("", Text(b, R.id.labRealtimeHumidity2));
    }

    @Test
    public void unknownSNClosesAfterTheScanTimeAndBluetoothOffShowsLan7() throws Exception {
        // With the adapter off, opening the page shows lan_7 at once.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Open("13180438");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lan_7), ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceNoConnectActivity a = Open("99999999");
        // At most 200 rounds of 100 ms looper time and 100 ms of real sleep, waiting for the scan
        // to end without finding the SN.
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            Pass(100);
            Thread.sleep(100);
        }
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.lan_100), ShadowToast.getTextOfLatestToast());
    }
}

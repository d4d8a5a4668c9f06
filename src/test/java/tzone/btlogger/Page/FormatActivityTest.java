/*
 * Checks the temperature-unit page: choosing Fahrenheit or Celsius and submitting saves
 * AppConfig.TemperatureUnit, and the live reading on DeviceNoConnectActivity follows that choice.
 * The sample loggers are loaded from stubs/loggers and started, and logger 13180438 reports 4.6
 * °C. That reading shows as 40.3 °F, since 4.6 × 9/5 + 32 = 40.28, and as 4.6 °C again after
 * switching back. choose submits the page and reloads AppConfig, and infoTemperature opens the
 * advert page for that SN and reads its temperature text.
 */
package tzone.btlogger.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Logger;
import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.Page.Local.DeviceNoConnectActivity;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class FormatActivityTest {
    static void choose(int id) {
        FormatActivity a = Robolectric.setupActivity(FormatActivity.class);
        // Clicks the radio button, then submits; the page must finish, and Load picks up what it
        // saved.
        a.findViewById(id).performClick();
        a.findViewById(R.id.btnSubmit).performClick();
        assertTrue(a.isFinishing());
        AppConfig.Load();
    }

    static String infoTemperature() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceNoConnectActivity.class).putExtra("SN", "13180438");
        DeviceNoConnectActivity a = Robolectric.buildActivity(DeviceNoConnectActivity.class, i).setup().get();
        // Advances 2000 ms of main-looper time so that the page has shown at least one reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return ((TextView) a.findViewById(R.id.labRealtimeTemperature2)).getText().toString();
    }

    @Test
    public void fahrenheitIsSavedAndShownThenCelsiusAgain() throws Exception {
        new File(AppSession.TempFolderPath).mkdirs();
        // With no saved config, Celsius is the default checked at the first assertion.
        new File(AppSession.TempFolderPath + "AppConfig.dat").delete();
        AppConfig.Load();
        // Bluetooth must be on; with it off the advert page shows a toast instead of readings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Logger.Load(new File("stubs/loggers"));
        Logger.StartAll();
        assertTrue(((RadioButton) Robolectric.setupActivity(FormatActivity.class).findViewById(R.id.rbtnCelsius)).isChecked());
        choose(R.id.rbtnFahrenheit);
        assertEquals(1, AppConfig.TemperatureUnit);
        assertTrue(((RadioButton) Robolectric.setupActivity(FormatActivity.class).findViewById(R.id.rbtnFahrenheit)).isChecked());
        assertEquals("40.3°F", infoTemperature());
        choose(R.id.rbtnCelsius);
        assertEquals("4.6°C", infoTemperature());
    }
}

/*
 * Tests ScanDeviceActivity, the list of loggers found over Bluetooth. Two logger files are copied
 * into a fresh folder, so that exactly those two loggers advertise. For each Type value 1 to 3 the
 * page is opened, left to scan, checked for its rows, and tapped on a row to see which page it
 * starts for that SN.
 */
package tzone.btlogger.Page.Local;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.Logger;
import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanDeviceActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a row from the adapter and reads one of its TextViews.
     */
    private static String Cell(ListView list, int row, int id) {
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheLoggersAroundLiveAndATapOpensThePageOfTheType() throws Exception {
        // Unit 0 shows temperatures in °C.
        AppConfig.TemperatureUnit = 0;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Copying just these two files into the temp folder means Load finds no other loggers.
        for (String n : new String[]{"bt04-11182447.txt", "bt05-13180438.txt"})
            Files.copy(new File("stubs/loggers", n).toPath(), new File(tmp.getRoot(), n).toPath());
        Logger.Load(tmp.getRoot());
        Logger.StartAll();
        Class<?>[] pages = {SyncActivity.class, ConfigActivity.class, DeviceNoConnectActivity.class};
        for (int t = 1; t <= 3; t++) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), ScanDeviceActivity.class).putExtra("Type", "" + t);
            ScanDeviceActivity a = Robolectric.buildActivity(ScanDeviceActivity.class, i).setup().get();
            // Two seconds of simulated time let the page collect and list the advertisements.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            ListView list = a.getListView();
            assertEquals(2, list.getCount());
            // Rows are ordered 11182447, then 13180438.
            assertEquals("11182447", Cell(list, 0, R.id.txtSN));
            assertEquals("13180438", Cell(list, 1, R.id.txtSN));
            assertEquals("4.6°C", Cell(list, 1, R.id.txtTemperature));
            if (t == 1) {
                // Logger 1 (13180438) changes its reading; the row must update in place with no
                // duplicate added. The old value is restored so the next Type sees 4.6 again.
                Logger.Loggers.get(1).Temperature = 5.1;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
                assertEquals(2, list.getCount());
                assertEquals("5.1°C", Cell(list, 1, R.id.txtTemperature));
                Logger.Loggers.get(1).Temperature = 4.6;
            }
            // Type t maps to pages[t-1]; the started page gets the SN and the list page finishes
            // itself.
            shadowOf(list).performItemClick(1);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(pages[t - 1].getName(), started.getComponent().getClassName());
            assertEquals("13180438", started.getStringExtra("SN"));
            assertTrue(a.isFinishing());
        }
    }
}

/*
 * Robolectric tests of OTAActivity against loggers loaded from three text files in a temporary
 * folder, plus a BT05.update file copied into the external-storage OTA folder. setUp writes the
 * logger files, clears AppConfig.SERVER_OTA_VERSION and turns the Bluetooth adapter on, then loads
 * and starts the loggers. Each test opens the page through Open with a serial and the token
 * "000000". The first test checks the finished progress widgets, then rebuilds a Device from the
 * logger's advert to read its new firmware. The second test checks the refusal messages for the
 * 3901 and the low-battery 3A01.
 */
package tzone.btlogger.Page;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import standin.Logger;
import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tzone.btlogger.Page.Local.ConfigActivityTest.Find;
import static tzone.btlogger.Page.Local.ConfigActivityTest.Message;
import static tzone.btlogger.Page.Local.ConfigActivityTest.Token;

@RunWith(RobolectricTestRunner.class)
public class OTAActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The sample 3A01 on firmware 15, a 3901 on firmware 23, a 3A01 at 15 % battery; BT05.update (3A01, v16) downloaded. */
    @Before
    public void setUp() throws Exception {
        File dir = tmp.getRoot(), ota = new File(Environment.getExternalStorageDirectory(), "TZ_BTLogger/OTA");
        Files.copy(new File("stubs/loggers/bt05-13180438.txt").toPath(), new File(dir, "a.txt").toPath());
        Files.write(new File(dir, "b.txt").toPath(), "MacAddress=C0:00:00:00:00:11\nSN=11180023\nHardwareModel=3901\nFirmware=23\n".getBytes());
        Files.write(new File(dir, "c.txt").toPath(), "MacAddress=C0:00:00:00:00:12\nSN=13180015\nHardwareModel=3A01\nFirmware=15\nBattery=15\n".getBytes());
        ota.mkdirs();
        // The update file goes under external storage rather than the temporary root: the same
        // TZ_BTLogger/OTA folder that OTADownloadActivityTest writes downloads into.
        Files.copy(new File("stubs/server/OTA/BT05.update").toPath(), new File(ota, "BT05.update").toPath());
        // AppConfig fields are static, so this is cleared to keep a server version from an earlier
        // test out of this one.
        AppConfig.SERVER_OTA_VERSION = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Logger.Load(dir);
        Logger.StartAll();
    }

    private static OTAActivity Open(String sn) {
        // Reset first so the latest alert dialog seen after setup comes from this page, not from a
        // page opened earlier in the same test.
        ShadowAlertDialog.reset();
        OTAActivity a = Robolectric.setupActivity(OTAActivity.class);
        Token(a.getString(R.string.lan_18), sn);
        Token(a.getString(R.string.lan_201), "000000");
        return a;
    }

    @Test
    public void the3A01TakesTheFileWithProgressThenAdvertisesTheNewFirmware() {
        OTAActivity a = Open("13180438");
        assertEquals(a.getString(R.string.lan_209), Message());
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.progressOTA)).getProgress());
        assertEquals("100% " + a.getString(R.string.lan_216) + "......", ((TextView) a.findViewById(R.id.txtProgress)).getText().toString());
        // Only the start of the speed label is fixed, as 240/240 followed by a space; whatever
        // comes after it is not checked.
        assertTrue(((TextView) a.findViewById(R.id.txtSpeed)).getText().toString().startsWith("240/240 "));
        Logger l = Find("13180438");
        Device d = new Device();
        // A BLE record is built from the logger's MAC, RSSI and Advert() and parsed by the
        // library's Device, so the firmware is read back from the advert rather than from the
        // logger's own fields.
        d.fromScanData(new BLE(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(l.MacAddress), l.RSSI, l.Advert()));
        assertEquals("16", d.Firmware);
    }

    @Test
    public void a3901BelowFirmware24AndALowBatteryAreRefused() {
        // Open resets the dialog each time, so each assertion sees only its own page's message:
        // lan_202 for the 3901 on firmware 23, and lan_203 for the 3A01 at 15 % battery.
        assertEquals(Open("11180023").getString(R.string.lan_202), Message());
        assertEquals(Open("13180015").getString(R.string.lan_203), Message());
    }
}

/*
 * Tests the printer list and printer pairing pages with two bonded Bluetooth devices, ON named
 * Kitchen and OFF named Office, of which only ON is in PrinterInstance.On. PrinterInstance writes
 * what it prints to a file named after the MAC plus ".txt" under PrinterInstance.Output. The tests
 * check that both devices are listed as paired and that clicking a row opens PrinterPairActivity
 * with that MAC. A test print to ON writes a file starting with lan_121 and can make it the
 * default printer saved in AppConfig, while OFF shows lan_123, writes nothing and stays not
 * default. A device found by discovery is added as unpaired.
 */
package tzone.btlogger.Page.Local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.print.sdk.PrinterInstance;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.Model.Printer;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {
    /**
     * ON is added to PrinterInstance.On in setUp; OFF is not.
     */
    static final String ON = "00:11:22:33:44:55", OFF = "66:77:88:99:AA:BB";

    @Before
    public void setUp() throws Exception {
        new File(AppSession.TempFolderPath).mkdirs();
        // With no saved config, DefaultPrinter starts as null.
        new File(AppSession.TempFolderPath + "AppConfig.dat").delete();
        AppConfig.Load();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String mac : new String[]{ON, OFF}) {
            BluetoothDevice d = adapter.getRemoteDevice(mac);
            shadowOf(d).setName(ON.equals(mac) ? "Kitchen" : "Office");
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(d);
        }
        // The adapter's bonded set is replaced with just these two devices, so the list holds two
        // rows.
        shadowOf(adapter).setBondedDevices(bonded);
        // PrinterInstance.On is static, so it is cleared before ON is added.
        PrinterInstance.On.clear();
        PrinterInstance.On.add(ON);
        // A new output folder for each test means no file from another test can be found.
        PrinterInstance.Output = Files.createTempDirectory("printer").toFile();
    }

    @Test
    public void listShowsBothPrintersPairedAndOpensPairing() {
        PrinterActivity a = Robolectric.setupActivity(PrinterActivity.class);
        ListAdapter list = a.getListView().getAdapter();
        assertEquals(2, list.getCount());
        Set<String> rows = new HashSet<>();
        // Rows go into a set because their order is not asserted; only the second row is clicked.
        for (int i = 0; i < 2; i++) {
            android.view.View row = list.getView(i, null, a.getListView());
            rows.add(((TextView) row.findViewById(R.id.labName2)).getText() + " "
                    + ((TextView) row.findViewById(R.id.labMac2)).getText() + " "
                    + ((TextView) row.findViewById(R.id.labIsPair)).getText());
            if (i == 1) {
                row.performClick();
                Intent next = shadowOf(a).getNextStartedActivity();
                assertEquals(PrinterPairActivity.class.getName(), next.getComponent().getClassName());
                // The MacAddress extra must be the MAC shown in the clicked row.
                assertEquals(((TextView) row.findViewById(R.id.labMac2)).getText(), next.getStringExtra("MacAddress"));
            }
        }
        assertEquals(Set.of("Kitchen " + ON + " Paired", "Office " + OFF + " Paired"), rows);
    }

    @Test
    public void printerThatIsOnPrintsTestAndBecomesDefault() throws Exception {
        PrinterPairActivity a = printTest(ON, R.string.lan_122);
        String printed = new String(Files.readAllBytes(new File(PrinterInstance.Output, ON + ".txt").toPath()), "UTF-8");
        assertTrue(printed.startsWith(a.getString(R.string.lan_121)));

        a.findViewById(R.id.btnDefaultPrinter).performClick();
        // Clearing DefaultPrinter before Load shows that the values come from the saved config.
        AppConfig.DefaultPrinter = null;
        AppConfig.Load();
        assertEquals(ON, AppConfig.DefaultPrinter.MacAddress);
        assertEquals("Kitchen", AppConfig.DefaultPrinter.Name);
        PrinterActivity list = Robolectric.setupActivity(PrinterActivity.class);
        assertEquals("Kitchen", ((TextView) list.findViewById(R.id.labDefaultPrinter)).getText().toString());
    }

    @Test
    public void printerThatIsOffShowsFailureAndStaysNotDefault() throws Exception {
        printTest(OFF, R.string.lan_123);
        // No file means nothing reached the printer that is off.
        assertFalse(new File(PrinterInstance.Output, OFF + ".txt").exists());
        AppConfig.Load();
        assertNull(AppConfig.DefaultPrinter);
    }

    /** Opens the pairing screen for mac, presses the test print and waits for the dialog with the message given. */
    private PrinterPairActivity printTest(String mac, int message) throws Exception {
        Intent i = new Intent().putExtra("MacAddress", mac);
        PrinterPairActivity a = Robolectric.buildActivity(PrinterPairActivity.class, i).setup().get();
        a.findViewById(R.id.btnPrintTest).performClick();
        String want = a.getString(message);
        // At most 300 rounds of 50 ms, about 15 s; isShowing makes sure the dialog is still open,
        // and String.valueOf covers a dialog with no message.
        for (int n = 0; n < 300; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && want.equals(String.valueOf(shadowOf(d).getMessage()))) return a;
            Thread.sleep(50);
        }
        // Fails the test when no open dialog ever shows the expected message.
        throw new AssertionError("no dialog: " + want);
    }

    @Test
    public void discoveredPrinterNotYetPairedIsListed() {
        PrinterActivity a = Robolectric.setupActivity(PrinterActivity.class);
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(d).setName("Hall");
        // A found-device broadcast with the new device; idle lets the page's receiver run.
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        shadowOf(Looper.getMainLooper()).idle();
        // The discovered printer comes after the two bonded ones, at index 2, with IsPair false.
        Printer p = (Printer) a.getListView().getAdapter().getItem(2);
        assertEquals("Hall AA:BB:CC:DD:EE:01 false", p.Name + " " + p.MacAddress + " " + p.IsPair);
    }
}

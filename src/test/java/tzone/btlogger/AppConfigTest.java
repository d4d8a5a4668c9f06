/*
 * Sets every AppConfig setting, saves with SubmitChange, clears two of them and loads again, then
 * checks each value. The values include non-ASCII text, a negative fractional time zone and the
 * OTA version array.
 */
package tzone.btlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tzone.btlogger.Model.Printer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Test
    public void everySettingSurvivesAReload() {
        new File(AppSession.TempFolderPath).mkdirs();
        // With the saved file deleted, Load starts from defaults, so DefaultPrinter is null.
        new File(AppSession.TempFolderPath + "AppConfig.dat").delete();
        AppConfig.Load();
        assertNull(AppConfig.DefaultPrinter);
        Printer p = new Printer();
        p.Name = "Drucker für Küche";
        p.MacAddress = "00:11:22:AA:BB:CC";
        p.IsPair = true;
        AppConfig.DefaultPrinter = p;
        AppConfig.SERVER_OTA_VERSION = new String[]{"26", "15", "27", "14"};
        AppConfig.ReviceMail = "josé@example.com";
        AppConfig.TemperatureUnit = 1;
        AppConfig.Timezone = -3.5;
        AppConfig.AutoSync = true;
        AppConfig.AutoSyncInterval = 30;
        AppConfig.SubmitChange();

        // These two values can only come back from the saved file, not from memory.
        AppConfig.DefaultPrinter = null;
        AppConfig.SERVER_OTA_VERSION = null;
        AppConfig.Load();
        assertEquals("Drucker für Küche", AppConfig.DefaultPrinter.Name);
        assertEquals("00:11:22:AA:BB:CC", AppConfig.DefaultPrinter.MacAddress);
        assertTrue(AppConfig.DefaultPrinter.IsPair);
        assertArrayEquals(new String[]{"26", "15", "27", "14"}, AppConfig.SERVER_OTA_VERSION);
        assertEquals("josé@example.com", AppConfig.ReviceMail);
        assertEquals(1, AppConfig.TemperatureUnit);
        assertEquals(-3.5, AppConfig.Timezone, 0);
        assertTrue(AppConfig.AutoSync);
        assertEquals(30, AppConfig.AutoSyncInterval);
    }
}

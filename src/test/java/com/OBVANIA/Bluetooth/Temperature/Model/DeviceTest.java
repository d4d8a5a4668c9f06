/*
 * Checks how Device decodes advertising data with fromScanData and stored records with
 * fromNotificationData, plus the byte and string helpers they rely on. A refused parse returns
 * false and leaves SN or UTCTime unset. Readings absent from the data come out as -1000. The
 * record test pins the default time zone and restores it in finally, because the decoded time is
 * compared as a formatted wall-clock string.
 */
package com.OBVANIA.Bluetooth.Temperature.Model;

import android.bluetooth.BluetoothAdapter;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.Utils.BinaryUtil;
import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.OBVANIA.Bluetooth.Utils.StringConvertUtil;
import com.OBVANIA.Bluetooth.Utils.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.TimeZone;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Wraps a hex advert in a BLE from one fixed address with RSSI -60.
     */
    private static BLE Ble(String hex) {
        return new BLE(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:09"), -60,
                StringConvertUtil.hexStringToBytes(hex));
    }

    @Test
    public void foreignOrBrokenAdvertIsNoLogger() {
        Device d = new Device();
        // an iBeacon
        assertFalse(d.fromScanData(Ble("0201061aff4c000215e2c56db5dffb48d2b060d0f5a71096e000010002c5")));
        // The foreign advert is refused and no SN is taken from it.
        assertNull(d.SN);
        // a logger's manufacturer data cut short
        assertFalse(d.fromScanData(Ble("02010610ffffff3a010f13180438")));
        // The length byte 0x10 promises 16 bytes of manufacturer data, but fewer follow. The parse
        // is refused and SN stays null.
        assertNull(d.SN);
    }

    @Test
    public void negativeTemperatureNoHumidityAndShortFirmware() {
        Device d = new Device();
        // The temperature bytes ff83 give 0xFF83 = 65411. As a signed value that is 65411 - 65536
        // = -125, and in tenths it is -12.5.
        assertTrue(d.fromScanData(Ble("02010610ffffff3c01091118244750ff83800000")));
        assertEquals("3C01", d.HardwareModel);
        // A one-digit firmware is padded on the left, as PadLeft("9", 2) gives "09".
        assertEquals("09", d.Firmware);
        assertEquals("11182447", d.SN);
        assertEquals(-12.5, d.Temperature, 0);
        assertEquals(-1000, d.Humidity, 0);
        assertEquals("00", d.AlarmType);
        // The advert carries no name, so Name stays null.
        assertNull(d.Name);
    }

    @Test
    public void utilsTheParsingRestsOn() {
        assertEquals("0ac0", StringConvertUtil.bytesToHexString(new byte[]{0x0A, (byte) 0xC0}));
        // Only the first two bytes are read, big-endian and unsigned. The third byte is ignored.
        assertEquals(0xFF83, StringConvertUtil.byteToUint16(new byte[]{(byte) 0xFF, (byte) 0x83, 1}));
        // The arguments are a start index and a count: from index 1, two bytes, giving {2, 3}.
        assertArrayEquals(new byte[]{2, 3}, BinaryUtil.CloneRange(new byte[]{1, 2, 3, 4}, 1, 2));
        assertEquals("09", StringUtil.PadLeft("9", 2));
        // PadLeft never truncates a longer string.
        assertEquals("123", StringUtil.PadLeft("123", 2));
    }

    @Test
    public void recordsDecodeToUtcWallClockAndSentinels() {
        TimeZone tz = TimeZone.getDefault();
        // Other tests must not see this zone, hence the restore in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            Device d = new Device();
            assertTrue(d.fromNotificationData(StringConvertUtil.hexStringToBytes("695b6f80f83228")));
            assertEquals("2026-01-05 08:00:00", DateUtil.ToString(d.UTCTime, "yyyy-MM-dd HH:mm:ss"));
            assertEquals(-12.5, d.Temperature, 0);
            assertEquals(55.2, d.Humidity, 0);
            // The same Device is reused. The second record replaces both earlier readings with
            // -1000 instead of keeping them.
            assertTrue(d.fromNotificationData(StringConvertUtil.hexStringToBytes("695b6f80800fff")));
            assertEquals(-1000, d.Temperature, 0);
            assertEquals(-1000, d.Humidity, 0);
            d = new Device();
            // A 6-byte record has no humidity byte. Its 0x0056 is 86 tenths, so 8.6 degrees, and
            // humidity is -1000.
            assertTrue(d.fromNotificationData(StringConvertUtil.hexStringToBytes("695b6f800056")));
            assertEquals(8.6, d.Temperature, 0);
            assertEquals(-1000, d.Humidity, 0);
            d = new Device();
            // A 5-byte record is too short, and UTCTime stays null.
            assertFalse(d.fromNotificationData(StringConvertUtil.hexStringToBytes("695b6f8000")));
            assertNull(d.UTCTime);
        } finally {
            TimeZone.setDefault(tz);
        }
    }
}

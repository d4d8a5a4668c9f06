/*
 * Drives BroadcastService through Robolectric's adapter shadow and feeds fake adverts straight to
 * whichever LE scan callbacks are registered. The test checks four things. Init needs an adapter
 * that exists and is enabled. StartScan and StopScan can be repeated. OnEntered fires once per MAC
 * address per scan, and OnUpdate fires for each later advert from that address.
 */
package com.OBVANIA.Bluetooth.Temperature;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.ILocalBluetoothCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastServiceTest {
    /**
     * Records "E" for entered and "U" for update, so the order of calls is checked as one string.
     */
    private final StringBuilder Calls = new StringBuilder();
    private final ILocalBluetoothCallBack Cb = new ILocalBluetoothCallBack() {
        public void OnEntered(BLE ble) { Calls.append("E"); }
        public void OnUpdate(BLE ble) { Calls.append("U"); }
        public void OnExited(BLE ble) { }
        public void OnScanComplete() { }
    };

    private static void Advert(BluetoothAdapter a, String mac) {
        BluetoothDevice d = a.getRemoteDevice(mac);
        // Sends RSSI -50 and an empty scan record to every registered callback. With no scan
        // running there are none, so the advert goes nowhere.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(a).getLeScanCallbacks()) cb.onLeScan(d, -50, new byte[0]);
    }

    @Test
    public void enteredOncePerAddressAndScanThenEveryAdvertUpdates() {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        BroadcastService s = new BroadcastService();
        // StopScan before Init must not throw.
        s.StopScan();
        assertFalse(s.Init(null, Cb));
        // The shadow adapter starts disabled, so Init fails until setEnabled(true).
        assertFalse(s.Init(a, Cb));
        shadowOf(a).setEnabled(true);
        assertTrue(s.Init(a, Cb));
        s.StartScan();
        s.StartScan();
        // The second StartScan adds no extra callback.
        assertEquals(1, shadowOf(a).getLeScanCallbacks().size());
        Advert(a, "C0:00:00:00:00:01");
        Advert(a, "C0:00:00:00:00:01");
        Advert(a, "C0:00:00:00:00:02");
        Advert(a, "C0:00:00:00:00:01");
        s.StopScan();
        s.StopScan();
        assertEquals(0, shadowOf(a).getLeScanCallbacks().size());
        s.StartScan();
        // After a restart the address counts as new. Trace: 01 gives E, 01 gives U, 02 gives E, 01
        // gives U, then after the restart 01 gives E, which makes "EUEUE".
        Advert(a, "C0:00:00:00:00:01");
        assertEquals("EUEUE", Calls.toString());
    }
}

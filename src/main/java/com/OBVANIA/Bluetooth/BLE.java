/*
 * Holds one scan result, the device, its signal strength and raw advertisement bytes, stamped with
 * the local time the object was built.
 */
package com.OBVANIA.Bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.Date;

/** One advertisement as received by a scan. */
public class BLE {
    public BluetoothDevice Device;
    public int RSSI;
    public byte[] ScanRecord;
    public Date ScanTime;

    public BLE(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Device = device;
        RSSI = rssi;
        ScanRecord = scanRecord;
        ScanTime = new Date();
    }
}

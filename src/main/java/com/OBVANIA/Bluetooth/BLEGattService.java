package com.OBVANIA.Bluetooth;

import android.bluetooth.BluetoothGattService;

/** One service found on a connected device. */
public class BLEGattService {
    public BluetoothGattService GattService;

    /**
     * Holds the platform service object by reference; nothing is copied.
     */
    public BLEGattService(BluetoothGattService gattService) {
        GattService = gattService;
    }
}

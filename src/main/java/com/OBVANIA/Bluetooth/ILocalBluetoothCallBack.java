/*
 * Receives LE scan results, each advertisement wrapped in a BLE.
 */
package com.OBVANIA.Bluetooth;

public interface ILocalBluetoothCallBack {
    void OnEntered(BLE ble);

    void OnUpdate(BLE ble);

    void OnExited(BLE ble);

    void OnScanComplete();
}

package com.OBVANIA.Bluetooth.Temperature;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.ILocalBluetoothCallBack;

import java.util.HashSet;

/**
 * LE scanning. Every advertisement is passed on: the first one of an address in a scan session as
 * OnEntered, every later one as OnUpdate. A session runs from StartScan to StopScan.
 */
public class BroadcastService {
    private BluetoothAdapter _Adapter;
    private ILocalBluetoothCallBack _CallBack;
    private boolean _IsScanning = false;
    private final HashSet<String> _Seen = new HashSet<>();

    private final BluetoothAdapter.LeScanCallback _LeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            boolean entered;
            ILocalBluetoothCallBack cb;
            // Only the seen set and the callback are read under the lock. The callback runs
            // outside it, so a slow or re-entrant handler cannot block StartScan or StopScan.
            synchronized (BroadcastService.this) {
                // Advertisements delivered after StopScan are dropped.
                if (!_IsScanning) return;
                // add returns false for an address already seen this session, which makes it an
                // update.
                entered = _Seen.add(device.getAddress());
                cb = _CallBack;
            }
            BLE ble = new BLE(device, rssi, scanRecord);
            if (entered) cb.OnEntered(ble);
            else cb.OnUpdate(ble);
        }
    };

    public BroadcastService() {
    }

    /** False when scanning is impossible: no adapter, or Bluetooth off. Does not start a scan. */
    public synchronized boolean Init(BluetoothAdapter adapter, ILocalBluetoothCallBack cb) {
        if (adapter == null || cb == null || !adapter.isEnabled()) return false;
        _Adapter = adapter;
        _CallBack = cb;
        return true;
    }

    /** Does nothing while a scan is running. */
    public synchronized void StartScan() {
        if (_IsScanning || _Adapter == null) return;
        // Clearing the set here makes every device report OnEntered again in each new session.
        _Seen.clear();
        // If startLeScan returns false, _IsScanning stays false, so a later StartScan tries again.
        _IsScanning = _Adapter.startLeScan(_LeScanCallback);
    }

    public synchronized void StopScan() {
        try {
            // Exceptions from stopLeScan are ignored so that the state always returns to not
            // scanning.
            if (_IsScanning) _Adapter.stopLeScan(_LeScanCallback);
        } catch (Exception ex) {
        }
        _IsScanning = false;
    }
}

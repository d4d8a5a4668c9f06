/*
 * Events a ConfigService session reports: connection changes, discovered services, Sync
 * notifications, each single read or write, and the result of a whole config read or write.
 */
package com.OBVANIA.Bluetooth;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/** Results of a ConfigService session; may arrive on any thread. */
public interface IConfigCallBack {
    void OnConnected();

    void OnDisConnected();

    void OnServicesed(List<BLEGattService> gattServices);

    void OnReceiveCallBack(UUID uuid, byte[] data);

    void OnReadCallBack(UUID uuid, byte[] data);

    void OnReadConfigCallBack(boolean isSuccess, HashMap<String, byte[]> datas);

    void OnWriteConfigCallBack(boolean isSuccess);

    void OnWriteCallBack(UUID uuid, boolean isSuccess);
}

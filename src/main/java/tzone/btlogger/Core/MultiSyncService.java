/*
 * Downloads the stored records from a list of Bluetooth LE loggers, one device at a time, and
 * saves each download as a Report. Start launches a worker thread that walks Index through the
 * device list. For each device it creates a SyncService, copies that session's progress into the
 * shared Progress list once a second, and moves on after a success or after two failed attempts.
 * Each SyncService runs one GATT session as a chain of callbacks: connect, discover services,
 * write the password, read the record count, alarm limits and save interval, enable notifications,
 * then buffer notification frames until the expected count is reached and save them. Watchdog
 * threads started at the steps end the session through OnError when ConfigIndex stays at their
 * step too long. IsRunning, IsConfiguring, IsSuccess and ConfigIndex are plain fields shared by
 * the worker, the watchdogs and the Bluetooth callback thread.
 */
package tzone.btlogger.Core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.OBVANIA.Bluetooth.AppConfig;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;
import com.OBVANIA.Bluetooth.Utils.BinaryUtil;
import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.OBVANIA.Bluetooth.Utils.StringConvertUtil;
import com.OBVANIA.Bluetooth.Utils.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;

/**
 * Holds the adapter, context, device list and password that every inner SyncService uses; callers
 * read the public fields to follow a run.
 */
public class MultiSyncService {
    private final String _logTAG = "MultiSync";
    private Context _Context = null;
    private BluetoothAdapter _BluetoothAdapter = null;
    private List<Device> _DeviceList = new ArrayList<>();
    /**
     * The constructor replaces this value; CheckToken ends the session with code 5 unless the
     * password is exactly six characters long.
     */
    private String _Password = "000000";

    /**
     * Set by Start. Cleared by Dispose, by the worker when the list is finished, or by an
     * exception in the worker. The worker checks it before each device and in each progress poll.
     */
    public boolean IsRunning = false;
    /**
     * Position in _DeviceList of the device being synced; only the worker advances it, and callers
     * can read it to see which device is current.
     */
    public int Index = 0;
    /**
     * One entry per device, parallel to _DeviceList: 0 until reached, then GetProgress values
     * while its session runs, 100 on success and -1 when the device was given up after two failed
     * attempts.
     */
    public List<Integer> Progress = new ArrayList<>();
    /**
     * Keeps the caller's list itself rather than a copy and fills Progress with one zero per
     * entry; Progress.set and _DeviceList.get share the same Index, so the list must keep its size
     * during a run.
     */
    public MultiSyncService(Context context, BluetoothAdapter bluetoothAdapter, List<Device> list, String password){
        _Context = context;
        _Password = password;
        _BluetoothAdapter = bluetoothAdapter;
        _DeviceList = list;
        Progress.clear();
        for(int i = 0;i < list.size();i++){
            Progress.add(0);
        }
        IsRunning = false;
    }
    /**
     * Returns false at once for a null or empty list. Otherwise it resets Index, sets IsRunning
     * and returns true as soon as the worker thread is launched, so the result only says the run
     * began, not that any device synced.
     */
    public boolean Start(){
        try{
            if(_DeviceList == null || _DeviceList.size() == 0)return false;
            IsRunning = true;
            Index = 0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SyncService syncService = null;
                    int cnt = 0;
                    try {
                        // Each pass handles the device at Index. cnt counts failed attempts on
                        // that device and is reset whenever Index moves on.
                        while(IsRunning){
                            // Past the last device the run ends by itself and IsRunning falls back
                            // to false, which callers can poll to detect completion.
                            if(_DeviceList.size() <= Index){
                                IsRunning = false;
                                break;
                            }
                            // A second failure marks the device -1 and skips it without a third
                            // try. For example, a failed Start (10 s pause) followed by a failed
                            // download (60 s pause) reaches cnt 2.
                            if(cnt >= 2){
                                Progress.set(Index,-1);
                                Index++;
                                cnt = 0;
                                continue;
                            }
                            Device item = _DeviceList.get(Index);
                            // A fresh SyncService per attempt, so a retry starts with new
                            // counters, an empty buffer, a new report and a new gatt.
                            syncService = new SyncService(item);
                            if(syncService.Start()){
                                // Polls once a second while the session is still configuring and
                                // not yet successful. OnError and Dispose clear IsConfiguring, and
                                // SaveData sets IsSuccess before its own Dispose, so either ends
                                // this loop.
                                while(IsRunning && syncService.IsConfiguring && !syncService.IsSuccess){
                                    Progress.set(Index,syncService.GetProgress());
                                    Thread.sleep(1000l);
                                }
                                // Read once the poll ends. A saved report, or a device reporting
                                // zero records, moves on. Anything else counts as a failed
                                // attempt, and the session is released before the 60 s pause.
                                if(syncService.IsSuccess) {
                                    Progress.set(Index,100);
                                    Index++;
                                    syncService.Dispose();
                                }else{
                                    cnt++;
                                    syncService.Dispose();
                                    Thread.sleep(60000);
                                }
                            }else{
                                cnt++;
                                syncService.Dispose();
                                Thread.sleep(10000);
                            }
                            // Fixed gap after every attempt, on top of any failure pause, before
                            // the next device or retry.
                            Thread.sleep(3000);
                        }
                        // Releases the last session's connection again after the loop has ended.
                        if(syncService != null)syncService.Dispose();
                    } catch (Exception ex) {
                        IsRunning = false;
                        Log.e(_logTAG,"MultiSync_Start run => " + ex.toString());
                    }
                }
            }).start();
            return true;
        }catch (Exception ex){
            IsRunning = false;
            Log.e(_logTAG,"MultiSync_Start => " + ex.toString());
        }
        return false;
    }
    /**
     * Only clears IsRunning. The worker's poll notices within a second and disposes the current
     * session itself, so the GATT connection is not closed from this call.
     */
    public void Dispose(){
        try{
            IsRunning = false;
        }catch (Exception ex){
            Log.e(_logTAG,"Dispose => " + ex.toString());
        }
    }

    /**
     * One connect, password, read and download session with a single device, ending in a saved
     * Report. ConfigIndex records how far it got. 1 means the report is set up, 2 started, 3
     * connecting, 4 connected, 5 services found, 6 password sent, 7 password accepted, 8 to 11 the
     * count, alarm and interval reads, 12 and 13 notifications being enabled, 14 records arriving,
     * 15 saving and 16 done. Each watchdog thread waits for ConfigIndex to leave its own value;
     * the one started in Sync waits through the download as well.
     */
    public class SyncService {
        /**
         * Model and firmware decide the frame layout in GetDataBytes and the end-frame rules in
         * DataAnalysis; the constructor overwrites this default with the scanned device's values.
         */
        private String _HardwareModel = "3A01";
        /**
         * Parsed with Integer.parseInt, and only when the model matches one of the listed models,
         * since each check tests the model first.
         */
        private String _Firmware = "";
        private BluetoothGatt _BluetoothGatt;
        public BluetoothDevice _Device = null;
        private BluetoothGattCharacteristic _PasswordCharacteristic = null;
        private BluetoothGattCharacteristic _SavaCountCharacteristic = null;
        private BluetoothGattCharacteristic _AlarmCharacteristic = null;
        private BluetoothGattCharacteristic _SaveIntervalCharacteristic = null;
        private BluetoothGattCharacteristic _SyncCharacteristic = null;
        public boolean IsConfiguring = false;
        public boolean IsConnected = false;
        /**
         * Records cut from notification frames, queued in arrival order by DataAnalysis and
         * drained by the SaveData thread.
         */
        public Queue<byte[]> Buffer = new LinkedList<>();
        public String MacAddress;
        /**
         * _SyncCount is the number of records expected. It comes first from the count
         * characteristic and is replaced by any count frame. _SyncIndex counts records queued so
         * far. _SyncProgress is the last published percentage.
         */
        private int _SyncCount = 0;
        private int _SyncIndex = 0;
        private int _SyncProgress = 0;
        public int ConfigIndex = 0;
        public boolean IsSuccess = false;

        /**
         * _connectIndex counts every connect attempt in this session and caps reconnects after a
         * drop. _isReConnect is false only on the first attempt, which alone gets the watchdog's
         * soft retry.
         */
        private int _connectIndex = 0;
        private boolean _isReConnect = false;
        private Report _Report;
        /**
         * Copies the address, model and firmware from the scanned device. The report built here is
         * completed later from the device's own reads.
         */
        public SyncService(Device device) {
            MacAddress = device.MacAddress;
            _HardwareModel = device.HardwareModel;
            _Firmware = device.Firmware;
            InitReport(device);
        }
        private void InitReport(Device device) {
            try {
                _Report = new Report();
                _Report.SN = device.SN;
                // Name joins the device name, the SN in brackets and the current UTC date as
                // yyyyMMdd. For example, name T1 with SN 123 gives "T1(123) -- " followed by the
                // date.
                _Report.Name = device.Name + "(" + device.SN + ") -- " + DateUtil.ToString(DateUtil.GetUTCTime(), "yyyyMMdd");
                _Report.Battery = device.Battery;
                // Maps known model codes to a product label; an unknown code such as 3B02 becomes
                // "BT(3B02)".
                if (device.HardwareModel.equals("3901")) {
                    _Report.ProductType = "BT04";
                } else if (device.HardwareModel.equals("3C01")) {
                    _Report.ProductType = "BT04B";
                } else if (device.HardwareModel.equals("3A01") || device.HardwareModel.equals("3A06")) {
                    _Report.ProductType = "BT05";
                } else if (device.HardwareModel.equals("3A04")) {
                    _Report.ProductType = "BT05B";
                } else {
                    _Report.ProductType = "BT(" + device.HardwareModel + ")";
                }
                _Report.FirmwareVersion = device.Firmware;
                // Sampling interval and alarm limits start from the scan data and are replaced by
                // the values read in onCharacteristicRead.
                _Report.SamplingInterval = device.SaveInterval;
                _Report.LT = device.LT;
                _Report.HT = device.HT;
                ConfigIndex = 1;
            } catch (Exception ex) {
                // A failure here, for example a null HardwareModel, logs code 0 and leaves
                // ConfigIndex at 0 because it is only set at the end.
                OnError(0);
            }
        }
        /**
         * Resets the per-attempt state and starts connecting. It returns true as soon as Connect
         * has been called, before any link exists, so the caller must poll IsConfiguring and
         * IsSuccess for the outcome. An invalid address makes getRemoteDevice throw, which lands
         * in the catch and returns false.
         */
        public boolean Start(){
            try{
                BluetoothDevice bluetoothDevice = _BluetoothAdapter.getRemoteDevice(MacAddress);
                if (bluetoothDevice == null)
                {
                    Log.i(_logTAG,"Start => Unable to find " + MacAddress + " device");
                    OnError(1);
                    return false;
                }
                // Set before Connect because the connect watchdog's loop only runs while
                // IsConfiguring is true.
                IsConfiguring = true;
                IsConnected = false;
                Buffer.clear();
                _SyncCount = 0;
                _SyncIndex = 0;
                _SyncProgress = 0;
                ConfigIndex = 2;
                IsSuccess = false;

                Connect();
                return true;
            }catch (Exception ex){
                Log.e(_logTAG,"SyncService Start() => " + ex.toString());
            }
            return false;
        }
        /**
         * Stops every watchdog loop and the worker's poll by clearing IsConfiguring, then drops
         * the link. If connected, Close only asks for a disconnect, and the gatt is closed later
         * in onConnectionStateChange.
         */
        public void Dispose(){
            try {
                IsConfiguring = false;
                Close();
            } catch (Exception ex) {
                Log.e(_logTAG,"SyncService Dispose => " + ex.toString());
            }
        }
        /**
         * Starts one connection attempt and its watchdog. It does nothing when already connected,
         * and is re-entered from the watchdog's soft retry and from the disconnect handlers.
         */
        private void Connect(){
            try {
                if(IsConnected)
                    return;
                _connectIndex++;
                if(_connectIndex == 1){
                    _isReConnect = false;
                }
                _Device = _BluetoothAdapter.getRemoteDevice(MacAddress);
                // Cleared so that a drop on this new attempt counts as unrequested and may be
                // retried.
                _disconnecting = false;
                Log.i(_logTAG,"Connect => [" + _connectIndex + "] Connecting " + MacAddress + "...");
                // autoConnect false asks for a direct connection; the outcome arrives in
                // _BluetoothGattCallback.
                _BluetoothGatt = _Device.connectGatt(_Context,false, _BluetoothGattCallback);
                // requestConnectionPriority exists from API 21; high priority asks for a short
                // connection interval, which speeds up the record download.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _BluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                ConfigIndex = 3;
                //超时机制
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int second = 0;
                        try {
                            // second grows by one per pass of about a second; the loop ends when
                            // the session stops or onConnectionStateChange sets IsConnected.
                            while (IsConfiguring && !IsConnected)
                            {
                                // Hard limit: once AppConfig.ConnectTimeout (ms) has passed
                                // without a connection, the session fails with code 2.
                                if(second > AppConfig.ConnectTimeout / 1000)
                                {
                                    Close();
                                    OnError(2);
                                    break;
                                }
                                else {
                                    // Soft limit for a single retry: 15 s, or 40 s when the
                                    // configured timeout is over 50 s. With ConnectTimeout at 30000,
                                    // the gatt is dropped after 16 s and a fresh attempt starts 3
                                    // s later.
                                    int seconds = 15;
                                    if (AppConfig.ConnectTimeout > 50000) {
                                        seconds = 40;
                                    }
                                    if (_isReConnect == false && second > seconds) {
                                        Close();
                                        Thread.sleep(3000);

                                        // The retry's own watchdog skips the soft limit because
                                        // _isReConnect is now true, so only the hard limit applies
                                        // to it, counted again from zero.
                                        _isReConnect = true;
                                        Connect();
                                        break;
                                    }
                                    second++;
                                    Thread.sleep(1000);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(_logTAG,"Connect => Thread:" + ex.toString());
                        }
                    }
                }).start();
            }catch (Exception ex){
                OnError(0);
                Log.e(_logTAG,"Connect => " + ex.toString());
            }
        }

        /**
         * Two-stage release. A live link is only disconnected, and the STATE_DISCONNECTED callback
         * calls Close again to close the gatt. A gatt that is not connected is closed and
         * forgotten at once.
         */
        private void Close(){
            try {
                if (_BluetoothGatt == null)
                    return;
                // Marks the coming drop as requested, so the connection callbacks do not start a
                // reconnect for it.
                _disconnecting = true;
                if (IsConnected)
                {
                    Log.i(_logTAG,"Close => Disconnecting...");
                    _BluetoothGatt.disconnect();
                }
                else {
                    Log.i(_logTAG,"Close => Close the connection and release the resource");
                    _BluetoothGatt.close();
                    _BluetoothGatt = null;
                    IsConnected = false;
                }
            } catch (Exception ex) {
                Log.e(_logTAG,"Close => " + ex.toString());
            }
        }
        /**
         * Writes the password and waits for onCharacteristicWrite to advance ConfigIndex to 7. It
         * returns silently when not connected or when the password characteristic is missing.
         */
        private void CheckToken() {
            try
            {
                if (IsConnected == false)
                    return;
                if (_PasswordCharacteristic == null)
                    return;
                if (_Password == null || _Password.length() != 6) {
                    OnError(5);
                    return;
                }
                // Each of the six characters is parsed as a decimal digit and passed to
                // uint8ToByte, and the six results are merged, so "123456" gives the values 1 to
                // 6. A non-digit makes parseInt throw and ends the session with code 0.
                byte[] token = StringConvertUtil.byteMergerMultiple(
                                StringConvertUtil.uint8ToByte(Integer.parseInt(_Password.substring(0, 1))),
                                StringConvertUtil.uint8ToByte(Integer.parseInt(_Password.substring(1, 2))),
                                StringConvertUtil.uint8ToByte(Integer.parseInt(_Password.substring(2, 3))),
                                StringConvertUtil.uint8ToByte(Integer.parseInt(_Password.substring(3, 4))),
                                StringConvertUtil.uint8ToByte(Integer.parseInt(_Password.substring(4, 5))),
                                StringConvertUtil.uint8ToByte(Integer.parseInt(_Password.substring(5, 6))));
                if (token == null)
                    return;
                _PasswordCharacteristic.setValue(token);
                _BluetoothGatt.writeCharacteristic(_PasswordCharacteristic);
                // The watchdog below ends the session with code 6 if ConfigIndex still reads 6
                // after about 16 s.
                ConfigIndex = 6;
                Log.i(_logTAG,"CheckToken => Verifying password...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int second = 0;
                            while (IsConfiguring && ConfigIndex == 6)
                            {
                                if (second > 15)
                                {
                                    OnError(6);
                                    break;
                                }
                                second++;
                                Thread.sleep(1000);
                            }
                        } catch (Exception exx) {
                        }
                    }
                }).start();
            }
            catch (Exception ex)
            {
                OnError(0);
                Log.e(_logTAG,"CheckToken => " + ex.toString());
            }
        }
        /**
         * First of three chained reads, each started from onCharacteristicRead after the previous
         * reply: count, then alarm, then interval. Each read's watchdog ends the session with code
         * 7 if its step has not moved on after about 16 s.
         */
        private void ReadSavaCount() {
            try
            {
                if (IsConnected == false)
                    return;
                if (_SavaCountCharacteristic == null)
                    return;

                _BluetoothGatt.readCharacteristic(_SavaCountCharacteristic);
                ConfigIndex = 8;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int second = 0;
                            while (IsConfiguring && ConfigIndex == 8)
                            {
                                if (second > 15)
                                {
                                    OnError(7);
                                    break;
                                }
                                second++;
                                Thread.sleep(1000);
                            }
                        } catch (Exception exx) {
                        }
                    }
                }).start();
            }
            catch (Exception ex)
            {
                OnError(0);
                Log.e(_logTAG,"ReadSavaCount => " + ex.toString());
            }
        }
        /**
         * Started from the count reply. If the alarm characteristic is missing, this returns
         * without changing ConfigIndex from 8, so the count watchdog ends the session with code 7.
         */
        private void ReadAlarm() {
            try
            {
                if (IsConnected == false)
                    return;
                if (_AlarmCharacteristic == null)
                    return;

                _BluetoothGatt.readCharacteristic(_AlarmCharacteristic);
                ConfigIndex = 9;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int second = 0;
                            while (IsConfiguring && ConfigIndex == 9)
                            {
                                if (second > 15)
                                {
                                    OnError(7);
                                    break;
                                }
                                second++;
                                Thread.sleep(1000);
                            }
                        } catch (Exception exx) {
                        }
                    }
                }).start();
            }
            catch (Exception ex)
            {
                OnError(0);
                Log.e(_logTAG,"ReadAlarm => " + ex.toString());
            }
        }
        /**
         * Last read. Its reply sets ConfigIndex to 11 and either starts Sync or, when no records
         * are stored, ends the session as a success.
         */
        private void ReadSaveInterval() {
            try
            {
                if (IsConnected == false)
                    return;
                if (_SaveIntervalCharacteristic == null)
                    return;

                _BluetoothGatt.readCharacteristic(_SaveIntervalCharacteristic);
                ConfigIndex = 10;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int second = 0;
                            while (IsConfiguring && ConfigIndex == 10)
                            {
                                if (second > 15)
                                {
                                    OnError(7);
                                    break;
                                }
                                second++;
                                Thread.sleep(1000);
                            }
                        } catch (Exception exx) {
                        }
                    }
                }).start();
            }
            catch (Exception ex)
            {
                OnError(0);
                Log.e(_logTAG,"ReadSaveInterval => " + ex.toString());
            }
        }
        /**
         * Turns on notifications for the record characteristic. setCharacteristicNotification only
         * routes them locally; writing ENABLE_NOTIFICATION_VALUE to the descriptor is what makes
         * the device send them.
         */
        private void Sync(boolean enable) {
            try {
                // Clears the download counters but keeps _SyncCount from the count read, because
                // DataAnalysis compares against it.
                Buffer.clear();
                _SyncIndex = 0;
                _SyncProgress = 0;
                _BluetoothGatt.setCharacteristicNotification(_SyncCharacteristic, enable);
                String uuid = "";
                // Takes the first descriptor, whatever its UUID, and looks it up again by that
                // UUID. With no descriptor nothing is written, onDescriptorWrite never sets 13,
                // and the watchdog ends the session with code 8 unless records arrive.
                if (_SyncCharacteristic.getDescriptors().size() > 0) {
                    uuid = _SyncCharacteristic.getDescriptors().get(0).getUuid().toString();
                }
                if (uuid != null && uuid != "") {
                    BluetoothGattDescriptor descriptor = _SyncCharacteristic.getDescriptor(UUID.fromString(uuid));
                    if (descriptor != null) {
                        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        _BluetoothGatt.writeDescriptor(descriptor);
                    }
                }
                ConfigIndex = 12;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int second = 0, index = 0;
                            // Also covers the download (13 and 14): it fails when no record has
                            // arrived for about 16 s.
                            while (IsConfiguring && ConfigIndex >= 12 && ConfigIndex <= 14) {
                                // The stall timer restarts whenever _SyncIndex changes, so a long
                                // download passes as long as records keep coming, while any 16 s
                                // gap fails. The loop also ends when SaveData sets 15.
                                if (index != _SyncIndex) { index = _SyncIndex; second = 0; }
                                if (second > 15) {
                                    OnError(8);
                                    break;
                                }
                                second++;
                                Thread.sleep(1000);
                            }
                        } catch (Exception exx) {
                        }
                    }
                }).start();
            } catch (Exception ex) {
                OnError(0);
                Log.e(_logTAG,"Sync => " + ex.toString());
            }
        }
        /**
         * Cuts one notification frame into record byte arrays, or returns null for a frame that
         * carries none or fails its check. syncMode 1 is a bit-header layout with 3-byte records.
         * syncMode 0, the one DataAnalysis passes, is a checksummed layout with 6- or 7-byte
         * records.
         */
        private List<byte[]> GetDataBytes(byte[] data, String model, String firmware, int syncMode) {
            try
            {
                List<byte[]> Result = new ArrayList<byte[]>();
                if (syncMode == 1) {
                    // The top three bits of the first byte select the frame kind; for example 0x45
                    // is 01000101, so header 2 and null. The padding keeps leading zeros so that
                    // substring(0, 3) really reads the top bits.
                    String binStr = StringUtil.PadLeft(Integer.toBinaryString(data[0] & 0xFF), 8);
                    int header = Integer.parseInt(binStr.substring(0, 3), 2);
                    if (header == 2) {
                        return null;
                    }else if (header == 3) {
                        return null;
                    }
                    else if (header == 1) {
                        // With syncMode == 1 the records are 3 bytes each. A header frame starts them
                        // at offset 8, and a plain frame starts them at offset 2. A 20-byte frame
                        // holds up to 4 or 6 of them.
                        if (data.length >= 11) Result.add(BinaryUtil.CloneRange(data, 8, 3));
                        if (data.length >= 14) Result.add(BinaryUtil.CloneRange(data, 11, 3));
                        if (data.length >= 17) Result.add(BinaryUtil.CloneRange(data, 14, 3));
                        if (data.length >= 20) Result.add(BinaryUtil.CloneRange(data, 17, 3));
                    }
                    else {
                        if (data.length >= 5) Result.add(BinaryUtil.CloneRange(data, 2, 3));
                        if (data.length >= 8) Result.add(BinaryUtil.CloneRange(data, 5, 3));
                        if (data.length >= 11) Result.add(BinaryUtil.CloneRange(data, 8, 3));
                        if (data.length >= 14) Result.add(BinaryUtil.CloneRange(data, 11, 3));
                        if (data.length >= 17) Result.add(BinaryUtil.CloneRange(data, 14, 3));
                        if (data.length >= 20) Result.add(BinaryUtil.CloneRange(data, 17, 3));
                    }
                }else{
                    if ((model.equals("3A01") || model.equals("3A06")) && Integer.parseInt(firmware) >= 11)
                    {
                        // For these models from firmware 11 on, a 4-byte '*'...'#' count frame
                        // carries no records and returns null before the checksum test.
                        if (data.length == 4 && data[0] == 42 && data[3] == 35) return null;
                    }
                    // The last byte is the checksum: CRC of all earlier bytes must equal its
                    // two-digit hex form, otherwise the frame is dropped.
                    String verifyStr = StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(data, data.length - 1, 1));
                    String crc = CRC(BinaryUtil.CloneRange(data, 0, data.length - 1));
                    if (!crc.equals(verifyStr)) return null;

                    // Records are 7 bytes, or 6 for older firmware of two models. A record is cut
                    // only when the frame has three bytes beyond it, so with Size 7 a 10-byte
                    // frame gives one record and a 17-byte frame gives two.
                    int Size = 7;
                    if ((model.equals("3901") && Integer.parseInt(firmware) < 20) || (model.equals("3A01") && Integer.parseInt(firmware) < 7)) Size = 6;
                    if (data.length >= Size + 3) Result.add(BinaryUtil.CloneRange(data, 0, Size));
                    if (data.length >= Size * 2 + 3) Result.add(BinaryUtil.CloneRange(data, Size, Size));
                }
                return Result;
            }
            catch (Exception ex)
            {
                Log.e("GetData", ex.toString());
                return null;
            }
        }
        /**
         * Adds the bytes as signed values and keeps the low byte of the sum as two hex digits; for
         * example 0x01, 0x02, 0xFF add to 1+2-1 = 2, giving "02". A negative sum still yields its
         * low byte through the two's-complement form: a lone 0x80 is -128, "ffffff80", then "80".
         */
        private String CRC(byte[] data) {
            int sum = 0;
            for (int i = 0; i < data.length; i++) {
                sum = (sum + data[i]) % 65535;
            }
            String hexStr = Integer.toHexString(sum);
            // Pads an odd-length hex string, so a one-digit sum such as 2 still has two characters
            // for the substring below, and empty input gives "00".
            if (hexStr.length() % 2 > 0) {
                hexStr = "0" + hexStr;
            }
            return hexStr.substring(hexStr.length() - 2);
        }
        /**
         * Handles one notification frame under the session's lock. It takes an optional count or
         * end frame, queues the frame's records, updates progress, and starts SaveData once the
         * expected count is reached or the end is signalled.
         */
        private void DataAnalysis(byte[] data) {
            synchronized (this)
            {
	    		try
	    		{
                    // A frame after the save has started, such as the end frame, is not part of
                    // this download.
                    if (ConfigIndex >= 15) return;
                    boolean isEnd = false;
                    // Only these model and firmware combinations send the 4-byte count frame; for
                    // older ones _SyncCount comes only from the count characteristic.
                    if ((_HardwareModel.equals("3A01") || _HardwareModel.equals("3A06")) && Integer.parseInt(_Firmware) >= 12
                            || (_HardwareModel.equals("3901") && Integer.parseInt(_Firmware) >= 25)
                            || (_HardwareModel.equals("3C01") && Integer.parseInt(_Firmware) >= 26)
                            || (_HardwareModel.equals("3A04") && Integer.parseInt(_Firmware) >= 13))
                    {
                        // 4-byte frame ('*' or '$', count, '#') carries the record count; '$' marks the end
                        if (data.length == 4 && (data[0] == 42 || data[0] == 36) && data[3] == 35)
                        {
                            // Bytes 1 and 2 are read big-endian through hex, so 0x01 0x2C gives
                            // "012c", which is 300 records. A zero count or a '$' frame ends the
                            // download.
                            _SyncCount = (Integer.parseInt(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(data, 1, 2)), 16));
                            if (_SyncCount == 0) isEnd = true;
                            if (data[0] == 36) isEnd = true;

                        }
                    }

                    // A 4-byte count frame yields no records here, because a record needs at least
                    // Size + 3 bytes in the frame.
                    List<byte[]> list = GetDataBytes(data, _HardwareModel, _Firmware,0);
                    if (list != null && list.size() > 0)
                    {
                        for(byte[] item : list)
                        {
                            Buffer.add(item);
                            _SyncIndex++;
                        }
                    }
                    boolean isSave = false;
                    // Integer percentage of the records received, e.g. 150 of 300 gives 50. With
                    // _SyncCount 0 the division yields NaN or infinity, but the check below then
                    // always holds and replaces it with 100.
                    int progress = (int)(((double) _SyncIndex / _SyncCount) * 100);
                    if (_SyncIndex >= _SyncCount || isEnd)
                    {
                        // Clamps _SyncIndex so that extra records never take the count past the
                        // expected total.
                        _SyncIndex = _SyncCount;
                        isSave = true;
                        progress = 100;
                    }
                    // Progress is published only in steps of 2 or more, so from 50 a value of 51
                    // keeps 50 until 52 arrives; 100 always passes once it is reached from below
                    // 99.
                    if(progress - _SyncProgress >= 2){
                        _SyncProgress = progress;
                    }
                    // Runs inside the lock, so ConfigIndex is already 15 before any later frame
                    // can enter this method.
                    if (isSave){
                        SaveData();
                    }
	    		}
	    		catch (Exception ex)
		        {
		    		Log.e(_logTAG,"DataAnalysis => ex:" + ex.toString());
		        }
            }
        }
        /**
         * Drains Buffer on its own thread so the Bluetooth callback returns quickly. Each record
         * becomes a Device through fromNotificationData and then a ReportData row, and the Report
         * gets its minimum, maximum and average before it is generated and stored.
         */
        private void SaveData(){
            try
            {
                // Setting 15 both stops DataAnalysis and ends the Sync watchdog, whose loop only
                // runs for values 12 to 14.
                ConfigIndex = 15;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            double sumTemp = 0;int cntTemp = 0;
                            double sumHumidity = 0;int cntHumidity = 0;
                            while (Buffer.size() > 0)
                            {
                                Device temp = new Device();
                                temp.HardwareModel = _HardwareModel;
                                temp.Firmware = _Firmware;
                                temp.fromNotificationData(Buffer.remove());
                                // Records that fromNotificationData leaves without a time are
                                // skipped and count toward neither the statistics nor DataCount.
                                if (temp.UTCTime == null) continue;
                                // -1000 marks a missing reading. A report minimum or maximum still
                                // at -1000 is taken as unset and replaced by the first real value.
                                if (temp.Temperature != -1000) {
                                    sumTemp += temp.Temperature;
                                    cntTemp++;
                                    if (_Report.MaxTemp == -1000) _Report.MaxTemp = temp.Temperature;
                                    if (_Report.MinTemp == -1000) _Report.MinTemp = temp.Temperature;
                                    if (temp.Temperature > _Report.MaxTemp) _Report.MaxTemp = temp.Temperature;
                                    if (temp.Temperature < _Report.MinTemp) _Report.MinTemp = temp.Temperature;
                                }
                                if (temp.Humidity != -1000) {
                                    sumHumidity += temp.Humidity;
                                    cntHumidity++;
                                    if (_Report.MaxHumidity == -1000) _Report.MaxHumidity = temp.Humidity;
                                    if (_Report.MinHumidity == -1000) _Report.MinHumidity = temp.Humidity;
                                    if (temp.Humidity > _Report.MaxHumidity) _Report.MaxHumidity = temp.Humidity;
                                    if (temp.Humidity < _Report.MinHumidity) _Report.MinHumidity = temp.Humidity;
                                }
                                ReportData data = new ReportData(temp);
                                _Report.Data.add(data);
                            }

                            _Report.DataCount = _Report.Data.size();
                            if (_Report.Data.size() > 0)
                            {
                                // Averages are rounded through a one-decimal string; for example
                                // 21.5, 19.0 and 23.2 sum to 63.7, average 21.233, stored as 21.2.
                                if (cntTemp > 0) _Report.AvgTemp = Double.parseDouble(StringUtil.ToString(sumTemp / cntTemp, 1));
                                if (cntHumidity > 0) _Report.AvgHumidity = Double.parseDouble(StringUtil.ToString(sumHumidity / cntHumidity, 1));
                                // Begin and end times come from the first and last rows, so they
                                // follow the order the records arrived in.
                                _Report.BeginTime = _Report.Data.get(0).RecordTime;
                                _Report.EndTime = _Report.Data.get(_Report.Data.size() - 1).RecordTime;
                            }
                            _Report.Generate();

                            ReportHelper reportHelper = new ReportHelper();
                            // The session counts as successful only when the report is saved.
                            IsSuccess = reportHelper.Add(_Report);

                        } catch (Exception ex) {
                            Log.e(_logTAG,"SaveData => ex:" + ex.toString());
                        }
                        // Reached after an exception as well, so the session always ends with
                        // ConfigIndex 16 and a Dispose, and the worker's poll then sees
                        // IsConfiguring drop.
                        ConfigIndex = 16;
                        Dispose();
                    }
                }).start();
            }catch (Exception ex)
            {
                Log.e(_logTAG,"SaveData => ex:" + ex.toString());
            }
        }

        /**
         * Every failure path ends here, and the code is only logged: 2 for connect failure, 3 for
         * missing characteristics, 4 to 6 for password problems, 7 for a read timeout, 8 for a
         * stalled download.
         */
        private void OnError(int code) {
            Log.i(_logTAG,"OnError => code:" + code);
            IsConfiguring = false;
            Dispose();
        }
        /**
         * Maps the session to a 0 to 100 value for the Progress list. Setup steps report
         * ConfigIndex itself, up to 13. The download adds 84 percent of _SyncProgress, so 60
         * percent downloaded at step 14 shows 14 + 50 = 64, and the value reaches 100 only through
         * IsSuccess. It returns -1 once the session has stopped without success.
         */
        public int GetProgress() {
            try {
                if (IsSuccess) {
                    return 100;
                }
                if (!IsConfiguring) {
                    return -1;
                }
                else if (ConfigIndex < 14) {
                    return ConfigIndex;
                }
                return ConfigIndex + (int)((_SyncProgress) * 0.84);
            } catch (Exception ex) {
                return -1;
            }
        }

        /**
         * True while a drop requested by Close is pending; Connect clears it for each new attempt.
         * The callbacks read it to tell a requested drop from a lost link.
         */
        boolean _disconnecting = false;
        /**
         * Each step's reply arrives here on a Bluetooth callback thread, separate from the worker
         * and the watchdogs, and starts the next step, so the session advances only through these
         * callbacks.
         */
        private BluetoothGattCallback _BluetoothGattCallback = new BluetoothGattCallback() 
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
            {
        		Log.i(_logTAG,"onConnectionStateChange => The connection status has changed. status:" + status +" newState:"+ newState);
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    switch (newState)
                    {
                        case BluetoothProfile.STATE_CONNECTED:
                            try
                            {
                                Log.i(_logTAG,"onConnectionStateChange => Has been connected to the device");
                                // Setting IsConnected ends the connect watchdog's loop.
                                IsConnected = true;
                                ConfigIndex = 4;
                                try
                                {
                                    BluetoothDevice d = gatt.getDevice();
                                    // A bonded device may send a Service Changed indication right
                                    // after connecting; waiting first keeps discovery from reading
                                    // a service list that could still change.
                                    if (d.getBondState() == BluetoothDevice.BOND_BONDED)
                                    {
                                        final int delay = 1600;
                                        Log.i(_logTAG,"onConnectionStateChange => Waiting " + delay + " ms for a possible Service Changed indication...");
                                        Thread.sleep(delay);
                                    }
                                }
                                catch (Exception exx) { }
                                // The result arrives in onServicesDiscovered, which continues the
                                // chain.
                                gatt.discoverServices();
                            }
                            catch (Exception ex) 
                            {
                        		Log.i(_logTAG,"onConnectionStateChange => " + ex.toString());
                            }
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            try
                            {
                                Log.i(_logTAG,"onConnectionStateChange => The connection has been disconnected");
                                IsConnected = false;
                                // Read before Close(), which sets it: only a drop that Close() asked
                                // for is not retried.
                                boolean disconnecting = _disconnecting;
                                Close();
                                // An unrequested drop is retried only while _connectIndex is at
                                // most 3. That index counts every attempt, including the
                                // watchdog's soft retry, so this path stops once four attempts
                                // have been made and the next drop fails with code 2.
                                if(!disconnecting)
                                {
                                    if(_connectIndex <= 3)//断线重连3次
                                    {
                                        Thread.sleep(1000);

                                        // Marks the new attempt as a retry, so its watchdog
                                        // applies only the hard limit.
                                        _isReConnect = true;
                                        Connect();
                                    }else {
                                        OnError(2);
                                    }
                                }
                            }
                            catch (Exception ex) 
                            {
                        		Log.i(_logTAG,"onConnectionStateChange => " + ex.toString());
                            }
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    try
                    {
                        // A non-success status, such as GATT error 133 or a link loss, is handled
                        // like an unrequested drop: the link is down, so the gatt is closed and,
                        // unless Close() asked for the drop, the connection retried on the same terms.
                        IsConnected = false;
                        boolean disconnecting = _disconnecting;
                        Close();
                        if(!disconnecting && _connectIndex <= 3)//断线重连3次
                        {
                            Thread.sleep(1000);

                            _isReConnect = true;
                            Connect();
                        }else {
                            OnError(2);
                        }
                    }
                    catch (Exception ex) 
                    {
                		Log.i(_logTAG,"onConnectionStateChange => " + ex.toString());
                    }
                }
                super.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.i(_logTAG,"onServicesDiscovered => Getting device service and feature information .....");
                try {
                    ConfigIndex = 5;
                    List<BluetoothGattService> serviceList = gatt.getServices();
                    for (int i = 0; i < serviceList.size(); i++) {
                        BluetoothGattService service = serviceList.get(i);
                        List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                        String Uuid = service.getUuid().toString().toLowerCase();
                        // Only characteristics of this one service are kept, matched on
                        // lower-cased UUID strings.
                        if (Uuid.equals("27763b10-999c-4d6a-9fc4-c7272be10900")) {
                            for (int j = 0; j < characteristicList.size(); j++) {
                                BluetoothGattCharacteristic item = characteristicList.get(j);
                                if (item.getUuid().toString().toLowerCase().equals("27763b13-999c-4d6a-9fc4-c7272be10900")) {
                                    _PasswordCharacteristic = item;
                                }
                                if (item.getUuid().toString().toLowerCase().equals("27763b16-999c-4d6a-9fc4-c7272be10900")) {
                                    _SaveIntervalCharacteristic = item;
                                }
                                if (item.getUuid().toString().toLowerCase().equals("27763b18-999c-4d6a-9fc4-c7272be10900")) {
                                    _SavaCountCharacteristic = item;
                                }
                                if (item.getUuid().toString().toLowerCase().equals("27763b19-999c-4d6a-9fc4-c7272be10900")) {
                                    _AlarmCharacteristic = item;
                                }
                                if (item.getUuid().toString().toLowerCase().equals("27763b21-999c-4d6a-9fc4-c7272be10900")) {
                                    _SyncCharacteristic = item;
                                }
                            }
                        }
                    }
                    // Password, count and record characteristics are required here. The alarm and
                    // interval ones are not checked, and if either is missing the read chain
                    // stalls until its watchdog fails with code 7.
                    if (_PasswordCharacteristic == null || _SavaCountCharacteristic == null || _SyncCharacteristic == null) {
                        OnError(3);
                        return;
                    }
                    // Starts the password write; the chain continues in onCharacteristicWrite.
                    CheckToken();
                } catch (Exception ex) {
                    Log.i(_logTAG,"onServicesDiscovered => " + ex.toString());
                }
                super.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.i(_logTAG,"onCharacteristicRead => Read characteristic response. uuid:" + characteristic.getUuid().toString() + " value:" + StringConvertUtil.bytesToHexString(characteristic.getValue()));
                // Replies are routed to the next step by their UUID; a failed read starts nothing,
                // so that step's watchdog ends the session.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] bytes = characteristic.getValue();
                    String Uuid = characteristic.getUuid().toString().toLowerCase();
                    if (Uuid.equals(_SavaCountCharacteristic.getUuid().toString().toLowerCase())) {
                        // Sets how many records the download waits for; zero skips the download.
                        _SyncCount = StringConvertUtil.byteToUint16(bytes);
                        ReadAlarm();
                    }
                    else if (Uuid.equals(_AlarmCharacteristic.getUuid().toString().toLowerCase())) {
                        if(_Report != null) {
                            // The first two bytes are taken as the low and high alarm limits, as
                            // signed byte values.
                            _Report.LT = bytes[0];
                            _Report.HT = bytes[1];
                        }

                        ReadSaveInterval();
                    }
                    else if (Uuid.equals(_SaveIntervalCharacteristic.getUuid().toString().toLowerCase())) {
                        ConfigIndex = 11;
                        // The interval is the first two bytes read big-endian through hex, so 0x00
                        // 0x3C gives 60.
                        if(_Report != null) _Report.SamplingInterval = Integer.parseInt(StringConvertUtil.bytesToHexString(new byte[] { bytes[0], bytes[1] }), 16);

                        // With no stored records the session counts as a success without turning
                        // on notifications or saving a report.
                        if (_SyncCount > 0) Sync(true);
                        else
                        {
                            IsSuccess = true;
                            Dispose();
                        }
                    }
                }
                super.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.i(_logTAG,"onCharacteristicWrite => Write feature response. uuid:" + characteristic.getUuid().toString());
                try {
                    // Only the password write is acted on: success moves to 7 and the count read,
                    // and a failed status ends the session with code 4.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        String Uuid = characteristic.getUuid().toString().toLowerCase();
                        if (Uuid.equals(_PasswordCharacteristic.getUuid().toString().toLowerCase())) {
                            ConfigIndex = 7;
                            ReadSavaCount();
                        }
                    } else {
                        String Uuid = characteristic.getUuid().toString().toLowerCase();
                        if (Uuid.equals(_PasswordCharacteristic.getUuid().toString().toLowerCase())) {
                            OnError(4);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(_logTAG,"onCharacteristicWrite => " + ex.toString());
                }
                super.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Log.i(_logTAG,"onCharacteristicChanged => Feature change response. uuid:" + characteristic.getUuid().toString());
                try
                {
                    byte[] bytes = characteristic.getValue();
                    Log.i(_logTAG,"onCharacteristicChanged => value:" + StringConvertUtil.bytesToHexString(bytes));
                    String Uuid = characteristic.getUuid().toString().toLowerCase();
                    if (Uuid.equals(_SyncCharacteristic.getUuid().toString().toLowerCase())){
                        // The first record frame lifts ConfigIndex to 14 without lowering a higher
                        // value, so a frame arriving during the save leaves 15 or 16 in place.
                        if (ConfigIndex < 14) ConfigIndex = 14;

                        DataAnalysis(bytes);
                    }
                } catch (Exception exx) {
                    Log.e(_logTAG,"onCharacteristicChanged => " + exx.toString());
                }
                super.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Log.i(_logTAG,"onDescriptorRead => Read description response. uuid:" + descriptor.getUuid().toString());
                super.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Log.i(_logTAG,"onDescriptorWrite => Write description response. uuid:" + descriptor.getUuid().toString());
                // A failed descriptor write leaves ConfigIndex at 12; the Sync watchdog then ends
                // the session with code 8 unless records arrive anyway.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    try {
                        // A successful descriptor write moves the watchdog started in Sync on to
                        // the download. Records then arrive through onCharacteristicChanged.
                        ConfigIndex = 13;
                    } catch (Exception ex) {
                        Log.e(_logTAG,"onDescriptorWrite => " + ex.toString());
                    }
                }
                super.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                Log.i(_logTAG,"onReliableWriteCompleted => status:" + status);
                super.onReliableWriteCompleted(gatt, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                Log.i(_logTAG,"onReadRemoteRssi => rssi:" + rssi);
                super.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
            }
        };
    }
}

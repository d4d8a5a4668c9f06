/*
 * Runs a one-shot diagnostic of the phone and one Bluetooth LE logger, appending each step to
 * ShowLog and showing it in txtPrintLog. After an SN is entered, it logs app and phone details,
 * then chains scan, connect, service discovery, password check, config read and config write, with
 * each step started by the result callback of the one before. Each phase sets its own busy flag,
 * stamps a start time for the elapsed-ms log lines, shows a progress dialog and starts a sleeping
 * thread that cancels that dialog if the flag is still set. Checker_End stops scanning and
 * disposes the config service on success, failure or timeout.
 */
package tzone.btlogger.Page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.OBVANIA.Bluetooth.AppConfig;
import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.BLEGattService;
import com.OBVANIA.Bluetooth.IConfigCallBack;
import com.OBVANIA.Bluetooth.ILocalBluetoothCallBack;
import com.OBVANIA.Bluetooth.Temperature.BroadcastService;
import com.OBVANIA.Bluetooth.Temperature.ConfigService;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicHandle;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicType;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;
import com.OBVANIA.Bluetooth.Utils.AppUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import tzone.btlogger.R;

/**
 * Every callback handler and timeout thread posts its work with runOnUiThread before changing
 * ShowLog or _ProgressDialog, so the log text and dialogs are only changed on the UI thread.
 */
public class AppCheckerActivity extends Activity {

    /**
     * Empty means OnEntered adopts the SN of the first well-formed device it sees; otherwise only
     * advertisements carrying exactly this SN are accepted. Input always fills it before the scan
     * starts.
     */
    private String SN = ""; // Device SN   8 位数
    /**
     * The first device accepted by OnEntered. Once it is set, later advertisements are ignored;
     * after the config read, the read values are merged into it and it is written back.
     */
    private Device _Device = null;

    /**
     * Sent by CheckToken once services are listed and copied onto _Device before the write.
     * OnServicesed only sends it when it is exactly six characters; any other length ends the
     * check.
     */
    private String Token = "000000";
    /**
     * Selects the ReadConfig_/WriteConfig_ variant. Connect overwrites it and Firmware with the
     * values of the found device, and any model other than 3901, 3C01 or 3A04 falls through to the
     * BT05 variants.
     */
    private String HardwareModel = "3A01";
    private String Firmware = "";

    /**
     * Set once in onCreate; every log line is written in one of two languages depending on it.
     */
    private boolean IsZh = true;

    /**
     * Taken from the system BluetoothManager in Scan and reused by Connect to build the
     * ConfigService.
     */
    private BluetoothAdapter _BluetoothAdapter;
    private BroadcastService _BroadcastService;
    private ConfigService _ConfigService;

    /**
     * Only one progress dialog is kept. Each phase dismisses the previous one before showing its
     * own, and the timeout threads cancel whichever one is current.
     */
    private ProgressDialog _ProgressDialog;
    private Dialog _AlertDialog;

    /**
     * Records whether BroadcastService.Init succeeded in the latest Scan.
     */
    private boolean _IsInit = false;
    private boolean _IsNeedEmptyPassword = false;
    /**
     * Busy flags, one per phase. Each phase method sets its own flag and clears the flag of the
     * phase before it, so that phase's pending timeout finds its flag false and does nothing.
     */
    private boolean _IsScanning = false;
    private boolean _IsConnecting = false;
    private boolean _IsReading = false;
    private boolean _IsWriting = false;

    /**
     * Start stamps for the elapsed-time log lines, each computed as new Date().getTime() minus the
     * stamp; a scan stamped at 1000 ms and a find at 3450 ms logs 2450ms.
     */
    private Date _StartScanTime = new Date(); // 扫描 开始时间
    private Date _StartConnectTime = new Date(); // 连接 开始时间
    private Date _StartServicesTime = new Date(); // 获取服务 开始时间
    private Date _StartPasswordTime = new Date(); // 验证密码 开始时间
    private Date _StartReadConfigTime = new Date(); // 读取配置 开始时间
    private Date _StartWriteConfigTime = new Date(); // 写入配置 开始时间

    public TextView txtPrintLog;
    private ImageView btnBack;


    /**
     * Whole log so far. Each step appends CRLF-terminated lines and then sets the full text on
     * txtPrintLog again instead of appending to the view.
     */
    public String ShowLog="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_app_checker);

        txtPrintLog = (TextView)findViewById(R.id.txtPrintLog);

        btnBack = (ImageView)findViewById(R.id.btnBack);
        // Leaving through the back button finishes the activity, and onDestroy then releases the
        // scan and connection.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        IsZh = AppUtil.IsZh(this);

        // Called last, so IsZh and txtPrintLog are ready before any step writes to the log.
        Input();
    }


    /**
     * Asks for the SN in a dialog with a plain EditText. An entry of any length other than 8 (for
     * example 7 characters), or backing out of the dialog, closes the activity, so Checker_Step1
     * only runs with an 8-character SN.
     */
    public void Input(){
        final EditText txtSN = new EditText(this);

        new AlertDialog.Builder(this).setTitle(R.string.lan_18)
                .setView(txtSN)
                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try{

                            SN = txtSN.getText().toString();
                        }catch (Exception ex){ }
                        if(SN == null || SN.length() != 8) finish();
                        else{
                            // The click already runs on the UI thread, so runOnUiThread runs
                            // Checker_Step1 at once, inside this handler.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() { Checker_Step1(); }
                            });
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).show();
    }

    /*
     * 手机信息检查
     * */
    public void Checker_Step1(){
        // Logs phone facts synchronously and then goes straight to Checker_Step2. Nothing here
        // stops the check, so a phone without BLE or with Bluetooth off still goes on to Scan.
        if(IsZh) ShowLog+="1、手机信息：\r\n\r\n";
        else ShowLog+="1、Phone Information：\r\n\r\n";

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            // Flag 0 asks for no extra package data; only versionName is read. A
            // NameNotFoundException logs -- in its place.
            info = manager.getPackageInfo(this.getPackageName(), 0);

            String Version = info.versionName;
            if(IsZh) ShowLog+="-> App版本: v" + Version + "\r\n";
            else ShowLog+="-> App Version: v" + Version + "\r\n";

        } catch (PackageManager.NameNotFoundException e) {

            if(IsZh) ShowLog+="-> App版本: -- \r\n";
            else ShowLog+="-> App Version: -- \r\n";
        }

        // Only the Chinese branch logs the manufacturer.
        if(IsZh){
            ShowLog+="-> 手机厂家: "+ Build.MANUFACTURER+"\r\n";
            ShowLog+="-> 手机型号: "+ Build.MODEL+"\r\n";
            ShowLog+="-> 系统版本: Android "+ Build.VERSION.RELEASE+"("+ Build.VERSION.SDK_INT+")"+"\r\n";
        }
        else{
            ShowLog+="-> Model: "+ Build.MODEL+"\r\n";
            ShowLog+="-> System: Android "+ Build.VERSION.RELEASE+"("+ Build.VERSION.SDK_INT+")"+"\r\n";
        }


        // Feature name for Bluetooth Low Energy support, checked through the package manager.
        if(getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") == false){
            if(IsZh) ShowLog+="-> 蓝牙 BLE: 不支持\r\n";
            else ShowLog+="-> Bluetooth  BLE: Not Support\r\n";
        }else{
            if(IsZh) ShowLog+="-> 蓝牙 BLE: 支持\r\n";
            else ShowLog+="-> Bluetooth BLE: Support\r\n";
        }


        // A null default adapter means the phone has no Bluetooth; it is logged the same way as
        // Bluetooth switched off.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null){
            if(bluetoothAdapter.isEnabled()){
                if(IsZh) ShowLog+="-> 蓝牙是否已打开: 是\r\n";
                else ShowLog+="-> Bluetooth On/Off: On\r\n";
            }else{
                if(IsZh) ShowLog+="-> 蓝牙是否已打开: 否\r\n";
                else ShowLog+="-> Bluetooth On/Off: Off\r\n";
            }

        }else{
            if(IsZh) ShowLog+="-> 蓝牙是否已打开: 否\r\n";
            else ShowLog+="-> Bluetooth On/Off: Off\r\n";
        }
        txtPrintLog.setText(ShowLog);
        Checker_Step2();


    }

    /*
     * 蓝牙设备信息检查
     * */
    public void Checker_Step2(){
        // Separator between the phone section and the device section of the log.
        ShowLog+="\r\n\r\n****************************************\r\n\r\n";

        if(IsZh) ShowLog+="2、蓝牙设备检查："+"\r\n\r\n";
        else ShowLog+="2、Bluetooth Device Check ："+"\r\n\r\n";
        txtPrintLog.setText(ShowLog);

        Scan();
    }

    /*
     * 检查 完成、异常结束
     * */
    public void Checker_End(){
        // Shared end of every path, success or failure. It clears the scan and connect flags so
        // their pending timeouts do nothing, but leaves _IsReading and _IsWriting as they are.
        // dismiss does not fire a dialog's cancel listener, so calling this from a cancel listener
        // does not loop back.
        _IsScanning = false;
        _IsConnecting = false;

        if(_ProgressDialog != null && _ProgressDialog.isShowing()) _ProgressDialog.dismiss();
        if(_BroadcastService != null) _BroadcastService.StopScan();
        if(_ConfigService != null) _ConfigService.Dispose();
    }

    /*
     * 扫描设备
     * */
    protected void Scan(){
        try {
            // Echoes the SN being searched for at the top of the device section.
            if(!SN.equals("")){
                ShowLog+="-> SN: " + SN+"\r\n";
                txtPrintLog.setText(ShowLog);
            }

            // The BroadcastService is created once and reused if Scan runs again.
            if(_BroadcastService == null) _BroadcastService = new BroadcastService();
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            _BluetoothAdapter = bluetoothManager.getAdapter();

            // 初始化
            if (!_BroadcastService.Init(_BluetoothAdapter, _LocalBluetoothCallBack)) {
                _IsInit = false;
                if(IsZh) ShowLog+="-> 广播服务: err:"+getString(R.string.lan_7)+"\r\n";
                else ShowLog+="-> BroadcastService: err:"+getString(R.string.lan_7)+"\r\n";

                txtPrintLog.setText(ShowLog);
                return;
            }
            _IsInit = true;
            if(IsZh) ShowLog+="-> 广播服务: 初始化成功\r\n";
            else ShowLog+="-> BroadcastService: Init Ok\r\n";
            txtPrintLog.setText(ShowLog);
            // A scan that is already running is left alone, and no second dialog or timeout is
            // started.
            if (_IsScanning) return;

            if(IsZh) ShowLog+="-> 广播服务: 正在扫描周边设备....\r\n";
            else ShowLog+="-> BroadcastService: Scanning for peripheral devices ....\r\n";
            txtPrintLog.setText(ShowLog);

            // The flag is set before StartScan so that a device found right away sees a running
            // scan.
            _IsScanning = true;
            _StartScanTime = new Date();
            _BroadcastService.StartScan(); // 开始扫描

            if (_ProgressDialog != null && _ProgressDialog.isShowing()) _ProgressDialog.dismiss();

            // Cancelable dialog. Pressing back, or the timeout's cancel(), runs this listener,
            // which logs the end of the scan and calls Checker_End.
            _ProgressDialog = ProgressDialog.show(this,"",getString(R.string.lan_99),true,true,new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {

                    if(IsZh) ShowLog+="-> 广播服务: 扫描结束."+getString(R.string.lan_100)+"\r\n";
                    else ShowLog+="-> BroadcastService: Scan end."+getString(R.string.lan_100)+"\r\n";
                    txtPrintLog.setText(ShowLog);
                    Checker_End();
                }
            });

            // Scan timeout of 15 * 1000 ms. If no device was found, _IsScanning is still true, so
            // the posted runnable stops the scan and cancels the dialog, and the cancel listener
            // ends the check. Once Connect has run, the flag is false and the runnable does
            // nothing.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(15 * 1000); // 扫描 超时时间
                        // On the UI thread, so Connect cannot clear _IsScanning and show its
                        // dialog between the check and the cancel below.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (_IsScanning) {
                                    _BroadcastService.StopScan(); // 停止扫描
                                    if(_ProgressDialog != null && _ProgressDialog.isShowing()) _ProgressDialog.cancel();
                                    _IsScanning = false;
                                }
                            }
                        });
                    } catch (Exception ex) { }
                }
            }).start();

        }catch (Exception ex) {
            // Any exception during setup or the start of the scan is logged with its text and ends
            // the check.
            _IsInit = false;
            _IsScanning = false;

            if(IsZh) ShowLog+="-> 广播服务: 扫描结束.err:"+getString(R.string.lan_100)+" ex: "+ex.toString()+"\r\n";
            else ShowLog+="-> BroadcastService: Scan end.err:"+getString(R.string.lan_100)+" ex: "+ex.toString()+"\r\n";

            txtPrintLog.setText(ShowLog);
            Checker_End();
        }
    }

    /*
     * 连接设备
     * */
    protected void Connect(Device device){
        try{
            // Returns at once if a connection attempt is already under way.
            if(_IsConnecting) return;
            _BroadcastService.StopScan(); // 停止扫描
            // Clearing _IsScanning turns the pending 15 s scan timeout into a no-op, so it cannot
            // cancel the connect dialog shown below.
            _IsScanning = false;

            if(IsZh) ShowLog+="-> 广播服务: 关闭扫描\r\n";
            else ShowLog+="-> BroadcastService: Close Scan\r\n";
            txtPrintLog.setText(ShowLog);

            // Model and firmware from the advertisement pick the read and write variants later; a
            // null device keeps the current values.
            if(device != null){
                HardwareModel = device.HardwareModel;
                Firmware = device.Firmware;
            }

            _IsConnecting = true;
            _StartConnectTime = new Date();

            // Any earlier ConfigService is disposed before a new one is built for this device's
            // MAC address. It reports progress through _IConfigCallBack.
            if(_ConfigService != null) _ConfigService.Dispose();

            if(IsZh) ShowLog+="-> 配置服务: 正在连接设备...\r\n";
            else ShowLog+="-> ConfigService: Connecting the device...\r\n";
            txtPrintLog.setText(ShowLog);

            _ConfigService = new ConfigService(_BluetoothAdapter, this, device.MacAddress, AppConfig.ConnectTimeout, _IConfigCallBack);

            if (_ProgressDialog != null && _ProgressDialog.isShowing()) _ProgressDialog.dismiss();

            // cancelable is false, so the user cannot dismiss it, but the timeout's cancel() still
            // fires this listener, which logs the failure and ends the check.
            _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_101),true, false, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if(IsZh) ShowLog+="-> 配置服务: err"+getString(R.string.lan_102)+"\r\n";
                    else ShowLog+="-> ConfigService: err"+getString(R.string.lan_102)+"\r\n";
                    txtPrintLog.setText(ShowLog);
                    Checker_End();
                }
            });

            // Waits AppConfig.ConnectTimeout ms. Only ReadConfig clears _IsConnecting, after the
            // Token write succeeds, so this one timeout covers connecting, service discovery and
            // the password check together.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(AppConfig.ConnectTimeout);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (_IsConnecting) {
                                    if(_ProgressDialog != null && _ProgressDialog.isShowing()) _ProgressDialog.cancel();
                                    _IsConnecting = false;
                                }
                            }
                        });
                    } catch (Exception ex) { }
                }
            }).start();

        }catch (Exception ex){
            // Clears the flag so a later Connect is not blocked, then logs and ends the check.
            _IsConnecting = false;

            if(IsZh) ShowLog+="-> 配置服务: err" + getString(R.string.lan_102)+" "+ex.toString()+"\r\n";
            else ShowLog+="-> ConfigService: err" + getString(R.string.lan_102)+" "+ex.toString()+"\r\n";
            txtPrintLog.setText(ShowLog);
            Checker_End();
        }
    }

    /*
     * 读取 配置
     * */
    public void ReadConfig() {
        try {
            // Reached from OnWriteCallBack after the Token is accepted; a second call while a read
            // is running returns at once.
            if(_IsReading) return;

            // Clearing _IsConnecting stops the connect timeout from cancelling the read dialog.
            _IsConnecting = false;
            _IsReading = true;
            _StartReadConfigTime = new Date();

            if(IsZh) ShowLog+="-> 配置服务: 正在读取配置...\r\n";
            else ShowLog+="-> ConfigService: IsReading...\r\n";
            txtPrintLog.setText(ShowLog);

            // Model 3901 uses the BT04 read, 3C01 uses BT04B, 3A04 uses BT05B, and anything else,
            // including the default 3A01, uses BT05. The result comes back in
            // OnReadConfigCallBack.
            if (HardwareModel.equals("3901")) _ConfigService.ReadConfig_BT04(Firmware);
            else if (HardwareModel.equals("3C01")) _ConfigService.ReadConfig_BT04B(Firmware);
            else if (HardwareModel.equals("3A04")) _ConfigService.ReadConfig_BT05B(Firmware);
            else _ConfigService.ReadConfig_BT05(Firmware);

            if (_ProgressDialog != null && _ProgressDialog.isShowing()) _ProgressDialog.dismiss();

            // The user cannot cancel it; only the read timeout cancels it, which runs this
            // listener to log the failure and end the check.
            _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_103), true, false, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {

                    if(IsZh) ShowLog+="-> 配置服务: err"+getString(R.string.lan_104)+"\r\n";
                    else ShowLog+="-> ConfigService: err"+getString(R.string.lan_104)+"\r\n";

                    txtPrintLog.setText(ShowLog);
                    Checker_End();
                }
            });

            // 15 s read timeout. WriteConfig clears _IsReading, so a read that finishes in time
            // leaves this runnable with nothing to do.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(15 * 1000);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (_IsReading) {
                                    if(_ProgressDialog != null && _ProgressDialog.isShowing()) _ProgressDialog.cancel();
                                    _IsReading = false;
                                }
                            }
                        });
                    } catch (Exception ex) {  }
                }
            }).start();

        }catch (Exception ex){
            // Clears the flag so the pending read timeout does nothing, then logs and ends the
            // check.
            _IsReading = false;

            if(IsZh) ShowLog+="-> 配置服务: err:"+getString(R.string.lan_104)+" "+ex.toString()+"\r\n";
            else ShowLog+="-> ConfigService: err:"+getString(R.string.lan_104)+" "+ex.toString()+"\r\n";
            txtPrintLog.setText(ShowLog);
            Checker_End();
        }
    }

    /*
     * 写入配置
     * */
    public void WriteConfig() {
        try {
            // Reached from OnReadConfigCallBack once _Device holds the merged config; a second
            // call while a write is running returns at once.
            if(_IsWriting) return;

            // Clearing _IsReading keeps the read timeout from cancelling the write dialog. It also
            // makes OnReadConfigCallBack drop any further read results.
            _IsReading = false;
            _IsWriting = true;
            _StartWriteConfigTime = new Date();

            if(IsZh) ShowLog+="-> 配置服务: 正在写入配置...\r\n";
            else ShowLog+="-> ConfigService: IsWriting ...\r\n";
            txtPrintLog.setText(ShowLog);

            // Same model mapping as in ReadConfig. The write sends _Device, and its result arrives
            // in OnWriteConfigCallBack.
            if (HardwareModel.equals("3901")) _ConfigService.WriteConfig_BT04(_Device);
            else if (HardwareModel.equals("3C01")) _ConfigService.WriteConfig_BT04B(_Device);
            else if (HardwareModel.equals("3A04")) _ConfigService.WriteConfig_BT05B(_Device);
            else _ConfigService.WriteConfig_BT05(_Device);

            if (_ProgressDialog != null && _ProgressDialog.isShowing()) _ProgressDialog.dismiss();

            _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_110), true, false, null);

            // Write timeout of 15 s. This dialog has no cancel listener, so the timeout
            // dismisses it, clears _IsWriting and ends the check itself.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(15 * 1000);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (_IsWriting) {
                                    _ProgressDialog.dismiss();
                                    _IsWriting = false;
                                    Checker_End();
                                }
                            }
                        });
                    } catch (Exception ex) { }
                }
            }).start();

        }catch (Exception ex){
            // Clears the flag so the write timeout, if one was started, does nothing, then logs
            // and ends the check.
            _IsWriting = false;

            if(IsZh) ShowLog+="-> 配置服务: 写入配置失败！"+ex.toString()+"\r\n";
            else ShowLog+="-> ConfigService: Write configuration failure!"+ex.toString()+"\r\n";
            txtPrintLog.setText(ShowLog);
            Checker_End();
        }
    }


    /*
     * 无线广播服务 结果回调
     * */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
        // Only OnEntered does anything. Exits, updates and scan completion are ignored, because
        // the 15 s scan timeout in Scan ends a search that finds nothing.
        @Override
        public void OnExited(BLE ble) { }

        @Override
        public void OnUpdate(BLE ble) { }

        @Override
        public void OnScanComplete() { }

        /*
         * 设备进入广播范围
         * */
        @Override
        public void OnEntered(BLE ble) { // 扫描进入范围

            final Device device = new Device();
            device.fromScanData(ble);// 设置设备信息

            // Advertisements without an 8-character SN are dropped. When SN is set, only that
            // exact value passes: 12345678 matches 12345678 and nothing else.
            if (device.SN == null || device.SN.length() != 8) return;
            if (SN.equals("")) SN = device.SN;
            else if (!device.SN.equals(SN)) return;

            // The first match wins. _Device is claimed here, before posting to the UI thread, so
            // later advertisements stop at this check.
            if (_Device != null) return;
            _Device = device;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{

                        // A 3A01 with firmware below 10, for example 9, sets _IsNeedEmptyPassword.
                        // If Firmware is not an integer, the empty catch skips the log lines
                        // below, but Connect still runs because it is outside the try.
                        if (device.HardwareModel.equals("3A01") && (Integer.parseInt(device.Firmware) < 10)) _IsNeedEmptyPassword = true;

                           if(IsZh)
                           {
                               ShowLog+="-> 广播服务: 已经找到设备！耗时"+(new Date().getTime() - _StartScanTime.getTime()) +"ms\r\n";
                               ShowLog+="-> SN: " + device.SN+"\r\n";
                               ShowLog+="-> 设备型号: " + device.HardwareModel+"\r\n";
                               ShowLog+="-> 固件版本: v" + device.Firmware+"\r\n";
                               ShowLog+="-> 信号强度: " + device.RSSI+"\r\n";
                           }
                           else
                           {
                               ShowLog+="-> BroadcastService: The device has been found！Time" + (new Date().getTime() - _StartScanTime.getTime()) +"ms\r\n";
                               ShowLog+="-> SN: " + device.SN+"\r\n";
                               ShowLog+="-> HardwareModel: " + device.HardwareModel+"\r\n";
                               ShowLog+="-> Firmware: v" + device.Firmware+"\r\n";
                               ShowLog+="-> RSSI: " + device.RSSI+"\r\n";
                           }

                        txtPrintLog.setText(ShowLog);
                    }catch(Exception ex){ }
                    // Connect runs on the UI thread, so its flag and dialog changes line up with
                    // the scan timeout runnable.
                    Connect(device); // 连接设备
                }
            });
        }
    };


    /*
     * 连接设备 结果回调
     * */
    public IConfigCallBack _IConfigCallBack = new IConfigCallBack() {
        // The check moves forward through these handlers: OnServicesed sends the Token,
        // OnWriteCallBack for the Token characteristic starts ReadConfig, OnReadConfigCallBack
        // starts WriteConfig, and OnWriteConfigCallBack ends the check.
        @Override
        public void OnConnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(IsZh)
                    {
                        ShowLog+="-> 配置服务: 已连接设备！耗时 "+(new Date().getTime() - _StartConnectTime.getTime())+" ms\r\n";
                        ShowLog+="-> 配置服务: 正在获取服务、特征....\r\n";
                    }
                    else
                    {
                        ShowLog+="-> ConfigService: Connected device！Time "+(new Date().getTime() - _StartConnectTime.getTime())+" ms\r\n";
                        ShowLog+="-> ConfigService: Getting Services、Characteristic....\r\n";
                    }

                    // Stamped here so the services log line measures time from connection to
                    // discovery.
                    _StartServicesTime = new Date();
                    txtPrintLog.setText(ShowLog);
                }
            });
        }

        @Override
        public void OnDisConnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // dismiss, unlike cancel, does not run the phase dialog's cancel listener. A
                    // disconnect therefore only logs, and does not call Checker_End.
                    if (_ProgressDialog != null && _ProgressDialog.isShowing()) _ProgressDialog.dismiss();

                    if(IsZh) ShowLog+="-> 配置服务: 连接已断开！\r\n";
                    else ShowLog+="-> ConfigService: The connection has been disconnected!\r\n";
                    txtPrintLog.setText(ShowLog);
                }
            });
        }

        @Override
        public void OnServicesed(final List<BLEGattService> gattServices) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Logs each service UUID followed by its characteristic UUIDs, numbered from 1
                    // as j+1; a service with two characteristics logs (1) and (2). Both language
                    // branches build the same listing, and the empty catch swallows any failure,
                    // so the Token is then never sent.
                    try{
                        if(IsZh)
                        {
                            ShowLog+="->> 设备Services、Characteristic信息 \r\n";
                            ShowLog+="->> 总共："+gattServices.size()+"\r\n";

                            for (int i = 0; i < gattServices.size(); i++) {
                                BluetoothGattService service = gattServices.get(i).GattService;

                                String log ="->> Service UUID："+service.getUuid().toString()+" " + "\r\n";

                                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                log+="->>>> Characteristic UUID List："+"\r\n";

                                for (int j = 0; j < characteristics.size(); j++) {
                                    BluetoothGattCharacteristic characteristic = characteristics.get(j);
                                    log+="->>>> ("+(j+1)+ ")："+characteristic.getUuid() + "\r\n";
                                }
                                ShowLog +=log;
                            }
                            ShowLog+="->> 设备Services、Characteristic信息读取完毕！耗时 "+(new Date().getTime() - _StartServicesTime.getTime())+" ms\r\n";
                        }
                        else
                        {
                            ShowLog+="->> Services、Characteristic info \r\n";
                            ShowLog+="->> Size："+gattServices.size()+"\r\n";

                            for (int i = 0; i < gattServices.size(); i++) {
                                BluetoothGattService service = gattServices.get(i).GattService;

                                String log="->> Service UUID："+service.getUuid().toString()+" " + "\r\n";

                                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                log+="->>>> Characteristic UUID List："+ "\r\n";

                                for (int j = 0; j < characteristics.size(); j++) {
                                    BluetoothGattCharacteristic characteristic = characteristics.get(j);
                                    log+="->>>> ("+(j+1)+ ")："+characteristic.getUuid() + "\r\n";
                                }
                                ShowLog+=log;
                            }
                            ShowLog+="->> Services、Characteristic end! Time "+(new Date().getTime() - _StartServicesTime.getTime())+" ms\r\n";
                        }
                        txtPrintLog.setText(ShowLog);

                        // Stamped just before CheckToken so the success log measures the password
                        // round trip.
                        _StartPasswordTime = new Date();

                        // The Token must be exactly six characters. The write result comes back in
                        // OnWriteCallBack.
                        if(Token.length() == 6){
                            if(IsZh) ShowLog+="-> 配置服务: 正在写入密码("+Token+")... \r\n";
                            else ShowLog+="-> ConfigService: Writing password("+Token+") ... \r\n";
                            _ConfigService.CheckToken(Token);
                        }else{
                            if(IsZh) ShowLog+="-> 配置服务: 密码长度错误... \r\n";
                            else ShowLog+="-> ConfigService: Password length is error ... \r\n";

                            Checker_End();
                        }
                        txtPrintLog.setText(ShowLog);
                    }catch(Exception ex){ }
                }
            });
        }

        // Only writes to the Token characteristic are handled. UUIDs are compared as lowercase
        // strings, so letter case in the text form does not matter; results for other
        // characteristics are ignored.
        @Override
        public void OnWriteCallBack(UUID uuid, final boolean success) {

            // 写入密码
            if (uuid.toString().toLowerCase().equals(new CharacteristicHandle().GetCharacteristicUUID(CharacteristicType.Token).toString().toLowerCase())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Once WriteConfig has started, late Token write results are ignored,
                            // so they cannot start a second read.
                            if (_IsWriting) return;
                            if (success) {
                                if(IsZh)
                                {
                                    ShowLog+="-> 配置服务: 密码验证成功！耗时："+(new Date().getTime() - _StartPasswordTime.getTime()) +"ms \r\n";
                                }
                                else
                                {
                                    ShowLog+="-> ConfigService: Password is ok! Time: "+(new Date().getTime() - _StartPasswordTime.getTime()) +"ms \r\n";
                                }
                                txtPrintLog.setText(ShowLog);
                                // The read only starts after the device confirms the Token write.
                                ReadConfig(); // 密码验证成功，读取配置
                            }else {

                                if(IsZh)
                                {
                                    ShowLog+="-> 配置服务: 密码错误！耗时："+(new Date().getTime() - _StartServicesTime.getTime()) +"ms \r\n";
                                }
                                else
                                {
                                    ShowLog+="-> ConfigService: Password is error! Time: "+(new Date().getTime() - _StartServicesTime.getTime()) +"ms \r\n";
                                }

                                txtPrintLog.setText(ShowLog);
                                // A rejected password ends the check without a retry.
                                Checker_End();
                            }
                        } catch (Exception ex) { }
                    }
                });
            }
        }

        @Override
        public void OnReadCallBack(UUID uuid, byte[] sValue) { }

        @Override
        public void OnReadConfigCallBack(final boolean success, final HashMap<String, byte[]> configMap) {
            // Results that arrive after the read timeout, or after WriteConfig has cleared
            // _IsReading, are dropped before posting to the UI thread.
            if(!_IsReading) return;


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        if(IsZh)
                        {
                            ShowLog+="-> 配置服务: 读取配置成功！(size:"+configMap.size()+") 耗时："+(new Date().getTime() - _StartReadConfigTime.getTime())+"ms \r\n";
                        }
                        else
                        {
                            ShowLog+="-> ConfigService: Read configuration success!(size:"+configMap.size()+") Time: "+(new Date().getTime() - _StartReadConfigTime.getTime())+"ms \r\n";
                        }

                        txtPrintLog.setText(ShowLog);

                        // GetCofing turns the raw characteristic map into a Device. Only the
                        // config fields are copied onto _Device, so the SN, model and firmware
                        // from the scan stay as they were, and Token is set to the one that was
                        // just accepted.
                        Device device= _ConfigService.GetCofing(configMap);

                        _Device.Token = Token;
                        _Device.Interval = device.Interval;
                        _Device.TransmitPower = device.TransmitPower;
                        _Device.SamplingInterval = device.SamplingInterval;
                        _Device.SaveInterval = device.SaveInterval;
                        _Device.SaveInterval2 = device.SaveInterval2;
                        _Device.IsSaveOverwrite = device.IsSaveOverwrite;
                        _Device.SavaCount = device.SavaCount;

                        _Device.LT = device.LT;
                        _Device.HT = device.HT;
                        // TripStatus is normalised: 1 stays 1, and any other value, such as 2, is
                        // written back as 0.
                        if (device.TripStatus == 1) _Device.TripStatus = 1;
                        else _Device.TripStatus = 0;

                        _Device.LDOVoltage = device.LDOVoltage;
                        _Device.LDOTemp = device.LDOTemp;

                        _Device.Name = device.Name;
                        _Device.Notes = device.Notes;
                        _Device.Description = device.Description;



                        // The read values are written straight back to the same device, using the
                        // same model mapping as the read.
                        WriteConfig(); // 写入配置

                    } else {


                        // A failed read ends the check without a write.
                        if(IsZh)
                        {
                            ShowLog+="-> 配置服务: 读取配置失败！耗时："+(new Date().getTime() - _StartReadConfigTime.getTime())+"ms \r\n";
                        }
                        else
                        {
                            ShowLog+="-> ConfigService: Read configuration failure! Time: "+(new Date().getTime() - _StartReadConfigTime.getTime())+"ms \r\n";
                        }
                        txtPrintLog.setText(ShowLog);

                        Checker_End();
                    }
                }
            });
        }

        @Override
        public void OnWriteConfigCallBack(final boolean success) {
            // Results that arrive after the write timeout has cleared _IsWriting are dropped.
            if(!_IsWriting) return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (success) {

                        if(IsZh)
                        {
                            ShowLog+="-> 配置服务: 写入配置成功！耗时："+(new Date().getTime() - _StartWriteConfigTime.getTime()) +"ms \r\n";
                        }
                        else
                        {
                            ShowLog+="-> ConfigService: Write configuration success! Time: "+(new Date().getTime() - _StartWriteConfigTime.getTime()) +"ms \r\n";
                        }

                        txtPrintLog.setText(ShowLog);
                    } else {

                        if(IsZh)
                        {
                            ShowLog+="-> 配置服务: 写入配置失败！耗时："+(new Date().getTime() - _StartWriteConfigTime.getTime()) +"ms \r\n";
                        }
                        else
                        {
                            ShowLog+="-> ConfigService: Write configuration failure! Time: "+(new Date().getTime() - _StartWriteConfigTime.getTime()) +"ms \r\n";
                        }

                        txtPrintLog.setText(ShowLog);
                    }
                    // The check ends here whether the write succeeded or failed, with no retry.
                    Checker_End();
                }
            });
        }

        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] sValue) { }
    };



    @Override
    protected void onDestroy() {
        // Releases the same resources as Checker_End in case the activity closes mid-check.
        // Exceptions are swallowed so super.onDestroy still runs.
        try {
            if(_ProgressDialog != null && _ProgressDialog.isShowing()) _ProgressDialog.dismiss();

            if(_BroadcastService != null) _BroadcastService.StopScan();

            if(_ConfigService != null) _ConfigService.Dispose();
        }catch(Exception ex) { }

        super.onDestroy();
    }
}

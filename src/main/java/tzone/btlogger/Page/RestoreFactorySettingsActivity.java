/*
 * Finds one nearby logger from a fixed set of serial numbers, shows its model and serial, and on
 * the user's tap restores its factory configuration over Bluetooth. Control runs from Scan into
 * the scan callback, which stores the first match in _Device and calls ShowInfo; the submit button
 * then calls Connect, and its ConfigService reports back through _IConfigCallBack. Once services
 * are discovered a token check is written, a successful token write triggers WriteConfig three
 * seconds later, and the write result is shown in a dialog. Boolean flags are shared between
 * callbacks, worker threads and the UI thread; they keep each stage from running twice and tell
 * the timeout threads whether their stage has finished.
 */
package tzone.btlogger.Page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import tzone.btlogger.R;

/**
 * Scan and Connect share the one _ProgressDialog field, and each dismisses whatever dialog is
 * showing before it opens its own.
 */
public class RestoreFactorySettingsActivity extends Activity {
    private Button btnSubmit;
    private ImageView btnBack;
    private TextView txtMode;
    private TextView txtSN;
    private ImageView imageView;


    private ProgressDialog _ProgressDialog;
    private Dialog _AlertDialog;
    /**
     * Holds the first accepted scan result; once it is set, OnEntered ignores every later
     * advertisement, and the submit button does nothing while it is null.
     */
    private Device _Device = null;
    private boolean _IsInit = false;
    /**
     * Set by Scan and cleared when a match is found or the 15-second timer runs out; the timer
     * only cancels the dialog while this is still true.
     */
    private boolean _IsScanning=false;
    /**
     * Guards Connect against a second attempt; WriteConfig clears it so that the connect timeout
     * thread leaves the dialog alone once configuration has begun.
     */
    private boolean _IsConnecting = false;
    /**
     * True from WriteConfig until OnWriteConfigCallBack reports the result, so only one write is
     * pending and its result is handled once.
     */
    private boolean _IsConfig=false;
    /**
     * Reset by Connect and set after the token write succeeds; OnWriteConfigCallBack ignores any
     * result until it is true.
     */
    private boolean _IsVerifyPassword=false;

    private BluetoothAdapter _BluetoothAdapter;
    private ConfigService _ConfigService;
    private BroadcastService _BroadcastService;

    /***
     * 蓝牙扫描接口
     */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack =new ILocalBluetoothCallBack(){

        @Override
        public void OnEntered(BLE ble){
            // Only the first qualifying advertisement is taken; later ones return at once.
            if(_Device==null){
                Device device=new Device();
                // Advertisements that cannot be parsed into a Device are skipped.
                if(!device.fromScanData(ble)){
                    return;
                }
                if(device.SN!=null&&device.SN.length()>0){
                    // The signal must be stronger than -70: for example -65 passes and -75 is
                    // dropped, so the device has to be close by.
                    if(device.RSSI>-70){
                        // Only serial numbers in this fixed set are accepted; any other device is
                        // ignored even when it is close.
                        if(device.SN.equals("13180438")||device.SN.equals("11182447")||device.SN.equals("11182430")||device.SN.equals("11191161")||device.SN.equals("11191168")||device.SN.equals("11191104")||device.SN.equals("13181353")){
                            _Device=device;
                            // Stopping the scan, closing the dialog and filling the views are
                            // posted to the UI thread because ShowInfo changes views.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run(){
                                    _BroadcastService.StopScan();//退出扫描
                                    // Clearing the flag keeps the 15-second timer in Scan from
                                    // acting later.
                                    _IsScanning=false;//设置扫描状态
                                    if (_ProgressDialog != null && _ProgressDialog.isShowing()){
                                        _ProgressDialog.dismiss();//关闭窗口
                                    }
                                    ShowInfo(device);
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void OnUpdate(BLE ble){
        }

        @Override
        public void OnExited(BLE ble){
        }

        @Override
        public void OnScanComplete(){
        }

    };
    /*
     * 配置操作接口
     */
    public IConfigCallBack _IConfigCallBack=new IConfigCallBack() {
        @Override
        public void OnConnected(){
            // The submit button is usable only while the link is up; OnDisConnected disables it
            // again.
            runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    btnSubmit.setEnabled(true);//启动按钮事件
                }
            });
        }
        @Override
        public void OnDisConnected(){
            runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    btnSubmit.setEnabled(false);//禁用按钮事件
                }
            });
        }
        @Override
        public void OnServicesed(final List<BLEGattService> bleGattServices){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // The token check runs once services are discovered; its write result
                        // arrives in OnWriteCallBack, which starts the configuration step.
                        _ConfigService.CheckToken("999123");
                    }catch (Exception exception)
                    {
                        Log.e("RestoreFactory",exception.toString());
                    }
                }
            });
        }
        @Override
        public void OnWriteCallBack(UUID uuid, boolean isSuccess){
            // Only writes to the token characteristic matter here; both UUIDs are compared as
            // lower-case strings, so letter case cannot cause a mismatch.
            if(uuid.toString().toLowerCase().equals(new CharacteristicHandle().GetCharacteristicUUID(CharacteristicType.Token).toString().toLowerCase())){
                if(isSuccess){
                    try {
                        // A worker thread does the three-second wait so the callback returns at
                        // once, then hands WriteConfig to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(3 * 1000);//延时3秒
                                    // The flag lets repeated token-write successes start
                                    // WriteConfig only once per connection, because only Connect
                                    // resets it.
                                    if(_IsVerifyPassword==false){
                                        _IsVerifyPassword=true;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                WriteConfig();
                                            }
                                        });
                                    }
                                } catch (InterruptedException e) {
                                }
                            }
                        }).start();
                    } catch (Exception exception) {
                        Log.e("RestoreFactory",exception.toString());
                    }
                }
            }
        }
        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] bytes){

        }
        @Override
        public void OnReadCallBack(UUID uuid, final byte[] bytes){

        }
        @Override
        public void OnWriteConfigCallBack(final boolean isSuccess){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Write results that arrive before the token step has succeeded are
                        // ignored.
                        if (_IsVerifyPassword == false)
                            return;
                        // _IsConfig is cleared here, which lets WriteConfig run again on a later
                        // attempt.
                        if (_IsConfig) {
                            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                                _ProgressDialog.dismiss();
                            }
                            _IsConfig = false;
                            if (isSuccess) {
                                _AlertDialog = new AlertDialog.Builder(RestoreFactorySettingsActivity.this)
                                        .setTitle(getString(R.string.lan_2))
                                        .setMessage(getString(R.string.lan_172))
                                        .setPositiveButton(getString(R.string.lan_79), null).show();
                                // After a success the button is disabled and relabelled; only a
                                // later OnConnected enables it again.
                                btnSubmit.setEnabled(false);
                                btnSubmit.setText(R.string.lan_152);

                            } else {
                                _AlertDialog = new AlertDialog.Builder(RestoreFactorySettingsActivity.this)
                                        .setTitle(getString(R.string.lan_2))
                                        .setMessage(getString(R.string.lan_173))
                                        .setPositiveButton(getString(R.string.lan_79), null).show();
                            }
                        }
                    }catch (Exception exception)
                    {
                        Log.e("RestoreFactory",exception.toString());
                    }
                }
            });
        }
        @Override
        public void OnReadConfigCallBack(boolean isSuccess, HashMap<String, byte[]> bytes){
        }
    };

    /**
     * Scanning starts as soon as the page opens; the submit button has nothing to act on until
     * OnEntered accepts a device.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//除去标题
        this.setContentView(R.layout.activity_restore_factory_settings);

        btnBack=(ImageView)findViewById(R.id.btnBack);
        txtMode=(TextView)findViewById(R.id.txtMode);
        imageView=(ImageView)findViewById(R.id.imageView);
        txtSN=(TextView)findViewById(R.id.txtSN);
        btnSubmit=(Button)findViewById(R.id.btnSubmit);

        /***
         * 返回
         */
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();//转换到上一级页面
            }
        });

        /***
         * 连接设备
         */
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Tapping before a device is found does nothing.
                if(_Device!=null){
                    Connect(_Device);
                }
            }
        });

        Scan();
    }

    //region 扫描
    protected void Scan(){
        try{
            // The service object is reused across calls, but Init runs again on every call with
            // the current adapter.
            if(_BroadcastService==null){
                _BroadcastService=new BroadcastService();//创建服务
            }

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);//创建服务
            _BluetoothAdapter=bluetoothManager.getAdapter();//获取蓝牙适配器

            // If Init fails, a toast is shown and the page stays open without scanning.
            if(!_BroadcastService.Init(_BluetoothAdapter, _LocalBluetoothCallBack)){
                _IsInit = false;
                Toast.makeText(this, getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
                return;
            }
            _IsInit = true;//初始化成功

            // A second call while a scan is running only repeats Init and then returns.
            if(_IsScanning)//判断是否正在扫描中
            {
                return;
            }
            _IsScanning=true;//设置扫描状态
            _BroadcastService.StartScan();//开启扫描

            if(_ProgressDialog!=null&&_ProgressDialog.isShowing()){
                _ProgressDialog.dismiss();
            }
            // The dialog can be cancelled; cancelling it, whether by the user or by the timer
            // below, shows a toast and closes the page.
            _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_170), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Toast.makeText(RestoreFactorySettingsActivity.this, getString(R.string.lan_100), Toast.LENGTH_SHORT).show();
                            finish();//转换到上一级页面
                        }
                    });

            // After 15 seconds with no match the scan stops and the dialog is cancelled, and its
            // cancel listener then closes the page; if a device was found, _IsScanning is already
            // false and nothing happens.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(15000);//等待执行线程
                        if(_IsScanning){
                            _BroadcastService.StopScan();//停止扫描
                            if(_ProgressDialog!=null&&_ProgressDialog.isShowing())
                            {
                                _ProgressDialog.cancel();//关闭窗口
                            }
                            _IsScanning=false;
                        }
                    }catch(Exception exception){
                    }
                }
            }).start();
        }catch (Exception ex){
            // Any exception resets both flags, is reported in a toast, and closes the page.
            _IsInit = false;
            _IsScanning=false;
            Toast.makeText(this,getString(R.string.lan_100)+ " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
            finish();//转换到上一级页面
        }
    }
    //endregion

    //region 连接
    protected void Connect(Device device){
        try {
            // Repeated taps while a connection is pending are ignored.
            if(_IsConnecting){
                return;
            }
            _IsConnecting=true;//设置连接状态
            // Cleared so that this connection must pass the token step again before any write
            // result is accepted.
            _IsVerifyPassword=false;
            if(_ConfigService!=null){
                // An earlier ConfigService is disposed before it is replaced.
                _ConfigService.Dispose();//注销服务链接
            }
            // Connects to the scanned MAC address using the shared timeout and reports to
            // _IConfigCallBack.
            _ConfigService=new ConfigService(_BluetoothAdapter,this,device.MacAddress, AppConfig.ConnectTimeout,_IConfigCallBack);

            if(_ProgressDialog!=null&&_ProgressDialog.isShowing()){
                _ProgressDialog.dismiss();
            }
            _ProgressDialog = ProgressDialog.show(this, "",  getString(R.string.lan_171), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Toast.makeText(RestoreFactorySettingsActivity.this, getString(R.string.lan_102), Toast.LENGTH_SHORT).show();
                            finish();//转换到上一级页面
                        }
                    });

            // When AppConfig.ConnectTimeout has passed and _IsConnecting is still true, the dialog
            // is cancelled and its listener shows a toast and closes the page; WriteConfig clears
            // the flag, so this does not happen once configuration starts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(AppConfig.ConnectTimeout);//等待执行线程
                        if(_IsConnecting){//判断是否仍在连接中
                            if(_ProgressDialog!=null&&_ProgressDialog.isShowing()){
                                _ProgressDialog.cancel();//关闭窗口
                            }
                            _IsConnecting=false;//设置连接状态
                        }
                    }catch (Exception exception) {
                        Log.e("RestoreFactory",exception.toString());
                    }
                }
            }).start();

        }catch (Exception ex){
            _IsConnecting=false;//设置连接状态
            Toast.makeText(this, getString(R.string.lan_102)+ " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
            finish();//转换到上一级页面
        }
    }
    //endregion

    //region 写配置
    protected void WriteConfig(){
        try {
            // Returns while an earlier write is still waiting for its result.
            if(_IsConfig){
                return;
            }
            _IsConfig=true;
            // Clearing _IsConnecting here stops the connect timeout thread from cancelling the
            // dialog and closing the page.
            _IsConnecting=false;

            // These fields of the scanned Device are overwritten with the restore values before
            // the whole object is written back.
            _Device.Token="000000";
            _Device.Interval=2000;
            _Device.TransmitPower=-4;
            _Device.SamplingInterval=60;

            // The hardware model string picks the writer; any model not listed here, including the
            // two that ShowInfo labels BT05, uses WriteConfig_BT05.
            if(_Device.HardwareModel.equals("3901")){
                _ConfigService.WriteConfig_BT04(_Device);
            }else if(_Device.HardwareModel.equals("3C01")){
                _ConfigService.WriteConfig_BT04B(_Device);
            }else if(_Device.HardwareModel.equals("3A04")){
                _ConfigService.WriteConfig_BT05B(_Device);
            }else{
                _ConfigService.WriteConfig_BT05(_Device);
            }
        }catch (Exception exception)
        {
            Log.e("RestoreFactory",exception.toString());
        }
    }
    //endregion

    //region ShowInfo(显示扫描到的信息)
    public void ShowInfo(Device device){
        try {
            // Models 3A01 and 3A06 are shown as BT05, and any unlisted model falls back to the
            // BT04 label and image.
            if (device.HardwareModel.equals("3A01")||device.HardwareModel.equals("3A06")) {
                txtMode.setText("BT05");
                imageView.setBackgroundResource(R.mipmap.bt05);
            } else if (device.HardwareModel.equals("3C01")) {
                txtMode.setText("BT04B");
                imageView.setBackgroundResource(R.mipmap.bt04);
            } else if (device.HardwareModel.equals("3A04")) {
                txtMode.setText("BT05B");
                imageView.setBackgroundResource(R.mipmap.bt05);
            } else {
                txtMode.setText("BT04");
                imageView.setBackgroundResource(R.mipmap.bt04);
            }
            txtSN.setText(device.SN);
        }catch(Exception exception){
            Log.e("RestoreFactory",exception.toString());
        }
    }
    //endregion

    @Override
    protected void onDestroy() {
        // Failures during cleanup are only logged, so super.onDestroy always runs.
        try {
            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();//关闭窗口
            }
            if(_BroadcastService!=null)
                _BroadcastService.StopScan();//停止扫描
            if(_ConfigService!=null){
                _ConfigService.Dispose();
            }
        }catch(Exception exception)
        {
            Log.e("RestoreFactory",exception.toString());
        }
        super.onDestroy();
    }
}

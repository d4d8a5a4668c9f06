/*
 * Shows live readings for the device whose SN matches the "SN" extra, using scan data only and
 * never opening a connection. Scan initialises BroadcastService with _LocalBluetoothCallBack,
 * starts one scan, shows a cancelable progress dialog and starts a 15-second timeout thread. The
 * callback parses each scan result into a Device, drops any whose SN differs, and posts ShowConfig
 * to the UI thread. ShowConfig dismisses the dialog, sets _IsAllowScan and fills the labels. From
 * then on, the timer that AutoScan starts in onResume calls StartScan every 500 ms while _IsInit
 * and _IsAllowScan are both true, until onDestroy cancels it and stops scanning.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.ILocalBluetoothCallBack;
import com.OBVANIA.Bluetooth.Temperature.BroadcastService;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;
import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.OBVANIA.Bluetooth.Utils.StringUtil;
import com.OBVANIA.Bluetooth.Utils.TemperatureUnitUtil;

import java.util.Timer;
import java.util.TimerTask;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

public class DeviceNoConnectActivity extends Activity{
    /**
     * Filled from the "SN" extra in onCreate; each scan result is kept only when its SN equals
     * this value, and Scan closes the screen if it is null or empty.
     */
    private String SN="";
    /**
     * Never read.
     */
    private String Token="000000";

    private TextView labDeviceName2;
    private TextView labbattery;
    private TextView labRealtimeTemperature2;
    private TextView labRealtimeHumidity2;
    private TextView labRealtimeTime;
    private ImageView btnBack;

    /**
     * True only after BroadcastService.Init has succeeded; the AutoScan timer task will not call
     * StartScan until it is set.
     */
    private boolean _IsInit=false;

    /**
     * _IsScanning blocks a second Scan call from starting a second scan and timeout thread.
     * _IsAllowScan stays false until the first matching device is shown; it both cancels the
     * 15-second timeout and enables the repeating AutoScan.
     */
    private boolean
            _IsScanning=false,
            _IsAllowScan=false
    ;
    private BluetoothAdapter _BluetoothAdapter;
    private BroadcastService _BroadcastService;
    private ProgressDialog _ProgressDialog;
    private Dialog _AlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_no_connect);

        btnBack=(ImageView)findViewById(R.id.btnBack);
        labDeviceName2=(TextView)findViewById(R.id.labDeviceName2);
        labbattery=(TextView)findViewById(R.id.labbattery);
        labRealtimeTemperature2=(TextView)findViewById(R.id.labRealtimeTemperature2);
        labRealtimeHumidity2=(TextView)findViewById(R.id.labRealtimeHumidity2);
        labRealtimeTime=(TextView)findViewById(R.id.labRealtimeTime);

        try {
            // If the intent has no extras, the call throws and the screen closes with a toast. A
            // missing key instead leaves SN null, and Scan then closes the screen.
            SN=this.getIntent().getExtras().getString("SN");
        }catch (Exception ex)
        {
            Toast.makeText(this, getString(R.string.lan_96), Toast.LENGTH_SHORT
            ).show();
            this.finish();
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceNoConnectActivity.this.finish();
            }
        });

        // Runs even after finish() in the catch above; Scan then returns at its empty-SN check.
        Scan();
    }



    /**
     * Init must succeed before StartScan. Any exception resets both flags, shows a toast and
     * closes the screen.
     */
    protected void Scan(){
        try{
            if(SN==null||SN.equals("")){
                this.finish();
                return;
            }
            if(_BroadcastService==null){
                _BroadcastService=new BroadcastService();
            }
            //初始化
            _BluetoothAdapter= ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            //Init
            if(!_BroadcastService.Init(_BluetoothAdapter,_LocalBluetoothCallBack)){
                _IsInit=false;
                Toast.makeText(DeviceNoConnectActivity.this, getString(R.string.lan_7), Toast.LENGTH_SHORT
                ).show();
                return;
            }else{
                _IsInit=true;
            }
            //Start scan device
            if(_IsScanning){
                return;
            }
            _IsScanning=true;
            _BroadcastService.StartScan();
            //Show progress dialog
            if(_ProgressDialog!=null&&_ProgressDialog.isShowing()){
                _ProgressDialog.dismiss();
            }
            _ProgressDialog=new ProgressDialog(DeviceNoConnectActivity.this);
            // Indeterminate and cancelable. Pressing back runs the cancel listener, which shows a
            // toast and closes the screen.
            _ProgressDialog=ProgressDialog.show(DeviceNoConnectActivity.this,  "",getString(R.string.lan_99), true, true, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Toast.makeText(DeviceNoConnectActivity.this, getString(R.string.lan_100), Toast.LENGTH_SHORT
                    ).show();
                    DeviceNoConnectActivity.this.finish();
                }
            });
            //15秒后关闭扫描
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(15000);
                        // Skipped once ShowConfig has set _IsAllowScan, so a device found in time
                        // keeps the screen open. Checked on the UI thread, after any ShowConfig
                        // already posted.
                        DeviceNoConnectActivity.this.runOnUiThread(new Runnable() { public void run() {
                        if(_IsScanning==true&&!_IsAllowScan){
                            _BroadcastService.StopScan();
                            // cancel fires the OnCancelListener above (toast and finish).
                            _ProgressDialog.cancel();
                            _IsScanning=false;
                        }
                        }});
                    }catch (Exception ex){
                    }
                }
            }).start();

        }
        catch (Exception ex){
            _IsInit=false;
            _IsScanning=false;
            Toast.makeText(DeviceNoConnectActivity.this, getString(R.string.lan_100)+" ex:"+ex.toString(), Toast.LENGTH_SHORT
            ).show();
            DeviceNoConnectActivity.this.finish();
        }
    }

    private Timer _Timer;
    /**
     * Cancels any earlier timer first, so calling this from each onResume never leaves two timers
     * running. The first run is after 1000 ms and later runs come every 500 ms. Each run does
     * nothing until Scan's Init has succeeded and ShowConfig has shown a device.
     */
    protected void AutoScan(){
        try{
            if(_Timer!=null){
                _Timer.cancel();
            }
            _Timer=new Timer();
            TimerTask task=new TimerTask() {
                @Override
                public void run() {
                    try{
                        synchronized (this) {
                            if(_IsInit&&_IsAllowScan){
                                _BroadcastService.StartScan();
                            }
                        }
                    }catch (Exception ex){
                    }
                }
            };
            _Timer.schedule(task,1000,500);
        }
        catch (Exception ex){
            Log.e("DeviceActivity","AutoScan:"+ex.toString());
        }
    }



    /**
     * OnEntered and OnUpdate filter the same way: results that fail to parse, or whose SN is null
     * or different, are dropped. Matches are posted to the UI thread because ShowConfig changes
     * views. Exits and scan completion are ignored.
     */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack =new ILocalBluetoothCallBack() {
        @Override
        public void OnEntered(BLE ble) {
            final Device device=new Device();
            if(!device.fromScanData(ble)){
                return;
            }
            if(device.SN==null||!device.SN.equals(SN)){
                return;
            }
            DeviceNoConnectActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowConfig(device);
                }
            });
        }

        @Override
        public void OnUpdate(BLE ble) {
            final Device device=new Device();
            if(!device.fromScanData(ble)){
                return;
            }
            if(device.SN==null||!device.SN.equals(SN)){
                return;
            }
            DeviceNoConnectActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowConfig(device);
                }
            });
        }

        @Override
        public void OnExited(BLE ble) {

        }

        @Override
        public void OnScanComplete() {

        }
    };


    /**
     * Uses dismiss, not cancel, on the progress dialog, so its cancel listener does not run and
     * the screen stays open. _IsAllowScan is set before the null check, so even a null device
     * stops the timeout and enables auto-scan.
     */
    protected void ShowConfig(Device device){
        try{
            if(_ProgressDialog!=null&&_ProgressDialog.isShowing()){
                _ProgressDialog.dismiss();
            }
            _IsAllowScan=true;
            if(device==null){
                return;
            }

            // By default the title is the SN in parentheses. Known model codes add a prefix: for
            // example "3A06" gives "BT05(" + SN + ")". Any other code keeps the plain form.
            labDeviceName2.setText("("+device.SN+")");
            if(device.HardwareModel!=null&&!device.HardwareModel.equals("")){
                if(device.HardwareModel.equals("3901")){
                    labDeviceName2.setText("BT04"+"("+device.SN+")");
                }else if(device.HardwareModel.equals("3C01")){
                    labDeviceName2.setText("BT04B"+"("+device.SN+")");
                }else if(device.HardwareModel.equals("3A01")||device.HardwareModel.equals("3A06")){
                    labDeviceName2.setText("BT05"+"("+device.SN+")");
                }else if(device.HardwareModel.equals("3A04")){
                    labDeviceName2.setText("BT05B"+"("+device.SN+")");
                }
            }

            // For battery, temperature and humidity, a value of -1000 leaves that label unchanged,
            // so it keeps the reading from an earlier update.
            if(device.Battery!=-1000){
                labbattery.setText(getString(R.string.lan_45)+" "+device.Battery+"%");
            }
            if(device.Temperature!=-1000){
                TemperatureUnitUtil unitUtil=new TemperatureUnitUtil(device.Temperature);
                // Converted to the unit chosen in AppConfig.TemperatureUnit.
                labRealtimeTemperature2.setText(unitUtil.GetStringTemperature(AppConfig.TemperatureUnit));
            }
            if(device.Humidity!=-1000){
                labRealtimeHumidity2.setText(StringUtil.ToString(device.Humidity,1)+"%");
            }
            if(device.LastScanTime!=null){
                labRealtimeTime.setText(DateUtil.ToString(device.LastScanTime,"yyyy-MM-dd HH:mm:ss"));
            }

            // "40" and "C0" turn the temperature red, "80" leaves the current colour unchanged,
            // and any other code resets it to black.
            if(device.AlarmType.equals("80")||device.AlarmType.equals("40")||device.AlarmType.equals("C0")){
                if(device.AlarmType.equals("40")||device.AlarmType.equals("C0")){
                    labRealtimeTemperature2.setTextColor(Color.RED);
                }
            }else {
                //温度颜色
                labRealtimeTemperature2.setTextColor(Color.BLACK);
            }
        }
        catch (Exception ex){
            // Any failure while filling the labels shows a toast with the exception text and
            // closes the screen.
            Toast.makeText(DeviceNoConnectActivity.this, getString(R.string.lan_105)+" ex:"+ex.toString(), Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AutoScan();
    }

    @Override
    protected void onDestroy() {
        try{
            // Exceptions here are swallowed, so super.onDestroy always runs.
            _Timer.cancel();
            if(_BroadcastService!=null){
                _BroadcastService.StopScan();
            }
        }
        catch (Exception ex){

        }
        super.onDestroy();
    }
}

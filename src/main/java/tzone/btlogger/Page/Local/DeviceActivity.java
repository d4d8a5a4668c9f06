/*
 * Opens one BLE temperature logger, picked by the "SN" extra, and shows its settings and live
 * readings. onCreate either asks for a token or goes straight to Scan. The first advert whose
 * serial matches goes through OnEntered to Connect. The GATT service callback then either checks a
 * token, whose result comes back in OnWriteCallBack, or calls ReadConfig. A successful read
 * reaches ShowConfig(device, false), which drops the connection, starts the AutoScan timer and
 * sets _IsAllowScan, so later matching adverts refresh the screen through OnUpdate. The
 * _IsScanning, _IsConnecting and _IsReading flags stop each phase from re-entering, and each is
 * also cleared by its own timeout thread.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.BLEGattService;
import com.OBVANIA.Bluetooth.IConfigCallBack;
import com.OBVANIA.Bluetooth.ILocalBluetoothCallBack;
import com.OBVANIA.Bluetooth.Temperature.BroadcastService;
import com.OBVANIA.Bluetooth.Temperature.ConfigService;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicHandle;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicType;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;
import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.OBVANIA.Bluetooth.Utils.StringUtil;
import com.OBVANIA.Bluetooth.Utils.TemperatureUnitUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

/**
 * Bluetooth callbacks post their screen work through runOnUiThread, while the timeout threads and
 * the timer task read and write the state fields directly.
 */
public class DeviceActivity extends Activity {

    //定义控件
    private ImageView btnBack;
    private TextView labDeviceName2;
    private LinearLayout layoutFirmwareVersion;
    private TextView labFirmwareVersion2;
    private TextView labTempMax2;
    private TextView labTempMin2;
    private TextView labSaveCount2;
    private TextView labbattery;
    private TextView labRealtimeTemperature2;
    private TextView labRealtimeHumidity2;
    private TextView labRealtimeTime;
    private TextView labRevTotal2;
    /**
     * Shown only when reading the typed token throws; scanning still goes on afterwards.
     */
    private Dialog _AlertDialog;

    //用于启动服务
    private BluetoothAdapter _BluetoothAdapter;

    //用于广播接收
    private BroadcastService _BroadcastService;

    //读写设备传递的参数
    private ConfigService _ConfigService;

    /**
     * Only one progress dialog is kept at a time. Each phase dismisses the previous one before
     * showing its own. A timeout thread calls cancel(), which runs the dialog's cancel listener,
     * so a timeout shows a toast and closes the page.
     */
    private ProgressDialog _ProgressDialog;
    private Timer _Timer;

    //页面传递的参数
    private String SN = "";
    /**
     * Last advert-parsed device whose serial matched, stored by OnEntered.
     */
    private Device _Device = null;
    /**
     * Pre-filled in the token dialog and sent by CheckToken when token entry is on.
     */
    private String Token = "000000";
    /**
     * Chooses which ReadConfig_ variant runs; Connect overwrites it with the advert's model, so
     * this default holds only if Connect never ran.
     */
    private String HardwareModel = "3A01";
    private String Firmware = "";
    /**
     * -1000 marks a limit not yet read; both are set together in ShowConfig and then used to
     * colour later temperature refreshes red.
     */
    private double LT = -1000;
    private double HT = -1000;
    /**
     * Start of the window used to count expected adverts; reset when the config read completes.
     */
    private Date FirstScanTime = new Date();//首次扫描的时间
    /**
     * The advert interval in ms, from the settings read; the loss percentage's expected count is
     * counted at it.
     */
    private int BroadcastInterval = 2000;//默认2s广播一次
    /**
     * Raised in OnUpdate for every matching advert and reset to 0 in ShowConfig after the config
     * read, so only adverts after the read are counted.
     */
    private int ScanRevCount = 0;//扫描接收次数

    //用于状态的标识
    private boolean _IsInit = false;//是否进行了初始化
    /**
     * Set in OnEntered for model "3A01" whose firmware parses to a number below 10; OnServicesed
     * then tries token "000000" first.
     */
    private boolean _IsNeedEmptyPassword = false;//是否需要清空密码

    /**
     * Cleared by Connect or by the 15 s scan timeout.
     */
    private boolean _IsScanning = false;
    /**
     * Cleared by ReadConfig or by the connect timeout.
     */
    private boolean _IsConnecting = false;
    /**
     * Cleared by ShowConfig after the read or by the 15 s read timeout.
     */
    private boolean _IsReading = false;
    /**
     * False until the config is read. It decides whether adverts trigger a connect (OnEntered) or
     * a screen refresh (OnUpdate).
     */
    private boolean _IsAllowScan = false;

    /**
     * Time of the last advert-driven refresh, so OnUpdate refreshes at most about once per second.
     */
    public Date RefreshTime = new Date();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView for the no-title feature to apply.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device);

        //获取控件
        btnBack = (ImageView) findViewById(R.id.btnBack);
        labDeviceName2 = (TextView) findViewById(R.id.labDeviceName2);
        layoutFirmwareVersion = (LinearLayout) findViewById(R.id.layoutFirmwareVersion);
        labFirmwareVersion2 = (TextView) findViewById(R.id.labFirmwareVersion2);
        labTempMax2 = (TextView) findViewById(R.id.labTempMax2);
        labTempMin2 = (TextView) findViewById(R.id.labTempMin2);
        labSaveCount2 = (TextView) findViewById(R.id.labSaveCount2);
        labbattery = (TextView) findViewById(R.id.labbattery);
        labRealtimeTemperature2 = (TextView) findViewById(R.id.labRealtimeTemperature2);
        labRealtimeHumidity2 = (TextView) findViewById(R.id.labRealtimeHumidity2);
        labRealtimeTime = (TextView) findViewById(R.id.labRealtimeTime);
        labRevTotal2 = (TextView) findViewById(R.id.labRevTotal2);

        //sn
        try {
            // A missing extras bundle or a null "SN" throws here; the catch shows a toast and
            // finishes.
            Bundle b = getIntent().getExtras();
            SN = b.getString("SN");
            if (SN.isEmpty()) {
                Toast.makeText(DeviceActivity.this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
                // finish() does not end this method; setup continues, and Scan checks SN again and
                // returns when it is null or empty.
                finish();
            }
        } catch (Exception ex) {
            Toast.makeText(DeviceActivity.this, getString(R.string.lan_96), Toast.LENGTH_SHORT).show();
            finish();
        }

        //返回按钮
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //不显示固件版本
        layoutFirmwareVersion.setVisibility(View.GONE);

        //是否开启输入Token功能
        if (AppConfig.IsShowToken)
        {
            // With token entry on, scanning starts only after the dialog is confirmed.
            InputToken();
        }
        else {
            Scan();
        }

    }

    /**
     * 显示输入token的对话框
     */
    public void InputToken() {
        final EditText txtToken = new EditText(this);
        // Shows the current Token, "000000" on first open.
        txtToken.setText("" + Token);
        new AlertDialog.Builder(this).setTitle("SN(" + SN + ")" + getString(R.string.lan_97)).setView(
                txtToken).setPositiveButton(getString(R.string.lan_79),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Token = txtToken.getText().toString();
                        } catch (Exception ex) {
                            _AlertDialog=new AlertDialog.Builder(DeviceActivity.this)
                                    .setTitle(getString(R.string.lan_2))
                                    .setMessage(getString(R.string.lan_98))
                                    .setPositiveButton(getString(R.string.lan_79), null).show();
                        }

                        // Scanning starts whether or not reading the text succeeded; on failure
                        // Token keeps its previous value.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Scan();
                            }
                        });
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog with back leaves the page without scanning.
                finish();//退出
            }
        }).show();
    }

    //region 方法

    /**************************** 方法 *********************************/

    /**
     * 广播接收
     */
    protected void Scan() {
        try {
            // Repeats the onCreate check, because onCreate keeps running after finish().
            if (SN == null || SN.equals("")) {
                this.finish();
                return;
            }

            // The service is created once, but Init runs on every call with a freshly fetched
            // adapter.
            if (_BroadcastService == null)
                _BroadcastService = new BroadcastService();
            _BluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // If Init fails, the page stays open with no scan, and the timer task stays idle
            // because _IsInit is false.
            if (!_BroadcastService.Init(_BluetoothAdapter, _LocalBluetoothCallBack)) {
                _IsInit = false;
                Toast.makeText(DeviceActivity.this, getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
                return;
            }
            _IsInit = true;

            // The guard comes after Init, so a repeated call re-initialises but does not start a
            // second scan or a second timeout thread.
            if (_IsScanning)
                return;
            _IsScanning = true;

            _BroadcastService.StartScan();

            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            _ProgressDialog = new ProgressDialog(DeviceActivity.this);
            // Cancelable, so pressing back, or the timeout below calling cancel(), shows the toast
            // and finishes.
            _ProgressDialog = ProgressDialog.show(DeviceActivity.this, "", getString(R.string.lan_99), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(DeviceActivity.this, getString(R.string.lan_100), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

            //扫描等待线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //等待15秒
                        Thread.sleep(15000);
                        // Still true only if no matching advert reached Connect, which clears the
                        // flag. Cancelling the dialog then closes the page through its cancel
                        // listener.
                        if (_IsScanning == true) {
                            //正在扫描
                            _BroadcastService.StopScan();
                            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                                _ProgressDialog.cancel();
                            }
                            _IsScanning = false;
                        }
                    } catch (Exception ex) {
                        //失败了
                    }
                }
            }).start();
        } catch (Exception ex) {
            // Any failure while starting the scan clears both flags and leaves the page.
            _IsInit = false;
            _IsScanning = false;
            Toast.makeText(DeviceActivity.this, getString(R.string.lan_100) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 连接设备
     */
    protected void Connect(Device device) {
        try {
            // More adverts can reach OnEntered before _IsAllowScan is set; this guard lets only
            // the first start a connection.
            if (_IsConnecting)
                return;

            // Clearing _IsScanning here stops the 15 s scan timeout from cancelling the connect
            // dialog.
            _BroadcastService.StopScan();
            _IsScanning = false;

            //更新页面的信息
            if (device != null) {
                // Kept in fields for ReadConfig, which runs later from a callback.
                HardwareModel = device.HardwareModel;
                Firmware = device.Firmware;

                // Defaults to just the serial. Known model codes add a prefix, for example "3A06"
                // with SN "123" gives "BT05(123)"; any other code keeps "(123)".
                labDeviceName2.setText("(" + device.SN + ")");
                if (device.HardwareModel != null && !device.HardwareModel.equals(""))
                {
                    if (device.HardwareModel.equals("3901"))
                    {
                        labDeviceName2.setText("BT04(" + device.SN + ")");
                    }
                    else if(device.HardwareModel.equals("3C01"))
                    {
                        labDeviceName2.setText("BT04B(" + device.SN + ")");
                    }
                    else if(device.HardwareModel.equals("3A01") || device.HardwareModel.equals("3A06"))
                    {
                        labDeviceName2.setText("BT05(" + device.SN + ")");
                    }
                    else if(device.HardwareModel.equals("3A04"))
                    {
                        labDeviceName2.setText("BT05B(" + device.SN + ")");
                    }
                }
                // -1000 marks a field the advert did not carry; such labels keep their previous
                // text.
                if (device.Battery != -1000)
                {
                    labbattery.setText(getString(R.string.lan_45) + " " + device.Battery + "%");
                }
                if (device.Temperature != -1000) {
                    TemperatureUnitUtil t = new TemperatureUnitUtil(device.Temperature);
                    labRealtimeTemperature2.setText(t.GetStringTemperature(AppConfig.TemperatureUnit));
                }
                if (device.Humidity != -1000) {
                    labRealtimeHumidity2.setText(StringUtil.ToString(device.Humidity, 1) + "%");
                }
                if (device.LastScanTime != null) {
                    labRealtimeTime.setText(DateUtil.ToString(device.LastScanTime, "yyyy-MM-dd HH:mm:ss"));
                }
                if (device.Firmware != null && !device.Firmware.equals("")) {
                    labFirmwareVersion2.setText("v" + device.Firmware);
                }
            }

            //正在连接
            _IsConnecting = true;

            // Releases any earlier connection before a new one is opened.
            if (_ConfigService != null) {
                _ConfigService.Dispose();
            }

            // The connect timeout given to the service is the same value the timeout thread below
            // sleeps for. A null device throws here, and the catch finishes the page.
            _ConfigService = new ConfigService(_BluetoothAdapter, DeviceActivity.this, device.MacAddress, com.OBVANIA.Bluetooth.AppConfig.ConnectTimeout, _IConfigCallBack);

            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            _ProgressDialog = new ProgressDialog(DeviceActivity.this);
            // Not cancelable by the user, so only the timeout thread's cancel() runs this
            // listener.
            _ProgressDialog = ProgressDialog.show(DeviceActivity.this, "", getString(R.string.lan_101), true, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //注意，无法取消，超时后会自动退出
                    Toast.makeText(DeviceActivity.this, getString(R.string.lan_102), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

            //启动线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(com.OBVANIA.Bluetooth.AppConfig.ConnectTimeout);
                        // ReadConfig clears the flag, so the dialog is cancelled only when service
                        // discovery and any token check have not reached ReadConfig within the
                        // timeout.
                        if (_IsConnecting) {
                            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                                _ProgressDialog.cancel();
                            }
                            _IsConnecting = false;
                        }
                    } catch (Exception ex) {
                    }
                }
            }).start();

        } catch (Exception ex) {
            _IsConnecting = false;
            Toast.makeText(DeviceActivity.this, getString(R.string.lan_102) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    protected void ReadConfig() {
        try {
            //正在读
            if (_IsReading) {
                // A second token result or service callback cannot start a second read.
                return;
            }

            //关闭连接中标识
            _IsConnecting = false;

            //正在读
            _IsReading = true;
            //按硬件型号读取配置
            if (HardwareModel.equals("3901"))
                _ConfigService.ReadConfig_BT04(Firmware);
            else if (HardwareModel.equals("3C01"))
                _ConfigService.ReadConfig_BT04B(Firmware);
            else if (HardwareModel.equals("3A01") || HardwareModel.equals("3A06"))
                _ConfigService.ReadConfig_BT05(Firmware);
            else if (HardwareModel.equals("3A04"))
                _ConfigService.ReadConfig_BT05B(Firmware);

            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            _ProgressDialog = new ProgressDialog(DeviceActivity.this);
            // Not cancelable; ShowConfig dismisses it on success, and the timeout cancels it
            // otherwise.
            _ProgressDialog = ProgressDialog.show(DeviceActivity.this, "", getString(R.string.lan_103), true, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //注意，无法取消
                    Toast.makeText(DeviceActivity.this, getString(R.string.lan_104), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

            //启动线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(15000);
                        // ShowConfig(device, false) clears this flag; otherwise the cancel closes
                        // the page.
                        if (_IsReading) {
                            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                                _ProgressDialog.cancel();
                            }
                            _IsReading = false;
                        }
                    } catch (Exception ex) {
                    }
                }
            }).start();

        } catch (Exception ex) {
            _IsReading = false;
            Toast.makeText(DeviceActivity.this, getString(R.string.lan_104) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 自动扫描
     */
    protected void AutoScan() {
        try {
            // onResume and ShowConfig both call this. Cancelling first keeps two timers from
            // running the task at once, and a cancelled Timer cannot be rescheduled, so a new one
            // is made.
            if (_Timer != null) {
                _Timer.cancel();
            }
            _Timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Inside the anonymous class, this is the TimerTask, so the lock only
                        // serialises runs of this one task.
                        synchronized (this) {
                            // Before the config is read _IsAllowScan is false, so the timer
                            // started in onResume does nothing until then.
                            if (_IsInit == true && _IsAllowScan == true) {
                                _BroadcastService.StartScan();
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            };
            //延迟1秒，每500毫秒一次
            _Timer.schedule(task, 1000, 500);
        } catch (Exception ex) {
            Log.e("DeviceActivity", "AutoScan:" + ex.toString());
        }
    }

    /**
     * 显示设备信息
     */
    protected void ShowConfig(Device device, boolean isScan) {
        // isScan false means a config read result: it ends the read phase and starts live
        // monitoring. true means an advert refresh that only updates labels.
        try {
            if (isScan == false) {
                _IsReading = false;
                if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                    _ProgressDialog.dismiss();
                }
                // From now on, matching adverts go to OnUpdate's refresh path instead of
                // OnEntered's connect path.
                _IsAllowScan = true;//启动自动扫描
                //手动释放重新扫描
                _ConfigService.Dispose();

                // Starts a new counting window for the packet loss figure.
                FirstScanTime = new Date();
                ScanRevCount = 0;
                AutoScan();
            }

            if (device != null) {
                // Same label rules as in Connect, applied again for each refresh.
                labDeviceName2.setText("(" + device.SN + ")");

                if (device.HardwareModel != null && !device.HardwareModel.equals(""))
                {
                    if (device.HardwareModel.equals("3901"))
                    {
                        labDeviceName2.setText("BT04(" + device.SN + ")");
                    }
                    else if(device.HardwareModel.equals("3C01"))
                    {
                        labDeviceName2.setText("BT04B(" + device.SN + ")");
                    }
                    else if(device.HardwareModel.equals("3A01") || device.HardwareModel.equals("3A06"))
                    {
                        labDeviceName2.setText("BT05(" + device.SN + ")");
                    }
                    else if(device.HardwareModel.equals("3A04"))
                    {
                        labDeviceName2.setText("BT05B(" + device.SN + ")");
                    }
                }

                if (device.Battery != -1000)
                {
                    labbattery.setText(getString(R.string.lan_45) + " " + device.Battery + "%");
                }
                if (device.Temperature != -1000) {
                    TemperatureUnitUtil t = new TemperatureUnitUtil(device.Temperature);
                    labRealtimeTemperature2.setText(t.GetStringTemperature(AppConfig.TemperatureUnit));
                }
                if (device.Humidity != -1000) {
                    labRealtimeHumidity2.setText(StringUtil.ToString(device.Humidity, 1) + "%");
                }
                if (device.LastScanTime != null) {
                    labRealtimeTime.setText(DateUtil.ToString(device.LastScanTime, "yyyy-MM-dd HH:mm:ss"));
                }
                if (device.Firmware != null && !device.Firmware.equals("")) {
                    labFirmwareVersion2.setText("v" + device.Firmware);
                }

                // A count of 0 or less leaves the previous text.
                if (device.SavaCount > 0) {
                    labSaveCount2.setText("" + device.SavaCount);
                }

                // Both limits must be present. They are kept in fields so that later calls whose
                // device lacks limits still colour against the last ones read.
                if (device.HT != -1000 && device.LT != -1000) {
                    TemperatureUnitUtil t = new TemperatureUnitUtil(device.HT);
                    labTempMax2.setText(t.GetStringTemperature(AppConfig.TemperatureUnit));
                    t = new TemperatureUnitUtil(device.LT);
                    labTempMin2.setText(t.GetStringTemperature(AppConfig.TemperatureUnit));

                    LT = device.LT;
                    HT = device.HT;
                }

                // An interval not read (-1000) or of zero or less is ignored, and the previous
                // interval is kept.
                if (device.Interval != -1000 && device.Interval > 0)
                {
                    BroadcastInterval=device.Interval;
                }

                //判断温度是否超出范围
                if (_IsAllowScan == true) {
                    // Bounds are inclusive: with HT 30.0, a reading of exactly 30.0 turns red.
                    // Without a reading or both limits, the text goes black.
                    if (device.Temperature != -1000 && HT != -1000 && LT != -1000 && (device.Temperature >= HT || device.Temperature <= LT)) {
                        labRealtimeTemperature2.setTextColor(Color.RED);
                    } else {
                        labRealtimeTemperature2.setTextColor(Color.BLACK);
                    }
                }
            }

            //每2秒广播一次
            if (BroadcastInterval <= 0)
            {
                labRevTotal2.setText("--% [" + ScanRevCount + "]");
            }
            else
            {
                // Expected packets are counted at one per BroadcastInterval ms from FirstScanTime.
                // For example, 60 s elapsed at 2000 ms gives 30 expected; with 24 received, the
                // label reads "20% [24/30]", which is the share missed.
                int expectedCount = (int)(((new Date()).getTime() - FirstScanTime.getTime()) / BroadcastInterval );
                // When received reaches or passes expected, the label shows 0% instead of a
                // negative share. In the first interval expectedCount is 0, so this branch also keeps
                // the division below from dividing by zero.
                if (ScanRevCount >= expectedCount)
                {
                    labRevTotal2.setText("0% [" + ScanRevCount + "/" + expectedCount + "]");
                }
                else
                {
                    // The percentage is truncated: 30 expected and 7 received gives 23/30*100 =
                    // 76.67, which shows as "76% [7/30]".
                    labRevTotal2.setText(((int)((double)(expectedCount - ScanRevCount) / (double)expectedCount * 100)) + "% [" + ScanRevCount + "/" + expectedCount + "]");
                }
            }
        } catch (Exception ex) {
            Toast.makeText(DeviceActivity.this, getString(R.string.lan_105) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**************************** 方法 *********************************/

    //endregion

    //region 生命周期

    /***************************************生命周期*******************************************/

    @Override
    protected void onResume() {
        // The timer is restarted on every resume; its task stays idle until the config has been
        // read.
        super.onResume();
        //恢复界面

        try {
            //在onResume中启动时间
            AutoScan();
        } catch (Exception ex) {
            //不处理
        }
    }

    @Override
    protected void onDestroy() {
        // Steps run in order, and an exception skips the remaining ones, but super.onDestroy still
        // runs after the catch.
        try {
            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            //停掉定时器
            if (_Timer != null)
                _Timer.cancel();

            if (_BroadcastService != null) {

                _BroadcastService.StopScan();
            }

            if (_ConfigService != null) {
                _ConfigService.Dispose();
            }

        } catch (Exception ex) {

        }
        super.onDestroy();
    }

/***************************************生命周期******************************************/

    //endregion

    //region 广播接口对象

    /**************************** 广播接口对象 *********************************/

    /**
     * 本地广播接口
     */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
        @Override
        public void OnEntered(BLE ble) {
            //解析ManufacturerData，自定义广播
            final Device device = new Device();
            if (!device.fromScanData(ble))
                return;

            //回调进入
            if (device.SN != null && device.SN.equals(SN)) {
                _Device = device;
                // Only before the config is read; afterwards matching adverts are handled by
                // OnUpdate.
                if (_IsAllowScan == false) {
                     runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //判断是否需要清空密码
                                if (device.HardwareModel.equals("3A01") && Integer.parseInt(device.Firmware) < 10) {
                                    //如果硬件版本为3A01,且固件版本<10
                                    //则需要清空密码
                                    _IsNeedEmptyPassword = true;
                                }
                            } catch (Exception ex) {

                            }
                            // Connect runs whether or not the check above succeeded.
                            Connect(device);
                        }
                    });

                }
            }
        }

        @Override
        public void OnUpdate(BLE ble) {
            //解析ManufacturerData，自定义广播
            final Device device = new Device();
            if (!device.fromScanData(ble))
                return;

            //回调进入
            if (device.SN != null && device.SN.equals(SN)) {
                //每秒刷新一次
                ScanRevCount++;

                // RefreshTime is updated at once on this thread, not when the posted refresh runs.
                // With adverts every 2000 ms, each one is more than 1000 ms after the last, so
                // each one refreshes.
                long ms = (new Date().getTime()) - RefreshTime.getTime();
                if (_IsAllowScan == true && ms > 1000) {
                     runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ShowConfig(device, true);
                        }
                    });
                    RefreshTime = new Date();
                }
            }
        }

        @Override
        public void OnExited(BLE ble) {

        }

        @Override
        public void OnScanComplete() {

        }
    };

    /**
     * Config 事件回调
     */
    public IConfigCallBack _IConfigCallBack = new IConfigCallBack() {

        @Override
        public void OnConnected() {

        }

        @Override
        public void OnDisConnected() {

        }

        @Override
        public void OnServicesed(final List<BLEGattService> gattServices) {
             // Chooses the next step: with the empty password flag, token "000000" is checked;
             // else with token entry on, the typed Token is checked; otherwise the config is read
             // directly. Token results come back through OnWriteCallBack.
             runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //是否需要清空密码
                        if (_IsNeedEmptyPassword) {
                            _ConfigService.CheckToken("000000");
                        } else {
                            //已服务好
                            if (AppConfig.IsShowToken) {
                                _ConfigService.CheckToken(Token);
                            } else {
                                ReadConfig();
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            });
        }

        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] data) {

        }

        @Override
        public void OnReadCallBack(UUID uuid, byte[] data) {

        }

        @Override
        public void OnReadConfigCallBack(boolean isSuccess, final HashMap<String, byte[]> datas) {
            // A failed read is not reported here; the 15 s read timeout ends the wait and closes
            // the page.
            if (isSuccess) {
                 runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Builds a Device from the characteristic data map returned by the read.
                        Device device = _ConfigService.GetCofing(datas);

                        ShowConfig(device, false);
                    }
                });
            }
        }

        @Override
        public void OnWriteConfigCallBack(boolean isSuccess) {

        }

        @Override
        public void OnWriteCallBack(UUID uuid, final boolean isSuccess) {
            // Token write results are handled only when token entry is enabled or the empty
            // password was tried first; otherwise they are ignored here.
            if (!AppConfig.IsShowToken && !_IsNeedEmptyPassword) {
                return;
            }

            // Lower-cased UUID strings are compared, so only writes to the token characteristic
            // are handled here.
            if (uuid.toString()
                    .toLowerCase()
                    .equals(
                            new CharacteristicHandle()
                                    .GetCharacteristicUUID(
                                            CharacteristicType.Token).toString()
                                    .toLowerCase())) {
                //Token监听
                 runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Token accepted, so the config read begins.
                            if (isSuccess) {
                                //密码正确
                                ReadConfig();
                            } else {
                                // Clearing the flag first means a second failure falls through to
                                // the error and leaves the page; with token entry off there is no
                                // other token to try.
                                if(_IsNeedEmptyPassword && AppConfig.IsShowToken)
                                {
                                    //空密码校验失败，则使用输入的Token重试
                                    _IsNeedEmptyPassword = false;
                                    _ConfigService.CheckToken(Token);
                                    return;
                                }
                               // A token that was rejected and has no retry left shows an error
                               // and leaves the page.
                               Toast.makeText(DeviceActivity.this, getString(R.string.lan_168), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });

            }
        }
    };

    /**************************** 广播接口对象 *********************************/

    //endregion
}

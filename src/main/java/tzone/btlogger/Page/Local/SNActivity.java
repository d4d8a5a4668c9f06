/*
 * Runs the main local screen: a slide-out left menu and buttons that open other screens, a
 * serial-number field that either targets one logger or falls back to a device scan, and an
 * optional cloud auto-sync. AutoSync starts one background thread, either after a successful
 * session check or from the cloud button, and that thread ticks once per second. Near each
 * interval it starts the Bluetooth scan, and the scan callbacks merge readings into DeviceList
 * through AddOrUpdate. At the interval, Cloud_Upload runs on the UI thread and posts DeviceList
 * with the last location fix kept by InitGps's listener, then drops the posted devices when the
 * request finishes. The flags IsRunning, IsAutoSync, IsUploading and IsUploadSuccess are shared by
 * the UI thread, the loop thread and the HTTP callbacks, and onDestroy clears IsRunning to end the
 * loop.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.ILocalBluetoothCallBack;
import com.OBVANIA.Bluetooth.Temperature.BroadcastService;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;
import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.Controls.SlidingMenu.SlidingMenu;
import tzone.btlogger.Page.AppCheckerActivity;
import tzone.btlogger.Page.Cloud.LoginActivity;
import tzone.btlogger.Page.Cloud.UserActivity;
import tzone.btlogger.Page.OTAActivity;
import tzone.btlogger.Page.RestoreFactorySettingsActivity;
import tzone.btlogger.Page.SysSettingActivity;
import tzone.btlogger.Page.TimeZoneActivity;
import tzone.btlogger.R;

public class SNActivity extends Activity {


    private TextView txtUserName,txtBTLogger,txtMultiSync,txtHistoryReport,txtPrint,txtRestoreSettings,txtOTA,txtChecker;
    private LinearLayout btnSetting,LayoutUserName;
    private ImageView btnOptions,btnCloud;
    private TextView txtActivityTitle,txtSearch;
    private Button btnSubmit,btnConfig,btnInfo;
    private FrameLayout layoutScan;
    /**
     * Pending readings, one entry per MAC address, filled by AddOrUpdate from scan callbacks and
     * trimmed of posted entries when an upload finishes; the code that edits it runs under the
     * activity's lock.
     */
    public List<Device> DeviceList = new ArrayList<Device>();
    /**
     * Latest fix as "lat,lng", written by the location listener and copied into each upload body;
     * it stays empty until the first fix arrives.
     */
    public String LatLng="";


    /** Menu **/
    private SlidingMenu menu;


    private Dialog alertDialog;

    /** 載入過場 **/
    private ProgressDialog dialog;

    private BroadcastService _BroadcastService;
    private LocationManager _GpsLocationManager;
    private BluetoothAdapter _BluetoothAdapter;
    /**
     * True while the loop thread started by AutoSync is alive. It also stops a second thread from
     * being started, and clearing it in onDestroy ends the loop after at most one more one-second
     * sleep.
     */
    public boolean IsRunning = false;
    /**
     * Gates the loop's scan and upload steps without stopping the thread. Every menu or button
     * navigation clears it, so uploads pause while another screen is opened.
     */
    public boolean IsAutoSync = false;
    /**
     * Set while a post is in flight so that overlapping Cloud_Upload calls return at once; it is
     * cleared in onFinish, or in the catch blocks when building or sending the post throws.
     */
    public boolean IsUploading = false;
    /**
     * Reset at the start of each upload and set only by a successful response; the loop reads it
     * to decide whether to make its one early upload.
     */
    public boolean IsUploadSuccess = false;
    /**
     * Sent in each upload body. The loop raises it before each scheduled upload but not before the
     * early upload, so the first scheduled upload sends 2 and an early upload reuses the current
     * value.
     */
    public int Serial = 1;

    /**
     * Keeps only the newest fix as text, for example latitude 12.5 and longitude -3.25 become
     * "12.5,-3.25"; the status and provider callbacks only log.
     */
    public LocationListener mGpsLocationChange=new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            // A null location leaves the previous LatLng in place, so uploads keep sending the
            // last known fix.
            if(location == null)
                return;
            try {
                LatLng = location.getLatitude() + "," + location.getLongitude();
                Log.i("SNActivity", "onLocationChanged =>  Location: " + location.getProvider() + " latlng(WGS-84):" + location.getLatitude() + "," + location.getLongitude());
            }
            catch (Exception ex){
                Log.e("SNActivity", "onLocationChanged => " + ex.toString());
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i("SNActivity", "onStatusChanged => provider:" + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i("SNActivity", "onProviderEnabled => provider:" + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i("SNActivity", "onProviderDisabled => provider:" + provider);
        }
    };

    /**
     * Entered and updated advertisements both go through AddOrUpdate, and an exception there is
     * swallowed, dropping that one reading. Exits and scan completion are ignored, so a device
     * leaves DeviceList only when an upload that included it finishes.
     */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack=new ILocalBluetoothCallBack() {
        @Override
        public void OnEntered(BLE ble) {

            try{
                AddOrUpdate(ble);
            }
            catch (Exception ex){

            }
        }

        @Override
        public void OnUpdate(BLE ble) {

            try{
                AddOrUpdate(ble);
            }
            catch (Exception ex){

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
     * Builds the sliding left menu, binds the views, wires the click handlers and hides some
     * entries, then checks the stored session and shows the time-zone prompt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sn);

        // configure the SlidingMenu
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);

        // 滑動的
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);

        // 滑動後會剩多少
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);

        // Menu items such as txtUserName live in the menu layout set on the next line, so they are
        // looked up through menu after setMenu, while title-bar views such as btnOptions come from
        // activity_sn.
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.activity_home_leftmenu);

        btnOptions = (ImageView) findViewById(R.id.btnOptions);
        LayoutUserName = (LinearLayout) findViewById(R.id.LayoutUserName);
        txtUserName = (TextView) menu.findViewById(R.id.txtUserName);
        txtBTLogger = (TextView)menu.findViewById(R.id.txtBTLogger);
        txtMultiSync=  (TextView)menu.findViewById(R.id.txtMultiSync);
        txtHistoryReport=  (TextView)menu.findViewById(R.id.txtHistoryReport);
        txtPrint=  (TextView)menu.findViewById(R.id.txtPrint);
        txtRestoreSettings=  (TextView)menu.findViewById(R.id.txtRestoreSettings);
        txtOTA=  (TextView)menu.findViewById(R.id.txtOTA);
        txtChecker=  (TextView)menu.findViewById(R.id.txtChecker);
        btnSetting = (LinearLayout) menu.findViewById(R.id.btnSetting);
        txtActivityTitle=  (TextView)findViewById(R.id.txtActivityTitle);
        btnCloud = (ImageView) findViewById(R.id.btnCloud);
        txtSearch =  (TextView)findViewById(R.id.txtSearch);
        layoutScan = (FrameLayout) findViewById(R.id.layoutScan);
        btnSubmit =  (Button) findViewById(R.id.btnSubmit);
        btnConfig =  (Button) findViewById(R.id.btnConfig);
        btnInfo =  (Button) findViewById(R.id.btnInfo);



        // Shows the menu when it is hidden and toggles it closed when it is showing; txtBTLogger
        // in the menu gets the same handler so the menu can be closed from inside.
        btnOptions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 開合Menu
                if (menu.isMenuShowing())
                    menu.toggle();
                else
                    menu.showMenu();
            }
        });

        txtBTLogger.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 開合Menu
                if (menu.isMenuShowing())
                    menu.toggle();
                else
                    menu.showMenu();
            }
        });

        // Opens the login page when no session exists, otherwise the user page; request codes 1
        // and 2 bring control back to onActivityResult, which refreshes the displayed name.
        LayoutUserName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;
                if(AppSession.UserSessionID == null)
                {
                    Intent intent = new Intent();
                    intent.setClass(SNActivity.this, LoginActivity.class);
                    SNActivity.this.startActivityForResult(intent, 1);
                }else
                {
                    Intent intent = new Intent();
                    intent.setClass(SNActivity.this, UserActivity.class);
                    SNActivity.this.startActivityForResult(intent, 2);
                }
            }
        });

        // Each navigation entry first clears IsAutoSync, so the loop stops scanning and uploading
        // until the cloud button or a new session check turns it back on; the loop thread itself
        // keeps running and counting.
        txtMultiSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;
                //進入 設備同步 頁面
                Intent intent = new Intent();
                intent.setClass(SNActivity.this, MultiSyncActivity.class);
                SNActivity.this.startActivity(intent);
            }
        });

        txtHistoryReport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;
                //進入 歷史報表 頁面
                Intent intent = new Intent();
                intent.setClass(SNActivity.this, ReportListActivity.class);
                SNActivity.this.startActivity(intent);
            }
        });

        txtPrint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;
                //進入 打印 頁面
                Intent intent = new Intent();
                intent.setClass(SNActivity.this, PrinterActivity.class);
                SNActivity.this.startActivity(intent);
            }
        });

        txtRestoreSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;
                //進入 恢復出廠 頁面
                Intent intent = new Intent();
                intent.setClass(SNActivity.this, RestoreFactorySettingsActivity.class);
                SNActivity.this.startActivity(intent);
            }
        });

        txtOTA.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;
                //進入 OTA 頁面
                Intent intent = new Intent();
                intent.setClass(SNActivity.this, OTAActivity.class);
                SNActivity.this.startActivity(intent);
            }
        });

        txtChecker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;
                //進入 檢測 頁面
                Intent intent = new Intent();
                intent.setClass(SNActivity.this, AppCheckerActivity.class);
                SNActivity.this.startActivity(intent);
            }
        });

        btnSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;
                //進入 系統設置 頁面
                Intent intent = new Intent();
                intent.setClass(SNActivity.this, SysSettingActivity.class);
                SNActivity.this.startActivity(intent);
            }
        });


        // Opens the code scanner with request code 0; onActivityResult puts its "result" extra
        // into txtSearch so the buttons below can use it as the SN.
        layoutScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;
                //進入 掃碼 頁面
                Intent intent = new Intent();
                intent.setClass(SNActivity.this, CaptureActivity.class);
                SNActivity.this.startActivityForResult(intent, 0);
            }
        });

        // With a typed or scanned SN, opens the sync screen for that SN; with an empty field,
        // opens the device scan with Type "1". The config and info buttons below follow the same
        // pattern with Type "2" and "3".
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;
                //進入 同步 頁面
                String sn= txtSearch.getText().toString();
                if(!sn.isEmpty() && !sn.equals("")){
                    Intent intent = new Intent();
                    intent.setClass(SNActivity.this, SyncActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("SN", sn);
                    intent.putExtras(bundle);
                    SNActivity.this.startActivity(intent);
                }
                else{

                    //尋找裝置。
                    Intent intent = new Intent();
                    intent.setClass(SNActivity.this, ScanDeviceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("Type", "1");
                    intent.putExtras(bundle);
                    SNActivity.this.startActivity(intent);
                }
            }
        });

        // Same SN-or-scan choice as the submit button, but the SN goes to ConfigActivity and the
        // scan fallback gets Type "2".
        btnConfig.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;
                //進入 主機設定 頁面
                String sn= txtSearch.getText().toString();
                if(!sn.isEmpty() && !sn.equals("")){
                    Intent intent = new Intent();
                    intent.setClass(SNActivity.this, ConfigActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("SN", sn);
                    intent.putExtras(bundle);
                    SNActivity.this.startActivity(intent);
                }
                else{
                    //尋找裝置。
                    Intent intent = new Intent();
                    intent.setClass(SNActivity.this, ScanDeviceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("Type","2");
                    intent.putExtras(bundle);
                    SNActivity.this.startActivity(intent);
                }
            }
        });

        // Same SN-or-scan choice again, sending the SN to DeviceNoConnectActivity or falling back
        // to the scan with Type "3".
        btnInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IsAutoSync = false;

                //進入 設備資訊 頁面
                String sn= txtSearch.getText().toString();
                if(!sn.isEmpty() && !sn.equals("")){
                    Intent intent = new Intent();
                    intent.setClass(SNActivity.this, DeviceNoConnectActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("SN", sn);
                    intent.putExtras(bundle);
                    SNActivity.this.startActivity(intent);
                }
                else{

                    //尋找裝置。
                    Intent intent = new Intent();
                    intent.setClass(SNActivity.this, ScanDeviceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("Type","3");
                    intent.putExtras(bundle);
                    SNActivity.this.startActivity(intent);
                }
            }
        });

        // Without a session this only shows a toast. Otherwise it flips auto-sync: turning it off
        // only changes the flag and the icon, while turning it on needs AppConfig.AutoSync and
        // then calls AutoSync, which starts the loop only if it is not already running.
        btnCloud.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(AppSession.UserSessionID == null) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.lan_246, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                //改變自動雲端服務開啟狀態
                if(IsAutoSync)
                {
                    IsAutoSync = false;
                    btnCloud.setBackgroundResource(R.mipmap.cloud_close);

                    Toast toast = Toast.makeText(getApplicationContext(), R.string.lan_271, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else{

                    // When auto-sync is disabled in AppConfig, the tap does nothing at all, with
                    // no toast and no icon change.
                    if(!AppConfig.AutoSync){
                        return;
                    }

                    IsAutoSync = true;
                    btnCloud.setBackgroundResource(R.mipmap.cloud_sync);
                    // The click handler already runs on the UI thread, so this runnable executes
                    // right away, before the toast below.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            AutoSync();
                        }
                    });

                    Toast toast = Toast.makeText(getApplicationContext(), R.string.lan_270, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            }
        });

        //初始狀態(以下配置隱藏)
        txtRestoreSettings.setVisibility(View.GONE);
        // The restore-settings entry, the multi-sync entry, the cloud button and the user-name row
        // all start hidden.
        txtMultiSync.setVisibility(View.GONE);
        btnCloud.setVisibility(View.GONE);
        LayoutUserName.setVisibility(View.GONE);

        // CheckLogin returns at once when no session is stored; otherwise its request runs
        // asynchronously while the time-zone dialog below is shown.
        CheckLogin();
        InputTimeZone();
    }

    public void InputTimeZone(){
        try {

            // Shows the current local time and AppConfig.Timezone, with a plus sign only for
            // positive values: 8 shows "+8", -5 shows "-5" and 0 shows "0".
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lan_272)
                    .setMessage(getString(R.string.lan_273) + ":" + DateUtil.ToString(new Date(), "yyyy/MM/dd HH:mm:ss") + "\n" +
                            getString(R.string.lan_274) + ":" + (AppConfig.Timezone > 0 ? "+" + AppConfig.Timezone : AppConfig.Timezone))
                    .setNegativeButton(getString(R.string.lan_16), new DialogInterface.OnClickListener() {
                        // This button leads to the time-zone screen; the other button only closes
                        // the dialog, and setCancelable(false) means one of the two must be
                        // tapped.
                        public void onClick(DialogInterface dialog, int which) {
                            //時區設定
                            Intent intent = new Intent();
                            intent.setClass(SNActivity.this, TimeZoneActivity.class);
                            SNActivity.this.startActivity(intent);
                        }
                    })
                    .setPositiveButton(getString(R.string.lan_5), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        catch (Exception ex){

        }
    }


    //檢查是否登入
    public void CheckLogin() {
        // A null or empty session skips the server check, so the screen stays logged out and
        // auto-sync is not started from here.
        if(AppSession.UserSessionID==null|| AppSession.UserSessionID.isEmpty())
            return;

        String url = "https://cloud.example/ajax/iapp.ashx?M=IsLoggedIn&session=" + AppSession.UserSessionID;

        final AsyncHttpClient client = new AsyncHttpClient();
        // The connect timeout is 10,000 ms; a timeout ends in onFailure below.
        client.setConnectTimeout(10000);//10sec
        try{
            // The handler decodes the JSON reply as gb2312, the same charset the upload body uses.
            client.get(SNActivity.this, url, null, "application/json;charset=UTF-8", new JsonHttpResponseHandler("gb2312") {
                @Override
                public void onStart() {

                    // called before request is started
                    dialog = ProgressDialog.show(SNActivity.this, null, getString(R.string.lan_256), true, false);
                }

                // The progress dialog shown in onStart is closed first, so it goes away whatever
                // the reply holds.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    // called when response HTTP status is "200 OK"
                    if(dialog.isShowing())
                        dialog.dismiss();
                    try {

                        // A result of 1 means the session is valid. Any other value logs out and
                        // shows the reply's "err" text, and a missing "result" or "err" key throws
                        // JSONException, which also logs out and shows a generic message.
                        int result = response.getInt("result");

                        if (result == 1) {

                            Toast toast= Toast.makeText(getApplicationContext(), R.string.lan_257, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            //加載使用者名稱
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    txtUserName.setText(AppSession.UserName);

                                    // IsAutoSync follows AppConfig.AutoSync, but AutoSync() runs
                                    // either way; with the flag off, the loop thread starts and
                                    // only counts until the cloud button turns the flag on.
                                    if(AppConfig.AutoSync) {

                                        btnCloud.setBackgroundResource(R.mipmap.cloud_sync);
                                        IsAutoSync = true;
                                    }

                                    //自動上傳資料
                                    AutoSync();
                                }
                            });
                        } else {

                            //代表Session問題，請重新登入
                            AppSession.Logout(SNActivity.this);
                            final String err= response.getString("err");
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    alertDialogShow(err);
                                }
                            });
                        }

                    } catch (JSONException e) {

                        //代表Session問題，請重新登入
                        AppSession.Logout(SNActivity.this);
                        alertDialogShow(getString(R.string.lan_258));
                    }
                }

                // A network or HTTP failure keeps the session and only shows a message, unlike a
                // rejected session, which logs out.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {

                    // called when the request fails
                    if(dialog.isShowing())
                        dialog.dismiss();
                    alertDialogShow(getString(R.string.lan_130));
                }
            });
        }
        catch (Exception ex){

        }
    }


    /**
     * Starts the background upload loop at most once: IsRunning turns repeat calls into no-ops,
     * and the BroadcastService is created on the first call and reused afterwards.
     */
    private void AutoSync() {

        try {
            if (IsRunning) return;

            if (_BroadcastService == null)
                _BroadcastService = new BroadcastService();

            BluetoothManager _BluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter is fetched again on each call and handed to Init together with the
            // callback that feeds AddOrUpdate.
            _BluetoothAdapter = _BluetoothManager.getAdapter();

            // If Init fails, a toast is shown and IsRunning stays false, so a later call from the
            // cloud button or a session check tries again.
            if (!_BroadcastService.Init(_BluetoothAdapter, _LocalBluetoothCallBack)) {

                Toast toast = Toast.makeText(this, getString(R.string.lan_7), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // IsRunning is set before the GPS setup, so a second call cannot start a parallel loop
            // even if InitGps returns early.
            IsRunning = true;

            //啟動 Gps
            InitGps();

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    // counter counts seconds since the last scheduled upload; IsScan marks that
                    // the pre-interval scan was started, and IsScanUpload marks that the early
                    // upload was already used.
                    int counter = 0;
                    boolean IsScan = false;
                    boolean IsScanUpload = false;
                    try {
                        while (IsRunning) {


                            // Timing, with AutoSyncInterval at 5: the scan starts at counter 240,
                            // one minute before the interval, and the upload fires at 300; counter
                            // then resets to 0 and IsScan is cleared for the next cycle.
                            if (IsAutoSync){

                                //1分鐘前開始scan
                                if (counter >= (AppConfig.AutoSyncInterval - 1) * 60 && _BroadcastService != null && !IsScan) {

                                    _BroadcastService.StartScan();
                                    IsScan = true;
                                }

                                if (counter >= AppConfig.AutoSyncInterval * 60) {

                                    // With no devices collected, nothing is posted, but counter
                                    // and IsScan still reset, and Serial keeps its value.
                                    if (DeviceList.size() > 0) {

                                        Serial++;
                                        // Cloud_Upload runs on the UI thread through
                                        // runOnUiThread, and it takes the activity's lock there,
                                        // not on this loop thread.
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                Cloud_Upload();
                                            }
                                        });
                                        // A scheduled upload re-arms the early upload, so after a
                                        // failed post one more attempt can happen once counter
                                        // passes 20 in the next cycle.
                                        IsScanUpload = false;
                                    }
                                    counter = 0;
                                    IsScan = false;
                                }


                                // Early upload: about 21 seconds into a cycle, if the last upload
                                // did not succeed, it posts once; IsScanUpload is set even when
                                // the list is empty, so this does not repeat every second.
                                if (!IsUploadSuccess && counter > 20 && !IsScanUpload) {

                                    if (DeviceList.size() > 0) {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                Cloud_Upload();
                                            }
                                        });
                                    }
                                    IsScanUpload = true;
                                }
                            }

                            // counter also advances while IsAutoSync is off, so after a long pause
                            // the next scheduled upload can fire right after auto-sync is turned
                            // back on.
                            counter++;
                            Thread.sleep(1000);
                        }
                    }
                    catch (Exception ex){

                    }
                }
            });

            // The thread object is not kept; the loop ends only when IsRunning becomes false or an
            // exception escapes the loop.
            thread.start();

        }catch (Exception ex){

            Log.e("SNActivity", "AutoSync => " + ex.toString());
        }
    }

    //啟動 Gps
    public void InitGps() {

        try{

            // Without either fine or coarse location permission, it returns silently and LatLng
            // stays as it was.
            if ( ActivityCompat.checkSelfPermission(this,  "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this,  "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            _GpsLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

            // getProviders(true) lists only enabled providers; GPS is chosen first, then network.
            List<String> providers = _GpsLocationManager .getProviders(true);

            String provider="";
            if (providers.contains(LocationManager.GPS_PROVIDER)) {

                provider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {

                provider = LocationManager.NETWORK_PROVIDER;
            } else {
                // With no enabled provider, it opens the system location settings and registers no
                // updates.
                Toast.makeText(SNActivity.this, R.string.lan_259, Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return;
            }

            // Asks for updates at least 1000 ms apart with no minimum distance, so every fix
            // refreshes LatLng.
            _GpsLocationManager.requestLocationUpdates(provider,1000, 0,mGpsLocationChange);
            Log.i("SNActivity", "InitGps => Start Location");
        }
        catch (Exception ex){

            Log.e("SNActivity", "InitGps => " + ex.toString());
        }
    }

    /**
     * Builds the JSON body from DeviceList and posts it. It is synchronized with AddOrUpdate, so
     * no reading is merged while the body and the snapshot are built.
     */
    public synchronized void Cloud_Upload()
    {
        try {

            // Only one post can be in flight: a call during an active post returns without
            // building anything, and IsUploadSuccess is reset for the new attempt.
            if (IsUploading) return;
            IsUploading = true;
            IsUploadSuccess = false;

            Log.i("SNActivity", "Cloud_Upload => Uploading data(Ping)");

            String url = "https://cloud.example/ajax/iapp.ashx?M=Ping&session=" + AppSession.UserSessionID;

            //重新設定 RTC
            long RTC = new Date().getTime();

            // The JSON body is built by joining strings. The device Name, the one advertised
            // text, is quoted and escaped. An empty LatLng, before any fix, is sent as "".
            String params = "{\"RTC\":" + RTC + ",\"LatLng\":\"" + LatLng + "\"";
            //機型訊息: 製造商 | 型號
            params += ",\"Remarks\":\"" + Build.MANUFACTURER + "|" + Build.MODEL + "\"";
            // Serial and RTC, the phone's current time in milliseconds, are sent as bare JSON
            // numbers.
            params += ",\"Serial\":" + Serial;
            params += ",\"List\":[";

            // Devices are joined with commas between them, so two devices give
            // "List":[{...},{...}] with no trailing comma.
            for (int k = 0; k < DeviceList.size(); k++) {

                Device model = DeviceList.get(k);
                params += "{\"SN\":\"" + model.SN + "\",\"Name\":" + JSONObject.quote(String.valueOf(model.Name)) + ",\"HardwareModel\":\"" + model.HardwareModel + "\",\"Firmware\":\"" + model.Firmware + "\",\"Temperature\":" + model.Temperature + ",\"Humidity\":" + model.Humidity + ",\"Battery\":" + model.Battery + ",\"RSSI\":" + model.RSSI + ",\"MacAddress\":\"" + model.MacAddress + "\"}";

                if (k < DeviceList.size() - 1)
                    params += ",";
            }

            params += "]}";
            // Taken while the lock is still held, so it names exactly the entries serialized into
            // params above.
            final List<Device> sent = new ArrayList<Device>(DeviceList);

            final AsyncHttpClient client = new AsyncHttpClient();
            try {

                // The body is encoded as gb2312, matching the declared content type.
                StringEntity _StringEntity = new StringEntity(params, "gb2312");
                client.setConnectTimeout(10000);//10sec
                client.post(SNActivity.this, url, _StringEntity, "application/json;charset=gb2312", new JsonHttpResponseHandler("gb2312") {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        //Print Status code
                        Log.i("SNActivity", "onSuccess:statusCode:" + statusCode);
                        // Only this callback sets the success flag; the loop reads it to decide
                        // whether to make the early upload.
                        IsUploadSuccess = true;
                    }

                    @Override
                    public void onFinish() {

                        // onFinish runs after both success and failure, so IsUploading is always
                        // cleared once a request completes.
                        IsUploading = false;
                        // The devices sent are removed whether the post succeeded or failed, so
                        // they are not sent again. The next upload has those scanned since the body
                        // was built.
                        synchronized (SNActivity.this) { DeviceList.removeAll(sent); }
                    }

                    // A failed post leaves IsUploadSuccess false, which is all the loop needs to
                    // schedule its early upload.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    }
                });

            } catch (Exception e) {

                // If the post cannot even be sent, the flag is cleared here because onFinish will
                // not run for it.
                Log.e("SNActivity", "client.post:" + e.toString());
                IsUploading = false;
            }
        }catch (Exception ex){

            Log.e("SNActivity", "Cloud_Upload => " + ex.toString());
            IsUploading = false;
        }
    }


    /**
     * Re-syncs the cloud icon with IsAutoSync; every navigation clears the flag, so returning from
     * another screen shows the closed icon.
     */
    @Override
    protected void onResume() {

        if(IsAutoSync)
           btnCloud.setBackgroundResource(R.mipmap.cloud_sync);
        else
            btnCloud.setBackgroundResource(R.mipmap.cloud_close);

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onDestroy() {

        try{

            // Clearing IsRunning makes the loop thread exit after its current one-second sleep,
            // and clearing IsAutoSync stops any further scan or upload step before that.
            IsRunning = false;
            IsAutoSync = false;

            // The scan and the location updates are stopped here; a post already in flight is left
            // to finish.
            if (_BroadcastService != null)
                _BroadcastService.StopScan();

            if (_GpsLocationManager != null)
                _GpsLocationManager.removeUpdates(mGpsLocationChange);
        }
        catch (Exception ex)
        {

        }

        super.onDestroy();
    }

    /**
     * Code 0 is the scanner, whose "result" is read only on RESULT_OK; codes 1 and 2 are the login
     * and user pages, which refresh the name from AppSession.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 0) {

            if (resultCode == Activity.RESULT_OK) {

                Bundle bundle = intent.getExtras();
                String sn = bundle.getString("result");

                txtSearch.setText(sn);
            }
        }
        else if (requestCode == 1 || requestCode == 2)
        {
            // A null session after returning from the login or user page shows the lan_255 text in
            // place of the user name.
            if(AppSession.UserSessionID != null)
            {
                txtUserName.setText(AppSession.UserName);
            }
            else
            {
                txtUserName.setText(R.string.lan_255);
            }
        }
    }

    /**
     * Shows a titled message with one button and no listener, which only closes it; the dialog is
     * kept in alertDialog.
     */
    public void alertDialogShow(String msg)
    {
        alertDialog=new AlertDialog.Builder(SNActivity.this)
                .setTitle(R.string.lan_2)
                .setMessage(msg)
                .setPositiveButton(R.string.lan_79,	null)
                .show();

    }

    /**
     * This merges one scan result into DeviceList, keyed by MAC address. Only readings that parse
     * and have an 8-character SN are kept. For a known device only Temperature and Humidity are
     * refreshed, so Battery, RSSI and the rest keep their first-seen values until an upload sends
     * and removes the device.
     */
    private synchronized void AddOrUpdate(BLE ble) {

        try {

            // A fresh Device is parsed for every advertisement and either added to the list or
            // dropped after its values are copied onto the stored entry.
            Device model = new Device();

            // Advertisements that fromScanData cannot parse are ignored.
            if (!model.fromScanData(ble))
                return;

            // For example, an SN of "A1B2C3D4" is kept, while a 7- or 9-character SN is skipped.
            if (model.SN == null || model.SN.length() != 8)
                return;

            // Linear search by MAC address; a match copies the new values onto the stored entry
            // and stops the search.
            boolean IsFound = false;
            for (int i = 0; i < DeviceList.size(); i++) {
                Device d = DeviceList.get(i);

                // This call runs on the scanner's callback while the UI thread may be reading or
                // clearing the same ArrayList; both hold the activity's lock.
                if (d.MacAddress.equals(model.MacAddress)) {

                    d.Temperature = model.Temperature;
                    d.Humidity = model.Humidity;
                    IsFound = true;
                    break;
                }
            }

            // Only a MAC address not yet in the list adds a new entry, so each device appears at
            // most once per upload cycle.
            if (!IsFound) {

                DeviceList.add(model);
            }
        } catch (Exception ex) {

        }
    }
}

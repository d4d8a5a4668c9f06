/*
 * Shows the app version and a menu of links to other settings pages, and checks a server for a
 * newer app build. Most entries just start another activity; the token and website entries are
 * hidden at the end of onCreate. For the update check, CheckVersion shows a progress dialog, sets
 * a ten-second Handler timeout and asks VersionUtil for the version list, which comes back as a
 * message to mHandler. mHandler stores the list and lets isNewVersion compare it with the
 * installed version, then closes the dialog and removes the timeout.
 */
package tzone.btlogger.Page;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.Utils.AppUtil;
import com.OBVANIA.Bluetooth.Utils.VersionUtil;

import java.util.List;

import tzone.btlogger.R;

public class SysSettingActivity extends Activity {
    private ImageView btnBack;
    private TextView txtVersion;
    private LinearLayout btnConfigure;
    private LinearLayout btnTimezone;
    private LinearLayout btnToken;
    private LinearLayout btnFormat;
    private LinearLayout btnOTA;
    private LinearLayout btnUpdate;
    private LinearLayout btnWeb;

    private ProgressDialog _ProgressDialog;
    /**
     * Created by CheckVersion; mHandler removes the runnable, so a reply that arrives before ten
     * seconds cancels the timeout.
     */
    public Handler timer=null;
    public Runnable timerRunnable=null;
    /**
     * Filled from the reply message; only its first entry is read.
     */
    private List<VersionUtil.NetVersion> listVersion;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//除去标题
        this.setContentView(R.layout.activity_sys_setting);

        btnBack=(ImageView)findViewById(R.id.btnBack);
        txtVersion=(TextView)findViewById(R.id.txtVersion);

        btnConfigure=(LinearLayout)findViewById(R.id.btnConfigure);
        btnTimezone=(LinearLayout)findViewById(R.id.btnTimezone);
        btnToken=(LinearLayout)findViewById(R.id.btnToken);
        btnFormat=(LinearLayout)findViewById(R.id.btnFormat);
        btnOTA=(LinearLayout)findViewById(R.id.btnOTA);
        btnUpdate=(LinearLayout)findViewById(R.id.btnUpdate);
        btnWeb=(LinearLayout)findViewById(R.id.btnWeb);

        /**
         * 返回
         */
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();//转换到上级页面
            }
        });

        /**
         * 配置
         */
        btnConfigure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(SysSettingActivity.this, SysSettingConfigureActivity.class);
                startActivity(intent);//转换到系统设置配置页面
            }
        });

        /**
         * 时区
         */
        btnTimezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(SysSettingActivity.this, TimeZoneActivity.class);
                startActivity(intent);//转换到时区页面
            }
        });
        /**
         * 令牌
         */
        btnToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(SysSettingActivity.this, TokenActivity.class);
                startActivity(intent);//转换到令牌页面
            }
        });

        /**
         * 格式化
         */
        btnFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(SysSettingActivity.this, FormatActivity.class);
                startActivity(intent);//转换到格式化页面
            }
        });

        /**
         * ota
         */
        btnOTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(SysSettingActivity.this, OTADownloadActivity.class);
                startActivity(intent);//转换到ota页面
            }
        });

        /**
         * 更新
         */
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                CheckVersion();
            }
        });

        /**
         * 官网
         */
        btnWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    // If no activity can open the address, startActivity throws and a toast is
                    // shown instead.
                    Uri content_url = Uri.parse("http://www.vendor.example/");
                    intent.setData(content_url);
                    startActivity(intent);
                }catch(Exception exception){
                    Toast.makeText(SysSettingActivity.this, "Can not access the phone browser!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The label uses the same AppUtil value that isNewVersion compares against the server
        // list.
        String version = "v"+ AppUtil.getVersion(this);
        txtVersion.setText(version);

        /***
         * 隐藏2个按钮
         */
        btnToken.setVisibility(View.GONE);
        btnWeb.setVisibility(View.GONE);
    }

    public void CheckVersion(){
        try{
            // A visible dialog means a check is already running, so a second tap does nothing.
            if(_ProgressDialog==null||!_ProgressDialog.isShowing())
            {
                timer=new Handler();
                timerRunnable=new Runnable() {
                    @Override
                    public void run() {
                        if(_ProgressDialog!=null&&_ProgressDialog.isShowing())
                            _ProgressDialog.dismiss();
                    }
                };
                // If no reply arrives within ten seconds, the dialog is dismissed; a reply that
                // comes later still runs mHandler.
                timer.postDelayed(timerRunnable, 1000*10);//10秒后关闭等待窗口
                // The dialog cannot be cancelled by the user, so only the timeout or the reply
                // closes it.
                _ProgressDialog=ProgressDialog.show(this, null, getString(R.string.lan_94), true, false);
                // VersionUtil is given mHandler and delivers its result there instead of returning
                // it.
                VersionUtil versionUtil=new VersionUtil(mHandler);
                versionUtil.getXml();
            }

        }catch(Exception exception){

        }
    }

    public void isNewVersion(){
        try{
            // A null or empty list ends the check silently, with no toast.
            if(listVersion==null||listVersion.size()<=0){
                return;
            }
            // Any difference between the first entry's ID and the installed version counts as an
            // update, whether the server value is higher or lower; an exact match shows the lan_95
            // message.
            if(!listVersion.get(0).ID.equals(AppUtil.getVersion(this))){
                Toast.makeText(SysSettingActivity.this,getString(R.string.lan_3),Toast.LENGTH_SHORT).show();
                //以下代码使用浏览器更新APK
                String weburl="https://development.vendor.example/sensor/temperature/android/app.apk";
                // The APK is fetched through the browser by opening its address with a VIEW
                // intent; if nothing handles it, the error toast names the address.
                try{
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(weburl);
                    intent.setData(content_url);
                    startActivity(intent);
                }catch(Exception exception){
                    Toast.makeText(SysSettingActivity.this,"Open url:"+weburl+" error",Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(SysSettingActivity.this,getString(R.string.lan_95),Toast.LENGTH_SHORT).show();
            }
        }catch(Exception ex){

        }
    }

    /**
     * Created during field setup with no looper argument, so it runs on the activity's UI thread,
     * and isNewVersion can show toasts and start activities from it.
     */
    Handler mHandler = new Handler(){
        @SuppressWarnings("unchecked")
        public void handleMessage(Message message){
            // 处理从子线程发送过来的消息
            switch (message.what){
                case 8193:// 请求到服务器返回值
                    // 拿到网络返回的版本号list
                    listVersion = (List<VersionUtil.NetVersion>) message.obj;
                    isNewVersion();
                    break;
            }
            // Every message, whatever its what value, closes the dialog and removes the pending
            // timeout.
            if(_ProgressDialog!=null&&_ProgressDialog.isShowing())
                _ProgressDialog.dismiss();
            timer.removeCallbacks(timerRunnable);
            super.handleMessage(message);
        }
    };
}

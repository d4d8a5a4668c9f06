/*
 * Lets the user choose a connect timeout of 30 or 60 seconds and saves it through AppConfig. The
 * radio buttons are set from the current AppConfig.ConnectTimeout when the page opens, and the
 * submit button writes the choice back and calls SubmitChange.
 */
package tzone.btlogger.Page;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

public class SysSettingConfigureActivity extends Activity {
    private ImageView btnBack;
    private RadioButton rbtnCT30;
    private RadioButton rbtnCT60;
    private Button btnSubmit;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//除去标题
        this.setContentView(R.layout.activity_sys_setting_configure);

        btnBack=(ImageView)findViewById(R.id.btnBack);
        rbtnCT30=(RadioButton)findViewById(R.id.rbtnCT30);
        rbtnCT60=(RadioButton)findViewById(R.id.rbtnCT60);
        btnSubmit=(Button)findViewById(R.id.btnSubmit);

        /**
         * 返回
         */
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();//转到上级页面
            }
        });

        /**
         * 提交
         */
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                try {
                    // Unless the 60-second option is checked, 30000 is saved.
                    if (rbtnCT60.isChecked())
                        AppConfig.ConnectTimeout = 60000;
                    else
                        AppConfig.ConnectTimeout = 30000;
                    // If SubmitChange throws, the failure toast is shown and the page stays open
                    // so the user can try again.
                    AppConfig.SubmitChange();
                    Toast.makeText(SysSettingConfigureActivity.this, getString(R.string.lan_92), Toast.LENGTH_SHORT).show();
                    finish();
                }catch (Exception exception){
                    Toast.makeText(SysSettingConfigureActivity.this, getString(R.string.lan_93), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only a stored value of exactly 30000 selects the 30 option; any other value shows as 60.
        if (AppConfig.ConnectTimeout == 30000) {
            rbtnCT30.setChecked(true);
            rbtnCT60.setChecked(false);
        } else {
            rbtnCT30.setChecked(false);
            rbtnCT60.setChecked(true);
        }
    }
}

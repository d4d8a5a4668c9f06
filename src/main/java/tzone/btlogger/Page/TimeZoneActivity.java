/*
 * Shows the device's current time-zone offset in hours next to the local clock, copies that offset
 * into AppConfig.Timezone, and opens the system date settings so the user can change it. Show runs
 * once on creation and again when the settings screen returns, matched through request code 0, so
 * the label reflects any change made there.
 */
package tzone.btlogger.Page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.Utils.DateUtil;

import java.util.Date;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

public class TimeZoneActivity extends Activity {

    private Button btnSubmit;
    private ImageView btnBack;
    private EditText txtTimezone;
    private TextView labTimezone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_time_zone);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtTimezone = (EditText) findViewById(R.id.txtTimezone);
        labTimezone = (TextView) findViewById(R.id.labTimezone);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        btnBack.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                TimeZoneActivity.this.finish();
            }
        });

        btnSubmit.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    // The "+" is stripped so a signed entry like "+8" parses, and Integer.parseInt
                    // rejects anything non-integral, e.g. "5.5", which shows the failure toast
                    // instead.
                    AppConfig.Timezone = Integer.parseInt(txtTimezone.getText().toString().replace("+", ""));
                    AppConfig.SubmitChange();
                    Toast.makeText(TimeZoneActivity.this, getString(R.string.lan_92), Toast.LENGTH_SHORT).show();
                    TimeZoneActivity.this.finish();
                } catch (Exception e) {
                    Toast.makeText(TimeZoneActivity.this, getString(R.string.lan_93), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The manual entry field and submit button are hidden, leaving only the label visible.
        txtTimezone.setEnabled(false);
        txtTimezone.setVisibility(View.GONE);
        btnSubmit.setVisibility(View.GONE);

        Show();
        try {
            // The catch lets the screen still open on devices with no activity for this action.
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
        }
    }

    public void Show() {
        int offsetMinutes = 0;
        try {
            // If the offset cannot be read, Show returns before touching AppConfig or the views.
            offsetMinutes = DateUtil.GetTimeZone();
        } catch (Exception e1) {
            return;
        }
        try {
            // offset is reported in minutes; shown in hours
            AppConfig.Timezone = offsetMinutes / 60.0;
            // A negative value carries its own minus sign, and zero prints as "0.0" with no sign.
            if (AppConfig.Timezone > 0) {
                txtTimezone.setText("+" + AppConfig.Timezone);
            } else {
                txtTimezone.setText("" + AppConfig.Timezone);
            }
            labTimezone.setText(getString(R.string.lan_273) + ":" + DateUtil.ToString(new Date(), "yyyy/MM/dd HH:mm:ss") + "\n" + getString(R.string.lan_274) + ":" + (AppConfig.Timezone > 0 ? "+" + AppConfig.Timezone : AppConfig.Timezone));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored because the settings screen returns no meaningful result; the
        // refresh runs regardless.
        switch (requestCode) {
            case 0:
                Show();
                break;
        }
    }
}

/*
 * Switches AppConfig.IsShowToken on or off through a pair of radio buttons and saves it with
 * AppConfig.SubmitChange. onCreate sets the buttons from the stored flag. Submit writes the flag
 * back, shows a toast and closes, or shows a failure toast and stays open if an exception occurs.
 */
package tzone.btlogger.Page;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

public class TokenActivity extends Activity {

    private RadioButton rbtnEnable, rbtnDisable;
    private Button btnSubmit;
    private ImageView btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_token);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        rbtnEnable = (RadioButton) findViewById(R.id.rbtnEnable);
        rbtnDisable = (RadioButton) findViewById(R.id.rbtnDisable);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        btnBack.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                TokenActivity.this.finish();
            }
        });

        btnSubmit.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    // Only the enable button is read, so any state where it is unchecked, even
                    // with neither button checked, saves false.
                    if (rbtnEnable.isChecked()) {
                        AppConfig.IsShowToken = true;
                    } else {
                        AppConfig.IsShowToken = false;
                    }
                    AppConfig.SubmitChange();
                    Toast.makeText(TokenActivity.this, getString(R.string.lan_92), Toast.LENGTH_SHORT).show();
                    TokenActivity.this.finish();
                } catch (Exception e) {
                    Toast.makeText(TokenActivity.this, getString(R.string.lan_93), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Both buttons are set explicitly so that exactly one is checked, whatever the layout's
        // defaults.
        if (AppConfig.IsShowToken) {
            rbtnEnable.setChecked(true);
            rbtnDisable.setChecked(false);
        } else {
            rbtnEnable.setChecked(false);
            rbtnDisable.setChecked(true);
        }
    }
}

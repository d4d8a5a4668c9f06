/*
 * Lets the user pick Celsius or Fahrenheit for display. The radios start from
 * AppConfig.TemperatureUnit. Submit stores the choice, saves all settings, shows a toast and
 * closes the screen.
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

public class FormatActivity extends Activity {
    private ImageView btnBack;
    private RadioButton rbtnCelsius;
    private RadioButton rbtnFahrenheit;
    private Button btnSubmit;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_format);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        rbtnCelsius = (RadioButton) findViewById(R.id.rbtnCelsius);
        rbtnFahrenheit = (RadioButton) findViewById(R.id.rbtnFahrenheit);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Only the Fahrenheit radio decides: 1 when checked, else 0, the codes
                    // TemperatureUnitUtil reads.
                    AppConfig.TemperatureUnit = rbtnFahrenheit.isChecked() ? 1 : 0;
                    AppConfig.SubmitChange();
                    Toast.makeText(FormatActivity.this, getString(R.string.lan_92), Toast.LENGTH_SHORT).show();
                    finish();
                } catch (Exception exception) {
                    Toast.makeText(FormatActivity.this, getString(R.string.lan_93), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Any code other than 1, including unknown values, shows as Celsius; the two calls use
        // complementary tests, so exactly one radio starts checked.
        rbtnCelsius.setChecked(AppConfig.TemperatureUnit != 1);
        rbtnFahrenheit.setChecked(AppConfig.TemperatureUnit == 1);
    }
}

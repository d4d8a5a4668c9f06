/*
 * Shows the signed-in user's name and email and lets them turn automatic sync on or off, pick its
 * interval and save both to AppConfig, or log out through AppSession. onCreate maps the stored
 * AutoSyncInterval to a spinner position, and the Save handler maps the position back. Both
 * mappings use the same six entries (10, 15, 20, 30, 45 and 60 minutes), so they must be changed
 * together with the label array. Logging out ends the screen with RESULT_OK.
 */
package tzone.btlogger.Page.Cloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.R;

public class UserActivity extends Activity {

    private TextView txtUserName, txtEmail;
    private CheckBox ccbAutoSyncEnabled;
    private Button btnLogOut, btnSave;
    private ImageView btnBack;
    /**
     * Backs the interval spinner with the fixed minute labels built at the end of onCreate.
     */
    private ArrayAdapter<String> SyncIntervalAdapter;
    private Spinner listAutoSyncInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtUserName = (TextView) findViewById(R.id.txtUserName);
        txtEmail = (TextView) findViewById(R.id.txtEmail);

        ccbAutoSyncEnabled = (CheckBox) findViewById(R.id.ccbAutoSyncEnabled);
        listAutoSyncInterval = (Spinner) findViewById(R.id.listAutoSyncInterval);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnLogOut = (Button) findViewById(R.id.btnLogOut);

        btnBack.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                UserActivity.this.finish();
            }
        });

        btnSave.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    // The interval is saved whether or not the box is checked.
                    AppConfig.AutoSync = ccbAutoSyncEnabled.isChecked();
                    int selectedItemPosition = listAutoSyncInterval.getSelectedItemPosition();
                    // Spinner position is turned into minutes, e.g. position 3 ("30 min") stores
                    // 30. Position 0, or -1 when nothing is selected, falls through to 10.
                    if (selectedItemPosition == 1) {
                        AppConfig.AutoSyncInterval = 15;
                    } else if (selectedItemPosition == 2) {
                        AppConfig.AutoSyncInterval = 20;
                    } else if (selectedItemPosition == 3) {
                        AppConfig.AutoSyncInterval = 30;
                    } else if (selectedItemPosition == 4) {
                        AppConfig.AutoSyncInterval = 45;
                    } else if (selectedItemPosition == 5) {
                        AppConfig.AutoSyncInterval = 60;
                    } else {
                        AppConfig.AutoSyncInterval = 10;
                    }

                    // Called only after both AutoSync and AutoSyncInterval are assigned, so one
                    // call saves the pair.
                    AppConfig.SubmitChange();
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.lan_92, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } catch (Exception e) {
                }
            }
        });

        btnLogOut.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    AppSession.Logout(UserActivity.this);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.lan_260, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // Click handlers already run on the UI thread, so the runnable executes at
                    // once; RESULT_OK tells the caller the session ended.
                    UserActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UserActivity.this.setResult(RESULT_OK, null);
                            UserActivity.this.finish();
                        }
                    });
                } catch (Exception e) {
                }
            }
        });

        // The label order must match the position-to-minutes mapping in both the Save handler and
        // the restore block below.
        String[] mItems = {"10 min", "15 min", "20 min", "30 min", "45 min", "60 min"};
        SyncIntervalAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mItems);
        SyncIntervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listAutoSyncInterval.setAdapter(SyncIntervalAdapter);

        // When a value is null the view keeps its layout text.
        if (AppSession.UserName != null) {
            txtUserName.setText(AppSession.UserName);
        }
        if (AppSession.Email != null) {
            txtEmail.setText(AppSession.Email);
        }

        // With sync off the spinner is reset to 10 min whatever interval is stored, e.g. a stored
        // 45 becomes 10 if the user then presses Save.
        if (AppConfig.AutoSync) {
            ccbAutoSyncEnabled.setChecked(true);
            if (AppConfig.AutoSyncInterval == 15) {
                listAutoSyncInterval.setSelection(1);
            } else if (AppConfig.AutoSyncInterval == 20) {
                listAutoSyncInterval.setSelection(2);
            } else if (AppConfig.AutoSyncInterval == 30) {
                listAutoSyncInterval.setSelection(3);
            } else if (AppConfig.AutoSyncInterval == 45) {
                listAutoSyncInterval.setSelection(4);
            } else if (AppConfig.AutoSyncInterval == 60) {
                listAutoSyncInterval.setSelection(5);
            } else {
                listAutoSyncInterval.setSelection(0);
            }
        } else {
            ccbAutoSyncEnabled.setChecked(false);
            listAutoSyncInterval.setSelection(0);
        }
    }

}

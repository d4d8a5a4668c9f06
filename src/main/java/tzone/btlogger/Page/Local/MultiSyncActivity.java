/*
 * Runs a batch sync of nearby loggers in a fixed order: onCreate asks for a token, Scan collects
 * devices from scan callbacks for about sixteen seconds, ShowList offers the collected list, and
 * StartSync hands it to MultiSyncService. _DeviceList is shared by all of these steps. The scan
 * callback appends to it, the user can remove rows, and the same list backs the list adapter and
 * goes to the sync service. IsRunning, IsScanning and IsSyncing link the two background threads to
 * the page's life. The scan countdown thread and the progress-polling thread each post their UI
 * changes through runOnUiThread.
 */
package tzone.btlogger.Page.Local;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.ILocalBluetoothCallBack;
import com.OBVANIA.Bluetooth.Temperature.BroadcastService;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;
import com.OBVANIA.Bluetooth.Utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import tzone.btlogger.Core.MultiSyncService;
import tzone.btlogger.R;

public class MultiSyncActivity extends ListActivity {

    public ImageView btnStart;
    public ImageView btnBack;
    public TextView txtActivityTitle;
    public LinearLayout linearLayoutProgress;
    public TextView txtProgress;
    /**
     * Rebuilt by every RefreshListView call. The sync polling thread pushes service progress into
     * whichever instance is current.
     */
    private ListView_SyncDeviceListAdapter _ListView_deviceAdapter;

    /**
     * Initial text of the token dialog. It is replaced by the text the user confirms and passed to
     * MultiSyncService.
     */
    private String _Token = "000000";
    /**
     * Set in onCreate and cleared only in onDestroy. Both worker loops read it to learn that the
     * page has closed.
     */
    public boolean IsRunning = false;
    /**
     * Keeps a second Scan call from starting another scan. Clearing it ends the countdown loop at
     * its next pass.
     */
    public boolean IsScanning = false;
    /**
     * True from StartSync until the polling thread sees the service stop. While it is set, list
     * rows cannot be removed.
     */
    public boolean IsSyncing = false;
    /**
     * Devices in arrival order. Row positions in the list view match indexes here, because each
     * adapter is built straight on this list, so removal by clicked position hits the right entry.
     */
    private List<Device> _DeviceList = new ArrayList<>();
    private BluetoothAdapter _BluetoothAdapter;
    private BroadcastService _BroadcastService;
    /**
     * Only OnEntered acts. Updates, exits and scan completion are ignored, so a device stays
     * listed once accepted.
     */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {

        @Override
        public void OnEntered(BLE bluetoothLeDevice) {
            try {

                Device device = new Device();
                // Scan data that Device cannot parse is dropped without logging.
                if (!device.fromScanData(bluetoothLeDevice)) {
                    return;
                }

                // A device is kept only if its SN is exactly eight characters and both model and
                // firmware are non-empty.
                if (device.SN == null || device.SN.length() != 8 || StringUtil.IsNullOrEmpty(device.HardwareModel) || StringUtil.IsNullOrEmpty(device.Firmware)) {
                    return;
                }
                // For this one model, firmware must parse as an integer above 10. "10" is rejected
                // and "11" accepted. A non-numeric firmware throws in parseInt, which the catch
                // below logs, so the device is skipped.
                if (device.HardwareModel.equals("3901") && (Integer.parseInt(device.Firmware) <= 10)) {
                    return;
                }
                // Only signals stronger than -60 are kept. -55 is added, while -60 and -72 are
                // not. Nothing checks for an SN already listed, so each accepted call appends one
                // entry.
                if (device.RSSI > -60) {

                    _DeviceList.add(device);
                }


            } catch (Exception ex) {
                Log.e("MultiSyncActivity", "OnEntered => ex:" + ex.toString());
            }
        }

        @Override
        public void OnUpdate(BLE bluetoothLeDevice) {

        }

        public void OnExited(BLE bluetoothLeDevice) {

        }

        @Override
        public void OnScanComplete() {
        }
    };

    private MultiSyncService _MultiSyncService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_multi_sync);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btnBack = (ImageView) this.findViewById(R.id.btnBack);
        txtActivityTitle = (TextView) this.findViewById(R.id.txtActivityTitle);
        btnStart = (ImageView) this.findViewById(R.id.btnStart);
        linearLayoutProgress = (LinearLayout) this.findViewById(R.id.linearLayoutProgress);
        txtProgress = (TextView) this.findViewById(R.id.txtProgress);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With an empty list the Start button does nothing.
                        if (_DeviceList.size() > 0)
                            StartSync();
                    }
                });

            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    // While syncing, clicks are ignored so the list handed to the service keeps
                    // its entries.
                    if (IsSyncing) {
                        return;
                    }

                    TextView txtSN = (TextView) view.findViewById(R.id.txtSN);
                    String sn = txtSN.getText().toString();
                    new AlertDialog.Builder(MultiSyncActivity.this).setMessage("(" + sn + ")" + getString(R.string.lan_174))
                            .setPositiveButton(R.string.lan_198, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Removing by position shifts later entries up by
                                                // one. RefreshListView then rebuilds the adapter so
                                                // rows and indexes line up again. The catch absorbs
                                                // a stale position.
                                                _DeviceList.remove(position);
                                                RefreshListView();
                                            } catch (Exception ex) {
                                            }

                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.lan_199, null)
                            .setCancelable(false)
                            .show();
                } catch (Exception ex) {
                }
            }
        });


        // The Start button stays hidden until the user declines the sync prompt in ShowList. The
        // progress row appears only once Scan begins.
        btnStart.setVisibility(View.GONE);
        linearLayoutProgress.setVisibility(View.GONE);
        IsRunning = true;
        InputToken();
    }

    public void InputToken() {
        final EditText txtToken = new EditText(this);
        txtToken.setText(_Token);
        // The dialog has no negative button. Cancelling it, for example with back, closes the
        // page, and only confirming leads to Scan.
        new AlertDialog.Builder(this).setTitle(R.string.lan_201).setView(txtToken)
                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // The token is the dialog's next initial text and the one the sync
                            // service sends.
                            _Token = txtToken.getText().toString();
                        } catch (Exception ex) {
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Scan();
                            }
                        });
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Keeps one BroadcastService across calls but re-runs Init every time, before the IsScanning
     * check, so a repeated call re-initialises without starting a second scan.
     */
    protected void Scan() {

        try {
            if (_BroadcastService == null) {
                _BroadcastService = new BroadcastService();
            }

            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            _BluetoothAdapter = manager.getAdapter();

            // After a failed Init the page closes without scanning.
            if (!_BroadcastService.Init(_BluetoothAdapter, _LocalBluetoothCallBack)) {
                Toast.makeText(this, getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            if (IsScanning) {
                return;
            }

            IsScanning = true;
            linearLayoutProgress.setVisibility(View.VISIBLE);
            _BroadcastService.StartScan();

            // Countdown thread. Each pass posts the label and sleeps one second. With i from 0 to
            // 15 there are sixteen sleeps, and at i = 16 the scan is stopped, so scanning lasts
            // about sixteen seconds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int i = 0;
                        while (IsScanning) {
                            final int j = i;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Posts for j of 15 or more are ignored, so the label
                                        // stops at "(1)" rather than showing zero or a negative
                                        // value.
                                        if (j >= 15)
                                            return;

                                        // Shows the seconds left: j = 0 shows (15) and j = 14
                                        // shows (1).
                                        txtProgress.setText("(" + (15 - j) + ")" + getString(R.string.lan_244));
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                            if (i > 15) {
                                _BroadcastService.StopScan();
                                IsScanning = false;
                                break;
                            }
                            i++;
                            Thread.sleep(1000);
                        }

                        // ShowList runs once the loop exits, by timeout or by IsScanning being
                        // cleared, unless the page has closed. An exception in the loop skips it.
                        if (!IsRunning) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowList();
                            }
                        });

                    } catch (Exception ex) {
                    }
                }
            }).start();
        } catch (Exception ex) {
            // Any setup failure, such as a missing Bluetooth service, resets IsScanning and closes
            // the page after a message.
            Log.e("MultiSyncActivity", "Scan => ex:" + ex.toString());
            IsScanning = false;
            Toast.makeText(this, getString(R.string.lan_100) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Runs on the UI thread after the scan. An empty list gives a non-cancelable dialog whose
     * button closes the page. Otherwise the list is shown and the user is asked whether to sync
     * now.
     */
    public void ShowList() {
        try {
            if (_DeviceList.size() == 0) {
                new AlertDialog.Builder(MultiSyncActivity.this).setTitle(R.string.lan_2)
                        .setMessage(R.string.lan_100)
                        .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MultiSyncActivity.this.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                linearLayoutProgress.setVisibility(View.GONE);

                RefreshListView();
                // The literal text "count" in the title resource is replaced by the list size, so
                // with three devices it reads 3 in that spot.
                new AlertDialog.Builder(MultiSyncActivity.this).setTitle(
                        getString(R.string.lan_240).replace("count", (_DeviceList.size() + "")))
                        .setMessage(R.string.lan_241)
                        .setPositiveButton(R.string.lan_198, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        StartSync();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.lan_199, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Declining keeps the page open with the Start button
                                        // visible, so rows can be removed before starting by hand.
                                        btnStart.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        })
                        .setCancelable(false)
                        .show();

            }
        } catch (Exception ex) {
            Log.e("MultiSyncActivity", "ShowList => ex:" + ex.toString());
        }
    }

    /**
     * Binds a fresh adapter to the same _DeviceList each time rather than updating the old one.
     * The polling thread must read the field anew on each pass.
     */
    public void RefreshListView() {
        try {
            _ListView_deviceAdapter = new ListView_SyncDeviceListAdapter(this, _DeviceList);
            setListAdapter(_ListView_deviceAdapter);
            _ListView_deviceAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            Log.e("MultiSyncActivity", "RefreshListView => ex:" + ex.toString());
        }
    }

    /**
     * Gives the service the current list and token and starts it. A polling thread then mirrors
     * the service's Progress into the adapter every three seconds until the service reports it has
     * stopped or the page closes.
     */
    public void StartSync() {
        try {
            IsSyncing = true;
            txtActivityTitle.setText(R.string.lan_242);
            btnStart.setVisibility(View.GONE);

            _MultiSyncService = new MultiSyncService(this, _BluetoothAdapter, _DeviceList, _Token);
            _MultiSyncService.Start();

            new Thread(new Runnable() {
                @Override
                public void run() {


                    while (IsRunning) {
                        try {

                            // UpdateStatus runs on the worker thread. Only the redraw is posted to
                            // the UI thread.
                            _ListView_deviceAdapter.UpdateStatus(_MultiSyncService.Progress);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (this) {
                                        try {
                                            _ListView_deviceAdapter.notifyDataSetChanged();
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                            });


                            // The check comes after the update so the final progress is drawn once
                            // before the loop ends.
                            if (!_MultiSyncService.IsRunning)
                                break;

                            Thread.sleep(3000);

                        } catch (Exception ex) {

                        }
                    }

                    // The completion dialog appears only if the page is still open. Clearing
                    // IsSyncing here allows row removal again.
                    if (IsRunning) {
                        IsSyncing = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtActivityTitle.setText(R.string.lan_238);
                                new AlertDialog.Builder(MultiSyncActivity.this).setTitle(R.string.lan_2)
                                        .setMessage(R.string.lan_243)
                                        .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Opens the report list without finishing this page,
                                                // so it stays on the back stack.
                                                Intent intent = new Intent(MultiSyncActivity.this, ReportListActivity.class);
                                                startActivity(intent);

                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                        });
                    }
                }
            }).start();

        } catch (Exception ex) {
            Log.e("MultiSyncActivity", "StartSync => ex:" + ex.toString());
        }
    }

    @Override
    protected void onDestroy() {
        try {
            Log.i("MultiSyncActivity", "onDestroy");
            // Clearing IsRunning ends the StartSync polling thread at its next check, and
            // IsScanning the scan countdown. The scan and the sync service are then stopped.
            IsRunning = false;
            IsScanning = false;
            if (_BroadcastService != null)
                _BroadcastService.StopScan();

            if (_MultiSyncService != null) {
                _MultiSyncService.Dispose();
            }
        } catch (Exception ex) {
            Log.e("MultiSyncActivity", "onDestroy:" + ex.toString());
        }

        // Called after the flags are cleared and the services are stopped, as Activity requires
        // the super call.
        super.onDestroy();
    }
}

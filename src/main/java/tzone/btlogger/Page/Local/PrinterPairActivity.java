/*
 * Shows the pairing state of one Bluetooth device, whose MAC address arrives in the launching
 * intent's "MacAddress" extra. From this screen the user can bond with the device, save it as the
 * default printer in AppConfig, and print a test page. onCreate resolves the device, wires the
 * buttons, registers a receiver for found and bond-state broadcasts, and then starts bonding at
 * once through Pair. InitView enables only the pair button while the device is unbonded, and only
 * the default-printer and print-test buttons once it is bonded. The receiver keeps _Device and the
 * screen in step as the bond changes, and onDestroy unregisters it.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Core.PrintHelper;
import tzone.btlogger.Model.Printer;
import tzone.btlogger.R;

public class PrinterPairActivity extends Activity
{

    private ImageView btnBack;
    private TextView txtActivityTitle;
    private TextView labStatus;
    private Button btnPait;
    private Button btnDefaultPrinter;
    private Button btnPrintTest;

    /**
     * Read once from the intent. It becomes the title, the exact-match key the receiver compares
     * against device.getAddress(), the address saved for the default printer (uppercased), and the
     * target passed to PrintHelper.
     */
    private String _MacAddress;
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth. The getRemoteDevice call in
     * onCreate then throws, and the catch there shows lan_115 and finishes.
     */
    private BluetoothAdapter _BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice _Device = null;
    private ProgressDialog _ProgressDialog;
    private Dialog _AlertDialog;

    /**
     * A fresh helper is made on each PrintTest, and any previous one is disconnected first.
     */
    private PrintHelper _Print = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_printer_pair);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtActivityTitle = (TextView) findViewById(R.id.txtActivityTitle);
        labStatus = (TextView) findViewById(R.id.labStatus);
        btnPait = (Button) findViewById(R.id.btnPait);
        btnDefaultPrinter = (Button) findViewById(R.id.btnDefaultPrinter);
        btnPrintTest = (Button) findViewById(R.id.btnPrintTest);

        try
        {
            // With no extras, bundle is null and the next line throws. An address that
            // getRemoteDevice rejects also throws. Both paths land in the catch, which shows
            // lan_115 and finishes. finish() does not stop onCreate, so the listeners, InitView,
            // the receiver registration and Pair still run; their own catches absorb a null
            // _Device.
            final Bundle bundle = getIntent().getExtras();
            _MacAddress = bundle.getString("MacAddress");
            _Device = _BluetoothAdapter.getRemoteDevice(_MacAddress);
            if (_Device == null)
            {
                Toast.makeText(this, getString(R.string.lan_114), Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception ex)
        {
            Toast.makeText(this, getString(R.string.lan_115), Toast.LENGTH_SHORT).show();
            finish();
        }

        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        btnPait.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Pair();
            }
        });

        btnDefaultPrinter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Printer printer = new Printer();
                    printer.Name = _Device.getName();
                    // The saved address is uppercased whatever case the extra used.
                    printer.MacAddress = _MacAddress.toUpperCase();
                    // IsPair records the bond state at the moment of saving, not later changes.
                    if (_Device.getBondState() == BluetoothDevice.BOND_BONDED)
                        printer.IsPair = true;
                    else
                        printer.IsPair = false;
                    AppConfig.DefaultPrinter = printer;
                    AppConfig.SubmitChange();
                    // The dialog's only button closes the activity. Any exception in this handler,
                    // such as from a null _Device, is swallowed and nothing is saved or shown.
                    new AlertDialog.Builder(PrinterPairActivity.this)
                            .setTitle(getString(R.string.lan_2))
                            .setMessage(getString(R.string.lan_92))
                            .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    finish();
                                }
                            }).show();
                } catch (Exception ex)
                {
                }
            }
        });

        btnPrintTest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PrintTest();
            }
        });

        // InitView runs first so the buttons match the starting bond state. Pair below then
        // disables the pair button and shows lan_117 if bonding is started.
        InitView();

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Only bond-state changes set status text in the receiver. A matching ACTION_FOUND just
        // refreshes _Device and the buttons.
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(searchDevices, filter);

        // Bonding starts on open without a tap when the device is unbonded. A bonded device is
        // left as is.
        Pair();
    }

    public void InitView()
    {
        try
        {
            txtActivityTitle.setText(_MacAddress);
            if (_Device.getBondState() == BluetoothDevice.BOND_BONDED)
            {
                labStatus.setText(getString(R.string.lan_88));
                btnPait.setEnabled(false);
                btnDefaultPrinter.setEnabled(true);
                btnPrintTest.setEnabled(true);
            } else
            {
                labStatus.setText(getString(R.string.lan_116));
                btnPait.setEnabled(true);
                btnDefaultPrinter.setEnabled(false);
                btnPrintTest.setEnabled(false);
            }
        } catch (Exception ex)
        {
            finish();
        }
    }

    /**
     * createBond only starts bonding; its outcome arrives later as ACTION_BOND_STATE_CHANGED
     * broadcasts handled by searchDevices. The pair button stays disabled until a broadcast makes
     * InitView re-enable it for a device that is still not bonded.
     */
    public void Pair()
    {
        try
        {
            if (_Device.getBondState() != BluetoothDevice.BOND_BONDED)
            {
                btnPait.setEnabled(false);
                labStatus.setText(getString(R.string.lan_117));
                _Device.createBond();
            }
        } catch (Exception ex)
        {
        }
    }

    @Override
    protected void onDestroy()
    {
        // Balances the registerReceiver call in onCreate, which is reached even when onCreate has
        // already called finish().
        unregisterReceiver(searchDevices);
        super.onDestroy();
    }

    private final BroadcastReceiver searchDevices = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && device.getAddress().equals(_MacAddress))
            {
                // Whichever action matched, the device from the intent replaces _Device and the
                // buttons are refreshed from its current bond state, before the status text
                // below is set.
                _Device = device;
                InitView();
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action))
                {
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
                {
                    switch (device.getBondState())
                    {
                        // InitView above has just enabled the pair button for a non-bonded device,
                        // so it is disabled again while bonding is in progress.
                        case BluetoothDevice.BOND_BONDING:
                            labStatus.setText(getString(R.string.lan_117));
                            btnPait.setEnabled(false);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            labStatus.setText(getString(R.string.lan_88));
                            break;
                        case BluetoothDevice.BOND_NONE:
                            // InitView has left the pair button enabled here, so a failed or
                            // removed bond can be retried.
                            labStatus.setText(getString(R.string.lan_118));
                            break;
                    }
                }
            }
        }
    };

    /**
     * Shows a non-cancelable progress dialog and connects through a new PrintHelper on the calling
     * thread. If Connect returns false, it alerts lan_120 and stops. Otherwise a worker thread
     * waits for IsConnected, prints lan_121 once, and reports lan_122 on success or lan_123 on
     * failure or timeout. Any exception in the setup is swallowed.
     */
    public void PrintTest()
    {
        try
        {
            if (_ProgressDialog != null && _ProgressDialog.isShowing())
            {
                _ProgressDialog.dismiss();
            }
            _ProgressDialog = new ProgressDialog(PrinterPairActivity.this);
            // The arguments mean no title, indeterminate, not cancelable, and no cancel listener,
            // so the dialog stays until code dismisses it.
            _ProgressDialog = ProgressDialog.show(PrinterPairActivity.this, "", getString(R.string.lan_119), true, false, null);

            // The earlier helper is disconnected before being replaced, so only one connection is
            // held at a time.
            if (_Print != null)
            {
                if (_Print.IsConnected)
                    _Print.Disconnect();
                _Print = null;
            }

            _Print = new PrintHelper(PrinterPairActivity.this, _MacAddress);
            if (!_Print.Connect())
            {
                _ProgressDialog.dismiss();
                _AlertDialog = new AlertDialog.Builder(PrinterPairActivity.this)
                        .setTitle(getString(R.string.lan_2))
                        .setMessage(getString(R.string.lan_120))
                        .setPositiveButton(getString(R.string.lan_79), null).show();
                return;
            }

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean printed = false;
                    // The loop checks once a second. trys counts 1 to 11, so it waits about 11
                    // seconds before giving up with printed false.
                    int trys = 1;
                    // Wait up to about ten seconds for the printer connection
                    while (true)
                    {
                        try
                        {
                            Thread.sleep(1000);
                            // An InterruptedException from sleep skips the rest of the iteration,
                            // so trys is not advanced for that pass.
                            if (_Print.IsConnected)
                            {
                                printed = _Print.Print(getString(R.string.lan_121));
                                // The connection is closed right after the single print. The next
                                // test must then connect again.
                                _Print.Disconnect();
                                break;
                            }
                            if (trys > 10)
                            {
                                break;
                            }
                            trys++;
                        } catch (InterruptedException ex)
                        {
                        }
                    }
                    _ProgressDialog.dismiss();
                    if (printed)
                    {
                        // Dialogs are built through runOnUiThread because this code runs on the
                        // worker thread.
                        PrinterPairActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _AlertDialog = new AlertDialog.Builder(PrinterPairActivity.this)
                                        .setTitle(getString(R.string.lan_2))
                                        .setMessage(getString(R.string.lan_122))
                                        .setPositiveButton(getString(R.string.lan_79), null).show();
                            }
                        });
                    } else
                    {
                        PrinterPairActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _AlertDialog = new AlertDialog.Builder(PrinterPairActivity.this)
                                        .setTitle(getString(R.string.lan_2))
                                        .setMessage(getString(R.string.lan_123))
                                        .setPositiveButton(getString(R.string.lan_79), null).show();
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception ex)
        {
        }

    }

}

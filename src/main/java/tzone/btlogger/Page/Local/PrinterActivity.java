/*
 * Lists Bluetooth devices as Printer entries and shows the name of AppConfig.DefaultPrinter.
 * onCreate first fills the list adapter with every bonded device, marked as paired. It then
 * registers a receiver for discovery results and starts a scan, and each device the scan reports
 * goes through the same Add path with its actual bond state. The receiver registered in onCreate
 * is released in onDestroy.
 */
package tzone.btlogger.Page.Local;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Model.Printer;
import tzone.btlogger.R;

public class PrinterActivity extends ListActivity {
    private TextView labDefaultPrinter;
    private ImageView btnBack;
    private ListView_PrinterListAdapter printerListAdapter;
    /**
     * Null on hardware without Bluetooth; onCreate then lists no printers and starts no discovery.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_printer);
        this.btnBack = (ImageView)this.findViewById(R.id.btnBack);
        this.labDefaultPrinter = (TextView)this.findViewById(R.id.labDefaultPrinter);
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            finish();
        }
    });

        if(AppConfig.DefaultPrinter != null) this.labDefaultPrinter.setText("" + AppConfig.DefaultPrinter.Name);

        if(this.printerListAdapter == null) {
            this.printerListAdapter = new ListView_PrinterListAdapter(this);
            this.setListAdapter(this.printerListAdapter);
        }

        //偵測已配對裝置
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : Collections.<BluetoothDevice>emptySet();
        if(pairedDevices.size() > 0) {
            for(BluetoothDevice device : pairedDevices) {
                Printer printer = new Printer();
                printer.Name = device.getName();
                // Both this loop and the receiver upper-case the address, so entries from either
                // source store it in the same form.
                printer.MacAddress = device.getAddress().toUpperCase();
                printer.IsPair = true;
                Add(printer);
            }
        }

        //註冊搜尋裝置廣播
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered before discovery starts so no early result is lost. It is
        // registered even when there is no adapter, so the unconditional unregister in onDestroy
        // always has a registration to match.
        this.registerReceiver(searchDevices, filter);

        //啟動搜尋裝置
        if(this.bluetoothAdapter != null) this.bluetoothAdapter.startDiscovery();
    }

    /**
     * Appends one entry and redraws the list. Failures are logged and swallowed, so one bad device
     * does not stop the bonded-device loop or the receiver.
     */
    private void Add(Printer printer) {
        try
        {
            if(this.printerListAdapter != null) {
                this.printerListAdapter.Add(printer);
                printerListAdapter.notifyDataSetChanged();
            }
        }
        catch(Exception ex)
        {
            Log.e("PrinterActivity", "AddOrUpdate:" + ex.toString());
        }
    }

    /**
     * Runs once per ACTION_FOUND broadcast for as long as the activity is registered, which is
     * from onCreate until onDestroy.
     */
    private final BroadcastReceiver searchDevices = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Printer printer = new Printer();
                printer.Name = device.getName();
                printer.MacAddress = device.getAddress().toUpperCase();

                // Every device found is listed; one not yet bonded shows as unpaired, so it can be
                // opened and paired.
                printer.IsPair = device.getBondState() == BluetoothDevice.BOND_BONDED;
                Add(printer);
            }
        }

    };

    @Override
    protected void onResume()
    {
        // Re-reads the shared default each time the screen returns, so a default chosen while this
        // screen was hidden shows up here.
        if(AppConfig.DefaultPrinter != null) this.labDefaultPrinter.setText("" + AppConfig.DefaultPrinter.Name);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Without it, the activity's receiver would stay
        // registered after the activity is destroyed.
        this.unregisterReceiver(searchDevices);
        super.onDestroy();
    }
}

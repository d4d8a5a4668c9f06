/*
 * Shows each logger found by a BLE scan as a row and, on a tap, hands that row's SN to the next
 * page. The scan is run by a BroadcastService. Every entered or updated advert goes through
 * AddOrUpdate, which uses runOnUiThread so that _DeviceList and the adapter are only changed on
 * the UI thread. Scanning starts only after Init succeeds in onCreate. It is stopped on a tap and
 * again in onDestroy.
 */
package tzone.btlogger.Page.Local;

import android.app.ListActivity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.ILocalBluetoothCallBack;
import com.OBVANIA.Bluetooth.Temperature.BroadcastService;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;

import java.util.ArrayList;
import java.util.List;

import tzone.btlogger.R;

/**
 * Lists the loggers around with their live values; a tap opens the page of the "Type" extra
 * ("1" sync, "2" config, "3" info) for that logger's SN.
 */
public class ScanDeviceActivity extends ListActivity {

    /**
     * Read once in onCreate and compared on every tap. Any value other than "1" or "2" opens
     * DeviceNoConnectActivity.
     */
    private String _Type;
    /**
     * The ListView position indexes this list directly, so the adapter must always be built over
     * this same instance.
     */
    private List<Device> _DeviceList = new ArrayList<>();
    /**
     * Stays null until the first logger is added, because only AddOrUpdate creates it.
     */
    private ListView_SyncDeviceListAdapter _ListView_deviceAdapter;
    private BroadcastService _BroadcastService = new BroadcastService();
    /**
     * Entering and updated adverts take the same path. Exits and scan completion are ignored, so a
     * logger that goes out of range keeps its last row.
     */
    private ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
        @Override
        public void OnEntered(BLE ble) {
            AddOrUpdate(ble);
        }

        @Override
        public void OnUpdate(BLE ble) {
            AddOrUpdate(ble);
        }

        @Override
        public void OnExited(BLE ble) {
        }

        @Override
        public void OnScanComplete() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_multi_sync);
        // Callers must put a "Type" string in the extras, since it is dereferenced on every tap.
        _Type = getIntent().getExtras().getString("Type");

        ((TextView) findViewById(R.id.txtActivityTitle)).setText(R.string.lan_244);
        // The multi-sync layout is reused here, so its start button and progress area are hidden.
        findViewById(R.id.btnStart).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutProgress).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stopping first keeps adverts from reaching an activity that is about to finish.
                // The repeat call in onDestroy is harmless, as BroadcastServiceTest calls StopScan
                // twice in a row.
                _BroadcastService.StopScan();
                Intent intent = new Intent();
                if (_Type.equals("1"))
                    intent.setClass(ScanDeviceActivity.this, SyncActivity.class);
                else if (_Type.equals("2"))
                    intent.setClass(ScanDeviceActivity.this, ConfigActivity.class);
                else
                    intent.setClass(ScanDeviceActivity.this, DeviceNoConnectActivity.class);
                Bundle bundle = new Bundle();
                // The position can index _DeviceList because the adapter was built over that list.
                bundle.putString("SN", _DeviceList.get(position).SN);
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing takes the scan page off the back stack, so Back from the opened page
                // skips it.
                finish();
            }
        });

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Init returns false for a null or disabled adapter (see BroadcastServiceTest). The page
        // then shows a toast and closes.
        if (!_BroadcastService.Init(manager.getAdapter(), _LocalBluetoothCallBack)) {
            Toast.makeText(this, getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
            finish();
            // Without this return, StartScan would run on a service that failed to initialise.
            return;
        }
        _BroadcastService.StartScan();
    }

    /** One row per MAC address; a known logger's row takes its newest advert. */
    private void AddOrUpdate(final BLE ble) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each advert gets a new Device, so a replaced row shares no state with the one it
                // replaces.
                Device model = new Device();
                // Adverts that fail to parse, such as an iBeacon, or whose SN is not exactly 8
                // characters, never get a row.
                if (!model.fromScanData(ble) || model.SN == null || model.SN.length() != 8)
                    return;
                for (int i = 0; i < _DeviceList.size(); i++) {
                    // Rows are matched by MAC address. An update replaces the row in place, and
                    // since the row count is unchanged, notifyDataSetChanged is enough.
                    if (_DeviceList.get(i).MacAddress.equals(model.MacAddress)) {
                        _DeviceList.set(i, model);
                        _ListView_deviceAdapter.notifyDataSetChanged();
                        return;
                    }
                }
                _DeviceList.add(model);
                // The adapter builds its status rows only in its constructor, so a longer list needs a new one.
                _ListView_deviceAdapter = new ListView_SyncDeviceListAdapter(ScanDeviceActivity.this, _DeviceList);
                setListAdapter(_ListView_deviceAdapter);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This also runs when Init failed, where StopScan is called on a service that never
        // started. BroadcastServiceTest shows that an early StopScan does not throw.
        _BroadcastService.StopScan();
        super.onDestroy();
    }
}

/*
 * Configures one Bluetooth temperature logger through a chain of asynchronous steps. The logger is
 * picked by the serial number passed in the "SN" intent extra, and the steps are: an optional
 * token prompt, scan, connect, token check, read, show, edit and write. BroadcastService scans
 * until a broadcast decodes to a Device with that serial. ConfigService then connects to its MAC
 * address and reports progress through the IConfigCallBack field, whose handlers move to the UI
 * thread and call the next step. Boolean flags, shared by the UI thread, the callbacks and one
 * watchdog thread per step, block re-entry and let each watchdog see that its step never finished.
 * The hardware model and firmware strings taken at connect time choose the protocol variant, the
 * visible rows and the allowed input ranges.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.BLEGattService;
import com.OBVANIA.Bluetooth.IConfigCallBack;
import com.OBVANIA.Bluetooth.ILocalBluetoothCallBack;
import com.OBVANIA.Bluetooth.Temperature.BroadcastService;
import com.OBVANIA.Bluetooth.Temperature.ConfigService;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicHandle;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicType;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;
import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.OBVANIA.Bluetooth.Utils.TemperatureUnitUtil;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

public class ConfigActivity  extends Activity {
	//region variable
	private String SN = "";
	/**
	 * Last scanned device whose serial matched; isRetry reconnects to it and treats null as "no
	 * device found".
	 */
	private Device _Device = null;
	/**
	 * Connection to the matched device. Each Connect disposes the old one and creates a new one;
	 * it is also disposed after a successful save and in onDestroy.
	 */
	private ConfigService _ConfigService;
	private BroadcastService _BroadcastService;
	private BluetoothAdapter _BluetoothAdapter;
	private Dialog _AlertDialog;
	private ProgressDialog _ProgressDialog;
	/**
	 * Token sent to CheckToken. It starts as six zeros and is replaced by whatever the user types
	 * in the InputToken dialog.
	 */
	private String Token = "000000";
	/**
	 * Overwritten from the scanned device in Connect; until then the "3A01" value is what model
	 * checks such as DefaultSetting's see.
	 */
	private String HardwareModel = "3A01";
	/**
	 * Decimal firmware number kept as a string. Each firmware gate parses it with
	 * Integer.parseInt, so non-numeric text throws inside the surrounding try.
	 */
	private String Firmware = "";

	/**
	 * Cleared by isRetry and onDestroy. While false, Scan, Connect, ReadConfig and WriteConfig
	 * return at once and the watchdog loops stop waiting.
	 */
	public boolean IsRunning = false;
	private boolean _IsInit = false;
	/**
	 * Set in OnEntered for 3A01 firmware below 10. It makes the first token check use six zeros;
	 * OnWriteCallBack clears it before falling back to Token.
	 */
	private boolean _IsNeedEmptyPassword = false;
	/**
	 * Each step flag here is set when its step starts and is cleared by the step's success path or
	 * by its watchdog thread. A step still flagged when its watchdog's wait ends is therefore
	 * treated as timed out.
	 */
	private boolean _IsScanning = false;
	private boolean _IsConnecting = false;
	private boolean _IsReading = false;
	private boolean _IsWriting = false;
	/**
	 * Set once a read succeeds; after that a disconnect only offers to close the page instead of a
	 * reconnect.
	 */
	private boolean _IsReaded = false;
	/**
	 * Set after a successful write. From then on the scan, service, read and write callbacks
	 * return early, so later events cannot restart the flow.
	 */
	private boolean _IsSaved = false;
	//endregion
	
	//region control
	private ImageView btnBack;
	private ImageView btnLight;
	private EditText txtDeviceName;
	private EditText txtSN;
	private EditText txtToken;
	private Spinner txtInterval;
	private Spinner txtInterval2;
	private Spinner txtTransmitPower;
	private EditText txtSamplingInterval;
	private EditText txtSaveInterval;
	private EditText txtSaveInterval2;
	private EditText txtSavaCount;
	private Switch swIsSaveOverwrite;
	private EditText txtLT;
	private EditText txtHT;
	private TextView labTrip;
	private Switch swTrip;
	private EditText txtTime;
	private EditText txtNotes;
	private EditText txtDescription;
	private Switch swLDOPower;
	private EditText txtLDOVoltage;
	private EditText txtLDOTemp;
	
	private RadioButton rbtnShutdown1;
	private RadioButton rbtnShutdown2;
	
	private Button btnDefault;
	private Button btnSubmit;
	
	private TableRow trDeviceName;
	private TableRow trInterval;
	private TableRow trSaveInterval;
	private TableRow trSamplingInterval;
	private TableRow trSavaCount;
	private TableRow trTrip;
	private TableRow trAlarm;
	private TableRow trTime;
    private TableRow trToken;
	private TableRow trNotes;
	private TableRow trDescription;
	private TableRow trLDO;
	private TableRow trShutdown;
	
	//endregion
	//region Interval Data
		public String[] Interval_Str = { "0.1s", "0.3s", "0.5s", "1s", "2s", "3s", "5s", "10s","20s","30s" };
		/**
		 * Delay in milliseconds for the label at the same index in Interval_Str. GetIntervalIndex
		 * and GetInterval rely on both arrays staying parallel and ascending.
		 */
		public String[] Interval_Int = { "100", "300","500","1000","2000","3000","5000","10000","20000","30000" };
		
		/**
		 * Ordered from strongest to weakest. GetTransmitPowerIndex picks the first entry not above
		 * the given value, so the order must stay descending.
		 */
		public String[] TransmitPower_Str = { "4dBm", "0dBm", "-4dBm", "-8dBm", "-12dBm", "-16dBm", "-20dBm", "-30dBm" };
		public String[] TransmitPower_Int = { "4", "0", "-4", "-8", "-12", "-16", "-20", "-30" };

		/**
		 * Seconds for each label at the same index, for example 10800 for "3h", in ascending order
		 * as GetSamplingIntervalIndex needs.
		 */
		public String[] SamplingInterval_Str = { "1min", "30min", "1h", "3h", "5h", "1day" };
		public String[] SamplingInterval_Int = { "60", "1800", "3600", "10800" ,"18000","86400"};
		
		/**
		 * Spinner position p stands for p+1 seconds. WriteConfig sends (p+1)*1000 ms and
		 * ShowConfig selects Interval/1000 - 1, so position 4 is "5s", or 5000 ms.
		 */
		public String[] Interval2_Str = { "1s", "2s","3s","4s","5s","6s","7s","8s","9s","10s" };
	//endregion
	//region bean
	private ArrayAdapter<String> adapter_Interval;
	private ArrayAdapter<String> adapter_TransmitPower;
	private ArrayAdapter<String> adapter_SamplingInterval;
	private ArrayAdapter<String> adapter_Interval2;
	//endregion
	
	//region life cycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_config);
		
		btnBack=(ImageView)findViewById(R.id.btnBack);

		btnLight=(ImageView)findViewById(R.id.btnLight);

		txtDeviceName=(EditText)findViewById(R.id.txtDeviceName);
		txtSN=(EditText)findViewById(R.id.txtSN);
		txtToken=(EditText)findViewById(R.id.txtToken);
		
		txtInterval=(Spinner)findViewById(R.id.txtInterval);
		txtInterval2=(Spinner)findViewById(R.id.txtInterval2);
		txtTransmitPower=(Spinner)findViewById(R.id.txtTransmitPower);
		txtSamplingInterval=(EditText)findViewById(R.id.txtSamplingInterval);
		txtSaveInterval=(EditText)findViewById(R.id.txtSaveInterval);
		txtSaveInterval2=(EditText)findViewById(R.id.txtSaveInterval2);
		txtSavaCount=(EditText)findViewById(R.id.txtSavaCount);
		swIsSaveOverwrite=(Switch)findViewById(R.id.swIsSaveOverwrite);
		txtLT=(EditText)findViewById(R.id.txtLT);
		txtHT=(EditText)findViewById(R.id.txtHT);
		labTrip=(TextView)findViewById(R.id.labTrip);
		swTrip=(Switch)findViewById(R.id.swTrip);
		txtTime=(EditText)findViewById(R.id.txtTime);
			
		txtNotes=(EditText)findViewById(R.id.txtNotes);
		txtDescription=(EditText)findViewById(R.id.txtDescription);
		
		swLDOPower=(Switch)findViewById(R.id.swLDOPower);
		txtLDOVoltage=(EditText)findViewById(R.id.txtLDOVoltage);
		txtLDOTemp=(EditText)findViewById(R.id.txtLDOTemp);

        rbtnShutdown1=(RadioButton)findViewById(R.id.rbtnShutdown1);
        rbtnShutdown2=(RadioButton)findViewById(R.id.rbtnShutdown2);

		btnDefault=(Button)findViewById(R.id.btnDefault);
		btnSubmit=(Button)findViewById(R.id.btnSubmit);
		
		trDeviceName=(TableRow)findViewById(R.id.trDeviceName);
		trInterval=(TableRow)findViewById(R.id.trInterval);
		trSaveInterval=(TableRow)findViewById(R.id.trSaveInterval);
		trSamplingInterval=(TableRow)findViewById(R.id.trSamplingInterval);
		trSavaCount=(TableRow)findViewById(R.id.trSavaCount);
		trTrip=(TableRow)findViewById(R.id.trTrip);
		trAlarm=(TableRow)findViewById(R.id.trAlarm);
		trTime=(TableRow)findViewById(R.id.trTime);

		trToken=(TableRow)findViewById(R.id.trToken);
		trNotes=(TableRow)findViewById(R.id.trNotes);
		trDescription=(TableRow)findViewById(R.id.trDescription);
		trLDO=(TableRow)findViewById(R.id.trLDO);
		trShutdown=(TableRow)findViewById(R.id.trShutdown);
		
		// getExtras() returns null when the activity was started without extras, and the resulting
		// exception lands in the catch. finish() only schedules the close, so the listeners,
		// InitControl and the first Scan or token prompt below still run.
		try {
			SN = this.getIntent().getExtras().getString("SN");
			if (SN.isEmpty()) {
				Toast.makeText(ConfigActivity.this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (Exception ex) {
			Toast.makeText(ConfigActivity.this, getString(R.string.lan_96), Toast.LENGTH_SHORT).show();
			finish();
		}
		btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

		btnLight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenLight();
            }
        });
		
		// Confirming only fills the form with defaults; nothing reaches the device until Submit
		// runs WriteConfig.
		btnDefault.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(ConfigActivity.this)
                        .setTitle(R.string.lan_2)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.lan_183)
                        .setPositiveButton(R.string.lan_79,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DefaultSetting();
                                    }
                                })
                        .setNegativeButton(R.string.lan_5, null)
                        .show();
            }
        });
		btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteConfig();
            }
        });
		
		// InitControl runs before the flow starts so rows are hidden and Submit is disabled until
		// OnConnected. IsRunning must be true before Scan, which returns otherwise.
		InitControl();
	    IsRunning = true;
	    
	    if (AppConfig.IsShowToken)
	    	InputToken();
	    else
	    	Scan();
	}
	
	/**
	 * Puts the form into its state before any read: spinners get their adapters, optional rows are
	 * hidden and read-only fields are disabled. ShowConfig later shows rows per model and
	 * firmware, and any exception here closes the page.
	 */
	protected void InitControl()
	{
		try{
			btnLight.setVisibility(View.GONE);
			txtToken.setText("000000");

			adapter_Interval = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Interval_Str);
			adapter_Interval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			txtInterval.setAdapter(adapter_Interval);
			
			adapter_Interval2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Interval2_Str);
			adapter_Interval2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			txtInterval2.setAdapter(adapter_Interval2);
			txtInterval2.setVisibility(View.GONE);
			
			adapter_TransmitPower = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, TransmitPower_Str);
			adapter_TransmitPower.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			txtTransmitPower.setAdapter(adapter_TransmitPower);
			
			adapter_SamplingInterval = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SamplingInterval_Str);
			adapter_SamplingInterval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			txtSamplingInterval.setText("60");
			
			swIsSaveOverwrite.setEnabled(false);
			txtSavaCount.setEnabled(false);
			txtTime.setEnabled(false);
			swTrip.setChecked(false);
			txtLDOTemp.setEnabled(false);
			
			trDeviceName.setVisibility(View.GONE);
			trNotes.setVisibility(View.GONE);
			trDescription.setVisibility(View.GONE);
			trShutdown.setVisibility(View.GONE);

			txtSN.setEnabled(false);
			
			trInterval.setVisibility(View.GONE);
			trSamplingInterval.setVisibility(View.GONE);
			trSavaCount.setVisibility(View.GONE);
			trTime.setVisibility(View.GONE);
			trLDO.setVisibility(View.GONE);
            // Token row visibility follows AppConfig.IsShowToken, the same flag onCreate uses to
            // choose between InputToken and Scan.
            if (AppConfig.IsShowToken==false)
            	trToken.setVisibility(View.GONE);

			// Stays disabled until IConfigCallBack.OnConnected enables it.
			btnSubmit.setEnabled(false);
		}
		catch(Exception ex)
		{
			Toast.makeText(ConfigActivity.this, "error", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Asks for the token in a dialog prefilled with the current Token. OK stores the text and
	 * starts Scan; cancelling the dialog closes the page.
	 */
	public void InputToken()
	{
		// The dialog uses its own EditText, which hides the field of the same name; the form's
		// token field is not touched here.
		final EditText txtToken = new EditText(this);
		txtToken.setText(""+Token);
		new AlertDialog.Builder(this)
		.setTitle("SN(" + SN + ")" + getString(R.string.lan_97))
		.setView(txtToken)
		.setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					Token = txtToken.getText().toString();
				}
				catch(Exception ex)
				{
					_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
							.setTitle(getString(R.string.lan_2))
							.setMessage(getString(R.string.lan_98))
							.setPositiveButton(getString(R.string.lan_79),null)
							.show();
				}
				// Scan runs even when reading the text failed, and then the earlier Token is kept.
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
	
	//endregion

	//region process
	protected void Scan()
	{
		// Starts a BLE scan for the device with serial SN and arms a watchdog. Matches arrive in
		// _LocalBluetoothCallBack.OnEntered, which calls Connect; an Init failure only shows a
		// toast and leaves the page open.
		try
		{
			if(!IsRunning) return;
			
			if (SN == null || SN.equals("")) {
				Toast.makeText(ConfigActivity.this, "error", Toast.LENGTH_SHORT).show();
				finish();
			}

			if (_BroadcastService == null)
				_BroadcastService = new BroadcastService();
			
			// The adapter fetched here is also the one Connect passes to ConfigService.
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			_BluetoothAdapter = manager.getAdapter();
			
			if (!_BroadcastService.Init(_BluetoothAdapter,_LocalBluetoothCallBack)) {
			    _IsInit = false;
	    		Toast.makeText(ConfigActivity.this, getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
				return;
			}
			
			_IsInit = true;

			// A second call during a running scan returns here after Init, so only one watchdog
			// exists per scan.
			if (_IsScanning)
				return;

			_IsScanning = true;
			
			_BroadcastService.StartScan();
			
			if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
				_ProgressDialog.dismiss();
			}
			_ProgressDialog = new ProgressDialog(ConfigActivity.this);
			// This dialog is cancelable. Cancelling it, by the user or by the watchdog below,
			// shows a toast and closes the page.
			_ProgressDialog = ProgressDialog
					.show(ConfigActivity.this, "", getString(R.string.lan_99), true, true,new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface arg0) {
							Toast.makeText(ConfigActivity.this, getString(R.string.lan_100), Toast.LENGTH_SHORT).show();
							finish();
						}
					});

	        // Polls once a second, up to 31 times (k goes from 0 to 30), while the scan is still
	        // flagged. Connect clears _IsScanning when a match is found. Still being flagged at
	        // the end means no device with this serial was seen, so the scan is stopped and the
	        // dialog cancelled.
	        Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try
					{	
						int k = 0;
						while(IsRunning && _IsScanning && k <= 30) {
							k++;
							Thread.sleep(1000);
						}
						if(_IsScanning)
						{
							_BroadcastService.StopScan();
							_IsScanning = false;
							if(IsRunning && (_ProgressDialog != null && _ProgressDialog.isShowing())) {
								_ProgressDialog.cancel();
							}
						}
					}
					catch(Exception ex) {
						Log.e("ConfigActivity",ex.toString());
					}
				}
			});
	        thread.start();
		}
		catch(Exception ex)
		{
            _IsInit = false;
            _IsScanning = false;
			Toast.makeText(ConfigActivity.this, getString(R.string.lan_100) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	/**
	 * Receives scan results from BroadcastService. Only OnEntered acts; the other events are
	 * ignored.
	 */
	public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
		@Override
		public void OnUpdate(BLE ble) {
		}

		@Override
		public void OnScanComplete() {
		}

		@Override
		public void OnEntered(BLE ble) {
			// After a successful save, further broadcasts from the device are ignored.
			if(_IsSaved) return;

			final Device device = new Device();
			// Broadcasts that do not decode as a Device, or that decode to another serial, are
			// dropped before _Device is replaced.
			if (!device.fromScanData(ble)) return;

			if (device.SN == null || !device.SN.equals(SN)) return;

			_Device = device;		
			runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					try {
					// Model "3A01" with firmware "9" sets the flag, while "12" does not. A
					// non-numeric firmware throws in parseInt and is only logged, which leaves the
					// flag false; Connect still runs.
					if (device.HardwareModel.equals("3A01") && Integer.parseInt(device.Firmware) < 10)
						_IsNeedEmptyPassword =true;
					}
					catch(Exception ex) {
						Log.e("ConfigActivity",ex.toString());
					}
					// OnEntered can fire for repeated broadcasts; the _IsConnecting check in
					// Connect lets only the first one through.
					Connect(device);
				}
			});
		}

		@Override
		public void OnExited(BLE ble) {
		}
	};

	/**
	 * Stops scanning and records the model and firmware. It then opens a new ConfigService to the
	 * device's MAC with the library's ConnectTimeout and arms a watchdog. Success continues in
	 * _IConfigCallBack.OnServicesed.
	 */
	protected void Connect(final Device device)
	{
		try	
		{
			if(!IsRunning) return;

			if (_IsConnecting)
				return;
			
			// Clearing _IsScanning tells the scan watchdog that its step succeeded, so it does not
			// stop the scan or cancel a dialog later.
			_BroadcastService.StopScan();
			_IsScanning = false;
			
			HardwareModel=device.HardwareModel;
			Firmware=device.Firmware;
			_IsConnecting = true;
			if (_ConfigService != null)
				_ConfigService.Dispose();
			_ConfigService = new ConfigService(_BluetoothAdapter, ConfigActivity.this, device.MacAddress, com.OBVANIA.Bluetooth.AppConfig.ConnectTimeout,_IConfigCallBack);
		
			if(_ProgressDialog!=null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}
			_ProgressDialog = new ProgressDialog(ConfigActivity.this);
			// The user cannot cancel this dialog, but the watchdog's cancel() still fires this
			// listener, which sends a connection timeout to isRetry.
			_ProgressDialog=ProgressDialog.show(ConfigActivity.this,"",getString(R.string.lan_101),true,false,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {	
							runOnUiThread(new Runnable() {
								@Override
								public void run() {	
									isRetry(getString(R.string.lan_102));
								}
							});
						}
					});
			
			  // Waits at most ConnectTimeout/1000 + 1 one-second passes; a 10000 ms timeout gives
			  // up to 11. ReadConfig clears _IsConnecting, so a flag still set means no read was
			  // reached, whether service discovery or the token check stalled. The connection is
			  // then disposed and the dialog cancelled.
			  Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try
						{
							int k = 0;
							while(IsRunning && _IsConnecting && k <= com.OBVANIA.Bluetooth.AppConfig.ConnectTimeout / 1000) {
								k ++;
								Thread.sleep(1000);
							}
							if(_IsConnecting)
							{
								_IsConnecting=false;
								_ConfigService.Dispose();
								if(IsRunning && _ProgressDialog!=null && _ProgressDialog.isShowing())
								{
									_ProgressDialog.cancel();
								}
							}
						}
						catch(Exception ex) {
							Log.e("ConfigActivity",ex.toString());
						}
					}
				});
		        thread.start();
		}
		catch(Exception ex)	{
			_IsConnecting = false;
			Toast.makeText(ConfigActivity.this, getString(R.string.lan_102) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Sends the model-specific read request and arms a watchdog. The answer arrives in
	 * OnReadConfigCallBack, which calls ShowConfig, and ShowConfig clears _IsReading.
	 */
	protected void ReadConfig()
	{
		try
		{
			if(!IsRunning) return;
			
			if (_IsReading)
				return;
			
			// Reaching the read ends the connect step, so the connect watchdog no longer treats
			// the connection as timed out.
			_IsConnecting = false;
			_IsReading = true;
			
			// Hardware model strings choose the read protocol; every model not listed, including
			// 3A01, falls through to the BT05 variant. WriteConfig uses the same mapping and must
			// stay in step with this one.
			if (HardwareModel.equals("3901"))
				_ConfigService.ReadConfig_BT04(Firmware);
			else if (HardwareModel.equals("3C01"))
				_ConfigService.ReadConfig_BT04B(Firmware);
			else if (HardwareModel.equals("3A04"))
				_ConfigService.ReadConfig_BT05B(Firmware);
			else if (HardwareModel.equals("3A06"))
				_ConfigService.ReadConfig_BT05_Onsolution(Firmware);
			else
				_ConfigService.ReadConfig_BT05(Firmware);
			
			if (_ProgressDialog != null && _ProgressDialog.isShowing())  _ProgressDialog.dismiss();
			
			_ProgressDialog= new ProgressDialog(ConfigActivity.this);
			// Cancelling this dialog, which here only the watchdog does, shows a toast and closes
			// the page.
			_ProgressDialog=ProgressDialog.show(ConfigActivity.this,"",getString(R.string.lan_103),true,false,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {	
                            Toast.makeText(ConfigActivity.this, getString(R.string.lan_104), Toast.LENGTH_SHORT).show();
							finish();
						}
					});
			
			// Waits up to 16 one-second passes for ShowConfig to clear _IsReading; otherwise it
			// cancels the dialog, which closes the page.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try
					{
						int k=0;
						while(IsRunning && _IsReading && k<=15) {
							k++;
							Thread.sleep(1000);
						}
						if(_IsReading)
						{
							_IsReading = false;
							if(IsRunning && (_ProgressDialog != null && _ProgressDialog.isShowing())) {
								_ProgressDialog.cancel();
							}
						}
					}
					catch(Exception ex) {
						Log.e("ConfigActivity",ex.toString());
					}
				}
			});
	        thread.start();
		}
		catch(Exception ex)
		{
			_IsReading = false;
			Toast.makeText(ConfigActivity.this, getString(R.string.lan_104) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Copies a read Device into the form, then shows the rows that its model and firmware support.
	 * Any exception, including a non-numeric firmware in a gate, shows a toast and closes the
	 * page. A null device only clears the read state and the dialog.
	 */
	protected void ShowConfig(final Device device)
	{
		try
		{
			_IsReading = false;
			if(_ProgressDialog!=null && _ProgressDialog.isShowing())
				_ProgressDialog.dismiss();
			
			if(device!=null)
			{
				if (device.SN != null)
					txtSN.setText("" + device.SN);
                // Models 3A01 and 3A06 from firmware 15 use the 1 to 10 s spinner. The rest map
                // the millisecond interval to the first list entry at or above it. Interval 3000
                // on 3A06 firmware 15 selects position 2 ("3s"); 750 on a 3901 selects index 3
                // ("1s").
                if ((!HardwareModel.equals("3A01") && !HardwareModel.equals("3A06")) || Integer.parseInt(Firmware)<15)
                    txtInterval.setSelection(GetIntervalIndex(device.Interval));
                else
                    txtInterval2.setSelection(device.Interval/1000 - 1);
			    txtTransmitPower.setSelection(GetTransmitPowerIndex(device.TransmitPower));
			    txtSamplingInterval.setText("" + device.SamplingInterval);	
                txtToken.setText(Token);
                
			    txtSaveInterval.setText("" + device.SaveInterval);

                txtSaveInterval2.setText("" + device.SaveInterval2);

				if (device.IsSaveOverwrite)
					swIsSaveOverwrite.setChecked(true);
				else
					swIsSaveOverwrite.setChecked(false);
			    txtSavaCount.setText("" + device.SavaCount);
			    // LT and HT go through TemperatureUnitUtil with AppConfig.TemperatureUnit for
			    // display. WriteConfig passes the entered text through the two-argument
			    // GetTemperature with the same unit.
			    txtLT.setText("" + new TemperatureUnitUtil(device.LT).GetTemperature(AppConfig.TemperatureUnit));
			    txtHT.setText("" + new TemperatureUnitUtil(device.HT).GetTemperature(AppConfig.TemperatureUnit));

				// Only 3901 and 3C01 show their trip state; other models get a different label and
				// an unchecked switch.
				if(HardwareModel.equals("3901") || HardwareModel.equals("3C01")) {
					labTrip.setText(R.string.lan_142);
					if(device.TripStatus == 0)
					{
						swTrip.setChecked(false);
					}
					else
					{
						swTrip.setChecked(true);
					}
				}
				else
				{
					swTrip.setChecked(false);
					labTrip.setText(R.string.lan_37);
				}
				
				// The clock is shown only when the device sent a time and its firmware is new
				// enough for its model. It is shifted by AppConfig.Timezone hours and formatted as
				// yyyy-MM-dd HH:mm:ss; models outside the four listed never show it.
				if(device.UTCTime != null &&
						(
						(HardwareModel.equals("3901") && Integer.parseInt(Firmware)>=20) ||
						(HardwareModel.equals("3C01") && Integer.parseInt(Firmware)>=26) ||
						((HardwareModel.equals("3A01") || HardwareModel.equals("3A06")) && Integer.parseInt(Firmware)>=7) ||
						(HardwareModel.equals("3A04") && Integer.parseInt(Firmware)>=13)
						)
					){
					txtTime.setText(DateUtil.ToString( 
							DateUtil.DateAddHours(device.UTCTime, AppConfig.Timezone),
							"yyyy-MM-dd HH:mm:ss"));
				}
				
				// -1000 marks an LDO reading as absent, and the field then keeps its earlier text.
				swLDOPower.setChecked(false);		
				if(device.LDOVoltage!=-1000)
					txtLDOVoltage.setText(""+device.LDOVoltage);
				if(device.LDOTemp!=-1000)
	    			txtLDOTemp.setText(""+device.LDOTemp);

                // This firmware gate must match the one in WriteConfig, so that name, notes and
                // description are only written to devices that show them.
                if (Firmware != null && !Firmware.equals("") &&
						(
						(HardwareModel.equals("3901") && Integer.parseInt(Firmware)>=17) ||
						(HardwareModel.equals("3C01") && Integer.parseInt(Firmware)>=26) ||
						((HardwareModel.equals("3A01") || HardwareModel.equals("3A06")) && Integer.parseInt(Firmware)>=5) ||
						(HardwareModel.equals("3A04") && Integer.parseInt(Firmware)>=13)
						))
				{
                    trDeviceName.setVisibility(View.VISIBLE);
					trNotes.setVisibility(View.VISIBLE);
					trDescription.setVisibility(View.VISIBLE);
					txtDeviceName.setText(device.Name);
					txtNotes.setText(device.Notes);
					txtDescription.setText(device.Description);
				}
				
				// A 3901 with firmware 10 or lower hides the save and alarm rows and shows the
				// sampling and interval rows. This matches the special cases WriteConfig allows
				// for that firmware.
				if (Firmware != null && !Firmware.equals("") &&
					(HardwareModel.equals("3901") && Integer.parseInt(Firmware)<=10))
				{
					trSavaCount.setVisibility(View.GONE);
					trTrip.setVisibility(View.GONE);
					trAlarm.setVisibility(View.GONE);
					trSaveInterval.setVisibility(View.GONE);

					trSamplingInterval.setVisibility(View.VISIBLE);
					trInterval.setVisibility(View.VISIBLE);
				}
				
				// Reset before the check below, so txtInterval2 appears only for 3A01 or 3A06 from
				// firmware 15, in place of txtInterval.
				txtInterval2.setVisibility(View.GONE);

                if((HardwareModel.equals("3A01") || HardwareModel.equals("3A06")) && Integer.parseInt(Firmware)>=15)
                {
                	trInterval.setVisibility(View.VISIBLE);
                	txtInterval.setVisibility(View.GONE);
                	txtInterval2.setVisibility(View.VISIBLE);
                }

                // Only 3A06 shows the shutdown row. Shutdown 1 checks the second radio button and
                // any other value the first, the same mapping WriteConfig reads back.
                if(HardwareModel.equals("3A06"))
                {
                	trShutdown.setVisibility(View.VISIBLE);
                	if(device.Shutdown==1)
                	{
                		rbtnShutdown1.setChecked(false);
                		rbtnShutdown2.setChecked(true);
                	}
                	else
                	{
                		rbtnShutdown1.setChecked(true);
                		rbtnShutdown2.setChecked(false);
                	}
                }
			}
		}
		catch(Exception ex)
		{
			Toast.makeText(ConfigActivity.this, getString(R.string.lan_105) + " ex:" + ex.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Builds a new Device from the form and checks each field in order, stopping with an alert at
	 * the first failure. Only when all checks pass does it set _IsWriting, send the model-specific
	 * write and arm a watchdog. The result arrives in OnWriteConfigCallBack.
	 */
	protected void WriteConfig()
	{
		try	{
			if(!IsRunning) return;
			
			// A dropped link disables Submit until OnConnected enables it again.
			if(!_ConfigService.IsConnected) {
				Toast.makeText(ConfigActivity.this, getString(R.string.lan_151), Toast.LENGTH_SHORT).show();
				btnSubmit.setEnabled(false);
				return;
			}
			
			if (_IsWriting)
				return;
			
			Device device = new Device();
			// Model and firmware come from the connected device, not the form, so the write uses
			// the same protocol as the read.
			device.HardwareModel = HardwareModel;
			device.Firmware = Firmware;

			device.SN=txtSN.getText().toString();
			if (device.SN == null && !device.SN.isEmpty() &&  device.SN.length()!=8) {
	    		_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
		        .setTitle(getString(R.string.lan_2))
		        .setMessage(getString(R.string.lan_96))
		        .setPositiveButton(getString(R.string.lan_79),null)
		        .show();
	    		return;
			}

			device.MeasuredPower=-1000;
			device.Interval=-1;
			device.TransmitPower=-1000;
			device.Token=Token;
			
			device.Token=txtToken.getText().toString();
			// An empty token passes, and a non-empty one must be exactly six digits. "12345" and
			// "12a456" are rejected, while "012345" is accepted.
			if (device.Token != null && !device.Token.isEmpty() &&
					(device.Token.length()!=6 || !Pattern.matches("\\d+", device.Token))) {
	    		_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
		        .setTitle(getString(R.string.lan_2))
		        .setMessage("Password is error. Length of 6 characters [0-9]")
		        .setPositiveButton(getString(R.string.lan_79),null)
		        .show();
	    		return;
			}

            // Same split as ShowConfig. Spinner 2 position p gives (p+1)*1000 ms, and spinner 1
            // goes through GetInterval, which falls back to 500 ms for an out-of-range position.
            if ((HardwareModel.equals("3A01") || HardwareModel.equals("3A06")) && Integer.parseInt(Firmware)>=15)
			    device.Interval = (txtInterval2.getSelectedItemPosition() + 1)*1000;
            else		
			    device.Interval = GetInterval(txtInterval.getSelectedItemPosition());
			
		    device.TransmitPower = GetTransmitPower(txtTransmitPower.getSelectedItemPosition());

			 try {
		    	device.SamplingInterval=Integer.parseInt(txtSamplingInterval.getText().toString());
			 }
			 catch(Exception exx) {
		    	_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
		        .setTitle(getString(R.string.lan_2))
		        .setMessage(getString(R.string.lan_106))
		        .setPositiveButton(getString(R.string.lan_79),null)
		        .show();
		    	return;
			 }

	    	try {
		    	device.SaveInterval = Integer.parseInt(txtSaveInterval.getText().toString());

                device.SaveInterval2 = Integer.parseInt(txtSaveInterval2.getText().toString());

				// Both save intervals must lie in 10..3600. Only a 3901 with numeric firmware 10
				// or lower accepts values outside that range, and then sends both as 0. Values 5
				// and 30 on firmware 8 become 0 and 0; on firmware 11 they raise the alert. Blank
				// or non-numeric text fails parseInt and lands in the catch below.
				if ((device.SaveInterval<10 || device.SaveInterval>3600) || (device.SaveInterval2<10 || device.SaveInterval2>3600))
				{
					if (Firmware == null || Firmware.equals("") ||
						!HardwareModel.equals("3901") || Integer.parseInt(Firmware)>10)
					{
			    		_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
				        .setTitle(getString(R.string.lan_2))
				        .setMessage(getString(R.string.lan_107) + " [10,3600]")
				        .setPositiveButton(getString(R.string.lan_79),null)
				        .show();
			    		
			    		return;
					}
					else
					{
						device.SaveInterval = 0;

                        device.SaveInterval2 = 0;
					}
			    }
		    }
		    catch(Exception exx) {
		    	_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
				.setTitle(getString(R.string.lan_2))
				.setMessage(getString(R.string.lan_107))
				.setPositiveButton(getString(R.string.lan_79),null)
				.show();
    	
            	return;
	    	}

			if (swIsSaveOverwrite.isChecked())
				device.IsSaveOverwrite = true;
			else
				device.IsSaveOverwrite = false;
	    	try {
		    	// The field is disabled in InitControl and filled by ShowConfig, so the count read
		    	// from the device is sent back as shown.
		    	device.SavaCount = Integer.parseInt(txtSavaCount.getText().toString());
	    	}
	    	catch(Exception exx) {
	    		_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
		        .setTitle(getString(R.string.lan_2))
		        .setMessage(getString(R.string.lan_108))
		        .setPositiveButton(getString(R.string.lan_79),null)
		        .show();
	    		
	    		return;
	    	}
	    	
	    	// Limits are given in Celsius and converted into the display unit so they compare with
	    	// what was typed. 3A04 allows -40..80, 3901 and 3C01 allow -25..100 (unchecked on 3901
	    	// firmware 10 or lower), and other models allow -25..60. DefaultSetting uses the same
	    	// bounds.
	    	try {
		    	double lt = Double.parseDouble(txtLT.getText().toString());
		    	double ht = Double.parseDouble(txtHT.getText().toString());
	
		    	if (HardwareModel.equals("3A04")) {
		    		double min = new TemperatureUnitUtil(-40.0).GetTemperature(AppConfig.TemperatureUnit);
		    		double max = new TemperatureUnitUtil(80.0).GetTemperature(AppConfig.TemperatureUnit);
                    if (lt<min || lt>max || ht<min || ht>max) {
							
			    		_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
				        .setTitle(getString(R.string.lan_2))
				        .setMessage(getString(R.string.lan_109) + " ["+min+","+max+"]")
				        .setPositiveButton(getString(R.string.lan_79),null)
				        .show();
                    	return;
                    }
				}	
		    	else if(HardwareModel.equals("3901") || HardwareModel.equals("3C01")) {
		    		// 3901 with firmware 10 or lower has no alarm range check
		    		if (!HardwareModel.equals("3901") || Integer.parseInt(Firmware)>10)
		    		{
			    		double min = new TemperatureUnitUtil(-25.0).GetTemperature(AppConfig.TemperatureUnit);
			    		double max = new TemperatureUnitUtil(100.0).GetTemperature(AppConfig.TemperatureUnit);
	                    if (lt<min || lt>max || ht<min || ht>max) {
								
				    		_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
					        .setTitle(getString(R.string.lan_2))
					        .setMessage(getString(R.string.lan_109) + " ["+min+","+max+"]")
					        .setPositiveButton(getString(R.string.lan_79),null)
					        .show();
	                    	return;
	                    }
		    		}
				}
		    	else {
                    double min = new TemperatureUnitUtil(-25.0).GetTemperature(AppConfig.TemperatureUnit);
                    double max = new TemperatureUnitUtil(60.0).GetTemperature(AppConfig.TemperatureUnit);
                    if (lt<min || lt>max || ht<min || ht>max) {
				
			    		_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
				        .setTitle(getString(R.string.lan_2))
				        .setMessage(getString(R.string.lan_109) + " ["+min+","+max+"]")
				        .setPositiveButton(getString(R.string.lan_79),null)
				        .show();
                        return;
                    }
				}
		    		
		    	// The values are converted and stored only after the range check. The LT > HT
		    	// rejection then compares the converted values, so equal thresholds pass.
		    	device.LT = new TemperatureUnitUtil().GetTemperature(AppConfig.TemperatureUnit,lt);
		    	device.HT = new TemperatureUnitUtil().GetTemperature(AppConfig.TemperatureUnit,ht);

		    	if(device.LT > device.HT) {
		    		_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
			        .setTitle(getString(R.string.lan_2))
			        .setMessage(getString(R.string.lan_109))
			        .setPositiveButton(getString(R.string.lan_79),null)
			        .show();
			    	
		    		return;
		    	}
	    	}
	    	catch(Exception exx) {
	    		_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
		        .setTitle(getString(R.string.lan_2))
		        .setMessage(getString(R.string.lan_109))
		        .setPositiveButton(getString(R.string.lan_79),null)
		        .show();
	    		
	    		return;
	    	}
    	    	
	    	if (swTrip.isChecked())
	    		device.TripStatus = 1;
	    	else
	    		device.TripStatus=0;

			// If the voltage text does not parse, LDO power is sent as off instead of the write
			// failing.
			if(swLDOPower.isChecked())
			{
				device.LDOPower=1;
				try
				{
					device.LDOVoltage=Double.parseDouble(txtLDOVoltage.getText().toString());	
				}
				catch(Exception zex)
				{
					device.LDOPower=0;
				}
			}
			else
				device.LDOPower=0;
			
            if(rbtnShutdown2.isChecked())
            {
            	device.Shutdown=1;
            }
            else
            {
            	device.Shutdown=0;
            }
            
            // The name must fit in 7 UTF-8 bytes, and notes and description in 20 each. A
            // non-ASCII character takes two or more bytes, so "Fridge1" passes while seven
            // accented letters do not. Below the gate these three fields stay unset on the Device.
            if (Firmware != null && !Firmware.equals("") &&
					(
					(HardwareModel.equals("3901") && Integer.parseInt(Firmware)>=17) ||
					(HardwareModel.equals("3C01") && Integer.parseInt(Firmware)>=26) ||
					((HardwareModel.equals("3A01") || HardwareModel.equals("3A06")) && Integer.parseInt(Firmware)>=5) ||
					(HardwareModel.equals("3A04") && Integer.parseInt(Firmware)>=13)
					)
				){
	            device.Name=txtDeviceName.getText().toString();
				device.Notes=txtNotes.getText().toString();
				device.Description=txtDescription.getText().toString();
                if (device.Name!=null && !device.Name.equals("") && device.Name.getBytes("UTF-8").length>7) {
                    _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                            .setTitle(getString(R.string.lan_2))
                            .setMessage("Deivce name is not empty and length of no more than 7 bytes")
                            .setPositiveButton(getString(R.string.lan_79),null)
                            .show();
                    return;
                }
                else if (device.Notes.getBytes("UTF-8").length>20 || device.Description.getBytes("UTF-8").length>20) {
                    _AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
                            .setTitle(getString(R.string.lan_2))
                            .setMessage("Notes or Description length of no more than 20 bytes")
                            .setPositiveButton(getString(R.string.lan_79),null)
                            .show();
                    return;
                }
			}       
	    	
			// Submit stays disabled while writing; OnWriteConfigCallBack or the watchdog enables
			// it again.
			_IsWriting = true;
			btnSubmit.setEnabled(false);
			if (HardwareModel.equals("3901"))
    			_ConfigService.WriteConfig_BT04(device);
			else if (HardwareModel.equals("3C01")) 
    			_ConfigService.WriteConfig_BT04B(device);
			else if (HardwareModel.equals("3A04"))
    			_ConfigService.WriteConfig_BT05B(device);
			else if (HardwareModel.equals("3A06"))
				_ConfigService.WriteConfig_BT05_Onsolution(device);
			else
				_ConfigService.WriteConfig_BT05(device);
	    	
			//进度框
			if(_ProgressDialog!=null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}
			
			_ProgressDialog = new ProgressDialog(ConfigActivity.this);
			// No cancel listener, so a write timeout does not close the page.
			_ProgressDialog = ProgressDialog.show(ConfigActivity.this, "",
					getString(R.string.lan_110), true, false, null);
			
			//打开线程检查是否写入完成
	        Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try
					{
						int k = 0;
						while(IsRunning && _IsWriting && k <= 15) {
							k++;
							Thread.sleep(1000);
						}
						runOnUiThread(new Runnable() { public void run() {
						if(_IsWriting)
						{
							_ProgressDialog.dismiss();
							btnSubmit.setEnabled(true);
							_IsWriting = false;
						}
						}});
					}
					catch(Exception ex) {
						Log.e("ConfigActivity",ex.toString());
					}
				}
			});
	        thread.start();
		}
		catch(Exception ex)
		{
			// An unexpected exception enables Submit and clears _IsWriting, so another attempt can
			// start.
			Log.e("ConfigActivity", "WriteConfig:" + ex.toString());
			
			_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
			.setTitle(getString(R.string.lan_2))
			.setMessage(getString(R.string.lan_111))
			.setPositiveButton(getString(R.string.lan_79),null)
			.show();
			
			
			btnSubmit.setEnabled(true);
			
			_IsWriting = false;
		}
	}

	/**
	 * Fills the form with defaults per model and sends nothing. Transmit power -4 maps to index 2
	 * through GetTransmitPowerIndex; exceptions are swallowed.
	 */
	protected void DefaultSetting()
	{
		try {
			txtToken.setText("000000");
			txtSamplingInterval.setText("5");
			txtTransmitPower.setSelection(GetTransmitPowerIndex(-4));
			txtSaveInterval.setText("60");
	
			txtSaveInterval2.setText("30");

			txtLT.setText("-25");
			txtHT.setText("60");
			
			// 3A04 and 3901/3C01 replace the generic -25..60 thresholds with the bounds
			// WriteConfig enforces for them.
			if (HardwareModel.equals("3A04")) {
				txtLT.setText("-40");
				txtHT.setText("80");
			}
			
			if (HardwareModel.equals("3901") || HardwareModel.equals("3C01")) {
				txtLT.setText("-25");
				txtHT.setText("100");
			}
			
			txtNotes.setText("");
			txtDescription.setText("");
		}
		catch(Exception ex) {
			
		}
	}
	
	/**
	 * Sends the light command only to a 3A04 model, and only over a live connection; other models
	 * get no command and no message.
	 */
	protected void OpenLight()
	{
		try {
			
        	if (_ConfigService == null || !_ConfigService.IsConnected) {
				Toast.makeText(ConfigActivity.this, getString(R.string.lan_151), Toast.LENGTH_SHORT).show();
				btnSubmit.setEnabled(false);
				return;
			}
			
        	if (HardwareModel.equals("3A04"))
        		_ConfigService.OpenLight();
        	
		}
		catch(Exception ex) {
			
		}
	}
	
	/**
	 * Handles a lost or timed-out connection. Clearing IsRunning first stops the watchdog loops
	 * and makes the step methods return. Without a matched device the user can only close the
	 * page. Otherwise, after the pause below, a dialog offers a reconnect that sets IsRunning
	 * again, clears _IsConnecting and calls Connect with the same device.
	 */
	protected void isRetry(final String msg)
	{
		try {
			IsRunning = false;
			
			if(_ProgressDialog != null && _ProgressDialog.isShowing())
				_ProgressDialog.dismiss();
		
		if(_Device == null) {
			_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
			.setTitle(R.string.lan_2)
			.setMessage(msg)	        
			.setPositiveButton(R.string.lan_79,
				new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {	        	   
		               finish();
					}
		        })
		        .setCancelable(false)
		        .show();
		        return;
		}
		
    	  Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					// There is a 3-second pause before the retry prompt appears, unless the page
					// was closed meanwhile.
					Thread.sleep(3000);
					if (isFinishing()) return;
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
							.setTitle(R.string.lan_226)
							.setMessage(msg)
					        .setPositiveButton(R.string.lan_198,
								new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int which) {
					            	   runOnUiThread(new Runnable() {
											@Override
											public void run() {
												IsRunning = true;
												// Cleared so Connect does not return at its re-entry
												// check.
												_IsConnecting = false;
												Connect(_Device);
											}
										});
					               }
							  }
							  )
					        .setNegativeButton(R.string.lan_199,
								new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int which) {
					            	   finish();
					               }
							  }
							  )
							  .setCancelable(false)
							.show();
						}
					});
				}
				catch(Exception ex) {}
			}
		});
        thread.start();
		}
		catch(Exception ex)
		{
			
		}	
	}
	
	/**
	 * Clearing IsRunning first lets the watchdog threads leave their loops. It also makes late
	 * callbacks that reach Scan, Connect, ReadConfig or WriteConfig return at once. Then the scan
	 * is stopped and the connection released.
	 */
	@Override
    protected void onDestroy() { 
		try {
			IsRunning = false;
			if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
		        _ProgressDialog.dismiss();
			}
	        if (_BroadcastService != null)
	        	_BroadcastService.StopScan();
		    if (_ConfigService != null)
    	        _ConfigService.Dispose();
		}
		catch(Exception ex) {
			Log.e("ConfigActivity", ex.toString());
		}
        super.onDestroy();
    }
	//endregion

	//region callback
    public IConfigCallBack _IConfigCallBack = new IConfigCallBack() {
		// After service discovery, picks the next step. Firmware flagged in OnEntered gets a token
		// check with six zeros, and Token is checked when the prompt is enabled; otherwise
		// ReadConfig runs directly. A token check's result arrives in OnWriteCallBack.
		@Override
		public void OnServicesed(List<BLEGattService> gattServices) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
					if (_IsSaved) return;

						if(_IsNeedEmptyPassword) {
							_ConfigService.CheckToken("000000");	
						}
						else if (AppConfig.IsShowToken)	
						{
							_ConfigService.CheckToken(Token);
						}
						else
						{
							ReadConfig();
						}
					}
					catch(Exception ex) {
						Log.e("ConfigActivity", ex.toString());
					}
				}
			});
		}

		@Override
		public void OnReceiveCallBack(UUID uuid, byte[] value) {			
		}

		@Override
		public void OnWriteCallBack(UUID uuid, final boolean isSuccess) {	
			// Only the Token characteristic's write result matters here, and only when a token
			// check was sent (the token prompt is enabled, or the empty token is tried first); every
			// other write acknowledgement is ignored, so config-write results must arrive through
			// OnWriteConfigCallBack instead.
			if ((!AppConfig.IsShowToken && !_IsNeedEmptyPassword) || !uuid.toString().toLowerCase().equals(new CharacteristicHandle().GetCharacteristicUUID(CharacteristicType.Token).toString().toLowerCase()))
				return;
			runOnUiThread(new Runnable() { 
				@Override
                public void run() {
					try {
					if (_IsSaved || _IsWriting) return;
					
					if(isSuccess) {
						ReadConfig();
					}
					else {
						// Firmware flagged in OnEntered is first tried with "000000"; if that is
						// rejected, the user's Token is tried exactly once (when the prompt asked
						// for one), because the flag is cleared before the retry, so a second
						// failure ends the activity.
						if(_IsNeedEmptyPassword && AppConfig.IsShowToken) {
							_IsNeedEmptyPassword = false;
							_ConfigService.CheckToken(Token);
						}
						else
						{
							Toast.makeText(ConfigActivity.this, getString(R.string.lan_168), Toast.LENGTH_SHORT).show();
							finish();
						}
					}
					}
					catch(Exception ex) {Log.e("ConfigActivity", ex.toString()); }
                }
            });
		}

		@Override
		public void OnReadCallBack(UUID uuid, byte[] value) {
		}

		@Override
		public void OnConnected() {	
			// The connection is usable, so Submit is enabled; WriteConfig still checks IsConnected
			// before sending.
			runOnUiThread(new Runnable() { 
				@Override
                public void run() {
					btnSubmit.setEnabled(true);
                }
            });
		}

		// After a successful read, a disconnect only offers to close the page. Before that, it
		// goes to isRetry for a reconnect offer; any open progress dialog is dismissed first.
		@Override
		public void OnDisConnected() {	
			runOnUiThread(new Runnable() { 
				@Override
                public void run() {
					if(_ProgressDialog != null && _ProgressDialog.isShowing()) {
						_ProgressDialog.dismiss();
					}
					btnSubmit.setEnabled(false);
					if(_IsReaded) {
						_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
				    		.setTitle(R.string.lan_2)
				    		.setMessage(R.string.lan_151)	        
				    		.setPositiveButton(R.string.lan_79,
				    			new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int which) {	        	   
									   finish();
				    			}
				    		})
				    		.setCancelable(false)
				    		.show();					
					}
					else
						isRetry(getString(R.string.lan_151));
                }
            });
		}

		// Runs on the callback's thread; only _IsReaded is set here. The map is decoded by
		// ConfigService.GetCofing on the UI thread and handed to ShowConfig. A failed read shows
		// an alert whose OK closes the page.
		@Override
		public void OnReadConfigCallBack(boolean isSuccess, final HashMap<String, byte[]> map) {
			if (_IsSaved) return;
			
			if (isSuccess) {
				_IsReaded = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final Device device = _ConfigService.GetCofing(map);
						ShowConfig(device);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
							.setTitle(getString(R.string.lan_2))
							.setMessage(getString(R.string.lan_104))
							.setPositiveButton(getString(R.string.lan_79),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									finish();
								}
							})
							.setCancelable(false)
							.show();
					}
				});
			}
		}

		// Acts only while _IsWriting is set, so results arriving after the write watchdog gave up
		// are ignored. Success sets _IsSaved, relabels and disables Submit, releases the
		// connection and closes the page after OK. Failure shows an alert and enables Submit only
		// while still connected.
		@Override
		public void OnWriteConfigCallBack(final boolean isSuccess) {
			runOnUiThread(new Runnable() { 
				@Override
                public void run() {
					try {
					if (_IsSaved) return;
					
					if (_IsWriting) {
						if (_ProgressDialog != null && _ProgressDialog.isShowing())
							_ProgressDialog.dismiss();

						_IsWriting = false;
						if (isSuccess) {
							btnSubmit.setEnabled(false);
                            btnSubmit.setText(R.string.lan_152);
							_IsSaved = true;
                            _ConfigService.Dispose();
							_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
								.setTitle(getString(R.string.lan_2))
								.setMessage(getString(R.string.lan_112))
								.setPositiveButton(getString(R.string.lan_79),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										finish();
									}
								}).setCancelable(false)
								.show();
						} else {
							_AlertDialog = new AlertDialog.Builder(ConfigActivity.this)
								.setTitle(getString(R.string.lan_2))
								.setMessage(getString(R.string.lan_113))
								.setPositiveButton(getString(R.string.lan_79),null)
								.show();
							
							if(_ConfigService.IsConnected) {
								btnSubmit.setEnabled(true);
								btnSubmit.setText(R.string.lan_38);
							}
						}
					}
					} catch (Exception ex) {
						Log.e("ConfigActivity",ex.toString());
					}
              }
          });
		}
    };
    //endregion

	//region conver
	public int GetTransmitPowerIndex(int value) {
		// Returns the index of the first entry at or below value in the descending list. -6 gives
		// index 3 (-8dBm) and 10 gives 0 (4dBm); a value below -30 matches nothing and also yields
		// 0.
		try {
			for (int i = 0; i < TransmitPower_Int.length; i++) {
				if (value >= Integer.parseInt(TransmitPower_Int[i]))
					return i;
			}
		} catch (Exception ex) {
			Log.e("GetTransmitPowerIndex", ex.toString());
		}

		return 0;
	}
	
	/**
	 * An out-of-range index, including a spinner's -1 when nothing is selected, is caught and
	 * yields -20.
	 */
	public int GetTransmitPower(int index) {
		
		try {
			return Integer.parseInt(TransmitPower_Int[index]);
		} catch (Exception ex) {
			Log.e("GetTransmitPower", ex.toString());
		}
		
		return -20;
	}
	
	/**
	 * Returns the first entry at or above value in the ascending list: 750 gives 3 (1000 ms) and
	 * 100 gives 0. A value above 30000 matches nothing and yields 0.
	 */
	public int GetIntervalIndex(int value) {
		try {
			for (int i = 0; i < Interval_Int.length; i++) {
				if (value <= Integer.parseInt(Interval_Int[i]))
					return i;
			}
		} catch (Exception ex) {
			Log.e("IntervalConfig", "GetIntervalIndex" + ex.toString());
		}
		return 0;
	}
	
	/**
	 * An out-of-range index is caught and yields 500 ms.
	 */
	public int GetInterval(int index) {
		
		try {
			return Integer.parseInt(Interval_Int[index]);
		} catch (Exception ex) {
			Log.e("IntervalConfig", "GetInterval" + ex.toString());
		}
		
		return 500;
	}
	
	/**
	 * Works like GetIntervalIndex, but a value above 86400 maps to the last entry; 7200 gives 3
	 * (10800 s).
	 */
	public int GetSamplingIntervalIndex(int value) {
		
		try {
			for (int i = 0; i < SamplingInterval_Int.length; i++) {
				if (value <= Integer.parseInt(SamplingInterval_Int[i]))
					return i;
			}
		} catch (Exception ex) {
			Log.e("SamplingInterval", "GetSamplingIntervalIndex" + ex.toString());
		}
		
		return SamplingInterval_Int.length - 1;
	}

	/**
	 * An out-of-range index falls back to the first entry, 60 s.
	 */
	public int GetSamplingInterval(int index) {
		try {
			return Integer.parseInt(SamplingInterval_Int[index]);
		} catch (Exception ex) {
			Log.e("SamplingInterval", "GetSamplingInterval" + ex.toString());
		}

		return Integer.parseInt(SamplingInterval_Int[0]);
	}
	
	   /**
	    * Returns -1 for text that does not parse as an int, including null.
	    */
	   private int GetStringToInt(String value)
   	{
   		try {
   			return Integer.parseInt(value);
   		}
   		catch(Exception ex)
   		{
   			
   		}
   		return -1;
   	}
	//endregion
}

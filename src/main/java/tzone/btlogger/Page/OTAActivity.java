/*
 * Runs an over-the-air firmware upgrade of a Bluetooth logger as a chain of dialogs.
 * CheckLocalFile compares the update files on external storage with AppConfig.SERVER_OTA_VERSION
 * and may hand off to OTADownloadActivity; otherwise InputSN asks for a serial, Scan searches for
 * it, and the scan callback stores the matching Device and calls InputToken. CheckVersion then
 * gates the upgrade on model, battery and version, and Upgrade drives OTAService, whose callbacks
 * update the progress views. Background watchdog threads poll the shared _IsScanning and
 * _IsUpgrading flags to time out scanning and upgrading, and Dispose on destroy stops scanning and
 * the OTA service.
 */
package tzone.btlogger.Page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.ILocalBluetoothCallBack;
import com.OBVANIA.Bluetooth.Temperature.BroadcastService;
import com.OBVANIA.Bluetooth.Temperature.Listener.IOTAService;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;
import com.OBVANIA.Bluetooth.Temperature.Model.FileUpdate;
import com.OBVANIA.Bluetooth.Temperature.OTAService;
import com.OBVANIA.Bluetooth.Utils.StringUtil;

import java.io.File;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

public class OTAActivity extends Activity 
{
	/**
	 * Serial typed by the user; OnEntered compares each parsed device's SN with it, and InputSN
	 * accepts only exactly 8 characters.
	 */
	protected String SN="" ;
	/**
	 * Set by OnEntered on an SN match; CheckVersion reads its HardwareModel, Firmware and Battery,
	 * and Upgrade reads its MacAddress.
	 */
	private Device _Device=null ;
	
	/**
	 * Prefilled into the token dialog and passed to the OTAService constructor; whatever the user
	 * confirms replaces it without checks.
	 */
	protected String _Token = "000000" ;
	/**
	 * Both defaults are overwritten from _Device in CheckVersion before any comparison uses them.
	 */
	protected String HardwareModel = "3A01" ;
	protected String Firmware = "" ;
	/**
	 * Blocks a second StartScan and keeps the scan watchdog loop alive; CheckVersion, the watchdog
	 * timeout and Scan's error path clear it.
	 */
	private boolean _IsScanning=false ;
	/**
	 * True from Upgrade until OnComplete, the 300-second watchdog or Dispose clears it; while true
	 * the back button asks for confirmation and the upgrade watchdog keeps counting.
	 */
	private boolean _IsUpgrading=false ;
	
	private TextView txtProgress ; 
	private TextView txtSpeed ; 
	private ProgressBar progressOTA ;
	
	/**
	 * Only one progress dialog is kept; any showing one is dismissed or replaced before a new one
	 * appears.
	 */
	private ProgressDialog _ProgressDialog;
	private Dialog _AlertDialog ;
	
	private BroadcastService _BroadcastService ;
	private OTAService _OTAService ;
	private BluetoothAdapter _BluetoothAdapter ;
	private ImageView btnBack ;
	/**
	 * Last positive speed from OnWriteSpeed, shown next to the block counts in OnWriteProgress.
	 */
	public double WriteSpeed = 0 ;
	/**
	 * Counts failed completions so that only the first failure offers a retry.
	 */
	private int _UpgradeErrorCount = 0 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Binds the views, wires the back button and resets the progress display, then
		// CheckLocalFile starts the dialog chain.
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ota);
		btnBack = (ImageView)findViewById(R.id.btnBack) ;
		txtProgress = (TextView)findViewById(R.id.txtProgress) ;
		txtSpeed = (TextView)findViewById(R.id.txtSpeed) ;
		progressOTA = (ProgressBar)findViewById(R.id.progressOTA) ;
		
		btnBack.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				OTAActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						// While an upgrade runs, leaving needs confirmation: the positive button
						// finishes, and the negative button has no listener, so it only closes the
						// dialog.
						if(_IsUpgrading==true)
						{
							_AlertDialog = new AlertDialog.Builder(OTAActivity.this)
							.setTitle(R.string.lan_196)
							.setMessage(R.string.lan_197)
							.setPositiveButton(R.string.lan_198, new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									OTAActivity.this.finish();
								}
							})
							.setNegativeButton(R.string.lan_199, null)
							.show();
						}
						else
						{
							OTAActivity.this.finish();
						}
					}
				});
			}
		});
		
		txtProgress.setText(R.string.lan_200) ;
		progressOTA.setProgress(0) ;
		CheckLocalFile() ;
	}
	
	/**
	 * Shows a blank text field for the serial; confirming with a valid serial posts Scan to the UI
	 * thread, and cancelling finishes the activity.
	 */
	public void InputSN()
	{
		final EditText txtSN = new EditText(this) ;
		new AlertDialog.Builder(this).setTitle(R.string.lan_18)  
        .setView(txtSN)  
        .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener() 
        {  
            @Override  
            public void onClick(DialogInterface dialog, int which) 
            {
            	try {
                	SN = txtSN.getText().toString() ;
					}
				catch (Exception e) {}
            	
            	// Any length other than 8, for example "1234567", closes the activity instead of
            	// scanning.
            	if(SN==null || SN.length()!=8)
            	{
            		OTAActivity.this.finish() ;
            		return ;
            	}
            	
            	OTAActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						Scan() ;
					}
				});
            }  
        }).setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				OTAActivity.this.finish() ;
			}
		}).show();
	}
	
	/**
	 * Asked once the wanted device has been found; confirming stores the token and runs
	 * CheckVersion, and cancelling finishes the activity.
	 */
	public void InputToken()
	{
		final EditText txtToken = new EditText(this) ;
		txtToken.setText(_Token) ;
		
		new AlertDialog.Builder(this).setTitle(R.string.lan_201)  
        .setView(txtToken)  
        .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener() 
        {  
            @Override  
            public void onClick(DialogInterface dialog, int which) 
            {
            	try {
					_Token = txtToken.getText().toString() ;
					}
				catch (Exception e) {}
            	
            	OTAActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						CheckVersion() ;
					}
				});
            }  
        }).setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				OTAActivity.this.finish() ;
			}
		}).show();
	}
	
	/**
	 * Tries to open four local update files; a file whose FileUpdate construction throws stays
	 * null and counts as missing. Server version entries map by index: 0 to BT04, 1 to BT05, 2 to
	 * BT04B, 3 to BT05B.
	 */
	protected void CheckLocalFile()
	{
		FileUpdate bt04 = null ; 
		try {
			String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "OTA" + File.separator + "BT04.update" ;
			bt04 = new FileUpdate(FilePath) ;
			}
		catch (Exception e) {}
		
		FileUpdate bt04b = null ; 
		try {
			String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "OTA" + File.separator + "BT04B.update" ;
			bt04b = new FileUpdate(FilePath) ;
			}
		catch (Exception e) {}
		
		FileUpdate bt05 = null ; 
		try {
			String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "OTA" + File.separator + "BT05.update" ;
			bt05 = new FileUpdate(FilePath) ;
			}
		catch (Exception e) {}
		
		FileUpdate bt05b = null ; 
		try {
			String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "OTA" + File.separator + "BT05B.update" ;
			bt05b = new FileUpdate(FilePath) ;
			}
		catch (Exception e) {}
		
		try 
		{
			// Download is considered only when at least one of the first four server entries is
			// non-empty.
			if(AppConfig.SERVER_OTA_VERSION!=null 
					&& (!StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[0]) 
							|| !StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[1]) 
							|| !StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[2]) 
							|| !StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[3])))
			{
				boolean isDownload = false ;
				// Any mismatch, not just a newer server version, asks for a download: server entry
				// 1 "25" against BT05.update at "24" sets isDownload, and so would "23".
				if(!StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[0]) 
						&& (bt04 ==null || Integer.parseInt(bt04.getVersion())!=Integer.parseInt(AppConfig.SERVER_OTA_VERSION[0])))
				{
					isDownload = true ;
				}
				if(!StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[1])
						&& (bt05 ==null || Integer.parseInt(bt05.getVersion())!=Integer.parseInt(AppConfig.SERVER_OTA_VERSION[1])))
				{
					isDownload = true ;
				}
				if(!StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[2])
						&& (bt04b ==null || Integer.parseInt(bt04b.getVersion())!=Integer.parseInt(AppConfig.SERVER_OTA_VERSION[2])))
				{
					isDownload = true ;
				}
				if(!StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[3])
						&& (bt05b ==null || Integer.parseInt(bt05b.getVersion())!=Integer.parseInt(AppConfig.SERVER_OTA_VERSION[3])))
				{
					isDownload = true ;
				}
				
				// The dialog cannot be dismissed without a choice: yes opens the download screen
				// and closes this one, no goes on to serial entry.
				if(isDownload==true)
				{
					_AlertDialog = new AlertDialog.Builder(OTAActivity.this)
					.setTitle(R.string.lan_3)
					.setMessage(R.string.lan_218)
					.setPositiveButton(R.string.lan_198, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							Intent otaDownloadIntent = new Intent(OTAActivity.this,OTADownloadActivity.class) ;
							startActivity(otaDownloadIntent) ;
							OTAActivity.this.finish() ;
						}
					})
					.setNegativeButton(R.string.lan_199, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							InputSN() ;
						}
					})
					.setCancelable(false)
					.show();
					
					return ;
				}
			}
			
			// Reached when there are no server versions or every listed file is present at the
			// same version.
			InputSN() ;
			}
		catch (Exception e) 
		{
			// A version that is not numeric, or a shorter version array, lands here and skips the
			// download offer.
			InputSN() ;
		}
	}
	
	/**
	 * Creates the broadcast service once and initializes it on every call with the adapter and
	 * _LocalBluetoothCallBack; a failed Init shows a toast and closes the activity.
	 */
	protected void Scan()
	{
		try
		{
			if(SN==null || SN.equals(""))
			{
				this.finish() ;
			}
			
			if(_BroadcastService==null)
			{
				_BroadcastService = new BroadcastService() ;
			}
			
			BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			_BluetoothAdapter = bluetoothManager.getAdapter() ;
			
			if(!_BroadcastService.Init(_BluetoothAdapter,_LocalBluetoothCallBack))
			{
				Toast.makeText(this, this.getString(R.string.lan_7), Toast.LENGTH_SHORT).show() ;
				this.finish() ;
				return ;
			}
			
			// Init has already run at this point, but a second scan is not started while one is
			// active.
			if(_IsScanning==true)return ;
			_IsScanning = true ;
			
			_BroadcastService.StartScan() ;
			
			// Replaces any visible progress dialog with a cancelable scanning dialog; cancelling
			// it shows a toast and finishes the activity.
			if(_ProgressDialog!=null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}
			
            _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_99),true,true,new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					Toast.makeText(OTAActivity.this, OTAActivity.this.getString(R.string.lan_100), Toast.LENGTH_SHORT).show() ;
					OTAActivity.this.finish() ;
				}
			}); 
			
			// stop scanning after about 30 seconds without a match
			new Thread(new Runnable() 
			{
	            @Override
	            public void run() 
	            {
	                try
	                {
	                	int i=0 ;
	                	while(_IsScanning==true)
	                	{
	                		// i passes 30 after 31 one-second sleeps; cancel() rather than
	                		// dismiss() fires the dialog's cancel listener, so a timeout also ends
	                		// the activity. If CheckVersion clears _IsScanning first, the loop
	                		// just exits.
	                		if(i>30)
	                		{
	                			_BroadcastService.StopScan() ;
	                			if(_ProgressDialog!=null && _ProgressDialog.isShowing())
		    					{
		                			_ProgressDialog.cancel();
		    					}
	                			_IsScanning=false;
	                			return ;
	                		}
	                		
	                		i++ ;
	                		Thread.sleep(1000) ;
	                	}
	                }
	                catch (Exception e)
	                {
	                }
	            }
	        }).start();
		}
		catch(Exception e)
		{
			Log.e("OTAActivity", "Scan => ex:"+e.toString()) ;
			_IsScanning = false ;
			Toast.makeText(this, getString(R.string.lan_100)+" ex:"+e.toString(), Toast.LENGTH_SHORT).show() ;
			finish() ;
		}
	}
	
	/**
	 * Stops scanning, which also ends the scan watchdog loop, then runs ordered checks, each
	 * ending in a non-cancelable alert whose OK finishes: firmware too old, battery under 20, no
	 * update file, type mismatch, same version and device newer. Upgrade starts only when the
	 * file's version is strictly greater.
	 */
	protected void CheckVersion()
	{
		try
		{
			if(_Device==null)
			{
				Toast.makeText(this, R.string.lan_104, Toast.LENGTH_SHORT).show() ;
				finish() ;
			}
			_BroadcastService.StopScan() ;
			_IsScanning = false ;
			if(_ProgressDialog!=null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}
			
			HardwareModel = _Device.HardwareModel ;
			Firmware = _Device.Firmware ; 
			
			// Model "3A01" needs firmware 11 or above and "3901" needs 24 or above; other models
			// skip this check. Non-numeric firmware throws and ends in the catch below.
			if((HardwareModel.equals("3A01") && Integer.parseInt(Firmware)<11)
					|| (HardwareModel.equals("3901") && Integer.parseInt(Firmware)<24) )
			{
				_AlertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lan_2))
                .setMessage(R.string.lan_202)  
                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish() ;
					}})
				.setCancelable(false)
                .show();
				return ;
			}
			
			if(_Device.Battery<20)
			{
				_AlertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lan_2))
                .setMessage(R.string.lan_203)  
                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish() ;
					}})
				.setCancelable(false)
                .show();
				return ;
			}
			
			FileUpdate bt_update = null ;
			try 
			{
				String FileTar = "BT04" ;
				
				// Models "3A01" and "3A06" use BT05, "3C01" uses BT04B, "3A04" uses BT05B, and
				// every other model falls back to BT04.
				if (HardwareModel.equals("3A01")||HardwareModel.equals("3A06")) {FileTar = "BT05" ; }
				else if (HardwareModel.equals("3C01")) {FileTar = "BT04B" ; }
				else if (HardwareModel.equals("3A04")) {FileTar = "BT05B" ; }
				
				String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "OTA" + File.separator + FileTar + ".update" ;
				bt_update = new FileUpdate(FilePath) ;
			}
			catch (Exception e) {}
			if(bt_update==null)
			{
				_AlertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lan_2))
                .setMessage(R.string.lan_204)  
                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish() ;
					}})
				.setCancelable(false)
                .show();
				return ;
			}
			
			// The file's type must equal the model exactly, so a "3A06" device reading BT05.update
			// needs a file typed "3A06".
			if(!HardwareModel.equals(bt_update.getType()))
			{
				_AlertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lan_2))
                .setMessage(R.string.lan_205)  
                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish() ;
					}})
				.setCancelable(false)
                .show();
				return ;
			}
			
			// Equal versions are caught first with their own message, so the next check only fires
			// when the device is newer, for example firmware "30" against file "28".
			if(Integer.parseInt(this.Firmware)==Integer.parseInt(bt_update.getVersion()))
			{
				_AlertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lan_2))
                .setMessage(R.string.lan_206)  
                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish() ;
					}})
				.setCancelable(false)
                .show();
				return ;
			}
			
			if(Integer.parseInt(this.Firmware)>=Integer.parseInt(bt_update.getVersion()))
			{
				_AlertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lan_2))
                .setMessage(R.string.lan_207)  
                .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish() ;
					}})
				.setCancelable(false)
                .show();
				return ;
			}
			
			Upgrade(bt_update) ;
		}
		catch(Exception e)
		{
			Log.e("OTAActivity", "CheckVersion => ex:"+e.toString()) ;
			Toast.makeText(this, R.string.lan_104, Toast.LENGTH_SHORT).show() ;
			finish() ;
		}
	}
	
	/**
	 * Re-entry is ignored while an upgrade runs. A new OTAService is built for the device's MAC
	 * address and token, given the file through InFileUpdate, and then started; its callbacks come
	 * back off the UI thread and are posted to it.
	 */
	public void Upgrade(final FileUpdate file_bt)
	{
		try
		{
			if(_IsUpgrading==true)return ;
			
			if(_ProgressDialog!=null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}
			
			_IsUpgrading = true ;
			txtProgress.setText("1% "+getString(R.string.lan_208)+"......") ;
			progressOTA.setProgress(1) ;
			_OTAService = new OTAService(this,_BluetoothAdapter,_Device.MacAddress,_Token,new IOTAService() 
			{
				@Override
				public void OnProgress(final int Progress,final int step) 
				{
					OTAActivity.this.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try 
							{
								String progressText = getString(R.string.lan_208) ;
								// Maps the step code to a label: 1, then 2/11/12, then 3 to 9,
								// then 10, then 13 each get their own string, and other codes keep
								// the default. Step 5 at 40 shows "40% " plus the 3-to-9 label and
								// "......".
								if(step==1){progressText = getString(R.string.lan_212) ;}
								else if(step==2 
										|| step==11 
										|| step==12){
									progressText = getString(R.string.lan_213) ;
								}else if(step==3 
										|| step==4 
										|| step==5 
										|| step==6 
										|| step==7 
										|| step==8 
										|| step==9)
								{
									progressText = getString(R.string.lan_214) ;
								}else if(step==10)
								{
									progressText = getString(R.string.lan_215) ;
								}else if(step==13)
								{
									progressText = getString(R.string.lan_216) ;
								}
								
								txtProgress.setText(Progress+"% "+progressText+"......") ;
								progressOTA.setProgress(Progress) ;
				             } 
				             catch (Exception e) 
				             {
				            	Log.e("OTAActivity", "OnProgress => ex:"+e.toString()) ;
				             }
						}
					});
				}
				
				@Override
				public void OnError(final int ErrorCode) 
				{
					OTAActivity.this.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try 
							{
								String errorMessage = getString(R.string.lan_217) ;
								// Error code 33 gets its own message, and every code is appended,
								// as in "(errcode:33)".
								if(ErrorCode==33)
								{
									errorMessage = getString(R.string.lan_227) ;
								}
								
								_AlertDialog = new AlertDialog.Builder(OTAActivity.this)
								.setTitle(R.string.lan_2)
								.setMessage(errorMessage+"(errcode:"+ErrorCode+")")
								.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										OTAActivity.this.finish();
									}
								})
								.setCancelable(false)
								.show();
				             } 
				             catch (Exception e) 
				             {
				            	Log.e("OTAActivity", "OnError => ex:"+e.toString()) ;
				             }
						}
					});
				}
				
				@Override
				public void OnComplete(final boolean isSuccess) 
				{
					OTAActivity.this.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try 
							{
								// Clearing the flag here lets the watchdog loop end and lets a
								// retry pass Upgrade's re-entry guard.
								_IsUpgrading = false ;
								if(isSuccess==true)
								{
									String msg = getString(R.string.lan_209);
									
									_AlertDialog = new AlertDialog.Builder(OTAActivity.this)
									.setTitle(R.string.lan_2)
									.setMessage(msg)
									.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() 
									{
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											OTAActivity.this.finish();
										}
									})
									.setCancelable(false)
									.show();
									
									return ;
								}
								
								// first failure offers one retry
								if(_UpgradeErrorCount==0)
								{
									final String msg = getString(R.string.lan_210);
									_UpgradeErrorCount = _UpgradeErrorCount + 1 ;
									
									_AlertDialog = new AlertDialog.Builder(OTAActivity.this)
									.setTitle(R.string.lan_2)
									.setMessage(msg)
									.setPositiveButton(R.string.lan_195, new DialogInterface.OnClickListener() 
									{
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											// Retrying calls Upgrade with the same file, which
											// builds a fresh OTAService and a new watchdog thread.
											if(_OTAService!=null)
											{
												Upgrade(file_bt) ;
											}
										}
									})
									.setNegativeButton(R.string.lan_79, new DialogInterface.OnClickListener() 
									{
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											OTAActivity.this.finish();
										}
									})
									.setCancelable(false)
									.show();
									
									return ;
								}
								
								// The second and any later failure only reports and finishes.
								final String msg = getString(R.string.lan_211);
								
								_AlertDialog = new AlertDialog.Builder(OTAActivity.this)
								.setTitle(R.string.lan_2)
								.setMessage(msg)
								.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										OTAActivity.this.finish();
									}
								})
								.setCancelable(false)
								.show();
				             } 
				             catch (Exception e) 
				             {
				            	Log.e("OTAActivity", "Upgrade => ex:"+e.toString()) ;
				             }
						}
					});
				}
				
				@Override
				public void OnWriteSpeed(final double speed) 
				{
					OTAActivity.this.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try 
							{
								// Zero or negative speeds are dropped, so the display keeps the
								// last positive value.
								if(speed>0)WriteSpeed = speed ;
				             } 
				             catch (Exception e) 
				             {
				            	Log.e("OTAActivity", "OnWriteSpeed => ex:"+e.toString()) ;
				             }
						}
					});
				}
				
				@Override
				public void OnWriteProgress(final int current, final int total) 
				{
					OTAActivity.this.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try 
							{
								// Renders, for example, "120/480 (3.5Kb/s)" using the speed stored
								// by OnWriteSpeed.
								txtSpeed.setText(current+"/"+total+" ("+WriteSpeed+"Kb/s)") ;
				             } 
				             catch (Exception e) 
				             {
				            	Log.e("OTAActivity", "OnWriteProgress => ex:"+e.toString()) ;
				             }
						}
					});
				}
			});
			_OTAService.InFileUpdate(file_bt) ;
			_OTAService.Start() ;
			
			// give up after about 300 seconds of upgrading
			new Thread(new Runnable() 
			{
	            @Override
	            public void run() 
	            {
	                try
	                {
	                	int i=0 ;
	                	while(_IsUpgrading==true)
	                	{
	                		// i passes 300 after 301 sleeps; the flag is cleared before the
	                		// failure alert is posted, so OnComplete's flag and this loop stop
	                		// agreeing only after the timeout.
	                		if(i>300)
		                	{
	                			_IsUpgrading = false ;
		                		OTAActivity.this.runOnUiThread(new Runnable() 
								{
									@Override
									public void run() 
									{
										_AlertDialog = new AlertDialog.Builder(OTAActivity.this)
										.setTitle(R.string.lan_2)
										.setMessage(R.string.lan_217)
										.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() 
										{
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												OTAActivity.this.finish();
												return ;
											}
										})
										.setCancelable(false)
										.show();
										
									}
								});
		                		return ;
		                	}
	                		
	                		i++ ;
	                		Thread.sleep(1000) ;
	                	}
	                }
	                catch (Exception e)
	                {
	                }
	            }
	        }).start();
		}
		catch(Exception e)
		{
			// Any exception while setting up the upgrade clears the flag, shows the failure toast
			// and closes the activity.
			_IsUpgrading=false;
			Toast.makeText(this,R.string.lan_217, Toast.LENGTH_SHORT).show() ;
			this.finish() ;
		}
	}
	
	/**
	 * Clears _IsUpgrading so the upgrade watchdog exits, closes the progress dialog, stops
	 * scanning and disposes the OTA service; errors are only logged.
	 */
	public void Dispose()
	{
		try
		{
			_IsUpgrading = false ;
			if(_ProgressDialog!=null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}
			
			if(_BroadcastService!=null)
			{
				_BroadcastService.StopScan() ;
			}
			if(_OTAService!=null)
			{
				_OTAService.Dispose() ;
			}
		}
		catch(Exception e)
		{
			Log.e("OTAActivity", "Dispose => "+e.toString()) ;
		}
	}
	
	@Override  
    protected void onDestroy() 
    {  
        // Runs Dispose before the framework teardown so the scan and OTA service stop while the
        // activity still exists.
        Dispose() ;
        super.onDestroy();
    }
	
	/**
	 * Scan listener: each advertisement is parsed into a Device, and unparsable ones or ones with
	 * another SN are ignored. A match stores the device, dismisses the scanning dialog on the UI
	 * thread and asks for the token; scanning goes on until CheckVersion stops it.
	 */
	public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() 
	{	
		@Override
		public void OnEntered(BLE ble) 
		{
			try
			{
				Device device = new Device() ;
				if(!device.fromScanData(ble))return ;
				
				if(device.SN!=null && device.SN.equals(SN))
				{
					_Device = device ;
					OTAActivity.this.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try 
							{
								if(_ProgressDialog!=null && _ProgressDialog.isShowing())
								{
									_ProgressDialog.dismiss() ;
								}
								
								InputToken() ;
				             } 
				             catch (Exception e) 
				             {
				             }
						}
					});
				}
			}
			catch(Exception e)
			{
				Log.e("OTAActivity", "OnEntered => ex:"+e.toString()) ;
			}
		}
		
		// Only OnEntered drives the flow; updates, exits and scan completion take no action.
		@Override
		public void OnUpdate(BLE ble) 
		{
		}

		@Override
		public void OnExited(BLE ble) 
		{
		}

		@Override
		public void OnScanComplete() 
		{
		}
	};
}

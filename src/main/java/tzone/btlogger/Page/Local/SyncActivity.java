/*
 * Runs one sync of a Bluetooth temperature logger chosen by the SN extra and turns its stored
 * records into a saved, charted report. Control passes through a chain of dialogs and callbacks:
 * onCreate optionally asks for a token, Scan finds the advertising device, InputSyncMode may ask
 * for a time range, Connect opens a ConfigService, the config callback checks the token or reads
 * the config, SyncData starts the record stream, DataAnalysis queues each record in Buffer, and
 * SaveData builds the Report and hands it to DataShow and LoadChart. Each stage guards itself with
 * a boolean flag and starts a polling thread that cancels its progress dialog on timeout, while
 * IsRunning stops these loops when the page closes or a retry is pending. The saved report can
 * then be edited, printed, emailed through other pages or posted to a cloud endpoint.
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
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.OBVANIA.Bluetooth.Utils.AppUtil;
import com.OBVANIA.Bluetooth.Utils.BinaryUtil;
import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.OBVANIA.Bluetooth.Utils.StringConvertUtil;
import com.OBVANIA.Bluetooth.Utils.StringUtil;
import com.OBVANIA.Bluetooth.Utils.TemperatureUnitUtil;
import com.alibaba.fastjson.JSON;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.Core.LogHelper;
import tzone.btlogger.Core.PrintHelper;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;
import tzone.btlogger.R;

public class SyncActivity extends Activity
{	
    private ImageView btnBack;
    
    /**
     * Value of the SN intent extra; only a scanned device whose SN equals it is used, and an empty
     * value closes the page.
     */
    private String SN = "";
    /**
     * Last device that matched SN in the scan callback; isRetry reconnects to it, and while it is
     * null a failure only offers closing the page.
     */
    private Device _Device = null;
    /**
     * Token sent by CheckToken when token entry is on; it prefills the input dialog and is
     * replaced by whatever the user types there.
     */
    private String Token = "000000";
    /**
     * Copied from the matched device in Connect; HardwareModel and Firmware then choose the
     * ReadConfig variant and the packet layout in DataAnalysis, where Firmware is parsed as a
     * decimal integer.
     */
    private String DeviceName = "";
    private String HardwareModel = "3A01";
    private String Firmware = "";
    
    /**
     * 页面设置
     */
    public boolean IsRunning = false;
    private Dialog _AlertDialog;
    private ProgressDialog _ProgressDialog;
    
    /**
     * 蓝牙设置
     */
    private BluetoothAdapter _BluetoothAdapter;
    private BroadcastService _BroadcastService;
    private ConfigService _ConfigService;
    private boolean _IsInit = false;
    /**
     * Set in the scan callback for model 3A01 with firmware below 10; it makes OnServicesed try
     * the fixed token 000000 before anything else.
     */
    private boolean _IsNeedEmptyPassword = false;
    /**
     * Each of these flags marks one stage as in progress: the stage method returns early while it
     * is set, and the stage's polling thread stops waiting once it is cleared.
     */
    private boolean _IsScanning = false;
    private boolean _IsConnecting = false;
    private boolean _IsReading = false;
    private boolean _IsSync = false;
    /**
     * Becomes true once DataAnalysis has every expected record or sees an end marker; from then on
     * packets are dropped at the top of DataAnalysis and the idle timer in SyncData no longer
     * cancels the sync.
     */
    private boolean _IsSynced = false;
    private boolean _IsSaving = false;
    
    //云上传
    public boolean IsUploadRunning = false;
    private ImageView btnUp;
    
    //数据
    public Queue<byte[]> Buffer = new LinkedList<byte[]>();
    /**
     * Expected record count: first taken from the config's SavaCount, then replaced by the count
     * carried in start and end marker packets; it is both the progress maximum and the completion
     * target.
     */
    private int _SyncCount = 0;
    /**
     * Number of records queued in this sync; the idle timer in SyncData watches it for movement.
     */
    private int _SyncIndex = 0;
    /**
     * Last percentage shown in the progress dialog, so the bar is moved only in steps of at least
     * 2 points.
     */
    private int _SyncProgress = 0;
    /**
     * 0 for the plain record stream, 1 for the time-tagged stream that needs a time choice; chosen
     * by InputSyncMode from model and firmware.
     */
    private int _SyncMode = 0;
    /**
     * Index of the chosen option in InputSyncDateTime; index 5, the last item, opens the custom
     * range dialog and makes OnWriteCallBack send _SyncBeginTime and _SyncEndTime instead of a
     * preset.
     */
    private int _SyncDateTime = 0;
    /**
     * The default custom range is the last 24 hours: 3600 * 1000 * 24 = 86,400,000 ms before now,
     * which still fits in an int before being added to the long time.
     */
    private Date _SyncBeginTime = new Date(new Date().getTime() - 3600 * 1000 * 24);
    private Date _SyncEndTime = new Date();
    
    /**
     * Report under construction: created in onCreate, filled by Connect, SyncData and SaveData,
     * and stored through ReportHelper.
     */
    private Report _Report;
    
    private PrintHelper _Print = null;
    private LogHelper _LogHelper = null;
    
    /**
     * Summary labels filled by DataShow once the report has been saved.
     */
    private TextView labSN2;
	private TextView labSaveInterval2;
	private TextView labAlarm2;
	private TextView labDataCount2;
	private TextView labTempMax2;
	private TextView labTempMin2;
	private TextView labTempAvg2;
	private TextView labTempMkt2;
	private TextView labHumidityMax2;
	private TextView labHumidityMin2;
	private TextView labHumidityAvg2;
	private TextView labBeginTime2;
	private TextView labEndTime2;
	private TextView labTotalTime2;

	/**
	 * Editable report texts; DataShow fills them from _Report and btnUpdate copies them back.
	 */
	private EditText txtReportName;
	private EditText txtReportNotes;
	private EditText txtReportDescription;
	private Button btnUpdate;
	
	private TextView labPrintDevice2;
	private Button btnPrintReport;
	
	private EditText txtReviceMail;
	private Button btnSendReport;
	
	/**
	 * Drawn by LoadChart after the report is saved, and redrawn when an upload finishes.
	 */
	private LineChart chart;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
      //标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request above has to come before setContentView, as Android requires for
        // window features.
        setContentView(R.layout.activity_sync);
        
        btnBack = (ImageView)this.findViewById(R.id.btnBack);
        
        labSN2 = (TextView)this.findViewById(R.id.labSN2);
        labSaveInterval2 = (TextView)this.findViewById(R.id.labSaveInterval2);
        labAlarm2 = (TextView)this.findViewById(R.id.labAlarm2);
        labDataCount2 = (TextView)this.findViewById(R.id.labDataCount2);
        labTempMax2 = (TextView)this.findViewById(R.id.labTempMax2);
        labTempMin2 = (TextView)this.findViewById(R.id.labTempMin2);
        labTempAvg2 = (TextView)this.findViewById(R.id.labTempAvg2);
        labTempMkt2 = (TextView)this.findViewById(R.id.labTempMkt2);
        labHumidityMax2 = (TextView)this.findViewById(R.id.labHumidityMax2);
        labHumidityMin2 = (TextView)this.findViewById(R.id.labHumidityMin2);
        labHumidityAvg2 = (TextView)this.findViewById(R.id.labHumidityAvg2);
        labBeginTime2 = (TextView)this.findViewById(R.id.labBeginTime2);
        labEndTime2 = (TextView)this.findViewById(R.id.labEndTime2);
        labTotalTime2 = (TextView)this.findViewById(R.id.labTotalTime2);

        txtReportName = (EditText)this.findViewById(R.id.txtReportName);
        txtReportNotes = (EditText)this.findViewById(R.id.txtReportNotes);
        txtReportDescription = (EditText)this.findViewById(R.id.txtReportDescription);
        btnUpdate = (Button)this.findViewById(R.id.btnUpdate);
        
        labPrintDevice2 = (TextView)this.findViewById(R.id.labPrintDevice2);
        btnPrintReport = (Button)this.findViewById(R.id.btnPrintReport);
        txtReviceMail = (EditText)this.findViewById(R.id.txtReviceMail);
        btnSendReport =(Button)this.findViewById(R.id.btnSendReport);
        btnUp = (ImageView)this.findViewById(R.id.btnUp);
        
        chart = (LineChart)this.findViewById(R.id.chart);
        
        try
        {
	        // getExtras() is null when the page is started without extras, so the catch below
	        // covers a missing extra as well as a null SN by showing lan_96 and closing the page.
	        SN = this.getIntent().getExtras().getString("SN");
	        if (SN.isEmpty()) { Toast.makeText(this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show(); this.finish(); }
	        // The report starts with only its SN; every later stage adds to it.
	        _Report = new Report();
	        _Report.SN = SN;
        }
        catch(Exception ex)
        {
        	Toast.makeText(this, getString(R.string.lan_96), Toast.LENGTH_SHORT).show();
        	this.finish();
        }
        
        //返回按钮
        btnBack.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				SyncActivity.this.finish();
			}
		});
        
        //修改报告
        btnUpdate.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				try
				{
					// Copies the three edit fields into _Report and saves them with
					// ReportHelper.Update; the button is enabled only in DataShow, which runs
					// after ReportHelper.Add has returned true.
					_Report.Name = txtReportName.getText().toString();
					_Report.Notes = txtReportNotes.getText().toString();
					_Report.Description = txtReportDescription.getText().toString();
					new ReportHelper().Update(_Report);
					_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
					.setTitle(getString(R.string.lan_2))
					.setMessage(R.string.lan_92)
					.setPositiveButton(getString(R.string.lan_79),null)
					.show();
					return;
				}
				catch(Exception ex)
				{
					_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
					.setTitle(getString(R.string.lan_2))
					.setMessage(R.string.lan_93)
					.setPositiveButton(getString(R.string.lan_79),null)
					.show();
					return;
				}
			}
		});
        
        //发送报告
        btnSendReport.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				_Report.ReviceMail = txtReviceMail.getText().toString();
				// Sending needs a ReportID and a mail address; either one missing shows its own
				// message and stops here.
				if(_Report.ReportID == null || _Report.ReportID.equals(""))
				{
					_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
					.setTitle(getString(R.string.lan_2))
					.setMessage(R.string.lan_158)
					.setPositiveButton(getString(R.string.lan_79),null)
					.show();
					return;
				}
				if(_Report.ReviceMail == null || _Report.ReviceMail.equals(""))
				{
					_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
					.setTitle(getString(R.string.lan_2))
					.setMessage(R.string.lan_159)
					.setPositiveButton(getString(R.string.lan_79),null)
					.show();
					return;
				}
				// The address is stored in AppConfig and committed, so onCreate prefills the field
				// on the next sync.
				AppConfig.ReviceMail = _Report.ReviceMail;
				AppConfig.SubmitChange();
				
				
				// This page finishes before GenerateReportActivity starts, so leaving that page
				// does not come back here.
				SyncActivity.this.finish();
				Intent intent = new Intent(SyncActivity.this, GenerateReportActivity.class);
				Bundle bundle = new Bundle(); 
			    bundle.putString("ID",""+_Report.ReportID); 
			    bundle.putString("ReviceMail",""+_Report.ReviceMail); 
			    intent.putExtras(bundle);
				startActivity(intent);
			}
		});
        
        //打印报告
        btnPrintReport.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Printing needs AppConfig.DefaultPrinter; the report is handed to
				// PrintReportActivity by its ID only.
				if(AppConfig.DefaultPrinter == null)
				{
					_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
					.setTitle(getString(R.string.lan_2))
					.setMessage(getString(R.string.lan_124))
					.setPositiveButton(getString(R.string.lan_79), null)
					.show();
					return;
				}
				Intent intent = new Intent(SyncActivity.this, PrintReportActivity.class);
				Bundle bundle = new Bundle(); 
			    bundle.putString("ID",""+_Report.ReportID); 
			    intent.putExtras(bundle);
				startActivity(intent);
			}
		});
        
        //上传
		btnUp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Without a logged-in session or a report the tap does nothing.
				if(AppSession.UserSessionID != null && _Report != null)
				{
					Cloud_Upload(_Report);
				}
			}
		});
        
		// Report actions stay disabled until DataShow enables update and send; print is enabled
		// only when a default printer exists, and the upload button starts hidden.
		btnUpdate.setEnabled(false);
		btnSendReport.setEnabled(false);
		btnPrintReport.setEnabled(false);
		btnUp.setVisibility(View.GONE);
		if(AppConfig.DefaultPrinter != null){ labPrintDevice2.setText(""+AppConfig.DefaultPrinter.Name); btnPrintReport.setEnabled(true); }
		if(AppConfig.ReviceMail != null && !AppConfig.ReviceMail.equals("")){ txtReviceMail.setText(AppConfig.ReviceMail); }
		
        IsRunning = true;
        
        // With token entry on, the token dialog comes first and its OK starts Scan; otherwise
        // scanning starts at once. IsRunning is already true so Scan does not return early.
        if(AppConfig.IsShowToken)
        {
        	InputToken();
        }
        else{ Scan(); }
    }
    
    public void InputToken()
	{
		// The dialog is prefilled with the current Token and titled with the SN; OK keeps the text
		// and starts Scan, while cancelling by back or an outside touch closes the page.
		final EditText txtToken = new EditText(this);
		txtToken.setText(""+Token);
		new AlertDialog.Builder(SyncActivity.this)
		.setTitle("SN("+SN+")"+getString(R.string.lan_97))
		.setView(txtToken)
		.setPositiveButton(getString(R.string.lan_79),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					Token = txtToken.getText().toString();
				}
				catch(Exception ex)
				{
					_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
					.setTitle(getString(R.string.lan_2))
					.setMessage(getString(R.string.lan_98))
					.setPositiveButton(getString(R.string.lan_79),null)
					.show();
				}
	        // Scan is started even when reading the text failed, in which case the previous Token
	        // is used.
	        runOnUiThread(new Runnable()
	        {
	        	public void run()
	        	{
	        		Scan();
					return;
	        	}
	        });
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        	@Override
        	public void onCancel(DialogInterface dialog)
	        {
	        	SyncActivity.this.finish();
	        }
        })
		.show();
	}
    
    
	/****************************************SyncBLE logic***********************************************/
    public void InputSyncMode(final Device device)
    {
    	// Chooses the sync mode. Models 3A01/3A06 from firmware 12, 3901 from 25, 3C01 from 26 and
    	// 3A04 from 13 get mode 1 and a time choice; all others connect at once in mode 0.
    	// Example: 3901 with firmware 24 satisfies all four clauses and connects; with 25 the
    	// second clause is false, so the time dialog opens.
    	try
    	{
    		if(_ProgressDialog!=null && _ProgressDialog.isShowing())_ProgressDialog.dismiss();
        	
    		_SyncMode = 0;
    		
    		// Each clause parses Firmware only when the model matches, so a non-numeric firmware
    		// throws only for these four models; the empty catch then leaves neither Connect nor
    		// the dialog running.
    		if(
    			(
    				!(device.HardwareModel.equals("3A01") || 
    				device.HardwareModel.equals("3A06")) || 
    				Integer.parseInt(device.Firmware) < 12
    			)
    			&&
    			(
        			!device.HardwareModel.equals("3901") || 
        				Integer.parseInt(device.Firmware) < 25
    			)
    			&&
    			(
                	!device.HardwareModel.equals("3C01") || 
                		Integer.parseInt(device.Firmware) < 26
                )
                &&
                (
                	!device.HardwareModel.equals("3A04") || 
                		Integer.parseInt(device.Firmware) < 13
                	)
                )
    		{
    			Connect(device);
    			return;
    		}
    		
    		_SyncMode = 1;
    		
    		InputSyncDateTime(device);
    	}
    	catch(Exception ex)
    	{
    	}
    }
    public void InputSyncDateTime(final Device device)
    {
    	// Shows six options with the current _SyncDateTime preselected; a tap only records the
    	// index, OK moves on, and cancelling closes the page.
    	try
    	{
    		new AlertDialog.Builder(SyncActivity.this)
    		.setTitle(R.string.lan_232)
    		.setSingleChoiceItems(new String[]{ getString(R.string.lan_233),getString(R.string.lan_234),getString(R.string.lan_235),getString(R.string.lan_236),getString(R.string.lan_237),getString(R.string.lan_180)}, _SyncDateTime,
            		new DialogInterface.OnClickListener()
            		{
		        	    public void onClick(DialogInterface dialog, int which)
		        	    {
		        	        try
		        	        {
		        	            _SyncDateTime = which;
		        	        }
		        	        catch(Exception ex)
		        	        {
		        	        	
		        	        }
		        	    }
		        	})
		        	.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener()
		        	{
		        	    public void onClick(DialogInterface dialog, int whichButton)
		        	    {
		        	    	dialog.dismiss();
		        	    	// Index 5 is the custom-range item; any other index is later written
		        	    	// as a preset through SetSyncDateTimeMode.
		        	    	if(_SyncDateTime == 5)
		        			{
		        	    		SyncActivity.this.runOnUiThread(new Runnable()
		        		        {
		        		        	public void run()
		        		        	{
		        		        		InputSyncDateTimeValue(device);
		        		        		return;
		        		        	}
		        		        });
		        			}
		        	    	else
		        			{
		        	    		SyncActivity.this.runOnUiThread(new Runnable()
		        		        {
		        		        	public void run()
		        		        	{	
		        		        		Connect(device);
		        		        		return;
		        		        	}
		        		        });
		        			}
		        	    }
		        	})
		        	.setOnCancelListener(new DialogInterface.OnCancelListener()
		            {
		            	@Override
		            	public void onCancel(DialogInterface dialog)
		    	        {
		            		SyncActivity.this.finish();
		    	        }
		            })
		        	.show();
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
    public void InputSyncDateTimeValue(final Device device)
    {
    	try
    	{
    		// Builds a two-row form in code, each row a label and a 200 dp text field, prefilled
    		// with _SyncBeginTime and _SyncEndTime in yyyy-MM-dd HH:mm:ss.
    		LinearLayout layoutRange = new LinearLayout(SyncActivity.this);
    		layoutRange.setOrientation(LinearLayout.VERTICAL);
    		layoutRange.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    		
    		LinearLayout layoutBeginTime = new LinearLayout(SyncActivity.this);
    		layoutBeginTime.setOrientation(LinearLayout.HORIZONTAL);
    		layoutBeginTime.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    		TextView labBeginTime = new TextView(SyncActivity.this);
    		labBeginTime.setText("  "+getString(R.string.lan_66));
    		final EditText txtBeginTime = new EditText(SyncActivity.this);
    		txtBeginTime.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dip2px(SyncActivity.this, 200),ViewGroup.LayoutParams.WRAP_CONTENT));
    		layoutBeginTime.addView(labBeginTime);
    		layoutBeginTime.addView(txtBeginTime);
    		layoutRange.addView(layoutBeginTime);
    		
    		LinearLayout layoutEndTime = new LinearLayout(SyncActivity.this);
    		layoutEndTime.setOrientation(LinearLayout.HORIZONTAL);
    		layoutEndTime.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    		TextView labEndTime = new TextView(SyncActivity.this);
    		labEndTime.setText("  "+getString(R.string.lan_67));
    		final EditText txtEndTime = new EditText(SyncActivity.this);
    		txtEndTime.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dip2px(SyncActivity.this, 200),ViewGroup.LayoutParams.WRAP_CONTENT));
    		layoutEndTime.addView(labEndTime);
    		layoutEndTime.addView(txtEndTime);
    		layoutRange.addView(layoutEndTime);
    		
    		txtBeginTime.setText(DateUtil.ToString(_SyncBeginTime, "yyyy-MM-dd HH:mm:ss"));
    		txtEndTime.setText(DateUtil.ToString(_SyncEndTime, "yyyy-MM-dd HH:mm:ss"));
    		
    		// Not cancelable, so the only ways out are OK, which validates and connects, and the
    		// negative button, which returns to the option list.
    		_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
			.setTitle(R.string.lan_180)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(layoutRange)
			.setPositiveButton(R.string.lan_79,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// Both texts must match the same pattern; if ToData throws, the catch
						// below shows lan_181 and its OK closes the page.
						final Date beginTime = DateUtil.ToData(txtBeginTime.getText().toString() ,"yyyy-MM-dd HH:mm:ss");
						final Date endTime = DateUtil.ToData(txtEndTime.getText().toString() ,"yyyy-MM-dd HH:mm:ss");
						runOnUiThread(new Runnable()
				        {
				        	public void run()
				        	{
				        		// A begin later than the end shows lan_182 and its OK closes the
				        		// page; equal times pass. Example: begin 10:00:00 and end 09:00:00
				        		// is refused, both at 10:00:00 goes on to Connect.
				        		if(beginTime.getTime() > endTime.getTime())
								{
									_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
									.setTitle(R.string.lan_2)
									.setMessage(R.string.lan_182)
									.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											SyncActivity.this.finish();
										}
									})
									.setCancelable(false)
									.show();
								}
								else
								{
									// The range is stored only once it is valid; OnWriteCallBack
									// later writes these two fields with SetSyncDateTime.
									_SyncBeginTime = beginTime;
									_SyncEndTime = endTime;
									Connect(device);
								}
				        	}
				        });
					}
					catch(Exception ex)
					{
						runOnUiThread(new Runnable()
				        {
				        	public void run()
				        	{
				        		_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
								.setTitle(R.string.lan_2)
								.setMessage(R.string.lan_181)
								.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										SyncActivity.this.finish();
									}
								})
								.setCancelable(false)
								.show();
				        	}
				        });
					}
				}
			})
			.setNegativeButton(R.string.lan_5,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					runOnUiThread(new Runnable()
			        {
			        	public void run()
			        	{
			        		InputSyncDateTime(device);
			        	}
			        });
				}
			})
			.setCancelable(false)
			.show();
    	}
    	catch(Exception ex)
    	{}
    }
    
    /**
     * 扫描蓝牙设备
     * 1.开始扫描
     * 3.扫描回调中取出SN对应的设备信息，执行连接
     */
    protected void Scan()
    {
        // Initialises BroadcastService with _LocalBluetoothCallBack and starts one scan; a
        // matching advertisement then arrives in OnEntered. A watcher thread stops the scan after
        // about 31 seconds if no device was taken and cancels the dialog, whose cancel listener
        // closes the page.
        try
        {
        	if(!IsRunning) { return; }
        	if(SN==null || SN.equals("")){ this.finish(); }
        	// The service is created once and reused when Scan runs again.
        	if(_BroadcastService==null)
        	{
        		_BroadcastService = new BroadcastService();
        	}
        	
	        // 获得系统蓝牙硬件设备的引用
	        _BluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	        if(!_BroadcastService.Init(_BluetoothAdapter,_LocalBluetoothCallBack))
	        {
	            _IsInit = false;
	            Toast.makeText(this, getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
	            return;
	        }
	        _IsInit = true;
	        // A repeated call during an active scan stops here, after Init, without a second scan,
	        // dialog or watcher.
	        if(_IsScanning) { return; }
            _IsScanning = true;
	        _BroadcastService.StartScan();
            
            if (_ProgressDialog!=null && _ProgressDialog.isShowing()){_ProgressDialog.dismiss();}
            _ProgressDialog = new ProgressDialog(this);
            // Cancelable: back, or the timeout below cancelling it, shows lan_100 and closes the
            // page.
            _ProgressDialog =  ProgressDialog.show(this, "", getString(R.string.lan_99), true, true, new DialogInterface.OnCancelListener()
            {
            	@Override
            	public void onCancel(DialogInterface arg0)
    	        {
            		Toast.makeText(SyncActivity.this, getString(R.string.lan_100), Toast.LENGTH_SHORT).show();
            		SyncActivity.this.finish();
    	        }
            });
            new Thread(new Runnable()
            {
            	public void run()
            	{
            		try
            		{
            			int number = 0;
            			
            			// Polls once a second for up to 31 sleeps (number 0 through 30), ending
            			// early when Connect clears _IsScanning or the page stops running.
            			while(IsRunning && _IsScanning && number<=30)
            			{
            				number += 1;
            				Thread.sleep(1000);
            			}
            			// The scan is stopped whenever the loop ended with _IsScanning still set,
            			// but the dialog is cancelled only while the page runs.
            			if(_IsScanning)
                		{
            				_BroadcastService.StopScan();
            				_IsScanning = false;
                    		if(IsRunning)
                    		{
	                    		if (_ProgressDialog!=null && _ProgressDialog.isShowing())
	                    		{
	                    			_ProgressDialog.cancel();
	                    		}
                    		}
                		}
            		}
            		catch(Exception ex)
            		{}
            	}
            }).start();
        }
        catch(Exception ex)
        {
        	_IsInit = false;
        	_IsScanning = false;
        	Toast.makeText(SyncActivity.this, getString(R.string.lan_100)+" ex:"+ex.toString(), Toast.LENGTH_SHORT).show();
        	this.finish();
        	return;
        }
    }

    /**
     * 连接蓝牙设备
     * 1.停止扫描
     * 2.连接设备
     */
    protected void Connect(final Device device)
    {
    	// Stops the scan, copies model, firmware, battery and product type into _Report, and opens
    	// a new ConfigService on the device's MAC address; its progress arrives through
    	// _IConfigCallBack. A watcher thread gives up after ConnectTimeout, disposes the service
    	// and cancels the dialog, which leads to isRetry.
    	try
        {
    		if(!IsRunning) { return; }
    		// _IsConnecting is cleared by ReadConfig, by the timeout below, by this method's
    		// catch, or by the retry button in isRetry before it calls here again.
    		if(_IsConnecting) { return; }
    		
            _BroadcastService.StopScan();
            _IsScanning = false;
               
            if(device!=null)
            {
            	if(device.Name!=null && !device.Name.equals(""))
            	{
            		DeviceName = device.Name;
            	}
            	HardwareModel = device.HardwareModel;
        		Firmware = device.Firmware;
        		// A battery value of 1000 is not copied into the report.
        		if(device.Battery!=1000){ _Report.Battery = device.Battery; }
        		
        		// Maps the model code to the report's product name; any other model is stored as
        		// BT(<model>), so a model 3D00 would become BT(3D00).
        		if(device.HardwareModel.equals("3901")){ _Report.ProductType = "BT04"; }
        		else if(device.HardwareModel.equals("3C01")){ _Report.ProductType = "BT04B"; }
        		else if(device.HardwareModel.equals("3A01") || device.HardwareModel.equals("3A06")){ _Report.ProductType = "BT05"; }
        		else if(device.HardwareModel.equals("3A04")){ _Report.ProductType = "BT05B"; }
        		else { _Report.ProductType = "BT("+device.HardwareModel+")"; }
        		
        		_Report.FirmwareVersion = device.Firmware;
            }
            
            _IsConnecting = true;
            // A ConfigService left from an earlier attempt is disposed before the field is
            // replaced.
            if(_ConfigService!=null)
            {
            	_ConfigService.Dispose();
            }
            _ConfigService = new ConfigService(_BluetoothAdapter, SyncActivity.this, device.MacAddress, com.OBVANIA.Bluetooth.AppConfig.ConnectTimeout, _IConfigCallBack);
            
            if (_ProgressDialog!=null && _ProgressDialog.isShowing()){_ProgressDialog.dismiss();}
            _ProgressDialog = new ProgressDialog(this);
            // The user cannot cancel this dialog; only the timeout below cancels it, and that
            // cancel opens the retry prompt with lan_102.
            _ProgressDialog =  ProgressDialog.show(this, "", getString(R.string.lan_101), true, false, new DialogInterface.OnCancelListener()
            {
            	@Override
            	public void onCancel(DialogInterface arg0)
    	        {
    	        	SyncActivity.this.runOnUiThread(new Runnable()
    	            {
    	            	public void run()
    	            	{
    	            		isRetry(getString(R.string.lan_102));
    	            	}
    	            });
    	        }
            });
            new Thread(new Runnable()
            {
            	public void run()
            	{
            		try
            		{
            			int number = 0;
            			
            			// Counts seconds up to ConnectTimeout/1000 inclusive; with a value of
            			// 10000 that is 11 one-second sleeps.
            			while(IsRunning && _IsConnecting && number<=com.OBVANIA.Bluetooth.AppConfig.ConnectTimeout/1000L)
            			{
            				number += 1;
            				Thread.sleep(1000);
            			}
            			// Still set here means ReadConfig was not reached in time, so the
            			// connection is dropped.
            			if(_IsConnecting)
                		{
            				_IsConnecting = false;
            				_ConfigService.Dispose();
            				
                    		if(IsRunning)
                    		{
	                    		if (_ProgressDialog!=null && _ProgressDialog.isShowing())
	                    		{
	                    			_ProgressDialog.cancel();
	                    		}
                    		}
                		}
            		}
            		catch(Exception ex)
            		{}
            	}
            }).start();
        }
        catch(Exception ex)
        {
        	_IsConnecting = false;
            Toast.makeText(SyncActivity.this, getString(R.string.lan_102)+" ex:"+ex.toString(), Toast.LENGTH_SHORT).show();
            SyncActivity.this.finish();
            return;
        }
    }
    
    /**
     * 读取配置
     */
    protected void ReadConfig()
    {
    	// Marks the connection as done, asks ConfigService for the config with the read method
    	// matching HardwareModel (any model not listed uses the BT05 read), and waits up to 16
    	// seconds; the values come back in OnReadConfigCallBack, which calls SyncData.
    	try
        {
    		if(!IsRunning) { return; }
    		if(_IsReading) { return; }
    		_IsConnecting = false;
    		_IsReading = true;
    		if(HardwareModel.equals("3901"))
        	{
        		_ConfigService.ReadConfig_BT04(Firmware);
        	}
        	else if(HardwareModel.equals("3C01"))
        	{
        		_ConfigService.ReadConfig_BT04B(Firmware);
        	}
        	else if(HardwareModel.equals("3A04"))
        	{
        		_ConfigService.ReadConfig_BT05B(Firmware);
        	}
        	else
        	{
        		_ConfigService.ReadConfig_BT05(Firmware);
        	}
    		if (_ProgressDialog!=null && _ProgressDialog.isShowing()){_ProgressDialog.dismiss();}
            _ProgressDialog = new ProgressDialog(this);
            // Cancelable: back, or the timeout below cancelling it, shows lan_104 and closes the
            // page.
            _ProgressDialog =  ProgressDialog.show(this, "", getString(R.string.lan_103), true, true, new DialogInterface.OnCancelListener()
            {
            	@Override
            	public void onCancel(DialogInterface arg0)
    	        {
    				Toast.makeText(SyncActivity.this, getString(R.string.lan_104), Toast.LENGTH_SHORT).show();
    				SyncActivity.this.finish();
    	        }
            });
            new Thread(new Runnable()
            {
            	public void run()
            	{
            		try
            		{
            			int number = 0;
            			
            			while(IsRunning && _IsReading && number<=15)
            			{
            				number += 1;
            				Thread.sleep(1000);
            			}
            			// SyncData clears _IsReading when the config arrives, so this branch runs
            			// only on timeout or after the page stopped.
            			if(_IsReading)
                		{
            				_IsReading = false;
                    		if(IsRunning)
                    		{
	                    		if (_ProgressDialog!=null && _ProgressDialog.isShowing())
	                    		{
	                    			_ProgressDialog.cancel();
	                    		}
                    		}
                		}
            		}
            		catch(Exception ex)
            		{}
            	}
            }).start();
    	}
    	catch(Exception ex)
        {
    		_IsReading = false;
    		Toast.makeText(SyncActivity.this, getString(R.string.lan_104)+" ex:"+ex.toString(), Toast.LENGTH_SHORT).show();
            SyncActivity.this.finish();
            return;
        }
    }
    
    /**
     * 读取数据
     * 1.写入数据同步指令
     * 2.接收通知数据，并过滤
     * 3.分析数据，并保存到库
     */
    protected void SyncData(final Device device)
    {
    	// Resets the counters and Buffer, fills labels and _Report from the config device, then
    	// sends Sync(true) and shows a horizontal progress dialog sized to the expected count.
    	// Records then reach DataAnalysis through OnReceiveCallBack. A watcher thread ends the
    	// sync when five seconds pass with no new record before completion.
    	try
    	{
    		if(!IsRunning) { return; }
    		if(_IsSync) { return; }
    		_IsReading = false;
    		_SyncIndex = 0;
    	    _SyncCount = 0;
    	    _SyncProgress = 0;
    	    Buffer.clear();
    	    if(device!=null)
            {
    	    	if(device.Name!=null && !device.Name.equals(""))
            	{
            		DeviceName = device.Name;
            	}
            	// The report name becomes the device name, the SN in brackets and the current UTC
            	// date as yyyyMMdd, joined by " -- ".
            	if(device.SN!=null){labSN2.setText(device.SN);_Report.Name=DeviceName+"("+device.SN+") -- " + DateUtil.ToString(DateUtil.GetUTCTime(), "yyyyMMdd");}
            	// SaveInterval or SavaCount equal to 1000 is neither shown nor used as the count,
            	// but SamplingInterval is set from SaveInterval either way.
            	if(device.SaveInterval!=1000){labSaveInterval2.setText(device.SaveInterval + " s");}
            	if(device.SavaCount!=1000){_SyncCount = device.SavaCount;}
            	if(device.Notes!=null){_Report.Notes = device.Notes;}
            	if(device.Description!=null){_Report.Description = device.Description;}
            	_Report.SamplingInterval = device.SaveInterval;
            	_Report.LT = device.LT;
            	_Report.HT = device.HT;
            }
    	    // A count of -1000 or 0 shows lan_136 and closes the page on OK, without sending the
    	    // sync command.
    	    if(device.SavaCount==-1000 || device.SavaCount==0)
    	    {
    	    	_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
                .setTitle(getString(R.string.lan_2))
    	    	.setMessage(R.string.lan_136)
                .setPositiveButton(getString(R.string.lan_79),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    	SyncActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .show();
    	    	return;
    	    }
    	    _IsSync = true;
    	    // Sync(true) is sent only after counters and Buffer were reset above, so the first
    	    // packets are counted from zero.
    	    _ConfigService.Sync(true);
    	    
    	    //进度条
            if (_ProgressDialog!=null && _ProgressDialog.isShowing()){_ProgressDialog.dismiss();}
            _ProgressDialog = new ProgressDialog(this);
            _ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置风格为长形
            _ProgressDialog.setCancelable(true);//设置是不是可以按下退回键取消
            _ProgressDialog.setCanceledOnTouchOutside(false);
            // The maximum comes from the config count; DataAnalysis changes it when a marker
            // packet carries a different count.
            _ProgressDialog.setMax(_SyncCount);
            _ProgressDialog.setMessage(getString(R.string.lan_137));
            // Back cancels with lan_138 and closes the page; the idle timer below also cancels
            // this dialog, which closes the page the same way.
            _ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
            	@Override
            	public void onCancel(DialogInterface arg0)
    	        {
            		Toast.makeText(SyncActivity.this, getString(R.string.lan_138), Toast.LENGTH_SHORT).show();
            		SyncActivity.this.finish();
    	        }
            });
            _ProgressDialog.show();
            _ProgressDialog.setProgress(0);
            
            //同步延时计时器
            new Thread(new Runnable()
            {
            	public void run()
            	{
            		try
            		{
            			// Each round waits up to five one-second ticks for _SyncIndex to change; a
            			// change starts a new round, and after completion _IsSynced keeps it
            			// looping until SaveData clears _IsSync. Example: records stop at 300 of
            			// 500, five idle seconds pass, the dialog is cancelled and the page
            			// closes.
            			while(IsRunning && _IsSync)
                		{
            				int oldindex = _SyncIndex;
	                    	int idleSeconds = 0;
	                    	while(idleSeconds < 5)
	                    	{
	                    		if(_SyncIndex != oldindex)
	                    		{
	                    			idleSeconds = 0;
	                    			break;
	                    		}
	                    		idleSeconds += 1;
	                    		Thread.sleep(1000);
	                    	}
	                    	// _SyncIndex is checked again because the last of the five sleeps ends
	                    	// the inner loop without a check.
	                    	if(_IsSynced){ idleSeconds = 0; continue; }
	                    	else if(_SyncIndex != oldindex){ idleSeconds = 0; continue; }
	                    	if (_ProgressDialog!=null && _ProgressDialog.isShowing()){_ProgressDialog.cancel();}
                    		_IsSync = false;
                		}
            		}
            		catch(Exception ex)
            		{}
            	}
            }).start();
    	}
    	catch(Exception ex)
    	{
    		_IsSync = false;
    		Toast.makeText(SyncActivity.this, getString(R.string.lan_139)+" ex:"+ex.toString(), Toast.LENGTH_SHORT).show();
            SyncActivity.this.finish();
            return;
    	}
    }
    
    /**
     * 解析数据
     * @param data
     */
    int _LastSerial = 0;
    /**
     * Decodes one notification packet. For the newer firmware below it reads marker packets that
     * carry the record count or end the stream and, in mode 1, the base time and interval;
     * ConfigService.GetDataBytes then splits the packet into records, which are queued in Buffer.
     * Completion sets _IsSynced and posts SaveData. The lock on the activity makes packets run
     * through here one at a time.
     */
    public void DataAnalysis(byte[] data)
    {
    	// Packets after completion are dropped before the lock is taken.
    	if(_IsSynced) { return; }
    	
    	synchronized(SyncActivity.this)
        {
            try
            {
        		int serial = -1;
        		boolean check = false;
        		String msg = "data:"+StringConvertUtil.bytesToHexString(data)+" => "+StringConvertUtil.hexString2binaryString(StringConvertUtil.bytesToHexString(data));
        		
        		// Same firmware thresholds as InputSyncMode; older devices skip marker and serial
        		// parsing and finish only when _SyncIndex reaches _SyncCount.
        		if(
        			((HardwareModel.equals("3A01") || HardwareModel.equals("3A06")) && Integer.parseInt(Firmware)>=12)
        			||
        			(HardwareModel.equals("3901") && Integer.parseInt(Firmware)>=25)
        			||
        			(HardwareModel.equals("3C01") && Integer.parseInt(Firmware)>=26)
        			||
        			(HardwareModel.equals("3A04") && Integer.parseInt(Firmware)>=13)
        		)
        		{
	        		/***根据标记，验证内容返回数据*/
	        		//1.开始和结束标记， 2A… … …23(*=>#)   24（$=>#）
					if(data.length==4 && (data[0] == 0x2A || data[0] == 0x24) && data[3] == 0x23)
					{
						// The count is bytes 1 and 2 read as one hex number: 2A 01 F4 23 gives
						// 0x01F4 = 500. A count of 0, or the 0x24 start byte, marks the sync as
						// finished.
						_SyncCount = Integer.parseInt(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(data, 1, 2)),16);
						if(_SyncCount == 0){ check=true; }
						if(data[0] == 0x24){ check=true; }
					}
					//2.BT05
					if(_SyncMode == 1)
					{
						//3：字节：0-2：标述， 3-15：包序，16-24：保留
						//tflag= bit7-bit5
						String tflagString = StringUtil.PadLeft(Integer.toBinaryString(data[0]), 8);
						// tflag is the first three characters of the padded binary string: byte
						// 0x45 gives 01000101, so "010" = 2.
						int tflag = Integer.parseInt(tflagString.substring(0, 3), 2);
						// The serial is the 16 bits of bytes 0 and 1 without the three flag bits:
						// 45 12 gives 0100010100010010, dropping 010 leaves 0010100010010 = 1298.
						serial =  Integer.parseInt(StringConvertUtil.hexString2binaryString(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(data, 0, 2))).substring(3), 2);
						msg = "serial:" + serial + " " + msg;
						// A four-byte packet with tflag 2 is the start packet; its count is read
						// from bytes 2 and 3.
						if(data.length==4 && tflag==2)//包序为0的特殊数据
						{
							_SyncCount = Integer.parseInt(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(data, 2, 2)),16);
							if(_SyncCount == 0){ check=true; }
							Log.d("DataAnalysis", msg+" Begin SyncCount:"+_SyncCount);
						}
						// A six-byte packet with tflag 3 ends the stream however many records
						// arrived.
						if(data.length==6 && tflag==3)//结束标记
						{
							_SyncCount = Integer.parseInt(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(data, 2, 2)),16);
							Log.d("DataAnalysis", msg+" End SyncCount:"+_SyncCount);
							check=true;
						}
						//需要从tflag=1中获取记录时间、间隔，计算当前UTCTime
						if(data.length>=8 && tflag==1)
						{
							// Packets with tflag 1 and at least eight bytes set the base time from
							// bytes 2 to 5 and the interval from the four bytes starting at 6,
							// both read as unsigned hex numbers.
							_new_sync_datatime =  Long.parseLong(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(data, 2, 4)),16);
							_new_sync_interval =  Long.parseLong(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(data, 6, 4)),16);
						}
					}
					else
					{
						// Mode 0 on newer firmware takes the serial from the two bytes before the
						// last byte.
						serial = Integer.parseInt(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(data, data.length-3, 2)),16);
					}
        		}
        		
        		if(serial!=-1)
        		{
        			// A gap of more than one from the previous serial is only logged; nothing is
        			// requested again, and _LastSerial carries over between syncs.
        			if(serial - _LastSerial>1){ Log.e("DataAnalysis", "serial:"+_LastSerial+"/"+serial); }
        			_LastSerial = serial;
        		}
        		
        		// A null or empty list queues nothing, so marker packets without records only
        		// update the count and completion state.
        		List<byte[]> list = _ConfigService.GetDataBytes(data, HardwareModel, Firmware, _SyncMode);
            	if(list!=null && list.size()>0)
    			{
            		Iterator iter = list.iterator();
            		msg += "\n ";
            		while(iter.hasNext())
        			{
            			byte[] item = (byte[])iter.next();
            			if(_SyncMode == 1)
            			{
            				// This Device is decoded only for the log line; the bytes queued below
            				// are the same time-prefixed record.
            				Device device = new Device();
                			device.HardwareModel = HardwareModel;
                    		device.Firmware = Firmware;
                    		// The time is padded to 8 hex digits before conversion so every prefix
                    		// has the same length, for example 5F0 becomes 000005F0.
                    		device.fromNotificationData(BinaryUtil.MultipleMerge(StringConvertUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(_new_sync_datatime), 8)), item));
                    		
                    		msg += " Time:"+DateUtil.ToString(DateUtil.DateAddHours(device.UTCTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss")+" Temperature:"+device.Temperature+"、";
                    		Buffer.add(BinaryUtil.MultipleMerge(StringConvertUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(_new_sync_datatime), 8)), item));
            			
                    		// Each record gets the current time and then moves it on by the
                    		// interval: with base T and interval 60, records get T, T+60, T+120.
                    		_new_sync_datatime += _new_sync_interval;
            			}
            			else
            			{
            				Buffer.add(item);
            			}
            			// Counts every queued record in both modes; it drives the progress bar and
            			// the completion test.
            			_SyncIndex += 1;
        			}
            		Log.d("DataAnalysis", msg + "\n _SyncIndex/_SyncCount:" + _SyncIndex + "/" + _SyncCount + " Buffer.size:"+Buffer.size());
    			}
            	
            	// Percentage of records received: 123 of 500 gives 24.6, cast to 24. With
            	// _SyncCount 0 the double division gives NaN or infinity, which the cast turns
            	// into 0 or Integer.MAX_VALUE.
            	int progress = (int)(Double.parseDouble(""+_SyncIndex) / Double.parseDouble(""+_SyncCount)*100);
            	runOnUiThread(new Runnable()
                {
                	public void run()
                	{
                		if(!_IsSynced)
                		{
                			int progressValue = progress;
                			if(_SyncCount != _ProgressDialog.getMax())
                        	{
                        		_ProgressDialog.setMax(_SyncCount);
                        	}
							// The maximum is updated first; the bar moves only when the percentage
							// rose by at least 2 since the last shown value, so after 24, a 25 is
							// skipped and a 26 is shown.
							if (progressValue - _SyncProgress < 2)
							{
								return;
							}
                			
	                		_ProgressDialog.setProgress(_SyncIndex);
	                		_SyncProgress = progressValue;
                		}
                	}
                });
            	// Done when the queued count reaches the expected one or a marker set check, for
            	// example 500 of 500, or an end packet at 480 of 500. _IsSynced is set inside the
            	// lock, so later packets return at the first line.
            	if(_SyncIndex >= _SyncCount || check)
            	{
            		_SyncProgress = 100;
            		_IsSynced = true;
            		runOnUiThread(new Runnable()
                    {
                    	public void run()
                    	{
                    		SaveData();
                    	}
                    });
            	}
            }
            catch(Exception ex)
            {
            	Log.e("SyncAtivity", "DataAnalysis => ex:"+ex.toString());
            }
        }
    }
    /**
     * Mode-1 base time and step from the last tflag 1 packet; DataAnalysis advances the time per
     * record and nothing resets either field between syncs.
     */
    public long _new_sync_datatime = 0;
    public long _new_sync_interval = 0;
    
    /**
     * 存储同步数据到库，并更新UI
     */
    protected void SaveData()
    {
    	// Runs on the UI thread: stops the sync, disposes the connection and, if any records were
    	// queued, drains Buffer on a worker thread into _Report while tracking max, min and sums.
    	// It then saves with ReportHelper.Add and calls DataShow on success; _IsSaving keeps a
    	// second call from saving twice.
    	try
    	{
    		if(_IsSaving) { return; }
    		// _IsSync is cleared before Dispose, so a disconnect callback arriving afterwards
    		// shows no dialog.
    		_IsSync = false;
    		_ConfigService.Dispose();
    		if (_ProgressDialog!=null && _ProgressDialog.isShowing()){_ProgressDialog.dismiss();}
    		// With an empty Buffer the sync dialog is closed, nothing is saved and the page stays
    		// open.
    		if(Buffer==null || Buffer.size()==0) { return; }
    		_IsSaving = true;
    		new ProgressDialog(this);
    		_ProgressDialog = ProgressDialog.show(SyncActivity.this, "", getString(R.string.lan_140), true, false, null);
    		new Thread(new Runnable()
    	    {
    	    	public void run()
    	    	{
    	    		try
    	    		{
    	    			double sumTemp = 0;//总温度
    	    			int sumTempCount = 0;//有效温度个数
    	    			double sumHumidity = 0;//总湿度
    	    			int sumHumidityCount = 0;//有效湿度个数
    	    			// Buffer is drained with remove(), so each record is decoded once and the
    	    			// queue is empty afterwards.
    	    			while(Buffer.size()>0)
    	            	{
    	            		Device data = new Device();
    	            		data.HardwareModel = HardwareModel;
    	            		data.Firmware = Firmware;
    	            		data.fromNotificationData(Buffer.remove());
    	            		
    	            		// Records without a decoded UTCTime are left out of both the report
    	            		// data and the statistics.
    	            		if(data.UTCTime!=null)
    	            		{
    	            			// -1000 is the marker these checks skip: it stays out of sums and
    	            			// extremes, and the report's -1000 start values are replaced by
    	            			// the first real reading. Example: 4.0, -1000, 6.0 gives max 6.0,
    	            			// min 4.0 and a sum of 10.0 over 2 readings.
    	            			if(data.Temperature!=-1000)
    	            			{
    	            				sumTemp = sumTemp + data.Temperature;
    	            				sumTempCount += 1;
    	            				if(_Report.MaxTemp == -1000)
    	            				{
    	            					_Report.MaxTemp = data.Temperature;
    	            				}
    	            				if(_Report.MinTemp == -1000)
    	            				{
    	            					_Report.MinTemp = data.Temperature;
    	            				}
    	            				if(data.Temperature > _Report.MaxTemp)
    	            				{
    	            					_Report.MaxTemp = data.Temperature;
    	            				}
    	            				if(data.Temperature < _Report.MinTemp)
    	            				{
    	            					_Report.MinTemp = data.Temperature;
    	            				}
    	            			}
    	            			if(data.Humidity!=-1000)
    	            			{
    	            				sumHumidity = sumHumidity + data.Humidity;
    	            				sumHumidityCount += 1;
    	            				if(_Report.MaxHumidity == -1000)
    	            				{
    	            					_Report.MaxHumidity = data.Humidity;
    	            				}
    	            				if(_Report.MinHumidity == -1000)
    	            				{
    	            					_Report.MinHumidity = data.Humidity;
    	            				}
    	            				if(data.Humidity > _Report.MaxHumidity)
    	            				{
    	            					_Report.MaxHumidity = data.Humidity;
    	            				}
    	            				if(data.Humidity < _Report.MinHumidity)
    	            				{
    	            					_Report.MinHumidity = data.Humidity;
    	            				}
    	            			}
    	            			// A record goes into the report even when both of its readings are
    	            			// -1000.
    	            			ReportData reportData = new ReportData(data);
    		                    _Report.Data.add(reportData);
    	            		}
    	            	}
    	    			
    	    			_Report.DataCount = _Report.Data.size();
        	            if(_Report.Data.size()>0)
        	            {
        	            	// Averages are formatted to one decimal by StringUtil.ToString and
        	            	// parsed back to a double; with no valid readings they keep their
        	            	// earlier value.
        	            	if(sumTempCount>0){ _Report.AvgTemp=Double.parseDouble(StringUtil.ToString((sumTemp / sumTempCount),1)); }
        	            	if(sumHumidityCount>0){ _Report.AvgHumidity=Double.parseDouble(StringUtil.ToString((sumHumidity / sumHumidityCount),1)); }
        	            	// Begin and end are the first and last records in arrival order; the
        	            	// list is not sorted.
        	            	_Report.BeginTime = _Report.Data.get(0).RecordTime;
        	            	_Report.EndTime = _Report.Data.get(_Report.Data.size()-1).RecordTime;
        	            }
        	            _Report.Generate();
	    	            // A false result from Add is turned into an exception so the catch below
	    	            // closes the dialog and shows lan_141.
	    	            boolean res = new ReportHelper().Add(_Report);
	    	            _ProgressDialog.dismiss();
	    	            _IsSaving = false;
	    	            if(res)
	    	            {
	                	runOnUiThread(new Runnable()
	                    {
	                    	public void run()
	                    	{
	                    		DataShow();
	                    	}
	                    });
	    	            }
	    	            else throw new Exception("Add");
    	    		}
    	    		catch(Exception ex)
    	    		{
    	    			_IsSaving = false;
    	    			_ProgressDialog.dismiss();
    	    			runOnUiThread(new Runnable()
    	    			{
    	    				public void run()
    	    				{
    	    					Toast.makeText(SyncActivity.this, getString(R.string.lan_141), Toast.LENGTH_SHORT).show();
    	    				}
    	    			});
    	    		}
    	    	}
    	    }).start();
    	}
    	catch(Exception ex)
    	{
    		_IsSaving = false;
    		Toast.makeText(SyncActivity.this, getString(R.string.lan_141)+" ex:"+ex.toString(), Toast.LENGTH_SHORT).show();
            SyncActivity.this.finish();
            return;
    	}
    }
    
    /**
     * Fills the summary labels from _Report with temperatures in AppConfig.TemperatureUnit and
     * times moved by AppConfig.Timezone hours, fills the edit fields, enables update and send, and
     * draws the chart. Values still at -1000 leave their labels unchanged.
     */
    public void DataShow()
    {
    	try
    	{
    		labAlarm2.setText(new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit)+" , "+new TemperatureUnitUtil(_Report.HT).GetStringTemperature(AppConfig.TemperatureUnit));
    		labDataCount2.setText(""+_Report.DataCount);
        	if(_Report.MaxTemp!=-1000){labTempMax2.setText(new TemperatureUnitUtil(_Report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit));}
        	if(_Report.MinTemp!=-1000){labTempMin2.setText(new TemperatureUnitUtil(_Report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit));}
        	if(_Report.AvgTemp!=-1000){labTempAvg2.setText(new TemperatureUnitUtil(_Report.AvgTemp).GetStringTemperature(AppConfig.TemperatureUnit));}
        	if(_Report.GetMKT()!=-1000){labTempMkt2.setText(new TemperatureUnitUtil(_Report.GetMKT()).GetStringTemperature(AppConfig.TemperatureUnit));}
        	if(_Report.MaxHumidity!=-1000){labHumidityMax2.setText(StringUtil.ToString(_Report.MaxHumidity,1)+" %");}
        	if(_Report.MinHumidity!=-1000){labHumidityMin2.setText(StringUtil.ToString(_Report.MinHumidity,1)+" %");}
        	if(_Report.AvgHumidity!=-1000){labHumidityAvg2.setText(StringUtil.ToString(_Report.AvgHumidity,1)+" %");}
        	// The report keeps UTC times; only the displayed text adds the timezone offset.
        	labBeginTime2.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.BeginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
    		labEndTime2.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.EndTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
    		labTotalTime2.setText(DateUtil.TimeSpanString(_Report.EndTime, _Report.BeginTime));
    		
    		txtReportName.setText(_Report.Name);
    		txtReportNotes.setText(_Report.Notes);
    		txtReportDescription.setText(_Report.Description);
    		
    		btnUpdate.setEnabled(true);
    		btnSendReport.setEnabled(true);
    		
    		LoadChart();
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
    
    //加载图表
    private void LoadChart()
    {
    	// Builds a temperature line, a humidity line when any humidity exists and, with more than
    	// one record, dashed lines at the HT and LT limits. X is the record index and the X labels
    	// are local record times.
    	try
    	{
    		if(_Report == null || _Report.Data.size()==0){ return; }
    		
    		// background color
            chart.setBackgroundColor(Color.WHITE);
            // grid background color
            chart.setGridBackgroundColor(Color.WHITE);
            //description
            Description description = new Description();
            description.setText("");
            chart.setDescription(description);
            // enable touch gestures
            chart.setAlpha(0.8f);
            chart.setTouchEnabled(true);
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
            
            chart.setPinchZoom(true);
            
            //X轴
            XAxis x = chart.getXAxis();
            x.setPosition(XAxis.XAxisPosition.BOTTOM);
            x.setEnabled(true);
            x.setDrawAxisLine(false);
            x.setDrawGridLines(false);
            x.setDrawLabels(true);
            x.setAvoidFirstLastClipping(true);
            x.setLabelRotationAngle(75f);
			//右侧的Y轴
            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false); 
            //左侧的Y轴
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setDrawAxisLine(true);
            leftAxis.setStartAtZero(false);
            
            // create a dataset and give it a type
            List<String> xVals = new ArrayList<String>();
            List<Entry> tempValues = new ArrayList<Entry>();
            List<Entry> humidityValues = new ArrayList<Entry>();
            List<Entry> hValues = new ArrayList<Entry>();
           	List<Entry> lValues = new ArrayList<Entry>();
            
            // X is the list index, so points are evenly spaced whatever the real time gaps between
            // records are.
            for (int i = 0; i < _Report.Data.size(); i++)
            {
            	ReportData data = _Report.Data.get(i);
            	
            	if(data.RecordTime!=null){
            		try
                	{
                		String recordtime = DateUtil.ToString(DateUtil.DateAddHours(data.RecordTime, AppConfig.Timezone), "yyyy/MM/dd HH:mm:ss");
                		
                		xVals.add(recordtime);
                		// Temperatures are converted to the display unit; humidity is plotted as
                		// stored.
                		if(data.Temperature!=-1000) { tempValues.add(new Entry((float)i, (float)new TemperatureUnitUtil(data.Temperature).GetTemperature(AppConfig.TemperatureUnit))); }
                		if(data.Humidity!=-1000) {
                			humidityValues.add(new Entry((float)i, (float)data.Humidity));
                		}
                	}catch(Exception ex){
                		Log.e("ReportActivity"," i:"+i);
                	}
            	}
            }
            // The limit lines run from index 0 to the last label index; with fewer than two labels
            // no limit points are made and the label count stays at its default.
            if(xVals.size()>1)
        	{
        		hValues.add(new Entry(0, (float)new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit)));
        		hValues.add(new Entry(xVals.size()-1, (float)new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit)));

        		lValues.add(new Entry(0, (float)new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit)));
        		lValues.add(new Entry(xVals.size()-1, (float)new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit)));

        		x.setLabelCount(2);
				x.setGranularity(1f);
        	}
            // Turns an axis value into the record time at that index; with exactly one record,
            // positions left or right of 0 get empty labels.
            IAxisValueFormatter formatter = new IAxisValueFormatter()
            {
    			@Override
    			public String getFormattedValue(float value, AxisBase axis)
    			{
					if (_Report.Data.size()==1)
					{
						if (value<0f)
						{
							return "";
						}
						else if (value>0f)
						{
							return "";
						}
					}
					return xVals.get((int) value);
				}
			};
			x.setValueFormatter(formatter);
			
			//500条显示
			int length = xVals.size();
	        // Above 500 points the chart starts zoomed so about 500 fit on screen: 2000 points
	        // zoom X by 4.
	        if(length>500)
	        {
	            chart.zoom((float)(length / 500.0),0,0,0);
	        }
            
	        chart.getLegend().setEnabled(true);
	        
	        LineDataSet set1 = new LineDataSet(tempValues, getString(R.string.lan_126));
	        set1.setDrawCircles(true);
            set1.setColor(Color.parseColor("#FF7F00"));
            set1.setCircleColor(Color.parseColor("#FF7F00"));
            
            LineDataSet set2 = null;
            if(humidityValues.size()>0)
            {
            	set2 = new LineDataSet(humidityValues, getString(R.string.lan_127));
            	set2.setDrawCircles(true);
                set2.setColor(Color.parseColor("#008000"));
                set2.setCircleColor(Color.parseColor("#008000"));
            }
            
            LineDataSet set3 = null;
            LineDataSet set4 = null;
            // The limit sets exist only with more than one record; the same test guards adding
            // them to the chart data below.
            if (_Report.Data.size()>1)
        	{
            	// 绘制水平线代表报警值
                set3 = new LineDataSet(hValues, "" + new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit));
                set3.enableDashedLine(10f, 10f, 0f);
                set3.setDrawCircles(false);
                set3.setColor(Color.parseColor("#FF0000"));
                set3.setCircleColor(Color.parseColor("#FF0000"));

                set4 = new LineDataSet(lValues, "" + new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit));
                set4.enableDashedLine(10f, 10f, 0f);
                set4.setDrawCircles(false);
                set4.setColor(Color.parseColor("#0080FF"));
                set4.setCircleColor(Color.parseColor("#0080FF"));
        	}
            // create a data object with the datasets
            LineData data = new LineData();
            data.addDataSet(set1);
            if (set2 != null && humidityValues.size() > 0)
            {
            	data.addDataSet(set2);
            }	
            if (_Report.Data.size() > 1)
            {
            	data.addDataSet(set3);
            	data.addDataSet(set4);
            }
            // Value labels on the points are turned off; the marker shows values on touch instead.
            data.setDrawValues(false);
            
            // set data
            chart.setData(data);
            
            // do not forget to refresh the chart
            chart.animateX(0);
			chart.setScaleMinima(0.5f, 1f);
			chart.invalidate();
            // The marker gets the same xVals list, so its tip shows the time for the touched
            // index.
            MarkerView marker = new CustomMarkerView(this, R.layout.control_chart_tip,xVals);
            chart.setMarkerView(marker);
             	
    	}
    	catch(Exception ex)
    	{
    		return;
    	}
    }
    
    /**
     * Chart tooltip that shows the record time of the touched point's X index and its Y value,
     * placed centred above the point.
     */
    public class CustomMarkerView extends MarkerView
    {
        /**
         * Field initialisers run after the super constructor has inflated the layout, and
         * findViewById here is the view's own inherited method, not the activity's.
         */
        private TextView labContent = (TextView) findViewById(R.id.labContent);
        private List<String> _xVals;
        
		public CustomMarkerView(Context context, int layoutResource, List<String> xVals) {
			super(context, layoutResource);
            this._xVals = xVals;
		}
		
		@Override
        public void refreshContent(Entry e, Highlight highlight)
        {
			try {
                // An index outside the list is caught, leaving the previous text.
                labContent.setText(_xVals.get((int)e.getX()) + " , " + e.getY());
            } catch (Exception ex) {}
            super.refreshContent(e, highlight);
        }

        /**
         * Minus half the width and minus the full height place the tip centred above the touched
         * point.
         */
        @Override
        public MPPointF getOffset() { return new MPPointF(-(getWidth() / 2), -getHeight()); }
    }
        
    /*****************************************End SyncBLE logic************************************************/
	
    /**
     * 本地蓝牙设备扫描(广播)监听
     */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack()
    {
        // Decodes each advertisement and ignores ones that fail to parse or carry another SN; a
        // match is stored in _Device and passed to InputSyncMode on the UI thread.
        @Override
        public void OnEntered(final BLE ble)
        {
        	final Device device = new Device();
        	if(!device.fromScanData(ble))
            {
        		return;
            }
        	if(device.SN!=null && device.SN.equals(SN))
        	{
        		_Device = device;
        		SyncActivity.this.runOnUiThread(new Runnable()
        		{
        			public void run()
        			{
	                	try
	                	{
	            			// Model 3A01 with firmware below 10 gets the empty-password check
	            			// first; a non-numeric firmware is ignored here.
	            			if(device.HardwareModel.equals("3A01") && Integer.parseInt(device.Firmware)<10)
	                	    {
	            				_IsNeedEmptyPassword = true;
	                	    }
	            		}catch(Exception ex){}
	                	InputSyncMode(device);
        			}
        		});
        	}
        }
        @Override
        public void OnUpdate(final BLE ble)
        {
        }
        @Override
        public void OnExited(final BLE ble)
        {
        	
        }
        @Override
        public void OnScanComplete()
        {
        }
    };
    
    /**
     * 蓝牙配置
     */
    public IConfigCallBack _IConfigCallBack = new IConfigCallBack()
    {
        @Override
        public void OnConnected()
        {
        }

        // Acts only during an active sync: if every record was already received, lan_151 is shown
        // and OK closes the page; otherwise the retry prompt is offered. Disconnects in other
        // phases are ignored here.
        @Override
        public void OnDisConnected()
        {
            SyncActivity.this.runOnUiThread(new Runnable()
            {
            	public void run()
            	{
            		if(_IsSync)
    				{
	            		if (_ProgressDialog!=null && _ProgressDialog.isShowing()){_ProgressDialog.dismiss();}
	                    if(_IsSynced)
	                    {
	                    	_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
	                        .setTitle(getString(R.string.lan_2))
	        	        	.setMessage(R.string.lan_151)
	                        .setPositiveButton(getString(R.string.lan_79),
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	                            	SyncActivity.this.finish();
	                            }
	                        })
	                        .setCancelable(false)
	                        .show();
	                    }
	                    else
	                    {
	    	                isRetry(getString(R.string.lan_151));
	                    }
    				}
            	}
            });
        }

        // After service discovery the session goes on with a token check, either the fixed 000000
        // for old 3A01 devices or Token when token entry is on, or straight to ReadConfig; token
        // results come back through OnWriteCallBack.
        @Override
        public void OnServicesed(List<BLEGattService> serviceList)
        {
        	//校验密码，或直接读取配置
        	SyncActivity.this.runOnUiThread(new Runnable()
            {
            	public void run()
            	{
            		try
            		{
            			if(_IsNeedEmptyPassword)
            			{
            				_ConfigService.CheckToken("000000");
            			}
            			else
            			{
            				if(AppConfig.IsShowToken)
    						{
            					_ConfigService.CheckToken(Token);
    						}
    						else
    				 		{
            					ReadConfig();
    						}
            			}
            		}
	        		catch(Exception ex)
	        		{}
            	}
            });
        }

        @Override
        public void OnReadCallBack(UUID uuid, byte[] data)
        {
        }
        
        @Override
        public void OnReadConfigCallBack(boolean res,final HashMap<String, byte[]> values)
        {
        	// A failed read is ignored here; the 16-second ReadConfig timer then cancels its
        	// dialog and closes the page.
        	if(res)
        	{
        		SyncActivity.this.runOnUiThread(new Runnable()
	            {
	            	public void run()
	            	{
			        	// GetCofing turns the raw characteristic values into a Device, which
			        	// SyncData uses for labels, report fields and the expected count.
			        	Device data = _ConfigService.GetCofing(values);
			        	SyncData(data);
	            		return;
	            	}
	            });
        	}
        }
        
        @Override
        public void OnWriteCallBack(final UUID uuid,final boolean res)
        {
            // The token and sync-mode write results are only handled when token entry is on, or
            // when the empty password was tried first.
            if(AppConfig.IsShowToken || _IsNeedEmptyPassword)
            {
	        	// UUIDs are compared as lowercase strings, so letter case in the handle's UUID
	        	// does not matter.
	        	if(uuid.toString().toLowerCase().equals(new CharacteristicHandle().GetCharacteristicUUID(CharacteristicType.Token).toString().toLowerCase()))
	        	{
	        		SyncActivity.this.runOnUiThread(new Runnable()
	        		{
	        			public void run()
	        			{
	        				try
	        				{
		        				if(res)
		        				{
		        					// Mode 0 with the first option needs no time setup and reads
		        					// the config at once; otherwise the time choice is written
		        					// first and the SyncMode write result below leads to
		        					// ReadConfig.
		        					if(_SyncMode == 0 && _SyncDateTime == 0)
		        					{
		        						ReadConfig();
		        					}
		        					else
		        					{
		        						// Index 5 writes the custom begin and end times; any other
		        						// index writes only the preset index.
		        						if(_SyncDateTime == 5)
		        						{
		        							_ConfigService.SetSyncDateTime(_SyncMode, _SyncBeginTime, _SyncEndTime);
		        						}
		        						else
		        						{
		        							_ConfigService.SetSyncDateTimeMode(_SyncMode,_SyncDateTime);
		        						}
		        					}
		        				}
		        				else
		        				{
			            			// The empty password is tried only once, then the entered
			            			// Token (with token entry on); a second failure shows
			            			// lan_168 and closes the page.
			            			if(_IsNeedEmptyPassword && AppConfig.IsShowToken)
			        			    {
			            				_IsNeedEmptyPassword = false;
			            				_ConfigService.CheckToken(Token);
			        			    }
			            			else
			            			{
			            				Toast.makeText(SyncActivity.this, getString(R.string.lan_168), Toast.LENGTH_SHORT).show();
			            				SyncActivity.this.finish();
						            	return;
			            			}
		        				}	
	        				}
			        		catch(Exception ex)
			        		{}
	        			}
	        		});
	        		
	        	}
	        	
	        	// Result of writing the time choice: success reads the config, failure shows
	        	// lan_136 and closes the page on OK.
	        	if(uuid.toString().toLowerCase().equals(new CharacteristicHandle().GetCharacteristicUUID(CharacteristicType.SyncMode).toString().toLowerCase()))
	        	{
	        		if(res)
    				{
	        			SyncActivity.this.runOnUiThread(new Runnable()
	        	        {
	        	        	public void run()
	        	        	{
	        	        		ReadConfig();
	        	        		return;
	        	        	}
	        	        });
    				}
    				else
    				{
    					SyncActivity.this.runOnUiThread(new Runnable()
		        	    {
		        	    	public void run()
		        	    	{
		        	    		_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
		        		        .setTitle(getString(R.string.lan_2))
		        		    	.setMessage(R.string.lan_136)
		        		        .setPositiveButton(getString(R.string.lan_79),
		        		        new DialogInterface.OnClickListener()
		        		        {
		        		            @Override
		        		            public void onClick(DialogInterface paramDialogInterface, int paramInt)
		        		            {
		        		            	SyncActivity.this.finish();
		        		            }
		        		        })
		        		        .setCancelable(false)
		        		        .show();
		        	    	}
		        	    });
    					
    				}
	        	}
            }
        }
        
        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] data)
        {
        	// Every notification goes to DataAnalysis whatever its UUID; that method drops packets
        	// once _IsSynced is set.
        	DataAnalysis(data);
        }
        
        @Override
        public void OnWriteConfigCallBack(final boolean res)
        {
        }
    };
    
    /**
     * Only when Build.MANUFACTURER, upper-cased, equals the name checked here, closes this page
     * and opens ReportActivity for the saved report by its ID; on other devices it does nothing.
     */
    public void IsToReport()
    {
    	try
    	{
    		if(Build.MANUFACTURER.toUpperCase().equals("HUAWEI"))
	    	{
	    		this.finish();
				Intent intent = new Intent(this, ReportActivity.class);
				Bundle bundle = new Bundle(); 
			    bundle.putString("ID",_Report.ReportID); 
			    intent.putExtras(bundle);
				startActivity(intent);
	    	}
    	}
    	catch(Exception ex)
		{
    		
		}
    }

    /**
     * 错误提示，可选择重试连接
     */
    protected void isRetry(final String msg)
    {
    	 try
         {
	    	// Clearing IsRunning stops the scan, connect and read timer loops and makes Scan and
	    	// Connect return. It is set again after a 3-second pause, before the retry dialog is
	    	// shown, unless the page was closed meanwhile.
	    	IsRunning = false;
	    	if (_ProgressDialog!=null && _ProgressDialog.isShowing())_ProgressDialog.dismiss();
	    	
	    	// Without a matched device there is nothing to reconnect to, so the only choice is an
	    	// OK that closes the page.
	    	if(_Device==null)
	        {
	    		_AlertDialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.lan_2)
	            .setMessage(msg)
	            .setPositiveButton(R.string.lan_79,
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	                	SyncActivity.this.finish();
	                }
	            })
	            .setCancelable(false)
	            .show();
	        }
	    	else
	    	{
		        new Thread(new Runnable()
		        {
	                public void run()
	                {
	                	try
	                	{
	                		final int Delay = 3000;
		                	Thread.sleep(Delay);
		                	if(isFinishing()) { return; }
		                	IsRunning = true;
		                	
		                	SyncActivity.this.runOnUiThread(new Runnable()
			                {
			                    public void run()
			                    {
			                    	_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
									.setTitle(R.string.lan_226)
									.setMessage(msg)
									.setPositiveButton(R.string.lan_198,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface di, int i) {
											SyncActivity.this.runOnUiThread(new Runnable()
							                {
							                    public void run()
							                    {
							                    	// Connect returns at once while _IsConnecting is
							                    	// set, so it is cleared before reconnecting to
							                    	// _Device with the same steps as the first attempt.
							                    	_IsConnecting = false;
							                    	Connect(_Device);
							                    }
							                });
										}
									})
									.setNegativeButton(R.string.lan_199,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface di, int i) {
											SyncActivity.this.finish();
										}
									})
									.setCancelable(false)
									.show();
			                    }
			                });
	                	}
	                	catch(Exception ex)
	    	    		{}
	                }
		        }).start();
	    	}
         }
         catch(Exception ex)
         {
         	
         }
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back asks for confirmation through IsGoBack instead of closing at once, and returning
		// true consumes the key; KEYCODE_HOME is listed too, though the system normally handles
		// that key itself.
		final boolean KeyBack = (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK);
		if (KeyBack)
		{
			IsGoBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
    protected void onDestroy()
    {
		// Dispose runs before super.onDestroy, so the scan and connection are stopped while the
		// activity still exists.
		Dispose();
    	super.onDestroy();
    }
	/**
	 * Clearing IsRunning makes the scan, connect and read watchers leave their loops at the next
	 * tick and the sync timer at the end of its current round.
	 */
	public void Dispose()
	{
		try
    	{
	    	IsRunning = false;
	    	if(_ProgressDialog!=null && _ProgressDialog.isShowing()){_ProgressDialog.dismiss();}
	    	if(_BroadcastService!=null){ _BroadcastService.StopScan(); }
	    	if(_ConfigService!=null){ _ConfigService.Dispose(); }
	    	if(_LogHelper!=null){ _LogHelper.Dispose(); }
    	}
    	catch(Exception ex)
    	{Log.e("SyncActivity" , "Dispose => "+ex.toString());}
	}
	/**
	 * Confirmation dialog: the positive button closes the page, the negative one only dismisses
	 * it.
	 */
	public void IsGoBack()
	{
		_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
		.setTitle(R.string.lan_2)
		.setMessage(R.string.lan_228)
		.setPositiveButton(R.string.lan_198,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				SyncActivity.this.finish();
			}
		})
		.setNegativeButton(R.string.lan_199, null)
		.setCancelable(false)
		.show();
	}
	
	/*
	 * 上传按钮事件，直接上传报告
	 */
	public void Cloud_Upload(Report report)
	{
		// Posts a copy of the report as JSON to the cloud FullSync call with the session ID, shows
		// a wait dialog while it runs, and reports the outcome: a result of 1 in the JSON reply
		// counts as success, anything else shows lan_249, and a failed request shows lan_130.
		try
     	{
			if(IsUploadRunning){ return; }
			if(AppSession.UserSessionID == null){ return; }
			
			IsUploadRunning = true;
			btnUp.setEnabled(false);
			Log.i("SNActivity", "Cloud_Upload => Uploading data(FullSync)");
    		String url = "https://bt.example/ajax/iapp.ashx?M=FullSync&session="+AppSession.UserSessionID;
    		
    		// The upload shifts the times of a copy: the report shown and saved stays in UTC.
    		report = JSON.parseObject(JSON.toJSONString(report), Report.class);
    		// Every time field of the copy, including each record's RecordTime and ServerTime,
    		// moves by AppConfig.Timezone hours, so 08:00 UTC with Timezone 8 is sent as 16:00.
    		report.BeginTime = DateUtil.DateAddHours(report.BeginTime, AppConfig.Timezone);
            report.EndTime = DateUtil.DateAddHours(report.EndTime, AppConfig.Timezone);
            report.CreateTime = DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone);
            for (int j = 0; j < report.Data.size(); j++)
            {
            	report.Data.get(j).RecordTime = DateUtil.DateAddHours(report.Data.get(j).RecordTime, AppConfig.Timezone);
            	report.Data.get(j).ServerTime = DateUtil.DateAddHours(report.Data.get(j).ServerTime, AppConfig.Timezone);
            }
			String json = JSON.toJSONString(report);
			AsyncHttpClient client=new AsyncHttpClient();
    		
    		StringEntity entity = null;
    		try
			{
				// The body is encoded as gb2312 to match the content type and the response
				// handler; an unsupported charset is caught below and only clears IsUploadRunning.
				entity = new StringEntity(json,"gb2312");
				
				// The connect timeout is given in milliseconds, so 10000 is 10 seconds.
				client.setConnectTimeout(10000);
    	        client.post(SyncActivity.this, url, entity, "application/json;charset=gb2312", new JsonHttpResponseHandler("gb2312")
    			{	
    				@Override
    			    public void onStart()
    			    {
    			        // called before request is started
    			    }
    				@Override
    				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonobject)
    				{
    					Log.i("SyncActivity", "onSuccess" +":statusCode:"+statusCode);
    					try
    	 				{
    	 					
     						boolean success = true;
		    	 			// Success needs status 200, a JSON body and a non-null result equal to
		    	 			// 1; then the wait dialog closes, the upload button is hidden and
		    	 			// lan_248 is shown.
		    	 			if (statusCode == 200 && jsonobject != null)
		    	 			{
                                if (!jsonobject.isNull("result"))
			                    {
			                        if (jsonobject.getInt("result") == 1)
			                        {
			                        	success = true;
			                        	SyncActivity.this.runOnUiThread(new Runnable()
			                            {
			                            	public void run()
			                                {
					                            try
							                    {
			                            		   _ProgressDialog.dismiss();
			                            		   btnUp.setVisibility(View.GONE);
			                            		   
			                            	       _AlertDialog = new AlertDialog.Builder(SyncActivity.this)
											       .setTitle(getString(R.string.lan_2))
											       .setMessage(getString(R.string.lan_248))
											       .setPositiveButton(getString(R.string.lan_79),null)
											       .show();
							                    }
							                    catch(Exception ex)
							                    {
							                    	Log.e("SyncActivity" , "Cloud_Upload runOnUiThread:"+ex.toString());
							                    }
			                            	}
			                            });
			                        }
			                        else{ success = false; }
			                    }
                                else{ success = false; }
		    	 			}
		    	 			else{ success = false; }
		    	 			// Any reply that is not a success, including a missing body or result
		    	 			// field, ends in the lan_249 toast.
		    	 			if(!success)
							{
		    	 				String msg = getString(R.string.lan_249);
								if(!msg.isEmpty())
								{
									Toast toast = Toast.makeText(SyncActivity.this.getApplicationContext(), msg, Toast.LENGTH_SHORT);
					    			toast.setGravity(Gravity.CENTER,0,0);
					    			toast.show();
								}
							}
		    	 			
 						}
 						catch (Exception ex)
 						{
 							Log.e("SyncActivity" , "onSuccess:"+ex.toString());
 						}
    				}
    				@Override
    				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
    				{
    					Log.e("SyncActivity" , "Cloud_Upload:"+getString(R.string.lan_130));
    					Toast toast = Toast.makeText(SyncActivity.this.getApplicationContext(), getString(R.string.lan_130), Toast.LENGTH_SHORT);
		    			toast.setGravity(Gravity.CENTER,0,0);
		    			toast.show();
		    			// A failed request re-enables the button so the user can try again.
		    			btnUp.setEnabled(true);
    				}
    				@Override
    				public void onFinish()
    				{
    					// onFinish follows either outcome: it closes the dialog, clears
    					// IsUploadRunning and redraws the chart.
    					if (_ProgressDialog!=null && _ProgressDialog.isShowing()){_ProgressDialog.dismiss();}
        				IsUploadRunning = false;
        				runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
        				    	LoadChart();
                            }
                        });
    				}
    			});
			}
    		catch(UnsupportedCharsetException ex)
			{
    			Log.e("SyncActivity" , "client.post:"+ex.toString());
    			IsUploadRunning = false;
			}
    		
    		// The wait dialog is created after post() returns; the request runs asynchronously,
    		// and onSuccess and onFinish dismiss this dialog when it ends.
    		if (_ProgressDialog!=null && _ProgressDialog.isShowing()){_ProgressDialog.dismiss();}
    		_ProgressDialog = new ProgressDialog(this);
			_ProgressDialog =  ProgressDialog.show(this, "", getString(R.string.lan_247), true, false, null);
     	}
		catch (Exception ex)
     	{
			// Any other failure before the request clears IsUploadRunning so a later tap can start
			// again.
			IsUploadRunning = false;
     	}
	}
}

/*
 * Shows one stored logger report. onCreate reads the report ID from the launching intent, wires
 * the buttons and calls LoadData. LoadData fetches the Report through ReportHelper on a worker
 * thread, fills the labels and edit fields on the UI thread, then calls LoadChart, which plots
 * temperature, humidity and the two alarm limits. Update and Send begin disabled and are enabled
 * by LoadData once _Report exists, because their handlers read it. Cloud_Upload posts a
 * timezone-shifted JSON copy of a report and, when the server replies with result 1, marks the
 * local report as uploaded; the IsUploadRunning flag keeps two uploads from overlapping.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.OBVANIA.Bluetooth.Utils.StringUtil;
import com.OBVANIA.Bluetooth.Utils.TemperatureUnitUtil;
import com.alibaba.fastjson.JSON;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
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
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Core.PrintHelper;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;
import tzone.btlogger.R;

/**
 * Only screen state lives here; loading, saving and printing are delegated to ReportHelper,
 * GenerateReportActivity and PrintReportActivity.
 */
public class ReportActivity extends Activity {

    private ImageView btnBack;
    private Button btnPrintReport;
    private Button btnSendReport;
    private Button btnUpdate;

    private LineChart chart;
    private TextView labAlarm2;
    private TextView labBeginTime2;
    private TextView labCreateTime2;
    private TextView labDataCount2;
    private TextView labEndTime2;
    private TextView labHumidityAvg2;
    private TextView labHumidityMax2;
    private TextView labHumidityMin2;
    private TextView labPrintDevice2;
    private TextView labReportID2;
    private TextView labSN2;
    private TextView labSaveInterval2;
    private TextView labTempAvg2;
    private TextView labTempMax2;
    private TextView labTempMin2;
    private TextView labTempMkt2;
    private TextView labToken2;
    private TextView labTotalTime2;

    private EditText txtReportDescription;
    private EditText txtReportName;
    private EditText txtReportNotes;
    private EditText txtReviceMail;

    /**
     * Taken from the "ID" intent extra and used both to load the report and to start printing; it
     * stays "" when the extras are missing.
     */
    private String ReportID = "";
    /**
     * Assigned by the worker thread in LoadData and null before that, so handlers that read it
     * depend on their buttons staying disabled until loading completes.
     */
    private Report _Report;

    /**
     * Holds whichever message dialog was shown last; each new message replaces the reference.
     */
    private Dialog _AlertDialog;
    /**
     * Shared by loading and uploading; each of them dismisses a dialog that is still showing
     * before opening its own, so only one is on screen.
     */
    private ProgressDialog _ProgressDialog;

    /**
     * Set at the start of Cloud_Upload and cleared in onFinish or on an exception; while it is
     * true, further calls return at once.
     */
    public boolean IsUploadRunning = false;//是否正在上传数据到云

    private PrintHelper _Print = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        labReportID2 = (TextView) findViewById(R.id.labReportID2);
        labToken2 = (TextView) findViewById(R.id.labToken2);
        labCreateTime2 = (TextView) findViewById(R.id.labCreateTime2);
        labSN2 = (TextView) findViewById(R.id.labSN2);
        labSaveInterval2 = (TextView) findViewById(R.id.labSaveInterval2);
        labAlarm2 = (TextView) findViewById(R.id.labAlarm2);
        labDataCount2 = (TextView) findViewById(R.id.labDataCount2);
        labTempMax2 = (TextView) findViewById(R.id.labTempMax2);
        labTempMin2 = (TextView) findViewById(R.id.labTempMin2);
        labTempAvg2 = (TextView) findViewById(R.id.labTempAvg2);
        labTempMkt2 = (TextView) findViewById(R.id.labTempMkt2);
        labHumidityMax2 = (TextView) findViewById(R.id.labHumidityMax2);
        labHumidityMin2 = (TextView) findViewById(R.id.labHumidityMin2);
        labHumidityAvg2 = (TextView) findViewById(R.id.labHumidityAvg2);
        labBeginTime2 = (TextView) findViewById(R.id.labBeginTime2);
        labEndTime2 = (TextView) findViewById(R.id.labEndTime2);
        labTotalTime2 = (TextView) findViewById(R.id.labTotalTime2);
        txtReportName = (EditText) findViewById(R.id.txtReportName);
        txtReportNotes = (EditText) findViewById(R.id.txtReportNotes);
        txtReportDescription = (EditText) findViewById(R.id.txtReportDescription);
        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        labPrintDevice2 = (TextView) findViewById(R.id.labPrintDevice2);
        btnPrintReport = (Button) findViewById(R.id.btnPrintReport);
        txtReviceMail = (EditText) findViewById(R.id.txtReviceMail);
        btnSendReport = (Button) findViewById(R.id.btnSendReport);

        chart = (LineChart) findViewById(R.id.chart);

        try
        {
            //载入数据ID
            Bundle bundle = this.getIntent().getExtras();
            // When the activity starts without extras, getExtras returns null and the resulting
            // exception goes to the catch below; finish() only schedules closing, so the rest of
            // onCreate still runs with ReportID left as "".
            ReportID = bundle.getString("ID");
        }
        catch (Exception e)
        {
            Toast.makeText(ReportActivity.this, getString(R.string.lan_96), Toast.LENGTH_SHORT).show();
            this.finish();
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportActivity.this.finish();
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //修改报告文件
                try
                {
                    // Edited text is copied into the in-memory report before it is saved, and any
                    // exception, including one from a null _Report, shows the failure message
                    // instead of the success message.
                    _Report.Name = txtReportName.getText().toString();
                    _Report.Notes = txtReportNotes.getText().toString();
                    _Report.Description = txtReportDescription.getText().toString();
                    new ReportHelper().Update(_Report);
                    _AlertDialog = new AlertDialog.Builder(ReportActivity.this).setTitle(getString(R.string.lan_2)).setMessage(R.string.lan_92).setPositiveButton(getString(R.string.lan_79), null).show();
                }
                catch (Exception e)
                {
                    _AlertDialog = new AlertDialog.Builder(ReportActivity.this).setTitle(getString(R.string.lan_2)).setMessage(R.string.lan_93).setPositiveButton(getString(R.string.lan_79), null).show();
                }
            }
        });
        btnSendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取收件人邮箱地址
                _Report.ReviceMail = txtReviceMail.getText().toString();
                // There are two checks: the report must carry an ID (otherwise the lan_158 message
                // appears) and the recipient field must be non-empty (otherwise the lan_159
                // message appears).
                if(_Report.ReportID != null && !_Report.ReportID.equals(""))
                {
                    if(_Report.ReviceMail != null && !_Report.ReviceMail.equals("")) {
                        //保存默认邮箱
                        AppConfig.ReviceMail = _Report.ReviceMail;
                        // Stores the address as the default, which onCreate later uses to prefill
                        // the recipient field.
                        AppConfig.SubmitChange();

                        //打开报告生成页面
                        finish();
                        Intent intent = new Intent(ReportActivity.this, GenerateReportActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ID", "" + _Report.ReportID);
                        bundle.putString("ReviceMail", "" + _Report.ReviceMail);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    else
                    {
                        _AlertDialog = new AlertDialog.Builder(ReportActivity.this).setTitle(getString(R.string.lan_2)).setMessage(R.string.lan_159).setPositiveButton(getString(R.string.lan_79), null).show();
                    }
                }
                else
                {
                    _AlertDialog = new AlertDialog.Builder(ReportActivity.this).setTitle(getString(R.string.lan_2)).setMessage(R.string.lan_158).setPositiveButton(getString(R.string.lan_79), null).show();
                }
            }
        });
        btnPrintReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing needs only a default printer and passes ReportID rather than _Report,
                // so it does not wait for the report to finish loading.
                if(AppConfig.DefaultPrinter != null) {
                    //启动打印
                    Intent intent = new Intent(ReportActivity.this, PrintReportActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ID", "" + ReportID);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else
                {
                    _AlertDialog = new AlertDialog.Builder(ReportActivity.this).setTitle(getString(R.string.lan_2)).setMessage(getString(R.string.lan_124)).setPositiveButton(getString(R.string.lan_79), null).show();
                }
            }
        });
        // Update and Send stay disabled until LoadData has a report; until then Send shows the
        // lan_160 text, which is swapped for lan_157 after loading.
        btnUpdate.setEnabled(false);
        btnSendReport.setEnabled(false);  //加载变量成功后才允许启动
        btnSendReport.setText(R.string.lan_160);
        btnPrintReport.setEnabled(false);
        // The Print button depends only on a configured default printer, never on the loaded
        // report.
        if(AppConfig.DefaultPrinter != null){
            labPrintDevice2.setText("" + AppConfig.DefaultPrinter.Name);
            btnPrintReport.setEnabled(true);
        }
        // Prefills the recipient from the saved default; after loading, a non-empty address stored
        // in the report itself overrides it.
        if(AppConfig.ReviceMail != null && !AppConfig.ReviceMail.equals(""))  //默认收件人邮箱
        {
            txtReviceMail.setText(AppConfig.ReviceMail);
        }

        //加载报告内容
        LoadData();
    }

    //加载报告内容，用于查看
    protected void LoadData() {
        // The query runs off the UI thread and every view update is posted through runOnUiThread;
        // when GetReport returns null nothing is filled in, the buttons stay disabled, and only
        // the progress dialog is closed.
        try {
            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            // Indeterminate and not cancelable, so the user waits until the worker dismisses it.
            this._ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_125), true, false, null);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Waits one second before querying the report.
                        Thread.sleep(1000);
                        _Report = new ReportHelper().GetReport(ReportID);  //加载报告
                        if (_Report != null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        labReportID2.setText("" + _Report.ReportID);
                                        labToken2.setText("" + _Report.Token);

                                        // Each stored time is passed through DateAddHours with
                                        // AppConfig.Timezone before formatting; begin, end and
                                        // every chart point use the same conversion, so all
                                        // displayed times agree.
                                        labCreateTime2.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.CreateTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));

                                        labSN2.setText(_Report.SN);
                                        labSaveInterval2.setText(_Report.SamplingInterval + " s");
                                        // The low limit is formatted with GetTemperature and the
                                        // high limit with GetStringTemperature, joined by " , ".
                                        labAlarm2.setText(new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit) + " , " + new TemperatureUnitUtil(_Report.HT).GetStringTemperature(AppConfig.TemperatureUnit));
                                        labDataCount2.setText("" + _Report.DataCount);
                                        // Each statistic is written only when it differs from
                                        // -1000; otherwise the label keeps the text it has in the
                                        // layout.
                                        if (_Report.MaxTemp != -1000) {
                                            labTempMax2.setText(new TemperatureUnitUtil(_Report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit));
                                        }
                                        if (_Report.MinTemp != -1000) {
                                            labTempMin2.setText(new TemperatureUnitUtil(_Report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit));
                                        }
                                        if (_Report.AvgTemp != -1000) {
                                            labTempAvg2.setText(new TemperatureUnitUtil(_Report.AvgTemp).GetStringTemperature(AppConfig.TemperatureUnit));
                                        }
                                        // GetMKT is evaluated twice: once for the check and once
                                        // for the text.
                                        if (_Report.GetMKT() != -1000) {
                                            labTempMkt2.setText(new TemperatureUnitUtil(_Report.GetMKT()).GetStringTemperature(AppConfig.TemperatureUnit));
                                        }
                                        if (_Report.MaxHumidity != -1000) {
                                            labHumidityMax2.setText(StringUtil.ToString(_Report.MaxHumidity, 1) + " %");
                                        }
                                        if (_Report.MinHumidity != -1000) {
                                            labHumidityMin2.setText(StringUtil.ToString(_Report.MinHumidity, 1) + " %");
                                        }
                                        if (_Report.AvgHumidity != -1000) {
                                            labHumidityAvg2.setText(StringUtil.ToString(_Report.AvgHumidity, 1) + " %");
                                        }
                                        labBeginTime2.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.BeginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
                                        labEndTime2.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.EndTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
                                        //总记录时长
                                        labTotalTime2.setText(DateUtil.TimeSpanString(_Report.EndTime, _Report.BeginTime));

                                        txtReportName.setText(_Report.Name);
                                        txtReportNotes.setText(_Report.Notes);
                                        txtReportDescription.setText(_Report.Description);

                                        btnUpdate.setEnabled(true);
                                        //如果有邮箱地址
                                        if (_Report.ReviceMail != null && _Report.ReviceMail.length() > 0){
                                            txtReviceMail.setText(_Report.ReviceMail);
                                        }
                                        // Send becomes usable only from this point, because its
                                        // handler reads _Report.
                                        btnSendReport.setEnabled(true);  //加载变量成功后才允许启动
                                        btnSendReport.setText(R.string.lan_157);

                                        //加载报告曲线图
                                        LoadChart();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                        // Runs on the worker thread whether or not a report was found, so the
                        // dialog may close before the posted UI update has run.
                        _ProgressDialog.dismiss();
                    } catch (Exception e) {
                        _ProgressDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception e) {
            // Only failures while opening the dialog or starting the thread reach here; errors
            // inside the worker are caught inside it.
            ReportActivity.this.finish();
        }
    }

    //加载温度曲线图
    private void LoadChart() {
         try {
            // Nothing is drawn without readings; an exception, such as one from a null Data list,
            // is swallowed by the outer catch.
            if (_Report == null || _Report.Data.size() == 0) {
                return;
            }

            chart.setBackgroundColor(Color.WHITE);
            chart.setGridBackgroundColor(Color.WHITE);

            // no description text
            Description _Description = new Description();
            _Description.setText("");
            chart.setDescription(_Description);

            // enable touch gestures
            chart.setAlpha(0.8f);
            chart.setTouchEnabled(true);
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);

            chart.setPinchZoom(true);

            final XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setEnabled(true);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawLabels(true);
            xAxis.setAvoidFirstLastClipping(true);
            // Time labels sit below the plot, rotated 75 degrees, and the first and last labels
            // are kept inside the chart bounds.
            xAxis.setLabelRotationAngle(75f);

            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);

            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setDrawAxisLine(true);
            // Lets the left axis fit the data range instead of always including zero.
            leftAxis.setStartAtZero(false);

            // One formatted time per plotted reading; a position in this list is the x value of
            // the matching entries, which lets the axis formatter and the marker turn x back into
            // a time.
            List<String> xVals = new ArrayList<String>();
            List<Entry> yVals1 = new ArrayList<Entry>();
            List<Entry> yVals2 = new ArrayList<Entry>();
            List<Entry> yVals3 = new ArrayList<Entry>();

            List<Entry> yVals4 = new ArrayList<Entry>();//添加HTLT分别在0和数据Count-1的值

            for (int i = 0; i < _Report.Data.size(); i++) {
                final ReportData _D = _Report.Data.get(i);
                // Readings without a RecordTime are skipped, and x comes from xVals.size() - 1
                // rather than i, so x stays contiguous: with four readings where index 1 has no
                // time, the x values are 0, 1, 2 for indices 0, 2, 3.
                if (_D.RecordTime != null) {
                    try {
                        xVals.add(DateUtil.ToString(DateUtil.DateAddHours(_D.RecordTime, AppConfig.Timezone), "yyyy/MM/dd HH:mm:ss"));
                        yVals1.add(new Entry(xVals.size() - 1, (float)new TemperatureUnitUtil(_D.Temperature).GetTemperature(AppConfig.TemperatureUnit)));
                        // Humidity equal to -1000 is left out of the humidity series; if no
                        // reading has humidity, the series stays empty and is not added.
                        if(_D.Humidity != -1000) {
                            yVals2.add(new Entry(xVals.size() - 1, (float)_D.Humidity));
                        }
                    } catch (Exception e) {
                        // An exception after xVals.add leaves a time label with no temperature
                        // entry at that x.
                        Log.e("ReportActivity", " i:" + i);
                    }
                }
            }
            // The limit lines need at least two readings. Each is a two-point series from x 0 to
            // the last x, held flat at HT or LT: for example, 300 plotted readings give points at
            // 0 and 299.
            if(_Report.Data.size() > 1) {
                //添加HTLT分别在0和数据Count-1的值
                yVals3.add(new Entry(0, (float)new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit)));
                yVals3.add(new Entry(xVals.size() - 1, (float)new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit)));

                yVals4.add(new Entry(0, (float)new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit)));
                yVals4.add(new Entry(xVals.size() - 1, (float)new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit)));
                xAxis.setLabelCount(2);
                // Granularity 1 keeps axis labels on whole indices, so every label maps to a real
                // entry in xVals.
                xAxis.setGranularity(1.0f);
            }
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float v, AxisBase axisBase) {
                    // With one reading only x 0 gets a label; every other axis value returns ""
                    // instead of indexing past the single time in xVals.
                    if(_Report.Data.size() == 1){
                        if(v < 0) return "";
                        if(v > 0) return "";
                    }
                    // The cast truncates the axis value to an index into xVals.
                    return xVals.get((int)v);
                }
            });

            //如果数据量过大，图表需要按比例扩大，否则数据重叠密集，查起来不方便
            if(xVals.size() > 500){
                // Zooms only the x axis by count/500, anchored at the origin: 1500 readings give a
                // 3.0 zoom, which leaves about 500 points per screen width.
                chart.zoom((float)(xVals.size() / 500.0),0,0,0);
            }

            Legend legend = chart.getLegend();
            legend.setEnabled(true);

            //数据集--温度
            LineDataSet set1 = new LineDataSet(yVals1, getString(R.string.lan_126));
            set1.setDrawCircles(true);
            set1.setColor(Color.parseColor("#FF7F00"));  //设置折线颜色
            set1.setCircleColor(Color.parseColor("#FF7F00"));//设置数据点的颜色

            //数据集--湿度
            LineDataSet set2 = null;
            // A humidity set is built only when at least one reading has humidity.
            if(yVals2.size() > 0){
                set2 = new LineDataSet(yVals2, getString(R.string.lan_127));
                set2.setDrawCircles(true);
                set2.setColor(Color.parseColor("#008000"));  //设置折线颜色
                set2.setCircleColor(Color.parseColor("#008000"));//设置数据点的颜色
            }
            else{
                set2 = null;
            }
            //数据集--报警上限
            LineDataSet set3 = null;
            //数据集--报警下限
            LineDataSet set4 = null;
            if(_Report.Data.size() > 1) {
                // The legend entries for the limit lines show the converted limit value itself as
                // their label.
                set3 = new LineDataSet(yVals3, "" + new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit));
                set3.enableDashedLine(10f, 10f, 0f);
                set3.setDrawCircles(false);
                set3.setColor(Color.parseColor("#FF0000"));  //设置折线颜色
                set3.setCircleColor(Color.parseColor("#FF0000"));//设置数据点的颜色

                set4 = new LineDataSet(yVals4, "" + new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit));
                set4.enableDashedLine(10f, 10f, 0f);
                set4.setDrawCircles(false);
                set4.setColor(Color.parseColor("#0080FF"));  //设置折线颜色
                set4.setCircleColor(Color.parseColor("#0080FF"));//设置数据点的颜色
            }

            LineData data = new LineData();
            data.addDataSet(set1);
            if(set2 != null && set2.getEntryCount() > 0){
                data.addDataSet(set2);
            }
            // Same condition under which set3 and set4 were created, so they are never null here.
            if(_Report.Data.size() > 1) {
                data.addDataSet(set3);
                data.addDataSet(set4);
            }
            // Turns off the value labels on individual points, leaving the marker to show values
            // on touch.
            data.setDrawValues(false);

            chart.setData(data);
            chart.animateX(0);
            // Allows zooming out on x down to half size while keeping the y scale fixed.
            chart.setScaleMinima(0.5f, 1f);
            chart.invalidate();

            // The marker receives the same xVals list the entries index into.
            CustomMarkerView mv = new CustomMarkerView(this, R.layout.control_chart_tip, xVals);
            chart.setMarkerView(mv);

        } catch (Exception e) {
        }
    }

    //图表数据点提示框
    public class CustomMarkerView extends MarkerView {

        /**
         * Text view inside the inflated marker layout, updated on each highlight.
         */
        private TextView labContent;
        //此MarkerView添加到图表后，会点击后才显示
        //其中layoutId的布局界面帮助显示，与平时布局一样
        //一般包含一个TextView，用来动态显示点击结果
        public CustomMarkerView(Context context, int layoutId,List<String> _xVals) {
            super(context, layoutId);
            // Looks up the view within the marker's own inflated layout, which must contain
            // labContent.
            labContent = (TextView) findViewById(R.id.labContent);
            this._xVals = _xVals;
        }
        private List<String> _xVals;

        /**
         * Called every time the MarkerView is redrawn, updates the content
         * for the selected entry.
         *
         * @param e
         * @param highlight
         */
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            //显示该点的时间和数值
            try {
                // The entry's x is an index into _xVals, so the tip reads "time , value". An
                // out-of-range index is caught and leaves the previous text in place.
                int xval = (int) e.getX();   //X轴数据
                labContent.setText(_xVals.get(xval) + " , " + e.getY());
            }
            catch (Exception e1){

            }
            // The superclass call comes after the text is set, so it measures and lays out the
            // marker with the new content.
            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // center the marker horizontally, above the entry
            return new MPPointF(-(getWidth() / 2), -getHeight());
        }
    }

    //上传报告到云端
    public void Cloud_Upload(Report report) {
        try {
            // Only one upload at a time; the flag is cleared in onFinish or in the exception paths
            // below.
            if (IsUploadRunning) {
                return;
            }
            IsUploadRunning = true;      //设置正在上传标志为真
            // Keeps Send disabled for the whole request; onFinish decides whether it comes back.
            btnSendReport.setEnabled(false);

            //打包数据--报告
            report = JSON.parseObject(JSON.toJSONString(report), Report.class);
            // Uploaded times get the same Timezone shift as the displayed times.
            report.BeginTime = DateUtil.DateAddHours(report.BeginTime, AppConfig.Timezone);
            report.EndTime = DateUtil.DateAddHours(report.EndTime, AppConfig.Timezone);
            report.CreateTime = DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone);
            // Each reading's RecordTime and ServerTime are shifted on the copy as well.
            for (int i = 0; i < report.Data.size(); i++) {
                final ReportData _ReportData = report.Data.get(i);
                report.Data.get(i).RecordTime = DateUtil.DateAddHours(_ReportData.RecordTime, AppConfig.Timezone);
                report.Data.get(i).ServerTime = DateUtil.DateAddHours(_ReportData.ServerTime, AppConfig.Timezone);
            }
            //快速转JSON
            String jsonString = JSON.toJSONString(report);

            AsyncHttpClient client = new AsyncHttpClient();
            try {
                // The body is encoded as gb2312, matching the declared content type and the
                // response handler's charset.
                StringEntity Entity = new StringEntity(jsonString, "gb2312");
                // Connect timeout in milliseconds (10 s).
                client.setConnectTimeout(10000);//设置链接超时
                client.post(this, "http://upload.example/ajax/idata_report.aspx", Entity, "application/json;charset=gb2312",new JsonHttpResponseHandler("gb2312") {
                    @Override
                    public void onStart() {
                        // 开始执行前
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // 如果返回的是一个Json对象，走该方法
                        Log.e("ReportActivity", "onSuccess:statusCode:" + statusCode);
                        boolean uploaded = false;
                        try {
                            // Success requires HTTP 200, a body, and a "result" field equal to 1;
                            // a missing "result" throws a JSONException, which the catch below
                            // only logs, with no toast.
                            if (statusCode == 200 && response != null && response.getInt("result") == 1) {
                                //网络请求成功，提升此Report为已上传
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            _ProgressDialog.dismiss();
                                            btnSendReport.setEnabled(false);

                                            //保存为已上传
                                            _Report.Status = 1;
                                            new ReportHelper().Update(_Report);
                                            _AlertDialog = new AlertDialog.Builder(ReportActivity.this).setTitle(getString(R.string.lan_2)).setMessage(getString(R.string.lan_128)).setPositiveButton(getString(R.string.lan_79), null).show();
                                        }
                                        catch (Exception e){
                                            Log.e("ReportActivity","Cloud_Upload runOnUiThread:" + e.toString());
                                        }
                                    }
                                });
                                uploaded = true;
                            }
                            // Any other reply shows the lan_129 message as a centered toast, but
                            // only when that string is non-empty.
                            if (uploaded == false) {
                                String strError1 = getString(R.string.lan_129);
                                if (!strError1.isEmpty()) {
                                    Toast toast = Toast.makeText(getApplicationContext(), strError1, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        } catch (Exception e){
                            Log.e("ReportActivity", "onSuccess:" + e.toString());
                        }
                    }

                    @Override
                    public void onFailure(final int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // 请求失败
                        Log.e("ReportActivity", "Cloud_Upload:" + getString(R.string.lan_130));
                        // Transport or HTTP errors only produce a toast; the report's Status is
                        // left unchanged.
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.lan_130), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                    @Override
                    public void onFinish() {
                        // 完成后调用，失败，成功，都要调用
                        if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                            _ProgressDialog.dismiss();
                        }
                        IsUploadRunning = false;      //设置正在上传标志为否
                        if (_Report.Status == 0) {
                            btnSendReport.setEnabled(true);
                        }
                    }
                });
            }
            catch (UnsupportedCharsetException e1){
                // The charset is rejected before the request is queued, so no callback will run;
                // the flag is cleared here so a later call can try again.
                Log.e("ReportActivity", "client.post:" + e1.toString());
                IsUploadRunning = false;      //设置正在上传标志为否
            }

            // The progress dialog opens after the request is queued; the response callbacks are
            // what close it.
            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            this._ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_131), true, false, null);
        }
        catch (Exception e) {
            //发生错误
            IsUploadRunning = false;      //设置正在上传标志为否
        }
    }
}

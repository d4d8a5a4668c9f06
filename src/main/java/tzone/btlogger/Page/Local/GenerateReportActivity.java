/*
 * Shows a stored logger report's temperature and humidity readings as a line chart, lets the user
 * narrow the time window, and on submit writes a PDF and a CSV and hands both files to an email
 * app. onCreate reads the report ID and recipient from the intent extras and calls LoadData with
 * no range; LoadData fetches the report on a worker thread and posts the label update and
 * LoadChart to the UI thread. Submit runs SaveGraph, then SavePDF, on a worker thread; SavePDF
 * calls SaveCSV, which calls SendEmail, and each is reached only when the step before it raised no
 * exception. The fields _Report, BeginTime/EndTime, ImageGraph, isShow and isFirst carry state
 * between these steps. Times are stored shifted: AppConfig.Timezone hours are added for display
 * and subtracted from what the user types.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.Utils.AppUtil;
import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.OBVANIA.Bluetooth.Utils.StringUtil;
import com.OBVANIA.Bluetooth.Utils.TemperatureUnitUtil;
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
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;
import tzone.btlogger.R;

public class GenerateReportActivity extends Activity {
    private ImageView btnBack;
    private Button btnSubmit;
    private LineChart chart;
    private TextView labTimeRange;
    private Button btnUpdateTime;
    /**
     * Holds whichever range dialog or error dialog was shown last.
     */
    private Dialog _AlertDialog;
    /**
     * Shared by LoadData and the submit handler; each dismisses a dialog that is still showing
     * before it creates its own.
     */
    private ProgressDialog _ProgressDialog;

    /**
     * Taken from the "ID" extra; it is the lookup key for ReportHelper and the base name of the
     * .pdf and .csv files.
     */
    private String ReportID = "";
    /**
     * Replaced on every LoadData, and null when ReportHelper returned no report; LoadChart,
     * SavePDF, SaveCSV and SendEmail all read it.
     */
    private Report _Report;
    /**
     * Recipient address from the "ReviceMail" extra, used for both the mailto data and
     * EXTRA_EMAIL.
     */
    private String ReviceMail = "";

    /**
     * Set only by a load with no range, so these keep the report's full span; InputTime rejects
     * any range that reaches outside them.
     */
    private Date BeginTime;
    private Date EndTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_generate_report);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();


        this.btnBack = (ImageView) findViewById(R.id.btnBack);
        this.chart = (LineChart) findViewById(R.id.chart);
        this.labTimeRange = (TextView) findViewById(R.id.labTimeRange);
        this.btnUpdateTime = (Button) findViewById(R.id.btnUpdateTime);
        this.btnSubmit = (Button) findViewById(R.id.btnSubmit);
        // With no extras, getExtras returns null and getString throws; the catch then shows a
        // toast and finishes the activity.
        try {
            Bundle bundle = getIntent().getExtras();
            this.ReportID = bundle.getString("ID");
            this.ReviceMail = bundle.getString("ReviceMail");
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
            this.finish();
        }

        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenerateReportActivity.this.finish();
            }
        });

        // Both the range label and the update button open the same range dialog, and any exception
        // from it is dropped.
        labTimeRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputTime();
                } catch (Exception ex) {

                }

            }
        });


        btnUpdateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputTime();
                } catch (Exception ex) {

                }

            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any loading dialog that is still showing is closed first, then a
                    // non-cancelable export dialog is shown.
                    if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                        _ProgressDialog.dismiss();
                    }
                    _ProgressDialog = new ProgressDialog(GenerateReportActivity.this);
                    _ProgressDialog = ProgressDialog.show(GenerateReportActivity.this, "", GenerateReportActivity.this.getString(R.string.lan_140), true, false, null);
                    // The export runs off the UI thread in a fixed order: SaveGraph first, so that
                    // ImageGraph exists when SavePDF embeds it; SavePDF then chains to the CSV and
                    // the email. The dialog is dismissed once SavePDF returns, whether or not the
                    // PDF was written.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SaveGraph();
                                Thread.sleep(3000);
                                SavePDF();
                                Thread.sleep(1000);
                                _ProgressDialog.dismiss();
                            } catch (InterruptedException ex) {

                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    GenerateReportActivity.this.finish();
                }

            }
        });

        // The first load passes no range, so LoadData records the full report span into BeginTime
        // and EndTime.
        LoadData(null, null);

    }

    /**
     * Builds a dialog with two editable local times, pre-filled from the current report's range.
     * isShow blocks a second dialog, and each way out (OK, Cancel, dismissing the dialog, a parse
     * error) sets it back to false.
     */
    public void InputTime() {

        if (isShow) {
            return;
        }
        isShow = true;
        LinearLayout linearLayout = new LinearLayout(GenerateReportActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout linearLayout2 = new LinearLayout(GenerateReportActivity.this);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView labTimeStart = new TextView(GenerateReportActivity.this);
        labTimeStart.setText("  " + getString(R.string.lan_66));

        final EditText txtBeginTime = new EditText(GenerateReportActivity.this);
        txtBeginTime.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dip2px(GenerateReportActivity.this, 200), ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout2.addView(labTimeStart);
        linearLayout2.addView(txtBeginTime);

        linearLayout.addView(linearLayout2);

        LinearLayout linearLayout3 = new LinearLayout(GenerateReportActivity.this);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView labTimeEnd = new TextView(GenerateReportActivity.this);
        labTimeEnd.setText("  " + getString(R.string.lan_67));
        final EditText txtEndTime = new EditText(GenerateReportActivity.this);
        txtEndTime.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dip2px(GenerateReportActivity.this, 200), ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout3.addView(labTimeEnd);
        linearLayout3.addView(txtEndTime);
        linearLayout.addView(linearLayout3);

        // Stored time plus Timezone hours gives local time. For example, with Timezone 8, a stored
        // 00:00:00 shows as 08:00:00. After a load that returned no report, the full range from
        // the first load is shown.
        txtBeginTime.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report != null ? _Report.BeginTime : BeginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
        txtEndTime.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report != null ? _Report.EndTime : EndTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));

        _AlertDialog = new AlertDialog.Builder(GenerateReportActivity.this)
                .setTitle(R.string.lan_180)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(linearLayout)
                .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            // The typed local time is parsed and Timezone hours are subtracted to
                            // get the stored time. With Timezone 8, a typed 08:00:00 becomes
                            // 00:00:00. A parse exception lands in the catch below, which shows an
                            // error dialog.
                            final Date beginTime = DateUtil.DateAddHours(DateUtil.ToData(txtBeginTime.getText().toString(), "yyyy-MM-dd HH:mm:ss"), -1 * AppConfig.Timezone);
                            final Date endTime = DateUtil.DateAddHours(DateUtil.ToData(txtEndTime.getText().toString(), "yyyy-MM-dd HH:mm:ss"), -1 * AppConfig.Timezone);
                            GenerateReportActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A range that starts before the first load's begin or ends
                                    // after its end gets an error dialog and no reload.
                                    if (beginTime.getTime() < BeginTime.getTime() || endTime.getTime() > EndTime.getTime()) {
                                        _AlertDialog = new AlertDialog.Builder(GenerateReportActivity.this).setTitle(R.string.lan_2).setMessage(R.string.lan_182).setPositiveButton(R.string.lan_79, null).show();
                                    } else {
                                        // The old chart data is cleared, so LoadChart starts from
                                        // an empty chart; if the new load returns no report, the
                                        // chart stays empty.
                                        chart.clear();
                                        LoadData(beginTime, endTime);
                                    }
                                    isShow = false;
                                }
                            });
                        } catch (Exception ex) {
                            GenerateReportActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _AlertDialog = new AlertDialog.Builder(GenerateReportActivity.this).setTitle(R.string.lan_2).setMessage(R.string.lan_181).setPositiveButton(R.string.lan_79, null).show();
                                    isShow = false;
                                }
                            });

                        }
                    }
                })
                .setNegativeButton(R.string.lan_5, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isShow = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isShow = false;
                    }
                })
                .show();

    }

    /**
     * A null begin or end means the whole report. A loading dialog is shown, and a worker thread
     * waits one second before fetching through ReportHelper. All view changes are posted back to
     * the UI thread.
     */
    protected void LoadData(final Date beginTime, final Date endTime) {
        try {
            if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                _ProgressDialog.dismiss();
            }
            _ProgressDialog = new ProgressDialog(this);
            _ProgressDialog = ProgressDialog.show(GenerateReportActivity.this, "", getString(R.string.lan_125), true, false, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        ReportHelper reportHelper = new ReportHelper();
                        // Set on the worker thread and read later by UI-thread code; when it is
                        // null, nothing below runs except dismissing the dialog.
                        _Report = reportHelper.GetReport(ReportID, beginTime, endTime);
                        if (_Report != null) {
                            // Only an unbounded load updates the allowed bounds; a filtered load
                            // leaves them as they were.
                            if (beginTime == null || endTime == null) {
                                BeginTime = _Report.BeginTime;
                                EndTime = _Report.EndTime;
                            }

                            GenerateReportActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The label shows the requested range when one was given,
                                        // and otherwise the full span; both are shifted into local
                                        // time.
                                        if (beginTime != null && endTime != null) {
                                            labTimeRange.setText(DateUtil.ToString(DateUtil.DateAddHours(beginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss")
                                                    + " ~ " +
                                                    DateUtil.ToString(DateUtil.DateAddHours(endTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
                                        } else {
                                            labTimeRange.setText(DateUtil.ToString(DateUtil.DateAddHours(BeginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss")
                                                    + " ~ " +
                                                    DateUtil.ToString(DateUtil.DateAddHours(EndTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
                                        }
                                        LoadChart();
                                    } catch (Exception ex) {

                                    }
                                }
                            });


                        }
                        // Dismissed on both the success path and the exception path, so the dialog
                        // closes even when the fetch fails.
                        _ProgressDialog.dismiss();

                    } catch (Exception ex) {
                        _ProgressDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception ex) {
            // The activity finishes if showing the dialog or starting the thread throws.
            this.finish();
        }

    }

    /**
     * Builds up to four data sets: temperature, humidity when any row has it, and flat upper-limit
     * and lower-limit lines. With no report or no rows it returns and leaves the chart untouched.
     */
    private void LoadChart() {
        try {
            if (_Report == null || _Report.Data.size() == 0) {
                return;
            }

            chart.setBackgroundColor(Color.WHITE);
            chart.setGridBackgroundColor(Color.WHITE);
            // no description text
            Description description = new Description();
            description.setText("");
            chart.setDescription(description);
            chart.setAlpha(0.8f);
            // enable touch, scaling and dragging
            chart.setTouchEnabled(true);
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
            chart.setPinchZoom(true);

            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setEnabled(true);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawLabels(true);
            xAxis.setAvoidFirstLastClipping(true);
            xAxis.setLabelRotationAngle(75f);

            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);

            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setDrawAxisLine(true);
            // The Y range follows the data instead of always including zero.
            leftAxis.setStartAtZero(false);

            final List<String> xVals = new ArrayList<String>();

            List<Entry> temps = new ArrayList<>();
            List<Entry> humidities = new ArrayList<>();

            List<Entry> hts = new ArrayList<>();
            List<Entry> lts = new ArrayList<>();

            // Each entry's x value is the index of its label in xVals. The axis formatter and
            // marker look labels up in xVals by that index.
            for (int i = 0; i < _Report.Data.size(); i++) {

                ReportData rd = _Report.Data.get(i);
                // Rows without a time get no x slot, so x values stay contiguous over the rows
                // that are kept. For example, rows 0, 1 and 2 with row 1 untimed give x 0 and x 1.
                if (rd.RecordTime == null) {
                    continue;
                }
                try {
                    xVals.add(DateUtil.ToString(DateUtil.DateAddHours(rd.RecordTime, AppConfig.Timezone), "yyyy/MM/dd HH:mm:ss"));
                    // Temperature is converted into the configured unit before plotting; x is the
                    // index of the label just added.
                    temps.add(new Entry(xVals.size() - 1, (float) new TemperatureUnitUtil(rd.Temperature).GetTemperature(AppConfig.TemperatureUnit)));
                    // -1000 marks missing humidity. Such rows get a temperature point but no
                    // humidity point, so the humidity line skips that x.
                    if (rd.Humidity != -1000) {
                        humidities.add(new Entry(xVals.size() - 1, (float) rd.Humidity));
                    }
                } catch (Exception ex) {
                    Log.e("ReportActivity", " i:" + i);
                }
            }

            // Each limit line needs two points, x 0 and the last x, both at the converted HT or
            // LT. With a single label the limit lists stay empty. Granularity 1 keeps axis labels
            // on whole-number x, which the index lookup below needs.
            if (xVals.size() > 1) {
                //温度上限
                hts.add(new Entry(0, (float) new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit)));
                hts.add(new Entry(xVals.size() - 1, (float) new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit)));
                //温度下限
                lts.add(new Entry(0, (float) new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit)));
                lts.add(new Entry(xVals.size() - 1, (float) new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit)));

                xAxis.setLabelCount(2);
                xAxis.setGranularity(1f);
            }

            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // For a single-row report only x 0 has a label, and every other axis position
                    // is blank.
                    if (_Report.Data.size() == 1) {
                        if (value < 0) {
                            return "";
                        } else if (value > 0) {
                            return "";
                        }
                    }
                    // The cast truncates, so a fractional axis position gets the label of the
                    // index below it; for example, 3.7 shows xVals[3].
                    return xVals.get((int) value);
                }
            });


            // on first load, zoom in so that about 500 points are visible
            if (xVals.size() > 500 && isFirst) {
                chart.zoom((float) (xVals.size() / 500.0), 0, 0, 0);
            }

            chart.getLegend().setEnabled(true);
            LineDataSet sets1 = new LineDataSet(temps, getString(R.string.lan_126)); // add entries to dataset
            sets1.setDrawCircles(true);
            sets1.setColor(Color.parseColor("#FF7F00"));
            sets1.setCircleColor(Color.parseColor("#FF7F00"));

            // The humidity set exists only when at least one row had humidity, which keeps an
            // empty series out of the legend.
            LineDataSet sets2 = null;
            if (humidities.size() > 0) {
                sets2 = new LineDataSet(humidities, getString(R.string.lan_127)); // add entries to dataset
                sets2.setDrawCircles(true);
                sets2.setColor(Color.parseColor("#008000"));
                sets2.setCircleColor(Color.parseColor("#008000"));
            }

            LineDataSet sets3 = null;
            LineDataSet sets4 = null;
            // The limit sets are built and added only when Data has more than one row. Their
            // legend text is the limit value in the configured unit.
            if (_Report.Data.size() > 1) {
                sets3 = new LineDataSet(hts, "" + new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit)); // add entries to dataset
                sets3.enableDashedLine(10f, 10f, 0f);
                sets3.setDrawCircles(false);
                sets3.setColor(Color.parseColor("#FF0000"));
                sets3.setCircleColor(Color.parseColor("#FF0000"));
                sets4 = new LineDataSet(lts, "" + new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit)); // add entries to dataset
                sets4.enableDashedLine(10f, 10f, 0f);
                sets4.setDrawCircles(false);
                sets4.setColor(Color.parseColor("#0080FF"));
                sets4.setCircleColor(Color.parseColor("#0080FF"));
            }

            LineData lineData = new LineData();

            lineData.addDataSet(sets1);
            if (sets2 != null && humidities.size() > 0) {
                lineData.addDataSet(sets2);
            }


            if (_Report.Data.size() > 1) {
                lineData.addDataSet(sets3);
                lineData.addDataSet(sets4);
            }
            // Per-point value labels are turned off, so only the lines and circles are drawn.
            lineData.setDrawValues(false);


            chart.setData(lineData);
            chart.animateX(0);
            chart.setScaleMinima(0.5f, 1f);
            chart.invalidate();

            // The marker that is displayed when a value is clicked on the chart
            CustomMarkerView markerView = new CustomMarkerView(this, R.layout.control_chart_tip, xVals);
            chart.setMarkerView(markerView);
            // Cleared only at the end of a successful build, so the auto-zoom applies to the first
            // chart that has data.
            isFirst = false;
        } catch (Exception ex) {

        }

    }

    /**
     * Directory under the external storage root; the PDF and the CSV are written here, named after
     * ReportID.
     */
    private final String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "Report";

    /**
     * Captures the chart as a bitmap and scales it evenly so its height becomes 335 pixels; a
     * 670-pixel-high capture gets scale 0.5. It then PNG-encodes the result into ImageGraph. On
     * any exception ImageGraph keeps its previous value, which is null before the first success.
     */
    private void SaveGraph() {
        try {
            Bitmap bitmap2 = chart.getChartBitmap();

            //缩放图片
            Matrix matrix = new Matrix();
            float scale = (float) (300 + 35) / (float) bitmap2.getHeight();
            matrix.postScale(scale, scale);

            Bitmap bitmap = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);


            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 60, baos);
            // The scaled bitmap is recycled once its bytes are in the stream; only the byte array
            // is needed from here on.
            bitmap.recycle();
            byte[] b2 = baos.toByteArray();


            //释放资源

            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ImageGraph = Image.getInstance(b2);
        } catch (Exception ex) {

        }

    }

    /**
     * Written by SaveGraph and read by SavePDF; when it is null, the PDF has no graph section.
     */
    protected Image ImageGraph;

    /**
     * Writes an A4 PDF. It uses a CJK font and Chinese labels when AppUtil.IsZh is true, and the
     * built-in font otherwise. SaveCSV runs afterwards only if the PDF was written.
     */
    private void SavePDF() {
        try {
            // The writer ties the document to the output file, and open() has to come before any
            // add().
            Document document = new Document(new Rectangle(PageSize.A4));
            PdfWriter pw = PdfWriter.getInstance(document, new FileOutputStream(FilePath + File.separator + ReportID + ".pdf"));

            document.open();

            // A paragraph holding a horizontal rule, added several times as a section divider.
            Chunk lineSeparator = new Chunk(new LineSeparator()); //分隔線
            Paragraph p1 = new Paragraph();
            p1.add(lineSeparator);

            BaseFont bfChinese2 = null;
            if (AppUtil.IsZh(this)) {
                //Chinese
                bfChinese2 = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
                document.addTitle("数据报告 - " + ReportID);
                document.addAuthor("Example Vendor");
                document.add(new Paragraph(new Chunk("文档生成时间：" + DateUtil.ToString(new Date(), "yyyy-MM-dd HH:mm:ss"), new Font(bfChinese2, 12))));
                document.add(new Paragraph("\r\n"));

                document.add(new Paragraph(new Chunk("                              数据报告", new Font(bfChinese2, 30f, 1))));
                document.add(new Paragraph("\r\n\r\n"));

                document.add(new Paragraph(new Chunk("编号: " + _Report.ReportID, new Font(bfChinese2, 12))));
                document.add(new Paragraph(new Chunk("备注: " + _Report.Notes, new Font(bfChinese2, 12))));
                document.add(new Paragraph(new Chunk("描述: " + _Report.Description, new Font(bfChinese2, 12))));
                document.add(new Paragraph(new Chunk("序列: " + _Report.SN, new Font(bfChinese2, 12))));
                document.add(new Paragraph(new Chunk("存储间隔: " + _Report.SamplingInterval + " 秒", new Font(bfChinese2, 12))));
                //报警
                document.add(new Paragraph(new Chunk(("报警设置: " + new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit) + " , " + new TemperatureUnitUtil(_Report.HT).GetStringTemperature(AppConfig.TemperatureUnit)), new Font(bfChinese2, 12))));

                //记录
                document.add(new Paragraph(new Chunk("记录总数: " + _Report.Data.size(), new Font(bfChinese2, 12))));
                // In each statistic, -1000 means no value and is printed as "--"; MKT comes from
                // _Report.GetMKT().
                document.add(new Paragraph(new Chunk("温度 最大值/最小值/平均值/MKT: "
                        + (_Report.MaxTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.MaxTemp).GetTemperature(AppConfig.TemperatureUnit))
                        + " / " + (_Report.MinTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.MinTemp).GetTemperature(AppConfig.TemperatureUnit))
                        + " / " + (_Report.AvgTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.AvgTemp).GetTemperature(AppConfig.TemperatureUnit))
                        + " / " + (_Report.GetMKT() == -1000 ? "--" : new TemperatureUnitUtil(_Report.GetMKT()).GetStringTemperature(AppConfig.TemperatureUnit)),
                        new Font(bfChinese2, 12))));

                document.add(new Paragraph(new Chunk("湿度 最大值/最小值/平均值: "
                        + (_Report.MaxHumidity == -1000 ? "--" : StringUtil.ToString(_Report.MaxHumidity, 1))
                        + " / " + (_Report.MinHumidity == -1000 ? "--" : StringUtil.ToString(_Report.MinHumidity, 1))
                        + " / " + (_Report.AvgHumidity == -1000 ? "--" : StringUtil.ToString(_Report.AvgHumidity, 1))
                        + " %", new Font(bfChinese2, 12))));


                //时间信息
                document.add(new Paragraph(new Chunk("起始时间: " + DateUtil.ToString(DateUtil.DateAddHours(_Report.BeginTime, AppConfig.Timezone), "yyyy - MM - dd  HH : mm : ss"), new Font(bfChinese2, 12))));
                document.add(new Paragraph(new Chunk("结束时间: " + DateUtil.ToString(DateUtil.DateAddHours(_Report.EndTime, AppConfig.Timezone), "yyyy - MM - dd  HH : mm : ss"), new Font(bfChinese2, 12))));
                // The duration is computed from the report's own begin and end, not the chart
                // range; the colons are padded to match the spaced date format above.
                document.add(new Paragraph(new Chunk("记录时长: " + DateUtil.TimeSpanString(_Report.EndTime, _Report.BeginTime).replace(":", " : "), new Font(bfChinese2, 12))));

                //曲线图
                document.add(new Paragraph("\r\n"));
                // The graph heading and image appear only when SaveGraph produced an image; the
                // divider below is added either way.
                if (ImageGraph != null) {
                    document.add(p1);
                    document.add(new Paragraph("\r\n"));
                    document.add(new Paragraph(new Chunk("温湿度曲线", new Font(bfChinese2, 16f))));
                    document.add(ImageGraph);
                }
                document.add(new Paragraph("\r\n"));
                document.add(p1);

                //温湿度数据
                document.add(new Paragraph("\r\n"));
                document.add(new Paragraph(new Chunk("温湿度数据", new Font(bfChinese2, 16f))));
                document.add(new Paragraph("\r\n"));
                // i counts only printed rows, so numbering skips rows with missing temperature.
                // Temperatures 20, -1000 and 21 print as rows 1 and 2.
                int i = 0;
                for (ReportData rt : _Report.Data) {
                    if (rt.Temperature == -1000) {
                        continue;
                    }
                    // A row at or beyond either limit is printed in red. The comparison uses the
                    // stored temperatures before unit conversion, and when either limit is -1000
                    // no row is highlighted.
                    if (_Report.HT != -1000 && _Report.LT != -1000 && (rt.Temperature >= _Report.HT || rt.Temperature <= _Report.LT)) {
                        document.add(new Paragraph(new Chunk((i + 1) + ".  " +
                                DateUtil.ToString(DateUtil.DateAddHours(rt.RecordTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "     " +
                                new TemperatureUnitUtil(rt.Temperature).GetStringTemperature(AppConfig.TemperatureUnit) + "     " +
                                (rt.Humidity == -1000 ? "--" : StringUtil.ToString(rt.Humidity, 1)) + "%     "
                                , new Font(bfChinese2, 12f, Font.NORMAL, harmony.java.awt.Color.RED))));

                    } else {
                        document.add(new Paragraph(new Chunk((i + 1) + ".  " +
                                DateUtil.ToString(DateUtil.DateAddHours(rt.RecordTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "     " +
                                new TemperatureUnitUtil(rt.Temperature).GetStringTemperature(AppConfig.TemperatureUnit) + "     " +
                                (rt.Humidity == -1000 ? "--" : StringUtil.ToString(rt.Humidity, 1)) + "%     "
                                , new Font(bfChinese2, 12))));
                    }
                    i++;
                }
                document.add(new Paragraph("\r\n"));

            } else {
                //English
                BaseFont bfDefault = BaseFont.createFont();
                document.addTitle("Data Report - " + ReportID);
                document.addAuthor("Example Vendor");
                // The creation time uses Date.toString, the device's default format, unlike the
                // pattern used in the Chinese branch.
                document.add(new Paragraph(new Chunk("File Created Date：" + new Date().toString(), new Font(bfDefault, 12))));
                document.add(new Paragraph("\r\n"));

                document.add(new Paragraph(new Chunk("                              Data Report", new Font(bfDefault, 30f, 1))));
                document.add(new Paragraph("\r\n\r\n"));

                // These chunks use iText's default font rather than bfDefault; both render Latin
                // text.
                document.add(new Paragraph(new Chunk("No: " + _Report.ReportID)));
                document.add(new Paragraph(new Chunk("Notes: " + _Report.Notes)));
                document.add(new Paragraph(new Chunk("Description: " + _Report.Description)));
                document.add(new Paragraph(new Chunk("SN: " + _Report.SN)));
                document.add(new Paragraph(new Chunk("Storage Interval: " + _Report.SamplingInterval + " s")));
                //报警
                document.add(new Paragraph(new Chunk(("Alarm Settings: " + new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit) + " , " + new TemperatureUnitUtil(_Report.HT).GetStringTemperature(AppConfig.TemperatureUnit)), new Font(bfDefault, 12))));
                //记录
                document.add(new Paragraph(new Chunk("Total Records: " + _Report.Data.size())));


                document.add(new Paragraph(new Chunk("Temp Max/Min/Avg/MKT: " + (_Report.MaxTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.MaxTemp).GetTemperature(AppConfig.TemperatureUnit)) + " / " + (_Report.MinTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.MinTemp).GetTemperature(AppConfig.TemperatureUnit)) + " / " + (_Report.AvgTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.AvgTemp).GetTemperature(AppConfig.TemperatureUnit)) + " / " + (_Report.GetMKT() == -1000 ? "--" : new TemperatureUnitUtil(
                        _Report.GetMKT()).GetStringTemperature(AppConfig.TemperatureUnit)),
                        new Font(bfDefault, 12))));

                document.add(new Paragraph(new Chunk("Humidity Max/Min/Avg: " + (_Report.MaxHumidity == -1000 ? "--" : StringUtil.ToString(_Report.MaxHumidity, 1)) + " / " + (_Report.MinHumidity == -1000 ? "--" : StringUtil.ToString(_Report.MinHumidity, 1)) + " / " + (_Report.AvgHumidity == -1000 ? "--" : StringUtil.ToString(_Report.AvgHumidity, 1)) + " %", new Font(bfDefault, 12))));


                //时间信息
                document.add(new Paragraph(new Chunk("Start Time: " + DateUtil.ToString(DateUtil.DateAddHours(_Report.BeginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"))));
                document.add(new Paragraph(new Chunk("End Time: " + DateUtil.ToString(DateUtil.DateAddHours(_Report.EndTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"))));
                document.add(new Paragraph(new Chunk("Total Time: " + DateUtil.TimeSpanString(_Report.EndTime, _Report.BeginTime), new Font(bfDefault, 12))));

                //曲线图
                document.add(new Paragraph("\r\n"));
                if (ImageGraph != null) {
                    document.add(p1);
                    document.add(new Paragraph("\r\n"));
                    document.add(new Paragraph(new Chunk("Temperature and humidity graph", new Font(bfDefault, 16f))));
                    document.add(ImageGraph);
                }
                document.add(new Paragraph("\r\n"));
                document.add(p1);

                //温湿度数据
                document.add(new Paragraph("\r\n"));
                document.add(new Paragraph(new Chunk("Temperature and humidity data", new Font(bfDefault, 16f))));
                document.add(new Paragraph("\r\n"));
                // Same numbering and red-highlight rules as the Chinese branch, with built-in
                // fonts.
                int i = 0;
                for (ReportData rt : _Report.Data) {
                    if (rt.Temperature == -1000) {
                        continue;
                    }
                    if (_Report.HT != -1000 && _Report.LT != -1000 && (rt.Temperature >= _Report.HT || rt.Temperature <= _Report.LT)) {
                        BaseFont bfAlarm = BaseFont.createFont();
                        document.add(new Paragraph(new Chunk((i + 1) + ".  " +
                                DateUtil.ToString(DateUtil.DateAddHours(rt.RecordTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "     " +
                                new TemperatureUnitUtil(rt.Temperature).GetStringTemperature(AppConfig.TemperatureUnit) + "     " +
                                (rt.Humidity == -1000 ? "--" : StringUtil.ToString(rt.Humidity, 1)) + "%     "
                                , new Font(bfAlarm, 12f, Font.NORMAL, harmony.java.awt.Color.RED))));

                    } else {
                        document.add(new Paragraph(new Chunk((i + 1) + ".  " +
                                DateUtil.ToString(DateUtil.DateAddHours(rt.RecordTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "     " +
                                new TemperatureUnitUtil(rt.Temperature).GetStringTemperature(AppConfig.TemperatureUnit) + "     " +
                                (rt.Humidity == -1000 ? "--" : StringUtil.ToString(rt.Humidity, 1)) + "%     "
                                , new Font(BaseFont.createFont(), 12)))
                        );
                    }
                    i++;
                }
                document.add(new Paragraph("\r\n"));

            }

            // close() finishes the PDF. Any exception above returns before this, and no CSV or
            // email follows.
            document.close();
        } catch (Exception ex) {
            return;
        }

        // Reached only after the PDF closed without error.
        SaveCSV();
    }

    /**
     * Writes one line per Data row: index, local time, temperature, humidity. Missing values are
     * "--" and lines end with CRLF. There is no header. SendEmail runs afterwards only if the file
     * was written.
     */
    private void SaveCSV() {
        try {

            StringBuilder sb = new StringBuilder();

            int i = 0;
            // Unlike the PDF, every row is written, including those with missing temperature, and
            // numbering counts all rows. A row with missing humidity ends in "--".
            for (ReportData rd : _Report.Data) {
                sb.append((i + 1) + ",");
                sb.append(DateUtil.ToString(DateUtil.DateAddHours(rd.RecordTime, AppConfig.Timezone), "yyyy/MM/dd HH:mm:ss") + ",");
                sb.append((rd.Temperature == -1000 ? "--" : new TemperatureUnitUtil(rd.Temperature).GetTemperature(AppConfig.TemperatureUnit)) + ",");
                sb.append(rd.Humidity == -1000 ? "--" : StringUtil.ToString(rd.Humidity, 1));
                sb.append("\r\n");
                i++;
            }

            // Any existing file with the same name is overwritten.
            FileWriter fw = new FileWriter(FilePath + File.separator + ReportID + ".csv");
            fw.write(sb.toString());
            fw.flush();
            fw.close();
        } catch (Exception ex) {
            return;
        }

        SendEmail(this.ReportID);
    }


    /**
     * Builds a send-multiple intent addressed to ReviceMail, with the report name as subject and
     * the two files attached as file URIs, then starts it directly. Afterwards Status is set to 1
     * and saved through ReportHelper, whether or not the user goes on to send.
     */
    private void SendEmail(String pathID) {
        String path = FilePath + File.separator + pathID;
        try {
            if (_Report == null) {
                return;
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setData(Uri.parse("mailto:" + this.ReviceMail));
            String[] recipients = new String[]{this.ReviceMail};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "" + _Report.Name);
            // attach the PDF and CSV reports
            ArrayList<Uri> uris = new ArrayList<Uri>();

            // Both URIs are built from paths; the files themselves are not checked here.
            uris.add(Uri.fromFile(new File(path + ".pdf")));
            uris.add(Uri.fromFile(new File(path + ".csv")));
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // The MIME type is set after setData, which clears the data URI, so the recipient goes
            // only through EXTRA_EMAIL.
            emailIntent.setType("text/plain");
            Intent.createChooser(emailIntent, "Choose Email Client");
            startActivity(emailIntent);

            // The status is written to the in-memory report first and then saved by report ID.
            _Report.Status = 1;
            ReportHelper reportHelper = new ReportHelper();
            reportHelper.UpdateStatus(_Report.ReportID, _Report.Status);

        } catch (Exception ex) {

        }
    }

    /**
     * isShow is true while the range dialog is open; isFirst is true until LoadChart first
     * finishes a build.
     */
    boolean isShow = false;
    boolean isFirst = true;

    /**
     * Custom implementation of the MarkerView.
     */
    public class CustomMarkerView extends MarkerView {

        /**
         * The label list from LoadChart, indexed by each entry's x value.
         */
        private List<String> _xVals;
        private TextView labContent;

        public CustomMarkerView(Context context, int layoutResource, List<String> xVals) {
            super(context, layoutResource);
            labContent = (TextView) findViewById(R.id.labContent);

            this._xVals = xVals;
        }

        // callbacks everytime the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            try {
                // Shows the time label at the entry's x index and the raw y value. Limit-line
                // points use x 0 or the last index. An index out of range leaves the previous
                // text.
                labContent.setText(_xVals.get((int) e.getX()) + " , " + e.getY());
            } catch (Exception ex) {

            }
            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // Centers the marker horizontally over the point and places it just above; a 200x80
            // marker gets offset (-100, -80).
            return new MPPointF(-(getWidth() / 2), -getHeight());
        }
    }
}

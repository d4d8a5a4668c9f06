/*
 * Loads one stored report, selected by the "ID" intent extra, and prints it to the configured
 * default printer. LoadData fetches the report on a worker thread through ReportHelper, either in
 * full or cut to a time window. It then fills the range label and the print-info text. The first
 * full load records BeginTime and EndTime, and InputTime accepts only windows inside those bounds
 * before calling LoadData again. Print uses whichever report the latest load stored.
 * _ProgressDialog is shared by loading and printing, and each one dismisses any spinner still
 * showing before opening its own.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

import java.util.Date;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Core.PrintHelper;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.R;

public class PrintReportActivity extends Activity {

    private PrintHelper _Print = null;
    /**
     * Stays empty when reading the extra throws.
     */
    private String ReportID = "";
    /**
     * Overwritten by every load, with null when GetReport returns nothing. Print reads it at click
     * time.
     */
    private Report _Report;
    private ProgressDialog _ProgressDialog;
    /**
     * Holds the most recently shown dialog and is reassigned each time a new one opens.
     */
    private Dialog _AlertDialog;

    private TextView labTimeRange;
    private TextView labPrintInfo;
    private Button btnUpdateTime;
    private Button btnSubmit;
    private ImageView btnBack;
    /**
     * BeginTime and EndTime are set only by a load without a window that returned a report. They
     * bound what InputTime accepts.
     */
    private Date BeginTime;
    private Date EndTime;
    /**
     * True while the time dialog is open, so repeated taps do not stack dialogs. Every way out of
     * the dialog resets it.
     */
    boolean isShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_print_report);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        labTimeRange = (TextView) findViewById(R.id.labTimeRange);
        labPrintInfo = (TextView) findViewById(R.id.labPrintInfo);
        btnUpdateTime = (Button) findViewById(R.id.btnUpdateTime);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        try {
            // A missing extras bundle throws here. finish() does not end onCreate, so the
            // listeners and the first load below still run.
            ReportID = getIntent().getExtras().getString("ID");
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
            finish();
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        labTimeRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    InputTime();
                } catch (Exception ex) {
                }
            }
        });

        btnUpdateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    InputTime();
                } catch (Exception ex) {
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever report the last load stored.
                Print(_Report);
            }
        });


        // A load with both bounds null fetches the whole report and sets BeginTime and EndTime.
        LoadData(null, null);
    }

    /**
     * Builds a two-row form of label and text field in code and shows it in a dialog. On confirm
     * the text is parsed and checked against the stored bounds on the UI thread.
     */
    public void InputTime() {
        if (isShow) return;
        isShow = true;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        final LinearLayout beginTimeRow = new LinearLayout(this);
        beginTimeRow.setOrientation(LinearLayout.HORIZONTAL);
        beginTimeRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView txtBegin = new TextView(this);
        txtBegin.setText("  " + getString(R.string.lan_66));

        final EditText txtBeginTime = new EditText(this);
        // The field is 200 dp wide, converted to pixels for this screen's density.
        txtBeginTime.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dip2px(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT));
        beginTimeRow.addView(txtBegin);
        beginTimeRow.addView(txtBeginTime);
        layout.addView(beginTimeRow);


        final LinearLayout endTimeRow = new LinearLayout(this);
        endTimeRow.setOrientation(LinearLayout.HORIZONTAL);
        endTimeRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView txtEnd = new TextView(this);
        txtEnd.setText("  " + getString(R.string.lan_67));

        final EditText txtEndTime = new EditText(this);
        txtEndTime.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dip2px(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT));

        endTimeRow.addView(txtEnd);
        endTimeRow.addView(txtEndTime);
        layout.addView(endTimeRow);


        // Stored times are shifted by AppConfig.Timezone hours for display. With 8, a stored
        // 00:00:00 shows as 08:00:00. Input is shifted back by the same amount before use. After
        // a load that returned no report, the full range from the first load is shown.
        txtBeginTime.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report != null ? _Report.BeginTime : BeginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
        txtEndTime.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report != null ? _Report.EndTime : EndTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));

        _AlertDialog = new AlertDialog.Builder(this).setTitle(R.string.lan_180)
                .setIcon(android.R.drawable.ic_dialog_info).setView(layout)
                .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Input is parsed in the display format and shifted back by the
                            // timezone offset. If parsing or shifting throws, the catch shows a
                            // separate message instead of the range error.
                            final Date beginTime = DateUtil.DateAddHours(DateUtil.ToData(txtBeginTime.getText().toString(), "yyyy-MM-dd HH:mm:ss"), AppConfig.Timezone * -1);
                            final Date endTime = DateUtil.DateAddHours(DateUtil.ToData(txtEndTime.getText().toString(), "yyyy-MM-dd HH:mm:ss"), AppConfig.Timezone * -1);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Both ends must lie inside the bounds, inclusive. With bounds
                                    // 01:00 to 05:00, a window of 02:00 to 05:00 loads, while
                                    // 02:00 to 06:00 gets the range error.
                                    if (beginTime.getTime() >= BeginTime.getTime() && endTime.getTime() <= EndTime.getTime()) {
                                        LoadData(beginTime, endTime);
                                    } else {
                                        _AlertDialog = new AlertDialog.Builder(PrintReportActivity.this).setTitle(R.string.lan_2)
                                                .setMessage(R.string.lan_182)
                                                .setPositiveButton(R.string.lan_79, null)
                                                .show();
                                    }
                                    // Reset on the UI thread after the outcome, so a new dialog
                                    // can open only once this one has been handled.
                                    isShow = false;
                                }
                            });

                        } catch (Exception ex) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _AlertDialog = new AlertDialog.Builder(PrintReportActivity.this).setTitle(R.string.lan_2)
                                            .setMessage(R.string.lan_181)
                                            .setPositiveButton(R.string.lan_79, null)
                                            .show();
                                    isShow = false;
                                }
                            });
                        }
                    }
                })
                .setNegativeButton(R.string.lan_5, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isShow = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isShow = false;
                    }
                })
                .show();

    }

    /**
     * Shows a non-cancelable spinner and then, on a worker thread, waits one second and fetches
     * the report. Null bounds mean the whole report. The UI is updated only when a report comes
     * back, so a null result leaves the labels as they were.
     */
    protected void LoadData(final Date beginTime, final Date endTime) {
        try {

            if (_ProgressDialog != null && _ProgressDialog.isShowing())
                _ProgressDialog.dismiss();
            _ProgressDialog = new ProgressDialog(this);
            _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_125), true, false, null);

            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                        ReportHelper reportHelper = new ReportHelper();
                        _Report = reportHelper.GetReport(ReportID, beginTime, endTime);
                        if (_Report != null) {
                            // A windowed load leaves the first load's bounds alone, so later
                            // windows are still checked against the full range.
                            if (beginTime == null || endTime == null) {
                                BeginTime = _Report.BeginTime;
                                EndTime = _Report.EndTime;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The label shows the requested window when one was given,
                                        // otherwise the stored full range, each shifted by the
                                        // timezone for display.
                                        if (beginTime != null && endTime != null) {
                                            labTimeRange.setText(DateUtil.ToString(DateUtil.DateAddHours(beginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + " ~ " + DateUtil.ToString(DateUtil.DateAddHours(endTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
                                        } else {
                                            labTimeRange.setText(DateUtil.ToString(DateUtil.DateAddHours(BeginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + " ~ " + DateUtil.ToString(DateUtil.DateAddHours(EndTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
                                        }

                                        // The print-info text is built in Chinese or the other
                                        // language, depending on AppUtil.IsZh for this context.
                                        labPrintInfo.setText(PrintHelper.GetPrintInfo(_Report, AppUtil.IsZh(PrintReportActivity.this)));

                                    } catch (Exception ex) {

                                    }
                                }
                            });
                        }
                        // Dismissed from the worker thread whether or not a report came back, and
                        // also when an exception occurred earlier.
                        _ProgressDialog.dismiss();
                    } catch (Exception ex) {
                        _ProgressDialog.dismiss();
                    }

                }
            }).start();
        } catch (Exception ex) {
            // If the spinner or the thread cannot be created, the page closes.
            finish();

        }
    }

    /**
     * Drops any previous printer helper, disconnecting it if it is connected, and opens a new one
     * to the default printer's MAC address. Printing itself happens on a worker thread once the
     * connection is up.
     */
    private void Print(final Report report) {
        try {
            if (_ProgressDialog != null && _ProgressDialog.isShowing())
                _ProgressDialog.dismiss();
            _ProgressDialog = new ProgressDialog(this);
            _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_132), true, false, null);

            if (_Print != null) {
                if (_Print.IsConnected) {
                    _Print.Disconnect();
                }
                _Print = null;
            }
            _Print = new PrintHelper(this, AppConfig.DefaultPrinter.MacAddress);
            // A failed Connect shows its dialog and ends the print; the wait loop below does not
            // run.
            if (!_Print.Connect()) {
                _ProgressDialog.dismiss();
                _AlertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.lan_2))
                        .setMessage(getString(R.string.lan_133))
                        .setPositiveButton(getString(R.string.lan_79), null)
                        .show();
                return;
            }
            // Polls once a second. With n running from 1 to 11 there are at most eleven checks, so
            // about eleven seconds pass before giving up with print still false.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean print = false;
                    int n = 1;
                    while (true) {
                        try {
                            Thread.sleep(1000);
                            if (_Print.IsConnected) {
                                // Prints once the helper reports it is connected, then
                                // disconnects, whatever the print result.
                                print = _Print.PrintReport(report, AppUtil.IsZh(PrintReportActivity.this));
                                _Print.Disconnect();
                                break;
                            }
                            if (n > 10)
                                break;
                        } catch (InterruptedException e) {
                            // An interrupted sleep skips n++, so that pass does not count toward
                            // the limit.
                            continue;
                        }

                        n++;

                    }

                    // The spinner is dismissed from the worker thread. The result dialog is posted
                    // to the UI thread, and a timeout shows the same failure message as a failed
                    // print.
                    _ProgressDialog.dismiss();
                    if (print) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _AlertDialog = new AlertDialog.Builder(PrintReportActivity.this)
                                        .setTitle(getString(R.string.lan_2))
                                        .setMessage(getString(R.string.lan_134))
                                        .setPositiveButton(getString(R.string.lan_79), null)
                                        .show();
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _AlertDialog = new AlertDialog.Builder(PrintReportActivity.this)
                                        .setTitle(getString(R.string.lan_2))
                                        .setMessage(getString(R.string.lan_135))
                                        .setPositiveButton(getString(R.string.lan_79), null)
                                        .show();
                            }
                        });

                    }

                }
            }).start();
        } catch (Exception ex) {
        }
    }
}

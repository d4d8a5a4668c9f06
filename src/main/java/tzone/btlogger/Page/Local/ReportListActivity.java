/*
 * Lists locally stored reports. The adapter is created once in onCreate with _ListViewCallBack,
 * and each onResume calls LoadLocalData. LoadLocalData shows a progress dialog, fetches
 * ReportHelper.GetReportList on a worker thread after a one-second pause, and hands the result to
 * the adapter on the UI thread. When the adapter signals a deletion through OnDeleted, the same
 * load runs again. txtReportType opens WebKitActivity with the user's session in a url, and is
 * hidden when no session exists.
 */
package tzone.btlogger.Page.Local;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tzone.btlogger.AppSession;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Page.Cloud.WebKitActivity;
import tzone.btlogger.R;

public class ReportListActivity extends ListActivity
{
    private ImageView btnBack;
    private TextView txtActivityTitle;
    private TextView txtReportType;

    private ProgressDialog _ProgressDialog;
    private List<Report> _Reports;

    private ListView_ReportListAdapter _ListView_ReportListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report_list);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtActivityTitle = (TextView) findViewById(R.id.txtActivityTitle);
        txtReportType = (TextView) findViewById(R.id.txtReportType);

        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        txtReportType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // onCreate hides this view when the session is null or empty, so only null is
                // checked here.
                if (AppSession.UserSessionID == null)
                    return;
                Intent it = new Intent(ReportListActivity.this, WebKitActivity.class);
                Bundle bundle = new Bundle();
                // The session ID is appended as a query parameter, and WebKitActivity receives the
                // whole address under the "url" key.
                bundle.putString("url", "https://reports.example/app/default.aspx?session=" + AppSession.UserSessionID);
                it.putExtras(bundle);
                startActivity(it);
            }
        });

        // The adapter is bound before any data is loaded. Rows arrive later through Add.
        if (null == _ListView_ReportListAdapter)
        {
            _ListView_ReportListAdapter = new ListView_ReportListAdapter(this, _ListViewCallBack);
            setListAdapter(_ListView_ReportListAdapter);
        }

        if(AppSession.UserSessionID == null || AppSession.UserSessionID.isEmpty()){
            txtReportType.setVisibility(View.GONE);
        }
    }

    public ListViewCallBack _ListViewCallBack = new ListViewCallBack()
    {
        @Override
        public void OnDeleted()
        {
            // The reload is posted to the UI thread, so LoadLocalData's view and dialog calls run
            // there whichever thread calls OnDeleted.
            ReportListActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    LoadLocalData();
                }
            });
        }
    };

    public void LoadLocalData()
    {
        try
        {
            txtActivityTitle.setText(R.string.lan_251);
            txtReportType.setText(R.string.lan_254);

            // A dialog still showing from an earlier load, for example a resume followed by a
            // delete, is dismissed so they do not stack.
            if (_ProgressDialog != null && _ProgressDialog.isShowing())
            {
                _ProgressDialog.dismiss();
            }
            _ProgressDialog = new ProgressDialog(ReportListActivity.this);
            _ProgressDialog = ProgressDialog.show(ReportListActivity.this, "", getString(R.string.lan_125), true, false, null);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(1000);
                        _Reports = new ReportHelper().GetReportList();
                        // When the result is null the adapter is left unchanged.
                        if (_Reports != null)
                        {
                            ReportListActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Add(_Reports);
                                }
                            });
                        }
                        // This can run before Add has run on the UI thread. It runs on the worker
                        // thread; the catch below dismisses the dialog too.
                        _ProgressDialog.dismiss();
                    } catch (Exception ex)
                    {
                        _ProgressDialog.dismiss();
                    }
                }
            }).start();
        } catch (Exception ex)
        {
            finish();
        }
    }

    private void Add(List<Report> reports)
    {
        try
        {
            if (_ListView_ReportListAdapter != null)
            {
                // notifyDataSetChanged follows so the list redraws with what Add stored. Failures
                // are logged under the tag "ReportListActivity" and otherwise ignored.
                _ListView_ReportListAdapter.Add(reports);
                _ListView_ReportListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e)
        {
            Log.e("ReportListActivity", "AddOrUpdate:" + e.toString());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The list is re-read each time the activity returns to the foreground, including right
        // after onCreate.
        LoadLocalData();
    }

    /**
     * Implemented by _ListViewCallBack and passed to the adapter, which calls OnDeleted to trigger
     * a reload.
     */
    public interface ListViewCallBack
    {
        public void OnDeleted();
    }
}

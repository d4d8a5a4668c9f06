package tzone.btlogger.Page.Local;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

import standin.Logger;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.R;

import static org.junit.Assert.assertEquals;
import static tzone.btlogger.Page.Local.SyncActivityTest.Dialog;
import static tzone.btlogger.Page.Local.SyncActivityTest.Until;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiSyncActivityTest {
    @Test
    public void closeLoggersSyncedInTurnAndTheFarOneLeftOut() throws Exception {
        new SyncActivityTest().setUp();
        MultiSyncActivity a = Robolectric.buildActivity(MultiSyncActivity.class).setup().get();
        Dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Until(() -> a.getString(R.string.lan_241).equals(String.valueOf(shadowOf(Dialog()).getMessage())));
        ListAdapter rows = a.getListAdapter();
        assertEquals(2, rows.getCount());
        Dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Until(() -> a.getString(R.string.lan_243).equals(String.valueOf(shadowOf(Dialog()).getMessage())));
        for (int i = 0; i < 2; i++)
            assertEquals("√", ((TextView) rows.getView(i, null, null).findViewById(R.id.txtProgress)).getText().toString());
        Set<String> saved = new TreeSet<>();
        for (Report r : new ReportHelper().GetReportList()) {
            r = new ReportHelper().GetReport(r.ReportID);
            saved.add(r.SN + ":" + r.DataCount);
        }
        assertEquals("[12150301:7, 13160302:300]", saved.toString());
    }

    @Test
    public void theTokenTypedIsTheOneSent() throws Exception {
        new SyncActivityTest().setUp();
        for (Logger l : Logger.Loggers) l.Token = "123456";
        MultiSyncActivity a = Robolectric.buildActivity(MultiSyncActivity.class).setup().get();
        ((EditText) shadowOf(Dialog()).getView()).setText("123456");
        Dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Until(() -> a.getString(R.string.lan_241).equals(String.valueOf(shadowOf(Dialog()).getMessage())));
        Dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Until(() -> a.getString(R.string.lan_243).equals(String.valueOf(shadowOf(Dialog()).getMessage())));
        assertEquals(2, new ReportHelper().GetReportList().size());
    }
}

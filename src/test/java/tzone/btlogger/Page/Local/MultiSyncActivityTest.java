/*
 * Drives the page that syncs several loggers in one run. Begin confirms the token prompt, waits
 * for the lan_241 message, checks that two loggers are listed and starts the sync. Sync waits for
 * lan_243, checks both rows show "√", and reads the stored reports back through ReportHelper,
 * expecting 7 records from 12150301 and 300 from 13160302. Other tests break the second logger's
 * link part-way through its download, either by Disconnect or by a state change with status 8, and
 * the same result must follow; a logger that stops sending must have its Gatt closed. Setup and
 * the Dialog and Until helpers come from SyncActivityTest.
 */
package tzone.btlogger.Page.Local;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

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
        Sync(null);
    }

    @Test
    public void aLinkLostMidDownloadIsConnectedAgain() throws Exception {
        Sync(l -> Logger.Loggers.get(1).Disconnect());
    }

    @Test
    public void aLinkLostWithAnErrorStatusIsConnectedAgain() throws Exception {
        Sync(l -> l.onConnectionStateChange(l.Gatt, 8, BluetoothProfile.STATE_DISCONNECTED));
    }

    @Test
    public void aDownloadThatStopsIsGivenUp() throws Exception {
        ActivityController<MultiSyncActivity> c = Begin();
        Logger.Link l = MidDownload(Logger.Loggers.get(1));
        Logger.Loggers.get(1).Links.clear(); // the logger sends no more frames
        Until(() -> shadowOf(l.Gatt).isClosed());
        c.destroy();
    }

    /** Scans and starts the sync of the two close loggers. */
    private static ActivityController<MultiSyncActivity> Begin() throws Exception {
        // setUp is taken from SyncActivityTest, since this class has none of its own.
        new SyncActivityTest().setUp();
        ActivityController<MultiSyncActivity> c = Robolectric.buildActivity(MultiSyncActivity.class).setup();
        MultiSyncActivity a = c.get();
        // Confirms the token prompt without typing anything into it.
        Dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Until(() -> a.getString(R.string.lan_241).equals(String.valueOf(shadowOf(Dialog()).getMessage())));
        // Only two of the loggers make it into the list.
        assertEquals(2, a.getListAdapter().getCount());
        Dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return c;
    }

    /** drop, if given, gets the 300-record logger's link a few frames into its download. */
    private static void Sync(Consumer<Logger.Link> drop) throws Exception {
        MultiSyncActivity a = Begin().get();
        ListAdapter rows = a.getListAdapter();
        // MidDownload blocks until that logger's download is under way, so the drop happens
        // part-way through it.
        if (drop != null) drop.accept(MidDownload(Logger.Loggers.get(1)));
        Until(() -> a.getString(R.string.lan_243).equals(String.valueOf(shadowOf(Dialog()).getMessage())));
        for (int i = 0; i < 2; i++)
            assertEquals("√", ((TextView) rows.getView(i, null, null).findViewById(R.id.txtProgress)).getText().toString());
        Set<String> saved = new TreeSet<>();
        // GetReportList is used only for the IDs; GetReport loads each report in full to read its
        // DataCount.
        for (Report r : new ReportHelper().GetReportList()) {
            r = new ReportHelper().GetReport(r.ReportID);
            saved.add(r.SN + ":" + r.DataCount);
        }
        // The TreeSet sorts the entries, so the order the reports were saved in does not matter.
        assertEquals("[12150301:7, 13160302:300]", saved.toString());
        // The set would hide a duplicate, so the count checks that a reconnect did not store a
        // second report.
        assertEquals(2, new ReportHelper().GetReportList().size());
    }

    /** Runs the main looper task by task until the logger's link has taken the token, then 16 tasks more. */
    private static Logger.Link MidDownload(Logger lg) throws InterruptedException {
        // At most 20000 single tasks with 2 ms sleeps, until the first link exists and has been
        // authorised.
        for (int n = 0; n < 20000 && (lg.Links.isEmpty() || !lg.Links.get(0).Authorised); n++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(2);
        }
        Thread.sleep(1100); // the connect watchdog, polling once a second, sees the link up and ends
        // Sixteen more tasks put the download a few frames in.
        for (int i = 0; i < 16; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        return lg.Links.get(0);
    }

    @Test
    public void theTokenTypedIsTheOneSent() throws Exception {
        new SyncActivityTest().setUp();
        // Every logger requires 123456, so the sync can only succeed with the token typed below.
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

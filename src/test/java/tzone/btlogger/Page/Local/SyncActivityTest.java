/*
 * Tests SyncActivity downloading records from the three loggers listed in setUp and saving them as
 * a report. Open types the token into the first prompt, and Range answers the range dialog that
 * 3A01 loggers show. Until is the shared poller that lets the looper and background threads run
 * until a condition holds. The tests check the saved report, the counts and times on the page, the
 * buttons that lead to print, mail, rename and upload, and the storage, retry and no-record cases.
 */
package tzone.btlogger.Page.Local;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.alibaba.fastjson.JSON;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Logger;
import standin.Server;
import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Printer;
import tzone.btlogger.Model.Report;
import tzone.btlogger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads from the logger stand-ins of stubs/loggers: old-firmware 3901, new-firmware 3A01, a far 3A01 with no records. */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
    /**
     * Date pattern for formatting report and record times in assertions.
     */
    static final String F = "yyyy-MM-dd HH:mm:ss";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The report folder must exist and storage must read as mounted for the sync to save its
        // report.
        new File(Environment.getExternalStorageDirectory(), "TZ_BTLogger/Report").mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConfig.Load();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Advertising from any earlier test is stopped before the list of loggers is replaced.
        Logger.StopAll();
        Logger.Loggers = new ArrayList<>();
        for (String f : new String[]{"old-3901-12150301", "new-3A01-13160302", "far-3A01-13160303"})
            Logger.Loggers.add(new Logger(new File("stubs/loggers/" + f + ".txt")));
        Logger.StartAll();
    }

    /**
     * Runs up to 800 rounds of 100 ms simulated looper time plus 50 ms real sleep (about 40 s real
     * time), then asserts. A condition that never holds fails the test here.
     */
    static void Until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 800 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Returns the most recent AlertDialog, which changes as the page moves from prompt to prompt.
     */
    static AlertDialog Dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String Title() {
        CharSequence t = shadowOf(Dialog()).getTitle();
        // A dialog without a title yields "" so Title().equals never throws.
        return t == null ? "" : t.toString();
    }

    private static SyncActivity Open(String sn) throws InterruptedException {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SyncActivity.class).putExtra("SN", sn);
        SyncActivity a = Robolectric.buildActivity(SyncActivity.class, i).setup().get();
        ((EditText) shadowOf(Dialog()).getView()).setText("000000");
        Dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return a;
    }

    /** On new firmware: picks range item n of the dialog. */
    private static void Range(SyncActivity a, int n) throws InterruptedException {
        // Waits for the range dialog titled lan_232, selects item n and confirms it.
        Until(() -> Title().equals(a.getString(R.string.lan_232)));
        shadowOf(Dialog()).clickOnItem(n);
        Dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String Text(SyncActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void Synced(SyncActivity a) throws InterruptedException {
        Until(() -> a.findViewById(R.id.btnSendReport).isEnabled());
    }

    @Test
    public void oldFirmwareLoggerSavedWithItsRecordsAndTheReportPrintAndSendButtonsWork() throws Exception {
        AppConfig.DefaultPrinter = new Printer();
        AppConfig.DefaultPrinter.Name = "P1";
        SyncActivity a = Open("12150301");
        Synced(a);
        List<Report> list = new ReportHelper().GetReportList();
        assertEquals(1, list.size());
        String id = list.get(0).ReportID;
        Report r = new ReportHelper().GetReport(id);
        assertEquals(7, r.DataCount);
        assertEquals("2026-02-10 06:00:00", DateUtil.ToString(r.BeginTime, F));
        assertEquals("2026-02-10 07:00:00", DateUtil.ToString(r.EndTime, F));
        assertEquals(5.2, r.MaxTemp, 0);
        assertEquals(-0.4, r.MinTemp, 0);
        assertEquals(3.6, r.AvgTemp, 0);
        assertEquals(-1000, r.MaxHumidity, 0);
        assertEquals("7", Text(a, R.id.labDataCount2));
        ReportListActivity h = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        Until(() -> h.getListAdapter().getCount() == 1);

        ((EditText) a.findViewById(R.id.txtReportName)).setText("Van7 Feb");
        a.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Van7 Feb", new ReportHelper().GetReport(id).Name);
        a.findViewById(R.id.btnPrintReport).performClick();
        Intent p = shadowOf(a).getNextStartedActivity();
        assertEquals(PrintReportActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(id, p.getStringExtra("ID"));
        ((EditText) a.findViewById(R.id.txtReviceMail)).setText("qa@example.com");
        a.findViewById(R.id.btnSendReport).performClick();
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(GenerateReportActivity.class.getName(), s.getComponent().getClassName());
        assertEquals(id, s.getStringExtra("ID"));
        assertEquals("qa@example.com", s.getStringExtra("ReviceMail"));
    }

    @Test
    public void newFirmwareCustomRangeAndPresetDownloadOnlyTheirRecords() throws Exception {
        Logger l = Logger.Loggers.get(1);
        // Record times are in seconds, hence the *1000 when formatting them as Dates.
        long b = l.Records.get(10).Time, e = l.Records.get(40).Time;
        SyncActivity a = Open("13160302");
        // Item 5 opens a second dialog with two rows; in each row child 1 is the date field, begin
        // first and end second.
        Range(a, 5);
        LinearLayout v = (LinearLayout) shadowOf(Dialog()).getView();
        ((EditText) ((LinearLayout) v.getChildAt(0)).getChildAt(1)).setText(DateUtil.ToString(new Date(b * 1000), F));
        ((EditText) ((LinearLayout) v.getChildAt(1)).getChildAt(1)).setText(DateUtil.ToString(new Date(e * 1000), F));
        Dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Synced(a);
        // Records 10 to 40 inclusive are 31 records.
        assertEquals("31", Text(a, R.id.labDataCount2));
        assertEquals(DateUtil.ToString(new Date(b * 1000), F), Text(a, R.id.labBeginTime2));
        assertEquals(DateUtil.ToString(new Date(e * 1000), F), Text(a, R.id.labEndTime2));

        // the logger's clock half an interval after its newest record: the last day holds 144 records
        l.ClockOffset = l.Records.get(299).Time + 300 - System.currentTimeMillis() / 1000;
        a = Open("13160302");
        // Item 1 is the preset whose result is 144 records ending at record 299.
        Range(a, 1);
        Synced(a);
        assertEquals("144", Text(a, R.id.labDataCount2));
        assertEquals(DateUtil.ToString(new Date(l.Records.get(299).Time * 1000), F), Text(a, R.id.labEndTime2));
    }

    @Test
    public void anUploadedReportReachesTheServerWithAllItsRecordsAndThePageKeepsItsTimes() throws Exception {
        // Session s9 belongs to ann, so the upload is accepted and written as ann's FullSync file.
        Files.write(new File(tmp.getRoot(), "sessions.txt").toPath(), "s9 ann\n".getBytes("UTF-8"));
        Server server = Server.start(tmp.getRoot());
        File up = new File(tmp.getRoot(), "uploads/0001-FullSync-ann.json");
        try {
            AppSession.UserSessionID = "s9";
            AppConfig.Timezone = 2;
            SyncActivity a = Open("12150301");
            Synced(a);
            a.findViewById(R.id.btnUp).performClick();
            // lan_248 is shown once the upload has finished; the uploaded file is read after it
            // appears.
            Until(() -> a.getString(R.string.lan_248).equals(String.valueOf(shadowOf(Dialog()).getMessage())));
            Report r = JSON.parseObject(new String(Files.readAllBytes(up.toPath()), "UTF-8"), Report.class);
            assertEquals(7, r.Data.size());
            // With Timezone 2, the uploaded first record and the chart's first axis label both
            // read 08:00. The first test sees 06:00 as BeginTime without setting Timezone.
            assertEquals("2026-02-10 08:00:00", DateUtil.ToString(r.Data.get(0).RecordTime, F));
            LineChart chart = (LineChart) a.findViewById(R.id.chart);
            assertEquals("2026/02/10 08:00:00", chart.getXAxis().ValueFormatter.getFormattedValue(0, null));
        } finally {
            server.stop();
            // Logging out clears the session set for this test.
            AppSession.Logout(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void an3A01BelowFirmware10SyncsWithTheTokenPromptOff() throws Exception {
        // With the token prompt off, the page goes straight to the download and Open is not used.
        AppConfig.IsShowToken = false;
        // A 3A01 logger on firmware 9 is synced without the range dialog, so all 300 of its
        // records are downloaded.
        Logger.Loggers.get(1).Firmware = 9;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SyncActivity.class).putExtra("SN", "13160302");
        SyncActivity a = Robolectric.buildActivity(SyncActivity.class, i).setup().get();
        Synced(a);
        assertEquals("300", Text(a, R.id.labDataCount2));
    }

    @Test
    public void aReportThatCannotBeStoredSaysSo() throws Exception {
        SyncActivity a = Open("12150301");
        // Storage is unmounted after the page opens, so saving the downloaded report fails with
        // the lan_141 toast and the busy dialog is closed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Until(() -> a.getString(R.string.lan_141).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noRetryAfterThePageIsClosedInTheRetryPause() throws Exception {
        SyncActivity a = Open("12150301");
        Synced(a);
        // A retry is requested with the lan_151 message, then the page is finished at once.
        a.isRetry(a.getString(R.string.lan_151));
        a.finish();
        // The 3.5 s real sleep and the idle after it let any delayed retry fire; IsRunning must
        // still be false afterwards.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.IsRunning);
    }

    @Test
    public void loggerWithNoRecordsSaysSo() throws Exception {
        // 13160303 holds no records, so even the first range item ends with the lan_136 message.
        SyncActivity a = Open("13160303");
        Range(a, 0);
        Until(() -> a.getString(R.string.lan_136).equals(String.valueOf(shadowOf(Dialog()).getMessage())));
    }
}

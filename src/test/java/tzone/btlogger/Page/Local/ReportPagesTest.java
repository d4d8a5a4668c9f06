/*
 * Tests the saved-report pages: the history list, the report page, the print page and the PDF/CSV
 * mail page. setUp stores two reports on disk, one with humidity and one without. Each test then
 * opens a page with Robolectric and drives its views and dialogs. It waits on background work with
 * the shared Until poller and checks the text, chart pixels, printer output file, PDF or mail
 * intent that comes out. AppConfig is a static shared by all tests; tearDown deletes its saved
 * file and reloads it so one test's settings do not carry into the next.
 */
package tzone.btlogger.Page.Local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tzone.btlogger.Page.Local.SyncActivityTest.Until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.android.print.sdk.PrinterInstance;
import com.github.mikephil.charting.charts.LineChart;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.stream.DoubleStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Printer;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportPagesTest {
    /**
     * Date pattern used to parse the begin times given to save.
     */
    private static final String F = "yyyy-MM-dd HH:mm:ss";
    private File dir;
    /**
     * withHum has four records with humidity; noHum has three temperature-only records. Both are
     * rebuilt and stored again before each test.
     */
    private Report withHum, noHum;

    @Before
    public void setUp() {
        // Reports are stored as files under this folder on the emulated external storage, named by
        // ReportID with a .dat extension, which the delete test checks.
        dir = new File(Environment.getExternalStorageDirectory(), "TZ_BTLogger/Report");
        dir.mkdirs();
        new File(AppSession.TempFolderPath).mkdirs();
        // Storage must report as mounted, or the report pages and ReportHelper cannot save to or
        // read from this folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConfig.Load();
        // Pages show times two hours ahead of the stored record times, so the record stored at
        // 10:10 is displayed as 12:10.
        AppConfig.Timezone = 2;
        withHum = save("TZ000001", "Cold room", "2024-05-01 10:00:00", new double[]{20, 22, 25, 21}, new double[]{50, 55, 60, 52});
        noHum = save("TZ000002", "Truck", "2024-05-02 08:00:00", new double[]{4, 6, 5}, null);
    }

    @After
    public void tearDown() {
        // Deleting the saved config before reloading means the next Load does not pick up values a
        // test persisted, such as the mail address saved by the send button.
        new File(AppSession.TempFolderPath, "AppConfig.dat").delete();
        AppConfig.Load();
    }

    /** A report as a sync saves it: records 10 minutes apart, statistics over them. */
    private static Report save(String sn, String name, String begin, double[] t, double[] h) {
        Report r = new Report();
        r.SN = sn;
        r.Name = name;
        // A report without humidity is typed BT05 and one with humidity BT04.
        r.ProductType = h == null ? "BT05" : "BT04";
        r.SamplingInterval = 600;
        r.LT = 18;
        r.HT = 24;
        for (int i = 0; i < t.length; i++) {
            ReportData d = new ReportData();
            // i/6.0 hours is i*10 minutes, so withHum's records fall at 10:00, 10:10, 10:20 and
            // 10:30.
            d.RecordTime = DateUtil.DateAddHours(DateUtil.ToData(begin, F), i / 6.0);
            d.ServerTime = d.RecordTime;
            d.Temperature = t[i];
            // -1000 marks a record that has no humidity reading.
            d.Humidity = h == null ? -1000 : h[i];
            r.Data.add(d);
        }
        DoubleSummaryStatistics st = DoubleStream.of(t).summaryStatistics();
        r.MaxTemp = st.getMax();
        r.MinTemp = st.getMin();
        r.AvgTemp = st.getAverage();
        if (h != null) {
            DoubleSummaryStatistics sh = DoubleStream.of(h).summaryStatistics();
            r.MaxHumidity = sh.getMax();
            r.MinHumidity = sh.getMin();
            r.AvgHumidity = sh.getAverage();
        }
        r.DataCount = t.length;
        // Begin and end are the first and last record times, so the Data list must be filled
        // before these lines run.
        r.BeginTime = r.Data.get(0).RecordTime;
        r.EndTime = r.Data.get(t.length - 1).RecordTime;
        r.Generate();
        // The test stops here if ReportHelper fails to store the report.
        assertTrue(new ReportHelper().Add(r));
        return r;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Builds the row view fresh from the adapter each time, so the result reflects the adapter's
     * current items rather than a view that has been laid out.
     */
    private static View row(ReportListActivity a, int i) {
        ListView lv = a.getListView();
        return lv.getAdapter().getView(i, null, lv);
    }

    private static int icon(View row) {
        // Returns the resource id the status icon drawable was created from, so it can be compared
        // with R.mipmap values.
        return shadowOf(((ImageView) row.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Walks the view tree depth first and collects EditTexts in layout order; the range dialog's
     * begin field comes before its end field.
     */
    private static List<EditText> edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Opens the page's range dialog, types begin and end (local time) and presses OK. */
    private static void chooseRange(Activity a, String begin, String end) {
        // The begin field goes in first and the end field second, matching the order edits
        // returns. The looper is idled after OK so the range the page posts is applied before the
        // caller continues.
        a.findViewById(R.id.btnUpdateTime).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> e = edits(shadowOf(d).getView(), new ArrayList<>());
        e.get(0).setText(begin);
        e.get(1).setText(end);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void submitAndWait(Activity a) throws InterruptedException {
        a.findViewById(R.id.btnSubmit).performClick();
        // The busy dialog is captured right after the click, while it is the latest dialog, so its
        // closing marks the end of the background work.
        Dialog busy = ShadowDialog.getLatestDialog();
        Until(() -> !busy.isShowing());
    }

    @Test
    public void historyListsNewestFirstAndDeletesDownToEmpty() throws Exception {
        // Only withHum gets status 1; noHum keeps its default status, so the two rows must show
        // different icons.
        new ReportHelper().UpdateStatus(withHum.ReportID, 1);
        ReportListActivity a = Robolectric.setupActivity(ReportListActivity.class);
        Until(() -> a.getListAdapter().getCount() == 2);
        // Row 0 is noHum, whose records start on 2024-05-02, a day after withHum's, so the list
        // puts the newer report first.
        assertEquals(noHum.ReportID, text(row(a, 0), R.id.labReportID2));
        assertEquals("Cold room", text(row(a, 1), R.id.labName2));
        assertEquals(R.mipmap.info, icon(row(a, 0)));
        assertEquals(R.mipmap.success, icon(row(a, 1)));

        // A long click asks for confirmation; pressing OK removes both the list row and the
        // report's .dat file.
        row(a, 1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Until(() -> a.getListAdapter().getCount() == 1);
        assertFalse(new File(dir, withHum.ReportID + ".dat").exists());

        row(a, 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Until(() -> a.getListAdapter().getCount() == 0);
    }

    @Test
    public void reportPageShowsFiguresAndChartAndTheEditedNameReachesTheList() throws Exception {
        // Unit 1 shows Fahrenheit. With withHum, 25 °C gives 77.0 °F for the max, 20 °C gives 68.0
        // °F for the min, and the 22 °C average gives 71.6 °F.
        AppConfig.TemperatureUnit = 1;
        ActivityController<ReportListActivity> list = Robolectric.buildActivity(ReportListActivity.class).setup();
        Until(() -> list.get().getListAdapter().getCount() == 2);
        row(list.get(), 1).performClick();
        // Tapping row 1 (withHum) starts the report page; its intent is reused to open
        // ReportActivity, as the system would.
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();

        ActivityController<ReportActivity> rc = Robolectric.buildActivity(ReportActivity.class, open).setup();
        ReportActivity r = rc.get();
        Until(() -> text(r, R.id.labReportID2).equals(withHum.ReportID));
        assertEquals("77.0°F", text(r, R.id.labTempMax2));
        assertEquals("68.0°F", text(r, R.id.labTempMin2));
        assertEquals("71.6°F", text(r, R.id.labTempAvg2));
        assertEquals("72.0°F", text(r, R.id.labTempMkt2));
        // Humidity avg is (50+55+60+52)/4 = 54.25, shown with one decimal as 54.3.
        assertEquals("60.0 %", text(r, R.id.labHumidityMax2));
        assertEquals("54.3 %", text(r, R.id.labHumidityAvg2));
        // The last record, stored at 10:30, is shown at 12:30 because of the two-hour time zone
        // set in setUp. Total time is 10:00 to 10:30, which gives 0:30:00.
        assertEquals("2024-05-01 12:30:00", text(r, R.id.labEndTime2));
        assertEquals("0:30:00", text(r, R.id.labTotalTime2));
        // Counts pixels drawn in exactly the orange and green ARGB colours. More than 50 of each
        // shows that both data series were drawn on the chart bitmap.
        Bitmap b = ((LineChart) r.findViewById(R.id.chart)).getChartBitmap();
        int orange = 0, green = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) {
                orange += b.getPixel(x, y) == 0xFFFF7F00 ? 1 : 0;
                green += b.getPixel(x, y) == 0xFF008000 ? 1 : 0;
            }
        assertTrue(orange > 50 && green > 50);

        ((EditText) r.findViewById(R.id.txtReportName)).setText("Freezer 2");
        // btnUpdate stores the edited name; the report page is then closed and destroyed before
        // the list comes back.
        r.findViewById(R.id.btnUpdate).performClick();
        r.findViewById(R.id.btnBack).performClick();
        rc.pause().stop().destroy();
        // Restarting the list page must reload the reports from storage for the renamed report to
        // show at row 1.
        list.restart().start().resume();
        Until(() -> "Freezer 2".equals(((Report) list.get().getListAdapter().getItem(1)).Name));
        assertEquals("Freezer 2", text(row(list.get(), 1), R.id.labName2));
    }

    @Test
    public void printsTheChosenRangeOnTheDefaultPrinter() throws Exception {
        AppConfig.TemperatureUnit = 1;
        // The adapter returns a device for this address; marking it bonded and listing it in
        // PrinterInstance.On lets the print page connect to it as the default printer.
        String mac = "00:11:22:33:44:55";
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        PrinterInstance.On.add(mac);
        // PrinterInstance writes what is printed to a text file named by the printer's address in
        // this folder, which is read back below.
        PrinterInstance.Output = new File(dir.getParentFile(), "printer");
        AppConfig.DefaultPrinter = new Printer();
        AppConfig.DefaultPrinter.MacAddress = mac;

        PrintReportActivity a = Robolectric.buildActivity(PrintReportActivity.class, new Intent().putExtra("ID", withHum.ReportID)).setup().get();
        Until(() -> text(a, R.id.labPrintInfo).contains(withHum.ReportID));
        // Range 12:10 to 12:20 local covers records 1 and 2: 22 °C and 25 °C, with humidity 55 and
        // 60.
        chooseRange(a, "2024-05-01 12:10:00", "2024-05-01 12:20:00");
        Until(() -> text(a, R.id.labTimeRange).startsWith("2024-05-01 12:10:00"));
        a.findViewById(R.id.btnSubmit).performClick();
        // lan_134 is the message the print page shows once printing has finished; the output file
        // is read only after it appears.
        Until(() -> message().equals(a.getString(R.string.lan_134)));

        String out = new String(Files.readAllBytes(new File(PrinterInstance.Output, mac + ".txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("*** Humiture Report ***") && out.contains("No：" + withHum.ReportID));
        // Over the two chosen records, max 25 °C is 77.0 °F, min 22 °C is 71.6 °F and avg 23.5 °C
        // is 74.3 °F.
        assertTrue(out, out.contains("Max Temperature：77.0°F\nMin Temperature：71.6°F\nAvg Temperature：74.3°F\n"));
        assertTrue(out, out.contains("Max Humidity：60.0%\nMin Humidity：55.0%\nAvg Humidity：57.5%\n"));
        assertTrue(out, out.contains("\n2024-05-01 12:10:00 71.6°F 55.0%\n2024-05-01 12:20:00 77.0°F 60.0%\n      *** End ***"));
        // Exactly two lines start with the report date, so only the records inside the range are
        // printed.
        assertEquals(2, out.split("\n2024-05-01").length - 1);
    }

    @Test
    public void generatesPdfCsvAndMailForTheChosenRange() throws Exception {
        ReportActivity r = Robolectric.buildActivity(ReportActivity.class, new Intent().putExtra("ID", withHum.ReportID)).setup().get();
        Until(() -> r.findViewById(R.id.btnSendReport).isEnabled());
        ((EditText) r.findViewById(R.id.txtReviceMail)).setText("qa@example.com");
        // Pressing send with a mail address persists it in AppConfig, which the reload below
        // shows. It also starts the generate page, whose intent is then replayed.
        r.findViewById(R.id.btnSendReport).performClick();
        AppConfig.Load();
        assertEquals("qa@example.com", AppConfig.ReviceMail);

        GenerateReportActivity g = Robolectric.buildActivity(GenerateReportActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
        Until(() -> text(g, R.id.labTimeRange).length() > 0);
        // This range starts at 11:50, ten minutes before the report's first record at 12:00 local,
        // and the page answers with the lan_182 message.
        chooseRange(g, "2024-05-01 11:50:00", "2024-05-01 12:20:00");
        assertEquals(g.getString(R.string.lan_182), message());
        // A valid range inside the report picks records 1 and 2 only.
        chooseRange(g, "2024-05-01 12:10:00", "2024-05-01 12:20:00");
        Until(() -> text(g, R.id.labTimeRange).startsWith("2024-05-01 12:10:00"));
        submitAndWait(g);

        Intent mail = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{"qa@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first attachment is the PDF; its first page's extracted text carries the totals over
        // the chosen range.
        String pdf = new PdfTextExtractor(new PdfReader(files.get(0).getPath())).getTextFromPage(1);
        assertTrue(pdf, pdf.contains("No: " + withHum.ReportID) && pdf.contains("Total Records: 2"));
        // Over 22 °C and 25 °C, max 25.0, min 22.0 and avg 23.5 follow from the data; 23.6 is the
        // MKT the page writes.
        assertTrue(pdf, pdf.contains("Temp Max/Min/Avg/MKT: 25.0 / 22.0 / 23.5 / 23.6°C"));
        assertTrue(pdf, pdf.contains("Humidity Max/Min/Avg: 60.0 / 55.0 / 57.5 %"));
        List<String> csv = Files.readAllLines(new File(files.get(1).getPath()).toPath());
        // The CSV has one line per record, holding index, record time in local time with slashes,
        // temperature and humidity, with no header line.
        assertEquals(List.of("1,2024/05/01 12:10:00,22.0,55.0", "2,2024/05/01 12:20:00,25.0,60.0"), csv);
    }

    @Test
    @Config(qualifiers = "zh")
    public void chinesePdfIsWrittenWithTheCjkFont() throws Exception {
        // The mail address comes in the intent extra here, so the page can be submitted without
        // going through the report page.
        GenerateReportActivity g = Robolectric.buildActivity(GenerateReportActivity.class,
                new Intent().putExtra("ID", noHum.ReportID).putExtra("ReviceMail", "qa@example.com")).setup().get();
        Until(() -> text(g, R.id.labTimeRange).length() > 0);
        submitAndWait(g);

        // The PDF is written next to the .dat file under the same ReportID.
        byte[] page = new PdfReader(new File(dir, noHum.ReportID + ".pdf").getPath()).getPageContent(1);
        // With the CJK font, the page content stream carries the text as two-byte UTF-16BE codes.
        // Mapping both the bytes and the expected string one-to-one through ISO-8859-1 lets a
        // plain substring check find them. noHum has 3 records, hence the 3.
        String utf16 = new String("记录总数: 3".getBytes(StandardCharsets.UTF_16BE), StandardCharsets.ISO_8859_1);
        assertTrue(new String(page, StandardCharsets.ISO_8859_1).contains(utf16));
    }

    @Test
    public void printOfAReportThatDidNotLoadOpensThePrintPage() throws Exception {
        AppConfig.DefaultPrinter = new Printer();
        AppConfig.DefaultPrinter.MacAddress = "00:11:22:33:44:55";
        // No report with ID TZ9 was stored, so the page's load comes back empty.
        ReportActivity r = Robolectric.buildActivity(ReportActivity.class, new Intent().putExtra("ID", "TZ9")).setup().get();
        Dialog busy = ShadowDialog.getLatestDialog();
        Until(() -> !busy.isShowing());
        r.findViewById(R.id.btnPrintReport).performClick();
        // Even with nothing loaded, the print button starts the print page with the ID the report
        // page was opened with.
        assertEquals("TZ9", shadowOf(r).getNextStartedActivity().getStringExtra("ID"));
    }

    @Test
    public void chartOfAReportWithARecordWithoutTimeDraws() throws Exception {
        // A record with a null time is saved back to storage before the page reads it.
        noHum.Data.get(1).RecordTime = null;
        new ReportHelper().Update(noHum);
        GenerateReportActivity g = Robolectric.buildActivity(GenerateReportActivity.class, new Intent().putExtra("ID", noHum.ReportID)).setup().get();
        Until(() -> text(g, R.id.labTimeRange).length() > 0);
        ((LineChart) g.findViewById(R.id.chart)).getChartBitmap();
    }

    @Test
    public void rangeDialogOpensAgainAfterARangeThatLoadsNoReport() throws Exception {
        // Record 1 of withHum (10:10 stored, 12:10 local) loses its time before the print page
        // loads the report.
        withHum.Data.get(1).RecordTime = null;
        new ReportHelper().Update(withHum);
        PrintReportActivity a = Robolectric.buildActivity(PrintReportActivity.class, new Intent().putExtra("ID", withHum.ReportID)).setup().get();
        Until(() -> text(a, R.id.labTimeRange).length() > 0);
        // Range 12:20 to 12:30 is chosen; the test then waits for the busy dialog that this load
        // shows to close.
        chooseRange(a, "2024-05-01 12:20:00", "2024-05-01 12:30:00");
        Dialog busy = ShadowDialog.getLatestDialog();
        Until(() -> !busy.isShowing());
        a.findViewById(R.id.btnUpdateTime).performClick();
        View v = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The reopened dialog's begin field holds 12:00, the report's first record time in local
        // time, not the 12:20 just entered.
        assertEquals("2024-05-01 12:00:00", edits(v, new ArrayList<>()).get(0).getText().toString());
    }
}

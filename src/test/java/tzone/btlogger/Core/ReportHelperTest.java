/*
 * Exercises ReportHelper on Robolectric's external storage. It covers date-range reports with
 * statistics recomputed, the Report.dat index written one line per Add, Update rewriting each line
 * of a report, and Delete removing those lines and the report's data file. It also checks that
 * LogHelper's writes reach the Log folder. setUp creates the report folder and marks storage as
 * mounted before each test.
 */
package tzone.btlogger.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.OBVANIA.Bluetooth.Utils.DateUtil;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;

@RunWith(RobolectricTestRunner.class)
public class ReportHelperTest {
    private final ReportHelper h = new ReportHelper();
    private File dir;

    @Before
    public void setUp() {
        // The index and data files are checked in this folder.
        dir = new File(Environment.getExternalStorageDirectory(), "TZ_BTLogger/Report");
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds a time on one fixed day, so only the hour and minute vary.
     */
    private static java.util.Date at(String hm) {
        return DateUtil.ToData("2024-05-01 " + hm + ":00", "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * th holds (temperature, humidity) pairs. Pair k gets time "10:" + k + "0", so four pairs fall
     * at 10:00, 10:10, 10:20 and 10:30. The summary fields are set to fixed values before
     * Generate.
     */
    private static Report report(String sn, double... th) {
        Report r = new Report();
        r.SN = sn;
        for (int i = 0; i < th.length; i += 2) {
            ReportData d = new ReportData();
            d.RecordTime = at("10:" + i / 2 + "0");
            d.Temperature = th[i];
            d.Humidity = th[i + 1];
            r.Data.add(d);
        }
        r.MaxTemp = 25;
        r.MinTemp = 20;
        r.AvgTemp = 22;
        r.MaxHumidity = 55;
        r.MinHumidity = 50;
        r.AvgHumidity = 52.3;
        r.DataCount = r.Data.size();
        r.Generate();
        return r;
    }

    @Test
    public void rangeRecomputesStatisticsFromTheKeptRecordsOnly() {
        // The pairs are (20, 50), (-1000, 55), (25, -1000) and (21, 52), one at each ten-minute
        // mark.
        Report r = report("TZ000001", 20, 50, -1000, 55, 25, -1000, 21, 52);
        h.Add(r);

        // Both ends are inclusive: 10:10 and 10:20 are kept. The -1000 values are skipped, so
        // every temperature statistic is 25 and both humidity bounds are 55, not the fixed values
        // set in report().
        Report f = h.GetReport(r.ReportID, at("10:10"), at("10:20"));
        assertEquals(2, f.DataCount);
        assertEquals(25, f.MaxTemp, 0);
        assertEquals(25, f.MinTemp, 0);
        assertEquals(25, f.AvgTemp, 0);
        assertEquals(55, f.MaxHumidity, 0);
        assertEquals(55, f.MinHumidity, 0);
        assertEquals(at("10:10"), f.BeginTime);
        assertEquals(at("10:20"), f.EndTime);

        // The one record kept has only a -1000 temperature, so the temperature statistics come out
        // as -1000 while DataCount is still 1.
        Report none = h.GetReport(r.ReportID, at("10:10"), at("10:10"));
        assertEquals(1, none.DataCount);
        assertEquals(-1000, none.MaxTemp, 0);
        assertEquals(-1000, none.MinTemp, 0);
        assertEquals(-1000, none.AvgTemp, 0);

        // With a null begin, all four records are returned, not only those up to 10:10.
        assertEquals(4, h.GetReport(r.ReportID, null, at("10:10")).DataCount);
    }

    @Test
    public void indexKeepsOneLinePerAddAndUpdateRewritesThem() throws Exception {
        Report a = report("TZ000001", 20, 50), b = report("TZ000002", 21, 51);
        h.Add(a);
        h.Add(b);
        // Adding a again appends another line for it instead of replacing the first.
        h.Add(a);
        File index = new File(dir, "Report.dat");
        // Each index line is ReportID|Token|CreateTime in milliseconds|Status, and a name follows
        // once one is set.
        String line = a.ReportID + "|" + a.Token + "|" + a.CreateTime.getTime() + "|";
        assertEquals(line + "0", Files.readAllLines(index.toPath()).get(0));
        try (FileWriter w = new FileWriter(index, true)) {
            // A malformed line is appended so the listing has to cope with it.
            w.write("not|a|line\n");
        }

        a.Name = "Freezer";
        a.Status = 1;
        h.Update(a);
        List<String> lines = Files.readAllLines(index.toPath());
        // Update rewrites every line of the report, here the first and the third.
        assertEquals(line + "1|Freezer", lines.get(0));
        assertEquals(line + "1|Freezer", lines.get(2));

        List<Report> list = h.GetReportList();
        // The three listed entries are a, b and a again.
        assertEquals(3, list.size());
        assertEquals("Freezer", list.get(0).Name);
        assertEquals(b.ReportID, list.get(1).ReportID);

        // Delete removes both lines for a and its data file, leaving only b.
        h.Delete(a.ReportID);
        assertEquals(1, h.GetReportList().size());
        assertEquals(b.ReportID, h.GetReportList().get(0).ReportID);
        assertFalse(new File(dir, a.ReportID + ".dat").exists());
    }

    @Test
    public void logLinesReachTheFileWhileTheHelperRuns() throws Exception {
        File logs = new File(dir.getParentFile(), "Log");
        LogHelper log = new LogHelper();
        log.Write(" sync started");
        // LogHelper writes on its own thread, so the test polls for up to 30 × 100 ms until the
        // first log file is non-empty.
        for (int i = 0; i < 30 && logs.listFiles()[0].length() == 0; i++) Thread.sleep(100);
        assertTrue(new String(Files.readAllBytes(logs.listFiles()[0].toPath()), "UTF-8").endsWith(" sync started\r\n"));
        log.Dispose();
    }
}

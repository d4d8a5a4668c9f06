/*
 * Checks Report.GetMKT. It returns -1000 with no readings or only -1000 readings, the value itself
 * when one real reading remains, and a value above the plain mean for a mix of readings.
 */
package tzone.btlogger.Model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReportTest {
    private static ReportData data(double t) {
        ReportData d = new ReportData();
        d.Temperature = t;
        return d;
    }

    @Test
    public void mktSkipsMissingValuesAndLeansToTheWarmSide() {
        Report r = new Report();
        assertEquals(-1000, r.GetMKT(), 0);
        r.Data.add(data(-1000));
        assertEquals(-1000, r.GetMKT(), 0);
        r.Data.add(data(25));
        assertEquals(25, r.GetMKT(), 1e-9);
        // The mean of 25 and 5 is 15, but the formula weights the warmer reading more, giving
        // about 19.70.
        r.Data.add(data(5));
        // 10000 / -ln((e^(-10000/298.15) + e^(-10000/278.15)) / 2) - 273.15
        assertEquals(19.70, r.GetMKT(), 0.01);
    }
}

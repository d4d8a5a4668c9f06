package tzone.btlogger.Model;

import com.OBVANIA.Bluetooth.Utils.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A saved download: public fields (stored as JSON by ReportHelper), -1000 = no value, temperatures in °C.
 */
public class Report {
    public String ReportID;
    public String Token;
    public Date CreateTime;
    public int Status = 0;
    public String Name;
    public String SN;
    public int SamplingInterval = 0;
    public double LT = -1000;
    public double HT = -1000;
    public int DataCount = 0;
    public double MaxTemp = -1000;
    public double MinTemp = -1000;
    public double AvgTemp = -1000;
    public double MaxHumidity = -1000;
    public double MinHumidity = -1000;
    public double AvgHumidity = -1000;
    public Date BeginTime;
    public Date EndTime;
    public String Notes;
    public String Description;
    public String ReviceMail;
    public String ProductType = "";
    public String FirmwareVersion;
    public int Battery = -1000;
    public List<ReportData> Data = new ArrayList<ReportData>();

    public Report() {
    }

    /** Sets the ID (SN + UTC time to the millisecond), CreateTime (UTC convention), Status 0 and a random Token. */
    public void Generate() {
        CreateTime = DateUtil.GetUTCTime();
        // The ID is SN followed by 17 digits, so two reports of one SN in the same millisecond
        // share an ID.
        ReportID = SN + DateUtil.ToString(CreateTime, "yyyyMMddHHmmssSSS");
        Status = 0;
        // 32 hex characters.
        Token = UUID.randomUUID().toString().replace("-", "");
    }

    /** Mean kinetic temperature in °C (ΔH/R = 10000 K) over the valid temperatures, -1000 when there is none. */
    public double GetMKT() {
        double sum = 0;
        int n = 0;
        for (ReportData d : Data) {
            // Readings of -1000 are left out of both the sum and the count.
            if (d.Temperature != -1000) {
                sum += Math.exp(-10000 / (d.Temperature + 273.15));
                n++;
            }
        }
        if (n == 0) return -1000;
        // Readings all at 25 °C give 25 °C. Spread readings give more than their mean, since high
        // values weigh more.
        return 10000 / -Math.log(sum / n) - 273.15;
    }
}

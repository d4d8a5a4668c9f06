package tzone.btlogger.Model;

import com.OBVANIA.Bluetooth.Temperature.Model.Device;
import com.OBVANIA.Bluetooth.Utils.DateUtil;

import java.util.Date;

/**
 * One record of a report; times in the UTC wall-clock convention.
 */
public class ReportData {
    public Date RecordTime;
    /**
     * -1000 means no value, as in Report.
     */
    public double Temperature = -1000;
    public double Humidity = -1000;
    public Date ServerTime;

    public ReportData() {
    }

    /** From a record decoded with fromNotificationData; ServerTime is the time it was received. */
    public ReportData(Device device) {
        // The record time is copied from the decoded record as it is.
        RecordTime = device.UTCTime;
        Temperature = device.Temperature;
        Humidity = device.Humidity;
        // The phone's clock when the record is built, in the GetUTCTime convention.
        ServerTime = DateUtil.GetUTCTime();
    }
}

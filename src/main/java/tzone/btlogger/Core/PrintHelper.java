/*
 * Prints temperature and humidity reports on a paired Bluetooth printer through PrinterInstance,
 * and formats a shorter summary of the same report as text. The constructor resolves the device
 * from the address and collects every bonded device into PairedDevices. Connect only issues the
 * open request; IsConnected is set later by _Handler when the printer posts message 101, so Print
 * and PrintReport return false until that message arrives. Disconnect closes and drops the
 * instance, while GetPrintInfo is static and needs no connection.
 */
package tzone.btlogger.Core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.OBVANIA.Bluetooth.Utils.StringUtil;
import com.OBVANIA.Bluetooth.Utils.TemperatureUnitUtil;
import com.android.print.sdk.PrinterInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Model.Printer;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;

/**
 * PrintHelper
 */
public class PrintHelper {
    private static final String TAG = "PrintHelper";
    private Context _Context = null;
    private String _DeviceAddress = null;
    private BluetoothAdapter _BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice _Device = null;
    private PrinterInstance _Printer;
    /**
     * Written only by _Handler and read by Connect, Print and PrintReport, so it lags behind
     * openConnection and closeConnection.
     */
    public boolean IsConnected = false;

    /**
     * Filled once in the constructor and not refreshed afterwards.
     */
    public List<Printer> PairedDevices = new ArrayList<>();

    /**
     * 构造函数
     *
     * @param address
     */
    public PrintHelper(Context context, String address) {
        _Context = context;
        _DeviceAddress = address;
        // getRemoteDevice throws for a malformed address, so construction fails rather than
        // leaving _Device null.
        _Device = _BluetoothAdapter.getRemoteDevice(_DeviceAddress);
        GetPairedDevice();
    }

    /**
     * 获取配对设备
     */
    private void GetPairedDevice() {
        Set<BluetoothDevice> pairedDevices = _BluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Printer printer = new Printer();
                printer.Name = device.getName();
                // Upper-cased so every entry uses one letter case however the adapter reports
                // addresses.
                printer.MacAddress = device.getAddress().toUpperCase();
                printer.IsPair = true;
                PairedDevices.add(printer);
            }
        }
    }

    /**
     * 连接
     *
     * @return boolean
     */
    public boolean Connect() {
        // When already connected this returns true without reopening; otherwise true means the
        // open request was issued without throwing, not that the link is up.
        if (!IsConnected) {
            try {
                if (_Device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    _Printer = new PrinterInstance(_Context, _Device, _Handler);
                    _Printer.openConnection();
                } else {
                    // An unbonded device is refused; no pairing is attempted.
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * 断开连接
     */
    public void Disconnect() {
        // Close errors are swallowed, and IsConnected is left to _Handler rather than cleared
        // here.
        try {
            if (_Printer != null) {
                _Printer.closeConnection();
                _Printer = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 打印
     *
     * @return boolean
     */
    public boolean Print(String text) {
        if (IsConnected) {
            try {
                // Same init, printText, setPrinter(1, 2) sequence that PrintReport uses around a
                // whole report.
                _Printer.init();
                _Printer.printText(text);
                _Printer.setPrinter(1, 2);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Message 101 marks the printer connected, 102 and 103 mark it disconnected, and any other
     * code leaves the flag unchanged.
     */
    private Handler _Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    IsConnected = true;
                    break;
                case 102:
                    IsConnected = false;
                    break;
                case 103:
                    IsConnected = false;
                    break;
            }
        }
    };

    /**
     * 打印报告
     */
    public boolean PrintReport(Report report, boolean isChinese) {
        // Without a connection nothing is sent and false is returned.
        if (IsConnected) {
            try {
                if (isChinese) {
                    StringBuilder sb = new StringBuilder();
                    // Product type BT05 gets temperature-only titles and any other type gets
                    // temperature-and-humidity titles; a null ProductType throws and ends in the
                    // catch that returns false.
                    if (report.ProductType.equals("BT05")) {
                        sb.append("      *** 温度数据报告 ***\n\n");
                    } else {
                        sb.append("      *** 温湿度数据报告 ***\n\n");
                    }
                    // Each time is shifted by AppConfig.Timezone hours before formatting, e.g. a
                    // stored 02:00:00 with Timezone 8 prints as 10:00:00.
                    sb.append("报告生成时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                    sb.append("单据编号：" + report.ReportID + "\n");
                    sb.append("设备编号：" + report.SN + "\n");
                    // Temperatures are rendered in the configured unit by TemperatureUnitUtil
                    // rather than printed as raw numbers.
                    sb.append("温度最大值：" + new TemperatureUnitUtil(report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                    sb.append("温度最小值：" + new TemperatureUnitUtil(report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                    sb.append("温度平均值：" + new TemperatureUnitUtil(report.AvgTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                    // -1000 marks a missing value
                    if (report.MaxHumidity != -1000.0)
                        sb.append("湿度最大值：" + StringUtil.ToString(report.MaxHumidity, 1) + "%" + "\n");
                    if (report.MinHumidity != -1000.0)
                        sb.append("湿度最小值：" + StringUtil.ToString(report.MinHumidity, 1) + "%" + "\n");
                    if (report.AvgHumidity != -1000.0)
                        sb.append("湿度平均值：" + StringUtil.ToString(report.AvgHumidity, 1) + "%" + "\n");
                    sb.append("起始时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.BeginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                    sb.append("结束时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.EndTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                    if (report.ProductType.equals("BT05")) {
                        sb.append("过程温度：" + "\n");
                    } else {
                        sb.append("过程温湿度：" + "\n");
                    }
                    // The header goes out in one printText call and each data row is sent
                    // separately, so the rows are never built into one large string.
                    _Printer.init();
                    _Printer.printText(sb.toString());
                    for (int i = 0; i < report.Data.size(); i++) {
                        ReportData data = report.Data.get(i);
                        StringBuilder line = new StringBuilder();
                        line.append(DateUtil.ToString(DateUtil.DateAddHours(data.RecordTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
                        // A row always starts with its time; temperature and humidity are added
                        // only when present, so a row with both missing prints the time alone.
                        if (data.Temperature != -1000.0)
                            line.append(" " + new TemperatureUnitUtil(data.Temperature).GetStringTemperature(AppConfig.TemperatureUnit));
                        if (data.Humidity != -1000.0)
                            line.append(" " + StringUtil.ToString(data.Humidity, 1) + "%");
                        line.append("\n");

                        _Printer.printText(line.toString());
                    }
                    // Footer and setPrinter(1, 2) come after every row, once per report.
                    _Printer.printText("      *** 打印完毕 ***" + "\n");
                    _Printer.setPrinter(1, 2);
                } else {
                    StringBuilder sb = new StringBuilder();
                    if (report.ProductType.equals("BT05")) {
                        sb.append("      *** Temperature Report ***" + "\n\n");
                    } else {
                        sb.append("      *** Humiture Report ***" + "\n\n");
                    }
                    sb.append("Create Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                    sb.append("No：" + report.ReportID + "\n");
                    sb.append("SN：" + report.SN + "\n");
                    sb.append("Max Temperature：" + new TemperatureUnitUtil(report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                    sb.append("Min Temperature：" + new TemperatureUnitUtil(report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                    sb.append("Avg Temperature：" + new TemperatureUnitUtil(report.AvgTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                    if (report.MaxHumidity != -1000.0)
                        sb.append("Max Humidity：" + StringUtil.ToString(report.MaxHumidity, 1) + "%" + "\n");
                    if (report.MinHumidity != -1000.0)
                        sb.append("Min Humidity：" + StringUtil.ToString(report.MinHumidity, 1) + "%" + "\n");
                    if (report.AvgHumidity != -1000.0)
                        sb.append("Avg Humidity：" + StringUtil.ToString(report.AvgHumidity, 1) + "%" + "\n");
                    sb.append("Start Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.BeginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                    sb.append("End Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.EndTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                    if (report.ProductType.equals("BT05")) {
                        sb.append("List：" + "\n");
                    } else {
                        sb.append("List：" + "\n");
                    }
                    _Printer.init();
                    _Printer.printText(sb.toString());
                    for (int i = 0; i < report.Data.size(); i++) {
                        ReportData data = report.Data.get(i);
                        StringBuilder line = new StringBuilder();
                        line.append(DateUtil.ToString(DateUtil.DateAddHours(data.RecordTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss"));
                        if (data.Temperature != -1000.0)
                            line.append(" " + new TemperatureUnitUtil(data.Temperature).GetStringTemperature(AppConfig.TemperatureUnit));
                        if (data.Humidity != -1000.0)
                            line.append(" " + StringUtil.ToString(data.Humidity, 1) + "%");
                        line.append("\n");

                        _Printer.printText(line.toString());
                    }
                    _Printer.printText("      *** End ***" + "\n");
                    _Printer.setPrinter(1, 2);
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * 获取打印信息
     *
     * @param report    报告
     * @param isChinese boolean
     * @return String
     */
    public static String GetPrintInfo(Report report, boolean isChinese) {
        // Unlike PrintReport this builds no title, averages or data rows, adds DataCount, and
        // concatenates humidity directly instead of formatting it to one decimal, e.g. 55.0
        // appears as 55.0%.
        try {
            if (isChinese) {
                StringBuilder sb = new StringBuilder();
                sb.append("报告生成时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                sb.append("单据编号：" + report.ReportID + "\n");
                sb.append("设备编号：" + report.SN + "\n");
                sb.append("温度最大值：" + new TemperatureUnitUtil(report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                sb.append("温度最小值：" + new TemperatureUnitUtil(report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                if (report.MaxHumidity != -1000.0)
                    sb.append("湿度最大值：" + report.MaxHumidity + "%" + "\n");
                if (report.MinHumidity != -1000.0)
                    sb.append("湿度最小值：" + report.MinHumidity + "%" + "\n");
                sb.append("数据总数：" + report.DataCount + "\n");
                sb.append("起始时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.BeginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                sb.append("结束时间：" + DateUtil.ToString(DateUtil.DateAddHours(report.EndTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                return sb.toString();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("Create Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                sb.append("No：" + report.ReportID + "\n");
                sb.append("SN：" + report.SN + "\n");
                sb.append("Max Temperature：" + new TemperatureUnitUtil(report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                sb.append("Min Temperature：" + new TemperatureUnitUtil(report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit) + "\n");
                if (report.MaxHumidity != -1000.0)
                    sb.append("Max Humidity：" + report.MaxHumidity + "%" + "\n");
                if (report.MinHumidity != -1000.0)
                    sb.append("Min Humidity：" + report.MinHumidity + "%" + "\n");
                sb.append("Data Count：" + report.DataCount + "\n");
                sb.append("Start Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.BeginTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                sb.append("End Time：" + DateUtil.ToString(DateUtil.DateAddHours(report.EndTime, AppConfig.Timezone), "yyyy-MM-dd HH:mm:ss") + "\n");
                return sb.toString();
            }
        } catch (Exception ex) {
            // Any exception, such as a null time or product field, yields an empty string instead
            // of a partial summary.
            return "";
        }
    }
}

/*
 * Keeps the app's settings in static fields, read from a JSON file when the class first loads and
 * written back whole by SubmitChange. Load first resets every field to its default, then overrides
 * them with values from the file. Both Load and SubmitChange copy ConnectTimeout into the
 * library's AppConfig so the Bluetooth services use the same value. LoadServerVersion fetches the
 * server's version list in the background, then stores and saves the firmware versions on the main
 * thread.
 */
package tzone.btlogger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.OBVANIA.Bluetooth.Utils.DateUtil;
import com.OBVANIA.Bluetooth.Utils.VersionUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import tzone.btlogger.Model.Printer;

/**
 * App settings, kept as JSON (UTF-8) in AppSession.TempFolderPath + "AppConfig.dat"; loaded on first use.
 */
public class AppConfig {
    /** Display unit: 0 = Celsius, 1 = Fahrenheit (TemperatureUnitUtil). */
    public static int TemperatureUnit;
    /** Hours added to stored UTC times for display. */
    public static double Timezone;
    /** Milliseconds; copied into com.OBVANIA.Bluetooth.AppConfig.ConnectTimeout. */
    public static int ConnectTimeout;
    public static boolean IsShowToken;
    public static boolean AutoSync;
    /** Minutes. */
    public static int AutoSyncInterval;
    public static String ReviceMail;
    public static Printer DefaultPrinter;
    /** Server firmware versions: BT04, BT05, BT04B, BT05B. */
    public static String[] SERVER_OTA_VERSION;

    static {
        // The first access to any field reads the file, so AppSession.TempFolderPath needs its
        // final value by then.
        Load();
    }

    private static String FilePath() {
        return AppSession.TempFolderPath + "AppConfig.dat";
    }

    public static void Load() {
        TemperatureUnit = 0;
        // The phone's offset in hours, e.g. +480 minutes gives 8.0.
        Timezone = DateUtil.GetTimeZone() / 60.0;
        ConnectTimeout = 30000;
        IsShowToken = true;
        AutoSync = false;
        AutoSyncInterval = 10;
        ReviceMail = null;
        DefaultPrinter = null;
        SERVER_OTA_VERSION = null;
        // A missing file keeps the defaults; a failure part-way keeps the values already read and
        // the defaults for the rest.
        try {
            File file = new File(FilePath());
            if (file.isFile()) {
                FileInputStream in = new FileInputStream(file);
                byte[] buf = new byte[(int) file.length()];
                in.read(buf);
                in.close();
                JSONObject o = JSON.parseObject(new String(buf, "UTF-8"));
                // A key absent from the file yields 0 or false from these getters, not the
                // defaults set above.
                TemperatureUnit = o.getIntValue("TemperatureUnit");
                Timezone = o.getDoubleValue("Timezone");
                ConnectTimeout = o.getIntValue("ConnectTimeout");
                IsShowToken = o.getBooleanValue("IsShowToken");
                AutoSync = o.getBooleanValue("AutoSync");
                AutoSyncInterval = o.getIntValue("AutoSyncInterval");
                ReviceMail = o.getString("ReviceMail");
                DefaultPrinter = o.getObject("DefaultPrinter", Printer.class);
                SERVER_OTA_VERSION = o.getObject("SERVER_OTA_VERSION", String[].class);
            }
        } catch (Exception ex) {
        }
        // Outside the try, so the library gets the timeout even when the file is missing or
        // unreadable.
        com.OBVANIA.Bluetooth.AppConfig.ConnectTimeout = ConnectTimeout;
    }

    /**
     * Pushes the timeout to the library first, then rewrites the whole file; a write failure is
     * swallowed, so the new values stay in memory only.
     */
    public static void SubmitChange() {
        com.OBVANIA.Bluetooth.AppConfig.ConnectTimeout = ConnectTimeout;
        try {
            JSONObject o = new JSONObject();
            o.put("TemperatureUnit", TemperatureUnit);
            o.put("Timezone", Timezone);
            o.put("ConnectTimeout", ConnectTimeout);
            o.put("IsShowToken", IsShowToken);
            o.put("AutoSync", AutoSync);
            o.put("AutoSyncInterval", AutoSyncInterval);
            o.put("ReviceMail", ReviceMail);
            o.put("DefaultPrinter", DefaultPrinter);
            o.put("SERVER_OTA_VERSION", SERVER_OTA_VERSION);
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(FilePath(), false), "UTF-8");
            out.write(o.toJSONString());
            out.close();
        } catch (Exception ex) {
        }
    }

    /** The start calls this: fills SERVER_OTA_VERSION from the version file's entries 2-5 and saves; unchanged when the fetch fails. */
    public static void LoadServerVersion() {
        // A Handler on the main looper makes handleMessage run on the main thread once the
        // background fetch posts its list.
        new VersionUtil(new Handler(Looper.getMainLooper()) {
            @SuppressWarnings("unchecked")
            public void handleMessage(Message message) {
                List<VersionUtil.NetVersion> list = (List<VersionUtil.NetVersion>) message.obj;
                String[] versions = new String[4];
                // Entry 0 is the app version and is skipped; entries 1-4 fill BT04, BT05, BT04B
                // and BT05B, with "" for any the file lacks, so a 3-entry list gives {v1, v2, "",
                // ""}.
                for (int i = 0; i < 4; i++) versions[i] = i + 1 < list.size() ? list.get(i + 1).ID : "";
                SERVER_OTA_VERSION = versions;
                SubmitChange();
            }
        }).getXml();
    }
}

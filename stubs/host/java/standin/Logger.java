package standin;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for a Bluetooth LE temperature logger (BT04 / BT05 family). One logger per text file of
 * KEY=VALUE lines ('#' starts a comment); keys are the field names below:
 *   MacAddress (AA:BB:CC:DD:EE:FF), SN (8 hex digits), HardwareModel (4 hex digits), Firmware (decimal),
 *   Name (up to 7 bytes), Token (6 digits, default 000000), Battery (%), Temperature (degC),
 *   Humidity (%RH; leave out for a logger without a humidity sensor), AlarmType (flag byte in hex,
 *   bit 6 temperature alarm), RSSI (dBm), Interval (advert interval, ms), TransmitPower (dBm),
 *   SamplingInterval, SaveInterval, SaveInterval2 (s), IsSaveOverwrite (true/false), LT, HT (degC),
 *   TripStatus, LDOPower (0/1), LDOVoltage, LDOTemp, Shutdown (0/1), Notes, Description,
 *   ClockOffset (s the logger's clock is ahead of the host's),
 *   Record (repeatable: "yyyy-MM-dd HH:mm:ss,temperature[,humidity]", time in UTC), or instead
 *   Records (a count N: N records SaveInterval apart, the newest at load time, record k (0 = oldest)
 *   holding Temperature + 0.1*((k mod 21) - 10) and Humidity + 0.5*((k mod 21) - 10)).
 * It advertises every Interval ms on the main looper to the scan callbacks of the shadow adapter,
 * from its fields, by the layout written in the SDK's Device.fromScanData.
 */
public class Logger {
    public static List<Logger> Loggers = new ArrayList<>();

    public static class Record {
        public long Time; // UTC epoch seconds
        public double Temperature, Humidity = -1000;
    }

    public File File;
    public String MacAddress, SN, HardwareModel, Name, Token = "000000", Notes, Description;
    public int Firmware, Battery = 100, AlarmType, RSSI = -55, Interval = 2000, TransmitPower = 0;
    public int SamplingInterval = 60, SaveInterval = 600, SaveInterval2 = 600, TripStatus, LDOPower, Shutdown;
    public double Temperature = -1000, Humidity = -1000, LT = -20, HT = 60, LDOVoltage = 3.3, LDOTemp = 25;
    public boolean IsSaveOverwrite;
    public long ClockOffset;
    public List<Record> Records = new ArrayList<>();

    private final Handler _Handler = new Handler(Looper.getMainLooper());
    private final Runnable _Tick = new Runnable() {
        @Override
        public void run() {
            Advertise();
            _Handler.postDelayed(this, Interval);
        }
    };

    /** Reads every *.txt file of the folder, in name order, into Loggers. */
    public static List<Logger> Load(File dir) throws Exception {
        StopAll();
        Loggers = new ArrayList<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".txt"));
        Arrays.sort(files);
        for (File f : files) Loggers.add(new Logger(f));
        return Loggers;
    }

    public static void StartAll() {
        for (Logger l : Loggers) l.Start();
    }

    public static void StopAll() {
        for (Logger l : Loggers) l.Stop();
    }

    public Logger(File file) throws Exception {
        File = file;
        int count = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (eq < 0) throw new IllegalArgumentException(file + ": " + line);
            String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
            switch (k) {
                case "MacAddress": MacAddress = v.toUpperCase(); break;
                case "SN": SN = v; break;
                case "HardwareModel": HardwareModel = v.toUpperCase(); break;
                case "Firmware": Firmware = Integer.parseInt(v); break;
                case "Name": Name = v; break;
                case "Token": Token = v; break;
                case "Battery": Battery = Integer.parseInt(v); break;
                case "Temperature": Temperature = Double.parseDouble(v); break;
                case "Humidity": Humidity = Double.parseDouble(v); break;
                case "AlarmType": AlarmType = Integer.parseInt(v, 16); break;
                case "RSSI": RSSI = Integer.parseInt(v); break;
                case "Interval": Interval = Integer.parseInt(v); break;
                case "TransmitPower": TransmitPower = Integer.parseInt(v); break;
                case "SamplingInterval": SamplingInterval = Integer.parseInt(v); break;
                case "SaveInterval": SaveInterval = Integer.parseInt(v); break;
                case "SaveInterval2": SaveInterval2 = Integer.parseInt(v); break;
                case "IsSaveOverwrite": IsSaveOverwrite = Boolean.parseBoolean(v); break;
                case "LT": LT = Double.parseDouble(v); break;
                case "HT": HT = Double.parseDouble(v); break;
                case "TripStatus": TripStatus = Integer.parseInt(v); break;
                case "LDOPower": LDOPower = Integer.parseInt(v); break;
                case "LDOVoltage": LDOVoltage = Double.parseDouble(v); break;
                case "LDOTemp": LDOTemp = Double.parseDouble(v); break;
                case "Shutdown": Shutdown = Integer.parseInt(v); break;
                case "Notes": Notes = v; break;
                case "Description": Description = v; break;
                case "ClockOffset": ClockOffset = Long.parseLong(v); break;
                case "Records": count = Integer.parseInt(v); break;
                case "Record": {
                    String[] p = v.split(",");
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Record r = new Record();
                    r.Time = f.parse(p[0].trim()).getTime() / 1000;
                    r.Temperature = Double.parseDouble(p[1].trim());
                    if (p.length > 2) r.Humidity = Double.parseDouble(p[2].trim());
                    Records.add(r);
                    break;
                }
                default: throw new IllegalArgumentException(file + ": unknown key " + k);
            }
        }
        if (MacAddress == null || SN == null || HardwareModel == null)
            throw new IllegalArgumentException(file + ": MacAddress, SN and HardwareModel are required");
        long newest = (System.currentTimeMillis() / 1000 + ClockOffset) / SaveInterval * SaveInterval;
        if (!Records.isEmpty()) count = 0;
        for (int k = 0; k < count; k++) {
            Record r = new Record();
            r.Time = newest - (long) (count - 1 - k) * SaveInterval;
            r.Temperature = Temperature + 0.1 * (k % 21 - 10);
            if (Humidity != -1000) r.Humidity = Humidity + 0.5 * (k % 21 - 10);
            Records.add(r);
        }
    }

    public void Start() {
        Stop();
        _Handler.postDelayed(_Tick, Interval);
    }

    public void Stop() {
        _Handler.removeCallbacks(_Tick);
    }

    /** Sends one advertisement to every running scan. */
    public void Advertise() {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a == null || !a.isEnabled()) return;
        byte[] adv = Advert();
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(a).getLeScanCallbacks()))
            cb.onLeScan(a.getRemoteDevice(MacAddress), RSSI, adv);
    }

    /** The advertisement of the current state, by the SDK's layout (see Device.fromScanData). */
    public byte[] Advert() {
        byte[] n = Name == null ? new byte[0] : Name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(20 + (n.length > 0 ? n.length + 2 : 0));
        b.put(new byte[]{2, 1, 6, 16, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        b.putShort((short) Integer.parseInt(HardwareModel, 16)).put((byte) Firmware);
        b.putInt((int) Long.parseLong(SN, 16)).put((byte) Battery);
        b.putShort(Tenths(Temperature)).putShort(Tenths(Humidity)).put((byte) AlarmType);
        if (n.length > 0) b.put((byte) (n.length + 1)).put((byte) 9).put(n);
        return b.array();
    }

    private static short Tenths(double v) {
        return v == -1000 ? Short.MIN_VALUE : (short) Math.round(v * 10);
    }
}

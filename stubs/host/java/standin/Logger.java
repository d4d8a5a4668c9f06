package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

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
 * It answers GATT connections (shadow interceptor) with the service and characteristics of the SDK's
 * CharacteristicType, each answer posted on the main looper: reads (no token needed) come from its current fields; every write
 * but the token's and the light's needs the right Token (or FactoryToken) written first on that link; a token
 * written after that becomes the new Token; the light blinks (Blinks, and a line on System.out, as every
 * change is). It takes a firmware image over OTA as the SDK's OTAService defines it (token first): it refuses an
 * image for another model, and a whole image that passes the end check makes the image's version its Firmware.
 * Disconnect() drops the links. Written values live in the object only, not in its file.
 * Once the app turns on the Sync notifications it streams the stored records in the SDK's frame format (ConfigService
 * .GetDataBytes, records as Device.fromNotificationData), the firmware's own: mode 0 (older firmware sends data
 * frames only; new-protocol firmware sends a count frame first), or, on new-protocol firmware after a
 * SyncMode write on that link, the mode and the record selection written (mode 1: count, a header for each run of
 * evenly spaced records, data frames, end).
 */
public class Logger {
    public static List<Logger> Loggers = new ArrayList<>();

    public static class Record {
        public long Time; // UTC epoch seconds
        public double Temperature, Humidity = -1000;
    }

    public String MacAddress, SN, HardwareModel, Name, Token = "000000", Notes, Description;
    public int Firmware, Battery = 100, AlarmType, RSSI = -55, Interval = 2000, TransmitPower = 0;
    public int SamplingInterval = 60, SaveInterval = 600, SaveInterval2 = 600, TripStatus, LDOPower, Shutdown;
    public double Temperature = -1000, Humidity = -1000, LT = -20, HT = 60, LDOVoltage = 3.3, LDOTemp = 25;
    public boolean IsSaveOverwrite;
    public long ClockOffset;
    public List<Record> Records = new ArrayList<>();
    /** The maker's token, taken by every logger (RestoreFactorySettingsActivity sends it). */
    public static final String FactoryToken = "999123";
    public int Blinks;
    public final List<Link> Links = new ArrayList<>();

    private final Handler _Handler = new Handler(Looper.getMainLooper());
    private final Runnable _Tick = new Runnable() {
        @Override
        public void run() {
            Advertise();
            _Handler.postDelayed(this, Interval);
        }
    };

    /** Reads every *.txt file of the folder, in name order, into Loggers. */
    public static void Load(File dir) throws Exception {
        StopAll();
        Loggers = new ArrayList<>();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".txt"));
        Arrays.sort(files);
        for (File f : files) Loggers.add(new Logger(f));
    }

    public static void StartAll() {
        for (Logger l : Loggers) l.Start();
    }

    public static void StopAll() {
        for (Logger l : Loggers) l.Stop();
    }

    public Logger(File file) throws Exception {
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
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MacAddress)).setGattConnectionInterceptor(this::Connected);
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

    /** Drops every open link, as when the logger goes out of range. */
    public void Disconnect() {
        for (Link l : new ArrayList<>(Links)) shadowOf(l.Gatt).notifyDisconnection(MacAddress);
    }

    private static UUID Uuid(int n) {
        return UUID.fromString(String.format("27763b%02x-999c-4d6a-9fc4-c7272be10900", n));
    }

    /** A new connection: the service 27763b10 with characteristics 27763b11..26 (21 notifies, with its CCCD). */
    private void Connected(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        BluetoothGattService s = new BluetoothGattService(Uuid(0x10), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int n = 0x11; n <= 0x26; n++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(Uuid(n), n == 0x21
                    ? BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    : BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            c.setValue(new byte[1]); // the shadow reads only a characteristic with a value
            s.addCharacteristic(c);
        }
        BluetoothGattCharacteristic sync = s.getCharacteristic(Uuid(0x21));
        sync.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        sg.addDiscoverableService(s);
        sg.allowCharacteristicNotification(sync);
        Link l = new Link(g, sg.getGattCallback());
        sg.setGattCallback(l);
        Links.add(l);
        _Handler.post(() -> {
            if (!sg.isClosed()) sg.notifyConnection(MacAddress);
        });
    }

    /** One connection: takes the shadow's GATT events and answers the app's callback later, from the state. */
    public class Link extends BluetoothGattCallback {
        public final BluetoothGatt Gatt;
        public final BluetoothGattCallback App;
        public boolean Authorised;
        public int SyncMode;
        public long From = Long.MIN_VALUE, To = Long.MAX_VALUE;
        /** The firmware image being taken over OTA, its version and length. */
        public ByteArrayOutputStream Image;
        public int ImageVersion;
        public long ImageLength;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            Gatt = gatt;
            App = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) Links.remove(this);
            _Handler.post(() -> App.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            _Handler.post(() -> App.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = Read(Code(c));
            if (v != null) c.setValue(v);
            _Handler.post(() -> App.onCharacteristicRead(g, c, v == null ? new byte[0] : v,
                    v == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            boolean ok = Write(this, Code(c), c.getValue());
            _Handler.post(() -> App.onCharacteristicWrite(g, c,
                    ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            _Handler.post(() -> App.onDescriptorWrite(g, d, status));
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) Stream(this, d.getCharacteristic());
        }
    }

    private static int Code(BluetoothGattCharacteristic c) {
        return Integer.parseInt(c.getUuid().toString().substring(6, 8), 16);
    }

    private static byte[] Num(long v, int size) {
        byte[] b = new byte[size];
        for (int i = size - 1; i >= 0; i--, v >>= 8) b[i] = (byte) v;
        return b;
    }

    private static byte[] Bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    /** A characteristic's value from the current state, or null for one that cannot be read. */
    private byte[] Read(int n) {
        switch (n) {
            case 0x11: return Num(Long.parseLong(SN, 16), 4);
            case 0x12: return Bytes(Name);
            case 0x14: return Num(Interval, 2);
            case 0x15: return Num(TransmitPower, 1);
            case 0x16: return Num(SaveInterval, 2);
            case 0x17: return Num(SaveInterval2, 2);
            case 0x18: return Num(Records.size(), 2);
            case 0x19: return new byte[]{(byte) Math.round(LT), (byte) Math.round(HT)};
            case 0x1A: return Num(SamplingInterval, 4);
            case 0x1B: return Num(IsSaveOverwrite ? 1 : 0, 1);
            case 0x1C: return Num(TripStatus, 1);
            case 0x1D: return Num(System.currentTimeMillis() / 1000 + ClockOffset, 4);
            case 0x1E: return ByteBuffer.allocate(4).put((byte) LDOPower).put((byte) Math.round(LDOVoltage * 10))
                    .putShort(Tenths(LDOTemp)).array();
            case 0x1F: return Bytes(Notes);
            case 0x20: return Bytes(Description);
            case 0x23: return Num(Shutdown, 1);
            default: return null;
        }
    }

    /** Takes a written value into the state; false (the write fails) for a wrong token, or before the right one. */
    private boolean Write(Link l, int n, byte[] v) {
        String s;
        ByteBuffer b = ByteBuffer.wrap(v);
        try {
            if (n == 0x13) {
                StringBuilder t = new StringBuilder();
                for (byte x : v) t.append(x);
                if (!t.toString().matches("\\d{6}")) return false;
                if (l.Authorised) {
                    Print("Token=" + (Token = t.toString()));
                    return true;
                }
                l.Authorised = t.toString().equals(Token) || t.toString().equals(FactoryToken);
                Print("token " + t + (l.Authorised ? " accepted" : " refused"));
                return l.Authorised;
            }
            if (n == 0x24) {
                Blinks++;
                Print("light blinks");
                return true;
            }
            if (!l.Authorised) {
                Print("write refused, no token given");
                return false;
            }
            if (n == 0x25 || n == 0x26) return Ota(l, n, b);
            switch (n) {
                case 0x12: s = "Name=" + (Name = new String(v, StandardCharsets.UTF_8)); break;
                case 0x14: s = "Interval=" + (Interval = b.getShort() & 0xFFFF); break;
                case 0x15: s = "TransmitPower=" + (TransmitPower = b.get()); break;
                case 0x16: s = "SaveInterval=" + (SaveInterval = b.getShort() & 0xFFFF); break;
                case 0x17: s = "SaveInterval2=" + (SaveInterval2 = b.getShort() & 0xFFFF); break;
                case 0x19: s = "LT=" + (LT = b.get()) + " HT=" + (HT = b.get()); break;
                case 0x1A: s = "SamplingInterval=" + (SamplingInterval = b.getInt()); break;
                case 0x1B: s = "IsSaveOverwrite=" + (IsSaveOverwrite = b.get() != 0); break;
                case 0x1C: s = "TripStatus=" + (TripStatus = b.get()); break;
                case 0x1E: s = "LDOPower=" + (LDOPower = b.get()) + " LDOVoltage=" + (LDOVoltage = (b.get() & 0xFF) / 10.0); break;
                case 0x1F: s = "Notes=" + (Notes = new String(v, StandardCharsets.UTF_8)); break;
                case 0x20: s = "Description=" + (Description = new String(v, StandardCharsets.UTF_8)); break;
                case 0x23: s = "Shutdown=" + (Shutdown = b.get()); break;
                case 0x22: {
                    if (!NewProtocol()) return false;
                    int mode = b.get(), p = b.get();
                    long now = System.currentTimeMillis() / 1000 + ClockOffset;
                    l.From = p == 5 ? b.getInt() & 0xFFFFFFFFL : p == 0 ? Long.MIN_VALUE : now - new int[]{0, 1, 3, 7, 30}[p] * 86400L;
                    l.To = p == 5 ? b.getInt() & 0xFFFFFFFFL : Long.MAX_VALUE;
                    s = "sync mode " + (l.SyncMode = mode) + ", choice " + p;
                    break;
                }
                default: return false;
            }
        } catch (RuntimeException ex) {
            return false;
        }
        Print(s);
        return true;
    }

    /** An OTA write (see the SDK's OTAService): 01 + header starts, data chunks follow, 02 + CRC-32 ends. */
    private boolean Ota(Link l, int n, ByteBuffer b) {
        if (n == 0x26) {
            if (l.Image == null || l.Image.size() + b.remaining() > l.ImageLength) return false;
            l.Image.write(b.array(), 0, b.remaining());
            return true;
        }
        int op = b.get();
        if (op == 1) {
            String model = String.format("%04X", b.getShort() & 0xFFFF);
            l.ImageVersion = b.getShort() & 0xFFFF;
            l.ImageLength = b.getInt() & 0xFFFFFFFFL;
            l.Image = model.equals(HardwareModel) ? new ByteArrayOutputStream() : null;
            Print("firmware image " + model + " v" + l.ImageVersion + (l.Image == null ? " refused" : " started"));
            return l.Image != null;
        }
        if (op != 2 || l.Image == null) return false;
        CRC32 crc = new CRC32();
        crc.update(l.Image.toByteArray());
        boolean ok = l.Image.size() == l.ImageLength && (int) crc.getValue() == b.getInt();
        l.Image = null;
        Print(ok ? "Firmware=" + (Firmware = l.ImageVersion) : "firmware image check failed");
        return ok;
    }

    private void Print(String s) {
        System.out.println("logger " + SN + ": " + s);
    }

    /** 3A01/3A06 firmware 12 on, 3901 25 on, 3C01 26 on, 3A04 13 on: count and end frames, and mode 1. */
    public boolean NewProtocol() {
        int f = Firmware;
        return HardwareModel.matches("3A0[16]") && f >= 12 || HardwareModel.equals("3901") && f >= 25
                || HardwareModel.equals("3C01") && f >= 26 || HardwareModel.equals("3A04") && f >= 13;
    }

    /** Sends the frames of the link's selection as notifications, one posted after another. */
    private void Stream(Link l, BluetoothGattCharacteristic c) {
        List<Record> sel = new ArrayList<>();
        for (Record r : Records) if (r.Time >= l.From && r.Time <= l.To) sel.add(r);
        List<byte[]> frames = l.SyncMode == 1 ? Mode1(sel) : Mode0(sel);
        Print("sends " + sel.size() + " records in mode " + l.SyncMode);
        for (byte[] f : frames)
            _Handler.post(() -> {
                if (!Links.contains(l)) return;
                c.setValue(f);
                l.App.onCharacteristicChanged(l.Gatt, c, f);
            });
    }

    /** 7-byte records (6 on 3901 firmware < 20 and 3A01 firmware < 7), two to a frame, serial, checksum. */
    private List<byte[]> Mode0(List<Record> sel) {
        List<byte[]> frames = new ArrayList<>();
        boolean six = HardwareModel.equals("3901") && Firmware < 20 || HardwareModel.equals("3A01") && Firmware < 7;
        if (NewProtocol()) frames.add(new byte[]{'*', (byte) (sel.size() >> 8), (byte) sel.size(), '#'});
        for (int i = 0, serial = 1; i < sel.size(); i += 2, serial++) {
            ByteBuffer b = ByteBuffer.allocate((six ? 6 : 7) * Math.min(2, sel.size() - i) + 3);
            for (Record r : sel.subList(i, Math.min(i + 2, sel.size())))
                b.putInt((int) r.Time).put(six ? Num(Tenths(r.Temperature), 2) : Measure(r));
            b.putShort((short) serial);
            byte sum = 0;
            for (int k = 0; k < b.position(); k++) sum += b.get(k);
            frames.add(b.put(sum).array());
        }
        return frames;
    }

    /** Count (type 2), then per run of evenly spaced records a header (type 1) and data frames (type 0), end (3). */
    private List<byte[]> Mode1(List<Record> sel) {
        List<byte[]> frames = new ArrayList<>();
        int serial = 0, n = sel.size();
        frames.add(ByteBuffer.allocate(4).putShort((short) (2 << 13)).putShort((short) n).array());
        for (int i = 0, j; i < n; i = j) {
            long t = sel.get(i).Time, step = i + 1 < n ? sel.get(i + 1).Time - t : SaveInterval;
            for (j = i + 1; j < n && sel.get(j).Time - sel.get(j - 1).Time == step; j++) ;
            frames.add(ByteBuffer.allocate(10).putShort((short) (1 << 13 | ++serial & 0x1FFF)).putInt((int) t).putInt((int) step).array());
            for (int k = i; k < j; k += 6) {
                ByteBuffer b = ByteBuffer.allocate(2 + 3 * Math.min(6, j - k)).putShort((short) (++serial & 0x1FFF));
                for (Record r : sel.subList(k, Math.min(k + 6, j))) b.put(Measure(r));
                frames.add(b.array());
            }
        }
        frames.add(ByteBuffer.allocate(6).putShort((short) (3 << 13 | ++serial & 0x1FFF)).putShort((short) n).array());
        return frames;
    }

    /** Temperature (signed 12 bits, 0.1 degC, 800 none) and humidity (12 bits, 0.1 %RH, FFF none) in 3 bytes. */
    private static byte[] Measure(Record r) {
        int t = r.Temperature == -1000 ? 0x800 : (int) Math.round(r.Temperature * 10) & 0xFFF;
        int h = r.Humidity == -1000 ? 0xFFF : (int) Math.round(r.Humidity * 10);
        return Num((long) t << 12 | h, 3);
    }
}

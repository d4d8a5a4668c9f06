/*
 * Drives a GATT connection to a logger and turns config reads and writes into a serial queue of
 * characteristic operations. Public calls build Op lists, Add queues them, Next moves the head
 * into _Current and starts it, and the GATT read or write callback passes through Done and Finish
 * back into Next. The ops of one config call share a Batch, whose Left counter and Datas map yield
 * a single batch callback. The queue, _Current and _IsDisposed are guarded by the instance lock,
 * while IConfigCallBack is called outside it. Service discovery must complete first, because every
 * op looks up its characteristic in the discovered service.
 */
package com.OBVANIA.Bluetooth.Temperature;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.OBVANIA.Bluetooth.BLEGattService;
import com.OBVANIA.Bluetooth.IConfigCallBack;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicHandle;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicType;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;
import com.OBVANIA.Bluetooth.Utils.BinaryUtil;
import com.OBVANIA.Bluetooth.Utils.StringConvertUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import static com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicType.*;

/**
 * One GATT session with a logger. The constructor connects: OnConnected, then OnServicesed. CheckToken,
 * ReadConfig_* and WriteConfig_* queue reads and writes that run one at a time, each started from the
 * previous one's callback (which may also come inside the call that started it). Config values are encoded
 * as CharacteristicType describes; the map of a read is keyed by CharacteristicType name. Dispose ends the
 * session with no further callbacks.
 */
public class ConfigService {
    /**
     * Model family indexes; Types uses them as positions in its firmware threshold arrays and
     * compares them by order (family <= BT04B, family >= BT05).
     */
    private static final int BT04 = 0, BT04B = 1, BT05 = 2, BT05B = 3, BT05_Onsolution = 4;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Set on a successful connect and cleared by Dispose; the connect timeout disposes only while
     * it is false.
     */
    public boolean IsConnected = false;

    private final IConfigCallBack _CallBack;
    private final CharacteristicHandle _Handle = new CharacteristicHandle();
    /**
     * Runs the connect timeout on the main thread.
     */
    private final Handler _Handler = new Handler(Looper.getMainLooper());
    /**
     * Pending ops in start order; the running op is moved out of it into _Current.
     */
    private final LinkedList<Op> _Queue = new LinkedList<>();
    /**
     * Set from connectGatt's return value, or by the connect callback if that arrives first.
     */
    private BluetoothGatt _Gatt;
    /**
     * Null until discovery finds the logger's service, and while it is null Find returns null for
     * every type.
     */
    private BluetoothGattService _Service;
    /**
     * The op that was started and is awaiting its GATT callback; null lets Next start the next
     * queued op.
     */
    private Op _Current;
    /**
     * Set only by Dispose and never cleared; checked before queuing, starting or reporting an op.
     */
    private boolean _IsDisposed = false;

    /** Operations that end in one OnReadConfigCallBack or OnWriteConfigCallBack. */
    private static class Batch {
        /**
         * Decides in End whether OnReadConfigCallBack or OnWriteConfigCallBack is called.
         */
        final boolean IsRead;
        /**
         * Ops of the batch not yet finished; Run sets it before queuing, each success decrements
         * it, and the batch ends at 0 or on the first failure.
         */
        int Left;
        /**
         * Filled only by successful reads.
         */
        final HashMap<String, byte[]> Datas = new HashMap<>();

        Batch(boolean isRead) {
            IsRead = isRead;
        }
    }

    /** One read (Value null) or write. */
    private static class Op {
        final CharacteristicType Type;
        /**
         * Finish picks OnWriteCallBack or OnReadCallBack by this alone.
         */
        final byte[] Value;
        /**
         * Null for the single ops of CheckToken, OpenLight and the SyncMode setters, which report
         * only their own OnWriteCallBack.
         */
        final Batch Batch;

        Op(CharacteristicType type, byte[] value, Batch batch) {
            Type = type;
            Value = value;
            Batch = batch;
        }
    }

    /**
     * If no connection was made within connectTimeoutMs, the session is disposed with no callback,
     * because OnDisConnected is only sent after a connect.
     */
    private final Runnable _Timeout = new Runnable() {
        public void run() {
            if (!IsConnected) Dispose();
        }
    };

    /**
     * The timeout is armed before connecting, so a connect that never reports still ends; an
     * exception from the connect is only logged and the timeout then disposes the session.
     */
    public ConfigService(BluetoothAdapter adapter, Context context, String macAddress, long connectTimeoutMs, IConfigCallBack cb) {
        _CallBack = cb;
        try {
            _Handler.postDelayed(_Timeout, connectTimeoutMs);
            BluetoothGatt gatt = adapter.getRemoteDevice(macAddress).connectGatt(context, false, _GattCallback);
            // Keeps the gatt that the connect callback may already have stored.
            if (_Gatt == null) _Gatt = gatt;
        } catch (Exception ex) {
            Log.e("ConfigService", ex.toString());
        }
    }

    /**
     * State is cleared under the lock first, so Next, Done and Finish on other threads see
     * _IsDisposed and stop; the GATT is then released outside the lock. A second call repeats the
     * same steps.
     */
    public void Dispose() {
        synchronized (this) {
            _IsDisposed = true;
            IsConnected = false;
            _Queue.clear();
            _Current = null;
        }
        // Prevents the pending timeout from running Dispose again later.
        _Handler.removeCallbacks(_Timeout);
        try {
            if (_Gatt != null) {
                _Gatt.disconnect();
                _Gatt.close();
            }
        } catch (Exception ex) {
            Log.e("ConfigService", ex.toString());
        }
    }

    /** A token that is not 6 digits fails at once, without a write. */
    public void CheckToken(String token) {
        // For example "123456" becomes bytes 1,2,3,4,5,6, while "12345" or "12a456" gives null.
        byte[] v = TokenBytes(token);
        // Reported as a failed write of the Token characteristic; no batch callback follows.
        if (v == null) _CallBack.OnWriteCallBack(_Handle.GetCharacteristicUUID(Token), false);
        else Add(Arrays.asList(new Op(Token, v, null)));
    }

    public void OpenLight() {
        // One write of 01 with no batch, so the result arrives only as OnWriteCallBack.
        Add(Arrays.asList(new Op(Light, new byte[]{1}, null)));
    }

    /**
     * Each ReadConfig_* reads the types that Types lists for its family at the given firmware,
     * skips those the service lacks, and ends in one OnReadConfigCallBack carrying the map.
     */
    public void ReadConfig_BT04(String firmware) {
        Run(new Batch(true), Types(BT04, firmware), null);
    }

    public void ReadConfig_BT04B(String firmware) {
        Run(new Batch(true), Types(BT04B, firmware), null);
    }

    public void ReadConfig_BT05(String firmware) {
        Run(new Batch(true), Types(BT05, firmware), null);
    }

    public void ReadConfig_BT05B(String firmware) {
        Run(new Batch(true), Types(BT05B, firmware), null);
    }

    public void ReadConfig_BT05_Onsolution(String firmware) {
        Run(new Batch(true), Types(BT05_Onsolution, firmware), null);
    }

    /**
     * Each WriteConfig_* writes the token first, then every encodable field; a failed token write
     * removes the rest of the batch.
     */
    public void WriteConfig_BT04(Device device) {
        Write(BT04, device);
    }

    public void WriteConfig_BT04B(Device device) {
        Write(BT04B, device);
    }

    public void WriteConfig_BT05(Device device) {
        Write(BT05, device);
    }

    public void WriteConfig_BT05B(Device device) {
        Write(BT05B, device);
    }

    public void WriteConfig_BT05_Onsolution(Device device) {
        Write(BT05_Onsolution, device);
    }

    /** Notifications of the Sync characteristic on or off; the logger streams its records once they are on. */
    public void Sync(boolean enable) {
        try {
            BluetoothGattCharacteristic c = Find(Sync);
            // Before discovery or after Dispose this does nothing, and no callback follows.
            if (_IsDisposed || c == null) return;
            // Enables delivery on this side; the descriptor write below is what tells the logger.
            _Gatt.setCharacteristicNotification(c, enable);
            // Uses the first descriptor as the notification config; a characteristic without
            // descriptors throws here, and that is only logged.
            BluetoothGattDescriptor d = c.getDescriptors().get(0);
            d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            _Gatt.writeDescriptor(d);
        } catch (Exception ex) {
            Log.e("ConfigService", ex.toString());
        }
    }

    /**
     * The records of one Sync notification, or null for a frame with nothing to buffer (count, end, bad checksum).
     * Mode 0: N records of 7 bytes (6 on 3901 firmware < 20 and 3A01 firmware < 7), a 2-byte serial and a checksum,
     * the low byte of the sum of the bytes before it; a 4-byte '*' or '$', count, '#' frame starts or ends the
     * download. Mode 1: bits 7-5 of byte 0 are the frame type, the rest of bytes 0-1 a serial; type 2 is the count
     * frame, 3 the end, 1 a header (time uint32 at 2, interval uint32 at 6) and 0 records of 3 bytes from byte 2.
     */
    public List<byte[]> GetDataBytes(byte[] frame, String hardwareModel, String firmware, int syncMode) {
        try {
            List<byte[]> l = new ArrayList<>();
            // The defaults suit mode 1: 3-byte records up to the frame end. Mode 0 changes the
            // record size and trims the trailer.
            int start = 0, size = 3, end = frame.length;
            if (syncMode == 1) {
                // Takes the top three bits of byte 0; e.g. 0x45 gives type 2, a count frame, which
                // returns null.
                int type = (frame[0] & 0xFF) >> 5;
                if (type >= 2) return null;
                // Header frames carry time and interval in bytes 2-9, so their records start at
                // 10; record frames start after the 2-byte serial.
                start = type == 1 ? 10 : 2;
            } else {
                if (end == 4 && (frame[0] == '*' || frame[0] == '$') && frame[3] == '#') return null;
                int sum = 0;
                // Sums the signed bytes before the last one and compares only the low byte; e.g.
                // bytes 10, 20, 30 sum to 60, so the last byte must be 60.
                for (int i = 0; i < end - 1; i++) sum += frame[i];
                if ((byte) sum != frame[end - 1]) return null;
                // A non-numeric firmware throws here, and the catch turns the frame into null.
                int fw = Integer.parseInt(firmware);
                // E.g. model 3901 at firmware 19 uses 6-byte records, and at firmware 20 it uses
                // 7-byte records.
                size = hardwareModel.equals("3901") && fw < 20 || hardwareModel.equals("3A01") && fw < 7 ? 6 : 7;
                // Excludes the 2-byte serial and the checksum from the records.
                end -= 3;
            }
            // Only whole records are copied. E.g. a 24-byte mode 0 frame with 7-byte records has
            // end 21, giving records at 0, 7 and 14.
            for (int i = start; i + size <= end; i += size) l.add(BinaryUtil.CloneRange(frame, i, size));
            return l;
        } catch (Exception ex) {
            // A malformed frame, such as an empty one, gives null instead of throwing.
            return null;
        }
    }

    /**
     * The record selection, written to SyncMode: [mode][choice], choice 0 all records, 1..4 the last 1, 3, 7 or 30
     * days of the logger's clock, 5 a range, followed by its begin and end as uint32 UTC epoch seconds.
     */
    public void SetSyncDateTime(int syncMode, Date begin, Date end) {
        // Milliseconds are truncated to seconds, and the int cast keeps the low 32 bits, which
        // ByteBuffer writes big-endian; e.g. a Date of 90000 ms is written as 90.
        Add(Arrays.asList(new Op(SyncMode, ByteBuffer.allocate(10).put((byte) syncMode).put((byte) 5)
                .putInt((int) (begin.getTime() / 1000)).putInt((int) (end.getTime() / 1000)).array(), null)));
    }

    /**
     * Writes only [mode][preset], for choices other than a range; preset is cast to one byte as
     * given.
     */
    public void SetSyncDateTimeMode(int syncMode, int preset) {
        Add(Arrays.asList(new Op(SyncMode, new byte[]{(byte) syncMode, (byte) preset}, null)));
    }

    /** A new Device with the values of the map; what was not read stays -1000 or null. */
    public Device GetCofing(HashMap<String, byte[]> datas) {
        Device d = new Device();
        // A null map gives a Device holding only its defaults.
        if (datas == null) return d;
        for (Map.Entry<String, byte[]> e : datas.entrySet()) {
            try {
                byte[] v = e.getValue();
                ByteBuffer b = ByteBuffer.wrap(v);
                // valueOf throws for a key that is not a type name; the catch logs it and moves on
                // to the next entry.
                switch (CharacteristicType.valueOf(e.getKey())) {
                    // E.g. bytes 13 18 04 38 give "13180438".
                    case SN: d.SN = String.format("%08X", b.getInt()); break;
                    case Name: d.Name = new String(v, UTF8); break;
                    case Notes: d.Notes = new String(v, UTF8); break;
                    case Description: d.Description = new String(v, UTF8); break;
                    // Masked to read as unsigned, so bytes FF FF give 65535.
                    case Interval: d.Interval = b.getShort() & 0xFFFF; break;
                    // Signed, so byte FF gives -1.
                    case TransmitPower: d.TransmitPower = b.get(); break;
                    case SaveInterval: d.SaveInterval = b.getShort() & 0xFFFF; break;
                    case SaveInterval2: d.SaveInterval2 = b.getShort() & 0xFFFF; break;
                    case SavaCount: d.SavaCount = StringConvertUtil.byteToUint16(v); break;
                    case SamplingInterval: d.SamplingInterval = b.getInt(); break;
                    case IsSaveOverwrite: d.IsSaveOverwrite = b.get() != 0; break;
                    case TripStatus: d.TripStatus = b.get(); break;
                    case Shutdown: d.Shutdown = b.get(); break;
                    case Alarm: {
                        // The low limit comes first, then the high limit, each in signed whole
                        // degrees.
                        byte lt = b.get(), ht = b.get();
                        d.LT = lt;
                        d.HT = ht;
                        break;
                    }
                    case UTCTime: {
                        // Converts unsigned seconds to milliseconds, then subtracts the default
                        // zone's offset at that instant, so the Date's local fields show the UTC
                        // time.
                        long ms = (b.getInt() & 0xFFFFFFFFL) * 1000;
                        d.UTCTime = new Date(ms - TimeZone.getDefault().getOffset(ms));
                        break;
                    }
                    case LDO: {
                        // Byte 0 is the signed power and byte 1 the unsigned voltage; e.g. 01 21
                        // 00 FA gives power 1, 3.3 V and 25.0 degC.
                        int power = b.get(), voltage = b.get() & 0xFF;
                        d.LDOTemp = b.getShort() / 10.0;
                        d.LDOPower = power;
                        d.LDOVoltage = voltage / 10.0;
                        break;
                    }
                    default: break;
                }
            } catch (Exception ex) {
                // A short or malformed value leaves only that field at its default, and the other
                // entries still parse.
                Log.e("ConfigService", "GetCofing " + e.getKey() + ": " + ex);
            }
        }
        return d;
    }

    /** The characteristics of a model family at a firmware, by the firmware gates the pages use. */
    private static List<CharacteristicType> Types(int family, String firmware) {
        // A firmware that cannot be parsed counts as 0, which is below every threshold in the
        // arrays below.
        int fw = 0;
        try {
            fw = Integer.parseInt(firmware);
        } catch (Exception ex) {
        }
        // A mutable copy, because the steps below and Write add to it.
        List<CharacteristicType> l = new ArrayList<>(Arrays.asList(SN, Interval, TransmitPower, SamplingInterval));
        // BT04 gets the save settings only above firmware 10; every other family always gets them.
        if (family != BT04 || fw > 10) {
            l.addAll(Arrays.asList(SaveInterval, SaveInterval2, IsSaveOverwrite, SavaCount, Alarm));
            // Only BT04 and BT04B get TripStatus.
            if (family <= BT04B) l.add(TripStatus);
        }
        // Thresholds are indexed by family; e.g. BT05 at firmware 5 gets the texts, while BT05B
        // needs firmware 13.
        if (fw >= new int[]{17, 26, 5, 13, 5}[family]) l.addAll(Arrays.asList(Name, Notes, Description));
        // E.g. BT04 at firmware 19 gets no UTCTime, and at firmware 20 it does.
        if (fw >= new int[]{20, 26, 7, 13, 7}[family]) l.add(UTCTime);
        if (family >= BT05) l.add(LDO);
        if (family == BT05_Onsolution) l.add(Shutdown);
        // E.g. BT05 at firmware 7 gets the four base types, the five save types, the three texts,
        // UTCTime and LDO, 14 in all.
        return l;
    }

    /** Writes the token (a new one once the right one was given) and every field not at its sentinel. */
    private void Write(int family, Device device) {
        List<CharacteristicType> l = Types(family, device.Firmware);
        // Token goes first, so it runs before any field. If the Device's Token is not 6 digits,
        // Encode gives null, Run drops that op, and the fields are written without a token.
        l.add(0, Token);
        Run(new Batch(false), l, device);
    }

    /** A field's value as written, or null for a read-only field or one at its "not set" sentinel. */
    private static byte[] Encode(CharacteristicType t, Device d) {
        switch (t) {
            case Token: return TokenBytes(d.Token);
            case Name: return Text(d.Name);
            case Notes: return Text(d.Notes);
            case Description: return Text(d.Description);
            // Interval treats any negative value as unset; the other numbers are unset only at
            // exactly -1000.
            case Interval: return d.Interval < 0 ? null : Number(d.Interval, 2);
            case TransmitPower: return d.TransmitPower == -1000 ? null : Number(d.TransmitPower, 1);
            case SaveInterval: return d.SaveInterval == -1000 ? null : Number(d.SaveInterval, 2);
            case SaveInterval2: return d.SaveInterval2 == -1000 ? null : Number(d.SaveInterval2, 2);
            case SamplingInterval: return d.SamplingInterval == -1000 ? null : Number(d.SamplingInterval, 4);
            // The 0/1 fields have no sentinel, so they are written whenever Types lists them and
            // the service has them.
            case IsSaveOverwrite: return Number(d.IsSaveOverwrite ? 1 : 0, 1);
            case TripStatus: return Number(d.TripStatus, 1);
            case Shutdown: return Number(d.Shutdown, 1);
            // Limits are rounded to whole degrees and cast to one signed byte; e.g. -20.4 and 60.6
            // give EC and 3D.
            case Alarm: return d.LT == -1000 || d.HT == -1000 ? null : new byte[]{(byte) Math.round(d.LT), (byte) Math.round(d.HT)};
            // Power, then the voltage in tenths; e.g. power 1 at 3.3 V gives 01 21. The
            // temperature part is never written.
            case LDO: return d.LDOVoltage == -1000 ? null : new byte[]{(byte) d.LDOPower, (byte) Math.round(d.LDOVoltage * 10)};
            // SN, SavaCount and UTCTime land here, so Run drops them from a write.
            default: return null;
        }
    }

    /**
     * Big-endian, keeping the low size bytes; e.g. 300 in 2 bytes is 01 2C, and -5 in 1 byte is
     * FB.
     */
    private static byte[] Number(long v, int size) {
        byte[] b = new byte[size];
        for (int i = size - 1; i >= 0; i--, v >>= 8) b[i] = (byte) v;
        return b;
    }

    /**
     * Null or empty text is not written, so a text field cannot be cleared through a Device.
     */
    private static byte[] Text(String s) {
        return s == null || s.isEmpty() ? null : s.getBytes(UTF8);
    }

    static byte[] TokenBytes(String token) {
        if (token == null || !token.matches("\\d{6}")) return null;
        byte[] b = new byte[6];
        // Stores the digit value, not the character code, so '7' becomes 7.
        for (int i = 0; i < 6; i++) b[i] = (byte) (token.charAt(i) - '0');
        return b;
    }

    /**
     * Null before discovery, or when the service lacks the type; callers skip or fail the op on
     * null.
     */
    private BluetoothGattCharacteristic Find(CharacteristicType t) {
        return _Service == null ? null : _Service.getCharacteristic(_Handle.GetCharacteristicUUID(t));
    }

    /** Queues a read (device null) or write of the types the logger has; an empty batch ends at once. */
    private void Run(Batch b, List<CharacteristicType> types, Device device) {
        List<Op> ops = new ArrayList<>();
        for (CharacteristicType t : types) {
            byte[] v = device == null ? null : Encode(t, device);
            // Reads keep every type the service has; writes also drop the fields that Encode
            // leaves null.
            if (Find(t) != null && (device == null || v != null)) ops.add(new Op(t, v, b));
        }
        // Set before any op is queued, because an op can finish inside Add and decrement it.
        b.Left = ops.size();
        if (ops.isEmpty()) {
            // With no ops the batch ends at once. It succeeds if services were found, so a write
            // with nothing to write succeeds and a read returns an empty map. Before discovery it
            // fails, and a disposed session reports nothing.
            if (!_IsDisposed) End(b, _Service != null);
        }
        else Add(ops);
    }

    /**
     * Queues under the lock and then tries to start; ops added after Dispose are dropped without
     * any callback.
     */
    private void Add(List<Op> ops) {
        synchronized (this) {
            if (_IsDisposed) return;
            _Queue.addAll(ops);
        }
        // Called outside the lock, because starting an op can lead straight into Finish and then
        // Next.
        Next();
    }

    /** Starts the next operation unless one is running; one that cannot start fails. */
    private void Next() {
        Op op;
        synchronized (this) {
            // Only one GATT operation runs at a time; an op queued while another runs is started
            // later from Finish.
            if (_IsDisposed || _Current != null || _Queue.isEmpty()) return;
            // Marked current before it starts, so a callback that arrives inside the read or write
            // call still matches it in Done.
            op = _Current = _Queue.poll();
        }
        boolean started = false;
        try {
            BluetoothGattCharacteristic c = Find(op.Type);
            if (c != null && op.Value == null) started = _Gatt.readCharacteristic(c);
            else if (c != null) {
                c.setValue(op.Value);
                started = _Gatt.writeCharacteristic(c);
            }
        } catch (Exception ex) {
            Log.e("ConfigService", ex.toString());
        }
        // A started op finishes through the GATT callback and Done.
        if (started) return;
        synchronized (this) {
            // If Dispose has already cleared the op, it is not reported.
            if (_Current != op) return;
            _Current = null;
        }
        // An op that could not start, either because it has no characteristic or because the read
        // or write call returned false, is reported as failed.
        Finish(op, null, false);
    }

    private void Done(BluetoothGattCharacteristic c, byte[] value, boolean ok) {
        Op op;
        synchronized (this) {
            op = _Current;
            // Drops callbacks that come after Dispose, while no op is running, or for a
            // characteristic other than the running op's.
            if (_IsDisposed || op == null || !c.getUuid().equals(_Handle.GetCharacteristicUUID(op.Type))) return;
            _Current = null;
        }
        Finish(op, value, ok);
    }

    /** Reports one operation; a failure ends its batch. */
    private void Finish(Op op, byte[] value, boolean ok) {
        UUID uuid = _Handle.GetCharacteristicUUID(op.Type);
        // Writes report success or failure; reads report only successes, and a failed read shows
        // up only in the batch result.
        if (op.Value != null) _CallBack.OnWriteCallBack(uuid, ok);
        else if (ok) _CallBack.OnReadCallBack(uuid, value);
        Batch b = op.Batch;
        boolean end = false;
        synchronized (this) {
            if (b != null && !_IsDisposed) {
                if (ok && op.Value == null) b.Datas.put(op.Type.name(), value);
                // A failure ends the batch at once without a decrement. E.g. for three reads, Left
                // goes from 3 to 2, 1, then 0 on the third success, which ends the batch.
                end = !ok || --b.Left == 0;
                // Removes the failed batch's queued ops so the batch reports only once; other
                // batches and single ops stay queued.
                if (!ok) for (Iterator<Op> i = _Queue.iterator(); i.hasNext(); ) if (i.next().Batch == b) i.remove();
            }
        }
        // Runs outside the lock and before Next, so the batch result arrives before the next op
        // starts.
        if (end) End(b, ok);
        // Continues the queue whether or not the batch ended.
        Next();
    }

    /**
     * A failed read batch still passes on the values read so far.
     */
    private void End(Batch b, boolean ok) {
        if (b.IsRead) _CallBack.OnReadConfigCallBack(ok, b.Datas);
        else _CallBack.OnWriteConfigCallBack(ok);
    }

    /**
     * Feeds connection, discovery, read, write and notify events into the session; each handler
     * drops events once the session is disposed.
     */
    private final BluetoothGattCallback _GattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (_IsDisposed) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // Takes the gatt from the callback in case connectGatt has not returned yet.
                _Gatt = gatt;
                IsConnected = true;
                _Handler.removeCallbacks(_Timeout);
                _CallBack.OnConnected();
                // Connection priority needs API 21, so the call is skipped on older releases.
                if (Build.VERSION.SDK_INT >= 21) gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                try {
                    // A bonded device may send Service Changed right after connecting: wait before discovery.
                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) Thread.sleep(1600);
                } catch (Exception ex) {
                }
                // Dispose may have run during the wait.
                if (!_IsDisposed) gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before Dispose clears it, so OnDisConnected is sent only for a session that
                // had connected; a failed first connect ends with no callback.
                boolean wasConnected = IsConnected;
                // The session is then permanently disposed, so reconnecting needs a new
                // ConfigService.
                Dispose();
                if (wasConnected) _CallBack.OnDisConnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (_IsDisposed) return;
            // Null when the logger's service is absent; after that every op fails and every batch
            // ends with false.
            _Service = gatt.getService(CharacteristicHandle.ServiceUUID);
            List<BLEGattService> list = new ArrayList<>();
            for (BluetoothGattService s : gatt.getServices()) list.add(new BLEGattService(s));
            // Lists every service the gatt reports, not only the logger's.
            _CallBack.OnServicesed(list);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // A failed read still reaches Done and fails its batch.
            Done(c, c.getValue(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            Done(c, null, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Only Sync notifications are passed on; notifications of other characteristics are
            // dropped.
            if (!_IsDisposed && c.getUuid().equals(_Handle.GetCharacteristicUUID(Sync)))
                _CallBack.OnReceiveCallBack(c.getUuid(), c.getValue());
        }
    };
}

package com.OBVANIA.Bluetooth.Temperature;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.OBVANIA.Bluetooth.AppConfig;
import com.OBVANIA.Bluetooth.Temperature.Listener.IOTAService;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicHandle;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicType;
import com.OBVANIA.Bluetooth.Temperature.Model.FileUpdate;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

import static com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicType.*;

/**
 * A firmware update over GATT. This SDK defines the transfer, in the logger's service 27763b10-...:
 *   OTAControl (27763b25) write: 01 + the file's 8-byte header (model, version, image length) starts an update;
 *     the logger fails the write for an image of another model. 02 + CRC-32 of the image (4 bytes, big-endian)
 *     ends it; the logger fails the write unless it got exactly the image length with that CRC, else the image
 *     becomes its firmware (its adverts then show the image's version).
 *   OTAData (27763b26) write: the image in order, 20 bytes a write, each after the last one's answer.
 * Like every write but the token's, these need the right token first on the link.
 * Start runs: connect (step 1), token (2), start (3), data (3..9), end check (10), restart (13), OnComplete(true).
 * OnError: 1 the logger has no OTA characteristics, 2 the token is refused, 3 the image is refused. No link within
 * AppConfig.ConnectTimeout, a lost link, a failed data write or a failed end check is OnComplete(false); Start
 * may then run again. Dispose ends a run with no further callbacks.
 */
public class OTAService {
    /**
     * Bytes per OTAData write; only the last chunk of an image can be shorter.
     */
    private static final int ChunkSize = 20;

    private final Context _Context;
    private final BluetoothAdapter _Adapter;
    private final String _MacAddress, _Token;
    private final IOTAService _Listener;
    private final CharacteristicHandle _Handle = new CharacteristicHandle();
    private final Handler _Handler = new Handler(Looper.getMainLooper());
    private FileUpdate _File;
    private BluetoothGatt _Gatt;
    private boolean _IsRunning, _IsConnected;
    /**
     * _Step is the step last reported, which lets Written tell the answer to the start write (3)
     * from the end check's (10). _Sent counts image bytes already acknowledged, and _Chunk is the
     * size of the data write in flight.
     */
    private int _Step, _Sent, _Chunk;
    private long _Begin;

    /**
     * Fires only for a run still waiting for its link. Once connected, or on Close, it is removed.
     */
    private final Runnable _Timeout = new Runnable() {
        public void run() {
            if (_IsRunning && !_IsConnected) End(false);
        }
    };

    public OTAService(Context context, BluetoothAdapter adapter, String macAddress, String token, IOTAService listener) {
        _Context = context;
        _Adapter = adapter;
        _MacAddress = macAddress;
        _Token = token;
        _Listener = listener;
    }

    public void InFileUpdate(FileUpdate file) {
        _File = file;
    }

    /** Connects and runs the whole update; again after a failed run, from the start. */
    public void Start() {
        // Closes any earlier link and cancels its timeout, so each run starts with no stale state.
        Dispose();
        _IsRunning = true;
        _IsConnected = false;
        _Sent = 0;
        Progress(2, 1);
        _Handler.postDelayed(_Timeout, AppConfig.ConnectTimeout);
        try {
            BluetoothGatt gatt = _Adapter.getRemoteDevice(_MacAddress).connectGatt(_Context, false, _GattCallback);
            // The connect callback may already have set _Gatt, so it is only filled when still
            // empty.
            if (_Gatt == null) _Gatt = gatt;
        } catch (Exception ex) {
            Log.e("OTAService", ex.toString());
            // A malformed address or a connect that throws ends the run as a failed one.
            End(false);
        }
    }

    public void Dispose() {
        _IsRunning = false;
        Close();
    }

    /**
     * _Gatt is cleared before the disconnect, so the callbacks check against null from then on and
     * ignore late events from this link.
     */
    private void Close() {
        _Handler.removeCallbacks(_Timeout);
        BluetoothGatt g = _Gatt;
        _Gatt = null;
        try {
            if (g != null) {
                g.disconnect();
                g.close();
            }
        } catch (Exception ex) {
            Log.e("OTAService", ex.toString());
        }
    }

    /**
     * Only the first outcome of a run reaches the listener. Dispose runs first, so the listener
     * may call Start again from inside OnComplete.
     */
    private void End(boolean ok) {
        if (!_IsRunning) return;
        Dispose();
        _Listener.OnComplete(ok);
    }

    /**
     * Same rule as End: one outcome per run, and the state is cleared before the callback.
     */
    private void Error(int code) {
        if (!_IsRunning) return;
        Dispose();
        _Listener.OnError(code);
    }

    private void Progress(int percent, int step) {
        _Step = step;
        _Listener.OnProgress(percent, step);
    }

    /** Writes a value; one that cannot start is answered as a failed write. */
    private void Write(CharacteristicType t, byte[] v) {
        boolean started = false;
        try {
            BluetoothGattCharacteristic c = _Gatt.getService(CharacteristicHandle.ServiceUUID).getCharacteristic(_Handle.GetCharacteristicUUID(t));
            c.setValue(v);
            started = _Gatt.writeCharacteristic(c);
        } catch (Exception ex) {
            Log.e("OTAService", ex.toString());
        }
        if (!started) Written(t, false);
    }

    /** Writes the next chunk of the image, or the end check once all is written. */
    private void SendNext() {
        byte[] image = _File.getData();
        // The file is an 8-byte header followed by the image, and only the image is sent. For
        // example, a 1,008-byte file sends 1,000 bytes.
        int length = image.length - 8;
        if (_Sent == length) {
            CRC32 crc = new CRC32();
            // The CRC covers the image only, not the header.
            crc.update(image, 8, length);
            Progress(97, 10);
            // ByteBuffer writes big-endian, and the cast keeps the low 32 bits of the CRC.
            Write(OTAControl, ByteBuffer.allocate(5).put((byte) 2).putInt((int) crc.getValue()).array());
            return;
        }
        // A 1,010-byte image goes as 50 writes of 20 bytes and then one of 10.
        _Chunk = Math.min(ChunkSize, length - _Sent);
        Write(OTAData, Arrays.copyOfRange(image, 8 + _Sent, 8 + _Sent + _Chunk));
    }

    /** The next step after each write's answer. */
    private void Written(CharacteristicType t, boolean ok) {
        if (!_IsRunning) return;
        if (t == Token) {
            if (!ok) Error(2);
            else {
                Progress(5, 3);
                // The start command carries the file's 8-byte header unchanged.
                Write(OTAControl, ByteBuffer.allocate(9).put((byte) 1).put(_File.getData(), 0, 8).array());
            }
        } else if (t == OTAControl && _Step == 3) {
            if (!ok) Error(3);
            else {
                _Begin = SystemClock.elapsedRealtime();
                SendNext();
            }
        } else if (t == OTAData) {
            if (!ok) End(false);
            else {
                int length = _File.getData().length - 8;
                // Advances only after a successful answer, so _Sent never counts bytes the logger
                // refused.
                _Sent += _Chunk;
                long ms = SystemClock.elapsedRealtime() - _Begin;
                // Bytes per millisecond. It is skipped at 0 ms to avoid a division by zero.
                if (ms > 0) _Listener.OnWriteSpeed(_Sent / (double) ms);
                _Listener.OnWriteProgress(_Sent, length);
                // Integer math: at 500 of 1,000 bytes this is 50% and step 6, and the last chunk
                // gives 95% and step 9.
                Progress(5 + 90 * _Sent / length, 3 + 6 * _Sent / length);
                SendNext();
            }
        } else if (t == OTAControl && _Step == 10) {
            // 100% and step 13 are reported only for an accepted image.
            if (ok) Progress(100, 13);
            End(ok);
        }
    }

    private final BluetoothGattCallback _GattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Ignores events after the run ended and events from a link other than the current
            // one. A drop at any stage fails the run.
            if (!_IsRunning || (_Gatt != null && gatt != _Gatt)) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                _Gatt = gatt;
                _IsConnected = true;
                _Handler.removeCallbacks(_Timeout);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) End(false);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!_IsRunning || gatt != _Gatt) return;
            boolean has = gatt.getService(CharacteristicHandle.ServiceUUID) != null;
            // All three characteristics must exist before anything is written.
            for (CharacteristicType t : new CharacteristicType[]{Token, OTAControl, OTAData})
                has = has && gatt.getService(CharacteristicHandle.ServiceUUID).getCharacteristic(_Handle.GetCharacteristicUUID(t)) != null;
            if (!has) {
                Error(1);
                return;
            }
            Progress(4, 2);
            // A token that TokenBytes cannot encode (null) is reported like a refused token.
            byte[] token = ConfigService.TokenBytes(_Token);
            if (token == null) Error(2);
            else Write(Token, token);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Writes are matched to their step by characteristic UUID.
            if (gatt != _Gatt) return;
            for (CharacteristicType t : new CharacteristicType[]{Token, OTAControl, OTAData})
                if (c.getUuid().equals(_Handle.GetCharacteristicUUID(t))) Written(t, status == BluetoothGatt.GATT_SUCCESS);
        }
    };
}

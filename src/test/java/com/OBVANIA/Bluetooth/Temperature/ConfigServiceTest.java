package com.OBVANIA.Bluetooth.Temperature;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.OBVANIA.Bluetooth.BLEGattService;
import com.OBVANIA.Bluetooth.IConfigCallBack;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicHandle;
import com.OBVANIA.Bluetooth.Temperature.Model.CharacteristicType;
import com.OBVANIA.Bluetooth.Temperature.Model.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ConfigService against Robolectric's own GATT, which answers synchronously inside each call. */
@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {
    private final StringBuilder Calls = new StringBuilder();
    private HashMap<String, byte[]> Datas;
    private ConfigService Service;
    private BluetoothGatt Gatt;

    private static String Name(UUID u) {
        for (CharacteristicType t : CharacteristicType.values())
            if (new CharacteristicHandle().GetCharacteristicUUID(t).equals(u)) return t.name();
        return "?";
    }

    private final IConfigCallBack Cb = new IConfigCallBack() {
        public void OnConnected() { Calls.append("connected "); }
        public void OnDisConnected() { Calls.append("disconnected "); }
        public void OnServicesed(List<BLEGattService> s) { Calls.append("services:").append(s.size()).append(' '); }
        public void OnReceiveCallBack(UUID uuid, byte[] data) { }
        public void OnReadCallBack(UUID uuid, byte[] data) { }
        public void OnReadConfigCallBack(boolean ok, HashMap<String, byte[]> d) { Datas = d; Calls.append("read:").append(ok).append(' '); }
        public void OnWriteConfigCallBack(boolean ok) { Calls.append("written:").append(ok).append(' '); }
        public void OnWriteCallBack(UUID uuid, boolean ok) { Calls.append(Name(uuid)).append(':').append(ok).append(' '); }
    };

    /** A logger with only some characteristics: SN, Interval, SaveInterval2 (a value too short), Alarm, Notes, Token. */
    @Before
    public void setUp() {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(true);
        BluetoothDevice dev = a.getRemoteDevice("C0:00:00:00:00:09");
        shadowOf(dev).setGattConnectionInterceptor(g -> {
            BluetoothGattService s = new BluetoothGattService(CharacteristicHandle.ServiceUUID, 0);
            Add(s, CharacteristicType.SN, 0x13, 0x18, 0x04, 0x38);
            Add(s, CharacteristicType.Interval, 0x07, 0xD0);
            Add(s, CharacteristicType.SaveInterval2, 0x3C);
            Add(s, CharacteristicType.Alarm, 0xFB, 0x09);
            Add(s, CharacteristicType.Notes, 'N');
            Add(s, CharacteristicType.Token, 0);
            shadowOf(g).addDiscoverableService(s);
        });
        Service = new ConfigService(a, RuntimeEnvironment.getApplication(), dev.getAddress(), 30000, Cb);
        Gatt = shadowOf(dev).getBluetoothGatts().get(0);
        shadowOf(Gatt).notifyConnection(dev.getAddress());
    }

    private static void Add(BluetoothGattService s, CharacteristicType t, int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(new CharacteristicHandle().GetCharacteristicUUID(t), 0x0A, 0);
        c.setValue(b);
        s.addCharacteristic(c);
    }

    @Test
    public void readsWhatTheLoggerHasOnceAndLeavesTheRestAtSentinels() {
        Service.ReadConfig_BT05("15");
        assertEquals("connected services:1 read:true ", Calls.toString());
        assertEquals(5, Datas.size());
        Device d = Service.GetCofing(Datas);
        assertEquals("13180438", d.SN);
        assertEquals(2000, d.Interval);
        assertEquals(-5, d.LT, 0);
        assertEquals(9, d.HT, 0);
        assertEquals("N", d.Notes);
        assertEquals(-1000, d.SaveInterval2);
        assertEquals(-1000, d.SavaCount);
        assertNull(d.Name);
        assertNull(d.UTCTime);
        assertEquals(-1000, Service.GetCofing(new HashMap<>()).TransmitPower);
    }

    @Test
    public void writeSkipsSentinelsAndReadOnlyFieldsAndStopsAtAFailure() {
        Device d = new Device();
        d.Firmware = "15";
        d.SN = "13180438";
        d.Interval = -1;
        d.HT = 30;
        d.Notes = "New";
        d.Token = "";
        Service.WriteConfig_BT05(d);
        assertEquals("connected services:1 Notes:true written:true ", Calls.toString());

        Calls.setLength(0);
        Service.CheckToken("12a456");
        assertEquals("Token:false ", Calls.toString());
        assertEquals("New", new String(shadowOf(Gatt).getLatestWrittenBytes()));

        Calls.setLength(0);
        d.Token = "123456";
        d.Interval = 5000;
        shadowOf(Gatt).setWriteCharacteristicResult(1);
        Service.WriteConfig_BT05(d);
        assertEquals("Token:false written:false ", Calls.toString());

        Service.Dispose();
        Service.ReadConfig_BT05("15");
        shadowOf(Gatt).notifyDisconnection("C0:00:00:00:00:09");
        assertEquals("Token:false written:false ", Calls.toString());
        assertTrue(!Service.IsConnected);
    }
}

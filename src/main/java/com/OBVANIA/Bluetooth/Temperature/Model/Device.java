package com.OBVANIA.Bluetooth.Temperature.Model;

import com.OBVANIA.Bluetooth.BLE;
import com.OBVANIA.Bluetooth.Utils.BinaryUtil;
import com.OBVANIA.Bluetooth.Utils.StringConvertUtil;
import com.OBVANIA.Bluetooth.Utils.StringUtil;

import java.util.Date;

public class Device {
    public String SN = null;
    public String HardwareModel = null;
    public String Firmware = null;
    public String Name = null;
    public String MacAddress = null;
    public int RSSI = -1000;
    public Date LastScanTime = null;
    public double Temperature = -1000;
    public double Humidity = -1000;
    public int Battery = -1000;
    public String AlarmType = "00";
    public int Interval = -1000;
    public int TransmitPower = -1000;
    public int MeasuredPower = -1000;
    public int SamplingInterval = -1000;
    public int SaveInterval = -1000;
    public int SaveInterval2 = -1000;
    public boolean IsSaveOverwrite = false;
    public int SavaCount = -1000;
    public double LT = -1000;
    public double HT = -1000;
    public int TripStatus = 0;
    public Date UTCTime = null;
    public double LDOVoltage = -1000;
    public double LDOTemp = -1000;
    public int LDOPower = 0;
    public int Shutdown = 0;
    public String Token = null;
    public String Notes = null;
    public String Description = null;

    public Device() {
    }

    /**
     * Advertisement layout (this SDK's own definition): a legacy advertisement of AD structures
     * [length][type][data]. A logger sends
     *   02 01 06                          flags
     *   10 FF FF FF + 13 bytes            manufacturer data, company id FFFF, then
     *     0-1  hardware model, shown as 4 upper-case hex digits (3A 01 = "3A01")
     *     2    firmware, unsigned, shown as 2 or more decimal digits ("09")
     *     3-6  SN, shown as 8 upper-case hex digits (13 18 04 38 = "13180438")
     *     7    battery, percent
     *     8-9  temperature, signed 16-bit big-endian, 0.1 degC; 80 00 = no value
     *     10-11 humidity, signed 16-bit big-endian, 0.1 %RH; 80 00 = no sensor
     *     12   alarm flags, shown as 2 upper-case hex digits (bit 6 temperature alarm)
     *   nn 09 + name                      complete local name, UTF-8, optional
     * Any other advertisement is not a logger's: false, and SN stays null.
     */
    public boolean fromScanData(BLE ble) {
        try {
            byte[] b = ble.ScanRecord, m = null;
            String name = null;
            for (int i = 0; i + 1 < b.length && b[i] != 0; i += (b[i] & 0xFF) + 1) {
                int len = b[i] & 0xFF, type = b[i + 1] & 0xFF;
                if (type == 0x09) name = new String(BinaryUtil.CloneRange(b, i + 2, len - 1), "UTF-8");
                if (type == 0xFF && len == 16 && b[i + 2] == (byte) 0xFF && b[i + 3] == (byte) 0xFF)
                    m = BinaryUtil.CloneRange(b, i + 4, 13);
            }
            if (m == null) return false;
            int t = (short) StringConvertUtil.byteToUint16(BinaryUtil.CloneRange(m, 8, 2));
            int h = (short) StringConvertUtil.byteToUint16(BinaryUtil.CloneRange(m, 10, 2));
            HardwareModel = StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(m, 0, 2)).toUpperCase();
            Firmware = StringUtil.PadLeft("" + (m[2] & 0xFF), 2);
            SN = StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(m, 3, 4)).toUpperCase();
            Battery = m[7] & 0xFF;
            Temperature = t == Short.MIN_VALUE ? -1000 : t / 10.0;
            Humidity = h == Short.MIN_VALUE ? -1000 : h / 10.0;
            AlarmType = StringConvertUtil.bytesToHexString(new byte[]{m[12]}).toUpperCase();
            Name = name;
            MacAddress = ble.Device.getAddress();
            RSSI = ble.RSSI;
            LastScanTime = ble.ScanTime;
            return true;
        } catch (Exception ex) {
            SN = null;
            return false;
        }
    }
}

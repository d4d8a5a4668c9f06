package com.OBVANIA.Bluetooth.Temperature.Model;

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
}

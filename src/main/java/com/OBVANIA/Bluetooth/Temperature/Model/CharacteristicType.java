package com.OBVANIA.Bluetooth.Temperature.Model;

/**
 * The logger's characteristics, each 27763bNN-999c-4d6a-9fc4-c7272be10900 with NN = Code in hex, in service
 * 27763b10-... Token, SaveInterval, SavaCount, Alarm and Sync are the logger's own (as MultiSyncService uses
 * them); the others are this SDK's definition. Values, all multi-byte numbers big-endian:
 *   SN            read, 4 bytes, shown as 8 upper-case hex digits
 *   Name, Notes, Description  read/write, UTF-8 text (up to 7, 20, 20 bytes)
 *   Token         write, 6 bytes, one per digit; a wrong token fails the write, a write after the right one
 *                 sets a new token
 *   Interval      read/write, uint16, advertising interval in ms
 *   TransmitPower read/write, int8, dBm
 *   SaveInterval, SaveInterval2  read/write, uint16, s
 *   SavaCount     read, uint16, stored records
 *   Alarm         read/write, int8 low limit, int8 high limit, whole degC
 *   SamplingInterval  read/write, uint32, s
 *   IsSaveOverwrite, TripStatus, Shutdown  read/write, 1 byte 0/1
 *   UTCTime       read, uint32, the logger's clock in UTC epoch seconds
 *   LDO           read: power 0/1, voltage uint8 in 0.1 V, temperature int16 in 0.1 degC; write: power, voltage
 *   Sync          notify, stored records; SyncMode write, the record selection
 *   Light         write, 1 byte 01: the LED blinks
 *   OTAControl, OTAData  write, a firmware update (see OTAService)
 */
public enum CharacteristicType {
    /**
     * Codes must stay unique, and 0x10 is taken by the service UUID. Constant names are the map
     * keys in ConfigService and GetCofing, so renaming one changes the keys callers see.
     */
    SN(0x11), Name(0x12), Token(0x13), Interval(0x14), TransmitPower(0x15), SaveInterval(0x16),
    SaveInterval2(0x17), SavaCount(0x18), Alarm(0x19), SamplingInterval(0x1A), IsSaveOverwrite(0x1B),
    TripStatus(0x1C), UTCTime(0x1D), LDO(0x1E), Notes(0x1F), Description(0x20), Sync(0x21), SyncMode(0x22),
    Shutdown(0x23), Light(0x24), OTAControl(0x25), OTAData(0x26);

    /**
     * It is formatted as two hex digits, so it must stay within 0x00-0xFF.
     */
    public final int Code;

    CharacteristicType(int code) {
        Code = code;
    }
}

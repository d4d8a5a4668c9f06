/*
 * Conversions between hex text, binary text and bytes, plus joining byte arrays and reading a
 * big-endian 16-bit value.
 */
package com.OBVANIA.Bluetooth.Utils;

public class StringConvertUtil {

    /** Lower-case hex, 2 digits per byte. */
    public static String bytesToHexString(byte[] b) {
        if (b == null) return "";
        StringBuilder sb = new StringBuilder();
        // The mask turns the byte into 0..255 before formatting, so -1 prints as "ff", not
        // "ffffffff".
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    public static String hexString2binaryString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i++)
            sb.append(StringUtil.PadLeft(Integer.toBinaryString(Character.digit(hex.charAt(i), 16)), 4));
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        // Two characters per byte; integer division drops an odd last character, e.g. "0aff" gives
        // {0x0a, (byte) 0xff}.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    public static byte[] uint8ToByte(int v) {
        return new byte[]{(byte) v};
    }

    public static byte[] byteMergerMultiple(byte[]... parts) {
        int n = 0;
        // Sum the lengths first to size the result, then copy each part in argument order.
        for (byte[] p : parts) n += p.length;
        byte[] b = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, b, n, p.length);
            n += p.length;
        }
        return b;
    }

    /** Unsigned 16-bit, big-endian, from the first two bytes. */
    public static int byteToUint16(byte[] b) {
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }
}

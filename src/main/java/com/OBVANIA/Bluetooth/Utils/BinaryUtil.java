/*
 * Byte-array helpers: copy a slice into a new array, or join several arrays through
 * StringConvertUtil.
 */
package com.OBVANIA.Bluetooth.Utils;

public class BinaryUtil {

    public static byte[] CloneRange(byte[] src, int offset, int length) {
        byte[] b = new byte[length];
        System.arraycopy(src, offset, b, 0, length);
        return b;
    }

    public static byte[] MultipleMerge(byte[]... parts) {
        return StringConvertUtil.byteMergerMultiple(parts);
    }
}

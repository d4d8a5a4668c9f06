package com.OBVANIA.Bluetooth.Temperature.Model;

import com.OBVANIA.Bluetooth.Utils.BinaryUtil;
import com.OBVANIA.Bluetooth.Utils.StringConvertUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * A firmware file (.update), big-endian:
 * bytes 0-1 hardware model (0x3A01 is "3A01"), 2-3 firmware version (unsigned),
 * 4-7 image length n (more than 0), then the n bytes of the image; nothing after it.
 */
public class FileUpdate {
    private String Type;
    private String Version;
    private byte[] Data;

    /** Throws IllegalArgumentException when the file is missing or not in this format. */
    public FileUpdate(String path) {
        byte[] b;
        try {
            File file = new File(path);
            // A missing file has length 0. FileInputStream then throws, and the error becomes an
            // IllegalArgumentException.
            b = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int n = 0, r;
                while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot read " + path, ex);
        }
        // 9 bytes are the 8-byte header plus at least one image byte.
        if (b.length < 9)
            throw new IllegalArgumentException("Not a firmware file: " + path);
        // Parsed as unsigned 32-bit, so large values do not wrap negative.
        long length = Long.parseLong(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(b, 4, 4)), 16);
        // An exact match rejects both truncated files and trailing bytes. A 1000-byte image needs
        // a 1008-byte file with length 00 00 03 E8.
        if (length != b.length - 8)
            throw new IllegalArgumentException("Firmware image length " + length + " does not match the file: " + path);
        Type = StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(b, 0, 2)).toUpperCase();
        // Unsigned: 00 14 gives "20".
        Version = String.valueOf(StringConvertUtil.byteToUint16(BinaryUtil.CloneRange(b, 2, 2)));
        // The header is kept in Data; getData returns all of it.
        Data = b;
    }

    /** The whole file: the 8-byte header, then the image. */
    public byte[] getData() {
        return Data;
    }

    /** The hardware model the image is for, e.g. "3A01". */
    public String getType() {
        return Type;
    }

    /** The image's firmware version, a decimal integer. */
    public String getVersion() {
        return Version;
    }
}

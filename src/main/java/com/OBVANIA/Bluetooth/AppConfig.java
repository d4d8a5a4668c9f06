package com.OBVANIA.Bluetooth;

/**
 * Settings kept as mutable static fields. ConnectTimeout is in milliseconds and defaults to 30 s.
 */
public class AppConfig {
    /** Connection timeout in milliseconds. */
    public static int ConnectTimeout = 30000;
}

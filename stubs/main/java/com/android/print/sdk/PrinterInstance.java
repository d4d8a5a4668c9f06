// Stand-in for com.android.print.sdk.PrinterInstance, the vendor SDK of a Bluetooth receipt printer (a device; the jar
// is not served). The host sets which printers are there and where their paper goes:
// - PrinterInstance.On: the MAC addresses (upper case) of the printers switched on. openConnection() answers on the
//   caller's Handler msg.what 101 (connected) when the device's address is in it, else 102 (failed);
//   closeConnection() answers 103 (closed).
// - PrinterInstance.Output: a folder; what a connected printer prints is appended (UTF-8) to Output/<MAC>.txt.
package com.android.print.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class PrinterInstance {
    public static final Set<String> On = new HashSet<>();
    public static File Output = new File(System.getProperty("java.io.tmpdir"), "printer");

    private final String mac;
    private final Handler handler;
    private boolean connected;

    public PrinterInstance(Context context, BluetoothDevice device, Handler handler) {
        mac = device.getAddress().toUpperCase();
        this.handler = handler;
    }

    public void openConnection() {
        connected = On.contains(mac);
        handler.obtainMessage(connected ? 101 : 102).sendToTarget();
    }

    public void closeConnection() {
        connected = false;
        handler.obtainMessage(103).sendToTarget();
    }

    /** Resets the printer's settings; there are none to reset here. */
    public void init() {
    }

    public void printText(String text) {
        write(text);
    }

    /** Command 1 (PRINT_AND_WAKE_PAPER_BY_LINE) feeds value lines. */
    public void setPrinter(int command, int value) {
        if (command == 1) write("\n".repeat(value));
    }

    private void write(String s) {
        if (!connected) throw new IllegalStateException("printer " + mac + " not connected");
        Output.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(Output, mac + ".txt"), true)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

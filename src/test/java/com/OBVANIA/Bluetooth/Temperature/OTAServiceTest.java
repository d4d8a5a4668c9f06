/*
 * Loads and starts the loggers described under stubs/loggers, then runs OTAService against the
 * first address with a given token and update image. It records OnError and OnComplete as text.
 * The main looper is idled so that posted callbacks run before each check. Both runs end in
 * errors, and the logger's firmware stays unchanged.
 */
package com.OBVANIA.Bluetooth.Temperature;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.OBVANIA.Bluetooth.Temperature.Listener.IOTAService;
import com.OBVANIA.Bluetooth.Temperature.Model.FileUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.Logger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OTAServiceTest {
    private final StringBuilder Calls = new StringBuilder();

    /**
     * Clearing the log first means each check sees only its own run.
     */
    private void Run(String token, String file) {
        Calls.setLength(0);
        OTAService s = new OTAService(RuntimeEnvironment.getApplication(), BluetoothAdapter.getDefaultAdapter(), "C0:00:00:00:00:01", token, new IOTAService() {
            public void OnProgress(int percent, int step) { }
            public void OnError(int code) { Calls.append("error ").append(code); }
            public void OnComplete(boolean ok) { Calls.append("complete ").append(ok); }
            public void OnWriteSpeed(double kb) { }
            public void OnWriteProgress(int current, int total) { }
        });
        // The image has to be handed over before Start.
        s.InFileUpdate(new FileUpdate(file));
        s.Start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWrongTokenAndAnImageForAnotherModelAreErrors() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Logger.Load(new File("stubs/loggers"));
        Logger.StartAll();
        // Token "123456" is rejected, which gives error 2.
        Run("123456", "stubs/server/OTA/BT05.update");
        assertEquals("error 2", Calls.toString());
        // Token "000000" gets past that step, but the BT04 image, which FileUpdateTest reads as
        // type 3901, gives error 3.
        Run("000000", "stubs/server/OTA/BT04.update");
        assertEquals("error 3", Calls.toString());
        // The logger at index 1 still reports firmware 15, so neither run flashed anything.
        assertEquals(15, Logger.Loggers.get(1).Firmware);
    }
}

/*
 * Checks that FileUpdate reads the type and version of a real update image. It also checks that
 * FileUpdate throws IllegalArgumentException for a missing file, an 8-byte stub, and copies one
 * byte short or one byte long, so the file size has to match exactly.
 */
package com.OBVANIA.Bluetooth.Temperature.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingShortAndTruncatedFilesAreRefused() throws Exception {
        // The valid image supplies the bytes for every bad variant below.
        byte[] good = Files.readAllBytes(new File("stubs/server/OTA/BT04.update").toPath());
        FileUpdate f = new FileUpdate("stubs/server/OTA/BT04.update");
        assertEquals("3901", f.getType());
        assertEquals("25", f.getVersion());
        // Arrays.copyOf pads the last variant with a single zero byte.
        for (byte[] bad : new byte[][]{null, Arrays.copyOf(good, 8), Arrays.copyOf(good, good.length - 1), Arrays.copyOf(good, good.length + 1)}) {
            File file = new File(tmp.getRoot(), "x.update");
            // Deleting the file first means the null case finds no file, and each pass starts
            // without the previous one's bytes.
            file.delete();
            if (bad != null) Files.write(file.toPath(), bad);
            try {
                new FileUpdate(file.getPath());
                // The failure message names the case that was wrongly accepted.
                fail("accepted " + (bad == null ? "a missing file" : bad.length + " bytes"));
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}

/*
 * Checks that choosing 60 seconds in SysSettingConfigureActivity is saved and handed to the
 * Bluetooth library's AppConfig.ConnectTimeout. setUp deletes AppConfig.dat and reloads it, so the
 * page starts with the 30-second button checked.
 */
package tzone.btlogger.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class SysSettingConfigureActivityTest {
    @Before
    public void setUp() {
        new File(AppSession.TempFolderPath).mkdirs();
        new File(AppSession.TempFolderPath + "AppConfig.dat").delete();
        AppConfig.Load();
    }

    @Test
    public void sixtySecondsIsSavedAndReachesTheSdk() {
        SysSettingConfigureActivity a = Robolectric.setupActivity(SysSettingConfigureActivity.class);
        assertTrue(((RadioButton) a.findViewById(R.id.rbtnCT30)).isChecked());
        a.findViewById(R.id.rbtnCT60).performClick();
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lan_92), ShadowToast.getTextOfLatestToast());

        // Both timeouts are put back to 30000 before Load, so the 60000 checked below can only
        // come from the saved choice being loaded again. The timeout is in milliseconds, so 60
        // seconds is 60000.
        AppConfig.ConnectTimeout = 30000;
        com.OBVANIA.Bluetooth.AppConfig.ConnectTimeout = 30000;
        AppConfig.Load();
        a = Robolectric.setupActivity(SysSettingConfigureActivity.class);
        assertTrue(((RadioButton) a.findViewById(R.id.rbtnCT60)).isChecked());
        assertEquals(60000, com.OBVANIA.Bluetooth.AppConfig.ConnectTimeout);
    }
}

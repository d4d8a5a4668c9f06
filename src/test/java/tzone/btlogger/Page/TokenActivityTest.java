/*
 * Checks that turning the token prompt off in TokenActivity survives a reload of the app config.
 * It starts from a deleted AppConfig.dat, where enable is checked. After disable and submit, both
 * AppConfig.IsShowToken and a new page must show the off state.
 */
package tzone.btlogger.Page;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class TokenActivityTest {
    @Test
    public void tokenPromptOffIsKeptAcrossARestart() {
        new File(AppSession.TempFolderPath).mkdirs();
        new File(AppSession.TempFolderPath + "AppConfig.dat").delete();
        AppConfig.Load();
        TokenActivity a = Robolectric.setupActivity(TokenActivity.class);
        assertTrue(((RadioButton) a.findViewById(R.id.rbtnEnable)).isChecked());
        a.findViewById(R.id.rbtnDisable).performClick();
        a.findViewById(R.id.btnSubmit).performClick();

        // Forced to true first, so a false after Load can only come from what submit saved.
        AppConfig.IsShowToken = true;
        AppConfig.Load();
        assertFalse(AppConfig.IsShowToken);
        a = Robolectric.setupActivity(TokenActivity.class);
        assertTrue(((RadioButton) a.findViewById(R.id.rbtnDisable)).isChecked());
        assertFalse(((RadioButton) a.findViewById(R.id.rbtnEnable)).isChecked());
    }
}

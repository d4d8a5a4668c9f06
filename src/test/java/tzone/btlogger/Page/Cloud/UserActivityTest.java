/*
 * Checks the account page: it shows the signed-in user's name and email, stores the auto-sync
 * choice in AppConfig so that it survives a reload, and its log-out button removes the stored
 * session. The test first deletes AppConfig.dat and loads the defaults, then stores a session with
 * SetUserSessionID so that the page opens as signed in.
 */
package tzone.btlogger.Page.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    @Test
    public void autoSyncEvery15MinutesIsKeptAndLogOutClearsTheSession() {
        new File(AppSession.TempFolderPath).mkdirs();
        // Deleting the saved config before Load gives the defaults, so the result does not depend
        // on what other tests saved.
        new File(AppSession.TempFolderPath + "AppConfig.dat").delete();
        AppConfig.Load();
        AppSession.UserSessionID = "abc123";
        AppSession.UserName = "anna";
        AppSession.Email = "anna@example.com";
        // Stores the three session fields set just above, as a completed sign-in would.
        AppSession.SetUserSessionID(RuntimeEnvironment.getApplication());

        UserActivity a = Robolectric.setupActivity(UserActivity.class);
        assertEquals("anna", ((TextView) a.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals("anna@example.com", ((TextView) a.findViewById(R.id.txtEmail)).getText().toString());
        ((CheckBox) a.findViewById(R.id.ccbAutoSyncEnabled)).setChecked(true);
        ((Spinner) a.findViewById(R.id.listAutoSyncInterval)).setSelection(1);
        // Saving with the box ticked and spinner position 1 selected.
        a.findViewById(R.id.btnSave).performClick();

        // Setting AutoSync to false before Load shows that the true value is read from the saved
        // file.
        AppConfig.AutoSync = false;
        AppConfig.Load();
        assertTrue(AppConfig.AutoSync);
        // Spinner position 1 is stored as an interval of 15.
        assertEquals(15, AppConfig.AutoSyncInterval);
        a = Robolectric.setupActivity(UserActivity.class);
        assertTrue(((CheckBox) a.findViewById(R.id.ccbAutoSyncEnabled)).isChecked());
        assertEquals(1, ((Spinner) a.findViewById(R.id.listAutoSyncInterval)).getSelectedItemPosition());

        a.findViewById(R.id.btnLogOut).performClick();
        assertTrue(a.isFinishing());
        // InitConfig reads the stored session again, so the nulls show that log-out removed it
        // from storage, not only from memory.
        AppSession.InitConfig(RuntimeEnvironment.getApplication());
        assertNull(AppSession.UserSessionID);
        assertNull(AppSession.UserName);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "UserSession.dat").exists());
    }
}

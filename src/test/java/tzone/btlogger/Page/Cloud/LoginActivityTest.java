/*
 * Drives the sign-in page under Robolectric against a local Server started on a temporary folder,
 * and checks what the page leaves in AppSession and on disk. setUp logs out any earlier session
 * and writes users.txt into that folder with two accounts, one whose name is in Chinese
 * characters. Each test types a name and password through signIn, then uses waitForAlert to wait
 * until the page either shows an alert or finishes. The session ID in the folder's sessions.txt is
 * compared with AppSession.UserSessionID, and clearing the fields before calling InitConfig checks
 * that the session is read back as it would be after a restart.
 */
package tzone.btlogger.Page.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Server;
import tzone.btlogger.AppSession;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Server server;

    @Before
    public void setUp() throws Exception {
        new File(AppSession.TempFolderPath).mkdirs();
        // AppSession holds its values in static fields, so a session left by an earlier test would
        // still be set without this.
        AppSession.Logout(RuntimeEnvironment.getApplication());
        // Each line holds a name, a password and an email separated by spaces; the bytes are
        // written as UTF-8 so the Chinese-character name keeps its form.
        Files.write(new File(tmp.getRoot(), "users.txt").toPath(), "anna s3cret anna@example.com\n张伟 s3cret zw@example.com\n".getBytes("UTF-8"));
        // The server runs for one test and is stopped in tearDown.
        server = Server.start(tmp.getRoot());
    }

    @After
    public void tearDown() { server.stop(); }

    LoginActivity signIn(String name, String password) {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) a.findViewById(R.id.etName)).setText(name);
        ((EditText) a.findViewById(R.id.etPassword)).setText(password);
        // Clearing the recorded dialogs means getLatestDialog only sees what this click opens, not
        // an alert from an earlier signIn in the same test.
        ShadowDialog.reset();
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    // Idles the main looper until the page finishes or shows an alert; returns the alert's message.
    static String waitForAlert(LoginActivity a) throws InterruptedException {
        // At most 200 rounds with a 50 ms sleep, so about 10 s, before giving up with null; the
        // sleep gives work outside the main looper time to post its result.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object d = ShadowDialog.getLatestDialog();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded here; otherwise a
            // progress dialog would be returned as if it were the answer.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) return shadowOf((AlertDialog) d).getMessage().toString();
            if (a.isFinishing()) return null;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void signInKeepsTheSessionAcrossARestart() throws Exception {
        LoginActivity a = signIn("anna", "s3cret");
        assertNull(waitForAlert(a));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The first space-separated field of sessions.txt is taken as the session ID the server
        // issued.
        String sid = new String(Files.readAllBytes(new File(tmp.getRoot(), "sessions.txt").toPath()), "UTF-8").split(" ")[0];
        assertEquals(sid, AppSession.UserSessionID);
        // The session must not be stored under the temp folder; the other test looks for it in the
        // app's files directory.
        assertFalse(new File(AppSession.TempFolderPath + "UserSession.dat").exists());

        // With the static fields cleared, InitConfig can only get these values back from what was
        // stored.
        AppSession.UserSessionID = AppSession.UserName = AppSession.Email = null;
        AppSession.InitConfig(RuntimeEnvironment.getApplication());
        assertEquals(sid, AppSession.UserSessionID);
        assertEquals("anna", AppSession.UserName);
        assertEquals("anna@example.com", AppSession.Email);
    }

    @Test
    public void wrongPasswordAndEmptyNameAreRefused() throws Exception {
        // An empty name is refused on the page itself, so no session file is ever written in the
        // server's folder.
        LoginActivity a = signIn("", "s3cret");
        assertEquals(a.getString(R.string.lan_269), waitForAlert(a));
        assertFalse(new File(tmp.getRoot(), "sessions.txt").exists());

        a = signIn("anna", "wrong");
        // This message is compared as a literal, not a string resource, so it is the text that
        // comes back from the server.
        assertEquals("Wrong user name or password", waitForAlert(a));
        assertFalse(a.isFinishing());
        assertNull(AppSession.UserSessionID);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "UserSession.dat").exists());
    }

    @Test
    public void aChineseNameComesBackAfterARestart() throws Exception {
        assertNull(waitForAlert(signIn("张伟", "s3cret")));
        AppSession.UserName = null;
        AppSession.InitConfig(RuntimeEnvironment.getApplication());
        assertEquals("张伟", AppSession.UserName);
    }

    @Test
    public void aPageInsteadOfJsonEndsTheWaitWithTheNetworkMessage() throws Exception {
        server.https.removeContext("/"); // the sign-in goes over https: that port answers with an error page
        // A 500 status with an HTML body (length 0 means the body is sent chunked) cannot be read
        // as JSON, so the page must end its wait with lan_130.
        server.https.createContext("/", ex -> { ex.sendResponseHeaders(500, 0); ex.getResponseBody().write("<html>Error</html>".getBytes()); ex.close(); });
        LoginActivity a = signIn("anna", "s3cret");
        assertEquals(a.getString(R.string.lan_130), waitForAlert(a));
    }
}

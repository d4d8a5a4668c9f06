/*
 * Starts a local Server from a temporary folder whose sessions.txt links session s1d2 to anna. It
 * signs the app in with that session and follows the report list's cloud entry to WebKitActivity.
 * The URL loaded in the WebView is then fetched from the running server to confirm that the page
 * belongs to anna.
 */
package tzone.btlogger.Page.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Server;
import tzone.btlogger.AppSession;
import tzone.btlogger.Page.Local.ReportListActivity;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class CloudReportsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Server server;

    @Before
    public void setUp() throws Exception {
        new File(AppSession.TempFolderPath).mkdirs();
        // One line per session: the session id, then the user name.
        Files.write(new File(tmp.getRoot(), "sessions.txt").toPath(), "s1d2 anna\n".getBytes("UTF-8"));
        server = Server.start(tmp.getRoot());
    }

    /**
     * Stops the server after every test, including failed ones.
     */
    @After
    public void tearDown() { server.stop(); }

    @Test
    public void signedInReportListOpensTheReportsPageOfTheSession() throws Exception {
        // The session is set before setup, because the cloud entry's visibility is checked
        // straight after the page is created.
        AppSession.UserSessionID = "s1d2";
        ReportListActivity list = Robolectric.setupActivity(ReportListActivity.class);
        View cloud = list.findViewById(R.id.txtReportType);
        assertEquals(View.VISIBLE, cloud.getVisibility());
        cloud.performClick();
        // The click starts WebKitActivity. Robolectric only records the intent, so the test builds
        // the activity from it.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(WebKitActivity.class.getName(), open.getComponent().getClassName());

        WebKitActivity web = Robolectric.buildActivity(WebKitActivity.class, open).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        // The shadow WebView fetches nothing, so the test opens the loaded URL itself.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Reports of anna"));
        }
    }
}

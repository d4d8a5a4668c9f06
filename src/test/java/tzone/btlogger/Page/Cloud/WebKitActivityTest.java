package tzone.btlogger.Page.Cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class WebKitActivityTest {
    @Test
    public void loadsTheUrlExtra() {
        String url = "https://reports.example/app/default.aspx?session=s1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebKitActivity.class).putExtra("url", url);
        WebKitActivity activity = Robolectric.buildActivity(WebKitActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}

/*
 * Checks that TimeZoneActivity shows the phone's time and UTC offset, stores the offset in
 * AppConfig.Timezone and starts the date settings screen for a result. The test sets the default
 * time zone, which the whole JVM shares, and tearDown restores it.
 */
package tzone.btlogger.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneActivityTest {
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void showsPhoneTimeAndOffsetAndOpensDateSettings() {
        // Kolkata is UTC+5:30, so the offset is 5.5 hours: shown as ":+5.5" after the lan_274
        // label and stored as 5.5.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        TimeZoneActivity a = Robolectric.setupActivity(TimeZoneActivity.class);
        String text = ((TextView) a.findViewById(R.id.labTimezone)).getText().toString();
        assertTrue(text, text.contains(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date())));
        assertTrue(text, text.endsWith(a.getString(R.string.lan_274) + ":+5.5"));
        assertEquals(5.5, AppConfig.Timezone, 0);
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }
}

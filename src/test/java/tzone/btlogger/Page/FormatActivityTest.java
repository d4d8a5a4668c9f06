package tzone.btlogger.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.OBVANIA.Bluetooth.Utils.TemperatureUnitUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.R;

@RunWith(RobolectricTestRunner.class)
public class FormatActivityTest {
    @Test
    public void fahrenheitIsSavedAndShownThenCelsiusAgain() {
        new File(AppSession.TempFolderPath).mkdirs();
        new File(AppSession.TempFolderPath + "AppConfig.dat").delete();
        AppConfig.Load();
        FormatActivity a = Robolectric.setupActivity(FormatActivity.class);
        assertTrue(((RadioButton) a.findViewById(R.id.rbtnCelsius)).isChecked());
        a.findViewById(R.id.rbtnFahrenheit).performClick();
        a.findViewById(R.id.btnSubmit).performClick();
        assertTrue(a.isFinishing());

        AppConfig.Load();
        assertEquals("77.0°F", new TemperatureUnitUtil(25).GetStringTemperature(AppConfig.TemperatureUnit));
        a = Robolectric.setupActivity(FormatActivity.class);
        assertTrue(((RadioButton) a.findViewById(R.id.rbtnFahrenheit)).isChecked());
        a.findViewById(R.id.rbtnCelsius).performClick();
        a.findViewById(R.id.btnSubmit).performClick();
        AppConfig.Load();
        assertEquals("25.0°C", new TemperatureUnitUtil(25).GetStringTemperature(AppConfig.TemperatureUnit));
    }
}

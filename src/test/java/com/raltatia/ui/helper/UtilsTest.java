/*
 * Checks two Utils helpers under a plain Application. getMinFromTs must round the current time
 * down to a half-hour boundary. formatTemperature must round to a whole degree and convert the
 * Celsius input to Fahrenheit when imperial units are stored.
 */
package com.raltatia.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.raltatia.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Test
    public void minFromTsIsTheLatestHalfHour() {
        long now = System.currentTimeMillis() / 1000;
        int from = Utils.getMinFromTs();

        // The result must fall within the 30 minutes ending now. For example, at 10:47:12 it
        // should be 10:30:00.
        assertTrue(from <= now && now - from < 30 * 60);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(from * 1000L);
        // Calendar uses the default time zone, so the boundary is checked in local time.
        assertEquals(0, calendar.get(Calendar.MINUTE) % 30);
        assertEquals(0, calendar.get(Calendar.SECOND));
    }

    @Test
    public void temperatureFollowsTheStoredUnits() {
        Context context = RuntimeEnvironment.getApplication();

        // Before any unit is stored, 21.6 formats as 22, unconverted.
        assertEquals("22\u00B0", Utils.formatTemperature(context, 21.6));
        Utils.setWeatherUnits(context, context.getString(R.string.pref_units_imperial));
        // Imperial: 21.6 × 9/5 + 32 = 70.88, which rounds to 71.
        assertEquals("71\u00B0", Utils.formatTemperature(context, 21.6));
        Utils.setWeatherUnits(context, context.getString(R.string.pref_units_metric));
        // -4.2 rounds to the nearer whole number, -4.
        assertEquals("-4\u00B0", Utils.formatTemperature(context, -4.2));
    }
}

package com.raltatia.ui.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.helper.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherSyncAdapterTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void syncStoresTodaysWeatherForCachedLocationAndAnnouncesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Utils.setLocation(context, "Lisbon,PT");
        final boolean[] synced = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0] = true;
            }
        }, new IntentFilter("com.raltatia.ui.service.WEATHER_SYNCED"));

        WeatherSyncAdapter.initializeSyncAdapter(context);

        assertTrue(BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return synced[0];
            }
        }));
        // What the home screen's loader asks for.
        Cursor cursor = context.getContentResolver().query(
                WeatherContract.WeatherEntry.buildWeatherLocationWithDate("Lisbon,PT", System.currentTimeMillis()),
                new String[]{"max", "weather_id", "city_name", "country_code"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(24.5, cursor.getDouble(0), 0.001);
        assertEquals(800, cursor.getInt(1));
        assertEquals("Lisbon", cursor.getString(2));
        assertEquals("PT", cursor.getString(3));
        cursor.close();
    }
}

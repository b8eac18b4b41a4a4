/*
 * Fires the repeating guide-update alarm by hand and checks what follows. Guide events and
 * recordings must land in ChannelGuideContentProvider, and a local CHANNEL_GUIDE_UPDATED broadcast
 * must announce the time window. The backend is started before the test and stopped after it. The
 * demo user is logged in before the alarm fires.
 */
package com.raltatia.ui.guide;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelGuideUpdaterReceiverTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void alarmStoresGuideAndRecordingsThenAnnouncesWindow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BackendTestSupport.loginDemo();

        final List<Intent> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("com.raltatia.ui.service.CHANNEL_GUIDE_UPDATED"));

        // The 5-minute alarm MyApplication sets up.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Takes the first alarm registered at startup. Its interval of 300000 ms is five minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(300000L, alarm.interval);
        // Sending the alarm's PendingIntent runs the update the way the system would when the
        // alarm goes off.
        alarm.operation.send();

        // The update finishes asynchronously, so the test polls until the broadcast arrives. If
        // await returns false, the assertion fails.
        assertTrue(BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !updates.isEmpty();
            }
        }));
        // The window starts at Utils.getMinFromTs(), the latest half-hour boundary, and must span
        // more than 7200 seconds (two hours).
        int from = updates.get(0).getIntExtra("from", 0);
        assertEquals(Utils.getMinFromTs(), from);
        assertTrue(updates.get(0).getIntExtra("duration", 0) > 7200);

        ContentResolver resolver = context.getContentResolver();
        // Selects events that overlap the window's first two hours: those starting before from +
        // 7200 and ending after from.
        Cursor shown = resolver.query(ChannelGuideContentProvider.CONTENT_URI_EVENTS,
                new String[]{"id", "channel_id", "name", "img", "ppv", "ticket", "status"},
                "start < ? AND ? < end", new String[]{String.valueOf(from + 7200), String.valueOf(from)}, "start ASC");
        assertTrue(shown.getCount() > 0);
        shown.close();
        Cursor recordings = resolver.query(ChannelGuideContentProvider.CONTENT_URI_DVRS,
                new String[]{"event_id", "status"}, null, null, null);
        assertTrue(recordings.getCount() > 0);
        recordings.close();

        // The guide's extent, each figure under the name asked for
        Cursor extent = resolver.query(ChannelGuideContentProvider.CONTENT_URI_LAST_MODIFIED,
                new String[]{"modified", "min_id", "max_id", "cnt"}, null, null, null);
        assertTrue(extent.moveToFirst());
        // Column names come back in the order and spelling requested, so a caller can index by
        // either position or name.
        assertEquals(Arrays.asList("modified", "min_id", "max_id", "cnt"), Arrays.asList(extent.getColumnNames()));
        assertTrue(extent.getInt(extent.getColumnIndex("cnt")) > 0);
        extent.close();
    }
}

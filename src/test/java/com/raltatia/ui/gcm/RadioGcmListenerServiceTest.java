/*
 * Drives a radio push end to end under Robolectric. After the home screen launches, the
 * registration service subscribes to the radio topic. A broadcast of the GCM receive action is
 * then routed to RadioGcmListenerService, which starts RadioSongUpdaterService. The updater writes
 * the song into the channel guide provider and sends a local broadcast with the channel id.
 * Robolectric only records started services, so each service is run by hand in that order, and
 * nextStartedService takes each one off the recorded queue.
 */
package com.raltatia.ui.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.welcome.HomeScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioGcmListenerServiceTest {

    @After
    public void tearDown() throws Exception {
        // The test starts the backend, so it is stopped afterwards and nothing is left running for
        // later tests.
        BackendTestSupport.stopBackend();
    }

    /** The next service started for what, its action or its class; the SDKs start others. */
    private static Intent nextStartedService(String what) {
        // Drains the started-service queue until an intent matches. Intents skipped on the way are
        // removed from the queue, so callers must ask for services in the order they were started.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Matching the action finds implicit intents such as the GCM receive action, and
            // matching the component's class name finds services started by class. A missing
            // component compares as null, which never equals a string.
            if (what.equals(intent.getAction()) || what.equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // Null when no recorded start matched.
        return null;
    }

    @Test
    public void radioPushWritesTheSongAndAnnouncesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BackendTestSupport.startBackend();
        // Launching the home screen is expected to queue RegistrationIntentService, which the next
        // statement takes and runs synchronously.
        HomeScreen.launch().close();
        Robolectric.buildIntentService(RegistrationIntentService.class,
                nextStartedService(RegistrationIntentService.class.getName())).create().handleIntent();
        assertTrue(GcmPubSub.getSubscribedTopics().contains("/topics/radio"));

        // A one-element array lets the anonymous receiver write a result. It stays 0 if no
        // broadcast arrives, and 0 is also the extra's default, so the final check against 21
        // catches either case.
        final int[] changed = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed[0] = intent.getIntExtra(RadioSongUpdaterService.EXTRA_CHANNEL_ID, 0);
            }
        }, new IntentFilter(RadioSongUpdaterService.ACTION_RADIO_SONG_CHANGED));

        // GCM hands a message of /topics/radio to the app's GcmReceiver, which passes it on to the
        // service that handles its action.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/radio")
                .putExtra("channel_id", "21").putExtra("title", "Blue Train").putExtra("artist", "John Coltrane")
                .putExtra("url", "http://127.0.0.1:8085/img/song.png").putExtra("purchase_url", "http://www.vendor.example/song"));
        // Idling the main looper delivers the broadcast, so the receiver can start the listener
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent message = nextStartedService("com.google.android.c2dm.intent.RECEIVE");
        // Resolves the started intent against the manifest, which confirms that
        // RadioGcmListenerService handles the receive action.
        assertEquals(RadioGcmListenerService.class.getName(),
                app.getPackageManager().resolveService(message, 0).serviceInfo.name);
        // Passes flags 0 and start id 1, feeding the message to the listener, which should queue
        // RadioSongUpdaterService.
        Robolectric.buildService(RadioGcmListenerService.class, message).create().startCommand(0, 1);
        Robolectric.buildIntentService(RadioSongUpdaterService.class,
                nextStartedService(RadioSongUpdaterService.class.getName())).create().handleIntent();

        // Reads back the four columns that the updater should have stored for the pushed message.
        Cursor song = app.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_EVENTS.buildUpon()
                .appendPath("100000021").build(), new String[]{"channel_id", "channel_type", "name", "purchase_url"}, null, null, null);
        assertTrue(song.moveToFirst());
        // The name column holds artist and title joined as "artist - title", and channel_type is
        // "radio". Joining all four columns checks them in one assertion.
        assertEquals("21 radio John Coltrane - Blue Train http://www.vendor.example/song",
                song.getInt(0) + " " + song.getString(1) + " " + song.getString(2) + " " + song.getString(3));
        song.close();
        // The local broadcast is posted to the main looper, so the looper is idled again before
        // the captured channel id is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21, changed[0]);
    }
}

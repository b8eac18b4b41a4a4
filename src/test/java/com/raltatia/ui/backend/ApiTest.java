/*
 * Exercises Api against the BackendServer that BackendTestSupport starts before and stops after
 * each test: loading a channel's current event, JSON bodies of non-success statuses, failures with
 * no answer, cancelling by tag, and the auth key that logging in adds. BackendTestSupport.Answer
 * serves as both response and error listener, and its await blocks until one of them is called.
 * mApi is the instance Api.getInstance returns for the application context. Login state is written
 * with Utils.login and Utils.logout and read back through Api.
 */
package com.raltatia.ui.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.model.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Api against the backend stand-in, run in-process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiTest {
    private Context mContext;
    private Api mApi;

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
        mContext = RuntimeEnvironment.getApplication();
        mApi = Api.getInstance(mContext);
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    /** The channel with this id after loadCurrentEvent called back; null when it did not. */
    private Channel loadCurrentEvent(int channelId) throws Exception {
        // The id is passed to the constructor and set again with setId.
        Channel channel = new Channel(channelId, "Channel " + channelId);
        channel.setId(channelId);
        // The array flag lets the anonymous listener report that it was called.
        final boolean[] called = {false};
        mApi.loadCurrentEvent(channel, new OnCurrentEventListener() {
            @Override
            public void onCurrentEvent(Channel channel) {
                called[0] = true;
            }
        });
        boolean calledBack = BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return called[0];
            }
        });
        // On timeout this returns null, so the caller fails at its next dereference.
        return calledBack ? channel : null;
    }

    @Test
    public void currentEventFromTheBackendBecomesTheChannelsEvent() throws Exception {
        Channel channel = loadCurrentEvent(1);

        assertTrue(channel.hasCurrentEvent());
        // Integer division by a million must give the channel id; for channel 1 the event id lies
        // between 1,000,000 and 1,999,999.
        assertEquals(1, channel.getCurrentEvent().getId() / 1000000);
    }

    @Test
    public void nonSuccessJsonBodyReachesTheListener() throws Exception {
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        // Channel 99 is unknown; its 404 JSON body reaches the response listener, and the error
        // listener stays silent.
        mApi.getChannel(99, answer, answer);

        answer.await();
        assertNull(answer.error);
        assertEquals(404, answer.response.getInt("status"));
        assertEquals("Not Found", answer.response.getString("title"));

        // Without an event, loadCurrentEvent still calls back and leaves the channel's event.
        assertNull(loadCurrentEvent(99).getCurrentEvent());
    }

    @Test
    public void failureWithoutAnswerReachesTheErrorListener() throws Exception {
        // With the server stopped no answer comes back, so only the error listener is called.
        BackendServer.stop();
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        mApi.getSettings(answer, answer);

        answer.await();
        assertNull(answer.response);
        assertNotNull(answer.error);

        // Even on failure loadCurrentEvent calls back, leaving the channel without an event.
        assertNull(loadCurrentEvent(1).getCurrentEvent());
    }

    @Test
    public void cancelledTagGetsNoAnswer() throws Exception {
        BackendTestSupport.Answer social = new BackendTestSupport.Answer();
        BackendTestSupport.Answer ott = new BackendTestSupport.Answer();
        mApi.getChannels(true, social, social);
        mApi.getChannels(false, ott, ott);
        // Cancelling this tag silences the social request started by getChannels(true); the other
        // request is still answered. The nulls are checked once ott has its answer.
        mApi.cancelAll("Api:getSocialBroadcasts");

        ott.await();
        assertEquals("ott_channel", ott.response.getJSONArray("channels").getJSONObject(0).getString("channel_type"));
        assertNull(social.response);
        assertNull(social.error);
    }

    @Test
    public void loggedInRequestsCarryTheAuthKey() throws Exception {
        BackendTestSupport.Answer login = new BackendTestSupport.Answer();
        mApi.login("demo", "demo1234", login, login);
        login.await();
        // The auth key and username from the login answer are stored, so later requests carry the
        // key.
        Utils.login(mContext, login.response.getString("auth_key"), login.response.getString("username"));

        BackendTestSupport.Answer dvrs = new BackendTestSupport.Answer();
        mApi.getDvrFiles(dvrs, dvrs);
        assertEquals(200, dvrs.await().response.getInt("status"));

        Utils.logout(mContext, false);
        BackendTestSupport.Answer guest = new BackendTestSupport.Answer();
        mApi.getDvrFiles(guest, guest);
        // After logout the same call is answered with 401.
        assertEquals(401, guest.await().response.getInt("status"));
    }

    @Test
    public void loginStateRoundTrip() {
        assertFalse(mApi.isLoggedIn());
        // With no key stored, any key counts as a change; once "key1" is stored only a different
        // key does.
        assertTrue(mApi.apiAuthKeyChanged("key1"));

        Utils.login(mContext, "key1", "demo");
        assertTrue(mApi.isLoggedIn());
        assertFalse(mApi.apiAuthKeyChanged("key1"));
        assertTrue(mApi.apiAuthKeyChanged("key2"));

        Utils.logout(mContext, false);
        assertFalse(mApi.isLoggedIn());
    }
}

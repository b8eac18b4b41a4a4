/*
 * Exercises ChannelMediaPlayer and ChannelPlayerSurfaceView on Robolectric's media player shadow.
 * setUp gives the test URL a media info so the shadow can prepare it, and a create listener
 * records every shadow player made, so a test can count players and read the source each one got.
 * One test starts playback before a path or listeners are set, swaps surfaces and stops. The other
 * measures the surface view under each stretching mode.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.raltatia.ui.model.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelMediaPlayerTest {

    /**
     * setUp registers media info for exactly this URL, so the shadow accepts it as a data source.
     */
    private static final String URL = "http://127.0.0.1/live/channel1.m3u8";

    private Activity mActivity;
    /**
     * Filled by the create listener in creation order, so index 0 is the first player made.
     */
    private final List<ShadowMediaPlayer> mCreated = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 600000 ms duration and a 100 ms preparation delay, so preparation only completes once
        // the main looper has advanced 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mActivity, Uri.parse(URL)),
                new ShadowMediaPlayer.MediaInfo(600000, 100));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mCreated.add(shadow);
            }
        });
    }

    @Test
    public void startBeforePreparedPlaysWhenReadyAndReportsToLaterListeners() {
        ChannelMediaPlayer player = new ChannelMediaPlayer(mActivity);
        player.setSurfaceView(new ChannelPlayerSurfaceView(mActivity, null));
        // start comes before setVideoPath, so the player has to keep the request until the stream
        // is prepared.
        player.start();
        player.setVideoPath(URL);
        final boolean[] prepared = {false};
        final int[] info = {0};
        // Listeners are set after the path, and the test still expects them to be called.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                prepared[0] = true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                info[0] = what;
                return true;
            }
        });
        assertFalse(player.isPlaying());

        // 200 ms of looper time passes the 100 ms preparation delay, so onPrepared fires and the
        // kept start runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        assertTrue(prepared[0]);
        assertTrue(player.isPlaying());
        assertEquals(Uri.parse(URL), mCreated.get(0).getSourceUri());
        // Fired on the shadow, this has to reach the listener that was set after the player was
        // created.
        mCreated.get(0).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(MediaPlayer.MEDIA_INFO_BUFFERING_START, info[0]);

        // Another surface takes over the running stream: no new player, still playing.
        player.setSurfaceView(new ChannelPlayerSurfaceView(mActivity, null));
        player.start();
        // Still one shadow, so the new surface reused the running player.
        assertEquals(1, mCreated.size());
        assertTrue(player.isPlaying());
        assertEquals(Uri.parse(URL), player.getUri());

        player.stopPlayback();
        assertFalse(player.isPlaying());
        assertEquals(null, player.getUri());
    }

    @Test
    public void stretchingModesSizeTheSurface() {
        ChannelPlayerSurfaceView view = new ChannelPlayerSurfaceView(mActivity, null);
        view.setVideoSize(640, 360);
        // Exactly 1000 px in both dimensions for every mode.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);

        // Uniform keeps the 640x360 aspect: 1000 * 360 / 640 = 562.5, measured as 562.
        assertMeasured(view, Channel.CHANNEL_STRETCHING_UNIFORM, spec, 1000, 562);
        assertMeasured(view, Channel.CHANNEL_STRETCHING_EXACT_FIT, spec, 1000, 1000);
        // None ignores the spec and keeps the video's own 640x360.
        assertMeasured(view, Channel.CHANNEL_STRETCHING_NONE, spec, 640, 360);
    }

    private static void assertMeasured(ChannelPlayerSurfaceView view, String stretching, int spec, int width, int height) {
        view.setStretching(stretching);
        view.measure(spec, spec);
        // The stretching mode is the assertion message, so a failure names the mode.
        assertEquals(stretching, width, view.getMeasuredWidth());
        assertEquals(stretching, height, view.getMeasuredHeight());
    }
}

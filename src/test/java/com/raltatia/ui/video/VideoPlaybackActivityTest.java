/*
 * Plays videos through VideoPlaybackActivity against the backend started for each test, and checks
 * what reaches the platform VideoView, the buffering view, the ad requests, the seek-bar markers,
 * the annotations and the recorded history. playing() builds the player and returns its view once
 * it reports playing. press() then sends keys straight to onKeyDown, and tick() moves the main
 * looper's clock 500 ms so timed work runs. Ad requests are compared by identity through
 * GoogleIMAComponent.getLastAdsRequests(): the same list object means no new request was made.
 */
package com.raltatia.ui.video;

import static com.raltatia.ui.video.VideoLibraryTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.brightcove.ima.GoogleIMAComponent;
import com.brightcove.player.view.BrightcoveVideoView;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Ads;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.helper.History;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Video playback on the Brightcove stand-in, whose platform VideoView Robolectric shadows: the test
 * plays the device's part (the stream prepares, is 25 minutes long, can seek, ends). The stand-in's
 * ads settings have pre-, mid- and post-rolls on; Harbour Lights - Episode 1 (100) carries ads.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackActivityTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
        // Clears the static sInstance field of Ads before each test, so nothing an earlier test
        // left there carries over.
        ReflectionHelpers.setStaticField(Ads.class, "sInstance", null);
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    private static BrightcoveVideoView playing(Intent intent) throws Exception {
        // setup() runs the activity through create, start and resume; the view is then polled
        // until isPlaying() holds, so callers get a view already in playback.
        VideoPlaybackActivity player = Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup().get();
        final BrightcoveVideoView video = (BrightcoveVideoView) player.findViewById(R.id.brightcove_video_view);
        BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return video.isPlaying();
            }
        });
        return video;
    }

    private static void press(VideoPlaybackActivity player, int keyCode, int repeat) {
        // Calls onKeyDown directly with down and event times of 0 and the given repeat count, so
        // the window's dispatch is bypassed and no key-up follows; a repeat count above 0 marks a
        // held key.
        player.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat));
    }

    private static void tick() {
        // Moves the main looper's clock 500 ms ahead and runs what falls due; the tests call it
        // after seeks, plays and preparing before checking ads or annotations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void watchPlaysTheSourceWithKeysBufferingAndAdRequests() throws Exception {
        // Video 100 is the episode with ads; the details screen is polled until its Watch button
        // exists, so click() can find it.
        final VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity.class).putExtra("video_id", 100)).setup().get();
        BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.findViewById(R.id.selected_video_watch_button) != null;
            }
        });
        BrightcoveVideoView video = playing(click(details, "Watch"));
        VideoPlaybackActivity player = (VideoPlaybackActivity) video.getContext();
        View buffering = player.findViewById(R.id.buffering);
        // The Brightcove view's first child is the platform VideoView, whose shadow records the
        // path and holds the prepared and completion listeners that the test fires itself.
        VideoView platform = (VideoView) video.getChildAt(0);
        ShadowVideoView device = shadowOf(platform);

        assertEquals("http://127.0.0.1:8085/streams/video-100.m3u8", device.getVideoPath());
        assertEquals(View.VISIBLE, buffering.getVisibility());
        // 1500000 ms is the 25-minute duration; the two seek fields are set so the view reports it
        // can seek both ways before the prepared callback hides the buffering view.
        device.setDuration(1500000);
        ReflectionHelpers.setField(platform, "mCanSeekBack", true);
        ReflectionHelpers.setField(platform, "mCanSeekForward", true);
        device.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, buffering.getVisibility());

        tick();
        List<AdsRequest> preRoll = GoogleIMAComponent.getLastAdsRequests();
        assertEquals(1, preRoll.size());
        assertTrue(preRoll.get(0).getAdTagUrl(), preRoll.get(0).getAdTagUrl()
                .startsWith("http://raltatia.ads.tremorhub.com/ad/mtag?adCode=raltatia-vod&playerWidth="));
        assertTrue(preRoll.get(0).getAdTagUrl().contains("&videoId=100&videoTitle=Harbour%20Lights%20-%20Episode%201&"));

        // Fast-forward steps 5000 ms on a first press and 15000 ms on a repeated one (0 to 5000,
        // then 20000); rewind steps back the same way (20000 to 15000, then 0).
        press(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0);
        assertEquals(5000, video.getCurrentPosition());
        press(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 1);
        assertEquals(20000, video.getCurrentPosition());
        press(player, KeyEvent.KEYCODE_MEDIA_REWIND, 0);
        assertEquals(15000, video.getCurrentPosition());
        press(player, KeyEvent.KEYCODE_MEDIA_REWIND, 1);
        assertEquals(0, video.getCurrentPosition());
        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        assertFalse(video.isPlaying());
        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        assertTrue(video.isPlaying());
        press(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 1);
        press(player, KeyEvent.KEYCODE_MEDIA_STOP, 0);
        assertEquals(0, video.getCurrentPosition());
        assertFalse(video.isPlaying());

        // Playing again after stop must not request another pre-roll, so the last list is still
        // the same object.
        press(player, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
        tick();
        assertEquals("no second pre-roll", preRoll, GoogleIMAComponent.getLastAdsRequests());
        // 751000 ms is one second past half of 1500000; after a tick a new request list is
        // expected, and completion brings yet another.
        video.seekTo(751000);
        tick();
        List<AdsRequest> midRoll = GoogleIMAComponent.getLastAdsRequests();
        assertNotSame(preRoll, midRoll);
        device.getOnCompletionListener().onCompletion(null);
        assertNotSame(midRoll, GoogleIMAComponent.getLastAdsRequests());
    }

    @Test
    public void aSongAnnotationShowsAtItsCuePoint() throws Exception {
        BrightcoveVideoView video = playing(new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class)
                .putExtra("video_id", 201));
        VideoPlaybackActivity player = (VideoPlaybackActivity) video.getContext();
        View song = player.findViewById(R.id.annotation_song);
        assertEquals(View.GONE, song.getVisibility());

        // Video 201 carries a song annotation, which shows with its title once playback is at 3000
        // and a tick has run.
        video.seekTo(3000);
        tick();
        assertEquals(View.VISIBLE, song.getVisibility());
        assertEquals("Night Train Blues", ((TextView) player.findViewById(R.id.annotation_song_title)).getText().toString());
    }

    @Test
    public void theInfoKeyTurnsInfoModeOnSoAnInfoAnnotationShowsAndOffAgain() throws Exception {
        BrightcoveVideoView video = playing(new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class)
                .putExtra("video_id", 201));
        VideoPlaybackActivity player = (VideoPlaybackActivity) video.getContext();
        // The list is fetched once and its contents are asserted later, so the assertions see what
        // info mode changes in that same list.
        List<Integer> markers = video.getBrightcoveMediaController().getBrightcoveSeekBar().getMarkers();
        View info = player.findViewById(R.id.annotation_info);

        // The info key pauses and asks for confirmation with markers at 2000 and 12000; dismissing
        // hides the prompt and resumes playback.
        press(player, KeyEvent.KEYCODE_INFO, 0);
        assertFalse(video.isPlaying());
        assertEquals(Arrays.asList(2000, 12000), markers);
        assertEquals(View.VISIBLE, player.findViewById(R.id.info_mode_confirm).getVisibility());
        player.findViewById(R.id.info_mode_dismiss).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.info_mode_confirm).getVisibility());
        assertTrue(video.isPlaying());

        // At 13000, past the 12000 marker, the info annotation shows; a second info press turns
        // the mode off with a toast, drops that marker and hides the annotation.
        video.seekTo(13000);
        tick();
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("Filmed on the night train to Inverness", ((TextView) player.findViewById(R.id.annotation_info_title)).getText().toString());

        press(player, KeyEvent.KEYCODE_INFO, 0);
        assertEquals("Info mode turned off", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(2000), markers);
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void aVideoIdAnsweredAfterThePlayerWasLeftIsDropped() throws Exception {
        // create() asks for video 200 and destroy() ends the activity before the answer; after a
        // second of idling the history type is still 0, the default historyType() reads when
        // nothing was stored.
        Robolectric.buildActivity(VideoPlaybackActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                VideoPlaybackActivity.class).putExtra("video_id", 200)).create().destroy();
        VideoLibraryTestSupport.idleAWhile();
        assertEquals(0, VideoLibraryTestSupport.historyType());
    }

    @Test
    public void aVideoIdPlaysWhatTheUserMayWatchOnly() throws Exception {
        BrightcoveVideoView video = playing(new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class)
                .putExtra("video_id", 200));
        assertEquals("http://127.0.0.1:8085/streams/video-200.m3u8", shadowOf((VideoView) video.getChildAt(0)).getVideoPath());
        assertEquals(History.HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER, VideoLibraryTestSupport.historyType());

        // Video 303 is not played: the player starts TopLevelCategoriesActivity instead, and no
        // path reaches its platform view.
        VideoPlaybackActivity premium = Robolectric.buildActivity(VideoPlaybackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class).putExtra("video_id", 303)).setup().get();
        Intent library = VideoLibraryTestSupport.nextStarted(premium);
        assertEquals(TopLevelCategoriesActivity.class.getName(), library.getComponent().getClassName());
        assertNull(shadowOf((VideoView) ((BrightcoveVideoView) premium.findViewById(R.id.brightcove_video_view)).getChildAt(0)).getVideoPath());
    }
}

package com.raltatia.ui.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.Screens;
import com.raltatia.ui.activity.ChannelActivity;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.channel.ChannelMediaPlayer;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.ChannelProvider;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The channel guide as a user reaches it: the home menu's Channel Guide item, ChannelActivity, the
 * guide alarm filling the guide from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class ChannelGuideFragmentTest {

    private Context mContext;
    private FragmentActivity mActivity;
    /**
     * Start of the guide's two-hour window in seconds, read just before the alarm fills the guide.
     */
    private int mFrom;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // A TV is driven by keys, not by touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        BackendTestSupport.startBackend();
        // Every source gets a 600000 ms duration with no preparation delay, so channel previews
        // prepare as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void guideShowsWindowRowsDetailsPopupPagesJumpsAndPreviews() throws Exception {
        openGuide();
        java.text.DateFormat time = DateFormat.getTimeFormat(mContext);
        // Seconds times 1000L gives milliseconds as a long, keeping the product from overflowing
        // int.
        assertEquals(new SimpleDateFormat("E L/d").format(new Date(mFrom * 1000L)), text(R.id.guide_header_date));
        assertEquals(time.format(new Date(mFrom * 1000L)), text(R.id.guide_header_time1));
        // The fourth time column is 5400 s, or 90 minutes, after the first, so the columns are 30
        // minutes apart.
        assertEquals(time.format(new Date((mFrom + 5400) * 1000L)), text(R.id.guide_header_time4));

        ViewGroup row = row(0);
        // Row 0 holds channel id 1, whose events fill it.
        assertEquals("Raltatia News", ((TextView) row.findViewById(R.id.channel_name)).getText().toString());
        List<Object[]> events = events(1);
        ViewGroup cells = (ViewGroup) row.findViewById(R.id.events);
        // One cell for each event that overlaps the window.
        assertEquals(events.size(), cells.getChildCount());
        for (int i = 0; i < events.size(); i++) {
            assertEquals(events.get(i)[1], ((TextView) cell(0, i)).getText().toString());
        }

        // Focus lands on a cell by itself, and the selected title follows it. The cast or
        // findFocus can throw until then, which await treats as false.
        assertTrue(await(() -> text(R.id.selected_event_title).equals(((TextView) mActivity.getWindow().getDecorView().findFocus()).getText().toString())));
        assertEquals("101 Raltatia News", text(R.id.selected_event_channel_title));

        final ChannelMediaPlayer player = ((ChannelActivity) mActivity).getChannelMediaPlayer();
        assertTrue(await(player::isPlaying));
        // The preview plays the stream of channel number 101, the focused row.
        assertEquals(ChannelProvider.getInstance().getByNumber(101).getUrl(), player.getUri().toString());

        View last = cell(0, cells.getChildCount() - 1);
        openPopup(last);
        assertEquals(((TextView) last).getText().toString(), text(R.id.popup_event_title));
        // Back closes the popup without leaving the guide.
        mActivity.onBackPressed();
        assertEquals(View.GONE, mActivity.findViewById(R.id.popup_event_container).getVisibility());

        last.requestFocus();
        // Moving right from the last cell pages the window forward by 7200 s, two hours, and
        // focuses the new first cell.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(await(() -> text(R.id.guide_header_time1).equals(time.format(new Date((mFrom + 7200) * 1000L)))));
        assertTrue(await(() -> cell(0, 0).isFocused()));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // Left from the first cell pages back to mFrom.
        assertTrue(await(() -> text(R.id.guide_header_time1).equals(time.format(new Date(mFrom * 1000L)))));

        key(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_0);
        // Typing 1, 0, 3 jumps to channel number 103.
        key(KeyEvent.KEYCODE_3);
        assertTrue(await(() -> text(R.id.selected_event_channel_title).equals("103 Fight Night")));
    }

    @Test
    public void popupRecordsFutureProgrammeCancelsItAndShowsDvrLimit() throws Exception {
        // Recording needs demo's auth key.
        BackendTestSupport.loginDemo();
        // Demo's recordings on channel 1 go: they are placed when the stand-in starts, maybe a programme ago.
        Map<Integer, JSONObject> recorded = BackendServer.get().recordings.get("demo");
        // Integer division keeps only keys from 1000000 to 1999999, for example 1000123 / 1000000
        // = 1.
        recorded.keySet().removeIf(id -> id / 1000000 == 1);
        openGuide();

        // The first programme of channel 1 (it can record) that has not started.
        List<Object[]> events = events(1);
        int index = 0;
        // start is in seconds and is multiplied to milliseconds. Events that have already started
        // are skipped.
        while ((Long) events.get(index)[2] * 1000 <= System.currentTimeMillis()) {
            index++;
        }
        final int eventId = ((Long) events.get(index)[0]).intValue();
        final View cell = cell(0, index);
        // The recording icon sits beside the cell, in the cell's parent.
        final View icon = ((View) cell.getParent()).findViewById(R.id.recording_icon);
        final TextView action = (TextView) mActivity.findViewById(R.id.popup_event_action_button);
        assertEquals(View.GONE, icon.getVisibility());

        openPopup(cell);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Record", action.getText().toString());
        action.performClick();
        assertTrue(await(() -> icon.getVisibility() == View.VISIBLE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u25CF Recording set for "));
        assertEquals("pending", dvrStatus(eventId));
        assertTrue(BackendServer.get().recordings.get("demo").containsKey(eventId));
        assertEquals(View.GONE, mActivity.findViewById(R.id.popup_event_container).getVisibility());

        openPopup(cell);
        assertEquals("Cancel recording", action.getText().toString());
        action.performClick();
        assertTrue(await(() -> icon.getVisibility() == View.GONE));
        assertEquals("The recording has been cancelled.", ShadowToast.getTextOfLatestToast());
        // null means the event's dvrs row is gone.
        assertEquals(null, dvrStatus(eventId));

        // Placeholder entries from 1000000 fill demo's map to 8. put on an existing id only
        // replaces it, so the loop moves on to the next id until the size reaches 8.
        for (int id = 1000000; recorded.size() < 8; id++) {
            recorded.put(id, new JSONObject().put("event_id", id));
        }
        openPopup(cell);
        action.performClick();
        assertTrue(await(() -> "You have reached your recording limit.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, icon.getVisibility());

        // Channel 104 can not record: its popup offers no Record.
        mActivity.onBackPressed();
        key(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_0);
        key(KeyEvent.KEYCODE_4);
        assertTrue(await(() -> text(R.id.selected_event_channel_title).equals("104 Shop Live")));
        // Row 3 is channel 104; its last cell is opened.
        openPopup(cell(3, ((ViewGroup) row(3).findViewById(R.id.events)).getChildCount() - 1));
        assertEquals(View.GONE, action.getVisibility());
    }

    /** Home menu's Channel Guide item, then the guide alarm as MyApplication set it. */
    private void openGuide() throws Exception {
        Activity welcome = Screens.home();
        View item = Screens.awaitShown(welcome, "Channel Guide");
        // The label itself may not be clickable, so parents are walked up to the first view with a
        // click listener.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        // ChannelActivity is built from the intent the home screen sent.
        mActivity = Robolectric.buildActivity(ChannelActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        // The row exists before its events have loaded.
        assertTrue(await(() -> row(0) != null));

        // Read before the alarm fires, so it matches the window the guide loads.
        mFrom = Utils.getMinFromTs();
        // Sends the next scheduled alarm's PendingIntent directly instead of waiting for its time.
        shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        // More than one cell in row 0 means the events have loaded.
        assertTrue(await(() -> ((ViewGroup) row(0).findViewById(R.id.events)).getChildCount() > 1));
    }

    private void openPopup(final View cell) throws Exception {
        cell.requestFocus();
        // The popup's title follows focus even before the click, which tells that focus has
        // settled on this cell.
        assertTrue(await(() -> text(R.id.popup_event_title).equals(((TextView) cell).getText().toString())));
        cell.performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.popup_event_container).getVisibility());
    }

    /** Channel's events in the displayed window from the guide provider: id, name, start. */
    private List<Object[]> events(int channelId) {
        Cursor cursor = mContext.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_EVENTS, new String[]{"id", "name", "start"},
                "channel_id = ? AND start < ? AND ? < end", new String[]{String.valueOf(channelId), String.valueOf(mFrom + 7200), String.valueOf(mFrom)}, "start ASC");
        List<Object[]> events = new ArrayList<>();
        while (cursor.moveToNext()) {
            events.add(new Object[]{cursor.getLong(0), cursor.getString(1), cursor.getLong(2)});
        }
        cursor.close();
        return events;
    }

    private String dvrStatus(int eventId) {
        // The event id is appended to the dvrs URI to query that single event's row.
        Cursor cursor = mContext.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_DVRS.buildUpon().appendPath(String.valueOf(eventId)).build(),
                new String[]{"status"}, null, null, null);
        // No row gives null.
        String status = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return status;
    }

    private ViewGroup row(int position) {
        // The holder is null until the row is laid out, so row returns null, which openGuide waits
        // past.
        RecyclerView.ViewHolder holder = ((RecyclerView) mActivity.findViewById(R.id.guide_container)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : (ViewGroup) holder.itemView;
    }

    private View cell(int row, int index) {
        // The cell's own id gives way to one of the guide's ids when it is drawn.
        return ((ViewGroup) ((ViewGroup) row(row).findViewById(R.id.events)).getChildAt(index)).getChildAt(0);
    }

    private String text(int id) {
        return Screens.text(mActivity, id);
    }

    private void key(int keyCode) {
        // A full press, down then up, as a remote sends it.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static boolean await(final Callable<Boolean> condition) throws Exception {
        // A runtime exception, such as a view that does not exist yet or a failed cast, counts as
        // the condition not holding yet.
        return BackendTestSupport.await(() -> {
            try {
                return condition.call();
            } catch (RuntimeException e) {
                return false;
            }
        });
    }
}

package com.raltatia.ui.dvr;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.raltatia.ui.R;
import com.raltatia.ui.activity.ChannelActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.DvrStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.raltatia.ui.Screens.shown;
import static com.raltatia.ui.Screens.start;
import static com.raltatia.ui.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The DVR library, started by the intent History builds, on demo's recordings in the backend
 * stand-in: finished (one of them without its video), failed, recording and scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class DvrLibraryActivityTest {

    /**
     * Used for every intent and content resolver call, the same application that newProcess keeps
     * providers bound to.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
        // Stores demo's auth key, so the list, details and delete requests run as demo.
        BackendTestSupport.loginDemo();
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void libraryShowsTheTabsSortedWithTheUsage() throws Exception {
        DvrLibraryActivity activity = start(new Intent(mApp, DvrLibraryActivity.class)
                .putExtra("selected_tab", DvrStatus.PENDING), R.id.container, DvrLibraryActivityFragment.class);
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerview_dvr_library);

        assertTrue(activity.findViewById(R.id.tab_scheduled).isActivated());
        // count is read at assertion time from what DvrProvider holds.
        assertEquals(count(DvrStatus.PENDING), items(grid).size());
        assertEquals("2 of 8 recordings available", text(activity, R.id.dvr_library_usage_title));
        // The two assertions agree: 2 of 8 available leaves 6 of 8 used, which is 75 percent.
        assertEquals(75, ((ProgressBar) activity.findViewById(R.id.dvr_library_usage_progress)).getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_failed).getVisibility());

        // Recorded, by date: the finished recording whose video is missing shows its date only.
        activity.findViewById(R.id.tab_recorded).performClick();
        // items lays the grid out first, so the cells match the tab just chosen.
        List<View> recorded = items(grid);
        assertEquals(count(DvrStatus.READY), recorded.size());
        List<Integer> starts = new ArrayList<>();
        int withoutVideo = 0;
        for (View item : recorded) {
            // The cell's stable item id is the recording's id, which is how the cell is matched to
            // its Dvr.
            Dvr dvr = DvrProvider.getInstance().getRequestById((int) grid.getChildItemId(item));
            starts.add(dvr.getEvent().getStart());
            if (dvr.getVideo() == null) {
                withoutVideo++;
                // A "|" in the details line would mean more than the date was shown.
                assertFalse(((TextView) item.findViewById(R.id.dvr_item_details)).getText().toString().contains("|"));
            }
        }
        // Exactly one of demo's finished recordings lacks its video.
        assertEquals(1, withoutVideo);
        List<Integer> sortedStarts = new ArrayList<>(starts);
        Collections.sort(sortedStarts);
        // Start times in adapter order must already be ascending: date sorting.
        assertEquals(sortedStarts, starts);
        assertEquals(recorded.size() + " items", text(activity, R.id.items_counter));

        ((Spinner) activity.findViewById(R.id.sorting)).setSelection(1);
        // Idling lets the spinner's selection callback run and resort the grid.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (View item : items(grid)) {
            titles.add(((TextView) item.findViewById(R.id.dvr_item_title)).getText().toString());
        }
        List<String> sortedTitles = new ArrayList<>(titles);
        Collections.sort(sortedTitles);
        // Collections.sort uses String's natural, case-sensitive order, so the grid's title sort
        // must match it for these titles.
        assertEquals(sortedTitles, titles);

        activity.findViewById(R.id.tab_failed).performClick();
        // The failed tab shows every loaded recording with FAILED status.
        assertEquals(count(DvrStatus.FAILED), items(grid).size());
        activity.findViewById(R.id.tab_recording).performClick();
        for (View item : items(grid)) {
            // Every cell on the recording tab shows its progress bar.
            assertEquals(View.VISIBLE, item.findViewById(R.id.recording_progress).getVisibility());
        }
    }

    /** Loaded recordings with that status (an event may end while the test runs). */
    private static int count(DvrStatus status) {
        int count = 0;
        for (Dvr dvr : DvrProvider.getInstance().getRequests().values()) {
            // Adds 1 for each match, so a status with no recordings gives 0.
            count += dvr.getStatus() == status ? 1 : 0;
        }
        return count;
    }

    @Test
    public void emptyLibraryOffersTheGuide() throws Exception {
        BackendServer.get().recordings.get("demo").clear();
        DvrLibraryActivity activity = start(new Intent(mApp, DvrLibraryActivity.class), R.id.container, ErrorFragment.class);

        assertEquals("No recordings yet", text(activity, R.id.title));
        Button button = (Button) activity.findViewById(R.id.button);
        assertEquals(activity.getString(R.string.button_open_channel_guide), button.getText().toString());
        button.performClick();
        // The shadow records the intent the button sent instead of starting the guide.
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), guide.getComponent().getClassName());
        // The default 0 makes a missing extra fail this assertion.
        assertEquals(258, guide.getIntExtra("INITIAL_FRAGMENT", 0));
    }

    @Test
    public void recordedItemPlaysThenDeleteAsksAndRemovesIt() throws Exception {
        // Finished and with video, so the details offer Watch.
        int eventId = eventIdWithStatus("finished", true);
        // openDetails also adds the guide row that the deletion is checked against.
        DvrLibraryActivity activity = openDetails(eventId, "finished").get();
        assertEquals("Recorded", text(activity, R.id.page_title));
        assertEquals(DvrProvider.getInstance().getRequestById(eventId).getEvent().getName(),
                text(activity, R.id.selected_dvr_item_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selected_dvr_item_watch_button).getVisibility());

        activity.findViewById(R.id.selected_dvr_item_watch_button).performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(DvrPlaybackActivity.class.getName(), watch.getComponent().getClassName());
        // The player is built from the exact intent the Watch button sent.
        DvrPlaybackActivity player = Robolectric.buildActivity(DvrPlaybackActivity.class, watch).setup().get();
        // The VideoView is the first child of the container with that id.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(R.id.brightcove_video_view)).getChildAt(0);
        assertEquals("http://127.0.0.1:8085/streams/dvr-" + eventId + ".m3u8", shadowOf(video).getVideoPath());

        assertEquals("The recording has been deleted.", confirmRemoval(activity));
        assertNull(DvrProvider.getInstance().getRequestById(eventId));
        assertFalse(BackendServer.get().recordings.get("demo").containsKey(eventId));
        assertEquals(0, guideRows(eventId));
        // Applies the queued fragment change so the container shows the library again.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DvrLibraryActivityFragment);
    }

    @Test
    public void cancellingAScheduledRecordingAsksFirst() throws Exception {
        // A scheduled recording that has no video yet.
        int eventId = eventIdWithStatus("pending", false);
        DvrLibraryActivity activity = openDetails(eventId, "pending").get();
        assertEquals("Scheduled", text(activity, R.id.page_title));
        // Scheduled recordings offer no Watch button.
        assertEquals(View.GONE, activity.findViewById(R.id.selected_dvr_item_watch_button).getVisibility());

        activity.findViewById(R.id.selected_dvr_item_delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(BackendServer.get().recordings.get("demo").containsKey(eventId));

        // Removing a scheduled recording shows the cancelled text, where a finished one shows
        // deleted.
        assertEquals("The recording has been cancelled.", confirmRemoval(activity));
        assertFalse(BackendServer.get().recordings.get("demo").containsKey(eventId));
        assertEquals(0, guideRows(eventId));
    }

    @Test
    public void aLibraryLeftWhileLoadingLoadsOnReturn() throws Exception {
        // Create to resume runs no answer.
        final ActivityController<DvrLibraryActivity> library = Robolectric.buildActivity(DvrLibraryActivity.class,
                new Intent(mApp, DvrLibraryActivity.class)).create().start().resume();
        // Stopped before any answer was delivered, the library must load again after restart.
        library.pause().stop();
        library.restart().resume();
        // await idles the main looper so the answers arrive while the screen is resumed.
        assertTrue(BackendTestSupport.await(() -> shown(library.get(), R.id.container) instanceof DvrLibraryActivityFragment));
    }

    @Test
    public void answersAfterTheUserLeftReachNoScreenAndADeletionStillRemovesTheRow() throws Exception {
        // The player of an unknown recording, left before its answer, sends nobody to the library.
        Robolectric.buildActivity(DvrPlaybackActivity.class, new Intent(mApp, DvrPlaybackActivity.class)
                .putExtra("dvr_item_id", 999)).create().start().resume().pause().stop().destroy();
        // Half a second lets the answer come back after destruction. It must start no activity.
        BackendTestSupport.idle(500);
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // Details left before their item came: the item request is out once the fragment shows.
        final int eventId = eventIdWithStatus("finished", true);
        final ActivityController<DvrLibraryActivity> left = Robolectric.buildActivity(DvrLibraryActivity.class,
                new Intent(mApp, DvrLibraryActivity.class).putExtra("selected_dvr_item_id", eventId)).create().start().resume();
        // The details fragment shows before its item answer, so destroying now leaves that answer
        // to arrive with no screen.
        assertTrue(BackendTestSupport.await(() -> shown(left.get(), R.id.container) instanceof DvrItemDetailsFragment));
        left.pause().stop().destroy();
        // Lets the item answer arrive after destruction.
        BackendTestSupport.idle(500);

        // Details of an unknown recording left with Home before the answer: its error shows on return.
        final ActivityController<DvrLibraryActivity> leftWithHome = Robolectric.buildActivity(DvrLibraryActivity.class,
                new Intent(mApp, DvrLibraryActivity.class).putExtra("selected_dvr_item_id", 999)).create();
        // An array so the anonymous callback can store the hold.
        final AutoCloseable[] detailsHeld = new AutoCloseable[1];
        // Registered before start so it sees the details fragment's view being created. false
        // limits it to this manager's own fragments.
        leftWithHome.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                try {
                    detailsHeld[0] = f instanceof DvrItemDetailsFragment ? BackendTestSupport.holdAnswers() : detailsHeld[0];
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }, false);
        leftWithHome.start().resume();
        assertTrue(BackendTestSupport.await(() -> detailsHeld[0] != null));
        // Saving state before stop is what leaving with Home does. The error answer is then
        // released while the activity is stopped.
        leftWithHome.pause().saveInstanceState(new Bundle()).stop();
        detailsHeld[0].close();
        // The error fragment is expected in the container once the held answer is delivered.
        assertTrue(BackendTestSupport.await(() -> shown(leftWithHome.get(), R.id.container) instanceof ErrorFragment));
        // Runs the return and then destroys the activity.
        leftWithHome.restart().resume().pause().stop().destroy();

        // Left after confirming a deletion.
        ActivityController<DvrLibraryActivity> details = openDetails(eventId, "finished");
        // Answers stay held through the click and destruction. Closing at the end of the block
        // lets the delete answer reach a destroyed screen.
        try (AutoCloseable held = BackendTestSupport.holdAnswers()) {
            details.get().findViewById(R.id.selected_dvr_item_delete_button).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
            details.pause().stop().destroy();
        }
        // The guide row must still go even though no screen is left.
        assertTrue(BackendTestSupport.await(() -> guideRows(eventId) == 0));
        assertNull(DvrProvider.getInstance().getRequestById(eventId));
        // The removal's toast still shows after the screen has gone.
        assertEquals("The recording has been deleted.", ShadowToast.getTextOfLatestToast());
    }

    /** A recording of demo's in the stand-in with that status, with or without its video. */
    private static int eventIdWithStatus(String status, boolean withVideo) throws Exception {
        // One Answer serves as both listeners. Its await idles the main looper for up to 10 s.
        BackendTestSupport.Answer list = new BackendTestSupport.Answer();
        Api.getInstance(RuntimeEnvironment.getApplication()).getDvrFiles(list, list);
        JSONArray results = list.await().response.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject dvr = results.getJSONObject(i);
            if (dvr.getString("status").equals(status) && dvr.has("video") == withVideo) {
                return dvr.getJSONObject("event").getInt("id");
            }
        }
        // Fails the test when demo has no such recording.
        throw new AssertionError("No " + status + " recording");
    }

    /** The details of that recording, which the guide's dvrs table lists too. */
    private ActivityController<DvrLibraryActivity> openDetails(int eventId, String status) throws Exception {
        // The row is added before the activity opens, so a later deletion can be seen removing it.
        insertGuideRow(eventId, status);
        final ActivityController<DvrLibraryActivity> details = Robolectric.buildActivity(DvrLibraryActivity.class,
                new Intent(mApp, DvrLibraryActivity.class).putExtra("selected_dvr_item_id", eventId)).setup();
        final DvrLibraryActivity activity = details.get();
        assertTrue(BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment alone is not enough: its details view is only visible once the item
                // has loaded.
                return shown(activity, R.id.container) instanceof DvrItemDetailsFragment
                        && activity.findViewById(R.id.selected_dvr_item_details).getVisibility() == View.VISIBLE;
            }
        }));
        return details;
    }

    /** Presses the delete button and confirms; returns the toast that the removal shows. */
    private static String confirmRemoval(DvrLibraryActivity activity) throws Exception {
        activity.findViewById(R.id.selected_dvr_item_delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any toast ends the wait, so this relies on no earlier toast in the same test.
                return ShadowToast.getLatestToast() != null;
            }
        }));
        return ShadowToast.getTextOfLatestToast();
    }

    /** The guide's dvrs row, as the guide updater stores it. */
    private void insertGuideRow(int eventId, String status) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("status", status);
        mApp.getContentResolver().insert(ChannelGuideContentProvider.CONTENT_URI_DVRS, values);
        // Exactly one row, so removal later shows as 0.
        assertEquals(1, guideRows(eventId));
    }

    private int guideRows(int eventId) {
        // The event id is bound as a selection argument instead of being written into the clause.
        Cursor cursor = mApp.getContentResolver().query(ChannelGuideContentProvider.CONTENT_URI_DVRS,
                new String[]{"event_id"}, "event_id = ?", new String[]{String.valueOf(eventId)}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The grid's cells in adapter order, after a layout. */
    private static List<View> items(RecyclerView grid) {
        // Exact 1280x2000 measure and layout make the RecyclerView create and bind its cells.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1280, 2000);
        // Sized to the adapter's count and filled with nulls, so a position without a laid-out
        // cell stays null.
        List<View> items = new ArrayList<>(Collections.nCopies(grid.getAdapter().getItemCount(), (View) null));
        for (int i = 0; i < grid.getChildCount(); i++) {
            int position = grid.getChildAdapterPosition(grid.getChildAt(i));
            // Children with no adapter position return a negative value and are skipped.
            if (position >= 0) {
                items.set(position, grid.getChildAt(i));
            }
        }
        return items;
    }
}

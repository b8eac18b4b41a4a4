/*
 * Drives the package chooser and package details screens end to end against a backend that is
 * started before each test and stopped after it. Each test builds the intent another screen would
 * send and hands Screens.start the container id and the fragment class expected there. It then
 * reads texts, clicks cards and buttons, and inspects the intents that Robolectric records rather
 * than launches. The first two tests walk forward to the details and back, one with and one
 * without a video id. The third leaves screens before their data arrives and checks which fragment
 * shows after restart. layOut forces a fixed size on lists so that RecyclerView creates child
 * views to read.
 */
package com.raltatia.ui.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.raltatia.ui.R;
import com.raltatia.ui.activity.ChannelActivity;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Package;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.raltatia.ui.Screens.shown;
import static com.raltatia.ui.Screens.start;
import static com.raltatia.ui.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Packages on the backend stand-in's data, started with the intents that a channel's Purchase
 * button (ChannelPlaybackFragment) and a video's Subscribe (VideoDetailsActivity) build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class ChoosePackageActivityTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void channelPurchaseListsItsPackagesAndACardOpensItsDetails() throws Exception {
        Intent purchase = new Intent(RuntimeEnvironment.getApplication(), ChoosePackageActivity.class)
                .putExtra("selected_channel_id", 2).putExtra("selected_channel_name", "Sports One");
        ChoosePackageActivity choose = start(purchase, R.id.container, ChoosePackageFragment.class);

        // The breadcrumbs are built from the channel name extra, so a different name in the intent
        // changes this text.
        assertEquals(" / Sports One / Packages", text(choose, R.id.breadcrumbs_more));
        assertEquals("Packages with this channel", text(choose, R.id.title));
        // Only after the forced measure and layout does the RecyclerView attach children; this
        // channel appears in two packages, and the second card is the one checked below.
        RecyclerView cards = layOut(choose, R.id.recyclerview);
        assertEquals(2, cards.getChildCount());
        View everything = cards.getChildAt(1);
        assertEquals("Everything", text(everything, R.id.package_title));
        assertEquals("24.99", text(everything, R.id.package_price));
        assertEquals("Every channel and every radio.", text(everything, R.id.package_description));
        // The nested channel list counts the package's 10 channels from its adapter rather than
        // from laid-out views; that is the 7 TV channels plus the 3 radios compared further down.
        assertEquals(10, ((RecyclerView) everything.findViewById(R.id.package_channels)).getAdapter().getItemCount());

        // Under Robolectric a click does not open the next screen; the started intent is only
        // recorded, and getNextStartedActivity removes it from the queue, so each later check
        // reads a fresh one.
        everything.performClick();
        Intent open = shadowOf(choose).getNextStartedActivity();
        assertEquals(3, open.getIntExtra("package_id", 0));
        // The details screen is started from the very intent the click built, so any extra the
        // card adds reaches it unchanged.
        PackageDetailsActivity details = start(open, R.id.container, PackageDetailsFragment.class);

        assertEquals(" / Everything", text(details, R.id.breadcrumbs));
        assertEquals("Everything - $24.99 /mo", text(details, R.id.title));
        assertEquals("Every channel and every radio.", text(details, R.id.description));
        // The live, catch-up and radio counts of 6, 1 and 3 are taken from the same package the
        // chooser listed with 10 channels.
        assertEquals("6 Live Channels", text(details, R.id.live_channels_title));
        assertEquals("1 Free\nCatchUp TV Channels", text(details, R.id.catchup_channels_title));
        assertEquals("3 Radio Channels", text(details, R.id.radio_channels_title));
        // Three rows (live, catch-up, radio) of six columns, the longest list.
        assertEquals(18, layOut(details, R.id.recyclerview).getAdapter().getItemCount());
        // Both screens read the package's radios alike: the chooser keeps them after the 7 TV channels.
        Package chosen = choose.getPackages().get(1);
        // Radio i in the details is compared with chooser channel 7 + i, so i from 0 to 2 checks
        // positions 7, 8 and 9.
        for (int i = 0; i < 3; i++) {
            Channel listed = chosen.getChannels().get(7 + i);
            Channel detailed = details.getRadioChannels().get(i);
            assertEquals(listed.getName(), detailed.getName());
            assertEquals(listed.getImageUrl(), detailed.getImageUrl());
        }

        // Back from the details records a new start of the chooser carrying the same channel id
        // and name, so the chooser is rebuilt for the channel it was first opened for.
        details.onBackPressed();
        Intent back = shadowOf(details).getNextStartedActivity();
        assertEquals(ChoosePackageActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("selected_channel_id", 0));
        assertEquals("Sports One", back.getStringExtra("selected_channel_name"));

        // Without a video id, the chooser's own back button starts ChannelActivity with
        // INITIAL_FRAGMENT set to 259, while the video case below expects the chooser to finish
        // instead.
        choose.findViewById(R.id.back_button).performClick();
        Intent channels = shadowOf(choose).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), channels.getComponent().getClassName());
        assertEquals(259, channels.getIntExtra("INITIAL_FRAGMENT", 0));
    }

    @Test
    public void videoSubscribeKeepsTheVideoAndBackFinishes() throws Exception {
        // Adding the video id 303 is what switches the chooser's back behaviour, and the id must
        // survive into the details screen.
        Intent subscribe = new Intent(RuntimeEnvironment.getApplication(), ChoosePackageActivity.class)
                .putExtra("selected_channel_id", 2).putExtra("selected_channel_name", "Sports One")
                .putExtra("selected_video_id", 303);
        ChoosePackageActivity choose = start(subscribe, R.id.container, ChoosePackageFragment.class);

        // Card 0 is package 2, Sports, so the first card in this channel's list is the cheaper
        // package.
        layOut(choose, R.id.recyclerview).getChildAt(0).performClick();
        Intent open = shadowOf(choose).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("package_id", 0));
        PackageDetailsActivity details = start(open, R.id.container, PackageDetailsFragment.class);
        assertEquals("Sports - $14.99 /mo", text(details, R.id.title));
        // The Sports package shows no radio row: its radio title view is GONE rather than showing
        // a zero count.
        assertEquals(View.GONE, details.findViewById(R.id.radio_channels_title).getVisibility());
        // back_to_offers records an intent that still carries video id 303, so the way back to the
        // video is kept.
        details.findViewById(R.id.back_to_offers).performClick();
        assertEquals(303, shadowOf(details).getNextStartedActivity().getIntExtra("selected_video_id", 0));

        // With a video id present, the back button finishes the chooser instead of starting
        // ChannelActivity.
        choose.findViewById(R.id.back_button).performClick();
        assertTrue(choose.isFinishing());
    }

    @Test
    public void packagesLeftWhileLoadingLoadOnReturn() throws Exception {
        // An intent without channel extras asks for every package, which is why three packages are
        // counted below.
        Intent all = new Intent(RuntimeEnvironment.getApplication(), ChoosePackageActivity.class);
        // Left before the list came (create to resume runs no answer).
        final ActivityController<ChoosePackageActivity> choose =
                Robolectric.buildActivity(ChoosePackageActivity.class, all).create().start().resume();
        // Stopping right after resume, before the main looper has run the answer, means the list
        // can only arrive while the screen is stopped or later; restart and resume must still end
        // with the chooser fragment shown.
        choose.pause().stop();
        choose.restart().resume();
        assertTrue(BackendTestSupport.await(() -> shown(choose.get(), R.id.container) instanceof ChoosePackageFragment));

        // Left once the list came, with the details out: none of them reaches the stopped screen.
        final ActivityController<ChoosePackageActivity> again =
                Robolectric.buildActivity(ChoosePackageActivity.class, all).create().start().resume();
        // This time the list is awaited first, so the screen is left with packages already
        // present.
        assertTrue(BackendTestSupport.await(() -> !again.get().getPackages().isEmpty()));
        again.pause().stop();
        // idle(500) lets queued work run for half a second while the activity is stopped; whatever
        // lands then must not stop the resumed screen from showing its fragment.
        BackendTestSupport.idle(500);
        again.restart().resume();
        assertTrue(BackendTestSupport.await(() -> shown(again.get(), R.id.container) instanceof ChoosePackageFragment));
        // After the return the full list is intact: three packages, and 10 channels on the third.
        assertEquals(3, again.get().getPackages().size());
        assertEquals(10, again.get().getPackages().get(2).getChannels().size());

        // A package's details left before it came, for a package and for one there is not.
        int[] packageIds = {3, 999};
        Class<?>[] shownOnReturn = {PackageDetailsFragment.class, ErrorFragment.class};
        for (int i = 0; i < packageIds.length; i++) {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), PackageDetailsActivity.class)
                    .putExtra("package_id", packageIds[i]);
            final ActivityController<PackageDetailsActivity> details =
                    Robolectric.buildActivity(PackageDetailsActivity.class, open).create().start().resume();
            details.pause().stop();
            BackendTestSupport.idle(500);
            details.restart().resume();
            final Class<?> expected = shownOnReturn[i];
            // expected is copied into a final local because the lambda captures it; assertTrue
            // fails if await reports that the condition never held.
            assertTrue(BackendTestSupport.await(() -> expected.isInstance(shown(details.get(), R.id.container))));
        }
    }

    /**
     * Measures the list at exactly 4000 by 1000 pixels and lays it out there, so that a
     * RecyclerView in a screen Robolectric never laid out gets child views; the wide area lets
     * cards beyond the first be bound and read by getChildAt.
     */
    private static RecyclerView layOut(Activity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 1000);
        return list;
    }
}

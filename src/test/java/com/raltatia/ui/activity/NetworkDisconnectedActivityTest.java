/*
 * Checks through Robolectric that losing the network while a screen is resumed opens
 * NoNetworkActivity, that a paused screen starts nothing on the same broadcast, and that
 * NoNetworkActivity finishes once a broadcast arrives with the network kept. networkChanged drives
 * both tests: it clears the shadow connectivity manager's active network for a disconnect, sends
 * the connectivity broadcast and drains the main looper so receivers act before the assertions.
 */
package com.raltatia.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkDisconnectedActivityTest {

    /** The system's connectivity broadcast, which ConnectivityActionReceiver turns into CONNECTED or DISCONNECTED. */
    private static void networkChanged(Context context, boolean connected) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // For a connect, the shadow's active network info is left as it is.
        if (!connected) {
            shadowOf(connectivityManager).setActiveNetworkInfo(null);
        }
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast now; without it the next-started-activity
        // checks would run before any receiver reacted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disconnectWhileResumedOpensNoNetworkScreen() {
        ActivityController<ResendActivationEmailActivity> controller =
                Robolectric.buildActivity(ResendActivationEmailActivity.class).setup();
        ResendActivationEmailActivity activity = controller.get();

        networkChanged(activity, false);
        // getNextStartedActivity removes the intent it returns, so the assertNull below sees only
        // screens started after the pause.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoNetworkActivity.class.getName(), started.getComponent().getClassName());

        // After pause the same disconnect must start nothing.
        controller.pause();
        networkChanged(activity, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noNetworkScreenClosesWhenConnected() {
        NoNetworkActivity activity = Robolectric.buildActivity(NoNetworkActivity.class).setup().get();

        networkChanged(activity, true);

        assertTrue(activity.isFinishing());
    }
}

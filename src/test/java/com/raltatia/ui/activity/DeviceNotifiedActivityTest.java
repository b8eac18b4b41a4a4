package com.raltatia.ui.activity;

import android.content.Intent;
import android.widget.TextView;

import com.raltatia.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceNotifiedActivityTest {

    private static DeviceNotifiedActivity show(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceNotifiedActivity.class).putExtras(extras);
        return Robolectric.buildActivity(DeviceNotifiedActivity.class, intent).setup().get();
    }

    private static String text(DeviceNotifiedActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void typeChoosesTheTexts() {
        DeviceNotifiedActivity locked = show(new Intent().putExtra("TYPE", 259)
                .putExtra("TITLE", "Device Locked").putExtra("MESSAGE", "Too many devices"));
        assertEquals("Device Locked", text(locked, R.id.device_notified_title));
        assertEquals("Too many devices", text(locked, R.id.device_notified_message));

        DeviceNotifiedActivity limit = show(new Intent().putExtra("TYPE", 260)
                .putExtra("MESSAGE", "http://127.0.0.1:8085/upgrade"));
        assertEquals(limit.getString(R.string.device_notified_playback_limit_title), text(limit, R.id.device_notified_title));
        assertTrue(text(limit, R.id.device_notified_message).endsWith("http://127.0.0.1:8085/upgrade"));

        DeviceNotifiedActivity loggedOut = show(new Intent().putExtra("TYPE", 261));
        assertEquals(loggedOut.getString(R.string.device_notified_logout_message), text(loggedOut, R.id.device_notified_message));
    }
}

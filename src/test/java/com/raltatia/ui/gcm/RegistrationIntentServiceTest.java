package com.raltatia.ui.gcm;

import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void subscribesToRadioTopic() {
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();

        assertTrue(GcmPubSub.getSubscribedTopics().contains("/topics/radio"));
    }
}

/*
 * Checks that Installation.id returns a non-empty id, gives the same id on a second call, and
 * stores it in the INSTALLATION file in the app's files directory. The config swaps the manifest's
 * application class for a plain Application.
 */
package com.raltatia.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallationTest {

    @Test
    public void idIsKeptInTheFilesDirAndStable() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        String id = Installation.id(context);
        assertFalse(id.isEmpty());
        assertEquals(id, Installation.id(context));
        // The id is compared with the file's whole content, so nothing but the id may be written
        // there.
        assertEquals(id, FileUtils.readFileToString(new File(context.getFilesDir(), "INSTALLATION"), StandardCharsets.UTF_8));
    }
}

package com.raltatia.ui.helper;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An id made once per installation of the app: a random UUID written to a file in the app's files
 * directory on first use and read back afterwards.
 */
public class Installation {

    private static final String INSTALLATION = "INSTALLATION";

    private static String sId = null;

    public static synchronized String id(Context context) {
        if (sId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    FileUtils.writeStringToFile(installation, UUID.randomUUID().toString(), StandardCharsets.UTF_8);
                }
                sId = FileUtils.readFileToString(installation, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sId;
    }
}

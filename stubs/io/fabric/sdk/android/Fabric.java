/*
 * Stand-in for Fabric's set-up call. There is no Fabric service here: with() only keeps the kits
 * it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Kit[] sKits = new Kit[0];

    public static void with(Context context, Kit... kits) {
        sKits = kits;
    }
}

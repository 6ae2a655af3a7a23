/*
 * Reports whether an active network is connected, through the static context, which must be
 * assigned before the first call.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity. AudioCacheService hands it the application context.
 */
public class NetworkChecker {
    static Context context;

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // not connected.
        return info != null && info.isConnected();
    }
}

/*
 * Reports whether the currently active network claims internet access, answering false when the
 * connectivity service or the network's capabilities are unavailable.
 */
package com.zalmefen.passguardpro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class NetworkUtil {

    /** True when the active network reports internet capability. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // With no active network the capabilities come back null, which the next line turns into
        // false.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}

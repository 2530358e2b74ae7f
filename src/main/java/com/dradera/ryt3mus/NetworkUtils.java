/*
 * Reports whether the active network is connected and of a given type, Wi-Fi or mobile, using the
 * connectivity service.
 */
package com.dradera.ryt3mus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkUtils {
    static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    static boolean isMobileConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when there is no manager, no active network, no connection, or an active network
        // of another type.
        return info != null && info.isConnected() && info.getType() == type;
    }
}

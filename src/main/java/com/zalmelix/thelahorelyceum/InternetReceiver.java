/*
 * Logs whether an active network is available and connected each time it receives a broadcast. It
 * changes no app state, and any exception from the connectivity lookup is swallowed.
 */
package com.zalmelix.thelahorelyceum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null && connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().isAvailable() && connectivity.getActiveNetworkInfo().isConnected())
                Log.e("TheLahoreLyceum", "Internet Connected");
            else Log.e("TheLahoreLyceum", "Internet Disconnected");
        }
        catch (Exception ignored) { }
    }
}

// Stand-in for Google App Indexing (not served): records the actions started and
// ended through a connected client, and sends them nowhere.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Object API = "AppIndex.API";
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    public static final class AppIndexApi {
        public void start(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "start " + action.type + " connected=" + client.isConnected());
        }

        public void end(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "end " + action.type + " connected=" + client.isConnected());
        }
    }
}

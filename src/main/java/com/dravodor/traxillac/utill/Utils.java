package com.dravodor.traxillac.utill;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

public class Utils {
    private static final int NOT_CONNECTED = 0;
    private static final int WIFI = 1;
    private static final int MOBILE = 2;

    /**
     * @return NOT_CONNECTED (0) without a connected network, else WIFI or MOBILE
     */
    public static int getConnectivityStatusString(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return NOT_CONNECTED;
        }
        return network.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : MOBILE;
    }

    /**
     * @return the key's value as a string, or "" when it is missing or null
     */
    public static String getFromJson(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key);
    }
}

package com.dravodor.traxillac.utill;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * The logged-in session, kept in the app's SharedPreferences.
 */
public class PrefManager {
    private static final String PREF_NAME = "traxillac_session";
    private static final String KEY_SID = "sid";
    private static final String KEY_SUB_ID = "sub_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_ROLE = "user_role";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_TYPE_OF_APP = "type_of_app";
    // In the order of setFunctionalAccess's parameters.
    private static final String[] ACCESS_KEYS = {"route_function", "vendor_function", "staff_function",
            "customer_function", "vehicle_function", "speedalert_function", "tripsheet_function",
            "pickuppoint_function", "consumer_function", "trip_function", "unsceduled_tripsheet_function",
            "personal_tracking_function"};
    // In the order of saveLabels's parameters.
    private static final String[] LABEL_KEYS = {"dashboard_menu", "tripsheet_menu", "unscheduled_tripsheet_menu",
            "vehicle_location_menu", "trip_master_menu", "vendor_menu", "staff_menu", "consumer_menu",
            "vehicle_menu"};

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the session that the login gives.
     */
    public void createLoginSession(String sid, String subId, String userId, String userRole, String mobile,
                                   String userName, String typeOfApp) {
        pref.edit().putString(KEY_SID, sid).putString(KEY_SUB_ID, subId).putString(KEY_USER_ID, userId)
                .putString(KEY_USER_ROLE, userRole).putString(KEY_MOBILE, mobile)
                .putString(KEY_USER_NAME, userName).putString(KEY_TYPE_OF_APP, typeOfApp).apply();
    }

    public void clearSession() {
        pref.edit().clear().apply();
    }

    public String getSID() {
        return pref.getString(KEY_SID, "");
    }

    public String getSubId() {
        return pref.getString(KEY_SUB_ID, "");
    }

    public String getUserId() {
        return pref.getString(KEY_USER_ID, "");
    }

    public String getUserRole() {
        return pref.getString(KEY_USER_ROLE, "");
    }

    public String getMobileNumber() {
        return pref.getString(KEY_MOBILE, "");
    }

    public String getUserName() {
        return pref.getString(KEY_USER_NAME, "");
    }

    public String getTypeOfApp() {
        return pref.getString(KEY_TYPE_OF_APP, "");
    }

    /**
     * Stores the access string of each function: route, vendor, staff, customer, vehicle, speed alert,
     * trip sheet, pickup point, consumer, trip, unscheduled trip sheet and personnel tracking.
     */
    public void setFunctionalAccess(String... access) {
        save(ACCESS_KEYS, access);
    }

    public HashMap<String, String> getFunctionalAccess() {
        return load(ACCESS_KEYS);
    }

    /**
     * Stores the menu labels: dashboard, trip sheet, unscheduled trip sheet, vehicle location, trip
     * master, vendor, staff, consumer and vehicle.
     */
    public void saveLabels(String... labels) {
        save(LABEL_KEYS, labels);
    }

    public HashMap<String, String> getLabels() {
        return load(LABEL_KEYS);
    }

    private void save(String[] keys, String[] values) {
        SharedPreferences.Editor editor = pref.edit();
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], values[i]);
        }
        editor.apply();
    }

    // Only the keys that were saved.
    private HashMap<String, String> load(String[] keys) {
        HashMap<String, String> map = new HashMap<>();
        for (String key : keys) {
            if (pref.contains(key)) {
                map.put(key, pref.getString(key, ""));
            }
        }
        return map;
    }
}

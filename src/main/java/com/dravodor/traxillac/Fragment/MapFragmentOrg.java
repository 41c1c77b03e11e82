/*
 * Once FragmentMap has its map, posts the session's encrypted fields and turns the reply's
 * vehicles into a "location" array for loadData, the same shape the vehicle list's locate button
 * produces. onFragmentResume and onFragmentPause close and reopen the four inherited sockets.
 */
package com.dravodor.traxillac.Fragment;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.traxillac.Application.MyApplication;
import com.dravodor.traxillac.helper.VehicleFragmentListener;
import com.dravodor.traxillac.utill.MCrypt;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The vehicle-location screen: a FragmentMap without arguments that, once its map is ready, shows
 * every vehicle the user sees. MainActivity closes and reopens its live sockets as the screen
 * leaves or comes back to the top.
 */
public class MapFragmentOrg extends FragmentMap implements VehicleFragmentListener {

    @Override
    public void onMapReady(GoogleMap map) {
        // FragmentMap's own setup of the map runs before any vehicle data is requested.
        super.onMapReady(map);
        StringRequest postReq = new StringRequest(Request.Method.POST, "https://www.portal.example/app/getMyVehicle.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", "" + response);
                        // The reply can come after the user has left; a detached fragment drops it
                        // instead of loading it.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            // Each vehicle is mapped as the vehicle list's locate button maps one.
                            JSONArray info = new JSONObject(response).getJSONObject("vehicle").getJSONArray("info");
                            JSONArray location = new JSONArray();
                            for (int i = 0; i < info.length(); i++) {
                                JSONObject object = info.getJSONObject(i);
                                // Keys are renamed on the way: "d" gets deviceID, "deviceID" gets
                                // vehicleID and "acc" gets estatus. A vehicle missing any field
                                // throws and no vehicle is shown, since loadData runs only after
                                // the loop.
                                location.put(new JSONObject()
                                        .put("d", object.getString("deviceID"))
                                        .put("deviceID", object.getString("vehicleID"))
                                        .put("acc", object.getString("estatus"))
                                        .put("lat", object.getString("lat"))
                                        .put("lng", object.getString("lng"))
                                        .put("Registration", object.getString("Registration"))
                                        .put("speed", object.getString("speed"))
                                        .put("updated_time", object.getString("updated_time")));
                            }
                            // An empty info array still reaches loadData as an empty location
                            // array.
                            loadData(new JSONObject().put("location", location));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Each value is encrypted with MCrypt and sent as hex; if one throws, the request
                // goes with only the fields put before it.
                MCrypt cript = new MCrypt();
                try {
                    params.put("mobile", MCrypt.bytesToHex(cript.encrypt(mPref.getMobileNumber())));
                    params.put("uid", MCrypt.bytesToHex(cript.encrypt(mPref.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(cript.encrypt(mPref.getUserRole())));
                    params.put("SID", MCrypt.bytesToHex(cript.encrypt(mPref.getSID())));
                    params.put("bid", MCrypt.bytesToHex(cript.encrypt("0")));
                } catch (Exception e) {
                    Log.e(TAG, "" + e.toString());
                }
                return params;
            }
        };
        // Queued with MyApplication's shared tag.
        MyApplication.getInstance().addToRequestQueue(postReq);
    }

    @Override
    public void onFragmentResume() {
        // Closes whatever sockets are open, then reconnects, so each resume starts from
        // disconnected sockets.
        onFragmentPause();
        connectVehicleListner();
    }

    @Override
    public void onFragmentPause() {
        // A socket is null until it has been connected, so each is checked before disconnecting.
        if (socket1 != null) {
            socket1.disconnect();
        }
        if (socket2 != null) {
            socket2.disconnect();
        }
        if (socket3 != null) {
            socket3.disconnect();
        }
        if (socket4 != null) {
            socket4.disconnect();
        }
    }
}

package com.dravodor.traxillac.Fragment;

import android.widget.Toast;

import com.dravodor.traxillac.R;

import org.json.JSONObject;

/**
 * The pickup-point screen. MainActivity hands it the trip events of the trip socket.
 */
public class AddPickuppointFragment extends PlainScreenFragment {

    public AddPickuppointFragment() {
        super(null);
    }

    @Override
    String getTitle() {
        return getString(R.string.pickup_points);
    }

    /**
     * Tells the user that a trip started or completed.
     *
     * @param object the socket message, whose "fn" is updateTripStarted or updateTripCompleted
     */
    public void updateFromNode(JSONObject object) {
        String event = object.optString("fn").equals("updateTripStarted") ? "started" : "completed";
        Toast.makeText(getActivity(), "Trip " + object.optString("trip_name") + " " + event, Toast.LENGTH_LONG).show();
    }
}

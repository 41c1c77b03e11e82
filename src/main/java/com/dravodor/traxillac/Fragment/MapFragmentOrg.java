package com.dravodor.traxillac.Fragment;

import com.dravodor.traxillac.helper.VehicleFragmentListener;

/**
 * The vehicle-location screen: a FragmentMap without arguments, whose live sockets MainActivity
 * closes and reopens as the screen leaves or comes back to the top.
 */
public class MapFragmentOrg extends FragmentMap implements VehicleFragmentListener {

    @Override
    public void onFragmentResume() {
        onFragmentPause();
        connectVehicleListner();
    }

    @Override
    public void onFragmentPause() {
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

package com.dravodor.traxillac.helper;

/**
 * Told by MainActivity when a vehicle screen comes to the top of the back stack or leaves it.
 */
public interface VehicleFragmentListener {
    void onFragmentResume();

    void onFragmentPause();
}

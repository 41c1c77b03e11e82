package com.dravodor.traxillac.Fragment;

/**
 * The trip master screen.
 */
public class TripsMasterFragment extends PlainScreenFragment {

    public TripsMasterFragment() {
        super("trip_master_menu");
    }
}

package com.dravodor.traxillac.Fragment;

/**
 * The unscheduled trip sheet screen.
 */
public class UnScheduledFragment extends PlainScreenFragment {

    public UnScheduledFragment() {
        super("unscheduled_tripsheet_menu");
    }
}

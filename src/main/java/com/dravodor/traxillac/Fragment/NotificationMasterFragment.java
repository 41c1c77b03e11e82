/*
 * A plain screen titled with the saved label under "dashboard_menu".
 */
package com.dravodor.traxillac.Fragment;

/**
 * The dashboard screen.
 */
public class NotificationMasterFragment extends PlainScreenFragment {

    public NotificationMasterFragment() {
        super("dashboard_menu");
    }
}

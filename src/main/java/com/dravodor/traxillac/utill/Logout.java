package com.dravodor.traxillac.utill;

import android.app.Activity;
import android.view.View;

public class Logout {

    /**
     * Clears the stored session and closes the screen.
     *
     * @param activity the screen to close
     * @param view     the screen's root view
     */
    public void Logmeout(Activity activity, View view) {
        new PrefManager(activity).clearSession();
        activity.finish();
    }
}

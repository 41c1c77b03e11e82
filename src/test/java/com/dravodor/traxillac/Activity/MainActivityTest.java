/*
 * Each test logs in through AppTestCase, starts MainActivity and drives it through the static
 * drawer, the back button, connectivity broadcasts or the backend's control URL. The tests cover
 * drawer navigation, logout, back handling, the network bar and the trip socket service. Checks
 * read the fragment in the content container, the action bar, dialogs, toasts and Robolectric's
 * records of started and stopped services and broadcasts.
 */
package com.dravodor.traxillac.Activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravodor.traxillac.AppTestCase;
import com.dravodor.traxillac.Fragment.AddPickuppointFragment;
import com.dravodor.traxillac.Fragment.ConsumerFragment;
import com.dravodor.traxillac.Fragment.FragmentStaffs;
import com.dravodor.traxillac.Fragment.FragmentVList;
import com.dravodor.traxillac.Fragment.MapFragmentOrg;
import com.dravodor.traxillac.Fragment.NotificationMasterFragment;
import com.dravodor.traxillac.Fragment.TripSheetFragment;
import com.dravodor.traxillac.Fragment.TripsMasterFragment;
import com.dravodor.traxillac.Fragment.UnScheduledFragment;
import com.dravodor.traxillac.Fragment.VendorFragment;
import com.dravodor.traxillac.LocationHelperService.TripSocketService;
import com.dravodor.traxillac.R;
import com.dravodor.traxillac.utill.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Navigation, logout and back; the network bar; the trip socket service. */
public class MainActivityTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Searches the view tree depth first for a TextView whose text is exactly equal to the given
     * text. It returns the first match in child order, or null if none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void eachDrawerItemOpensItsScreenInPlaceOfTheBackStack() throws Exception {
        MainActivity activity = startMain();
        // Each row holds a drawer item identifier, the fragment class that item must show and the
        // expected action bar title.
        Object[][] screens = {{4L, TripSheetFragment.class, "Trip Sheets"}, {12L, UnScheduledFragment.class, "Unscheduled Trips"},
                {11L, MapFragmentOrg.class, "Vehicle Location"}, {8L, TripsMasterFragment.class, "Trip Master"},
                {10L, VendorFragment.class, "Vendors"}, {9L, FragmentStaffs.class, "Staff Members"},
                {7L, ConsumerFragment.class, "Consumers"}, {2L, FragmentVList.class, "Fleet"},
                {1L, NotificationMasterFragment.class, "My Dashboard"}};
        for (Object[] screen : screens) {
            // Passing true fires the drawer's selection listener, as a tap would.
            MainActivity.drawer.setSelection((long) screen[0], true);
            waitUntil(((Class<?>) screen[1]).getSimpleName(), () -> ((Class<?>) screen[1]).isInstance(screen(activity)));
            // Every item leaves exactly one back stack entry, so a selection replaces the stack
            // instead of growing it.
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals(screen[2], activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void logoutAsksThenStopsTheTripServiceAndClearsTheSession() throws Exception {
        MainActivity activity = startMain();
        // Item 100001 opens the logout dialog. Cancelling it must close the dialog and leave the
        // activity open.
        MainActivity.drawer.setSelection(100001L, true);
        latestDialog().findViewById(R.id.cancel_button).performClick();
        assertFalse(latestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // Makes the activity manager report TripSocketService as running, so the logout has a
        // running service to stop.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TripSocketService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        MainActivity.drawer.setSelection(100001L, true);
        latestDialog().findViewById(R.id.logout_button).performClick();

        assertEquals(TripSocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After logout the SID reads as PrefManager's default, which means the session was
        // cleared.
        assertEquals("", new PrefManager(app).getSID());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheDrawerPopsScreensAndExitsOnTheSecondPress() throws Exception {
        MainActivity activity = startMain();
        // Opens the drawer without animation, so it is open at once.
        MainActivity.drawer.getDrawerLayout().openDrawer(MainActivity.drawer.getSlider(), false);
        assertTrue(MainActivity.drawer.isDrawerOpen());
        activity.onBackPressed();
        // About 960 ms of frames. The drawer's close scroller only advances when computeScroll
        // runs, so the test calls it on each frame itself.
        for (int frame = 0; frame < 60; frame++) {
            idleFor(16);
            MainActivity.drawer.getDrawerLayout().computeScroll();  // what each drawn frame does
        }
        assertFalse(MainActivity.drawer.isDrawerOpen());
        assertTrue(screen(activity) instanceof NotificationMasterFragment);

        // The 1000 ms of idling lets the fragment transaction and its animations finish before
        // back is pressed.
        activity.addFragment(new ConsumerFragment());
        idleFor(1000);
        activity.onBackPressed();
        waitUntil("the dashboard", () -> screen(activity) instanceof NotificationMasterFragment);

        activity.addFragment(new AddPickuppointFragment());
        idleFor(1000);
        activity.onBackPressed();
        // Back from the pickup point screen leads to the trip sheet, not the dashboard, and leaves
        // one entry.
        waitUntil("the trip sheet", () -> screen(activity) instanceof TripSheetFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // The first back on the last screen only shows the exit hint.
        activity.onBackPressed();
        idleFor(100);
        assertNotNull(findText(activity.getWindow().getDecorView(), "Click back again to exit"));
        // After about 2100 ms the earlier press no longer counts. The next back acts as a first
        // press again, and only the quick second one finishes the activity and kills the process.
        idleFor(2000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * A null active network means no connection. The broadcast is what the screens' network bars
     * react to, and 100 ms of idling delivers it.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(100);
    }

    @Test
    public void networkBarShowsWithoutNetworkOnBothScreens() throws Exception {
        MainActivity main = startMain();
        setNetwork(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.internetSnack).getVisibility());
        setNetwork(true);
        assertEquals(View.GONE, main.findViewById(R.id.internetSnack).getVisibility());

        // Opens a completed trip dated today to check that the route screen has the same network
        // bar.
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, new Intent(app, RouteActivity.class)
                .putExtra("trip_id", "41").putExtra("trip_status", "COMP").putExtra("ts_id", "501")
                .putExtra("date", today("yyyy-MM-dd"))).setup().get();
        setNetwork(false);
        assertEquals(View.VISIBLE, route.findViewById(R.id.internetSnack).getVisibility());
        setNetwork(true);
        assertEquals(View.GONE, route.findViewById(R.id.internetSnack).getVisibility());
    }

    @Test
    public void tripServiceBringsTripEventsToThePickupPointScreen() throws Exception {
        MainActivity activity = startMain();
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and runs its start command.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TripSocketService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(TripSocketService.class, started).create().startCommand(0, 1);
        activity.addFragment(new AddPickuppointFragment());

        for (String event : new String[]{"started", "completed"}) {
            // The control request is posted repeatedly until the pickup point screen's toast names
            // the trip and the event, because the socket connects some time after the service
            // starts.
            postUntil("trip?tsid=503&event=" + event, "the trip " + event,
                    () -> ("Trip Thrissur Shuttle " + event).equals(ShadowToast.getTextOfLatestToast()));
        }
        ArrayList<String> actions = new ArrayList<>();
        // The service's rebroadcast of each socket message appears among the application's
        // recorded broadcasts.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            actions.add(broadcast.getAction());
        }
        assertTrue(actions.contains("socket_message_trxilla"));
    }
}

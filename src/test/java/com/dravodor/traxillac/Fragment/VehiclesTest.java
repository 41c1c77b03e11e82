/*
 * Robolectric tests of the vehicle list (drawer item 2), the per-vehicle map it opens, and the
 * vehicle-location map (drawer item 11). The tests use backend fixes posted through control and
 * postUntil. openVehicles sets the activity and vehicles fields that the row, vehicle and locate
 * helpers read. Private map state (mMap, markers, moveCamclicked, marker icons) is read by
 * reflection through field. The socket helpers check the four socket fields that the list and
 * location screens hold, including that a pause or a repeated resume closes the old set and opens
 * a new one.
 */
package com.dravodor.traxillac.Fragment;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravodor.traxillac.Activity.MainActivity;
import com.dravodor.traxillac.AppTestCase;
import com.dravodor.traxillac.DataItem.Item;
import com.dravodor.traxillac.R;
import com.dravodor.traxillac.utill.DateTimeUtils;
import com.dravodor.traxillac.utill.PrefManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Vehicles, the vehicle map and the vehicle-location screen. */
public class VehiclesTest extends AppTestCase {
    private MainActivity activity;
    private FragmentVList vehicles;

    /**
     * Starts the main activity, selects drawer item 2, waits for a FragmentVList, then waits for
     * the given number of vehicle rows.
     */
    private void openVehicles(int rows) throws Exception {
        activity = startMain();
        MainActivity.drawer.setSelection(2L, true);
        waitUntil("the vehicle list", () -> screen(activity) instanceof FragmentVList);
        vehicles = (FragmentVList) screen(activity);
        waitUntil(rows + " vehicles", () -> rows(vehicles.listView) == rows);
    }

    private Item vehicle(int position) {
        return vehicles.objAdapter.getItem(position);
    }

    private View row(int position) {
        return vehicles.objAdapter.getView(position, null, vehicles.listView);
    }

    /**
     * A null socket counts as not connected, so this can be polled before the screen has created
     * its sockets. It is true only when every socket passed in is connected.
     */
    private static boolean connected(Socket... sockets) {
        for (Socket socket : sockets) {
            if (socket == null || !socket.connected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Has no null check, so it is only given sockets that already exist. It is true when none of
     * them is connected.
     */
    private static boolean disconnected(Socket... sockets) {
        for (Socket socket : sockets) {
            if (socket.connected()) {
                return false;
            }
        }
        return true;
    }


    /** The vehicle map opened by the locate button of that row. */
    private FragmentMap locate(int position) throws Exception {
        // The previous screen is recorded so that the wait needs a new screen. In
        // mapStatusFollowsIgnitionAndSpeed the second locate starts from a FragmentMap, and an
        // instanceof check alone would pass at once.
        Object before = screen(activity);
        row(position).findViewById(R.id.locate_me_on_map).performClick();
        waitUntil("the vehicle map", () -> screen(activity) != before && screen(activity) instanceof FragmentMap);
        FragmentMap map = (FragmentMap) screen(activity);
        // The map is only usable once its private mMap field has been set, so the test waits for
        // it through reflection.
        waitUntil("the map", () -> field(map, "mMap") != null);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Marker> markers(FragmentMap map) throws Exception {
        return (HashMap<String, Marker>) field(map, "markers");
    }

    @Test
    public void listsRefreshesFiltersAndUpdatesTheDrawer() throws Exception {
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        // Only the third flag is "0000"; the staff flag still reads "1111", and the staff drawer
        // item (9) is expected to be present.
        pref.setFunctionalAccess("1111", "1111", "0000", "1111", "1111", "1111", "1111", "1111", "1111", "1111", "1111", "1111");
        openVehicles(3);

        assertEquals("1111", pref.getFunctionalAccess().get("staff_function"));
        assertTrue(MainActivity.drawer.getDrawerItem(9L) != null);
        assertEquals("KL07AB1234", ((TextView) row(0).findViewById(R.id.v_reg_no)).getText());
        assertEquals("32.5 Km/h, ignition on", ((TextView) row(0).findViewById(R.id.v_speed)).getText());

        // The screen is paused before the fix is posted, so the moved position of vehicle 1 is
        // expected to arrive through the pull-to-refresh reload.
        vehicles.onFragmentPause();
        control("gps?imei=358899051234562&lat=10.0300&lng=76.3200&speed=12&acc=1");
        pullToRefresh(vehicles.refreshLayout);
        waitUntil("the moved vehicle", () -> vehicle(1).getLat().equals("10.0300"));
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());

        search((Toolbar) vehicles.getView().findViewById(R.id.toolbar), "lynx");
        waitUntil("one vehicle", () -> rows(vehicles.listView) == 1);
        assertEquals("KL07CD5678", vehicle(0).getVregNo());
    }

    @Test
    public void filterSheetListsOnlyTheChosenVehicle() throws Exception {
        openVehicles(3);

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // Thrissur has one vehicle, picked by its name "Force Traveller". The resulting single row
        // is checked by its device id.
        waitUntil("two branches", () -> entries(vehicles.branchSpinner) == 2);
        pick(vehicles.branchSpinner, "Thrissur");
        waitUntil("Thrissur's vehicle", () -> entries(vehicles.vehicleSpinner) == 1);
        pick(vehicles.vehicleSpinner, "Force Traveller");
        vehicles.branchSpinner.getRootView().findViewById(R.id.save_button).performClick();

        waitUntil("only that vehicle", () -> rows(vehicles.listView) == 1);
        assertEquals("358899051234563", vehicle(0).getDeviceId());
    }

    @Test
    public void filterSheetPreselectsASingleBranchAndTheRowsStayLive() throws Exception {
        logInAsBranchManager();
        openVehicles(1);

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        waitUntil("the branch's vehicle", () -> entries(vehicles.vehicleSpinner) == 1);
        assertEquals("Thrissur", vehicles.branchSpinner.getText().toString());

        // The sheet's own load leaves the shown rows live.
        postUntil("gps?imei=358899051234563&lat=10.5400&lng=76.2300&speed=20&acc=1", "the live row",
                () -> vehicle(0).getVSpeed().equals("20"));
    }

    @Test
    public void addVehicleRefusesEachFieldInTurnThenAddsIt() throws Exception {
        openVehicles(3);
        shadowOf(activity).clickMenuItem(R.id.action_add_vehicle);
        View sheet = vehicles.mBottomSheetDialog.getWindow().getDecorView();

        // Parallel arrays per field: layout and edit-text ids, the error shown while the field is
        // empty, and a valid value. Each save click flags field i, then fills it, so after six
        // passes the seventh click adds the vehicle.
        int[][] fields = {{R.id.v_nameLayout, R.id.v_name_text}, {R.id.regnoLayout, R.id.regno_text},
                {R.id.deviceLayout, R.id.device_imei_text}, {R.id.simLayout, R.id.sim_text},
                {R.id.mobileLayout, R.id.mobile_text}, {R.id.driverLayout, R.id.drivername_text}};
        String[] errors = {"Enter valid name", "Enter valid Reg no", "Enter valid imei", "Enter valid number",
                "Enter valid number", "Enter valid name"};
        String[] values = {"Eicher Skyline", "KL07GH4321", "358899051234564", "9847000004", "9847044444", "Biju Thomas"};
        for (int i = 0; i < fields.length; i++) {
            sheet.findViewById(R.id.save_button).performClick();
            assertEquals(errors[i], ((TextInputLayout) sheet.findViewById(fields[i][0])).getError());
            ((EditText) sheet.findViewById(fields[i][1])).setText(values[i]);
        }
        sheet.findViewById(R.id.save_button).performClick();

        // Adding closes the sheet and raises a toast with the registration. The new vehicle only
        // shows as a fourth row after a refresh.
        waitUntil("the sheet to close", () -> !vehicles.mBottomSheetDialog.isShowing());
        assertEquals("Vehicle KL07GH4321 added", ShadowToast.getTextOfLatestToast());
        pullToRefresh(vehicles.refreshLayout);
        waitUntil("four vehicles", () -> rows(vehicles.listView) == 4);
        assertEquals("358899051234564", vehicle(3).getDeviceId());

        // Without a position it has no marker until its first fix, which is titled by its registration.
        FragmentMap map = locate(3);
        assertTrue(markers(map).isEmpty());
        // A fix with speed 0 and acc 0 creates the marker, and the panel then reads "Stopped".
        postUntil("gps?imei=358899051234564&lat=10.0500&lng=76.3000&speed=0&acc=0", "the first fix", () -> map.cPos != null);
        assertEquals("KL07GH4321", map.cPos.getTitle());
        assertEquals("Stopped", map.speedText.getText().toString());
    }

    @Test
    public void liveFixesChangeTheRowUntilTheScreenIsLeft() throws Exception {
        openVehicles(3);

        // A live fix for vehicle 11 changes its row without a refresh: position, speed text with
        // the ignition state, and the update time.
        postUntil("gps?imei=358899051234561&lat=10.0200&lng=76.3300&speed=45&acc=0", "the live row",
                () -> vehicle(0).getVSpeed().equals("45"));
        assertEquals("10.0200, 76.3300", ((TextView) row(0).findViewById(R.id.v_position)).getText());
        assertEquals("45 Km/h, ignition off", ((TextView) row(0).findViewById(R.id.v_speed)).getText());
        // The updated-time text must no longer begin with its initial value, so the live fix
        // replaced it.
        assertFalse(((TextView) row(0).findViewById(R.id.v_updated)).getText().toString().startsWith("Dec 16, 2026 04:00"));

        // Leaving the list through the drawer has to close all four sockets.
        MainActivity.drawer.setSelection(1L, true);
        waitUntil("the sockets to close", () -> disconnected(vehicles.socket1, vehicles.socket2, vehicles.socket3,
                vehicles.socket4));
    }

    @Test
    public void locateOpensTheVehicleMapThatFollowsItsFixes() throws Exception {
        openVehicles(3);
        FragmentMap map = locate(0);

        Marker marker = markers(map).get("11");
        // The marker title joins the reg no and the speed with two decimals, unlike the one
        // decimal in the list row. The icon resource is read by reflection.
        assertEquals("KL07AB1234\n32.50 Km/h", marker.getTitle());
        assertEquals(R.drawable.bus_start, field(field(marker, "icon"), "resourceId"));
        waitUntil("the bottom panel", () -> map.bottomLayout.getVisibility() == View.VISIBLE);
        assertEquals("KL07AB1234", map.deviceNameedittext.getText().toString());
        assertEquals("32.50 Km/h", map.speedText.getText().toString());
        // The expected text comes from the same DateTimeUtils conversion, from the zoned input
        // pattern to the display pattern.
        assertEquals(DateTimeUtils.getFormattedDate("2026-12-16 09:30:00+0530", "yyyy-MM-dd HH:mm:ssz",
                "MMM dd, yyyy hh:mm a"), map.lastUpdatedText.getText().toString());
        assertEquals("KL07AB1234", activity.getSupportActionBar().getTitle());

        marker.showInfoWindow();
        // Clicking the info window hides it and records the marker id "11" as the one the camera
        // follows.
        map.onInfoWindowClick(marker);
        assertFalse(marker.isInfoWindowShown());
        assertEquals("11", field(map, "moveCamclicked"));

        // A later fix for the same vehicle moves the followed marker and updates its speed and
        // time in the bottom panel.
        postUntil("gps?imei=358899051234561&lat=10.0400&lng=76.3500&speed=45&acc=1", "the followed marker",
                () -> Math.abs(marker.getPosition().latitude - 10.04) < 1e-3);
        assertEquals("45.00 Km/h", map.speedText.getText().toString());
        assertFalse(map.lastUpdatedText.getText().toString().startsWith("Dec 16, 2026 04:00"));
    }

    @Test
    public void mapStatusFollowsIgnitionAndSpeed() throws Exception {
        // A fix without an ignition state: the vehicle's locate string then ends in an empty field.
        control("gps?imei=358899051234562&lat=10.0300&lng=76.3200&speed=0&acc=");
        openVehicles(3);

        Marker off = markers(locate(1)).get("12");
        assertEquals("KL07CD5678\nStopped", off.getTitle());
        assertEquals(R.drawable.bus, field(field(off, "icon"), "resourceId"));
        assertEquals("KL08EF9012\nIdle", markers(locate(2)).get("13").getTitle());
    }

    @Test
    public void vehicleLocationShowsEachVehicleAndReopensItsSockets() throws Exception {
        activity = startMain();
        // Drawer item 11 opens MapFragmentOrg, titled "Vehicle Location", with one marker per
        // vehicle.
        MainActivity.drawer.setSelection(11L, true);
        waitUntil("the vehicle location", () -> screen(activity) instanceof MapFragmentOrg);
        MapFragmentOrg location = (MapFragmentOrg) screen(activity);
        assertEquals("Vehicle Location", activity.getSupportActionBar().getTitle());

        waitUntil("a marker a vehicle", () -> markers(location).size() == 3);
        assertEquals("KL07AB1234\n32.50 Km/h", markers(location).get("11").getTitle());
        assertEquals("KL07CD5678\nStopped", markers(location).get("12").getTitle());
        Marker tracked = markers(location).get("13");
        assertEquals("KL08EF9012\nIdle", tracked.getTitle());
        CameraPosition camera = ((GoogleMap) field(location, "mMap")).getCameraPosition();
        // Bounds the camera only: zoom above 2 and a target inside the given latitude and
        // longitude box, not an exact position.
        assertTrue(camera.zoom > 2 && camera.target.latitude > 10.0159 && camera.target.latitude < 10.5276
                && camera.target.longitude > 76.2144 && camera.target.longitude < 76.3419);
        // Clicking marker 12's info window fills the bottom panel at once with its reg no and
        // status.
        location.onInfoWindowClick(markers(location).get("12"));
        assertEquals(View.VISIBLE, location.bottomLayout.getVisibility());
        assertEquals("KL07CD5678", location.deviceNameedittext.getText().toString());
        assertEquals("Stopped", location.speedText.getText().toString());

        // The fix is posted only once all four sockets report connected.
        waitUntil("the sockets", () -> connected(location.socket1, location.socket2, location.socket3, location.socket4));
        postUntil("gps?imei=358899051234563&lat=10.5400&lng=76.2300&speed=20&acc=1", "the tracked marker",
                () -> Math.abs(tracked.getPosition().latitude - 10.54) < 1e-3);
        Socket[] first = {location.socket1, location.socket2, location.socket3, location.socket4};

        // A pause has to close the current four sockets. The resume that follows creates four new
        // ones, and the old set stays closed.
        location.onFragmentPause();
        waitUntil("the sockets to close", () -> disconnected(first));
        location.onFragmentResume();
        waitUntil("new sockets", () -> connected(location.socket1, location.socket2, location.socket3, location.socket4));
        Socket[] second = {location.socket1, location.socket2, location.socket3, location.socket4};
        assertTrue(disconnected(first));

        // A second resume without a pause still replaces the sockets, and the set it replaces must
        // end up disconnected.
        location.onFragmentResume();
        waitUntil("newer sockets", () -> location.socket1 != second[0]
                && connected(location.socket1, location.socket2, location.socket3, location.socket4));
        waitUntil("the second set to close", () -> disconnected(second));
    }
}

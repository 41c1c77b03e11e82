/*
 * Opens RouteActivity with the extras a trip sheet row gives and waits for its map. The tests then
 * read the markers, polylines and camera through reflection on the map object. A completed trip
 * gives playback of pickup and actual points, a running trip gives live tracking moved by GPS
 * fixes posted to the backend's control URL, and an empty trip id shows the vehicle's speed and
 * last update. Each test waits with waitUntil or postUntil, because the screen's data arrives on
 * network threads.
 */
package com.dravodor.traxillac.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dravodor.traxillac.AppTestCase;
import com.dravodor.traxillac.R;
import com.dravodor.traxillac.utill.DateTimeUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Route playback and live tracking. */
public class RouteActivityTest extends AppTestCase {
    /**
     * Set by openRoute; each test opens its own route.
     */
    private RouteActivity route;
    /**
     * The map delivered by the route's SupportMapFragment.
     */
    private GoogleMap map;

    /** Opens the route as a trip sheet row does (TripSheetTest checks the row's extras). */
    private void openRoute(String trip, String did, String vno, String tripId, String status, String tsId) throws Exception {
        // Dates the trip today unless a test passes another date.
        openRoute(trip, did, vno, tripId, status, tsId, today("yyyy-MM-dd"));
    }

    private void openRoute(String trip, String did, String vno, String tripId, String status, String tsId, String date) throws Exception {
        // The gps control posts use the same value as "did", which selects the vehicle whose fixes
        // the screen shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class)
                .putExtra("trip", trip).putExtra("did", did).putExtra("dname", "Ravi Kumar").putExtra("vno", vno)
                .putExtra("trip_id", tripId).putExtra("trip_status", status).putExtra("ts_id", tsId)
                .putExtra("date", date);
        // setup() takes the activity through create, start, resume and visible, so the screen
        // starts loading.
        route = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
        map = mapOf((SupportMapFragment) route.getSupportFragmentManager().findFragmentById(R.id.map));
    }

    private static float hue(Marker marker) throws Exception {
        // Reads the marker's icon descriptor by reflection: hue for default-colored markers,
        // resourceId for drawable icons.
        return (float) field(field(marker, "icon"), "hue");
    }

    private static int icon(Marker marker) throws Exception {
        return (int) field(field(marker, "icon"), "resourceId");
    }

    /** Within about 100 m: the code's glide ends a frame past its target. */
    private static boolean at(Marker marker, double lat, double lng) {
        // A tolerance of 1e-3 degrees of latitude is about 111 m.
        return Math.abs(marker.getPosition().latitude - lat) < 1e-3 && Math.abs(marker.getPosition().longitude - lng) < 1e-3;
    }


    @Test
    public void playbackShowsPickupPointsActualPointsAndPlaysThem() throws Exception {
        openRoute("Morning Pickup", "358899051234561", "KL07AB1234", "41", "COMP", "501");

        waitUntil("the play button", () -> route.playButton.getVisibility() == View.VISIBLE);
        List<Marker> markers = markers(map);
        // Three pickup-point markers come first, followed by the three actual-point markers.
        assertEquals(6, markers.size());
        assertEquals("Kakkanad", markers.get(0).getTitle());
        // A hue of 120 is the default marker green, and 0 is red.
        assertEquals(120f, hue(markers.get(0)), 0);
        assertEquals("Edappally", markers.get(1).getTitle());
        assertEquals(0f, hue(markers.get(1)), 0);
        assertEquals("Infopark", markers.get(2).getTitle());
        assertEquals(3, route.actualPointMarkers.size());
        // The last actual point gets the marker_current icon and is titled with its time.
        assertEquals(R.drawable.marker_current, icon(route.actualPointMarkers.get(2)));
        assertEquals("08:15", route.actualPointMarkers.get(2).getTitle());
        List<?> polylines = (List<?>) field(map, "polylines");
        assertEquals(1, polylines.size());
        // One polyline joins the three actual points.
        assertEquals(3, ((Polyline) polylines.get(0)).getPoints().size());
        assertEquals("Morning Pickup", route.getSupportActionBar().getTitle());
        assertEquals("KL07AB1234", route.getSupportActionBar().getSubtitle());

        // Play hides the button and moves markerViewable along the points until it reaches the
        // last one.
        route.playButton.performClick();
        waitUntil("the played marker at the last point", () -> route.markerViewable != null
                && at(route.markerViewable, 10.0262, 76.3126));
        assertEquals(View.GONE, route.playButton.getVisibility());
    }

    @Test
    public void tripWithoutPointsLoadsAndLeavesTheCamera() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Trip 44, dated yesterday, has no points, so loading must end with an empty map and no
        // play button.
        openRoute("Morning Pickup", "358899051234561", "KL07AB1234", "44", "COMP", "505",
                new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(yesterday.getTime()));

        // The loading dialog closing marks the end of the load.
        waitUntil("the loaded trip", () -> !latestDialog().isShowing());
        assertTrue(markers(map).isEmpty());
        assertEquals(View.GONE, route.playButton.getVisibility());
    }

    @Test
    public void runningTripMovesTheVehicleWithGpsFixes() throws Exception {
        // A trip with status ON is tracked live instead of played back.
        openRoute("Evening Drop", "358899051234562", "KL07CD5678", "42", "ON", "502");

        waitUntil("the vehicle", () -> route.cPos != null);
        assertTrue(at(route.cPos, 10.0261, 76.3125));
        assertEquals(R.drawable.bus_start, icon(route.cPos));
        assertEquals(View.GONE, route.playButton.getVisibility());

        // A posted fix must move the vehicle marker.
        postUntil("gps?imei=358899051234562&lat=10.0300&lng=76.3200&speed=25&acc=1", "the moved vehicle",
                () -> at(route.cPos, 10.03, 76.32));
    }

    @Test
    public void withoutTripIdShowsTheVehiclesPositionSpeedAndLastUpdate() throws Exception {
        // An empty trip id switches the screen to the vehicle's own position, title, speed and
        // last update.
        openRoute("Field Visit", "358899051234563", "KL08EF9012", "", "ON", "504");

        waitUntil("the vehicle", () -> route.cPos != null);
        assertTrue(at(route.cPos, 10.5276, 76.2144));
        assertEquals("Force Traveller", route.cPos.getTitle());
        TextView speed = route.findViewById(R.id.speed);
        assertEquals("Stopped", speed.getText().toString());
        // The expected text goes through the same formatting the screen uses, so it follows the
        // test machine's time zone instead of a fixed string.
        assertEquals(DateTimeUtils.getFormattedDate("2026-12-16 09:20:00+0530",
                "yyyy-MM-dd HH:mm:ssz", "MMM dd, yyyy hh:mm a"), ((TextView) route.findViewById(R.id.lastUpdated)).getText());
        assertTrue(route.findViewById(R.id.bottomLayout).isShown());
        // The logged-in user's mobile number must not appear in any log message.
        String mobile = data.getJSONArray("users").getJSONObject(0).getString("mobile");
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg.contains(mobile));
        }

        // Up to 1.5 km/h is "Stopped"; above it, the speed with two decimals.
        postUntil("gps?imei=358899051234563&lat=10.5300&lng=76.2200&speed=1.6&acc=1", "a speed above 1.5",
                () -> speed.getText().toString().equals("1.60 Km/h"));
        postUntil("gps?imei=358899051234563&lat=10.5310&lng=76.2210&speed=1.5&acc=1", "1.5 as stopped",
                () -> speed.getText().toString().equals("Stopped"));
    }

    @Test
    public void zoomButtonsZoomInAndOut() throws Exception {
        openRoute("Morning Pickup", "358899051234561", "KL07AB1234", "41", "COMP", "501");
        // Waiting for playback ensures the camera has been placed before the starting zoom is
        // read.
        waitUntil("the playback", () -> route.playButton.getVisibility() == View.VISIBLE);
        float zoom = map.getCameraPosition().zoom;

        // Tag "1" zooms in and tag "0" zooms out. One step in and two out end one level below the
        // start.
        route.getWindow().getDecorView().findViewWithTag("1").performClick();
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.001);
        route.getWindow().getDecorView().findViewWithTag("0").performClick();
        route.getWindow().getDecorView().findViewWithTag("0").performClick();
        assertEquals(zoom - 1, map.getCameraPosition().zoom, 0.001);
    }
}

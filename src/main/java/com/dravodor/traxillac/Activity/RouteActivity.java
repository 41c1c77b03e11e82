/*
 * Shows one vehicle on a Google map in one of two modes chosen from the launching intent. With a
 * trip id it posts a playback request, marks the planned pickup points, draws the recorded points
 * as markers joined by a green polyline, and lets a play button step a marker along them. Without
 * a trip id it posts a vehicle lookup and shows the latest position, speed and update time. When
 * the trip status is ON, onResume opens four socket.io connections whose messages, filtered by the
 * stored SID and device id, move the vehicle marker live, and onPause disconnects them. Requests
 * go through the application's Volley queue with parameters encrypted by MCrypt and sent as hex,
 * and map updates from socket and playback threads are posted back to the main thread.
 */
package com.dravodor.traxillac.Activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.traxillac.Application.MyApplication;
import com.dravodor.traxillac.DataItem.Item;
import com.dravodor.traxillac.DataItem.PickupPointItem;
import com.dravodor.traxillac.Playback.MarkerAnimation;
import com.dravodor.traxillac.Playback.StoppableRunnable;
import com.dravodor.traxillac.R;
import com.dravodor.traxillac.utill.DateTimeUtils;
import com.dravodor.traxillac.utill.MCrypt;
import com.dravodor.traxillac.utill.PrefManager;
import com.dravodor.traxillac.utill.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Stays null until onMapReady runs; methods that touch the map assume the asynchronous map
     * load has already finished.
     */
    private GoogleMap mMap;
    PrefManager pref;
    /**
     * Replaced by a fresh list on every vehicle lookup response, so it only ever holds the
     * vehicles from the latest reply.
     */
    List<Item> arrayOfList = new ArrayList<>();

    String title;
    String vid = "";
    /**
     * The vehicle marker, created on the first plotted position and then only re-iconed or moved;
     * the socket handler and loadLocation both share it.
     */
    Marker cPos = null;
    String sDate = "";
    /**
     * Set after the first camera move so later loadLocation calls leave the camera and marker
     * position alone.
     */
    boolean isAnimated = false;
    /**
     * Every recorded drop point from the playback reply, including ones with blank coordinates;
     * its size, not the plotted count, decides whether the play button can appear.
     */
    ArrayList<PickupPointItem> actualDroppoints = new ArrayList<>();
    /**
     * Accumulates every plotted point from both modes so one bounds update can frame them all; it
     * is created anew in onCreate.
     */
    LatLngBounds.Builder builder;
    /**
     * Planned pickup points in reply order; the first gets the green marker, the last the red one,
     * and the rest the person pin.
     */
    ArrayList<LatLng> fixedpointLatLang = new ArrayList<>();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the playback thread run where the map may be touched.
     */
    final Handler handler = new Handler();
    /**
     * Recorded points with coordinates, in reply order; the play button thread walks this list and
     * tracePoints draws it.
     */
    ArrayList<LatLng> actualpointLatLang = new ArrayList<>();

    /**
     * Device id from the intent, replaced by the playback reply; socket messages are applied only
     * when their imei equals this value.
     */
    String did = "";
    private TextView updatedTimeText, noInternetSnack, speedText;
    /**
     * A trip id that is null, empty or the text "null" selects live tracking mode everywhere it is
     * tested; any other value selects playback.
     */
    private String trip_id, trip_status_id;
    FloatingActionButton playButton;
    private ProgressDialog pDialog;
    private MCrypt encrypt;
    /**
     * Compared against "ON" to open sockets and pick the running icon, and against "COMP" to offer
     * the play button.
     */
    private String runningStatus = "";
    /**
     * Parallel to fixedpointLatLang: index i names the point at index i, because both are appended
     * only when a point has coordinates.
     */
    ArrayList<String> ppNames = new ArrayList<>();
    /**
     * Frame clock for the Animator; stop removes pending frames from this handler, so frames must
     * be posted here to be cancelable.
     */
    private final android.os.Handler mHandler = new android.os.Handler();
    private Animator animator = new Animator();
    /**
     * The marker moved during button playback; it is created on the first played point and
     * animated to each following one.
     */
    Marker markerViewable;
    /**
     * Holds the most recent playback task so it can be referred to after the thread is started.
     */
    StoppableRunnable mTask;
    /**
     * Passed to the SSLContext used by every socket connection; it holds one X509TrustManager
     * defined in the initializer below.
     */
    private TrustManager[] trustAllCerts;
    {
        // An instance initializer, so the array is built before onCreate runs and is ready for
        // connectVehicleListner.
        trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    // Returns an empty issuer list, advertising no particular client certificate
                    // authorities.
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    public void checkClientTrusted(X509Certificate[] certs,
                                                   String authType) throws CertificateException {
                    }

                    // Checks that the leaf certificate is within its validity dates, then hands
                    // the whole chain to the first X509TrustManager from the platform's default
                    // factory and returns only if that manager accepts it. Any failure, including
                    // an empty chain that makes certs[0] throw, is rethrown as a
                    // CertificateException, and if the factory yields no X509 manager control
                    // falls through to the final throw.
                    public void checkServerTrusted(X509Certificate[] certs,
                                                   String authType) throws CertificateException {
                        try {
                            certs[0].checkValidity();
                            // Verify the chain against the platform's trusted certificate authorities
                            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            // Initialising the factory with a null KeyStore makes it use the
                            // platform's default set of trusted authorities.
                            factory.init((KeyStore) null);
                            for (TrustManager manager : factory.getTrustManagers()) {
                                if (manager instanceof X509TrustManager) {
                                    ((X509TrustManager) manager).checkServerTrusted(certs, authType);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            throw new CertificateException("Certificate not valid or trusted.");
                        }
                        // Reached only when no X509TrustManager was found, so the chain is
                        // rejected rather than silently accepted.
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                }
        };
    }

    /*Socket*/
    Socket socket1,socket2,socket3,socket4;
    /**
     * Wires the views, reads trip and vehicle details from the intent, starts the asynchronous map
     * load and then starts the mode's data fetch. The fetch is only queued here; its results
     * arrive later and may land before or after onMapReady.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);

        builder = new LatLngBounds.Builder();
        // Created before RoutePoints runs, because its onPreExecute clears this list and the
        // response handler fills it.
        actualPointMarkers = new ArrayList<>();

        // Activating the Up / Back Button at Action Bar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View bottomLayout = findViewById(R.id.bottomLayout);
        speedText = (TextView) findViewById(R.id.speed);
        updatedTimeText = (TextView) findViewById(R.id.lastUpdated);
        noInternetSnack = (TextView)findViewById(R.id.internetSnack);
        playButton = (FloatingActionButton)findViewById(R.id.play_pause);

        pref = new PrefManager(this);
        encrypt = new MCrypt();

        // Every extra may be null; several fields are compared with "null" as text because the
        // caller may pass that literal.
        title = getIntent().getStringExtra("trip");
        did = getIntent().getStringExtra("did");
        String dname = getIntent().getStringExtra("dname");
        String vno = getIntent().getStringExtra("vno");
        trip_id = getIntent().getStringExtra("trip_id");
        runningStatus = getIntent().getStringExtra("trip_status");
        trip_status_id =  getIntent().getStringExtra("ts_id");
        sDate = getIntent().getStringExtra("date");

        // Falls back to the driver name when no trip title was supplied, for example a live
        // tracking launch.
        if (title == null || title.equalsIgnoreCase("null"))
        {
            setTitle(dname);
        }else {
            setTitle(title);
        }

        // The registration number becomes the subtitle only when it is present and not the text
        // "null" or empty.
        if (vno!=null && !vno.equalsIgnoreCase("null") && !vno.equals("")){
            getSupportActionBar().setSubtitle(vno);
        }

        Log.e("Trip Status",""+runningStatus);

        pDialog = new ProgressDialog(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // mMap stays null until onMapReady; the playback handler checks it before placing pickup
        // markers, while other paths assume it is set.
        mapFragment.getMapAsync(this);

        // Playback hides the bottom speed and time panel because those readings only make sense
        // for a live vehicle.
        if (trip_id != null && !trip_id.equalsIgnoreCase("") && !trip_id.equalsIgnoreCase("null")) // Playback mode
        {
            bottomLayout.setVisibility(View.GONE);
            // Execution only enqueues the Volley request; the real work happens in its response
            // callback on the main thread.
            new RoutePoints().execute();
        }
        else // Live Tracking mode
        {
            bottomLayout.setVisibility(View.VISIBLE);
            // An empty vehicle id means no vehicleID parameter is sent; the lookup is narrowed
            // only by the device id, when one exists.
            getVList("");
        }

        // Starts one playback pass on a background thread so the per-point sleeps do not block the
        // UI, then hides the route markers and the button itself.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mTask = new StoppableRunnable() {
                    @Override
                    public void stoppableRun() {
                        if (actualpointLatLang != null){

                            // Reset so the first played point creates a fresh marker and zooms in
                            // rather than animating an old one.
                            i = 0;
                            // Walks every recorded point in order; with 10 points the pass takes
                            // about ten sleep intervals.
                            for (int al = 0; al < actualpointLatLang.size(); al++) {

                                try {
                                    // The pause between points gives each camera and marker
                                    // animation time to run before the next position is posted.
                                    Thread.sleep(MarkerAnimation.CAMERA_CHANGE_DURATION);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // A final copy of the loop index is needed because the posted
                                // runnable runs later, after al has moved on.
                                final int value = al;
                                // Map calls must happen on the main thread, so each step is posted
                                // to the main handler instead of running here.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("al is", ""+value);
                                        playback(actualpointLatLang.get(value));
                                    }
                                });
                            }
                        }
                    }
                };
                Thread myThread = new Thread(mTask);
                myThread.start();

                // The recorded point markers would hide the moving marker, so they are hidden for
                // the whole playback.
                showRouteMarkers(false);
                playButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only stores the map; nothing is drawn here, so data arriving earlier is drawn by its own
        // callback.
        mMap = googleMap;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sockets are opened on every resume while the trip is running, pairing with the
        // disconnects in onPause.
        if (runningStatus.equalsIgnoreCase("ON"))
        {
            connectVehicleListner();
        }
        // Register broadcast receivers for network check
        registerReceiver(networkCheck, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each socket may still be null when the trip was not running or setup failed, hence the
        // separate checks.
        if (socket1!=null){
            socket1.disconnect();
        }
        if (socket2!=null){
            socket2.disconnect();
        }
        if (socket3!=null){
            socket3.disconnect();
        }
        if (socket4!=null){
            socket4.disconnect();
        }
        // Unregister broadcast receivers
        unregisterReceiver(networkCheck);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow behaves like the system Back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Counts played points within a pass: 0 means the playback marker does not yet exist.
     */
    private int i=0;
    /**
     * First point of a pass: adds the playback marker and zooms to level 18 on it. Later points:
     * animates the marker over one second and pans the camera to the new spot. Null positions are
     * skipped.
     */
    private void playback(LatLng position) {
        if (position != null) {

            if (i == 0) {
                i++;
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position,18));
                markerViewable = mMap.addMarker(new MarkerOptions()
                        .title("")
                        .position(position)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_current)));
            } else {
                animateMarker(markerViewable, position);
                mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
            }
        }
    }
    /**
     * Renders a drawable into an ARGB_8888 bitmap at its intrinsic size so it can serve as a
     * marker icon. Before API 21 the drawable is wrapped and mutated first so changes to it do not
     * affect other users of the same resource.
     */
    private Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (Build.VERSION.SDK_INT < 21) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, otherwise the drawable would paint into a zero-sized
        // area.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Bound from the layout to the zoom buttons; a view tag of "1" zooms in and any other tag
     * zooms out.
     */
    public void zoomIn(View view){
        Object tag = view.getTag();

        if (tag.equals("1")){
            mMap.animateCamera(CameraUpdateFactory.zoomIn());
        }else {
            mMap.animateCamera(CameraUpdateFactory.zoomOut());
        }

    }
    /**
     * Slides a marker from its current spot to toPosition over 1000 ms, recomputing the position
     * every 16 ms on a handler. The interpolation is linear in latitude and longitude, which is
     * fine for the short hops it is used for.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition) {

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        // The start point is run through the projection to screen pixels and back, snapping it to
        // what is currently drawn.
        Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1000;
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Fraction of the animation done; at 250 ms elapsed it is 0.25, so the marker sits
                // a quarter of the way to the target.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Reposts itself about sixty times a second until t reaches 1.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
                else {
                    // Ensures the marker is shown once it arrives, in case it was hidden before
                    // the move.
                    marker.setVisible(true);
                }
            }
        });
    }

    /**
     * Draws the given points as one geodesic green line, 10 pixels wide, in list order.
     */
    private void tracePoints(ArrayList<LatLng> markers) {

        // Instantiates a new PolylineOptions object with all the given points.
        PolylineOptions options = new PolylineOptions().addAll(markers).geodesic(true);

        // Set properties of the contour
        options.color(Color.parseColor("#00C853"));
        options.width(10);

        // Get back the mutable Polyline
        Polyline polyline = mMap.addPolyline(options);
    }

    /**
     * Plots the vehicles from a lookup reply. Items without coordinates are skipped; each one that
     * has them is added to the bounds, and in live mode its update time and speed fill the panel.
     * The first plotted item creates the vehicle marker and zooms to it.
     */
    private void loadLocation(List<Item> result){

        Log.d("Load","Location");
        if (result != null && !result.isEmpty()) {

            for (Item item : result) {

                // Both coordinates must be present; a missing or empty value would make
                // parseDouble throw.
                if (item.getLat() != null && !item.getLat().equals("") && item.getLang() != null && !item.getLang().equals("")) {
                    LatLng location = new LatLng(Double.parseDouble(item.getLat()), Double.parseDouble(item.getLang()));
                    builder.include(location);

                    // The speed and time panel is only visible in live mode, so playback skips
                    // filling it.
                    if (trip_id == null || trip_id.equalsIgnoreCase("") || trip_id.equalsIgnoreCase("null")) {
                        // Setting last update time
                        if (item.getLastUpdated() != null && !item.getLastUpdated().equals("")) {
                            try {
                                // Converts a server timestamp such as 2024-01-05 14:30:00IST style
                                // text into the form Jan 05, 2024 02:30 PM.
                                updatedTimeText.setText(DateTimeUtils.getFormattedDate(item.getLastUpdated(),"yyyy-MM-dd HH:mm:ssz","MMM dd, yyyy hh:mm a"));
                            }
                            catch (Exception e){
                                // If the timestamp does not parse, the raw server text is shown
                                // instead of leaving the field blank.
                                updatedTimeText.setText(item.getLastUpdated());
                            }
                        }

                        // Speeds above 1.5 are shown with two decimals, so 42.456 becomes 42.46
                        // Km/h; 1.2, or a missing speed, shows Stopped.
                        String speed = "Stopped";
                        if (item.getVSpeed()!=null && !item.getVSpeed().equals("")){
                            speed = Double.parseDouble(item.getVSpeed()) > 1.5 ? String.format(Locale.getDefault(),"%.2f Km/h",Double.parseDouble(item.getVSpeed())) : "Stopped";
                        }
                        speedText.setText(speed);
                    }

                    // Running trips get the moving bus icon and others the plain bus icon.
                    if (cPos == null) {
                        if (runningStatus.equalsIgnoreCase("ON")){
                            cPos = mMap.addMarker(new MarkerOptions()
                                    .title(item.getVehicleName())
                                    .position(location)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_start)));
                        }
                        else
                        {
                            cPos = mMap.addMarker(new MarkerOptions()
                                    .title(item.getVehicleName())
                                    .position(location)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus)));
                        }

                        // The first position gets a zoom 16 close-up; isAnimated keeps later calls
                        // from pulling the camera back.
                        if (!isAnimated) {
                            CameraUpdate center
                                    = CameraUpdateFactory.newLatLngZoom(location,16);
                            mMap.animateCamera(center);
                            isAnimated = true;
                        }
                    } else {
                        if (runningStatus.equalsIgnoreCase("ON")){
                            cPos.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bus_start));
                        }
                        else
                        {
                            cPos.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bus));
                        }
                        // Once isAnimated is true, later calls only change the icon; the marker
                        // position and camera stay where they are.
                        if (!isAnimated) {
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(location));
                            animateMarker(cPos, location);

                            isAnimated = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Markers for the recorded points, filled by the playback handler and hidden or shown as a
     * group.
     */
    ArrayList<Marker> actualPointMarkers;

    /**
     * Toggles visibility of every recorded point marker; an empty or null list is ignored.
     */
    private void showRouteMarkers(boolean isVisible) {
        if (actualPointMarkers != null && !actualPointMarkers.isEmpty()) {
            for (Marker marker : actualPointMarkers) {
                marker.setVisible(isVisible);
            }
        }
    }

    /**
     * Posts a lookup for the user's vehicles, optionally narrowed by vID and by the device id. The
     * reply may carry functional access flags, which are saved to preferences, and an info array
     * that becomes Item objects for loadLocation. On a network error only a message is shown and
     * nothing is plotted.
     */
    private void getVList(final String vID) {

        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.fleet-api.example/app/getMyVehicle.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("getVlist response", "" + response);
                // A new list each time, so a failed parse leaves loadLocation only the items read
                // before the error.
                arrayOfList = new ArrayList<>();
                JSONObject j;
                if (response != null && response.length() != 0) {
                    try {

                        JSONObject jObj = new JSONObject(response);
                        JSONObject vehicle = jObj.getJSONObject("vehicle");

                        // The access block is optional; when present only its first entry is read.
                        if (!vehicle.isNull("fa")){

                            JSONObject f = vehicle.getJSONArray("fa").getJSONObject(0);
                            String staff = f.getString("staff");
                            String vendor = f.getString("vendor");
                            String Customer = f.getString("customer");
                            String vehicle1 = f.getString("vehicle");
                            String Route = f.getString("route");
                            String tripsheet = f.getString("tripsheet");
                            String speedAlert = f.getString("speedalert");
                            String pickup = f.getString("pickuppoint");
                            String consumer = f.getString("consumer");
                            String Trip = f.getString("trip");
                            // These two keys may be missing or null and then default to an empty
                            // string, while the other keys are required.
                            String tripsheetUnsc = f.has("tripsheetunscheduled")&&!f.isNull("tripsheetunscheduled") ? f.getString("tripsheetunscheduled") : "";
                            String personalTracking = f.has(getString(R.string.fa_personal_tracking))&&!f.isNull(getString(R.string.fa_personal_tracking)) ? f.getString(getString(R.string.fa_personal_tracking)) : "";

                            pref.setFunctionalAccess(Route,vendor,staff,Customer,vehicle1,speedAlert,tripsheet,pickup,consumer,Trip,tripsheetUnsc,personalTracking);

                        }

                        // A missing info array throws JSONException, which is logged, and
                        // loadLocation then gets an empty list.
                        JSONArray array = vehicle.getJSONArray("info");

                        for (int i = 0; i < array.length(); i++) {
                            j = array.getJSONObject(i);

                            // The address is not part of this reply, so it is set to empty.
                            Item data = new Item();

                            data.setVehicleName(j.getString("ModelName"));
                            data.setDeviceId(j.getString("deviceID"));
                            data.setVehicleId(j.getString("vehicleID"));
                            data.setVregNo(j.getString("Registration"));
                            data.setVSpeed(j.getString("speed"));
                            data.setv_status(j.getString("estatus"));
                            data.setVehicleStatus(j.getString("status"));
                            data.setLat(j.getString("lat"));
                            data.setLang(j.getString("lng"));
                            data.setLastUpdated(j.getString("updated_time"));
                            data.setAddress("");

                            arrayOfList.add(data);

                        }
                    }
                    catch (JSONException e) {

                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(RouteActivity.this, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                }
                // Runs after both success and parse failure, so the map reflects whatever items
                // were collected.
                loadLocation(arrayOfList);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("getVlist Error", "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
            }
        }) {

            @Override
            protected Map<String, String> getParams()
            {
                // Each value is encrypted and sent as hex text; if any step throws, the parameters
                // added so far are still sent.
                Map<String, String> params = new HashMap<>();
                try {


                    params.put("mobile",MCrypt.bytesToHex(encrypt.encrypt(pref.getMobileNumber())));
                    params.put("uid",MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                    params.put("urole",MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));
                    params.put("SID",MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));

                    if (vID != null && !vID.equalsIgnoreCase("")) {
                        params.put("vehicleID", MCrypt.bytesToHex(encrypt.encrypt(vID)));
                        Log.e("vehicleID", vID);
                    }
                    // did comes from the intent or from a playback reply, whichever was set last.
                    if (did != null && !did.equalsIgnoreCase("")) {

                        params.put("did", MCrypt.bytesToHex(encrypt.encrypt(did)));
                        Log.e("did", did);
                    }
                }
                catch (Exception e){
                    Log.e("getVlist", "Param Error: " + e.toString());
                }
                Log.e("getVlist", "Posting params: " + params.toString());
                return params;
            }
        };

        // Waits up to 60 seconds, retries once, and keeps the same timeout for the retry.
        strReq.setRetryPolicy(new DefaultRetryPolicy(60000,1,1));
        // Caching is off so every lookup reflects the vehicle's current state.
        strReq.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq);
    }
    //Check for network
    private final BroadcastReceiver networkCheck = new BroadcastReceiver() {
        // Shows the no-internet banner when the connectivity helper reports 0 and hides it
        // otherwise.
        @Override
        public void onReceive(Context context, Intent intent) {

            int status = Utils.getConnectivityStatusString(context);

            // Boot broadcasts are ignored so only connectivity changes drive the banner.
            if (!"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                // 0 means not connected
                if (status == 0) {

                    noInternetSnack.setVisibility(View.VISIBLE);
                } else {
                    noInternetSnack.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Opens four socket.io connections to the same host on ports built from the subscriber id, all
     * sharing one TLS context. Each socket logs its lifecycle events and forwards message events
     * whose dn matches the stored SID and whose fn names the expected update to
     * updatePersonnelTrackingData on the main thread. Any setup exception stops the remaining
     * sockets from being created and is only logged.
     */
    public void connectVehicleListner() {
        try {

            String sid = pref.getSubId();
            // Left-pads the subscriber id to at least three digits, so 7 becomes 007 and 42
            // becomes 042; longer ids are left as they are.
            while (sid.length()<3){
                sid = "0"+sid;
            }

            // The context uses the trust manager array above and a fresh SecureRandom for its
            // handshakes.
            SSLContext mySSLContext = SSLContext.getInstance("TLS");
            mySSLContext.init(null, trustAllCerts, new SecureRandom());
            // Also installed as the library default so connections made without explicit options
            // use the same context.
            IO.setDefaultSSLContext(mySSLContext);


            /*---------------------------------------------------------*/
            IO.Options opts = new IO.Options();
            opts.sslContext = mySSLContext;
            opts.secure = true;
            // The port is the prefix 11 followed by the padded id, so id 007 gives port 11007; the
            // same text is used in the URL below.
            opts.port = Integer.parseInt("11"+sid);

            Log.e("Vehicle Socket"," - https://fleet-socket.example:11"+sid);
            socket1 = IO.socket("https://fleet-socket.example:11"+sid,opts);

            // Fires for each new transport, letting the Origin header be added to every handshake
            // and polling request it makes.
            socket1.on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport)args[0];

                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>)args[0];
                            // The header carries only the prefix part of the port, not the padded
                            // subscriber id.
                            headers.put("Origin", Arrays.asList("https://fleet-socket.example:11"));

                        }
                    });
                }
            });
            socket1.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Route:110 Socket","connect_error");
                    // The first event argument is cast to Exception; a non-exception payload would
                    // throw inside the listener.
                    Exception e = (Exception) args[0];
                    Log.e("Socket","connect error :"+e);

                }
            });
            socket1.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Route:110 Socket","error");
                    Exception e = (Exception) args[0];
                    Log.e("Socket","error :"+e);

                }
            });
            socket1.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Route:110 Socket","reconnect_error");

                }
            });
            socket1.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Route:110 Socket","reconnecting");

                }
            });
            socket1.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    // Greets the server on every connect, including after automatic reconnects.
                    socket1.emit("hi");
                    Log.e("Route:110 Socket", "connect");
                    System.out.print(args);

                }
            });
            socket1.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Route:110 Socket", "disconnect");

                }
            });
            // connect is called before the message listener is attached; the listener is still
            // registered before any event can be delivered back to this thread's code.
            socket1.connect();
            socket1.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    final JSONObject dataRecived;

                    try
                    {
                        Log.e("Route:110 recived ",""+args[0]);

                        // The payload is read from its string form, so both JSON objects and JSON
                        // text are accepted.
                        dataRecived = new JSONObject(args[0].toString());

                        // A message is applied only when dn matches the stored SID and fn names
                        // the personnel tracking update; a missing fn throws and is logged.
                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(pref.getSID())
                                && dataRecived.getString("fn").equalsIgnoreCase("updatePersonnelTrackingData")) {
                            // Socket callbacks run on a library thread, so the map update is moved
                            // onto the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        updatePersonnelTrackingData(dataRecived);
                                    } catch (Exception e) {
                                        Log.e("Soc Err",""+e.toString());
                                    }

                                }
                            });
                        }
                    }
                    catch (Exception e){
                        Log.e("Soc Err",""+e.toString());
                    }
                }
            });


            /*---------------------------------------------------------*/
            IO.Options opts1 = new IO.Options();
            opts1.sslContext = mySSLContext;
            opts1.secure = true;
            // Prefix 7 with the padded id, so id 007 gives port 7007.
            opts1.port = Integer.parseInt("7"+sid);

            Log.e("Vehicle Socket"," - https://fleet-socket.example:7"+sid);
            // Same setup as the first socket, but this one forwards updateGPSData messages.
            socket2 = IO.socket("https://fleet-socket.example:7"+sid,opts1);

            socket2.on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport)args[0];

                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>)args[0];
                            headers.put("Origin", Arrays.asList("https://fleet-socket.example:7"));

                        }
                    });
                }
            });
            socket2.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("70 Socket","connect_error");
                    // The exception is read but not logged for this socket.
                    Exception e = (Exception) args[0];

                }
            });
            socket2.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("70 Socket","error");
                    Exception e = (Exception) args[0];
                    Log.e("Socket","error :"+e);

                }
            });
            socket2.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("70 Socket","reconnect_error");

                }
            });
            socket2.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("70 Socket","reconnecting");

                }
            });
            socket2.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    socket2.emit("hi");
                    Log.e("70 Socket", "connect");
                    System.out.print(args);

                }
            });
            socket2.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("70 Socket", "disconnect");

                }
            });
            socket2.connect();
            socket2.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    final JSONObject dataRecived;

                    try
                    {
                        Log.e("70 recived ",""+args[0]);

                        dataRecived = new JSONObject(args[0].toString());

                        // Messages must name updateGPSData here; they go through the same update
                        // method as the first socket.
                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(pref.getSID())
                                && dataRecived.getString("fn").equalsIgnoreCase("updateGPSData")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        updatePersonnelTrackingData(dataRecived);
                                    } catch (Exception e) {
                                        Log.e("Soc Err",""+e.toString());
                                    }

                                }
                            });
                        }
                    }
                    catch (Exception e){
                        Log.e("Soc Err",""+e.toString());
                    }
                }
            });

            /*---------------------------------------------------------*/
            IO.Options opts2 = new IO.Options();
            opts2.sslContext = mySSLContext;
            opts2.secure = true;
            // Prefix 51 with the padded id, so id 007 gives port 51007.
            opts2.port = Integer.parseInt("51"+sid);

            Log.e("Vehicle Socket"," - https://fleet-socket.example:51"+sid);
            socket3 = IO.socket("https://fleet-socket.example:51"+sid,opts2);

            socket3.on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport)args[0];

                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>)args[0];
                            headers.put("Origin", Arrays.asList("https://fleet-socket.example:51"));

                        }
                    });
                }
            });
            socket3.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("51 Socket","connect_error");
                    Exception e = (Exception) args[0];

                }
            });
            socket3.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("51 Socket","error");
                    Exception e = (Exception) args[0];
                    Log.e("Socket","error :"+e);

                }
            });
            socket3.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("51 Socket","reconnect_error");

                }
            });
            socket3.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("51 Socket","reconnecting");

                }
            });
            socket3.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    socket3.emit("hi");
                    Log.e("51 Socket", "connect");
                    System.out.print(args);

                }
            });
            socket3.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("51 Socket", "disconnect");

                }
            });
            socket3.connect();
            socket3.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    final JSONObject dataRecived;

                    try
                    {
                        Log.e("51 recived ",""+args[0]);

                        dataRecived = new JSONObject(args[0].toString());

                        // Same filter as the second socket: matching SID and updateGPSData.
                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(pref.getSID())
                                && dataRecived.getString("fn").equalsIgnoreCase("updateGPSData")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        updatePersonnelTrackingData(dataRecived);
                                    } catch (Exception e) {
                                        Log.e("Soc Err",""+e.toString());
                                    }

                                }
                            });
                        }
                    }
                    catch (Exception e){
                        Log.e("Soc Err",""+e.toString());
                    }
                }
            });

            /*---------------------------------------------------------*/
            IO.Options opts3 = new IO.Options();
            opts3.sslContext = mySSLContext;
            opts3.secure = true;
            // Prefix 53 with the padded id, so id 007 gives port 53007.
            opts3.port = Integer.parseInt("53"+sid);

            Log.e("Vehicle Socket"," - https://fleet-socket.example:53"+sid);
            socket4 = IO.socket("https://fleet-socket.example:53"+sid,opts3);

            socket4.on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport)args[0];

                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>)args[0];
                            headers.put("Origin", Arrays.asList("https://fleet-socket.example:53"));

                        }
                    });
                }
            });
            socket4.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("53 Socket","connect_error");
                }
            });
            socket4.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("53 Socket","error");
                    Exception e = (Exception) args[0];
                    Log.e("Socket","error :"+e);

                }
            });
            socket4.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("53 Socket","reconnect_error");
                    Exception e = (Exception) args[0];
                }
            });
            socket4.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("53 Socket","reconnecting");

                }
            });
            socket4.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    socket4.emit("hi");
                    Log.e("53 Socket", "connect");
                    System.out.print(args);

                }
            });
            socket4.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("53 Socket", "disconnect");

                }
            });
            socket4.connect();
            socket4.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    final JSONObject dataRecived;

                    try
                    {
                        Log.e("53 recived ",""+args[0]);

                        dataRecived = new JSONObject(args[0].toString());

                        // Same filter as the second and third sockets.
                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(pref.getSID())
                                && dataRecived.getString("fn").equalsIgnoreCase("updateGPSData")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        updatePersonnelTrackingData(dataRecived);
                                    } catch (Exception e) {
                                        Log.e("Soc Err",""+e.toString());
                                    }

                                }
                            });
                        }
                    }
                    catch (Exception e){
                        Log.e("Soc Err",""+e.toString());
                    }
                }
            });


        } catch (Exception e) {
            // Covers failures such as a non-numeric subscriber id making parseInt throw, or TLS
            // setup errors.
            Log.e("Socket Err",""+e.toString());

        }
    }
    /**
     * Applies one live position from a socket message, but only when its imei equals the tracked
     * device id. It fills the speed and time panel in live mode, leaves a current-position marker
     * at each reported point, and moves or creates the vehicle marker with an icon chosen from the
     * ignition flag. All six fields are required; a missing key throws JSONException to the
     * caller.
     */
    private void updatePersonnelTrackingData(JSONObject dataObj) throws JSONException {

        String imei = dataObj.getString("imei");
        String accStatus = dataObj.getString("acc_is");
        String speedValue = dataObj.getString("speed");
        String dateTime = dataObj.getString("date_time");
        String lat = dataObj.getString("lat");
        String lng = dataObj.getString("lng");

        if (did.equals(imei)) {
            Log.e("Location found", "Moving marker");

            if (lat != null && !lat.equals("") && lng != null && !lng.equals("")) {

                // The panel is hidden in playback, so only live mode updates it.
                if (trip_id == null || trip_id.equalsIgnoreCase("") || trip_id.equalsIgnoreCase("null")) {

                    // Setting last update time
                    updatedTimeText.setText(DateTimeUtils.getFormattedDate(dateTime,"EEE MMM dd yyyy HH:mm:ss z","MMM dd, yyyy hh:mm a"));
                    // Setting Speed
                    String speed = Double.parseDouble(speedValue) > 1.5 ? String.format(Locale.getDefault(),"%.2f Km/h",Double.parseDouble(speedValue)) : "Stopped";
                    speedText.setText(speed);
                }

                LatLng location = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                // A new marker is added for every accepted message, so the path travelled builds
                // up as a trail of markers.
                mMap.addMarker(new MarkerOptions()
                        .position(location)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_current)));

                int icon = R.drawable.bus;
                BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromResource(icon);
                if(accStatus!=null){
                    // An ignition flag of "1" picks the running bus icon; any other value keeps
                    // the plain one.
                    bitmapIcon = BitmapDescriptorFactory.fromResource(accStatus.equals("1") ? R.drawable.bus_start : R.drawable.bus);
                }
                // The first live position creates the vehicle marker and zooms to level 16.
                if (cPos == null) {
                    cPos = mMap.addMarker(new MarkerOptions()
                            .position(location)
                            .icon(bitmapIcon));
                    CameraUpdate center
                            = CameraUpdateFactory.newLatLngZoom(location,16);
                    mMap.animateCamera(center);
                } else {
                    // Later positions re-icon the marker and slide it over one second while the
                    // camera pans after it.
                    cPos.setIcon(bitmapIcon);


                    mMap.animateCamera(CameraUpdateFactory.newLatLng(location));
                    animateMarker(cPos, location);

                }
            }
        }
    }
    /**
     * Loads a recorded trip: shows a blocking spinner, queues the playback request, and in the
     * response draws planned points, recorded points and the route line, then frames everything.
     * The spinner is dismissed in the response and error callbacks, not in onPostExecute, because
     * the background step only enqueues the request.
     */
    private class RoutePoints extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears markers left from an earlier load so playback and visibility toggles see only
            // this trip's points.
            actualPointMarkers.clear();

            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setIndeterminate(true);
            pDialog.setTitle("Loading...");
            pDialog.setMessage("Please Wait....");
            pDialog.show();
            // The dialog cannot be cancelled, so the screen stays blocked until a response or
            // error dismisses it.
            pDialog.setCancelable(false);
        }

        /**
         * Only builds and enqueues the Volley request; the callbacks run later on the main thread,
         * so map calls inside them are allowed.
         */
        protected String doInBackground(String... args) {

            try
            {

                StringRequest strReq = new StringRequest(Request.Method.POST,
                        "https://www.fleet-api.example/app/getPlayBack.php", new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("Playback response", "" + response);

                        if (response != null && response.length() != 0) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                // The top-level key comes from a string resource, so the reply
                                // layout can match that resource value.
                                JSONObject tripSh = jObj.getJSONObject(getString(R.string.playbackInfo));

                                String status = tripSh.getString("status");

                                // Only status "1" is processed; any other status just dismisses
                                // the spinner.
                                if (status.equals("1")) {

                                    JSONObject tripObj = tripSh.getJSONArray("tripsheet").getJSONObject(0);
                                    // Either list may be JSON null; each is then skipped.
                                    JSONArray fixedPoints = tripObj.isNull("actualdroppoint") ? null : tripObj.getJSONArray("actualdroppoint");
                                    JSONArray actualPoints = tripObj.isNull("tripdroppointdetails") ? null : tripObj.getJSONArray("tripdroppointdetails");

                                    vid = tripObj.getString("vehicle_id");
                                    // Replaces the device id from the intent, so later socket
                                    // messages are matched against the trip's device.
                                    did = tripObj.getString("deviceid");

                                    if (fixedPoints != null && fixedPoints.length() > 0) {

                                        for (int i = 0; i < fixedPoints.length(); i++) {
                                            JSONObject fPoints = fixedPoints.getJSONObject(i);
                                            PickupPointItem item = new PickupPointItem();
                                            item.setPid(fPoints.getString("dpid"));
                                            item.setLatitude(fPoints.getString("lat"));
                                            item.setLongitude(fPoints.getString("lan"));
                                            item.setTime(fPoints.getString("droptime"));
                                            item.setName(fPoints.getString("address"));

                                            // Points with blank coordinates are left out of the
                                            // bounds, the point list and the names, keeping those
                                            // lists aligned.
                                            if (!item.getLatitude().equals("") && !item.getLongitude().equals("")) {

                                                builder.include(new LatLng(Double.valueOf(item.getLatitude()), Double.valueOf(item.getLongitude())));
                                                fixedpointLatLang.add(new LatLng(Double.valueOf(item.getLatitude()), Double.valueOf(item.getLongitude())));
                                                ppNames.add(item.getName());
                                            }
                                        }

                                        // At least two planned points are needed to mark a start
                                        // and an end; otherwise the user sees No route available.
                                        if (mMap != null && fixedpointLatLang != null && fixedpointLatLang.size() >= 2) {


                                            // Add marker to source
                                            MarkerOptions markerOptions = new MarkerOptions();
                                            markerOptions.position(fixedpointLatLang.get(0));
                                            // A blank address is shown as NA on the marker.
                                            markerOptions.title(ppNames.get(0).isEmpty() ? "NA" : ppNames.get(0));
                                            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                                            mMap.addMarker(markerOptions);

                                            // Add marker to destination
                                            MarkerOptions markerOptions1 = new MarkerOptions();
                                            markerOptions1.position(fixedpointLatLang.get(fixedpointLatLang.size() - 1));
                                            markerOptions1.title(ppNames.get(ppNames.size() - 1).isEmpty() ? "NA" : ppNames.get(ppNames.size() - 1));
                                            markerOptions1.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                                            mMap.addMarker(markerOptions1);

                                            // With 5 points, indices 1 to 3 get the person pin
                                            // drawn from the vector drawable.
                                            if (fixedpointLatLang.size() > 2){
                                                for (int i=1; i<fixedpointLatLang.size()-1;i++){
                                                    MarkerOptions markerOptions2 = new MarkerOptions();
                                                    markerOptions2.position(fixedpointLatLang.get(i));
                                                    markerOptions2.icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromVectorDrawable(getApplicationContext(),R.drawable.ic_person_pin_circle_black_24dp)));
                                                    markerOptions2.title(ppNames.get(i).isEmpty() ? "NA" : ppNames.get(i));
                                                    mMap.addMarker(markerOptions2);
                                                }
                                            }

                                            Log.e("Trip Vehicle", "Id-" + vid);

                                            // For a running trip, a vehicle lookup by the trip's
                                            // vehicle id plots its current position as well.
                                            if (!vid.equals("") && runningStatus.equalsIgnoreCase("ON")) {
                                                getVList(vid);
                                            }

                                        }
                                        else {
                                            Toast.makeText(RouteActivity.this,"No route available", Toast.LENGTH_SHORT).show();
                                        }

                                    } //end of Fixed points


                                    if (actualPoints != null && actualPoints.length() > 0) {

                                        for (int i = 0; i < actualPoints.length(); i++) {
                                            JSONObject aPoints = actualPoints.getJSONObject(i);
                                            PickupPointItem item = new PickupPointItem();
                                            item.setPid(aPoints.getString("tlid"));
                                            item.setLatitude(aPoints.getString("lat"));
                                            item.setLongitude(aPoints.getString("lan"));
                                            item.setTime(aPoints.getString("droptime"));

                                            // Added before the coordinate check, so blank points
                                            // still count toward the play button condition.
                                            actualDroppoints.add(item);

                                            if (!item.getLatitude().equals("") && !item.getLongitude().equals("")) {

                                                builder.include(new LatLng(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude())));

                                                Marker marker2 = mMap.addMarker(new MarkerOptions()
                                                        .position(new LatLng(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude())))
                                                        .title(aPoints.getString("droptime").isEmpty() ? "NA" : aPoints.getString("droptime"))
                                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_current)));

                                                // Kept so the markers can be hidden during playback
                                                // and walked by the Animator.
                                                actualPointMarkers.add(marker2);

                                                actualpointLatLang.add(new LatLng(aPoints.getString("lat").equals("") ? 0: Double.parseDouble(aPoints.getString("lat")),
                                                        aPoints.getString("lan").equals("") ? 0: Double.parseDouble(aPoints.getString("lan"))));

                                            }
                                        }

                                    }


                                    // More than one recorded point draws the route line; the play
                                    // button appears only for completed trips.
                                    if (actualDroppoints.size() > 1 ){
                                        if (runningStatus.equalsIgnoreCase("COMP")) {
                                            playButton.setVisibility(View.VISIBLE);
                                        }else {
                                            playButton.setVisibility(View.GONE);
                                        }

                                        tracePoints(actualpointLatLang);
                                    }
                                    else {
                                        playButton.setVisibility(View.GONE);
                                    }

                                    // Frames all plotted points with 50 pixels of padding;
                                    // building bounds with no points would throw, hence the check.
                                    if (!fixedpointLatLang.isEmpty() || !actualpointLatLang.isEmpty()) {
                                        CameraUpdate center = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
                                        mMap.animateCamera(center);
                                        // Stops a later vehicle lookup from pulling the camera
                                        // away from the whole-trip view.
                                        isAnimated = true;
                                    }
                                }


                            } catch(final JSONException e){
                                e.printStackTrace();
                            }

                    /*Main Thread*/
                            if (pDialog != null && pDialog.isShowing()){
                                // Dismissed after parsing whether or not it succeeded, so a
                                // malformed reply cannot leave the spinner up.
                                pDialog.dismiss();
                            }

                        } else {
                            Toast.makeText(RouteActivity.this, "No data found from web!!!", Toast.LENGTH_SHORT).show();
                    /*Main Thread*/
                            if (pDialog != null && pDialog.isShowing()){
                                pDialog.dismiss();
                            }

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Playback Error", "" + error.getMessage());
                        // The error is shown to the user and the spinner is removed so the screen
                        // is usable again.
                        MyApplication.getInstance().showErrorMessage(error);
                /*Main Thread*/
                        if (pDialog != null && pDialog.isShowing()){
                            pDialog.dismiss();
                        }
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams()
                    {
                        // Every value, including the date, is encrypted and sent as hex; a failure
                        // leaves the parameters added so far.
                        Map<String, String> params = new HashMap<String, String>();
                        try {

                            params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                            params.put("tid", MCrypt.bytesToHex(encrypt.encrypt(trip_id)));
                            params.put("tsid", MCrypt.bytesToHex(encrypt.encrypt(trip_status_id)));
                            params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                            params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));
                            params.put("search_date", MCrypt.bytesToHex(encrypt.encrypt(sDate)));

                            Log.e("tid", ""+trip_id);
                            Log.e("tsid", ""+trip_status_id);
                            Log.e("search_date", ""+sDate);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        Log.e("Playback Posting params", " " + params.toString());
                        return params;
                    }
                };

                // Adding request to request queue
                strReq.setRetryPolicy(new DefaultRetryPolicy(60000,1,1));
                strReq.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(strReq);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // The result is unused; all results are delivered through the Volley callbacks.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /*----Trace Animator class-------*/
    public class Animator implements Runnable {
        /**
         * Milliseconds for one segment of the walk and for each camera turn; the bearing offset is
         * declared here but not read in this class.
         */
        private static final int ANIMATE_SPEEED = 1500;
        private static final int ANIMATE_SPEEED_TURN = 1000;
        private static final int BEARING_OFFSET = 20;

        private final Interpolator interpolator = new LinearInterpolator();

        /**
         * Index of the segment's starting marker; the segment runs from this marker to the next.
         */
        int currentIndex = 0;

        /**
         * Tilt and zoom drift back and forth through adjustCameraPosition, with upward giving the
         * current direction.
         */
        float tilt = 90;
        float zoom = 15.5f;
        boolean upward=true;

        long start = SystemClock.uptimeMillis();

        LatLng endLatLng = null;
        LatLng beginLatLng = null;

        /**
         * When true, every frame appends the marker's new position to the polyline, tracing the
         * path as it goes.
         */
        boolean showPolyline = false;

        private Marker trackingMarker;
        private Polyline polyLine;
        /**
         * Builder for the traced line, seeded with the first route marker when the polyline is
         * created.
         */
        private PolylineOptions rectOptions = new PolylineOptions();


        /**
         * Returns to the first segment, restarts the clock and sets the begin and end points;
         * needs at least two route markers.
         */
        public void reset() {
            resetMarkers();
            start = SystemClock.uptimeMillis();
            currentIndex = 0;
            endLatLng = getEndLatLng();
            beginLatLng = getBeginLatLng();

        }

        /**
         * Paints every route marker red so highlights from a previous run are cleared.
         */
        private void resetMarkers() {
            for (Marker marker : actualPointMarkers) {
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            }
        }

        /**
         * Removes the tracking marker and any pending frame; calling it before a run started would
         * find no tracking marker.
         */
        public void stop() {
            trackingMarker.remove();
            mHandler.removeCallbacks(animator);

        }

        private void highLightMarker(int index) {
            highLightMarker(actualPointMarkers.get(index));
        }

        private void highLightMarker(Marker marker) {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
            marker.showInfoWindow();
        }

        /**
         * Prepares a run: resets state, highlights the first marker, optionally starts the traced
         * line, then moves the camera to the first point, which starts the frames once the camera
         * arrives.
         */
        public void initialize(boolean showPolyLine) {
            reset();
            this.showPolyline = showPolyLine;

            highLightMarker(0);

            if (showPolyLine) {
                polyLine = initializePolyLine();
            }

            // Uses the first two route markers as the opening segment, so the list must hold at
            // least two.
            setupCameraPositionForMovement(actualPointMarkers.get(0).getPosition(), actualPointMarkers.get(1).getPosition());
        }

        /**
         * Places the tracking marker at the begin point, moves the camera there and then starts the animation.
         */
        private void setupCameraPositionForMovement(LatLng begin, LatLng end) {

            bearingBetweenLatLngs(begin, end);

            // A new tracking marker is added on each setup, drawn with the running bus icon.
            trackingMarker = mMap.addMarker(new MarkerOptions().position(begin));
            trackingMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bus_start));

            // Keeps the current zoom when it is already 16 or more, otherwise zooms to 16, and
            // tilts to 90.
            CameraPosition cameraPosition =
                    new CameraPosition.Builder()
                            .target(begin)
                            .tilt(90)
                            .zoom((mMap.getCameraPosition().zoom >= 16 ? mMap.getCameraPosition().zoom : 16))
                            .build();

            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), ANIMATE_SPEEED_TURN,
                    new GoogleMap.CancelableCallback() {

                        @Override
                        public void onFinish() {
                            System.out.println("finished camera");
                            Log.e("animator before reset", ""+ animator);
                            // The walk starts only after the camera reaches the start, so frames
                            // begin from a fresh clock.
                            animator.reset();
                            Log.e("animator after reset", ""+ animator);
                            Handler handler = new Handler();
                            // The first frame goes through a new handler; later frames are posted
                            // on mHandler by run itself.
                            handler.post(animator);
                        }

                        @Override
                        public void onCancel() {
                            System.out.println("cancelling camera");
                        }
                    }
            );
        }

        /**
         * Centres the camera on a point, keeping no tilt or zoom from the builder defaults, with
         * or without animation.
         */
        public void navigateToPoint(LatLng latLng, boolean animated) {

            CameraPosition position =
                    new CameraPosition.Builder()
                            .target(latLng)
                            .build();

            changeCameraPosition(position, animated);
        }

        private void changeCameraPosition(CameraPosition cameraPosition, boolean animated) {

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

            if (animated) {
                mMap.animateCamera(cameraUpdate);
            } else {
                mMap.moveCamera(cameraUpdate);
            }

        }

        /**
         * Wraps coordinates in a Location only so bearingTo can be used; the provider name has no
         * effect here.
         */
        private Location convertLatLngToLocation(LatLng latLng) {
            Location loc = new Location("someLoc");
            loc.setLatitude(latLng.latitude);
            loc.setLongitude(latLng.longitude);
            return loc;
        }

        /**
         * Returns the initial bearing from begin to end in degrees east of true north.
         */
        private float bearingBetweenLatLngs(LatLng begin, LatLng end) {
            Location beginL = convertLatLngToLocation(begin);
            Location endL = convertLatLngToLocation(end);

            return beginL.bearingTo(endL);
        }

        /**
         * Switches between normal and satellite maps; any type other than normal switches to
         * normal.
         */
        public void toggleStyle() {
            if (GoogleMap.MAP_TYPE_NORMAL == mMap.getMapType()) {
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }

        /*------------*/
        //Polyline related
        private Polyline initializePolyLine() {
            rectOptions.add(actualPointMarkers.get(0).getPosition());
            return mMap.addPolyline(rectOptions);
        }

        /**
         * Add the point to the polyline.
         */
        private void updatePolyLine(LatLng latLng) {
            // Reads the current points, appends one and writes the whole list back to the line.
            List<LatLng> points = polyLine.getPoints();
            points.add(latLng);
            polyLine.setPoints(points);
        }

        public void stopAnimation() {
            animator.stop();
        }

        /**
         * Starts only when there are more than two route markers, giving at least two segments to
         * walk.
         */
        public void startAnimation(boolean showPolyLine) {
            if (actualPointMarkers.size() > 2) {
                animator.initialize(showPolyLine);
            }
        }

        // Moves the tracking marker step by step between consecutive route markers
        @Override
        public void run() {

            // With a 1500 ms segment, 750 ms elapsed gives t = 0.5, placing the marker halfway
            // between the two markers.
            long elapsed = SystemClock.uptimeMillis() - start;
            double t = interpolator.getInterpolation((float) elapsed / ANIMATE_SPEEED);
            Log.w("interpolator", t + "");

            double lng = t * endLatLng.longitude + (1 - t) * beginLatLng.longitude;
            double lat = t * endLatLng.latitude + (1 - t) * beginLatLng.latitude;

            Log.w("lat. lng", lat + "," + lng);
            LatLng newPosition = new LatLng(lat, lng);
            Log.w("newPosition", newPosition + "");

            trackingMarker.setPosition(newPosition);

            if (showPolyline) {
                updatePolyLine(newPosition);
            }

            // Keeps drawing frames roughly every 16 ms until the segment is done.
            if (t < 1) {

                mHandler.postDelayed(this, 16);

            } else {

                System.out.println("Move to next marker.... current = " + currentIndex + " and size = " + actualPointMarkers.size());
                // Continue while another segment follows the current one
                if (currentIndex < actualPointMarkers.size() - 2) {

                    currentIndex++;

                    endLatLng = getEndLatLng();
                    beginLatLng = getBeginLatLng();

                    start = SystemClock.uptimeMillis();

                    LatLng begin = getBeginLatLng();
                    LatLng end = getEndLatLng();

                    bearingBetweenLatLngs(begin, end);

                    // The marker where the new segment begins turns azure and shows its info
                    // window.
                    highLightMarker(currentIndex);

                    // The camera glides to the new segment's end, keeping the current tilt and
                    // zoom.
                    CameraPosition cameraPosition =
                            new CameraPosition.Builder()
                                    .target(end)
                                    .tilt(tilt)
                                    .zoom(mMap.getCameraPosition().zoom)
                                    .build();

                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                            ANIMATE_SPEEED_TURN,
                            null
                    );

                    start = SystemClock.uptimeMillis();
                    // The next frame is posted on mHandler so stop can cancel it.
                    mHandler.postDelayed(animator, 16);

                } else {
                    // After the last segment the final marker is highlighted and the tracking
                    // marker removed.
                    currentIndex++;
                    highLightMarker(currentIndex);
                    stopAnimation();
                }
            }
        }

        /**
         * The next route marker after the current one; currentIndex must stay below the last
         * index.
         */
        private LatLng getEndLatLng() {
            return actualPointMarkers.get(currentIndex + 1).getPosition();
        }

        private LatLng getBeginLatLng() {
            return actualPointMarkers.get(currentIndex).getPosition();
        }

        /**
         * Sweeps tilt from 0 to 90 and back one degree per call, trading 0.01 of zoom per degree;
         * at 90 the direction flips to downward and at 0 back upward.
         */
        private void adjustCameraPosition() {
            if(upward)
            {
                if(tilt<90)
                {
                    tilt++;
                    zoom-=0.01f;
                }
                else
                {
                    upward=false;
                }
            }
            else
            {
                if(tilt>0)
                {
                    tilt--;
                    zoom+=0.01f;
                }
                else
                {
                    upward=true;
                }
            }
        }
    }

    /**
     * Hostname checks that defer entirely to the platform's default verifier.
     */
    public static class RelaxedHostNameVerifier implements HostnameVerifier {
        /**
         * Captured once when the class is initialised, so later changes to the default are not
         * seen.
         */
        private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override public boolean verify(String hostname, SSLSession session) {
            return platformVerifier.verify(hostname, session);
        }
    }
}

/*
 * Shows vehicles as markers on a Google map and keeps them moving from live socket messages. In
 * onMapReady, a comma-separated "Clicked_marker" argument is turned into a location JSON and
 * handed to loadData. loadData either rebuilds every marker and fits the camera, or, when the
 * entry count is unchanged, slides the existing markers to their new spots. Tapping an info
 * window, or loading a lone vehicle, sets moveCamclicked; later updates then follow that vehicle,
 * and followMeclicked fills the bottom panel. onResume opens four socket.io connections whose
 * ports come from the stored sub id, and onPause disconnects them; matching messages reach
 * updatePersonnelTrackingData on the UI thread, which moves cPos when the message's imei equals
 * the one loadData recorded.
 */
package com.dravodor.traxillac.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.dravodor.traxillac.Activity.MainActivity;
import com.dravodor.traxillac.DataItem.Item;
import com.dravodor.traxillac.R;
import com.dravodor.traxillac.utill.DateTimeUtils;
import com.dravodor.traxillac.utill.PrefManager;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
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

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as both the map-ready callback and the map's click and info-window-click listener, so
 * onMapReady registers this same instance for all three.
 */
public class FragmentMap extends Fragment implements
        OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener{

    public final  String  TAG = "FragmentMap";

    /**
     * Applied to the map once in onMapReady; changing them changes the look of every map this
     * fragment shows.
     */
    private static final int MAP_TYPE = GoogleMap.MAP_TYPE_NORMAL;
    private static final boolean TRAFIC_ENABLED = true;
    private static final boolean BUILDING_ENABLED = true;
    private static final boolean INDOORS_ENABLED = true;

    /**
     * Request code that onRequestPermissionsResult compares against; askPermission sends the same
     * value.
     */
    private final static int REQUEST_ACCESS_FINE_LOCATION = 100;
    /**
     * Set from getActivity() in onCreate and cast to MainActivity in several places, so the host
     * activity must be a MainActivity.
     */
    private Context mContext;

    private Toolbar toolbar;
    /**
     * Bottom panel with the name, speed and last-update text; hidden in onCreateView and shown by
     * followMeclicked or by a matching socket update.
     */
    View bottomLayout;
    TextView deviceNameedittext,speedText,lastUpdatedText;
    /**
     * Number of location entries at the last full rebuild in loadData; when a later payload has a
     * different count, all markers are rebuilt instead of being animated.
     */
    int Length=0;
    /**
     * Device id of the followed vehicle, or "" when none is followed. loadData uses it to choose
     * between fitting all markers and keeping the camera on this one.
     */
    String moveCamclicked = "";

    boolean firstTime = true;
    private GoogleMap mMap;
    /**
     * Last marker added by loadData, or the marker created by updatePersonnelTrackingData when it
     * is still null; socket updates move only this marker.
     */
    Marker cPos = null;
    Socket socket1,socket2,socket3,socket4;
    /**
     * Holds the "d" value of the last entry read in loadData's bounds loop;
     * updatePersonnelTrackingData acts only on messages whose "imei" equals it.
     */
    String imei ="";
    /**
     * Timestamp text shown by followMeclicked; it is parsed with the pattern "yyyy-MM-dd
     * HH:mm:ssz" there.
     */
    String lastUpdated = "";
    List<Item> arrayOfList;

    /**
     * Animation length for changeCamera; a value of 0 or below is raised to 1 ms there.
     */
    private int CAMERA_CHANGE_DURATION = 1000; //ms
    /**
     * Device id to marker, filled when loadData rebuilds. It is keyed by deviceID, so two entries
     * with the same id leave only the later marker reachable by id.
     */
    private HashMap<String, Marker> markers = new HashMap();
    DecimalFormat df;
    LocationManager mLocationManager;
    boolean create_;
    private GoogleApiClient client;
    /**
     * initialStatus replaces the speed text in followMeclicked for "ShadowArea" and "OutofRadar".
     * vehicleName is the toolbar title. vName is the registration from the clicked-marker argument
     * and becomes the title of a marker created from a socket update.
     */
    private String initialStatus = "",vName="",vehicleName = "Vehicle Location";
    PrefManager mPref;


    /**
     * Reads the "status" and "vname" arguments, keeping the field defaults when either key is
     * missing, and enables the options menu for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        setHasOptionsMenu(true);
        if(getArguments() != null){
            initialStatus = getArguments().getString("status", initialStatus);
            vehicleName = getArguments().getString("vname", vehicleName);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Binds the panel views and builds the formatter and preference helper that loadData and
        // connectVehicleListner use later; the panel starts hidden until a vehicle is chosen.
        View rootView = inflater.inflate(R.layout.activity_maps, container,false);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        deviceNameedittext = (TextView)rootView. findViewById(R.id.deviceName);
        speedText = (TextView)rootView. findViewById(R.id.speed);
        lastUpdatedText = (TextView)rootView. findViewById(R.id.lastUpdated);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        arrayOfList = new ArrayList();
        // Two fixed decimals for speeds shown after a full rebuild, for example 42.5 becomes
        // "42.50".
        df = new DecimalFormat("####0.00");

        mPref = new PrefManager ( mContext );
        bottomLayout.setVisibility(View. GONE);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Initializing a map
        SupportMapFragment mapFragment = (SupportMapFragment)
                getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady, so mMap is null until then and every method that
        // touches it depends on that callback having run.
        mapFragment.getMapAsync(this);

        // App-indexing client; onStart connects it and onStop disconnects it.
        client = new GoogleApiClient.Builder( mContext ).addApi( AppIndex.API ).build();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar lives in this fragment's layout, so it is handed to MainActivity after the
        // activity exists, with vehicleName as its title.
        setHasOptionsMenu(true);
        ((MainActivity) mContext).setToolbar(toolbar,vehicleName,getActivity());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before super runs, so this screen shows none of the
        // entries added earlier.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is connected before the view action is started, and onStop ends the action
        // before disconnecting, keeping the two calls paired.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds and connects four new sockets on every resume; onPause disconnects the ones from
        // the previous resume.
        connectVehicleListner();
    }

    @Override
    public void onPause() {
        // Each socket is null until the first connectVehicleListner call gets that far, so each is
        // checked before it is disconnected.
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
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Everything below needs the live map, so loading the clicked-marker data happens here
        // rather than in onCreateView.
        mMap = map;

        mMap.setTrafficEnabled(TRAFIC_ENABLED);
        mMap.setBuildingsEnabled(BUILDING_ENABLED);
        mMap.setIndoorEnabled(INDOORS_ENABLED);
        mMap.setMapType(MAP_TYPE);

        // The blue my-location layer is turned on only when fine location is already granted; a
        // grant that arrives later turns it on in onRequestPermissionsResult.
        if (checkPermission()) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnMapClickListener(this);
        mMap.setOnInfoWindowClickListener(this);

        // getInfoWindow returns null, so the map draws its default frame around the view from
        // getInfoContents. That view shows the marker title, which holds two lines, registration
        // and status, and it hides the speed line.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker arg0) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                LayoutInflater mInflater = ((MainActivity) mContext).getLayoutInflater();
                View v = mInflater.inflate(R.layout.info_window_layout, null);
                TextView deviceName = (TextView) v.findViewById(R.id.tv_deviceID);
                TextView deviceSpeed = (TextView) v.findViewById(R.id.followMe);
                deviceName.setText(marker.getTitle());
                deviceSpeed.setVisibility(View.GONE);
                return v;
            }

        });

        // Without arguments no marker is drawn here, and the map waits for socket updates.
        if(getArguments() != null){
            String data = getArguments().getString("Clicked_marker");
            if(data != null){
                // The registration is field 3 of the comma list, taken before the list is rewritten.
                vName = data.split(",")[3];
                // "Clicked_marker" is comma-separated in the order lng, lat, speed, Registration,
                // d, deviceID, updated_time, acc, and is turned into the one-entry JSON that
                // loadData expects. The long form reads fields 0–7; split drops an empty last
                // field, so without field 7 acc is empty.
                if(data.split(",").length > 6) {
                    data = "{\"location\":[{\"lat\":\"" + data.split(",")[1] + "\",\"Registration\":\"" + data.split(",")[3] + "\",\"d\":\"" + data.split(",")[4] + "\",\"speed\":\"" + data.split(",")[2] + "\",\"lng\":\"" + data.split(",")[0] + "\",\"deviceID\":\"" + data.split(",")[5] + "\", \"updated_time\":\""+data.split(",")[6] +"\", \"acc\":\""+(data.split(",").length > 7 ? data.split(",")[7] : "") +"\"}]}";
                }else{
                    // The short form sends an empty deviceID and acc, and has no updated_time key.
                    data = "{\"location\":[{\"lat\":\""+data.split(",")[1]+"\",\"Registration\":\""+data.split(",")[3]+"\",\"d\":\""+data.split(",")[4]+"\",\"speed\":\""+data.split(",")[2]+"\",\"lng\":\""+data.split(",")[0]+"\",\"deviceID\":\"\",\"acc\":\"\"}]}";
                }

            }
            // Both forms produce a "location" array with one entry, so loadData sees Length 1 and,
            // when no vehicle is followed yet, fits the camera and then follows that vehicle.
            Log.d("Selected","-"+data);
            try {
                loadData(new JSONObject( data));
                // Set only after loadData returns without a JSON error.
                firstTime = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request is handled; a denial shows a toast and leaves the my-location
        // layer off.
        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, "Permission granted", Toast.LENGTH_SHORT).show();
                // Checked again because setMyLocationEnabled needs the permission actually held.
                if (checkPermission())
                    mMap.setMyLocationEnabled(true);
            } else {
                Toast.makeText(mContext, "Permission denied to get current location", Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onMapClick(LatLng latLng) {
        Log.e(TAG,"Map clicked");
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // The snippet of each marker built by loadData is its deviceID, so clicking an info window
        // makes that vehicle the one followed on later updates.
        Log.e("Marker is",""+marker.getSnippet());
        moveCamclicked = marker.getSnippet();
        followMeclicked(moveCamclicked);
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Only reports whether fine location is held; it never asks for it.
     */
    private boolean checkPermission() {
        Log.d(TAG, "checkPermission()");
        return (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }
    // Asks for permission
    private void askPermission() {
        // The answer comes back to onRequestPermissionsResult with REQUEST_ACCESS_FINE_LOCATION.
        Log.d(TAG, "askPermission()");
        requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_ACCESS_FINE_LOCATION
        );
    }

    private void followMeclicked(String id){
        Log.e("followMeclicked",""+id);
        // The info window is closed first so that it does not cover the map once the panel is
        // shown.
        if(markers != null && markers.get(id) != null
                && markers.get(id).isInfoWindowShown()){
            markers.get(id).hideInfoWindow();
        }
        // An empty id means no device id came with the data, so the panel stays hidden and an
        // error toast is shown instead.
        if(!id.matches("")){
            bottomLayout.setVisibility(View. VISIBLE);
            // Splits on "\n" or "\r\n"; for example "KA01AB1234\nIdle" gives "KA01AB1234" here and
            // "Idle" below.
            deviceNameedittext.setText(markers.get(id).getTitle().split("\\r?\\n")[0]);
            // A status passed in by the caller wins over the speed line of the title.
            if(initialStatus.equals("ShadowArea")){
                speedText.setText("In-Shadow");
            }else if(initialStatus.equals("OutofRadar")){
                speedText.setText("Out of Radar");
            }else{
                speedText.setText(markers.get(id).getTitle().split("\\r?\\n")[1]);
            }
            // The time line is left as it was when nothing has set lastUpdated yet.
            if(lastUpdated != null && !lastUpdated.equals("")){
                lastUpdatedText.setText(DateTimeUtils.getFormattedDate
                        (lastUpdated,"yyyy-MM-dd HH:mm:ssz","MMM dd, yyyy hh:mm a"));
            }
        }else{
            Toast.makeText(mContext,"Somthing went wrong on webservice.",Toast.LENGTH_LONG).show();
        }
    }
    //Moves the camera position
    public void moveMarkerPosition(LatLng latLng) {
        // Keeps the current zoom, bearing and tilt and changes only the target, so following a
        // moving vehicle does not reset the user's view angle.
        changeCamera(
                CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(mMap.getCameraPosition().zoom)
                        .bearing(mMap.getCameraPosition().bearing)
                        .tilt(mMap.getCameraPosition().tilt)
                        .build()
                ),
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onCancel() {
                    }
                }
        );
    }

    //Changes the camera position
    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {

        // The duration must be strictly positive so we make it at least 1.
        mMap.animateCamera(update, Math.max(CAMERA_CHANGE_DURATION, 1), callback);
    }

    /**
     * Moves the marker to its new position and updates its title and icon,
     * then animates it linearly from its old position.
     *
     * @param marker the car marker of map
     * @param finalPosition the final position of map
     */
    public void animateMarker(final Marker marker, final LatLng finalPosition, String title,
                              BitmapDescriptor drawable) {
        // Unlike the two-argument form, this one writes the final position, title and icon first,
        // so an info window opened during the slide already shows the new text.
        Log.e(TAG,"animate working");
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Projection proj = mMap.getProjection();
        // The start is taken from the marker's current position converted to screen pixels and
        // back, so it sits on the pixel grid the map is drawing.
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        marker.setPosition(finalPosition);
        marker.setTitle(title);
        marker.setIcon(drawable);
        final Interpolator interpolator = new LinearInterpolator();
        // Each move lasts one second, with a frame every 16 ms, about 60 steps.
        final float durationInMs = 1000f;
        handler.post(new Runnable() {
            long elapsed;
            float t, v;
            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                // t is the fraction of the second gone; at 500 ms t is 0.5 and the marker is drawn
                // halfway between start and end.
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);
                // Straight-line blend of the coordinates; it does not follow roads or great
                // circles, and a move across the 180° meridian would pass the other way round the
                // globe.
                double lng = v * finalPosition.longitude + (1 - v) * startLatLng.longitude;
                double lat = v * finalPosition.latitude + (1 - v) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Repeat till progress is complete.
                if (v < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }


    /**
     * Animates the marker linearly from its current position and shows it when done.
     *
     * @param marker the car marker of map
     * @param finalPosition the final position of map
     */
    public void animateMarker(final Marker marker, final LatLng finalPosition) {

        // Same timed slide as the four-argument form, but the marker keeps its title and icon and
        // is made visible only when the slide ends.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Projection proj = mMap.getProjection();
        // Uses the marker's current position as the start, so a marker that is still moving starts
        // from where it is drawn now.
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));

        final Interpolator interpolator = new LinearInterpolator();
        final float durationInMs = 1000f;
        handler.post(new Runnable() {
            long elapsed;
            float t, v;
            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);
                double lng = v * finalPosition.longitude + (1 - v) * startLatLng.longitude;
                double lat = v * finalPosition.latitude + (1 - v) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Repeat till progress is complete.
                if (v < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }else{
                    // Reached on the first frame where progress is 1 or more, which ends the
                    // repeating posts.
                    marker.setVisible(true);
                }
            }
        });
    }


    /**
     * The view action that onStart begins and onStop ends for app indexing, built fresh on each
     * call.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Maps Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * Reads a payload with a "location" array of entries holding lat, lng, d, deviceID, speed,
     * acc, Registration and, when present, updated_time. It rebuilds all markers when create_ is
     * set or the count differs from Length; otherwise it animates the existing markers by
     * deviceID.
     */
    void loadData(JSONObject jsonObject) {

        // The object is written back to text and parsed again, and the prefix test means only
        // objects whose first key serialises as "location" are handled.
        String json = jsonObject.toString();
        Log.e("MEssage is","ok "+json);
        if(json!= null && !json.matches("")  && json.startsWith("{\"location\"")){
            try {
                JSONObject jsobj = new JSONObject(json);
                final JSONArray locationArray = jsobj.getJSONArray("location");
                // Changing the vehicle count, for example from 3 entries to 4, takes the rebuild
                // path; the same count of 3 takes the animate path below.
                if(create_ || locationArray.length() != Length){
                    // Clearing the map also removes cPos from it, and markers is emptied to match,
                    // so stale ids can no longer be looked up.
                    mMap.clear();
                    Log.e("Loop ","executed");
                    Length = locationArray.length();
                    markers.clear();
                    create_ = false;
                    // With no vehicle followed, the camera is fitted to every entry that has
                    // coordinates; with one followed, the existing view is kept.
                    if(moveCamclicked.equals("")) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        int included = 0;

                        for (int i = 0; i < locationArray.length(); i++) {

                            String lat = locationArray.getJSONObject(i).getString("lat");
                            String lng = locationArray.getJSONObject(i).getString("lng");
                            imei = locationArray.getJSONObject(i).getString("d");
                            // Entries with an empty lat or lng are left out of the bounds. With
                            // none left, included is 0 and the camera is not moved, because building
                            // empty bounds would throw.
                            if (lat != null && !lat.equals("") && lng != null && !lng.equals("")) {

                                LatLng latLng = new LatLng(Double.parseDouble(lat),Double.parseDouble(lng));
                                included++;
                                builder.include(latLng);
                            }
                        }
                        if (included > 0) {
                            LatLngBounds cameraBounds = builder.build();
                            // The padding is 12% of the screen width on every side, for example
                            // 129 px on a 1080 px wide screen.
                            int width = getResources().getDisplayMetrics().widthPixels;
                            int height = getResources().getDisplayMetrics().heightPixels;
                            int markerPadding = (int) (width * 0.12); // offset from edges of the map 12% of screen

                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(cameraBounds, width, height, markerPadding);
                            // The follow-up below runs only after the fit animation ends, so
                            // zooming in happens from the fitted view.
                            mMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    // A single vehicle is followed at once: its deviceID and
                                    // updated_time are read, the camera zooms to 15 and the panel
                                    // is filled.
                                    if (Length == 1) {
                                        try {
                                            moveCamclicked = locationArray.getJSONObject(0).getString("deviceID");
                                            lastUpdated = locationArray.getJSONObject(0).getString("updated_time");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                                        followMeclicked(moveCamclicked);
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }
                    }else{
                        // A followed single vehicle gets a close zoom of 20 without changing the
                        // target.
                        if (Length == 1) {
                            mMap.animateCamera(CameraUpdateFactory.zoomTo(20));
                        }
                    }

                    // Markers are added only for entries with both coordinates; entries without
                    // them get no marker and no key in markers.
                    for (int i = 0; i < locationArray.length(); i++) {

                        String id = locationArray.getJSONObject(i).getString("deviceID");
                        String lat = locationArray.getJSONObject(i).getString("lat");
                        String lng = locationArray.getJSONObject(i).getString("lng");

                        if(lat != null && !lat.equals("") && lng != null && !lng.equals("")){

                            LatLng latLng = new LatLng(Double.parseDouble(lat),Double.parseDouble(lng));
                            String status = locationArray.getJSONObject(i).getString("speed");
                            String accIs = locationArray.getJSONObject(i).getString("acc");
                            String connection = "Stopped";
                            // Ignition on ("acc" = "1") shows "Idle" below 1.5 or the speed with
                            // two decimals, for example 42.5 as "42.50 Km/h"; an empty speed
                            // counts as 0. Ignition off always shows "Stopped" with the plain bus
                            // icon, whatever the speed.
                            if(accIs.equals("1")){
                                if(status.equals("")){ status = "0"; }
                                if( Double.parseDouble(status) < 1.5){
                                    connection = "Idle"; }
                                else{ connection =  df.format(Double.parseDouble(status))+" Km/h"; }
                            }

                            // The title holds two lines, registration then status, and
                            // followMeclicked and the info window both rely on that newline.
                            String markerName = locationArray.getJSONObject(i).getString("Registration")+
                                    "\n"+connection;
                            // The snippet carries the deviceID, which onInfoWindowClick reads back
                            // to pick the vehicle to follow.
                            cPos = mMap.addMarker(new MarkerOptions().title(markerName).position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource
                                            (accIs.equals("1")? R.drawable.bus_start : R.drawable.bus))
                                    .snippet(id));
                            markers.put(id, cPos);
                        }
                    }

                }else {
                    // Same count as before, so each existing marker is slid to its new spot. The
                    // status here ignores acc: below 1.5 shows "Stopped", otherwise the speed, for
                    // example 60 as "60.00 Km/h".
                    for (int i = 0; i < locationArray.length(); i++) {

                        String id = locationArray.getJSONObject(i).getString("deviceID");
                        String status = locationArray.getJSONObject(i).getString("speed");
                        if(status.equals("")){ status = "0"; }
                        String connection = "";
                        if( Double.parseDouble(status) < 1.5){ connection = "Stopped"; }
                        else{ connection =  df.format(Double.parseDouble(status))+" Km/h"; }
                        String markerTitle = locationArray.getJSONObject(i).getString("Registration")+
                                "\n"+connection;
                        // matches treats moveCamclicked as a regular expression; for plain ids
                        // this is the same as equality. The followed vehicle gets the started-bus
                        // icon and the others the plain bus.
                        if(id.matches(moveCamclicked)){
                            animateMarker(markers.get(id), new LatLng(
                                            Double.parseDouble(locationArray.getJSONObject(i).getString("lat")),
                                            Double.parseDouble(locationArray.getJSONObject(i).getString("lng"))),
                                    ""+markerTitle, BitmapDescriptorFactory
                                            .fromResource(R.drawable.bus_start));
                        }else{
                            animateMarker(markers.get(id), new LatLng(
                                            Double.parseDouble(locationArray.getJSONObject(i).getString("lat")),
                                            Double.parseDouble(locationArray.getJSONObject(i).getString("lng"))),
                                    "" + markerTitle,
                                    BitmapDescriptorFactory.fromResource(R.drawable.bus));
                        }
                    }
                    // After the markers move, the camera is centred on the followed one using the
                    // position that animateMarker has already set as its target.
                    if(!moveCamclicked.matches("")){
                        Log.e("Clicked is",""+moveCamclicked);
                        System.out.println("LAT="+markers.get(moveCamclicked).getPosition());
                        moveMarkerPosition(markers.get(moveCamclicked).getPosition());

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void connectVehicleListner(){
        try {

            // The sub id from preferences picks the four server ports; the padding below fixes its
            // width.
            String subId = mPref.getSubId();
            // Pads the id with leading zeros to three digits. "42" becomes "042", giving ports 11042,
            // 7042, 51042 and 53042; "5" becomes "005", giving 11005. A non-numeric id makes
            // Integer.parseInt throw, the outer catch logs it, and none of the sockets from that
            // call are created.
            while (subId.length() < 3) {
                subId = "0" + subId;
            }
            // All four connections share this TLS context, and it is also set as the socket
            // library's default.
            final javax.net.ssl.SSLContext mySSLContext = javax.net.ssl.SSLContext.getInstance("TLS");
            // Server certificates are checked by the trust manager in trustAllCerts, which checks
            // the date of the first certificate and then the platform's own chain check.
            mySSLContext.init(null, trustAllCerts
                    , new java.security.SecureRandom());
            IO.setDefaultSSLContext(mySSLContext);

            IO.Options options = new IO.Options();
            options.sslContext = mySSLContext;
            options.secure = true;
            // 11 + subId is string concatenation, not addition, so subId "042" gives port 11042.
            options.port = Integer.parseInt(11 + subId);
            Log.e("Vehicle Socket", " - https://tracking.example:" + 11 + subId);
            socket1 = IO.socket("https://tracking.example:11"+subId, options);
            // On each transport the engine creates, an Origin header is added to every request it
            // makes.
            socket1.on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Transport transport = (Transport) objects[0];
                    transport.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... objects) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) objects[0];
                            // modify request headers
                            headers.put("Origin", Arrays.asList("https://tracking.example:11"));
                        }
                    });
                }
            });
            socket1.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("VMap:110 Socket", "connect_error");
                    Exception e = (Exception) objects[0];
                }
            });
            socket1.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("VMap:110 Socket", "error");
                    Exception e = (Exception) objects[0];
                    Log.e("Socket", "error :" + e);
                }
            });

            socket1.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("VMap:110 Socket", "reconnect_error");
                    Exception e = (Exception) objects[0];
                }
            });
            socket1.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("VMap:110 Socket", "reconnecting");
                }
            });
            // Sends "hi" as soon as the connection is up.
            socket1.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    socket1.emit("hi");
                    Log.e("VMap:110 Socket", "connect");
                }
            });
            socket1.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("VMap:110 Socket", "disconnect");
                }
            });
            // The message handler is attached only after connect() is called, so it relies on no
            // message arriving in between.
            socket1.connect();
            // Accepts only JSON whose "dn" is non-empty and equals the stored SID ignoring case,
            // and whose "fn" is "updatePersonnelTrackingData"; this is the only socket that
            // accepts that name, while the other three accept "updateGPSData".
            socket1.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    try {
                        Log.e("VMap:110 recived ", "" + objects[0]);
                        final JSONObject dataRecived = new JSONObject(objects[0].toString());

                        // A missing "fn" makes getString throw, and the outer catch below logs it.
                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(mPref.getSID())) {

                            if (dataRecived.getString("fn").equalsIgnoreCase("updatePersonnelTrackingData")) {

                                // The map and views may be gone once the fragment is detached, so
                                // the update is posted to the UI thread only while the fragment is
                                // still added.
                                if (mContext != null && FragmentMap.this.isAdded()) {
                                    ((MainActivity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                updatePersonnelTrackingData(dataRecived);

                                            } catch (Exception e) {
                                                Log.e("Soc Err", "" + e.toString());
                                            }
                                        }
                                    });
                                } else {
                                    Log.e("Socket Error", "fragment closed");
                                }

                            }
                        }
                    } catch (Exception e) {
                        Log.e("Soc Err", "" + e.toString());
                    }
                }
            });

            // Second connection on port 7 followed by the padded sub id, for example 7042; it
            // passes "updateGPSData" messages to the same update method.
            IO.Options options1 = new IO.Options();
            options1.sslContext = mySSLContext;
            options1.secure = true;
            options1.port = Integer.parseInt(7 + subId);
            Log.e("Vehicle Socket", " - https://tracking.example:" + 7 + subId);
            socket2 = IO.socket("https://tracking.example:7" + subId, options1);
            socket2.on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Transport transport = (Transport) objects[0];
                    transport.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... objects) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) objects[0];
                            // modify request headers
                            headers.put("Origin", Arrays.asList("https://tracking.example:7"));
                        }
                    });
                }
            });
            socket2.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("70 Socket", "connect_error");
                    Exception e = (Exception) objects[0];
                }
            });
            socket2.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("70 Socket", "error");
                    Exception e = (Exception) objects[0];
                    Log.e("Socket", "error :" + e);
                }
            });

            socket2.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("70 Socket", "reconnect_error");
                    Exception e = (Exception) objects[0];
                }
            });
            socket2.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("70 Socket", "reconnecting");
                }
            });
            socket2.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    socket2.emit("hi");
                    Log.e("70 Socket", "connect");
                }
            });
            socket2.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("70 Socket", "disconnect");
                }
            });
            socket2.connect();
            socket2.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    try {
                        Log.e("70 recived ", "" + objects[0]);
                        final JSONObject dataRecived = new JSONObject(objects[0].toString());
                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(mPref.getSID())) {

                            // Only "updateGPSData" is accepted here, unlike the first socket.
                            if (dataRecived.getString("fn").equalsIgnoreCase("updateGPSData")) {

                                if (mContext != null && FragmentMap.this.isAdded()) {
                                    ((MainActivity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                updatePersonnelTrackingData(dataRecived);
                                            } catch (Exception e) {
                                                Log.e("Soc Err", "" + e.toString());
                                            }
                                        }
                                    });
                                } else {
                                    Log.e("Socket Error", "fragment closed");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Soc Err", "" + e.toString());
                    }
                }
            });

            // Third connection on port 51 followed by the padded sub id, for example 51042, with
            // the same filters as the second.
            IO.Options options3 = new IO.Options();
            options3.sslContext = mySSLContext;
            options3.secure = true;
            options3.port = Integer.parseInt(51 + subId);
            Log.e("Vehicle Socket", " - https://tracking.example:" + 51 + subId);
            socket3 = IO.socket("https://tracking.example:51" + subId, options3);
            socket3.on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Transport transport = (Transport) objects[0];
                    transport.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... objects) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) objects[0];
                            // modify request headers
                            headers.put("Origin", Arrays.asList("https://tracking.example:51"));
                        }
                    });
                }
            });
            socket3.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("51 Socket", "connect_error");
                    Exception e = (Exception) objects[0];
                }
            });
            socket3.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("51 Socket", "error");
                    Exception e = (Exception) objects[0];
                    Log.e("Socket", "error :" + e);
                }
            });

            socket3.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("51 Socket", "reconnect_error");
                    Exception e = (Exception) objects[0];
                }
            });
            socket3.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("51 Socket", "reconnecting");
                }
            });
            socket3.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    socket3.emit("hi");
                    Log.e("51 Socket", "connect");
                }
            });
            socket3.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("51 Socket", "disconnect");
                }
            });
            socket3.connect();
            socket3.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    try {
                        Log.e("51 recived ", "" + objects[0]);
                        final JSONObject dataRecived = new JSONObject(objects[0].toString());
                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(mPref.getSID())) {

                            if (dataRecived.getString("fn").equalsIgnoreCase("updateGPSData")) {

                                if (mContext != null && FragmentMap.this.isAdded()) {
                                    ((MainActivity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                updatePersonnelTrackingData(dataRecived);
                                            } catch (Exception e) {
                                                Log.e("Soc Err", "" + e.toString());
                                            }
                                        }
                                    });
                                } else {
                                    Log.e("Socket Error", "fragment closed");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Soc Err", "" + e.toString());
                    }
                }
            });

            // Fourth connection on port 53 followed by the padded sub id, for example 53042, with
            // the same filters as the second.
            IO.Options options4 = new IO.Options();
            options4.sslContext = mySSLContext;
            options4.secure = true;
            options4.port = Integer.parseInt(53 + subId);
            Log.e("Vehicle Socket", " - https://tracking.example:" + 53 + subId);
            socket4 = IO.socket("https://tracking.example:53" + subId, options4);
            socket4.on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Transport transport = (Transport) objects[0];
                    transport.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... objects) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) objects[0];
                            // modify request headers
                            headers.put("Origin", Arrays.asList("https://tracking.example:53"));
                        }
                    });
                }
            });
            socket4.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("53 Socket", "connect_error");
                    Exception e = (Exception) objects[0];
                }
            });
            socket4.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("53 Socket", "error");
                    Exception e = (Exception) objects[0];
                    Log.e("Socket", "error :" + e);
                }
            });

            socket4.on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("53 Socket", "reconnect_error");
                    Exception e = (Exception) objects[0];
                }
            });
            socket4.on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("53 Socket", "reconnecting");
                }
            });
            socket4.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    socket4.emit("hi");
                    Log.e("53 Socket", "connect");
                }
            });
            socket4.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.e("53 Socket", "disconnect");
                }
            });
            socket4.connect();
            socket4.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    try {
                        Log.e("53 recived ", "" + objects[0]);
                        final JSONObject dataRecived = new JSONObject(objects[0].toString());
                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(mPref.getSID())) {

                            if (dataRecived.getString("fn").equalsIgnoreCase("updateGPSData")) {

                                if (mContext != null && FragmentMap.this.isAdded()) {
                                    ((MainActivity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                updatePersonnelTrackingData(dataRecived);
                                            } catch (Exception e) {
                                                Log.e("Soc Err", "" + e.toString());
                                            }
                                        }
                                    });
                                } else {
                                    Log.e("Socket Error", "fragment closed");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Soc Err", "" + e.toString());
                    }
                }
            });
        }
        catch (Exception e){
            // Any failure while building the context, parsing the port or creating a socket lands
            // here, and the sockets not yet created keep their earlier values, null on first use.
            Log.e("Socket Err", "" + e.toString());
        }
    }

    /**
     * Despite its name, the server check below rejects a chain whose first certificate is outside
     * its valid dates and then applies the platform's default check to the whole chain.
     */
    private TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[0];
        }
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
        }
        // The date check runs first, so an expired leaf is refused with a fixed message before the
        // full chain is checked.
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            // Reject the server certificate if it is expired or not yet valid.
            try {
                ((java.security.cert.X509Certificate) chain[0]).checkValidity();
            } catch (Exception e) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
            // Verify the chain against the platform's trusted certificate authorities.
            X509TrustManager platformManager = null;
            try {
                // Passing a null KeyStore initialises the factory with the system's default CA
                // certificates.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                // The first X509TrustManager from the factory is used, and the loop stops there.
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        platformManager = (X509TrustManager) manager;
                        break;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            } catch (KeyStoreException e) {
                throw new CertificateException(e);
            }
            // With no X509 manager from the platform, the chain cannot be checked and is refused.
            if (platformManager == null) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
            // Throws CertificateException itself when the chain does not lead to a system CA,
            // which ends the TLS handshake.
            platformManager.checkServerTrusted(chain, authType);
        }
    }};

    /**
     * Moves the single tracked vehicle from a socket message holding imei, acc_is, speed,
     * date_time, lat, lng and fn; any of these keys missing throws JSONException, which the
     * caller's catch logs.
     */
    private void updatePersonnelTrackingData(JSONObject dataRecived) throws JSONException {


        String deviceID = dataRecived.getString("imei");
        String intruderID = dataRecived.getString("acc_is");
        String status = dataRecived.getString("speed");
        String initTime = dataRecived.getString("date_time");
        String lat = dataRecived.getString("lat");
        String lng = dataRecived.getString("lng");
        String phoneNo = "";
        if(dataRecived.has("phone")){
            phoneNo = dataRecived.getString("phone");
        }
        String finalname =  dataRecived.getString("fn");

        // Messages for other devices are dropped; imei is set only when loadData fitted the camera
        // to all vehicles, so until then it is "" and only a message with an empty imei would
        // match.
        if(imei.equals(deviceID)){
            if(lat != null && !lat.equals("") && lng != null && !lng.equals("")){
                LatLng latLng = new LatLng(Double.parseDouble(lat),Double.parseDouble(lng));

                // Defaults to the plain bus and switches to the started-bus icon when acc_is is
                // "1".
                BitmapDescriptor myIcon = BitmapDescriptorFactory.fromResource(R.drawable.bus);
                if(intruderID != null) {
                    myIcon = BitmapDescriptorFactory.fromResource
                            (intruderID.equals("1") ? R.drawable.bus_start : R.drawable.bus);
                }
                // With no marker yet, one is created with vName as its title and the camera jumps
                // to zoom 16; otherwise the camera recentres at its current zoom while the marker
                // slides there over one second.
                if(cPos == null){
                    cPos = mMap.addMarker(new MarkerOptions().title(vName).position(latLng).icon(myIcon));
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 16);
                    mMap.animateCamera(update);
                } else {
                    cPos.setIcon(myIcon);
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                    animateMarker(cPos, latLng);
                }

                bottomLayout.setVisibility(View.VISIBLE);
                Log.e("speed from node","Speed:"+status);
                String connection = "";
                // With ignition on, a speed above 1.5 shows two decimals in the device locale, for
                // example 42.5 as "42.50 Km/h", and 1.5 or below shows "Idle"; with ignition off
                // it shows "Stopped" at any speed. An empty speed with ignition on makes
                // parseDouble throw before the text is set.
                if(intruderID != null && intruderID.equals("1")){
                    if( Double.parseDouble(status) > 1.5){ connection = String.format(Locale.getDefault(), "%.2f Km/h", Double.parseDouble(status)); }
                    else { connection = "Idle"; }
                }else{
                    connection = "Stopped";
                }
                speedText.setText(connection);
                // The incoming date_time is kept in the pattern that followMeclicked reads.
                lastUpdated = DateTimeUtils.getFormattedDate(initTime, "EEE MMM dd yyyy HH:mm:ss z", "yyyy-MM-dd HH:mm:ssZ");
                // The same incoming time is shown here in the short display pattern, while
                // lastUpdated keeps a copy for followMeclicked.
                lastUpdatedText.setText(DateTimeUtils.getFormattedDate
                        (initTime,"EEE MMM dd yyyy HH:mm:ss z","MMM dd, yyyy hh:mm a"));

            }

        }
    }

}

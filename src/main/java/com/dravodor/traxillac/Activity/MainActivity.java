/*
 * Hosts the app's main screen: a navigation drawer built from the stored user profile and
 * per-function access flags, and one container (content_main1) into which screens are added as
 * fragments. Drawer clicks and replaceFragment clear the whole back stack before adding, so a
 * chosen screen sits as a single entry over the first dashboard fragment, and onBackPressed uses
 * that count to choose between popping and a double-press exit. While resumed, the activity keeps
 * the trip socket service running and shows a banner when connectivity drops. Socket broadcasts
 * are forwarded to the pickup-point fragment when it is on top. On creation it also fetches menu
 * labels from a server to rebuild the drawer, and checks the store listing for a newer version so
 * it can offer an update.
 */
package com.dravodor.traxillac.Activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.traxillac.Application.MyApplication;
import com.dravodor.traxillac.Fragment.AddPickuppointFragment;
import com.dravodor.traxillac.Fragment.ConsumerFragment;
import com.dravodor.traxillac.Fragment.FragmentMap;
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
import com.dravodor.traxillac.helper.VehicleFragmentListener;
import com.dravodor.traxillac.utill.DateTimeUtils;
import com.dravodor.traxillac.utill.Logout;
import com.dravodor.traxillac.utill.MCrypt;
import com.dravodor.traxillac.utill.PrefManager;
import com.dravodor.traxillac.utill.Utils;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.octicons_typeface_library.Octicons;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    private static final String TAG = "Home";
    /**
     * Static so that fragments can reach the drawer through MainActivity.drawer (setToolbar does
     * the same). It is assigned only in addProfile, and a later activity instance overwrites it.
     */
    public static Drawer drawer;
    /**
     * Registered in onResume and unregistered in onPause, so the banner is only updated while the
     * activity is in the foreground.
     */
    private final BroadcastReceiver networkCheck = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = Utils.getConnectivityStatusString(context);

            if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                Log.e("MainActivity", "Boot completed");

            } else {
                // A status of 0 from Utils.getConnectivityStatusString is treated as no connection
                // and shows the banner. Any other value hides it.
                if (status == 0) {
                    noInternetSnack.setVisibility(View.VISIBLE);
                } else {
                    noInternetSnack.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Both listeners are filled in by onBackStackChanged when their fragment reaches the top of
     * the container. They are told to pause when another fragment takes its place.
     */
    public VehicleFragmentListener locationFragmentListener;
    public VehicleFragmentListener vehicleFragmentListener;
    FragmentManager fragmentManager;
    PrefManager mPref;
    Fragment mFragment;
    Bundle savedInstanceState;
    public FragmentMap fragmentMap;
    AlertDialog updateDialog;
    HashMap<String, String> menuLabels;
    BottomSheetDialog bDialog;
    public Toolbar toolbar;
    View top_view;
    /**
     * Today's date after conversion from "MMM-dd-yy" to "yyyy-MM-dd". It is set once in onCreate
     * and is public for other code to read.
     */
    public String dt = "";
    private TextView noInternetSnack;
    private boolean doubleBackToExitPressedOnce;
    /**
     * The identifiers in this switch match those given to the items in updateDrawer. Logout
     * (100001) and settings (6) leave mFragment null, so no fragment transaction follows for them.
     */
    private Drawer.OnDrawerItemClickListener drawerItemClickListener = new Drawer.OnDrawerItemClickListener() {
        @Override
        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
            mFragment = null;
            if (drawerItem != null) {
                int id = (int) drawerItem.getIdentifier();
                switch (id) {
                    case 1:
                        mFragment = new NotificationMasterFragment();
                        break;

                    case 2:
                        mFragment = new FragmentVList();
                        break;

                    case 100001:
                        displaylogoutAlert();
                        break;

                    case 4:
                        mFragment = new TripSheetFragment();
                        break;
                    case 6:
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        break;
                    case 7:
                        mFragment = new ConsumerFragment();
                        break;
                    case 8:
                        mFragment = new TripsMasterFragment();
                        break;
                    case 9:
                        mFragment = new FragmentStaffs();
                        break;
                    case 10:
                        mFragment = new VendorFragment();
                        break;
                    case 11:
                        mFragment = new MapFragmentOrg();
                        break;
                    case 12:
                        mFragment = new UnScheduledFragment();
                        break;
                }
                if (mFragment != null) {
                    // Popping inclusive with a null name empties the whole back stack. The new
                    // screen then becomes its only entry, which is the count of one that
                    // onBackPressed checks.
                    MainActivity.this.getSupportFragmentManager().popBackStack(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().add(R.id.content_main1, mFragment)
                            .addToBackStack(mFragment.getClass().getName()).commit();
                }
            }
            // Returning false does not consume the click, so the drawer library goes on with its
            // default handling, which closes the drawer.
            return false;
        }
    };
    /**
     * Registered in onCreate for the "socket_message_trxilla" action and unregistered in
     * onDestroy. Messages go only to AddPickuppointFragment, and only when that fragment is the
     * one currently shown in the container.
     */
    private BroadcastReceiver socketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {

                try {
                    String message = b.getString("message");
                    Log.i("From status", "Msg" + message);
                    Fragment fr = getSupportFragmentManager().findFragmentById(R.id.content_main1);
                    if (message != null && !message.equals("")) {
                        if (fr instanceof AddPickuppointFragment) {
                            JSONObject object = new JSONObject(message);
                            if (object.has("fn") && !object.isNull("fn")) {
                                // Only the two trip-status functions are passed on. Messages with
                                // any other "fn" value, or with no "fn", are ignored.
                                if (object.getString("fn").equals("updateTripStarted") ||
                                        object.getString("fn").equals("updateTripCompleted")) {
                                    ((AddPickuppointFragment) fr).updateFromNode(object);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Receiver Exception-" + e.toString());
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Attaches the keyboard-hiding touch listeners to the container and all of its current
        // children.
        setupUI(findViewById(R.id.content_main1));
        mPref = new PrefManager(this);
        this.savedInstanceState = savedInstanceState;

        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yy", Locale.ENGLISH);
        String currentDate = sdf.format(new Date());
        // Formats the current date in an English "MMM-dd-yy" pattern, then hands it to
        // DateTimeUtils with source and target patterns to get it in "yyyy-MM-dd" form.
        dt = DateTimeUtils.getFormattedDate(currentDate, "MMM-dd-yy", "yyyy-MM-dd");


        IntentFilter sI = new IntentFilter();
        sI.addAction("socket_message_trxilla");
        registerReceiver(socketReceiver, sI);

        // Starts the background store-version check. Its result comes back on the main thread in
        // GetVersionCode.onPostExecute.
        new GetVersionCode().execute();
        // top_view must be looked up before the switch below, because addProfile passes it to the
        // drawer as its root view.
        top_view = findViewById(R.id.top_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        noInternetSnack = (TextView) findViewById(R.id.internetSnack);
        // Each of the three recognised app types builds the header and drawer through addProfile.
        // Type "3" also removes the item with identifier 7, the consumer screen.
        switch (mPref.getTypeOfApp()) {
            case "1":
                addProfile();

                break;
            case "3":
                addProfile();
                drawer.removeItem(7);
                break;
            case "2":
                addProfile();
                break;
        }
        bDialog = new BottomSheetDialog(this);
        bDialog.setCancelable(false);
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }
        // The first dashboard fragment is added without addToBackStack, so the back stack starts
        // at zero entries and this fragment stays underneath later screens.
        mFragment = new NotificationMasterFragment();


        fragmentManager = getSupportFragmentManager();
        // Registering here means onBackStackChanged fires for every later push and pop, which
        // keeps the vehicle and map listeners in step with what is on screen.
        fragmentManager.addOnBackStackChangedListener(this);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(
                R.anim.enter
                , R.anim.exit
                , R.anim.pop_enter
                , R.anim.pop_exit);
        transaction.add(R.id.content_main1, mFragment).commit();
        // Selects the item at drawer position 1 so that the highlighted item matches the dashboard
        // that was just added.
        drawer.setSelectionAtPosition(1);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Fragment fr = fragmentManager.findFragmentById(R.id.content_main1);

        if (fr instanceof AddPickuppointFragment) {
            fr.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public void onBackPressed() {

        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {

            // The second press within 2000 ms finishes the activity and then kills the whole
            // process, which also ends anything else still running in it.
            if (doubleBackToExitPressedOnce) {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Snackbar.make(findViewById(R.id.content_main1), "Click back again to exit", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            // Clears the flag after 2000 ms, so a second press that comes later starts the
            // two-press sequence over.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000L);


        } else {
            Fragment fr = fragmentManager.findFragmentById(R.id.content_main1);
            // Back from the pickup-point screen clears the stack and shows a fresh trip sheet
            // rather than returning to whatever lay below.
            if (fr instanceof AddPickuppointFragment) {
                replaceFragment(new TripSheetFragment());
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The socket service is restarted on every resume if it is not found running.
        // isTripServiceRunning looks for it by class name.
        if (!isTripServiceRunning()) {
            startService(new Intent(this, TripSocketService.class));
        }

        registerReceiver(networkCheck, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume. Unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(networkCheck);
        super.onPause();
    }

    @Override
    public void onBackStackChanged() {

        Fragment fragment = fragmentManager.findFragmentById(R.id.content_main1);
        if (fragment instanceof FragmentVList) {
            vehicleFragmentListener = (VehicleFragmentListener) fragment;
            vehicleFragmentListener.onFragmentResume();
        } else {

            if (vehicleFragmentListener != null) {
                vehicleFragmentListener.onFragmentPause();
            }

        }
        if (fragment instanceof MapFragmentOrg) {
            locationFragmentListener = (VehicleFragmentListener) fragment;
            locationFragmentListener.onFragmentResume();

        } else {

            if (locationFragmentListener != null) {
                locationFragmentListener.onFragmentPause();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped in try because unregisterReceiver throws if the receiver is not registered.
            // Any failure here is only logged.
            unregisterReceiver(socketReceiver);
        } catch (Exception e) {
            Log.e("Socket Receiver Ex", "" + e.toString());
        }
    }

    /**
     * Add fragment.
     *
     * @param fragment the fragment
     */
    public void addFragment(@NonNull Fragment fragment) {
        // Unlike replaceFragment, this keeps the existing stack and pushes a new entry named after
        // the fragment class, so back pops just this screen.
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter
                , R.anim.exit
                , R.anim.pop_enter
                , R.anim.pop_exit);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.content_main1, fragment).addToBackStack(fragment.getClass().getName()).commit();

    }

    /**
     * Replace fragment.
     *
     * @param fragment the fragment
     */
    public void replaceFragment(@NonNull Fragment fragment) {
        // Clears the whole stack the same way a drawer click does, then adds the fragment as the
        // single entry. The fragment is added, not replaced, so the dashboard stays underneath it.
        MainActivity.this.getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.content_main1, fragment)
                .addToBackStack(fragment.getClass().getName()).commit();

    }

    /**
     * Sets toolbar.
     *
     * @param toolbar the toolbar
     * @param title   the title
     * @param context the context
     */
    public void setToolbar(Toolbar toolbar, String title, Activity context) {

        // A null toolbar is ignored. Otherwise it becomes the action bar, and the shared drawer is
        // attached to it so the drawer toggle appears in it.
        if (toolbar != null) {
            this.toolbar = toolbar;
            setSupportActionBar(toolbar);
            setTitle(title);
            MainActivity.drawer.setToolbar(context, toolbar, true);
        }
    }

    private void addProfile() {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.nav_header, null);
        RelativeLayout header = (RelativeLayout) v.findViewById(R.id.material_drawer_account_header);
        header.setLayoutParams(new RelativeLayout.LayoutParams(300, 300));
        // The second line shows the role and SID in upper case joined by " - ", for example role
        // "admin" and SID "ab12" give "ADMIN - AB12". Identifier 100002 does not match any case in
        // the click listener.
        ProfileDrawerItem item = new ProfileDrawerItem().withName(mPref.getUserName()).withEmail(mPref.getUserRole().toUpperCase() + " - " + mPref.getSID().toUpperCase()).withNameShown(true).withIcon(R.drawable.profile4).withIdentifier(100002)
                .withSelectedTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black))
                .withTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));

        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.nav_bg)
                .withHeaderBackgroundScaleType(ImageView.ScaleType.FIT_XY)
                .withTranslucentStatusBar(true)
                .withSelectionListEnabledForSingleProfile(false)
                .withTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white))
                .addProfiles(
                        item
                )
                .withSavedInstance(savedInstanceState)
                .build();

        // Both the header and the drawer restore their state from savedInstanceState, which
        // onCreate stores before calling this method.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withRootView((ViewGroup) top_view)
                .withHasStableIds(true)
                .withAccountHeader(headerResult)
                .withOnDrawerItemClickListener(drawerItemClickListener)
                .withSavedInstance(savedInstanceState)
                .withShowDrawerOnFirstLaunch(true)
                .build();

        // Fills the drawer straight away from labels and access flags already stored.
        // getMenuLabels then requests fresh labels and rebuilds the drawer once the response
        // arrives.
        updateDrawer();
        getMenuLabels();

    }

    private String getLabel(String key) {
        // Missing keys give an empty name rather than null. menuLabels must already be loaded,
        // which updateDrawer does before it calls this.
        if (menuLabels.containsKey(key)) {
            return menuLabels.get(key);
        } else {
            return "";
        }
    }

    /**
     * Hide soft keyboard.
     *
     * @param activity the activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            // Hiding the keyboard needs the window token of the focused view. If nothing has
            // focus, nothing is done.
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View v = activity.getCurrentFocus();
            if (inputMethodManager != null && v != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Hide keyboard Error:" + ex.toString());
        }

    }

    /**
     * Update drawer.
     */
    public void updateDrawer() {

        // A key missing from the access map gives null, and hasAccess treats null as no access, so
        // that item is left out.
        HashMap<String, String> access = mPref.getFunctionalAccess();
        menuLabels = mPref.getLabels();
        if (drawer != null) {
            // The item list is rebuilt from scratch on each call, so calling this again after new
            // labels arrive does not duplicate items.
            drawer.removeAllItems();
            // The dashboard item is added for every user. Each item after it depends on one access
            // flag, or on either of two for the trip sheet.
            drawer.addItem(new PrimaryDrawerItem().withName(getLabel("dashboard_menu")).withIcon(FontAwesome.Icon.faw_bell1).withIdentifier(1).withSelectable(true));

            if (hasAccess(access.get("tripsheet_function")) || hasAccess(access.get("personal_tracking_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("tripsheet_menu")).withIcon(R.drawable.logo_small).withIdentifier(4).withSelectable(true));
            }
            if (hasAccess(access.get("unsceduled_tripsheet_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("unscheduled_tripsheet_menu")).withIcon(R.drawable.logo_small).withIdentifier(12).withSelectable(true));

            }
            // vehicle_function controls two items: the vehicle location map (11) added here and
            // the vehicle list (2) added further down.
            if (hasAccess(access.get("vehicle_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("vehicle_location_menu")).withIcon(FontAwesome.Icon.faw_location_arrow).withIdentifier(11).withSelectable(true));
            }
            if (hasAccess(access.get("trip_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("trip_master_menu")).withIcon(FontAwesome.Icon.faw_train).withIdentifier(8).withSelectable(true));
            }

            if (hasAccess(access.get("vendor_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("vendor_menu")).withIcon(FontAwesome.Icon.faw_user_alt).withIdentifier(10).withSelectable(true));
            }
            if (hasAccess(access.get("staff_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("staff_menu")).withIcon(FontAwesome.Icon.faw_user_tie).withIdentifier(9).withSelectable(true));
            }


            // The consumer item is also left out when the app type is "3", matching the removal
            // done in onCreate.
            if (hasAccess(access.get("consumer_function")) && !mPref.getTypeOfApp().equals("3")) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("consumer_menu")).withIcon(FontAwesome.Icon.faw_users).withIdentifier(7).withSelectable(true));
            }
            if (hasAccess(access.get("vehicle_function"))) {
                drawer.addItem(new PrimaryDrawerItem().withName(getLabel("vehicle_menu")).withIcon(FontAwesome.Icon.faw_bus).withIdentifier(2).withSelectable(true));

            }
            // Logout is always added last, after a divider. It is not selectable, so it never
            // stays highlighted after the confirmation sheet closes.
            drawer.addItems(
                    new DividerDrawerItem(),
                    new PrimaryDrawerItem().withName("Logout").withIcon(Octicons.Icon.oct_log_out).withIdentifier(100001).withSelectable(false)

            );
        }

    }

    // The fourth character of an access string flags whether the function is enabled.
    private boolean hasAccess(String acc) {
        try {
            // For example "0001" gives true and "0010" gives false. A null value or a string
            // shorter than four characters throws, and the catch returns false.
            String s = "" + acc.charAt(3);
            if (s.equalsIgnoreCase("1")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }

    private class GetVersionCode extends AsyncTask<Void, String, String> {
        /**
         * Stays "0" if reading the package info fails, so any store version above 0 would count as
         * newer.
         */
        String currentVersion = "0";

        @Override
        protected String doInBackground(Void... voids) {

            String newVersion = null;
            try {
                currentVersion = getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionName;

                // Fetches the public store listing page with a 30-second timeout. The version text
                // is read from the element matched by the CSS selector below.
                Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName() + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")

                        .get();
                // If the selector matches nothing, first() returns null and ownText throws. The
                // catch turns this, like any network error, into a null result.
                newVersion = document.select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)").first().ownText();
            } catch (Exception e) {
                Log.e("UpdateException", "" + e.toString());
                newVersion = null;
            }

            return newVersion;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is shown only while the activity is still alive, because this callback
            // can arrive after the user has left the screen.
            if (s != null && !isFinishing() && !getSupportFragmentManager().isDestroyed()) {
                if (!s.isEmpty() && isNewer(s, currentVersion)) {
                    showUpdateDialog();
                }
            }
            Log.d("update", "Current version " + currentVersion + ", playstore version " + s);


        }

        /** Compares version names part by part ("1.0.1" is newer than "1.0"); text that is no version is not newer. */
        private boolean isNewer(String store, String current) {
            // Missing parts count as 0, so "1.0" and "1.0.0" are equal and give false. "1.2.10"
            // against "1.2.9" differs first at the third part, where 10 > 9, and gives true.
            String[] storeParts = store.split("\\."), currentParts = current.split("\\.");
            try {
                for (int i = 0; i < Math.max(storeParts.length, currentParts.length); i++) {
                    int storePart = i < storeParts.length ? Integer.parseInt(storeParts[i].trim()) : 0;
                    int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i].trim()) : 0;
                    if (storePart != currentPart) {
                        return storePart > currentPart;
                    }
                }
            } catch (NumberFormatException e) {
                Log.e("UpdateException", "" + e.toString());
            }
            return false;
        }
    }

    private void displaylogoutAlert() {
        // This local dialog hides the bDialog field. The listeners below dismiss this instance
        // only.
        BottomSheetDialog bDialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.logout_dialog, null);
        bDialog.setContentView(view);
        AppCompatButton logout_btn = (AppCompatButton) view.findViewById(R.id.logout_button);
        AppCompatButton cancel_btn = (AppCompatButton) view.findViewById(R.id.cancel_button);

        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The location service is stopped before the logout call, so it is not started
                // again from this screen afterwards.
                stopLocationService();
                if (bDialog.isShowing()) {
                    bDialog.dismiss();
                }
                new Logout().Logmeout(MainActivity.this, top_view);


            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                bDialog.dismiss();

            }
        });
        bDialog.show();
    }

    /**
     * Setup ui.
     *
     * @param view the view
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText) && !(view instanceof TextView)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(MainActivity.this);
                    // Returning false leaves the touch unconsumed, so the view still handles
                    // clicks and scrolls as normal.
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                // Recurses into every child, so the whole subtree gets the listener. Views added
                // to the container later are not covered.
                setupUI(innerView);
            }
        }
    }

    /**
     * Show update dialog.
     */
    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_update_notification, null);
        builder.setView(view);
        View btnUpdate = view.findViewById(R.id.update_button);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appPackageName = MainActivity.this.getPackageName();
                try {
                    // Tries the store app first through the market scheme. If no app can handle
                    // it, the catch opens the same listing over https instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                // updateDialog is assigned below before show(), so it is already set when either
                // button can be clicked.
                updateDialog.dismiss();
            }
        });
        View btnClose = view.findViewById(R.id.close_button);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                updateDialog.dismiss();
            }
        });
        updateDialog = builder.create();
        updateDialog.show();
    }

    private void stopLocationService() {

        if (isTripServiceRunning()) {
            stopService(new Intent(this, TripSocketService.class));
        }

    }

    private boolean isTripServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service :
                    manager.getRunningServices(Integer.MAX_VALUE)) {
                if (TripSocketService.class.getName().equals(service.service.getClassName())) {


                    return true;
                }
            }
        }
        return false;
    }

    private void getMenuLabels() {
        String url = "https://api.example/app/getMyMenu_traxilla.php";

        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Menu response:" + response);

                try {
                    JSONObject jresponse = new JSONObject(response);
                    if (jresponse.has("status") && !jresponse.isNull("status")
                            && jresponse.getString("status").equalsIgnoreCase("1")) {
                        // The "menu" object has to be present: if it is missing, getJSONObject
                        // throws and the catch only logs it, leaving the stored labels unchanged.
                        JSONObject jObj = new JSONObject(response);
                        JSONObject menus = jObj.getJSONObject("menu");

                        String MYTRIPS = Utils.getFromJson(menus, "Dashboard");
                        String TRIPSHEETS = Utils.getFromJson(menus, "Tripsheet Scheduled");
                        String UNSCHEDULED = Utils.getFromJson(menus, "Tripsheet Unscheduled");
                        String VENDOR = Utils.getFromJson(menus, "Vendor");
                        String STAFF = Utils.getFromJson(menus, "Staff");
                        String CONSUMER = Utils.getFromJson(menus, "Consumer");
                        String VEHICLE = Utils.getFromJson(menus, "Vehicle");
                        String VEHICLE_LOCATION = Utils.getFromJson(menus, "Vehicle Location");
                        String TRIP_MASTER = Utils.getFromJson(menus, "Trip");
                        // The arguments are passed in a different order from the reads above, so
                        // keep this order matched to the parameters of saveLabels.
                        mPref.saveLabels(MYTRIPS, TRIPSHEETS, UNSCHEDULED, VEHICLE_LOCATION, TRIP_MASTER, VENDOR, STAFF, CONSUMER, VEHICLE);
                        // Rebuilds the drawer so that the new labels are shown at once.
                        updateDrawer();
                    } else {
                        Log.e("Getmenu Res", " Error");
                    }
                } catch (JSONException ex) {
                    Log.e("Getmenu Exception", "" + ex.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyApplication.getInstance().showErrorMessage(error);
                Log.e(TAG, "Getmenu Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                MCrypt mcrypt = new MCrypt();

                try {
                    // The SID is encrypted and hex-encoded before posting. If encryption throws,
                    // the request is sent without the SID parameter.
                    params.put("SID", MCrypt.bytesToHex(mcrypt.encrypt(mPref.getSID())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "Getmenu Posting params: " + params.toString());
                return params;
            }

        };
        // Sets a 60-second timeout with Volley's default retry count and backoff. Caching is
        // turned off below, so each call goes to the server.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        jsonReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonReq);

    }
}

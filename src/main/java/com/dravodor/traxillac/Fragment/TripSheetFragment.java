/*
 * Shows the trip sheets for one date in a searchable, pull-to-refresh list, lets the user filter
 * them by date, branch and trip, and lets them reassign a trip's vehicle or driver. Every server
 * call is a Volley POST whose getParams runs each value through encrypt and hex-encodes it, and
 * whose listener writes fields of this fragment that other methods later read. The filter flow
 * fills bList/branchItems, then TripList in "drop" mode fills rList/tripItems, while TripList in
 * "list" mode rebuilds arrayOfList and the TripsAdapter. The chosen date lives in MainActivity.dt:
 * the filter dialog writes it and each trip request reads it. The change dialogs first load
 * choices (a vehicle or driver list, then details for the picked entry), after which ChangeVehicle
 * or ChangeDriver posts the edit and patches the matching Trip in arrayOfList in place.
 */
package com.dravodor.traxillac.Fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.traxillac.Activity.MainActivity;
import com.dravodor.traxillac.Adapter.TripsAdapter;
import com.dravodor.traxillac.Application.MyApplication;
import com.dravodor.traxillac.DataItem.BranchItem;
import com.dravodor.traxillac.DataItem.DriverItem;
import com.dravodor.traxillac.DataItem.Item;
import com.dravodor.traxillac.DataItem.Trip;
import com.dravodor.traxillac.R;
import com.dravodor.traxillac.helper.CustomAutoCompleteTextView;
import com.dravodor.traxillac.utill.DateTimeUtils;
import com.dravodor.traxillac.utill.MCrypt;
import com.dravodor.traxillac.utill.PrefManager;
import com.dravodor.traxillac.utill.Validation;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripSheetFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Log tag, also used by the static hideSoftKeyboard, which is why it has to be static.
     */
    private static final String TAG = "TripSheet";
    PrefManager prefMr;
    FloatingActionButton add_route;
    CustomAutoCompleteTextView driverSpinner, vehicleSpinner;
    CustomAutoCompleteTextView branchSpinner;
    CustomAutoCompleteTextView tripSpinner;
    TripsAdapter objAdapter;
    View emptyView, loadingbar2;
    SwipeRefreshLayout refreshLayout;
    Context mContext;
    /**
     * Trips shown in the list. TripList "list" responses replace it, and ChangeVehicle and
     * ChangeDriver edit its elements in place, so the adapter built over it must be notified after
     * such edits.
     */
    List<Trip> arrayOfList;
    ListView listView;
    /**
     * Trip names for the trip dropdown. rList and tripItems are filled in the same loop, so index
     * i of one matches index i of the other. bList/branchItems, svList/vehicleList and
     * dList/driverList pair up the same way, and the selection handlers depend on this.
     */
    ArrayList<String> rList;
    ArrayList<String> bList;
    ArrayList<String> dList;
    ArrayList<String> svList;
    ArrayList<DriverItem> driverList;
    ArrayList<Item> vehicleList;
    ArrayList<BranchItem> tripItems;
    ArrayList<BranchItem> branchItems;
    Dialog driverDialog, vehicleDialog;
    private Toolbar toolbar;
    private MCrypt encrypt;
    private ProgressDialog pDialog;
    /**
     * Driver id chosen in the driver dialog. It is reset to "0" each time the dialog opens, and
     * both getDriverDetails and ChangeDriver read it when their requests are built.
     */
    String selectedDid = "";
    EditText driver_mobile_text, v_name_text, device_imei_text, sim_text;
    View driverLoader, vehicleLoader;
    /**
     * Values copied from the vehicle dialog on save. ChangeVehicle's getParams reads them when
     * Volley builds the body, and any that are still empty are left out of the request.
     */
    String v_name = "";
    String v_reg_no = "";
    String v_imei = "";
    String v_sim_no = "";
    String subVid = "";
    String d_name, d_mobile;
    Button start;
    /**
     * Created once per fragment instance, so the date picker opens on the last picked day, even
     * though openTripFilter resets the button text to today.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Date picker callback. It stores the picked day in myCalendar and writes it to the start
     * button as MMM-dd-yy text. The save handler of the filter dialog parses that text back, so
     * both places must keep the same pattern.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The English locale keeps the month abbreviation the same on every device language,
            // so the save handler can parse it with the same pattern.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM-dd-yy", Locale.ENGLISH);
            start.setText(simpleDateFormat.format(myCalendar.getTime()));
        }
    };
    /**
     * Branch filter. "0" with an empty name means no branch is chosen. openTripFilter resets it, a
     * branch pick or the single-branch case sets it, and save clears it again if the field was
     * emptied.
     */
    private String bId = "0";
    private String bName = "";

    /**
     * Trip filter, "0" meaning all trips. It is set by a pick in the trip dropdown and reset
     * whenever the branch changes.
     */
    private String tripId = "0";

    /**
     * Hides the soft keyboard for whatever view has focus in the activity. It does nothing when
     * there is no focused view, and any exception is logged rather than thrown, because it runs on
     * every touch registered by setupUI.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            if (inputMethodManager != null && view != null)
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, "Hide keyboard Error:" + e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as the context throughout. Many methods cast it to
        // MainActivity, so this fragment only works inside that activity.
        mContext = getActivity();
        prefMr = new PrefManager(mContext);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_tripsheet, container, false);

        // Touch listeners go on the whole inflated tree before any other setup, so tapping outside
        // a text field hides the keyboard.
        setupUI(rootView);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // A single shared progress dialog. TripList, ChangeVehicle and ChangeDriver all show it,
        // and their listeners dismiss it only if it is showing.
        pDialog = new ProgressDialog(mContext);
        encrypt = new MCrypt();

        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        add_route = (FloatingActionButton) rootView.findViewById(R.id.add_route);
        add_route.setOnClickListener(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setIndeterminate(true);
        pDialog.setTitle("Loading...");
        pDialog.setMessage("Please Wait....");
        pDialog.setCancelable(false);

        listView = (ListView) rootView.findViewById(R.id.listview);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        emptyView = rootView.findViewById(R.id.empty_view);
        refreshLayout.setOnRefreshListener(this);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.resEmptyStateImageView);
        TextView textView = (TextView) rootView.findViewById(R.id.resEmptyStateContentTextView);
        // The empty-state view shows a warning icon and a message. The list uses it as its empty
        // view after each load attempt.
        imageView.setImageDrawable(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_exclamation_triangle));
        textView.setText(R.string.empty_text_tripsheet);

        arrayOfList = new ArrayList<>();
        // The first load uses trip "0", branch "0" and no branch name in "list" mode, so the
        // subtitle shows only the date and the request has no trip or branch filter.
        new TripList("0","0","","list").execute();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((MainActivity) mContext).setToolbar(toolbar, (String) prefMr.getLabels().get("tripsheet_menu"), ((MainActivity) mContext));
        // The toolbar title comes from the stored labels map. When a date is already set in
        // MainActivity.dt, it is shown as the subtitle after reformatting from yyyy-MM-dd to dd
        // MMM yyyy.
        if (!((MainActivity) mContext).dt.equals("")) {
            ((MainActivity) mContext).getSupportActionBar().setSubtitle(DateTimeUtils.getFormattedDate(((MainActivity) mContext).dt, "yyyy-MM-dd", "dd MMM yyyy"));
        }
    }

    @Override
    public void onClick(View v) {
        // Row views for driver and vehicle carry their Trip under R.id.tag_trip. This fragment is
        // handed to TripsAdapter, and the tag tells the change dialogs which trip to edit.
        switch (v.getId()) {
            case R.id.driver_name:
                changeDriverDialog((Trip) v.getTag(R.id.tag_trip));
                break;
            case R.id.vec_no:
                changeVehicleDialog((Trip) v.getTag(R.id.tag_trip));
                break;

            case R.id.add_route:
                openBottomSheet();
                break;
        }
    }

    /**
     * Shows the add-route sheet as a full-width, centred dialog. Both buttons only close it.
     */
    public void openBottomSheet() {

        View view = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_add_route, null);
        AppCompatButton cancel_button = (AppCompatButton) view.findViewById(R.id.cancel_button);
        AppCompatButton save_button = (AppCompatButton) view.findViewById(R.id.save_button);

        final Dialog mBottomSheetDialog = new Dialog(mContext,
                R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.CENTER);
        mBottomSheetDialog.show();
        // Set after show(), so only the buttons or the back key close the sheet, not a tap outside
        // it.
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mBottomSheetDialog.dismiss();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items the activity may have added, so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_route_list, menu);


        // The search box filters the current adapter as the user types. Submitting only drops
        // focus, which hides the keyboard.
        final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchViewAndroidActionBar.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        searchViewAndroidActionBar.clearFocus();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // objAdapter is null until the first trip response arrives, so typing
                        // before then is ignored.
                        if (objAdapter != null) {
                            objAdapter.getFilter().filter(newText);
                            objAdapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The add action and the floating button open the same sheet, and the filter action opens
        // the date, branch and trip picker.
        if (id == R.id.action_add_route) {
            openBottomSheet();
            return true;
        } else if (id == R.id.action_filter) {
            openTripFilter();
            return true;
        } else if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openTripFilter() {
        // Each time the filter opens, all selections are cleared, so a filter left from before is
        // not sent unless it is picked again.
        bId = "0";
        tripId = "0";
        bName = "";
        final View view = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_route_picker, null);

        AppCompatButton cancel_button = (AppCompatButton) view.findViewById(R.id.cancel_button);
        AppCompatButton save_button = (AppCompatButton) view.findViewById(R.id.save_button);
        branchSpinner = (CustomAutoCompleteTextView) view.findViewById(R.id.searchBranch);
        tripSpinner = (CustomAutoCompleteTextView) view.findViewById(R.id.routeSelect);
        loadingbar2 = view.findViewById(R.id.loading_bar);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM-dd-yy", Locale.ENGLISH);
        TextInputLayout selectRouteNameLayout = (TextInputLayout) view.findViewById(R.id.selectRouteNameLayout);
        selectRouteNameLayout.setHint("Select trip");
        start = (Button) view.findViewById(R.id.start);
        // The button text starts at today's date, but myCalendar keeps the last picked day.
        // Opening the picker therefore shows that earlier day until a new one is chosen.
        start.setText(simpleDateFormat.format(new Date()));
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(mContext, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        final Dialog mBottomSheetDialog = new Dialog(mContext,
                R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        // The branch list is requested after the dialog is shown, because its listener fills
        // branchSpinner and may auto-select a branch.
        getBranchList();
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If a field was cleared by hand after a pick, its stale id is dropped, so no
                // filter is sent for that field.
                if (branchSpinner.getText().toString().isEmpty()) {
                    bId = "0";
                    bName = "";
                }

                if (tripSpinner.getText().toString().isEmpty()) {
                    tripId = "0";
                }
                Log.d("tripFilter", "-" + tripId + "," + bId + "," + bName + ","+"list");
                ((MainActivity) mContext).dt = DateTimeUtils.getFormattedDate(start.getText().toString(), "MMM-dd-yy", "yyyy-MM-dd");
                // MainActivity.dt was set just before this, turning the button's MMM-dd-yy text
                // into yyyy-MM-dd. TripList's onPreExecute and getParams both read dt, so the new
                // date drives both the subtitle and the request.
                new TripList(tripId, bId, bName,"list").execute();
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Fetches the user's branches into the filter's branch field. Picking a branch starts a "drop"
     * TripList load that fills the trip field for that branch.
     */
    private void getBranchList() {
        loadingbar2.setVisibility(View.VISIBLE);
        // The lists are replaced at request time, not in the listener. The old lists are therefore
        // empty while the request is pending.
        bList = new ArrayList<>();
        branchItems = new ArrayList<>();
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.tracking.example/app/getBranch.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "" + response);
                        loadingbar2.setVisibility(View.GONE);
                        // The loader is hidden before this check, but the views and getString are
                        // only used while the fragment is still attached.
                        if (!isAdded()) return;
                        try {
                            JSONObject userObj = new JSONObject(response).getJSONObject(getString(R.string.branchInfo));
                            // Entries are added only when status is "1". Any other status leaves
                            // the lists empty, but the adapter and click listener are still
                            // installed.
                            if (userObj.getString(getString(R.string.status)) != null) {
                                if (userObj.getString("status").equalsIgnoreCase("1")) {
                                    JSONArray routesArray = userObj.getJSONArray(getString(R.string.branch));
                                    for (int i = 0; i < routesArray.length(); i++) {
                                        JSONObject routeObj = routesArray.getJSONObject(i);
                                        BranchItem item = new BranchItem();
                                        item.setBranchName(routeObj.optString("branchName"));
                                        item.setBranchId(routeObj.optString("branchid"));
                                        branchItems.add(item);
                                        bList.add(routeObj.optString("branchName"));
                                    }
                                }
                            }

                            branchSpinner.setAdapter(new ArrayAdapter<String>(mContext,
                                    android.R.layout.simple_spinner_dropdown_item, bList));
                            branchSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                                        long id) {
                                    hideKeyboard(branchSpinner);
                                    String selectedBranch = "";
                                    // The position comes from the dropdown's possibly filtered
                                    // adapter, so the text is matched back to its index in bList.
                                    // The loop keeps the last match: with bList
                                    // ["North","South","North"], picking "North" gives pos 2. If
                                    // nothing matches, pos stays 0, the first branch.
                                    selectedBranch = (String) parent.getItemAtPosition(position);
                                    int pos = 0;
                                    for (int i = 0; i < bList.size(); i++) {
                                        if (selectedBranch.equals(bList.get(i))) {
                                            pos = i;
                                        }
                                    }
                                    // Changing branch invalidates any trip picked earlier, so
                                    // tripId and the trip field are cleared before the branch's
                                    // trips are loaded.
                                    bId = branchItems.get(pos).getBranchId();
                                    bName = branchItems.get(pos).getBranchName();
                                    tripId = "0";
                                    tripSpinner.setText("");
                                    Log.e("Selected branch is", bId + "-" + bName);
                                    // "drop" mode fills only the trip dropdown. The list itself is
                                    // reloaded only when save starts a "list" load.
                                    new TripList("0", bId, bName,"drop").execute();
                                }
                            });
                            // Cleared after the adapter is set up, so the branch stays unset until
                            // the user picks one or the single-entry case below applies.
                            bId = "0";
                            bName = "";
                            // A single branch is selected automatically
                            if (branchItems.size() == 1) {
                                // With exactly one branch, its id and name are set and the trip
                                // dropdown loads at once, without waiting for a pick.
                                bId = branchItems.get(0).getBranchId();
                                bName = branchItems.get(0).getBranchName();
                                Log.e("Spinner", branchSpinner.getAdapter().getItem(0).toString());
                                branchSpinner.setText(bList.get(0));
                                new TripList("0", bId, bName,"drop").execute();
                            }

                        } catch (JSONException e) {
                            Log.e("Error", "" + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                if (loadingbar2 != null)
                    loadingbar2.setVisibility(View.GONE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                try {
                    // Session id, user id and role are each run through encrypt and hex-encoded.
                    // If any step throws, the map is sent with only the entries added before the
                    // failure.
                    p.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                    p.put("uid", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserId())));
                    p.put("urole", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserRole())));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "Posting params: " + p.toString());

                return p;
            }
        };
        // A 60000 ms timeout with one retry. With a multiplier of 1.0, Volley doubles the timeout
        // for the retry.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000, 1,
                1.0f));
        // Responses are not cached, so each open of the filter fetches fresh branches.
        postRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Loads trip sheets for MainActivity.dt and the given trip and branch. type "list" rebuilds
     * the trip list and "drop" fills the trip dropdown. doInBackground only queues a Volley
     * request and returns at once, so all UI work happens in the Volley listeners, not in
     * onPostExecute.
     */
    private class TripList extends AsyncTask<String, Void, String> {
        final String selectedTripId;
        final String selectedBranchId;
        String type;
        final String selectedBranch;
        /**
         * When true (pull-to-refresh), the progress dialog is skipped because the swipe indicator
         * already shows that a load is running.
         */
        boolean refresh = false;
        TripList(String selectedTripId, String selectedBranchId, String selectedBranch, String type) {
            this.selectedTripId = selectedTripId;
            this.selectedBranchId = selectedBranchId;
            this.type = type;
            this.selectedBranch = selectedBranch;
        }
        /**
         * Used only by onRefresh, to load without the blocking progress dialog.
         */
        TripList(String selectedTripId, String selectedBranchId, String selectedBranch, String type, boolean refresh) {
            this.selectedTripId = selectedTripId;
            this.selectedBranchId = selectedBranchId;
            this.type = type;
            this.selectedBranch = selectedBranch;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!refresh)
            pDialog.show();
            // The branch name appears in the subtitle only for a "list" load with a branch set.
            // Otherwise the subtitle is just the formatted date.
            if (!selectedBranch.equals("") && type.equals("list")) {
                ((MainActivity) mContext).getSupportActionBar().setSubtitle(selectedBranch + " branch - " + DateTimeUtils.getFormattedDate(((MainActivity) mContext).dt, "yyyy-MM-dd", "dd MMM yyyy"));
            } else {
                ((MainActivity) mContext).getSupportActionBar().setSubtitle(DateTimeUtils.getFormattedDate(((MainActivity) mContext).dt, "yyyy-MM-dd", "dd MMM yyyy"));
            }
            // Reset for every load, including "list" loads, so the trip dropdown data from an
            // earlier "drop" load is dropped here.
            rList = new ArrayList<>();
            tripItems = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // The request is built off the UI thread, but getParams runs only when Volley
                // sends it. Values such as MainActivity.dt are therefore read at send time.
                StringRequest postRequest = new StringRequest(Request.Method.POST,
                        "https://www.tracking.example/app/getTripSheets.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e("response", "" + response);
                                // A response can arrive after the fragment is detached. Skipping
                                // the work then avoids getString and view calls on a detached
                                // fragment.
                                if (isAdded()) {
                                    if (response != null && response.length() != 0) {
                                        try {
                                            JSONObject userObj = new JSONObject(response).getJSONObject("ts");
                                            // The first element of "fa" holds access flags.
                                            // getString throws if a required key is missing, which
                                            // skips straight to the catch, so neither flags nor
                                            // trips are applied.
                                            JSONObject faObj = userObj.getJSONArray("fa").getJSONObject(0);
                                            String staff = faObj.getString("staff");
                                            String vendor = faObj.getString("vendor");
                                            String customer = faObj.getString("customer");
                                            String vehicle = faObj.getString("vehicle");
                                            String route = faObj.getString("route");
                                            String tripsheet = faObj.getString("tripsheet");
                                            String speedalert = faObj.getString("speedalert");
                                            String pickuppoint = faObj.getString("pickuppoint");
                                            String consumer = faObj.getString("consumer");
                                            String tripAccess = faObj.getString("trip");
                                            // These two flags are optional. A missing or null key
                                            // is stored as an empty string instead of failing the
                                            // parse.
                                            String tripSheetUnscheduled = (faObj.has("tripsheetunscheduled") && !faObj.isNull("tripsheetunscheduled")) ? faObj.getString("tripsheetunscheduled") : "";
                                            String personal_tracking = (faObj.has(getString(R.string.fa_personal_tracking)) && !faObj.isNull(getString(R.string.fa_personal_tracking))) ? faObj.getString(getString(R.string.fa_personal_tracking)) : "";

                                            // The flags are saved on every load and the drawer is
                                            // refreshed from them, so access changes on the server
                                            // show up without a new login.
                                            prefMr.setFunctionalAccess(route, vendor, staff, customer, vehicle, speedalert, tripsheet, pickuppoint, consumer, tripAccess, tripSheetUnscheduled, personal_tracking);
                                            ((MainActivity) mContext).updateDrawer();
                                            // drawer is a static field on MainActivity and may be
                                            // null, hence the check before selection 4 is set.
                                            if (MainActivity.drawer != null)
                                                MainActivity.drawer.setSelection(4L, false);
                                            // A "drop" response feeds only the trip dropdown.
                                            // arrayOfList is left as it was, so the list keeps
                                            // showing the last "list" result.
                                            if (type.equalsIgnoreCase("drop")) {
                                                if(!userObj.isNull("tripsheet")) {

                                                    JSONArray routesArray = userObj.getJSONArray("tripsheet");
                                                    for (int i = 0; i < routesArray.length(); i++) {
                                                        JSONObject routeObj = routesArray.getJSONObject(i);
                                                        BranchItem item = new BranchItem();
                                                        item.setTripName(routeObj.optString("trip_name"));
                                                        item.setTripId(routeObj.optString("trip_id"));
                                                        tripItems.add(item);
                                                        rList.add(routeObj.optString("trip_name"));
                                                    }

                                                    // Focus moves to the trip field once its choices are
                                                    // ready, so the user can pick a trip next.
                                                    tripSpinner.requestFocus();
                                                    tripSpinner.setAdapter(new ArrayAdapter<String>(mContext,
                                                            android.R.layout.simple_spinner_dropdown_item, rList));
                                                    tripSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                                                                long id) {
                                                            hideKeyboard(tripSpinner);
                                                            String selectedTrip = "";
                                                            selectedTrip = (String) parent.getItemAtPosition(position);
                                                            // Same name-to-index lookup as for branches: the
                                                            // last matching name wins, and with no match pos
                                                            // stays 0, the first trip.
                                                            int pos = 0;
                                                            for (int i = 0; i < rList.size(); i++) {
                                                                if (selectedTrip.equals(rList.get(i))) {
                                                                    pos = i;
                                                                }
                                                            }
                                                            tripId = tripItems.get(pos).getTripId();
                                                            Log.e("Selected trip is", pos + "-" + tripId);
                                                        }
                                                    });
                                                }

                                            } else if (type.equalsIgnoreCase("list")) {
                                                // Replaced before parsing, so a null "tripsheet"
                                                // gives an empty list and the empty view appears.
                                                arrayOfList = new ArrayList<>();
                                                if(!userObj.isNull("tripsheet")) {

                                                    JSONArray routesArray = userObj.getJSONArray("tripsheet");
                                                    for (int i = 0; i < routesArray.length(); i++) {
                                                        JSONObject routeObj = routesArray.getJSONObject(i);
                                                        String tripName = routeObj.getString("trip_name");
                                                        String regno = routeObj.getString("reg_no");
                                                        String driverName = routeObj.getString("driver_name");
                                                        String startTime = routeObj.getString("sch_start_time");
                                                        String status = routeObj.getString("stat");
                                                        String tripStatusId = routeObj.getString("tripstatus_id");
                                                        String tripid = routeObj.getString("trip_id");
                                                        String driverId = routeObj.getString("driver_id");
                                                        String deviceId = routeObj.getString("device_id");
                                                        Trip trip = new Trip();
                                                        trip.setTripId(tripid);
                                                        trip.setTripStatusId(tripStatusId);
                                                        trip.setTripName(tripName);
                                                        trip.setStartTime(startTime);
                                                        trip.setRegNo(regno);
                                                        trip.setStatus(status);
                                                        trip.setDriverId(driverId);
                                                        trip.setDriverName(driverName);
                                                        trip.setIMEI(deviceId);
                                                        arrayOfList.add(trip);
                                                    }
                                                }
                                            }

                                            // Runs for both types, so a "drop" load also rebuilds
                                            // the adapter over the current arrayOfList. The
                                            // adapter receives the date from MainActivity.dt and
                                            // this fragment.
                                            objAdapter = new TripsAdapter((MainActivity) mContext, ((MainActivity) mContext).dt, R.layout.trip_master_list_row, arrayOfList, TripSheetFragment.this);
                                            listView.setAdapter(objAdapter);
                                        } catch (Exception e) {
                                            Log.e(TAG, "" + e.getMessage());
                                        }
                                        // Set after the try, so a parse failure still ends with
                                        // the empty view registered, the dialog closed and the
                                        // refresh spinner stopped.
                                        listView.setEmptyView(emptyView);
                                        if (pDialog != null && pDialog.isShowing())
                                            pDialog.dismiss();
                                        // Only a pull-to-refresh load leaves the indicator
                                        // spinning, so the "Refreshed" toast appears only for
                                        // those loads.
                                        if(refreshLayout.isRefreshing()) {
                                            refreshLayout.setRefreshing(false);
                                            Toast.makeText(mContext, "Refreshed", Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        // A null or empty body is shown as a toast and clears both
                                        // loading indicators, with no list update.
                                        Toast.makeText(mContext, "No data found from web!!!", Toast.LENGTH_LONG).show();
                                        if (pDialog != null && pDialog.isShowing())
                                            pDialog.dismiss();
                                        refreshLayout.setRefreshing(false);
                                    }
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        // Errors are reported through MyApplication before the attached check.
                        // Only the view work depends on the fragment still being attached.
                        if (isAdded()) {
                            listView.setEmptyView(emptyView);
                            if (pDialog != null && pDialog.isShowing())
                                pDialog.dismiss();
                            if(refreshLayout.isRefreshing())
                                refreshLayout.setRefreshing(false);
                        }
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        // Trip id, branch id, session, user and role are always sent, with "0"
                        // standing for no filter. The date is added only when MainActivity.dt is
                        // not empty.
                        Map<String, String> params =
                                new HashMap<String, String>();
                        try {

                            Log.e("tid", selectedTripId);
                            Log.e("bid", selectedBranchId);
                            Log.e("date", "" + ((MainActivity) mContext).dt);
                            params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                            params.put("tid", MCrypt.bytesToHex(encrypt.encrypt(selectedTripId)));
                            params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserId())));
                            params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserRole())));
                            params.put("bid", MCrypt.bytesToHex(encrypt.encrypt(selectedBranchId)));
                            if (!((MainActivity) mContext).dt.equals(""))
                                params.put("date", MCrypt.bytesToHex(encrypt.encrypt(((MainActivity) mContext).dt)));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "Posting params: " + params.toString());

                        return params;
                    }
                };
                // This request has a shorter 6000 ms timeout than the others. The one retry waits
                // 12000 ms, because a multiplier of 1.0 doubles it.
                postRequest.setRetryPolicy(new DefaultRetryPolicy(
                        6000, 1,
                        1.0f));

                postRequest.setShouldCache(false);
                // Adding request to request queue
                MyApplication.getInstance().addToRequestQueue(postRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The return value is unused, since onPostExecute does nothing with it.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Walks the view tree depth-first and adds a keyboard-hiding touch listener to every view
     * except EditText, so tapping a text field still gets its normal focus behaviour.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            // Returning false leaves the touch unconsumed, so the view's own click handling still
            // runs after the keyboard is hidden.
            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard((MainActivity) mContext);
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads with no trip or branch filter and keeps the date in
        // MainActivity.dt, so a branch chosen in the filter is not applied here.
        new TripList("0","0","","list",true).execute();
    }

    private void hideKeyboard(View input) {
        // Hides the keyboard tied to the given field's window. The dropdown handlers call it after
        // a pick.
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Clears any earlier message and removes the error space, so each save starts its checks from
     * a clean state.
     */
    private void disableError(TextInputLayout layout) {
        layout.setError(null);
        layout.setErrorEnabled(false);
    }

    /**
     * Opens the change-vehicle sheet for one trip. It loads registration numbers into the
     * autocomplete, and picking one fetches that vehicle's name, device and SIM. Save checks only
     * the registration number before ChangeVehicle sends the fields.
     */
    private void changeVehicleDialog(final Trip trip) {
        View view = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_change_vehicle, null);
        AppCompatButton cancel_button = (AppCompatButton) view.findViewById(R.id.cancel_button);
        AppCompatButton save_button = (AppCompatButton) view.findViewById(R.id.save_button);
        vehicleLoader = (View) view.findViewById(R.id.loadingView);
        final TextInputLayout v_nameLayout = (TextInputLayout) view.findViewById(R.id.v_nameLayout);
        v_name_text = (EditText) view.findViewById(R.id.v_name_text);
        final TextInputLayout regnoLayout = (TextInputLayout) view.findViewById(R.id.regnoLayout);
        vehicleSpinner = (CustomAutoCompleteTextView) view.findViewById(R.id.regno_text);
        final TextInputLayout deviceLayout = (TextInputLayout) view.findViewById(R.id.deviceLayout);
        device_imei_text = (EditText) view.findViewById(R.id.device_imei_text);

        final TextInputLayout simLayout = (TextInputLayout) view.findViewById(R.id.simLayout);
        sim_text = (EditText) view.findViewById(R.id.sim_text);

        vehicleDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        vehicleDialog.setContentView(view);
        vehicleDialog.setCancelable(true);
        vehicleDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vehicleDialog.show();
        // Reset before the list loads, so a save without a pick sends vehicle id "0".
        subVid = "0";
        // An empty search term means getParams sends no "term", so the full vehicle list is
        // requested.
        getVehiclenoList("");
        vehicleDialog.setCanceledOnTouchOutside(false);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vehicleDialog.dismiss();
            }
        });
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableError(v_nameLayout);
                disableError(regnoLayout);
                disableError(deviceLayout);
                disableError(simLayout);
                // Only the registration number is validated. Name, IMEI and SIM may stay empty, in
                // which case ChangeVehicle leaves them out.
                if (!Validation.isValidRegNO(vehicleSpinner.getText().toString())) {
                    regnoLayout.setErrorEnabled(true);
                    regnoLayout.setError("Enter valid Reg no");
                } else {
                    try {
                        v_name = v_name_text.getText().toString();
                        v_reg_no = vehicleSpinner.getText().toString();
                        v_imei = device_imei_text.getText().toString();
                        v_sim_no = sim_text.getText().toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Some fields missing!", Toast.LENGTH_SHORT).show();
                    }
                    // The dialog stays open here. ChangeVehicle's listener dismisses it once the
                    // server's reply parses.
                    new ChangeVehicle(trip).execute();
                }
            }

        });

    }

    /**
     * Fetches registration numbers into vehicleSpinner and keeps vehicleList in step with svList.
     * Picking an entry sets subVid and starts getVehicleDetails.
     */
    private void getVehiclenoList(String searchTerm) {
        vehicleLoader.setVisibility(View.VISIBLE);
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                "https://www.tracking.example/app/getVehicleNo.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Vehicle response", "" + response);
                        // Both lists are replaced only after the attached check, so a late
                        // response leaves the earlier lists untouched.
                        if (!isAdded()) return;
                        vehicleList = new ArrayList<>();
                        svList = new ArrayList<>();
                        try {
                            JSONObject userObj = new JSONObject(response).getJSONObject("vehicleInfo");
                            if (userObj.getString(getString(R.string.status)) != null) {
                                if (userObj.getString("status").equalsIgnoreCase("1")) {
                                    JSONArray routesArray = userObj.getJSONArray("vehicle");
                                    for (int i = 0; i < routesArray.length(); i++) {
                                        JSONObject routeObj = routesArray.getJSONObject(i);
                                        Item item = new Item();
                                        item.setVehicleId(routeObj.optString("vehicle_id"));
                                        item.setVregNo(routeObj.optString("reg"));
                                        vehicleList.add(item);
                                        svList.add(routeObj.optString("reg"));
                                        Log.e("V no", "-" + routeObj.optString("reg"));
                                    }
                                }
                            }

                            // The adapter and click listener are installed even when status is not
                            // "1", leaving an empty dropdown.
                            vehicleSpinner.setAdapter(new ArrayAdapter<String>(mContext,
                                    android.R.layout.simple_spinner_dropdown_item, svList));
                            Log.e("Vlist", "-" + svList.size());
                            Log.e("vehicle", "-" + vehicleList.size());
                            vehicleSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                                        long id) {
                                    hideKeyboard(vehicleSpinner);
                                    Log.e("vSpinner", "-" + vehicleSpinner.getAdapter().getCount());
                                    Log.e("Vlist", "-" + svList.size());
                                    Log.e("vehicle", "-" + vehicleList.size());
                                    String selectedVehicle = "";
                                    selectedVehicle = (String) parent.getItemAtPosition(position);
                                    // Starting at -1 means a typed value that matches no entry
                                    // leaves subVid and the detail fields unchanged. Duplicate
                                    // registration numbers resolve to the last one.
                                    int pos = -1;
                                    for (int i = 0; i < svList.size(); i++) {
                                        if (selectedVehicle.equals(svList.get(i))) {
                                            pos = i;
                                        }
                                    }
                                    Log.e("Selected pos","-"+pos+","+selectedVehicle);
                                    if (pos >= 0) {
                                        subVid = vehicleList.get(pos).getVehicleId();
                                        Log.e("Selected vehicle is", vehicleList.get(pos).getVregNo());
                                        getVehicleDetails();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            Log.e("Error", "" + e.getMessage());
                        }
                        // Hidden after the try, so a parse failure also stops the loader.
                        vehicleLoader.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Vehicle error", "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                // On error the lists are replaced with empty ones, so a later pick cannot use
                // entries from an earlier load.
                vehicleList = new ArrayList<>();
                svList = new ArrayList<>();
                vehicleLoader.setVisibility(View.GONE);

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params =
                        new HashMap<String, String>();

                try {
                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                    params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserRole())));
                    // Sent only for a non-empty term. This dialog always calls with "", so the
                    // full list is requested.
                    if (!searchTerm.equals(""))
                        params.put("term", MCrypt.bytesToHex(encrypt.encrypt(searchTerm)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("Vlist", "Posting params: " + params.toString());

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000, 1,
                1.0f));

        postRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Loads name, device and SIM for subVid into the dialog. Filled fields become non-focusable,
     * so the fetched values cannot be edited, while empty ones stay editable.
     */
    private void getVehicleDetails() {
        vehicleLoader.setVisibility(View.VISIBLE);
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                "https://www.tracking.example/app/getVehicleDetails.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Vdetails response", "" + response);
                        if (!isAdded()) return;


                        try {
                            JSONObject userObj = new JSONObject(response).getJSONObject("vehicleInfo");
                            if (userObj.getString(getString(R.string.status)) != null) {
                                if (userObj.getString("status").equalsIgnoreCase("1")) {
                                    JSONArray routesArray = userObj.getJSONArray("vehicle");
                                    JSONObject vObj = routesArray.getJSONObject(0);
                                    // A JSON null and the literal text "null" both become an empty
                                    // field. Only the first element of "vehicle" is used.
                                    v_name_text.setText(!vObj.isNull("vn") && !vObj.getString("vn").equals("null") ? vObj.getString("vn") : "");
                                    device_imei_text.setText(!vObj.isNull("did") && !vObj.getString("did").equals("null") ? vObj.getString("did") : "");
                                    sim_text.setText(!vObj.isNull("sim") && !vObj.getString("sim").equals("null") ? vObj.getString("sim") : "");
                                    // setFocusableInTouchMode(true) also makes the view focusable
                                    // again, so a field locked by an earlier vehicle becomes
                                    // editable when the next vehicle has no value for it.
                                    if(!v_name_text.getText().toString().equals("")){
                                        v_name_text.setFocusable(false);
                                    } else {
                                        v_name_text.setFocusableInTouchMode(true);
                                    }
                                    if(!device_imei_text.getText().toString().equals("")){
                                        device_imei_text.setFocusable(false);
                                    } else {
                                        device_imei_text.setFocusableInTouchMode(true);
                                    }
                                    if(!sim_text.getText().toString().equals("")){
                                        sim_text.setFocusable(false);
                                    } else {
                                        sim_text.setFocusableInTouchMode(true);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            Log.e("Error", "" + e.getMessage());
                        }
                        vehicleLoader.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Vdetail error", "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                vehicleLoader.setVisibility(View.GONE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params =
                        new HashMap<String, String>();
                try {

                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                    params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserId())));
                    params.put("vid", MCrypt.bytesToHex(encrypt.encrypt(subVid)));
                    params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserRole())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("Vdetail", "Posting params: " + params.toString());

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000, 1,
                1.0f));

        postRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Posts the vehicle edit for one trip. On success it updates the trip in arrayOfList whose
     * trip status id matches, so the row shows the new vehicle without a reload.
     */
    private class ChangeVehicle extends AsyncTask<String, Void, String> {
        String tsid;

        ChangeVehicle(Trip trip) {
            // Only the trip status id is captured here. The vehicle fields are read from the
            // fragment when the request is built and again when the reply arrives.
            this.tsid = trip.getTripStatusId();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request is queued. Both listeners dismiss it if it is still
            // showing.
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // doInBackground only builds and queues the request. The reply is handled in the
            // listener below.
            StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.tracking.example/app/createVehicle.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Change vehicle response", response);

                    try {
                        JSONObject jObj = new JSONObject(response);
                        JSONObject vObj = jObj.getJSONObject("vehicleInfo");
                        String status = vObj.getString("status");
                        String msg = vObj.getString("msg");
                        // The server's message is shown whatever the status, so failures reach the
                        // user as well.
                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        if (status.equalsIgnoreCase("1")) {
                            // Only the first trip with a matching status id is changed, and the
                            // adapter is notified so the visible row refreshes. If the reply
                            // parses, the dialog closes whether or not status was "1".
                            if (arrayOfList != null) {
                                for (Trip trip : arrayOfList) {
                                    if (trip.getTripStatusId().equals(tsid)) {
                                        trip.setRegNo(v_reg_no);
                                        trip.setvName(v_name);
                                        trip.setVid(subVid);
                                        break;
                                    }
                                }
                                objAdapter.notifyDataSetChanged();
                            }
                        }
                        // Not reached when the reply fails to parse. The dialog then stays open
                        // with an error toast, so the user can retry.
                        vehicleDialog.dismiss();
                    } catch (JSONException e) {
                        Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

                    }

                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Change vehicle", "Error: " + error.getMessage());
                    MyApplication.getInstance().showErrorMessage(error);
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        // Empty fields are left out, so the server receives only the values the
                        // user entered or that were fetched.
                        if (!v_name.equals(""))
                            params.put("vn", MCrypt.bytesToHex(encrypt.encrypt(v_name)));
                        if (!v_reg_no.equals(""))
                            params.put("rno", MCrypt.bytesToHex(encrypt.encrypt(v_reg_no)));
                        if (!v_imei.equals(""))
                            params.put("di", MCrypt.bytesToHex(encrypt.encrypt(v_imei)));
                        if (!v_sim_no.equals(""))
                            params.put("si", MCrypt.bytesToHex(encrypt.encrypt(v_sim_no)));
                        // The trip status id is sent as "tid", while the vehicle id is sent even
                        // when it is "0", which means no vehicle was picked.
                        params.put("tid", MCrypt.bytesToHex(encrypt.encrypt(tsid)));
                        params.put("vid", MCrypt.bytesToHex(encrypt.encrypt(subVid)));
                        params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                        Log.e("vn", v_name);
                        Log.e("rno", v_reg_no);
                        Log.e("di", v_imei);
                        Log.e("si", v_sim_no);
                        Log.e("tid", tsid);
                        Log.e("vid", subVid);
                    } catch (Exception e) {
                        Log.e("Vehicle", "Param error" + e.toString());
                    }
                    Log.e("Change vehicle", "Posting params: " + params.toString());
                    return params;
                }

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() {
                    // The body is form-encoded, matching how Volley encodes the map from
                    // getParams.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }


            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000, 1,
                    1.0f));

            postRequest.setShouldCache(false);
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(postRequest);

            // The result is unused, since this task does not override onPostExecute.
            return null;
        }
    }

    /**
     * Opens the change-driver sheet for one trip. It loads driver names into the autocomplete, and
     * picking one fetches that driver's mobile number. Save requires a name and a valid mobile
     * before ChangeDriver posts them.
     */
    private void changeDriverDialog(final Trip trip) {
        View view = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.bottomsheet_change_driver, null);
        AppCompatButton cancel_button = (AppCompatButton) view.findViewById(R.id.cancel_button);
        AppCompatButton save_button = (AppCompatButton) view.findViewById(R.id.save_button);
        driverLoader = (View) view.findViewById(R.id.loadingView);
        final TextInputLayout nameLayout = (TextInputLayout) view.findViewById(R.id.driver_nameLayout);
        driverSpinner = (CustomAutoCompleteTextView) view.findViewById(R.id.d_name_text);
        final TextInputLayout mobileLayout = (TextInputLayout) view.findViewById(R.id.mobileLayout);
        driver_mobile_text = (EditText) view.findViewById(R.id.mobile_text);
        driverDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        driverDialog.setContentView(view);
        driverDialog.setCancelable(true);
        driverDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        driverDialog.show();
        // Reset before the list loads, so typing a new name without picking an entry sends driver
        // id "0".
        selectedDid = "0";
        getDriverList();
        driverDialog.setCanceledOnTouchOutside(false);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driverDialog.dismiss();
            }
        });
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableError(nameLayout);
                disableError(mobileLayout);
                // The name must only be non-empty, and it may be free text not found in the list.
                // The mobile number must pass Validation.isValidMobile.
                if (driverSpinner.getText().toString().equals("")) {
                    nameLayout.setErrorEnabled(true);
                    nameLayout.setError("Enter valid name");
                } else if (!Validation.isValidMobile(driver_mobile_text.getText().toString())) {
                    mobileLayout.setErrorEnabled(true);
                    mobileLayout.setError("Enter valid mobile number");
                } else {
                    try {
                        d_name = driverSpinner.getText().toString();
                        d_mobile = driver_mobile_text.getText().toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Some fields missing!", Toast.LENGTH_SHORT).show();
                    }
                    // The dialog stays open until ChangeDriver's listener has parsed the server's
                    // reply.
                    new ChangeDriver(trip).execute();
                }
            }

        });
    }

    /**
     * Fetches driver names into driverSpinner and keeps driverList in step with dList. Picking an
     * entry sets selectedDid and starts getDriverDetails.
     */
    private void getDriverList() {
        driverLoader.setVisibility(View.VISIBLE);
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                "https://www.tracking.example/app/getDriverNo.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("DList response", "" + response);
                        if (!isAdded()) return;
                        driverList = new ArrayList<>();
                        dList = new ArrayList<>();
                        try {
                            JSONObject userObj = new JSONObject(response).getJSONObject("driverInfo");
                            if (userObj.getString(getString(R.string.status)) != null) {
                                if (userObj.getString("status").equalsIgnoreCase("1")) {
                                    JSONArray routesArray = userObj.getJSONArray("driver");
                                    for (int i = 0; i < routesArray.length(); i++) {
                                        JSONObject routeObj = routesArray.getJSONObject(i);
                                        DriverItem item = new DriverItem();
                                        item.setId(routeObj.optString("driver_id"));
                                        item.setName(routeObj.optString("dn"));
                                        driverList.add(item);
                                        dList.add(routeObj.optString("dn"));
                                        Log.e("Driver name", "-" + routeObj.optString("dn"));
                                    }
                                }
                            }

                            driverSpinner.setAdapter(new ArrayAdapter<String>(mContext,
                                    android.R.layout.simple_spinner_dropdown_item, dList));
                            driverSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                                        long id) {
                                    hideKeyboard(driverSpinner);
                                    Log.e("dSpinner", "-" + driverSpinner.getAdapter().getCount());
                                    Log.e("dlist", "-" + dList.size());
                                    Log.e("Driver", "-" + driverList.size());
                                    String selectedName = "";
                                    selectedName = (String) parent.getItemAtPosition(position);
                                    // -1 means no match: a value typed without a pick leaves
                                    // selectedDid unchanged. Duplicate names resolve to the last
                                    // one.
                                    int pos = -1;
                                    for (int i = 0; i < dList.size(); i++) {
                                        if (selectedName.equals(dList.get(i))) {
                                            pos = i;
                                        }
                                    }
                                    Log.e("Selected pos","-"+pos+","+selectedName);
                                    if (pos >= 0) {
                                        selectedDid = driverList.get(pos).getId();
                                        Log.e("Selected driver is", driverList.get(pos).getName());
                                        // Runs only after a real match, so the details request
                                        // always carries an id taken from driverList.
                                        getDriverDetails();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            Log.e("Error", "" + e.getMessage());
                        }
                        driverLoader.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Vehicle error", "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                driverList = new ArrayList<>();
                dList = new ArrayList<>();
                driverLoader.setVisibility(View.GONE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params =
                        new HashMap<String, String>();
                try {
                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                    params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserId())));
                    params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserRole())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("Dlist", "Posting params: " + params.toString());

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000, 1,
                1.0f));

        postRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    private void getDriverDetails() {
        driverLoader.setVisibility(View.VISIBLE);
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                "https://www.tracking.example/app/getDriverDetails.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Ddetails response", "" + response);
                        if (!isAdded()) return;

                        try {
                            JSONObject userObj = new JSONObject(response).getJSONObject("driverInfo");
                            if (userObj.getString(getString(R.string.status)) != null) {
                                if (userObj.getString("status").equalsIgnoreCase("1")) {
                                    JSONArray routesArray = userObj.getJSONArray("driver");
                                    JSONObject mObj = routesArray.getJSONObject(0);
                                    // A JSON null or the text "null" becomes an empty field. Only
                                    // the first element of "driver" is used.
                                    driver_mobile_text.setText(!mObj.isNull("mobile") && !mObj.getString("mobile").equals("null") ? mObj.getString("mobile") : "");
                                    // A fetched mobile number is locked from editing. When none
                                    // comes back, the field keeps its current focusability.
                                    if(!driver_mobile_text.getText().toString().equals("")){
                                        driver_mobile_text.setFocusable(false);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            Log.e("Error", "" + e.getMessage());
                        }
                        driverLoader.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Vdetail error", "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                driverLoader.setVisibility(View.GONE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params =
                        new HashMap<String, String>();
                try {

                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                    params.put("uid", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserId())));
                    params.put("did", MCrypt.bytesToHex(encrypt.encrypt(selectedDid)));
                    params.put("urole", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getUserRole())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("Ddetail", "Posting params: " + params.toString());

                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000, 1,
                1.0f));

        postRequest.setShouldCache(false);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Posts the driver edit for one trip. On success it updates the matching Trip in arrayOfList
     * so the row shows the new driver.
     */
    private class ChangeDriver extends AsyncTask<String, Void, String> {


        /**
         * The whole Trip is kept, because both its trip id and its trip status id are sent.
         */
        Trip trip;

        ChangeDriver(Trip trip) {
            this.trip = trip;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.tracking.example/app/createDriver.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Change driver response", response);

                    try {
                        JSONObject jObj = new JSONObject(response);
                        JSONObject dObj = jObj.getJSONObject("driverInfo");
                        String status = dObj.getString("status");
                        String msg = dObj.getString("msg");
                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                        // The status is checked only after the server's message has been toasted.
                        // The list is patched only on "1", but the dialog closes in either case if
                        // the reply parses.
                        if (status.equalsIgnoreCase("1")) {
                            if (arrayOfList != null) {
                                for (Trip t : arrayOfList) {
                                    // Matched by trip status id, as in ChangeVehicle. The first
                                    // match gets the selected driver id and the typed name.
                                    if (t.getTripStatusId().equals(trip.getTripStatusId())) {
                                        t.setDriverId(selectedDid);
                                        t.setDriverName(d_name);
                                        break;
                                    }
                                }
                                objAdapter.notifyDataSetChanged();
                            }
                        }
                        // Skipped when parsing fails, leaving the dialog open for another attempt.
                        driverDialog.dismiss();
                    } catch (JSONException e) {
                        Toast.makeText(mContext, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

                    }

                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Change driver", "Error: " + error.getMessage());
                    MyApplication.getInstance().showErrorMessage(error);
                    if (pDialog != null && pDialog.isShowing())
                        pDialog.dismiss();

                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {

                        // Unlike ChangeVehicle, name and mobile are always sent, since the save
                        // handler has already required both.
                        params.put("dn", MCrypt.bytesToHex(encrypt.encrypt(d_name)));
                        params.put("mobile", MCrypt.bytesToHex(encrypt.encrypt(d_mobile)));
                        params.put("did", MCrypt.bytesToHex(encrypt.encrypt(selectedDid)));
                        // Both the trip id and the trip status id go to the server, as "tid" and
                        // "tsid".
                        params.put("tid", MCrypt.bytesToHex(encrypt.encrypt(trip.getTripId())));
                        params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(prefMr.getSID())));
                        params.put("tsid", MCrypt.bytesToHex(encrypt.encrypt(trip.getTripStatusId())));

                        Log.e("dn", d_name);
                        Log.e("mobile", d_mobile);
                        Log.e("tid", trip.getTripId());
                        Log.e("did", "" + selectedDid);
                        Log.e("tsid", "" + trip.getTripStatusId());
                    } catch (Exception e) {
                        Log.e("Vehicle", "Param error" + e.toString());
                    }
                    Log.e("Change driver", "Posting params: " + params.toString());
                    return params;
                }

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }


            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000, 1,
                    1.0f));

            postRequest.setShouldCache(false);
            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(postRequest);

            // The result is unused, since this task does not override onPostExecute.
            return null;
        }
    }

}

/*
 * Shows the user's vehicles in a searchable list with pull-to-refresh, lets the user add a vehicle
 * or filter the list by branch and vehicle through bottom-sheet dialogs, and updates rows live
 * from socket messages. onCreateView calls fetchData, which runs the VehicleList task; that task
 * only enqueues a Volley POST, and the response listener either fills arrayOfList and rebuilds the
 * adapter ("list") or fills the vehicle drop-down ("drop"). The filter dialog first loads branches
 * with getBranchList; picking a branch runs a "drop" load, and saving runs a "list" load with the
 * chosen bId and vId. onFragmentResume calls connectVehicleListner, which opens four socket.io
 * connections, and their matching messages patch arrayOfList through updatePersonnelTrackingData;
 * onFragmentPause disconnects them. Most values posted to the server are encrypted with MCrypt and
 * hex-encoded first.
 */
package com.dravodor.traxillac.Fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravodor.traxillac.Activity.MainActivity;
import com.dravodor.traxillac.Adapter.VehicleListAdapter;
import com.dravodor.traxillac.Application.MyApplication;
import com.dravodor.traxillac.DataItem.BranchItem;
import com.dravodor.traxillac.DataItem.Item;
import com.dravodor.traxillac.DataItem.VehicleSpinnerItem;
import com.dravodor.traxillac.R;
import com.dravodor.traxillac.helper.CustomAutoCompleteTextView;
import com.dravodor.traxillac.helper.VehicleFragmentListener;
import com.dravodor.traxillac.utill.MCrypt;
import com.dravodor.traxillac.utill.PrefManager;
import com.dravodor.traxillac.utill.Validation;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import io.socket.client.IO;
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
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also acts as the click listener for its own buttons and for the rows built by
 * VehicleListAdapter, and as a VehicleFragmentListener so the host can pause and resume its live
 * sockets.
 */
public class FragmentVList extends Fragment implements View.OnClickListener,VehicleFragmentListener{

    /**
     * Host activity stored in onCreate. The code casts it to MainActivity in many places, so this
     * fragment can only be hosted by MainActivity.
     */
    Context mContext;
    ArrayList<VehicleSpinnerItem> list=null;
    private Toolbar toolbar;
    /**
     * Add-vehicle dialog, kept as a field so AddVehicle's response listener can close it after a
     * successful save. openVehicleFilter declares a local dialog with the same name, which hides
     * this field inside that method.
     */
    Dialog mBottomSheetDialog;
    SwipeRefreshLayout refreshLayout;
    /**
     * Display names that match other lists index for index: bList[i] is the name of
     * branchItems[i], and vList[i] is the model name of arrayOfList2[i]. The drop-down listeners
     * use this to turn a picked name back into an id.
     */
    ArrayList<String> bList,vList;
    /**
     * Branches parsed from the last getBranchList response. Replaced with a new list on each call,
     * so reopening the filter does not add duplicates.
     */
    ArrayList<BranchItem> branchItems;
    /**
     * Drop-downs of the filter dialog. They are assigned only in openVehicleFilter, and the
     * callbacks of getBranchList and of "drop" loads write to them, so those callbacks rely on the
     * filter dialog having been opened first.
     */
    CustomAutoCompleteTextView branchSpinner,vehicleSpinner;
    /**
     * Created again on every successful "list" load. It stays null until the first load finishes,
     * and the search box and socket updates both check for that.
     */
    VehicleListAdapter objAdapter;
    PrefManager pref;
    MCrypt cript;
    ListView listView;
    private ProgressDialog pDialog;
    /**
     * Rows behind the list view. A "list" load replaces this list with a new one rather than
     * clearing it, and socket updates edit the items in whichever list is current.
     */
    List<Item> arrayOfList;
    /**
     * Vehicles of the selected branch, used only by the filter's vehicle drop-down. It is reset at
     * the start of every VehicleList run, whatever its type.
     */
    private ArrayList<Item> arrayOfList2;
    /**
     * loadingbar belongs to the filter dialog and loadingView to the add dialog; each is
     * reassigned whenever its dialog is built. empty is the placeholder view attached to the list
     * after a load finishes.
     */
    View loadingbar,loadingView=null,empty;
    /**
     * Current filter choice. openVehicleFilter sets the defaults bId "0" and vId "". vId holds a
     * device id, not a vehicle id, because the vehicle drop-down stores getDeviceId().
     */
    String bId,vId;
    /**
     * date is sent as both the st and et query values in fetchData. ARRAY_NAME is the key of the
     * root object in the vehicle list response.
     */
    private static final String TAG="V_LIST",date = "dt",ARRAY_NAME="vehicle";
    /**
     * Hex-encoded ciphertexts of the add-vehicle form. The save button sets them before AddVehicle
     * starts, and AddVehicle's getParams reads them from here.
     */
    String v_name="",v_reg_no="",v_imei="",v_sim_no="",mob_no="",driver_name="";
    /**
     * Built in the constructor and used in connectVehicleListner to set up the TLS context for all
     * four sockets.
     */
    private TrustManager[] trustAllCerts;
    /**
     * Live-update connections. They stay null until connectVehicleListner runs, which is why
     * onFragmentPause checks each one before disconnecting.
     */
    Socket socket1,socket2,socket3,socket4;
    ArrayList<BranchItem> branchList = new ArrayList<BranchItem>();

    /**
     * Builds the trust manager for the socket connections here rather than in a lifecycle
     * callback, so it exists before the first onFragmentResume.
     */
    public FragmentVList() {

        trustAllCerts = new TrustManager[] {new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Returns an empty issuer array, so this manager lists no accepted
                // client-certificate issuers.
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            }

            // Accepts a server chain only if two checks pass in order: the first certificate is
            // inside its validity period, and then the platform trust manager accepts the whole
            // chain.
            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                // Checks only certs[0], the server's own certificate, against the current time. An
                // expired or not-yet-valid certificate, or an empty array (index error), is
                // reported as the same CertificateException.
                try {
                    certs[0].checkValidity();
                } catch (Exception e) {
                    throw new CertificateException("Certificate not valid or trusted.");
                }
                // the chain must also be trusted by the system CA store
                platformTrustManager().checkServerTrusted(certs, authType);
            }
        }

        };
    }

    // Default X509 trust manager of the platform
    private static X509TrustManager platformTrustManager() throws CertificateException {
        // Looks up the platform's default trust manager each time a chain is checked; nothing is
        // cached between calls.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default CA certificates.
            factory.init((KeyStore) null);
            // Returns the first X509TrustManager the factory offers. The loop is needed because
            // getTrustManagers returns a general TrustManager array.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            // Any failure while creating or initialising the factory becomes a
            // CertificateException, so checkServerTrusted throws only that one exception type.
            throw new CertificateException("Certificate not valid or trusted.");
        }
        // Reached only when the factory offered no X509TrustManager, and the result is treated
        // like a rejected chain.
        throw new CertificateException("Certificate not valid or trusted.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the context before onCreateView runs, because that method builds the progress
        // dialog and PrefManager from it.
        mContext = getActivity();

    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Without this call, onCreateOptionsMenu is never invoked and the search, add and filter
        // actions would not appear.
        setHasOptionsMenu(true);
        cript = new MCrypt();

        View rootView= inflater.inflate(R.layout.fragment_vlist, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        pDialog = new ProgressDialog(mContext);
        pref = new PrefManager(mContext);
        listView=rootView.findViewById(R.id.listview);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        empty=rootView.findViewById(R.id.empty_view);
        ImageView ivEmptyState = (ImageView) rootView.findViewById(R.id.resEmptyStateImageView);
        TextView tvEmptyText = (TextView) rootView.findViewById(R.id.resEmptyStateContentTextView);
        ivEmptyState.setImageDrawable(new IconicsDrawable(mContext).icon(FontAwesome.Icon.faw_exclamation_triangle));
        tvEmptyText.setText(R.string.empty_text_vehicle);
        // Starts with empty lists so the adapter and socket code have a list to work with before
        // the first response arrives.
        arrayOfList=new ArrayList<>();
        list=new ArrayList<>();

        // A pull-to-refresh passes true, so the blocking progress dialog is skipped and the
        // refresh spinner shows progress instead. The response or error listener stops the spinner
        // again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchData(true);
            }
        });
        // The first load shows the progress dialog, because refreshed is false.
        fetchData(false);

        return rootView;

    }

    /**
     * Loads the full list: branch "0", no vehicle, type "list". The refreshed flag only controls
     * whether the progress dialog is shown.
     */
    private void fetchData(boolean refreshed) {
        new VehicleList("0","","list",refreshed).execute("http://www.portal.example/app/speed_alert.php"+
                "st=" + date + "&et=" + date + "&did=&CID=" + pref.getUserId() + "&mobile=" + pref.getMobileNumber() +"&SID="+pref.getSID());
    }

    /**
     * Long toast in the fragment's context. Used when the vehicle request returns an empty body.
     */
    public void showToast(String msz)
    {
        Toast.makeText(mContext, msz,Toast.LENGTH_LONG).show();
    }

    /**
     * Handles clicks by view id. Both checks are independent ifs, so a view can match only the one
     * whose id it carries.
     */
    @Override
    public void onClick(View v) {

        // Same action as the add item in the options menu.
        if(v.getId()==R.id.add_vehicle){
            addVehicle();
        }

        // The row view's tag must hold that row's Item, otherwise the cast below fails.
        if(v.getId()== R.id.locate_me_on_map){
            Item info= (Item) v.getTag();
            // Joins the row's fields with commas in this order: longitude, latitude, speed,
            // registration, device id, vehicle id, last updated, estatus. The map fragment
            // receives them in exactly this order under "Clicked_marker".
            String clicked_marker = info.getLang() + "," + info.getLat() + "," + info.getVSpeed() + "," + info.getVregNo() + "," + info.getDeviceId() + "," + info.getVehicleId() +","+info.getLastUpdated() + "," +info.getv_status();
            Log.e("Clicked is", ""+clicked_marker);
            ((MainActivity)mContext).fragmentMap=new FragmentMap();
            Bundle bundle=new Bundle();
            bundle.putString("Clicked_marker",clicked_marker);
            bundle.putString("status",info.getVehicleStatus());
            bundle.putString("vname",info.getVregNo());
            ((MainActivity)mContext).fragmentMap.setArguments(bundle);
            ((MainActivity)mContext).addFragment(((MainActivity)mContext).fragmentMap);
        }
    }

    /**
     * Builds a fresh add-vehicle dialog on each call. The form's fields are local finals that the
     * button listeners capture.
     */
    public  void addVehicle(){

        final View contentView = ((MainActivity)mContext).getLayoutInflater().inflate(R.layout.bottomsheet_change_vehicle, null);

        // set up button
        AppCompatButton cancelButton = contentView.findViewById(R.id.cancel_button);
        AppCompatButton saveButton = contentView.findViewById(R.id.save_button);
        // Overwrites the loadingView field with this dialog's view, so AddVehicle's listeners hide
        // the indicator of the dialog that is currently open.
        loadingView = contentView.findViewById(R.id.loadingView);

        final TextInputLayout v_nameLayout=contentView.findViewById(R.id.v_nameLayout);
        final EditText v_name_text=contentView.findViewById(R.id.v_name_text);

        final TextInputLayout regnoLayout=contentView.findViewById(R.id.regnoLayout);
        final EditText regno_text=contentView.findViewById(R.id.regno_text);

        final TextInputLayout deviceLayout=contentView.findViewById(R.id.deviceLayout);
        final EditText device_imei_text=contentView.findViewById(R.id.device_imei_text);

        final TextInputLayout simLayout=contentView.findViewById(R.id.simLayout);
        final EditText sim_text=contentView.findViewById(R.id.sim_text);

        final TextInputLayout mobileLayout=contentView.findViewById(R.id.mobileLayout);
        final EditText mobile_text=contentView.findViewById(R.id.mobile_text);

        final TextInputLayout driverLayout=contentView.findViewById(R.id.driverLayout);
        final EditText drivername_text=contentView.findViewById(R.id.drivername_text);

        //create dialog box
        mBottomSheetDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(contentView);
        mBottomSheetDialog.setCancelable(true);
        // Full width, height fitting the form, so it looks like a bottom sheet.
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        // Tapping outside no longer closes it, but the back key still does because
        // setCancelable(true) was set.
        mBottomSheetDialog.setCanceledOnTouchOutside(false);

        // Hidden until a valid submit, and hidden again by AddVehicle when the response or an
        // error arrives.
        loadingView.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });

        // set listener for submit button
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks the fields from top to bottom and stops at the first invalid one, and
                // each branch clears only the error of the field just above it. Example: name
                // fails, then reg no fails, then the IMEI fails; the name and reg-no errors are
                // cleared along the way. Errors lower down from an earlier attempt stay visible
                // until every field passes.
                if(!Validation.validateUname(v_name_text.getText().toString())) {
                    v_nameLayout.setError("Enter valid name");
                }
                else if(!Validation.isValidRegNO(regno_text.getText().toString())) {
                    v_nameLayout.setError("");
                    regnoLayout.setError("Enter valid Reg no");
                }
                else if(!Validation.isValidImei(device_imei_text.getText().toString())) {
                    regnoLayout.setError("");
                    deviceLayout.setError("Enter valid imei");
                } else if(!Validation.isValidMobile(sim_text.getText().toString())) {
                    deviceLayout.setError("");
                    simLayout.setError("Enter valid number");
                } else if(!Validation.isValidMobile(mobile_text.getText().toString())) {
                    simLayout.setError("");
                    mobileLayout.setError("Enter valid number");

                } else if(!Validation.validateUname(drivername_text.getText().toString())) {
                    mobileLayout.setError("");
                    driverLayout.setError("Enter valid name");
                }
                else{
                    // All six fields passed, so every error is cleared before the request is sent.
                    v_nameLayout.setError("");
                    regnoLayout.setError("");
                    deviceLayout.setError("");
                    simLayout.setError("");
                    mobileLayout.setError("");
                    driverLayout.setError("");
                    loadingView.setVisibility(View.VISIBLE);
                    try {
                        // Each value is encrypted and then hex-encoded. If any encryption throws,
                        // the fields after it keep their earlier values ("" or the previous
                        // submission), and the request is still sent.
                        v_name=new String(cript.bytesToHex(cript.encrypt(v_name_text.getText().toString())));
                        v_reg_no=new String(cript.bytesToHex(cript.encrypt(regno_text.getText().toString())));
                        v_imei=new String(cript.bytesToHex(cript.encrypt(device_imei_text.getText().toString())));
                        v_sim_no=new String(cript.bytesToHex(cript.encrypt(sim_text.getText().toString())));
                        mob_no=new String(cript.bytesToHex(cript.encrypt(mobile_text.getText().toString())));
                        driver_name=new String(cript.bytesToHex(cript.encrypt(drivername_text.getText().toString())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Must run after the fields above are set, because AddVehicle's getParams
                    // reads them when Volley builds the request body.
                    new AddVehicle().execute();

                }
            }
        });
    }

    // set the vehicle list to listview
    public void setAdapterToListview(){
        // Skips the update when the list view or the context was never set. Otherwise it builds a
        // new adapter over the current arrayOfList, so the view shows the rows from the latest
        // "list" load.
        if(listView!=null&&mContext!=null) {
            objAdapter = new VehicleListAdapter((MainActivity)mContext, this, R.layout.vehicle_list_row, arrayOfList);
            listView.setAdapter(objAdapter);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)mContext).setToolbar(toolbar, (String) pref.getLabels().get("vehicle_menu"),(MainActivity)mContext);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_v_list,menu);
        final SearchView searchViewAndroidActionBar = (SearchView)
                MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Filtering happens as the user types, so submitting only needs to close the keyboard.
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Clearing focus hides the keyboard and keeps the current filter text.
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Before the first list load there is no adapter, so text typed then has no effect
                // until the user types again after loading.
                if(objAdapter!=null) {
                    objAdapter.getFilter().filter(s);
                    objAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        switch (id){
            case R.id.action_add_vehicle:
                addVehicle();
                return true;
            // Consumes the click. The SearchView action view opens itself.
            case R.id.action_search:

                return true;
            case R.id.action_filter:
                openVehicleFilter();
                return true;
            default:return super.onOptionsItemSelected(item);
        }
    }

    private void openVehicleFilter() {
        // Resets the selection each time the dialog opens. Example trace: opening sets bId "0";
        // the branch response sets it to ""; if the user picks nothing, the empty text on save
        // turns it back to "0". If the user types text without picking a suggestion, bId stays "".
        bId="0";
        vId="";
        final View contentView = ((MainActivity)mContext).getLayoutInflater().inflate(R.layout.bottomsheet_vehicle_filter, null);

        // set up button
        AppCompatButton cancelButton = contentView.findViewById(R.id.cancel_button);
        AppCompatButton saveButton = contentView.findViewById(R.id.save_button);

        // init spinner
        branchSpinner=contentView.findViewById(R.id.searchBranch);
        vehicleSpinner=contentView.findViewById(R.id.vehicleSelect);
        loadingbar=contentView.findViewById(R.id.loading_bar);

        //create dialog box
        final Dialog mBottomSheetDialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(contentView);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show();
        mBottomSheetDialog.setCanceledOnTouchOutside(false);

        // The loading bar shows until getBranchList gets a response or an error.
        loadingbar.setVisibility(View.VISIBLE);
        getBranchList();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });

        // set listener for submit button
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty text means the user cleared a choice, so the matching id goes back to its
                // "show all" default.
                if(branchSpinner.getText().toString().isEmpty()){
                    bId="0";
                }
                if(vehicleSpinner.getText().toString().isEmpty()){
                    vId="";
                }
                // Reloads the main list for the chosen branch and vehicle with the progress dialog
                // shown. The dialog closes at once, without waiting for the response.
                new VehicleList(bId,vId,"list",false).execute();
                mBottomSheetDialog.dismiss();
            }
        });
    }

    // get branch list
    private void getBranchList(){

        // New lists on each call, so the indexes of bList and branchItems stay in line and do not
        // keep entries from earlier opens.
        branchList =new ArrayList<>();
        bList=new ArrayList<>();
        branchItems = new ArrayList<>();

        StringRequest postReq = new StringRequest(Request.Method.POST, "https://www.portal.example/app/getBranch.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d(TAG, ""+response);
                        // Hidden before the isAdded check, so the bar is cleared even if the
                        // response arrives after the fragment has left.
                        loadingbar.setVisibility(View.GONE);
                        // getString needs the fragment to be attached to an activity, so a late
                        // response stops here.
                        if (!isAdded()) return;
                        try {
                            // The branch data sits under the key named by the branchInfo string
                            // resource. A missing key throws and is caught below, leaving the
                            // drop-down unset.
                            JSONObject rootObject = new JSONObject(response)
                                    .getJSONObject(getString(R.string.branchInfo));
                            // Branches are read only when the status is "1". Any other status
                            // still reaches the adapter step below, with an empty list.
                            if (rootObject.getString(getString(R.string.status)) != null && rootObject.getString("status").equalsIgnoreCase("1")) {
                                JSONArray branchArray = rootObject.getJSONArray(getString(R.string.branch));
                                // Adds the same branch to branchItems and bList together, keeping
                                // their indexes equal.
                                for (int i= 0; i<branchArray.length(); i++){
                                    JSONObject object = branchArray.getJSONObject(i);
                                    BranchItem branchItem = new BranchItem();

                                    branchItem.setBranchName(object.optString("branchName"));
                                    branchItem.setBranchId(object.optString("branchid"));
                                    branchItems.add(branchItem);
                                    bList.add(object.optString("branchName"));
                                }
                            }

                            // Set even when no branches were parsed, giving an empty drop-down.
                            branchSpinner.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item,bList));

                            branchSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                    hideKeyboard(branchSpinner);
                                    // Finds the index of the picked name by scanning bList. With
                                    // duplicate names the last match wins (two "North" entries at
                                    // 1 and 3 give pos 3), and a name not found gives pos 0.
                                    String selection = (String) adapterView.getItemAtPosition(position);
                                    int pos=0;
                                    for (int i = 0; i < bList.size(); i++) {
                                        if (selection.equals(bList.get(i))) {
                                            pos = i;
                                        }
                                    }

                                    bId=branchItems.get(pos).getBranchId();
                                    Log.e("Selected branch is", pos+"-"+bId);
                                    // Loads that branch's vehicles into the vehicle drop-down
                                    // only. The main list is not changed until save.
                                    new VehicleList(bId,"","drop",false).execute();
                                }

                            });

                            // with a single branch, select it directly
                            bId="";
                            // With exactly one branch, it is selected automatically and its
                            // vehicles are loaded.
                            if(branchItems.size()==1) {
                                bId=branchItems.get(0).getBranchId();
                                branchSpinner.setText(branchItems.get(0).getBranchName());
                                new VehicleList(bId,"","drop",false).execute();
                            }

                        } catch (JSONException e) {
                            Log.e("Error",""+e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, ""+error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                // Hides the loading bar on failure too, so the dialog does not look stuck.
                loadingbar.setVisibility(View.GONE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("SID", new String(cript.bytesToHex(cript.encrypt(pref.getSID()))));
                    params.put("uid", new String(cript.bytesToHex(cript.encrypt(pref.getUserId()))));
                    params.put("urole",new String(cript.bytesToHex(cript.encrypt(pref.getUserRole()))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "Posting params: " + params.toString());
                return params;
            }

        };
        // 60000 ms timeout for each attempt, with Volley's default retry count and backoff
        // multiplier.
        postReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Not cached, so each open of the filter asks the server again.
        postReq.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(postReq);
    }

    /**
     * The AsyncTask only builds and enqueues a Volley request. The real work happens in the
     * response listener, which Volley calls on the main thread. type "list" refills arrayOfList
     * and the adapter; "drop" fills the filter's vehicle drop-down.
     */
    private class VehicleList extends AsyncTask<String, Void, String> {
        String type = "";
        String selectedBid = "";
        String selectedVid="";
        boolean refresh=false;
        /**
         * bid and v become the "bid" and "did" parameters. refresh tells onPreExecute whether the
         * swipe spinner is already showing progress.
         */
        VehicleList(String bid,String v, String type,boolean refresh){
            this.selectedBid = bid;
            this.selectedVid=v;
            this.type = type;
            this.refresh=refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The fragment's one progress dialog is set up again on every run.
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setIndeterminate(true);
            pDialog.setTitle("Loading...");
            pDialog.setMessage("Please Wait....");

            // A swipe refresh already shows the refresh spinner, so the dialog is shown only for
            // other loads.
            if (!refresh) {
                pDialog.show();
            }
            Log.e("Tag",type+","+selectedBid+","+selectedVid);

            // Only this line is conditional, so a "drop" load does not clear the rows on screen.
            // The two lists below are reset for every type.
            if (type.equals("list"))
                arrayOfList=new ArrayList<Item>();
            arrayOfList2=new ArrayList<Item>();
            vList=new ArrayList<String>();
            // The user cannot dismiss it. Only the response or error listener closes it.
            pDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... arg0) {
            StringRequest postReq = new StringRequest(Request.Method.POST, "https://www.portal.example/app/getMyVehicle.php",
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e("response", "" + response);
                            // A response that arrives after the fragment left does nothing, and
                            // the dialog stays as it is.
                            if(isAdded()) {
                                // An empty body shows a toast, and the clean-up steps after the if
                                // still run.
                                if (response != null && response.length() != 0) {

                                    try {
                                        JSONObject jObj = new JSONObject(response).getJSONObject(ARRAY_NAME);
                                        // When "fa" is present, its first element holds the access
                                        // flags. Every one of these keys must exist, or the
                                        // JSONException skips all the parsing below.
                                        if (!jObj.isNull("fa")) {
                                            JSONObject jObj2 = jObj.getJSONArray("fa").getJSONObject(0);
                                            String staffReport= jObj2.getString("staff");
                                            String vendorReport= jObj2.getString("vendor");
                                            String customerReport= jObj2.getString("customer");
                                            String vehicleMaster= jObj2.getString("vehicle");
                                            String routeMaster= jObj2.getString("route");
                                            String trip= jObj2.getString("tripsheet");
                                            String speedAlert=jObj2.getString("speedalert");
                                            String pickupPoint= jObj2.getString("pickuppoint");
                                            String consumer_report= jObj2.getString("consumer");
                                            String report= jObj2.getString("trip");

                                            // These two flags are optional and default to "".
                                            String tripsheetUnscheduled= "";

                                            if (jObj2.has("tripsheetunscheduled") && !jObj2.isNull("tripsheetunscheduled") )
                                                tripsheetUnscheduled= jObj2.getString("tripsheetunscheduled");

                                            String personnel_tracking= "";

                                            if (jObj2.has(getString(R.string.fa_personal_tracking)) && !jObj2.isNull(getString(R.string.fa_personal_tracking)) )
                                                personnel_tracking= jObj2.getString(getString(R.string.fa_personal_tracking));

                                            // Saves the access flags in this argument order, then
                                            // rebuilds the drawer so its entries match.
                                            pref.setFunctionalAccess(routeMaster,vendorReport,staffReport,customerReport,vehicleMaster,speedAlert,trip,pickupPoint,consumer_report,report,tripsheetUnscheduled,personnel_tracking);
                                            ((MainActivity)mContext).updateDrawer();
                                            // The drawer is a static field that may not exist yet,
                                            // so it is checked before item 2L is selected again.
                                            if(MainActivity.drawer!=null){
                                                MainActivity.drawer.setSelection(2L,false);
                                            }
                                        }

                                        // Both types parse the same "info" array and differ only
                                        // in where the items go.
                                        JSONArray jArray = jObj.getJSONArray("info");
                                        // Adds each vehicle to arrayOfList2 and its model name to
                                        // vList at the same index, for the drop-down lookup.
                                        if (type.equals("drop")) {
                                            for (int i = 0; i < jArray.length(); i++) {
                                                JSONObject object = jArray.getJSONObject(i);
                                                Item item = new Item();
                                                item.setVehicleName(object.getString("ModelName"));
                                                item.setVendorName(object.getString("VendorName"));
                                                item.setDeviceId(object.getString("deviceID"));
                                                item.setVehicleId(object.getString("vehicleID"));
                                                item.setVregNo(object.getString("Registration"));
                                                item.setVSpeed(object.getString("speed"));
                                                item.setv_status(object.getString("estatus"));
                                                item.setVehicleStatus(object.getString("status"));
                                                item.setLastUpdated(object.getString("updated_time"));
                                                item.setLat(object.getString("lat"));
                                                item.setLang(object.getString("lng"));
                                                item.setAddress("");
                                                arrayOfList2.add(item);
                                                vList.add(item.getVehicleName());
                                            }

                                            vehicleSpinner.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item,vList));

                                            vehicleSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                                    hideKeyboard(vehicleSpinner);
                                                    String selection = (String) adapterView.getItemAtPosition(position);
                                                    int pos=0;
                                                    for (int i = 0; i < vList.size(); i++) {
                                                        if (selection.equals(vList.get(i))) {
                                                            pos = i;
                                                        }
                                                    }
                                                    // The filter stores the device id, which VehicleList
                                                    // later sends as "did".
                                                    vId=arrayOfList2.get(pos).getDeviceId();
                                                    Log.e("Selected vehicle is", pos+"-"+vId);
                                                }

                                            });
                                        } else if (type.equals("list")) {

                                            // A new list even though onPreExecute created one, so
                                            // rows from another load in flight are never merged
                                            // into it.
                                            arrayOfList = new ArrayList<Item>();
                                            for (int i = 0; i < jArray.length(); i++) {
                                                JSONObject object = jArray.getJSONObject(i);

                                                Item item = new Item();
                                                item.setVehicleName(object.getString("ModelName"));
                                                item.setVendorName(object.getString("VendorName"));
                                                item.setDeviceId(object.getString("deviceID"));
                                                item.setVregNo(object.getString("Registration"));
                                                item.setVSpeed(object.getString("speed"));
                                                item.setVehicleId(object.getString("vehicleID"));
                                                item.setv_status(object.getString("estatus"));
                                                item.setVehicleStatus(object.getString("status"));
                                                item.setLastUpdated(object.getString("updated_time"));
                                                item.setLat(object.getString("lat"));
                                                item.setLang(object.getString("lng"));
                                                item.setAddress("");
                                                arrayOfList.add(item);
                                            }
                                            // Rebuilt only after every row parsed without error. A
                                            // bad field leaves the old adapter and its data on
                                            // screen.
                                            setAdapterToListview();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    showToast("No data found from web!!!");
                                }

                                // The empty view is attached only after a load finishes, so the
                                // placeholder does not show while the first request is running.
                                listView.setEmptyView(empty);

                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }

                                // The "Refreshed" toast appears only when the load came from a
                                // swipe.
                                if (refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                    Toast.makeText(mContext, "Refreshed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, ""+error.getMessage());
                    MyApplication.getInstance().showErrorMessage(error);

                    // Same clean-up as a successful response, but only while the fragment is
                    // attached.
                    if(isAdded()) {
                        listView.setEmptyView(empty);
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {

                        Log.e("bid",selectedBid);
                        params.put("mobile", new String(cript.bytesToHex(cript.encrypt(pref.getMobileNumber()))));
                        params.put("uid", new String(cript.bytesToHex(cript.encrypt(pref.getUserId()))));
                        params.put("urole",new String(cript.bytesToHex(cript.encrypt(pref.getUserRole()))));

                        params.put("SID",new String(cript.bytesToHex(cript.encrypt(pref.getSID()))));
                        // The branch is always sent. fetchData uses "0" and the filter may send
                        // "0" or "".
                        params.put("bid",new String(cript.bytesToHex(cript.encrypt(selectedBid))));
                        // The device filter is sent only when a vehicle was picked.
                        if(!selectedVid.equals("")) {
                            params.put("did",new String(cript.bytesToHex(cript.encrypt(selectedVid))));
                            Log.e("did",selectedVid);
                        }
                    }
                    catch (Exception e){

                    }
                    Log.e(TAG, "Posting params: " + params.toString());
                    return params;
                }

            };
            // Same timeout and retry settings as the branch request.
            postReq.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            postReq.setShouldCache(false);

            MyApplication.getInstance().addToRequestQueue(postReq);

            return "";
        }

        /**
         * Runs right after the request is enqueued, not when the response arrives. All result
         * handling is in the listeners above.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
    /**
     * Closes the soft keyboard after a drop-down pick. HIDE_NOT_ALWAYS leaves it open if the user
     * opened it explicitly.
     */
    private void hideKeyboard(@NonNull View v) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // add vehicle to web
    private class AddVehicle extends AsyncTask<String, Void, String> {

        /**
         * Sends the encrypted form and returns null at once. Volley's listeners handle the
         * outcome.
         */
        @Override
        protected String doInBackground(String... arg0) {
            StringRequest postReq = new StringRequest(Request.Method.POST, "https://www.portal.example/app/createVehicle.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, response);
                            try {
                                // The outcome is under "vehicleInfo". The server's msg is shown
                                // whatever the status.
                                JSONObject jObj = new JSONObject(response).getJSONObject("vehicleInfo");
                                String status = jObj.getString("status");
                                String msg = jObj.getString("msg");
                                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                                loadingView.setVisibility(View.GONE);

                                // Status "0" keeps the dialog open so the user can correct the
                                // form. Any other status closes it.
                                if(!status.equalsIgnoreCase("0"))
                                    mBottomSheetDialog.dismiss();
                            } catch (JSONException e) {
                                // A reply that is not valid JSON is shown as a toast, and the
                                // dialog stays open.
                                Toast.makeText(mContext,
                                        "Error: " + e.getMessage(),
                                        Toast.LENGTH_LONG).show();
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the dialog stays open with its inputs, and only the
                    // loading indicator is hidden.
                    Log.e(TAG, "Error: " + error.getMessage());
                    MyApplication.getInstance().showErrorMessage(error);
                    loadingView.setVisibility(View.GONE);
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    // The form values were already encrypted in the save listener. Only the SID is
                    // encrypted here, and it is left out if that encryption throws.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("vn", v_name);
                    params.put("rno", v_reg_no);
                    params.put("di", v_imei);

                    params.put("si", v_sim_no);
                    params.put("mobile", mob_no);
                    params.put("dn", driver_name);
                    try {
                        params.put("SID", MCrypt.bytesToHex(cript.encrypt(pref.getSID())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("vn",v_name);
                    Log.e("rno",v_reg_no);
                    Log.e("di",v_imei);

                    Log.e("si",v_sim_no);
                    Log.e("mobile",mob_no);
                    Log.e("dn",driver_name);

                    Log.e(TAG, "Posting params: " + params.toString());
                    return params;
                }
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    // Sets the body type to form encoding, matching how Volley encodes the map
                    // from getParams.
                    headers.put("Content-Type", "application/x-www-form-urlencoded");

                    return headers;
                }

            };

            postReq.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            postReq.setShouldCache(false);

            MyApplication.getInstance().addToRequestQueue(postReq);
            return null;
        }
    }

    @Override
    public void onFragmentPause(){
        Log.e("OnPause","vList");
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
    }
    @Override
    public void onFragmentResume(){
        Log.e("OnResume","vList");
        connectVehicleListner();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels queued Volley requests tagged MyApplication.TAG when the fragment leaves its
        // activity.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.TAG);
    }

    // Connect the four live-update sockets; the port is the prefix followed by the padded sub id
    public void connectVehicleListner(){
        try{
            // Pads the sub id to at least three digits: "7" becomes "007", and "1234" is
            // unchanged. The padded text is put after each port prefix.
            String sub_id=pref.getSubId();
            while(sub_id.length()<3){
                sub_id="0"+sub_id;
            }
            // One TLS context shared by all four sockets, using the trust manager from the
            // constructor. It is also set as the socket library's default.
            SSLContext mySSLContext = SSLContext.getInstance("TLS");
            mySSLContext.init(null, trustAllCerts, new SecureRandom());
            IO.setDefaultSSLContext(mySSLContext);

            IO.Options opts = new IO.Options();
            opts.sslContext = mySSLContext;
            opts.secure = true;
            // The port is the prefix followed by the padded id, e.g. "11" + "007" = 11007. A
            // non-numeric sub id makes parseInt throw, and the outer catch then stops the setup
            // before any socket is created.
            opts.port=Integer.parseInt("11"+sub_id);
            Log.e("Vehicle Socket"," - https://tracker.example:" + "11"+sub_id);
            socket1 = IO.socket("https://tracker.example:" + "11"+sub_id,opts);
            // Adds an Origin header to every request the transport makes. The header holds only
            // the address and the port prefix.
            socket1.on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport t=(Transport)args[0];
                    t.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> mHeaders=(Map)args[0];
                            mHeaders.put("Origin", Arrays.asList("https://tracker.example:11"));
                        }
                    });


                }
            });


            // The error listeners only log. Reconnecting is left to the library.
            socket1.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VList:110 Socket","connect_error");
                    Exception e = (Exception)args[0];
                }
            });

            socket1.on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VList:110 Socket","error");
                    Exception e = (Exception)args[0];
                    Log.e("Socket","error :"+e);
                }
            });

            socket1.on("reconnect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VList:110 Socket","reconnect_error");
                    Exception e = (Exception)args[0];
                }
            });

            socket1.on("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("VList:110 Socket","reconnecting");
                }
            });

            // Sends "hi" right after each connect or reconnect.
            socket1.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket1.emit("hi");
                    Log.e("VList:110 Socket","connect");
                    System.out.print(args);
                }
            });


            socket1.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    Log.e("VList:110 Socket","disconnect");
                }
            });

            socket1.connect();


            // A message is handled only if its "dn" matches the saved SID, ignoring case. This
            // socket acts only on fn "updatePersonnelTrackingData".
            socket1.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        Log.e("110 recived ", "" + args[0]);
                        final JSONObject dataRecived = (new JSONObject(args[0].toString()));

                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(pref.getSID())) {

                            Log.e("Data recived", "Data recived for you from vlist:s1");


                            final String functionName = dataRecived.getString("fn");

                            if (functionName.equalsIgnoreCase("updatePersonnelTrackingData")) {
                                if (mContext != null && isAdded()) {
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

            // Second socket, port prefix "7" (e.g. 7007). It acts only on fn "updateGPSData".
            IO.Options opts1 = new IO.Options();
            opts1.sslContext = mySSLContext;
            opts1.secure = true;
            opts1.port=Integer.parseInt("7"+sub_id);
            Log.e("Vehicle Socket"," - https://tracker.example:" + "7"+sub_id);
            socket2 = IO.socket("https://tracker.example:" + "7"+sub_id,opts1);
            socket2.on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport t=(Transport)args[0];
                    t.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> mHeaders=(Map)args[0];
                            mHeaders.put("Origin", Arrays.asList("https://tracker.example:7"));

                        }
                    });


                }
            });


            socket2.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("70 Socket","connect_error");

                    Exception e = (Exception)args[0];

                }
            });

            socket2.on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("70 Socket","error");

                    Exception e = (Exception)args[0];
                    Log.e("Socket","error :"+e);


                }
            });

            socket2.on("reconnect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("70 Socket","reconnect_error");
                    Exception e = (Exception)args[0];
                }
            });

            socket2.on("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("70 Socket","reconnecting");
                }
            });

            socket2.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket2.emit("hi");
                    Log.e("70 Socket","connect");
                    System.out.print(args);
                }
            });


            socket2.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    Log.e("70 Socket","disconnect");
                }
            });

            socket2.connect();


            socket2.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        Log.e("70 recived ", "" + args[0]);
                        final JSONObject dataRecived = (new JSONObject(args[0].toString()));

                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(pref.getSID())) {

                            Log.e("Data recived", "Data recived for you from vlist:s2");


                            final String functionName = dataRecived.getString("fn");

                            // GPS updates go through the same row-update method as
                            // personnel-tracking updates.
                            if (functionName.equalsIgnoreCase("updateGPSData")) {
                                if (mContext != null && isAdded()) {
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

            // Third socket, port prefix "51" (e.g. 51007). Same filtering as the second socket.
            IO.Options opts2 = new IO.Options();
            opts2.sslContext = mySSLContext;
            opts2.secure = true;

            opts2.port=Integer.parseInt("51"+sub_id);
            Log.e("Vehicle Socket"," - https://tracker.example:" + "51"+sub_id);
            socket3 = IO.socket("https://tracker.example:" + "51"+sub_id,opts2);
            socket3.on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport t=(Transport)args[0];
                    t.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> mHeaders=(Map)args[0];
                            mHeaders.put("Origin", Arrays.asList("https://tracker.example:51"));

                        }
                    });


                }
            });


            socket3.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("51 Socket","connect_error");
                    Exception e = (Exception)args[0];

                }
            });

            socket3.on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("51 Socket","error");
                    Exception e = (Exception)args[0];
                    Log.e("Socket","error :"+e);
                }
            });

            socket3.on("reconnect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("51 Socket","reconnect_error");
                    Exception e = (Exception)args[0];
                }
            });

            socket3.on("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("51 Socket","reconnecting");
                }
            });

            socket3.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket3.emit("hi");
                    Log.e("51 Socket","connect");
                    System.out.print(args);
                }
            });


            socket3.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("51 Socket","disconnect");
                }
            });

            socket3.connect();


            socket3.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        Log.e("51 recived ", "" + args[0]);
                        final JSONObject dataRecived = (new JSONObject(args[0].toString()));

                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(pref.getSID())) {

                            Log.e("Data recived", "Data recived for you from vlist:s3");


                            final String functionName = dataRecived.getString("fn");

                            if (functionName.equalsIgnoreCase("updateGPSData")) {
                                if (mContext != null && isAdded()) {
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

            // Fourth socket, port prefix "53" (e.g. 53007). Same filtering as the second socket.
            IO.Options opts3 = new IO.Options();
            opts3.sslContext = mySSLContext;
            opts3.secure = true;
            opts3.port=Integer.parseInt("53"+sub_id);
            Log.e("Vehicle Socket"," - https://tracker.example:" + "53"+sub_id);
            socket4 = IO.socket("https://tracker.example:" + "53"+sub_id,opts3);
            socket4.on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport t=(Transport)args[0];
                    t.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> mHeaders=(Map)args[0];
                            mHeaders.put("Origin", Arrays.asList("https://tracker.example:53"));

                        }
                    });


                }
            });


            socket4.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("53 Socket","connect_error");
                    Exception e = (Exception)args[0];

                }
            });

            socket4.on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("53 Socket","error");
                    Exception e = (Exception)args[0];
                    Log.e("Socket","error :"+e);
                }
            });

            socket4.on("reconnect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("53 Socket","reconnect_error");
                    Exception e = (Exception)args[0];
                }
            });

            socket4.on("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("53 Socket","reconnecting");
                }
            });

            socket4.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket4.emit("hi");
                    Log.e("53 Socket","connect");
                    System.out.print(args);
                }
            });


            socket4.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("53 Socket","disconnect");
                }
            });

            socket4.connect();


            socket4.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        Log.e("53 recived ", "" + args[0]);
                        final JSONObject dataRecived = (new JSONObject(args[0].toString()));

                        if (dataRecived.has("dn") && !TextUtils.isEmpty(dataRecived.getString("dn")) && dataRecived.getString("dn").equalsIgnoreCase(pref.getSID())) {

                            Log.e("Data recived", "Data recived for you from vlist:s3");


                            final String functionName = dataRecived.getString("fn");

                            if (functionName.equalsIgnoreCase("updateGPSData")) {
                                if (mContext != null && isAdded()) {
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

        }catch (Exception e){
            // An exception stops the setup at that point. Sockets connected before it stay open,
            // and the ones after it stay null or keep their earlier objects.
            Log.e("Socket Err", "" + e.toString());
        }
    }


    // Update the matching vehicle in the list with data from the socket
    private void updatePersonnelTrackingData(JSONObject dataRecived) throws JSONException{
        // All of these keys are required. A missing key throws JSONException out to the runnable's
        // catch, and the list is not touched.
        String deviceId=dataRecived.getString("imei");
        String acc_is = dataRecived.getString("acc_is");
        String speed = dataRecived.getString("speed");
        String date_time = dataRecived.getString("date_time");
        String lat=dataRecived.getString("lat");
        String lng = dataRecived.getString("lng");
        String phoneNo="";
        if(dataRecived.has("phone"))
            phoneNo = dataRecived.getString("phone");

        String function_name = dataRecived.getString("fn");

        // Needs both the list and the adapter, so updates that arrive before the first load are
        // dropped.
        if (arrayOfList != null) {
            if (objAdapter != null) {
                for (Item item : arrayOfList) {
                    // Every row whose device id matches, ignoring case, is updated in place. The
                    // time goes to setDate, not setLastUpdated, and the adapter is notified once
                    // per match.
                    if(item.getDeviceId().equalsIgnoreCase(deviceId)){
                        item.setDeviceId(deviceId);
                        item.setv_status(acc_is);
                        item.setLang(lng);
                        item.setLat(lat);
                        item.setVSpeed(speed);
                        item.setDate(date_time);
                        objAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

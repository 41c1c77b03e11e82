/*
 * Lists staff records fetched from a server and lets the user search them, filter them by branch
 * and staff member, open an add-staff form, and assign routes to a staff member. Every server call
 * is a Volley StringRequest added to the shared queue of MyApplication. StaffList and RouteList
 * are AsyncTasks whose doInBackground only enqueues the request and returns, so the response
 * listeners fill lists that onPostExecute has already handed to adapters, in whichever order the
 * two happen to run. The dropdown selections keep their picks in shared fields (bId, sId,
 * selectedRid), and the sheet buttons read those fields when the user saves.
 */
package com.dravodor.traxillac.Fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import com.dravodor.traxillac.Adapter.StaffAdapter;
import com.dravodor.traxillac.Application.MyApplication;
import com.dravodor.traxillac.DataItem.BranchItem;
import com.dravodor.traxillac.DataItem.RouteItem;
import com.dravodor.traxillac.DataItem.StaffItem;
import com.dravodor.traxillac.R;
import com.dravodor.traxillac.helper.CustomAutoCompleteTextView;
import com.dravodor.traxillac.helper.ListViewMaxHeight;
import com.dravodor.traxillac.utill.MCrypt;
import com.dravodor.traxillac.utill.PrefManager;
import com.dravodor.traxillac.utill.Validation;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the add_staff button and for assign_route views. Each
 * assign_route view must carry its StaffItem under the R.id.tag_staff tag, because assignRoute
 * reads the row's staff from there.
 */
public class FragmentStaffs extends Fragment implements View.OnClickListener {

    private static final String TAG = "Staffs";
    /**
     * Single progress dialog shared by StaffList and assignRouteForStaff. Each of them checks
     * isShowing before dismissing it.
     */
    private ProgressDialog pDialog;
    PrefManager pref;
    /**
     * Loading bar of the filter sheet. It is reassigned each time openStaffFilter runs, and the
     * branch response hides it.
     */
    View loadingbar;
    /**
     * Loading bar of the assign-route sheet. It is set in assignRoute and hidden when the
     * RouteList request answers or fails.
     */
    View loadingbar2;
    Context mContext;
    private Toolbar toolbar;
    View emptyView;
    SwipeRefreshLayout refreshLayout;
    FloatingActionButton add_staff;
    /**
     * Staff rows for the main list. StaffList.onPreExecute replaces this list on each run, the
     * "list" response fills it, and onPostExecute wraps it in a StaffAdapter.
     */
    ArrayList<StaffItem> arrayOfList;
    /**
     * Staff loaded in "drop" mode for the filter sheet, kept index-aligned with vList so a picked
     * name maps back to its staff id.
     */
    private ArrayList<StaffItem> arrayOfList2;
    StaffAdapter objAdapter;

    ListView listView;
    /**
     * Branch id and staff id picked in the filter sheet. "0" means no filter, and that is also the
     * value each new filter sheet starts with.
     */
    String bId,sId;
    ArrayList<BranchItem> branchList=new ArrayList<>();
    /**
     * Branch names shown in the branch dropdown, index-aligned with branchItems. Position i in one
     * list matches position i in the other.
     */
    ArrayList<String> bList;

    ArrayList<BranchItem> branchItems;
    CustomAutoCompleteTextView branchSpinner,staffSpinner;

    TextInputEditText uname,upass,ufname,ulname,uphonenumber,uemail;
    TextInputLayout unameL,upassL,ufnameL,ulnameL,uphonenumberL,uemailL;
    /**
     * Staff names for the staff dropdown, parallel to arrayOfList2.
     */
    ArrayList<String> vList;

    private MCrypt encrypt;
    /**
     * Route id picked in the assign-route dropdown. RouteList.onPostExecute resets it to "0",
     * which the save button treats as nothing selected.
     */
    String selectedRid = "";
    /**
     * Routes for the assign-route dropdown, stored as BranchItem trip id and trip name pairs. It
     * is index-aligned with rList, which holds the route names.
     */
    ArrayList<BranchItem> routeList=new ArrayList<>();
    ArrayList<String> rList=new ArrayList<>();
    AutoCompleteTextView select_route_auto_complete;
    ListViewMaxHeight routeListView;



    public FragmentStaffs() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new PrefManager(getActivity());
        mContext=getActivity();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView has found the toolbar. The title comes from the "staff_menu"
        // entry in the PrefManager labels map.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setToolbar(toolbar,(String)pref.getLabels().get("staff_menu"), getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fragment_staffs, container, false);
        // The MCrypt instance is created here because every getParams method in this class uses it
        // to encrypt the request fields.
        encrypt = new MCrypt();
        setHasOptionsMenu(true);
        this.pDialog = new ProgressDialog(getActivity());
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        v.findViewById(R.id.add_staff).setOnClickListener(this);
        add_staff= (FloatingActionButton) v.findViewById(R.id.add_staff);
        listView = (ListView) v.findViewById(R.id.listview);
        refreshLayout= (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout);
        emptyView=v.findViewById(R.id.empty_view);
        ImageView no_result_icon= (ImageView) v.findViewById(R.id.resEmptyStateImageView);
        TextView no_data=(TextView)v.findViewById(R.id.resEmptyStateContentTextView);
        no_result_icon.setImageDrawable(new IconicsDrawable(
                getActivity()).icon(FontAwesome.Icon.faw_exclamation_triangle));
        no_data.setText(R.string.empty_text_staff);
        arrayOfList = new ArrayList<>();

        // The floating add button starts hidden. The add-staff form can still be opened from the
        // action_add_staff menu item.
        add_staff.hide();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh flag is true so onPreExecute skips the blocking progress dialog. The
                // swipe spinner shows progress instead, and the response listener stops it.
                new StaffList("0","0","list",true).execute();
            }
        });
        // The first load uses branch "0" and staff "0", meaning no filter, in "list" mode so the
        // result fills the main list.
        new StaffList("0","0","list",false).execute();

        v.findViewById(R.id.add_staff).setOnClickListener(this);

        return v;
    }

    @SuppressLint("RestrictedApi")
    public void openBottomSheet() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.add_staff_sheet, null);
        uname= (TextInputEditText) view.findViewById(R.id.uNameEditText);
        upass= (TextInputEditText) view.findViewById(R.id.uPassEditText);
        ufname= (TextInputEditText) view.findViewById(R.id.uFEditText);
        ulname= (TextInputEditText) view.findViewById(R.id.uLNameEditText);
        uphonenumber= (TextInputEditText) view.findViewById(R.id.uPhEditText);
        uemail= (TextInputEditText) view.findViewById(R.id.uEmailEditText);
        unameL= (TextInputLayout) view.findViewById(R.id.uNameLayout);
        upassL= (TextInputLayout) view.findViewById(R.id.uPassLayout);
        ufnameL= (TextInputLayout) view.findViewById(R.id.uFNameLayout);
        ulnameL= (TextInputLayout) view.findViewById(R.id.uLNameLayout);
        uphonenumberL= (TextInputLayout) view.findViewById(R.id.uPhLayout);
        uemailL= (TextInputLayout) view.findViewById(R.id.uEmaiLayout);
        final AppCompatButton addButton = (AppCompatButton) view.findViewById(R.id.add_button);
        final AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.cancel_button);

        final Dialog mBottomSheetDialog = new Dialog (getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView (view);
        mBottomSheetDialog.setCancelable (true);
        mBottomSheetDialog.getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show ();
        // Taps outside the sheet do not close it, but the back key still does because the dialog
        // is cancelable.
        mBottomSheetDialog.setCanceledOnTouchOutside(false);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes only when every field passes validation. On failure it stays
                // open with an error shown on the first bad field.
                if(valid(uname,upass,ufname,ulname,uphonenumber,uemail)){
                    mBottomSheetDialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Checks the fields in this order: user name, password, first name, last name, email, phone.
     * It stops at the first failure, so each tap sets at most one new error. For example, a good
     * user name with an empty password marks only the password layout and returns false.
     */
    private boolean valid(TextInputEditText uname,TextInputEditText upass,TextInputEditText userfname,TextInputEditText userlname,TextInputEditText userphonenumber,TextInputEditText useremail){
        if(!Validation.validateUname(uname.getText().toString())){
            unameL.setError("Enter valid name");
            return false;
        }

        if(!Validation.isValidPassword(upass.getText().toString())){
            upassL.setError("Enter valid password");
            return false;
        }

        if(!Validation.validateUname(userfname.getText().toString())){
            ufnameL.setError("Enter valid name");
            return false;
        }

        if(!Validation.validateUname(userlname.getText().toString())){
            ulnameL.setError("Enter valid name");
            return false;
        }

        if(!Validation.isValidMail(useremail.getText().toString())){
            uemailL.setError("Enter valid email");
            return false;
        }

        if(!Validation.isValidMobile(userphonenumber.getText().toString())){
            uphonenumberL.setError("Enter phone #");
            return false;
        }
        return true;
    }

    private void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // Any other view id falls through and does nothing.
        switch (v.getId()){
            case R.id.add_staff:
                openBottomSheet();
                break;
            case R.id.assign_route:
                assignRoute(v);
                break;
        }
    }

    @SuppressLint("RestrictedApi")
    private void assignRoute(final View finalView) {

        final View view = getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_assign_route_staff, null);
        // The tag must hold a StaffItem. The sheet reads its name, its assigned routes and its
        // sid.
        final StaffItem staff = (StaffItem) finalView.getTag(R.id.tag_staff);
        TextView staff_name=view.findViewById(R.id.staff_name);
        staff_name.setText(""+staff.getName());
        select_route_auto_complete=(CustomAutoCompleteTextView) view.findViewById(R.id.select_route_auto_complete);
        routeListView = view.findViewById(R.id.assigned_list);
        loadingbar2= view.findViewById(R.id.loading_bar);
        // The list of current routes gets an adapter only when the staff member has at least one
        // assigned route; otherwise the view is left empty.
        if(staff.getAssignedRoutes().size()>0){
            AssignedRouteAdapter adapter = new AssignedRouteAdapter(mContext, R.layout.staff_assigned_route_list_row, staff.getAssignedRoutes());
            routeListView.setAdapter(adapter);

        }
        final AppCompatButton addButton = (AppCompatButton) view.findViewById(R.id.save_button);
        final AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.cancel_button);



        final Dialog mBottomSheetDialog = new Dialog (getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView (view);
        mBottomSheetDialog.setCancelable (true);
        mBottomSheetDialog.getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mBottomSheetDialog.show ();
        mBottomSheetDialog.setCanceledOnTouchOutside(false);

        // The loading bar stays visible until the RouteList response or error listener hides it.
        loadingbar2.setVisibility(View.VISIBLE);
        new RouteList().execute();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedRid is still "0" when no route has been picked since RouteList last
                // reset it.
                if(selectedRid.equals("0")){
                    Toast.makeText(mContext, "No routes selected", Toast.LENGTH_SHORT).show();
                }else{
                    mBottomSheetDialog.dismiss();
                    // already assigned route ids plus the newly selected one, comma separated
                    String finalString="";
                    ArrayList <RouteItem> list=staff.getAssignedRoutes();
                    // Builds the full route set to send: existing ids and then the new one. For
                    // assigned routes 3 and 7 and a picked route 12, the loop gives ",3,7",
                    // appending gives ",3,7,12", and substring(1) drops the leading comma to give
                    // "3,7,12". With no assigned routes the result is just "12".
                    if(list.size()>0){
                        for (RouteItem item:list){
                            finalString=finalString+","+item.getRouteId();
                        }
                        finalString=finalString+","+selectedRid;
                        if (finalString.length() > 0) {
                            finalString = finalString.substring(1);
                        }
                    }else{
                        finalString=selectedRid;
                    }

                    Log.e("SelectedIds",staff.getSid()+"-"+finalString);
                    assignRouteForStaff(staff.getSid(),finalString);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });

    }

    /**
     * Adapter for the numbered list of routes already assigned to one staff member, shown in the
     * route sheet.
     */
    public class AssignedRouteAdapter extends ArrayAdapter<RouteItem> {

        private ArrayList<RouteItem> list;
        private int row;
        private LayoutInflater inflater;

        public AssignedRouteAdapter(Context context, int row, ArrayList<RouteItem> list) {
            super(context, row, list);
            this.list = list;
            this.row = row;
            inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Each call inflates a new row from the row layout and does not reuse convertView.
            View view = inflater.inflate(row,parent, false);
            TextView s_no=(TextView)view.findViewById(R.id.s_no);
            TextView route_name=(TextView)view.findViewById(R.id.route_name);
            // Numbers start at 1, so position 0 shows "1.".
            s_no.setText(""+(position+1)+".");
            route_name.setText(list.get(position).getRouteName());
            return view;
        }

        @Override
        public RouteItem getItem(int i) {
            return list.get(i);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list view draws no rows.
            return list == null ? 0 : list.size();
        }

    }
    /**
     * Posts the staff id and the comma-separated route ids, each encrypted and hex-encoded along
     * with the session SID. On status "1" it reloads the unfiltered staff list so the rows show
     * the new routes.
     */
    private void assignRouteForStaff(final String stid, final String rid) {

        pDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, "https://api.fleet-portal.example/app/assignStaffRouteMapping.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed before parsing, so a parse failure never leaves
                        // it on screen.
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                        Log.e("response",""+response);
                        if(response!=null && response.length()!=0) {
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(response);
                                JSONObject jsonobject = obj.getJSONObject("routeInfo");
                                // Any non-empty msg is shown. When status is also "1", the same
                                // msg is toasted a second time just below.
                                if(jsonobject.getString("msg")!=null && !jsonobject.getString("msg").equals("")){
                                    Toast.makeText(mContext,jsonobject.getString("msg"),Toast.LENGTH_SHORT).show();
                                }
                                if(jsonobject.getString("status").equals("1")){
                                    Toast.makeText(mContext,jsonobject.getString("msg"),Toast.LENGTH_SHORT).show();
                                    new StaffList("0","0","list",false).execute();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            showToast("No data found from web!!!");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    Log.e("stid",""+stid);
                    Log.e("rid",""+rid);
                    params.put("stid", MCrypt.bytesToHex(encrypt.encrypt(stid)));
                    params.put("rid", MCrypt.bytesToHex(encrypt.encrypt(rid)));
                    params.put("SID", MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                } catch (Exception e) {
                    Log.e(TAG,"on Post"+e.toString());
                }
                Log.e(TAG, "Posting params: " + params.toString());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        strReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so this fragment's items replace any items already in the menu
        // instead of being added to them.
        menu.clear();
        inflater.inflate(R.menu.menu_staff_list, menu);
        final SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat
                .getActionView(menu.findItem(R.id.action_search));
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // objAdapter is null until a "list" StaffList reaches onPostExecute, so typing
                // before that filters nothing. After that, each keystroke re-runs the adapter's
                // filter.
                if (objAdapter != null) {
                    objAdapter.getFilter().filter(newText);
                    objAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_search: {
                return true;
            }
            // This case breaks instead of returning, so after opening the sheet it still returns
            // the superclass result.
            case R.id.action_add_staff: {
                openBottomSheet();
            }break;
            case R.id.action_filter:{
                openStaffFilter();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void openStaffFilter() {
        // Each opening of the sheet clears both picks, so a filter is never carried over from an
        // earlier sheet.
        bId="0";sId="0";
        View view = getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_staff_filter, null);
        AppCompatButton cancel_button = (AppCompatButton) view.findViewById(R.id.cancel_button);
        AppCompatButton save_button = (AppCompatButton) view.findViewById(R.id.save_button);
        branchSpinner = (CustomAutoCompleteTextView) view.findViewById(R.id.searchBranch);
        staffSpinner = (CustomAutoCompleteTextView) view.findViewById(R.id.staffSelect);
        loadingbar=view.findViewById(R.id.loading_bar);


        final Dialog mBottomSheetDialog = new Dialog (getActivity(), R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView (view);
        mBottomSheetDialog.setCancelable (true);
        mBottomSheetDialog.getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.show ();
        mBottomSheetDialog.setCanceledOnTouchOutside(false);

        loadingbar.setVisibility(View.VISIBLE);
        // The branch request fills the branch dropdown. Picking a branch then triggers a "drop"
        // StaffList, which fills the staff dropdown.
        getBranchList();

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cleared text field overrides an earlier pick. If the user picked a branch and
                // then erased its text, bId goes back to "0" before the list reloads.
                if (branchSpinner.getText().toString().isEmpty()){
                    bId = "0";
                }

                if (staffSpinner.getText().toString().isEmpty()){
                    sId = "0";
                }
                new StaffList(bId,sId,"list",false).execute();
                mBottomSheetDialog.dismiss();
            }
        });
    }

    private void getBranchList() {
        // All three lists are replaced before the request, so the response listener fills only
        // fresh lists.
        branchList = new ArrayList<>();
        bList = new ArrayList<>();
        branchItems = new ArrayList<>();

        StringRequest strReq = new StringRequest(Request.Method.POST, "https://api.fleet-portal.example/app/getBranch.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.d(TAG, "" + response);

                        // The loading bar is hidden before the attachment check, so it goes away
                        // even when the rest of the response is ignored.
                        loadingbar.setVisibility(View.GONE);
                        // Everything below needs an attached fragment, because getString and
                        // getActivity fail otherwise.
                        if (!isAdded()) return;

                        try {
                            JSONObject obj = new JSONObject(response);

                            try {

                                JSONObject branchInfo = obj.getJSONObject(getString(R.string.branchInfo));


                                // Branches are read only when the status is "1"; any other status
                                // leaves both lists empty.
                                if ((branchInfo.getString(getString(R.string.status)) != null) && branchInfo.getString("status").equalsIgnoreCase("1")) {

                                    JSONArray cityList = branchInfo.getJSONArray(getString(R.string.branch));
                                    JSONObject shift;

                                    for (int i = 0; i < cityList.length(); i++) {
                                        shift = cityList.getJSONObject(i);
                                        BranchItem item = new BranchItem();

                                        item.setBranchName(shift.optString("branchName"));
                                        item.setBranchId(shift.optString("branchid"));

                                        branchItems.add(item);
                                        bList.add(shift.optString("branchName"));
                                    }

                                }
                            } catch (Exception ex) {
                                Log.e("Error",ex.getMessage());
                                ex.printStackTrace();
                            }
                            branchSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, bList));

                            branchSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    hideKeyboard(branchSpinner);
                                    String selectedItem = (String) adapterView.getItemAtPosition(position);

                                    // Maps the picked name back to its index. If two branches
                                    // share a name, the later one wins, and the index stays 0 if
                                    // nothing matches.
                                    int index = 0;
                                    for (int i = 0; i < bList.size(); i++) {

                                        if (selectedItem.equals(bList.get(i))) {
                                            index = i;
                                        }
                                    }
                                    bId = branchItems.get(index).getBranchId();
                                    // Loads the staff dropdown for the picked branch in "drop"
                                    // mode, with no staff filter.
                                    new StaffList(bId,"0","drop",false).execute();
                                }
                            });
                            bId = "0";
                            // With exactly one branch, it is picked automatically and its staff
                            // dropdown is loaded without waiting for the user.
                            if (branchItems.size() == 1) {
                                bId = branchItems.get(0).getBranchId();
                                branchSpinner.setText(branchItems.get(0).getBranchName());
                                new StaffList(bId,"0","drop",false).execute();
                            }
                        } catch (JSONException e) {
                            Log.e("Error",""+e.getMessage());
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "" + error.getMessage());
                MyApplication.getInstance().showErrorMessage(error);
                loadingbar.setVisibility(View.GONE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                try {

                    params.put("SID",MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                    params.put("uid",MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                    params.put("urole",MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "Posting params: " + params.toString());

                return params;
            }


        };

        // 60000 ms timeout with Volley's default retry count and backoff multiplier. The same
        // policy is used by StaffList and RouteList.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        strReq.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    private void hideKeyboard(View v) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // HIDE_NOT_ALWAYS does not close a keyboard that the user opened explicitly.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Asks the shared queue to cancel requests filed under MyApplication.TAG. Listeners that
        // still run afterwards return early through their isAdded checks.
        MyApplication.getInstance().cancelPendingRequests(MyApplication.TAG);
    }

    /**
     * Loads staff in one of two modes. "list" fills the main list with each member's assigned
     * routes. "drop" fills the staff dropdown of the filter sheet. refresh marks a swipe-triggered
     * load.
     */
    private class StaffList extends AsyncTask<String, Void, String> {
        String type="",selectedBid = "",selectedVid ="";
        boolean refresh;

        StaffList(String bid, String vid, String type, boolean refresh) {
            this.selectedBid = bid;
            this.selectedVid = vid;
            this.type = type;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setIndeterminate(true);
            pDialog.setTitle("Loading...");
            pDialog.setMessage("Please Wait....");
            pDialog.setCancelable(false);
            // On a swipe refresh the blocking dialog is skipped because the refresh spinner
            // already shows progress.
            if(!refresh)
                pDialog.show();
            Log.e("Tag",type+","+selectedBid+","+selectedVid);
            // Replacing the lists here means the adapters made in onPostExecute and the response
            // listener work on the same new lists. Rows from an earlier load are never kept.
            arrayOfList = new ArrayList<>();
            arrayOfList2 = new ArrayList<>();
            vList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... params) {
            // doInBackground only builds the request and enqueues it. Volley sends it, and the
            // listeners run later with the result.
            StringRequest strReq = null;
            try{

            strReq = new StringRequest(Request.Method.POST, "https://api.fleet-portal.example/app/getStaff.php",
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e("response",""+response);
                            // getString, listView and pref-driven UI updates below need an
                            // attached fragment, so a late response is dropped here.
                            if(!isAdded()) {
                                //Fragment not attached to an activity.
                                return;
                            }
                            if(response!=null && response.length()!=0){

                                JSONObject obj = null;
                                try {
                                    obj = new JSONObject(response);

                                    JSONObject staffInfo = obj.getJSONObject(getString( R.string.StaffInfo));

                                    // When present, the first element of "fa" holds access flags
                                    // that are saved to preferences and used to rebuild the
                                    // drawer. The two optional flags fall back to "" when absent
                                    // or null.
                                    if(staffInfo.has("fa") && !staffInfo.isNull("fa")){
                                        // functional access flags
                                        JSONArray JA = staffInfo.getJSONArray("fa");
                                        JSONObject deviceObj = JA.getJSONObject(0);
                                        String staff = deviceObj.getString("staff");
                                        String vendor = deviceObj.getString("vendor");
                                        String customer = deviceObj.getString("customer");
                                        String vehicle = deviceObj.getString("vehicle");
                                        String route = deviceObj.getString("route");
                                        String tripsheet = deviceObj.getString("tripsheet");
                                        String speedalert = deviceObj.getString("speedalert");
                                        String pickuppoint = deviceObj.getString("pickuppoint");
                                        String consumer = deviceObj.getString("consumer");
                                        String trip = deviceObj.getString("trip");
                                        String tripsheetunscheduled = deviceObj.has("tripsheetunscheduled") && !deviceObj.isNull("tripsheetunscheduled")? deviceObj.getString("tripsheetunscheduled"): "";
                                        String perstracking = deviceObj.has(getString(R.string.fa_personal_tracking)) && !deviceObj.isNull(getString(R.string.fa_personal_tracking))? deviceObj.getString(getString(R.string.fa_personal_tracking)): "";
                                        //save to Pref
                                        pref.setFunctionalAccess(route,vendor,staff,customer,vehicle,speedalert,tripsheet,pickuppoint,consumer,trip,tripsheetunscheduled,perstracking);
                                        ((MainActivity) mContext).updateDrawer();
                                        if(MainActivity.drawer!=null){
                                            MainActivity.drawer.setSelection(9L,false);
                                        }
                                    }

                                    JSONArray staffList = staffInfo.getJSONArray(getString(R.string.staff));

                                    // In "drop" mode only the fields the dropdown needs are read.
                                    // The list gets one name per staff member, in the same order
                                    // as arrayOfList2.
                                    if(type.equals("drop")) {
                                        JSONObject staff;
                                        for (int i = 0; i < staffList.length(); i++) {

                                            staff = staffList.getJSONObject(i);
                                            String cid = staff.getString("staffid");
                                            String name = staff.getString("staffName");
                                            String role = staff.getString("roleName");
                                            String sid = staff.getString("staffid");
                                            String encStaffId = staff.getString("encStaffID");

                                            StaffItem item = new StaffItem();
                                            item.setCid(cid);
                                            item.setName(name);
                                            item.setRole(role);
                                            item.setSid(sid);
                                            item.setEncStaffId(encStaffId);

                                            arrayOfList2.add(item);
                                            vList.add(item.getName());
                                        }
                                    }else if(type.equals("list")){

                                        JSONObject staff;
                                        ArrayList<String> statusList = new ArrayList<>();
                                        ArrayList<String> remarkList = new ArrayList<>();
                                        for (int i = 0; i < staffList.length(); i++) {
                                            staff = staffList.getJSONObject(i);
                                            // assignRoute must be an array on every staff object,
                                            // even an empty one. If it is missing, getJSONArray
                                            // throws and the rest of the list is not parsed.
                                            JSONArray assignRouteJsonArray=staff.getJSONArray("assignRoute");
                                            ArrayList<RouteItem> assignRouteList = new ArrayList<>();
                                            if(assignRouteJsonArray.length()>0){
                                            for (int r = 0; r < assignRouteJsonArray.length(); r++) {
                                                RouteItem rItem = new RouteItem();
                                                rItem.setRouteId(assignRouteJsonArray.getJSONObject(r).getString("rid"));
                                                rItem.setRouteName(assignRouteJsonArray.getJSONObject(r).getString("rname"));
                                                assignRouteList.add(rItem);
                                            }
                                            }

                                            String cid = staff.getString("staffid");
                                            String name=staff.getString("staffName");
                                            String role=staff.getString("roleName");
                                            String encStaffId=staff.getString("encStaffID");
                                            String sid = staff.getString("staffid");

                                            StaffItem item = new StaffItem();
                                            item.setCid(cid);
                                            item.setName(name);
                                            item.setRole(role);
                                            item.setSid(sid);
                                            item.setEncStaffId(encStaffId);
                                            item.setAssignedRoutes(assignRouteList);

                                            Log.d("Staff",i+"-"+name);
                                            arrayOfList.add(item);
                                            // The first answer can come before onPostExecute makes the adapter over this list.
                                            if (objAdapter != null)
                                                objAdapter.notifyDataSetChanged();
                                        }

                                        Log.e("stafflist","-"+arrayOfList.size());

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The empty view is attached only after a response, so "no staff"
                                // shows once loading is done rather than while it runs.
                                listView.setEmptyView(emptyView);

                                if(pDialog!=null && pDialog.isShowing()){
                                    pDialog.dismiss();
                                }
                                // The "Refreshed" toast appears only when a swipe refresh is in
                                // progress, not after the first load or a filter load.
                                if(refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                    Toast.makeText(mContext,"Refreshed",Toast.LENGTH_SHORT).show();
                                }

                            }else{
                                // An empty body counts as no data. The dialog and refresh spinner
                                // are stopped just as in the success path.
                                showToast("No data found from web!!!");
                                if(pDialog!=null && pDialog.isShowing()){
                                    pDialog.dismiss();
                                }
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "" + error.getMessage());
                    MyApplication.getInstance().showErrorMessage(error);
                    // The error toast is shown before the attachment check; the list view and
                    // dialog are touched only while the fragment is attached.
                    if(!isAdded()) {
                        //Fragment not attached to an activity.
                        return;
                    }
                    listView.setEmptyView(emptyView);
                    if(pDialog!=null && pDialog.isShowing()){
                        pDialog.dismiss();
                    }
                    if(refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                }
            }) {

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    try {

                        // Every staff request carries the session, user and role, plus the branch
                        // and staff filters ("0" for none). Each value is encrypted and then
                        // hex-encoded.
                        params.put("SID",MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                        params.put("uid",MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                        params.put("urole",MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));
                        params.put("bid",MCrypt.bytesToHex(encrypt.encrypt(selectedBid)));
                        params.put("vid",MCrypt.bytesToHex(encrypt.encrypt(selectedVid)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "Posting params: " + params.toString());

                    return params;
                }
            };

            }catch (Exception e){
                e.printStackTrace();
            }

            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            strReq.setShouldCache(false);

            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(strReq);


            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // "list" builds the main adapter over arrayOfList, which the response listener fills
            // even when it answers after this point. "drop" wires the staff dropdown over vList.
            if(type.equals("list")) {
            objAdapter = new StaffAdapter(getActivity(), R.layout.staff_list_row, arrayOfList,FragmentStaffs.this);
            listView.setAdapter(objAdapter);
            }else if(type.equals("drop")) {
                staffSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, vList));

                staffSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        hideKeyboard(staffSpinner);
                        String selectedItem = (String) adapterView.getItemAtPosition(position);

                        // As with branches, the last name that matches gives the index. sId then
                        // comes from arrayOfList2 at that same position.
                        int index = 0;
                        for (int i = 0; i < vList.size(); i++) {

                            if (selectedItem.equals(vList.get(i))) {
                                index = i;
                            }
                        }
                        sId = arrayOfList2.get(index).getSid();
                        Log.e("Selected vendor is", index + "-" + sId);
                    }
                });
            }
    }
}

    /**
     * Loads every route the user can see into the assign-route dropdown. Picking a route sets
     * selectedRid.
     */
    private class RouteList extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Both route lists are replaced before the request. The adapter made in onPostExecute
            // uses the new rList that the response then fills.
            rList = new ArrayList<>();
            routeList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... params) {
            StringRequest strReq = null;
            try{

                strReq = new StringRequest(Request.Method.POST, "https://api.fleet-portal.example/app/getRoute.php",
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                Log.e("response",""+response);
                                // The loading bar is hidden before the attachment check, so it
                                // disappears even when the response is ignored.
                                loadingbar2.setVisibility(View.GONE);
                                if (!isAdded()) return;
                                if(response!=null && response.length()!=0){

                                    JSONObject obj = null;
                                    try {
                                        obj = new JSONObject(response);

                                        // Here "fa" is read without a presence check. If it is
                                        // missing, getJSONArray throws, the catch below handles
                                        // it, and no routes are added.
                                        JSONObject routeInfo = obj.getJSONObject(getString(R.string.routeInfo));
                                        JSONArray routelist = routeInfo.getJSONArray(getString(R.string.route));

                                        // functional access flags
                                        JSONArray JA = routeInfo.getJSONArray("fa");
                                        JSONObject deviceObj = JA.getJSONObject(0);
                                        String staff = deviceObj.getString("staff");
                                        String vendor = deviceObj.getString("vendor");
                                        String customer = deviceObj.getString("customer");
                                        String vehicle = deviceObj.getString("vehicle");
                                        String route = deviceObj.getString("route");
                                        String tripsheet = deviceObj.getString("tripsheet");
                                        String speedalert = deviceObj.getString("speedalert");
                                        String pickuppoint = deviceObj.getString("pickuppoint");
                                        String consumer = deviceObj.getString("consumer");
                                        String trip = deviceObj.getString("trip");
                                        String tripsheetunscheduled = deviceObj.has("tripsheetunscheduled") && !deviceObj.isNull("tripsheetunscheduled")? deviceObj.getString("tripsheetunscheduled"): "";
                                        String perstracking = deviceObj.has(getString(R.string.fa_personal_tracking)) && !deviceObj.isNull(getString(R.string.fa_personal_tracking))? deviceObj.getString(getString(R.string.fa_personal_tracking)): "";
                                        //save to Pref
                                        pref.setFunctionalAccess(route,vendor,staff,customer,vehicle,speedalert,tripsheet,pickuppoint,consumer,trip,tripsheetunscheduled,perstracking);
                                        ((MainActivity) getActivity()).updateDrawer();
                                        if(MainActivity.drawer!=null){
                                            MainActivity.drawer.setSelection(9L,false);
                                        }

                                        // Routes are added only when the status is "1". Route
                                        // names go to rList and the id and name pairs go to
                                        // routeList, at matching positions.
                                        if ((routeInfo.getString(getString(R.string.status)) != null) && routeInfo.getString("status").equalsIgnoreCase("1")) {
                                            JSONObject routeObj;
                                            for (int i = 0; i < routelist.length(); i++) {
                                                routeObj = routelist.getJSONObject(i);
                                                BranchItem item = new BranchItem();

                                                item.setTripName(routeObj.optString("routeName"));
                                                item.setTripId(routeObj.optString("route_id"));

                                                routeList.add(item);
                                                Log.e("Route",item.getTripId()+" - "+item.getTripName());
                                                rList.add(routeObj.optString("routeName"));
                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else{
                                    showToast("No data found from web!!!");
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "" + error.getMessage());
                        MyApplication.getInstance().showErrorMessage(error);
                        loadingbar2.setVisibility(View.GONE);
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<>();
                        try {

                            params.put("SID",MCrypt.bytesToHex(encrypt.encrypt(pref.getSID())));
                            params.put("uid",MCrypt.bytesToHex(encrypt.encrypt(pref.getUserId())));
                            params.put("urole",MCrypt.bytesToHex(encrypt.encrypt(pref.getUserRole())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "Posting params: " + params.toString());

                        return params;
                    }


                };

            }catch (Exception e){
                e.printStackTrace();
            }

            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            strReq.setShouldCache(false);

            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(strReq);


            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The adapter wraps rList, which the response listener fills when the request answers.
            select_route_auto_complete.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, rList));

            select_route_auto_complete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    hideKeyboard(select_route_auto_complete);
                    String selectedItem = (String) adapterView.getItemAtPosition(position);

                    // Maps the picked name back to its position, with the later duplicate winning.
                    // That position then gives the route id in routeList.
                    int index = 0;
                    for (int i = 0; i < rList.size(); i++) {

                        if (selectedItem.equals(rList.get(i))) {
                            index = i;
                        }
                    }

                    selectedRid = routeList.get(index).getTripId();
                    String rName = routeList.get(index).getBranchName();
                    Log.e("Selected route is", bId + "-" + rName);
                }
            });

            // Resets the pick each time the sheet loads routes, so saving without choosing a route
            // shows "No routes selected".
            selectedRid = "0";
        }
    }
}

/*
 * Robolectric tests of the trip sheet screen, which is reached by selecting drawer item 4 and
 * lists the day's trips with their vehicle and driver. The tests go through refresh and search,
 * the filter sheet (date, branch, trip), the change-vehicle and change-driver dialogs, the
 * add-route dialog, and the row click that opens RouteActivity. openTripSheets sets the activity
 * and sheet fields that every helper reads, so it must be called first. The control calls change
 * data on the test backend, and a pull-to-refresh is what reloads it into the list.
 */
package com.dravodor.traxillac.Fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravodor.traxillac.Activity.MainActivity;
import com.dravodor.traxillac.Activity.RouteActivity;
import com.dravodor.traxillac.AppTestCase;
import com.dravodor.traxillac.DataItem.Trip;
import com.dravodor.traxillac.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trip sheets. */
public class TripSheetTest extends AppTestCase {
    private MainActivity activity;
    private TripSheetFragment sheet;

    /**
     * Starts the main activity, selects drawer item 4, waits for a TripSheetFragment to be shown,
     * then waits for the expected number of trip rows.
     */
    private void openTripSheets(int trips) throws Exception {
        activity = startMain();
        MainActivity.drawer.setSelection(4L, true);
        waitUntil("the trip sheet", () -> screen(activity) instanceof TripSheetFragment);
        sheet = (TripSheetFragment) screen(activity);
        waitUntil(trips + " trips", () -> rows(sheet.listView) == trips);
    }

    private Trip trip(int position) {
        return sheet.objAdapter.getItem(position);
    }

    /**
     * A null convertView makes the adapter build a new row view for the current item.
     */
    private View row(int position) {
        return sheet.objAdapter.getView(position, null, sheet.listView);
    }

    @Test
    public void listsTheDaysTripsUnderTheDate() throws Exception {
        openTripSheets(4);

        // With no filter applied, the subtitle shows today's date in the dd MMM yyyy pattern.
        assertEquals(today("dd MMM yyyy"), activity.getSupportActionBar().getSubtitle());
        assertEquals("Morning Pickup", trip(0).getTripName());
        assertEquals("KL07AB1234", trip(0).getRegNo());
        assertEquals("Ravi Kumar", ((TextView) row(0).findViewById(R.id.driver_name)).getText());
    }

    @Test
    public void pullToRefreshReloadsAndSearchFilters() throws Exception {
        openTripSheets(4);
        // Marks trip status 503 as started on the backend; the refresh below is what brings the
        // new "ON" status into row 2.
        control("trip?tsid=503&event=started");

        pullToRefresh(sheet.refreshLayout);
        waitUntil("the reloaded status", () -> trip(2).getStatus().equals("ON"));
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());

        // "evening" matches the trip named Evening Drop (status id 502), and "manoj" matches a
        // driver's name, leaving that driver's two rows.
        search((Toolbar) sheet.getView().findViewById(R.id.toolbar), "evening");
        waitUntil("one row", () -> rows(sheet.listView) == 1);
        assertEquals("502", trip(0).getTripStatusId());
        search((Toolbar) sheet.getView().findViewById(R.id.toolbar), "manoj");
        waitUntil("the driver's two rows", () -> rows(sheet.listView) == 2);
    }

    @Test
    public void filterSheetListsTheTripsOfTheDateBranchAndTrip() throws Exception {
        openTripSheets(4);
        // Calendar.add moves back across month and year boundaries, so on the first of a month
        // this gives the last day of the previous month.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        waitUntil("two branches", () -> entries(sheet.branchSpinner) == 2);
        pick(sheet.branchSpinner, "Kochi");
        waitUntil("Kochi's trips", () -> entries(sheet.tripSpinner) == 2);
        pick(sheet.tripSpinner, "Evening Drop");
        sheet.branchSpinner.getRootView().findViewById(R.id.save_button).performClick();
        waitUntil("the evening trip", () -> rows(sheet.listView) == 1 && trip(0).getTripStatusId().equals("502"));

        // The second filter pass sets the date first, then the branch, and picks no trip; it
        // expects Kochi's one trip for that day, with status id 505.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        waitUntil("two branches", () -> entries(sheet.branchSpinner) == 2);
        sheet.start.performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // Calendar months are zero-based, the same as DatePickerDialog.updateDate expects, so the
        // values pass straight through.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(sheet.branchSpinner, "Kochi");
        waitUntil("Kochi's trips", () -> entries(sheet.tripSpinner) == 2);
        sheet.branchSpinner.getRootView().findViewById(R.id.save_button).performClick();

        waitUntil("yesterday's trip", () -> rows(sheet.listView) == 1 && trip(0).getTripStatusId().equals("505"));
        // The subtitle is formatted with Locale.ENGLISH so that the month abbreviation does not
        // depend on the machine's default locale.
        assertEquals("Kochi branch - " + new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(yesterday.getTime()),
                activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void filterSheetPreselectsASingleBranch() throws Exception {
        logInAsBranchManager();
        openTripSheets(2);

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        waitUntil("the branch's trips", () -> entries(sheet.tripSpinner) == 2);
        assertEquals("Thrissur", sheet.branchSpinner.getText().toString());
    }

    /**
     * Leaves the screen while the filter sheet is still loading branches. The pending load must
     * still finish after the fragment is detached, ending with its loading bar hidden.
     */
    @Test
    public void leavingBeforeTheBranchesArrive() throws Exception {
        openTripSheets(4);

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // Keeps the view itself, because the fragment will no longer be attached when the wait
        // runs.
        View loading = sheet.loadingbar2;
        MainActivity.drawer.setSelection(1L, true);
        // Runs the drawer's fragment replacement now, so isAdded is already false on the next
        // line.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(sheet.isAdded());
        waitUntil("the branches", () -> loading.getVisibility() == View.GONE);
    }

    @Test
    public void changeVehicleFillsTheFormRefusesABadRegNoAndSaves() throws Exception {
        openTripSheets(4);

        // Tapping the reg number opens the vehicle dialog. Picking a reg no fills the IMEI, name
        // and SIM fields from the chosen vehicle.
        row(0).findViewById(R.id.vec_no).performClick();
        waitUntil("the reg nos", () -> entries(sheet.vehicleSpinner) == 3);
        pick(sheet.vehicleSpinner, "KL08EF9012");
        waitUntil("the vehicle's details", () -> sheet.device_imei_text.getText().toString().equals("358899051234563"));
        assertEquals("Force Traveller", sheet.v_name_text.getText().toString());
        assertEquals("9847000003", sheet.sim_text.getText().toString());

        View dialog = sheet.vehicleDialog.getWindow().getDecorView();
        // "KL0" is refused with a reg-no error, and the dialog stays open for a corrected value.
        sheet.vehicleSpinner.setText("KL0");
        dialog.findViewById(R.id.save_button).performClick();
        assertEquals("Enter valid Reg no", ((TextInputLayout) dialog.findViewById(R.id.regnoLayout)).getError());

        sheet.vehicleSpinner.setText("KL08EF9012");
        dialog.findViewById(R.id.save_button).performClick();
        waitUntil("the new reg no", () -> trip(0).getRegNo().equals("KL08EF9012") && !sheet.vehicleDialog.isShowing());
        pullToRefresh(sheet.refreshLayout);
        // After the reload the row carries the chosen vehicle's IMEI, so the change reached the
        // backend and not only the shown row.
        waitUntil("the stored vehicle", () -> trip(0).getIMEI().equals("358899051234563"));
    }

    @Test
    public void changeDriverFillsTheMobileRefusesBadFieldsAndSaves() throws Exception {
        openTripSheets(4);

        // Tapping the driver name opens the driver dialog. Picking a driver fills the mobile
        // number once the driver list has loaded.
        row(0).findViewById(R.id.driver_name).performClick();
        waitUntil("the drivers", () -> entries(sheet.driverSpinner) == 3);
        pick(sheet.driverSpinner, "Manoj Varghese");
        waitUntil("the mobile", () -> sheet.driver_mobile_text.getText().toString().equals("9847033333"));

        View dialog = sheet.driverDialog.getWindow().getDecorView();
        // An empty name fails first. With the name restored, the five-digit mobile fails next, and
        // the name error is cleared on that same click.
        sheet.driverSpinner.setText("");
        dialog.findViewById(R.id.save_button).performClick();
        assertEquals("Enter valid name", ((TextInputLayout) dialog.findViewById(R.id.driver_nameLayout)).getError());
        sheet.driverSpinner.setText("Manoj Varghese");
        ((EditText) dialog.findViewById(R.id.mobile_text)).setText("98470");
        dialog.findViewById(R.id.save_button).performClick();
        assertEquals("Enter valid mobile number", ((TextInputLayout) dialog.findViewById(R.id.mobileLayout)).getError());
        assertNull(((TextInputLayout) dialog.findViewById(R.id.driver_nameLayout)).getError());

        ((EditText) dialog.findViewById(R.id.mobile_text)).setText("9847033333");
        dialog.findViewById(R.id.save_button).performClick();
        waitUntil("the new driver", () -> trip(0).getDriverName().equals("Manoj Varghese") && !sheet.driverDialog.isShowing());
        pullToRefresh(sheet.refreshLayout);
        // Reads the fragment's backing list after the reload instead of the adapter, so it checks
        // the stored driver.
        waitUntil("the stored driver", () -> sheet.arrayOfList.get(0).getDriverName().equals("Manoj Varghese"));
    }

    @Test
    public void addRouteSheetOpensAndCloses() throws Exception {
        openTripSheets(4);

        // Each pass opens the add-route dialog again and checks that both cancel and save dismiss
        // it.
        for (int button : new int[]{R.id.cancel_button, R.id.save_button}) {
            sheet.getView().findViewById(R.id.add_route).performClick();
            assertTrue(latestDialog().isShowing());
            latestDialog().findViewById(button).performClick();
            assertFalse(latestDialog().isShowing());
        }
    }

    @Test
    public void aRowOpensTheRouteOfItsTrip() throws Exception {
        openTripSheets(4);

        // A row click starts RouteActivity with the trip's details as string extras. The date
        // extra uses yyyy-MM-dd, while the subtitle uses a different pattern.
        row(0).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("Morning Pickup", route.getStringExtra("trip"));
        assertEquals("358899051234561", route.getStringExtra("did"));
        assertEquals("Ravi Kumar", route.getStringExtra("dname"));
        assertEquals("KL07AB1234", route.getStringExtra("vno"));
        assertEquals("41", route.getStringExtra("trip_id"));
        assertEquals("COMP", route.getStringExtra("trip_status"));
        assertEquals("501", route.getStringExtra("ts_id"));
        assertEquals(today("yyyy-MM-dd"), route.getStringExtra("date"));
    }
}

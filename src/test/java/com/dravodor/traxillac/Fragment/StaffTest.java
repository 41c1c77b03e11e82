/*
 * Robolectric tests of the staff screen, which is reached by selecting drawer item 9 and driven
 * through its list adapter, toolbar search, filter sheet, route-assignment sheet and add-staff
 * dialog. openStaff has to run first, because every other helper reads the activity and staff
 * fields it sets. The row helpers read items and build row views straight from the fragment's
 * adapter, so checks do not depend on what is scrolled into view. Each test waits for asynchronous
 * loads with waitUntil rather than asserting right after a click.
 */
package com.dravodor.traxillac.Fragment;

import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravodor.traxillac.Activity.MainActivity;
import com.dravodor.traxillac.AppTestCase;
import com.dravodor.traxillac.DataItem.RouteItem;
import com.dravodor.traxillac.DataItem.StaffItem;
import com.dravodor.traxillac.R;
import com.dravodor.traxillac.utill.PrefManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The staff screen. */
public class StaffTest extends AppTestCase {
    private MainActivity activity;
    private FragmentStaffs staff;

    /**
     * Starts the main activity, switches the drawer to item 9, waits until the shown screen is a
     * FragmentStaffs, then waits for the given row count so that later reads see a filled list.
     */
    private void openStaff(int rows) throws Exception {
        activity = startMain();
        MainActivity.drawer.setSelection(9L, true);
        waitUntil("the staff list", () -> screen(activity) instanceof FragmentStaffs);
        staff = (FragmentStaffs) screen(activity);
        waitUntil(rows + " staff", () -> rows(staff.listView) == rows);
    }

    private StaffItem member(int position) {
        return staff.objAdapter.getItem(position);
    }

    /**
     * Passing a null convertView makes the adapter inflate a fresh row for the item as it is now,
     * not reuse a view already on screen.
     */
    private View row(int position) {
        return staff.objAdapter.getView(position, null, staff.listView);
    }

    /**
     * Keeps the routes in their assigned order, so comparing against a list checks both which ids
     * are assigned and their order.
     */
    private static List<String> routeIds(StaffItem member) {
        List<String> ids = new ArrayList<>();
        for (RouteItem route : member.getAssignedRoutes()) {
            ids.add(route.getRouteId());
        }
        return ids;
    }

    @Test
    public void listsRefreshesFiltersAndUpdatesTheDrawer() throws Exception {
        // Twelve four-character flags are stored before the screen opens, with only the fifth set
        // to "0000"; the test still expects drawer item 2 to be present.
        new PrefManager(RuntimeEnvironment.getApplication()).setFunctionalAccess("1111", "1111", "1111", "1111",
                "0000", "1111", "1111", "1111", "1111", "1111", "1111", "1111");
        openStaff(3);

        assertTrue(MainActivity.drawer.getDrawerItem(2L) != null);
        assertEquals("Priya Nair", ((TextView) row(0).findViewById(R.id.staff_name)).getText());
        assertEquals("Supervisor", ((TextView) row(0).findViewById(R.id.staff_role)).getText());

        // Holds the current adapter so that the wait below can tell a rebuilt adapter after the
        // refresh from the original one.
        Object adapter = staff.objAdapter;
        pullToRefresh(staff.refreshLayout);
        waitUntil("the reloaded list", () -> staff.objAdapter != adapter && rows(staff.listView) == 3
                && "Refreshed".equals(ShadowToast.getTextOfLatestToast()));

        // "super" leaves only Priya Nair, whose shown role is Supervisor, and the lowercase
        // "mathew" finds Joseph Mathew, so the filter matches more than the exact-case name.
        search((Toolbar) staff.getView().findViewById(R.id.toolbar), "super");
        waitUntil("the supervisor", () -> rows(staff.listView) == 1);
        assertEquals("Priya Nair", member(0).getName());
        search((Toolbar) staff.getView().findViewById(R.id.toolbar), "mathew");
        waitUntil("Joseph", () -> rows(staff.listView) == 1 && member(0).getName().equals("Joseph Mathew"));
    }

    @Test
    public void filterSheetListsOnlyTheChosenStaff() throws Exception {
        openStaff(3);

        // The staff spinner is only repopulated once a branch is picked, so the test waits for
        // both branches, picks Kochi, then waits for Kochi's two staff before choosing one.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        waitUntil("two branches", () -> entries(staff.branchSpinner) == 2);
        pick(staff.branchSpinner, "Kochi");
        waitUntil("Kochi's staff", () -> entries(staff.staffSpinner) == 2);
        pick(staff.staffSpinner, "Joseph Mathew");
        // The save button belongs to the same sheet window as the spinner, so it is found from the
        // spinner's root view.
        staff.branchSpinner.getRootView().findViewById(R.id.save_button).performClick();

        waitUntil("only Joseph", () -> rows(staff.listView) == 1 && member(0).getName().equals("Joseph Mathew"));
    }

    @Test
    public void filterSheetPreselectsASingleBranch() throws Exception {
        // A branch manager sees only one staff row, and the sheet fills the branch field with
        // Thrissur without any pick.
        logInAsBranchManager();
        openStaff(1);

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        waitUntil("the branch's staff", () -> entries(staff.staffSpinner) == 1);
        assertEquals("Thrissur", staff.branchSpinner.getText().toString());
    }

    @Test
    public void assignRouteAddsThePickToTheAssignedRoutes() throws Exception {
        openStaff(3);

        row(0).findViewById(R.id.assign_route).performClick();
        // Checked at once after the click: the sheet already lists the member's one existing route
        // before the pickable routes arrive.
        assertEquals(1, staff.routeListView.getAdapter().getCount());
        waitUntil("the routes", () -> entries(staff.select_route_auto_complete) == 3);
        View sheet = staff.select_route_auto_complete.getRootView();
        sheet.findViewById(R.id.save_button).performClick();
        // Saving with nothing picked only raises a toast; it does not change the list.
        assertEquals("No routes selected", ShadowToast.getTextOfLatestToast());

        pick(staff.select_route_auto_complete, "Vyttila - Aluva");
        sheet.findViewById(R.id.save_button).performClick();
        // Picking route "Vyttila - Aluva" appends id 2 after the existing id 1.
        waitUntil("Priya's two routes", () -> rows(staff.listView) == 3 && routeIds(member(0)).equals(Arrays.asList("1", "2")));

        row(1).findViewById(R.id.assign_route).performClick();
        waitUntil("the routes", () -> entries(staff.select_route_auto_complete) == 3);
        pick(staff.select_route_auto_complete, "Thrissur Round");
        staff.select_route_auto_complete.getRootView().findViewById(R.id.save_button).performClick();
        waitUntil("Joseph's route", () -> rows(staff.listView) == 3 && routeIds(member(1)).equals(Arrays.asList("3")));
        // Assigning route 3 to Joseph must not disturb the second route already assigned to Priya.
        assertEquals("2", member(0).getAssignedRoutes().get(1).getRouteId());
    }

    @Test
    public void addStaffChecksEachFieldInTurnThenCloses() throws Exception {
        openStaff(3);
        shadowOf(activity).clickMenuItem(R.id.action_add_staff);
        Dialog dialog = latestDialog();
        View sheet = dialog.getWindow().getDecorView();

        // Three parallel arrays indexed by field: a layout and edit-text id pair, the error
        // expected while that field is empty, and a value that passes. For example, at i = 0 the
        // click flags uNameLayout with "Enter valid name" while uPassLayout has no error, and then
        // "jmathew" is typed in.
        int[][] fields = {{R.id.uNameLayout, R.id.uNameEditText}, {R.id.uPassLayout, R.id.uPassEditText},
                {R.id.uFNameLayout, R.id.uFEditText}, {R.id.uLNameLayout, R.id.uLNameEditText},
                {R.id.uEmaiLayout, R.id.uEmailEditText}, {R.id.uPhLayout, R.id.uPhEditText}};
        String[] errors = {"Enter valid name", "Enter valid password", "Enter valid name", "Enter valid name",
                "Enter valid email", "Enter phone #"};
        String[] values = {"jmathew", "s3cret!", "Joseph", "Mathew", "joseph@fleet.example", "9847066666"};
        for (int i = 0; i < fields.length; i++) {
            sheet.findViewById(R.id.add_button).performClick();
            assertEquals(errors[i], ((TextInputLayout) sheet.findViewById(fields[i][0])).getError());
            // Guards the last of the six fields, which has no next field to check.
            if (i + 1 < fields.length) {
                assertNull(((TextInputLayout) sheet.findViewById(fields[i + 1][0])).getError());
            }
            ((EditText) sheet.findViewById(fields[i][1])).setText(values[i]);
        }
        // All six fields are filled, but the dialog stays open until the next click on add, which
        // closes it.
        assertTrue(dialog.isShowing());
        sheet.findViewById(R.id.add_button).performClick();
        assertFalse(dialog.isShowing());
    }
}

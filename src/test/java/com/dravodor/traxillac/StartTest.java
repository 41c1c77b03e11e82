package com.dravodor.traxillac;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.dravodor.traxillac.Activity.MainActivity;
import com.dravodor.traxillac.Fragment.NotificationMasterFragment;
import com.dravodor.traxillac.utill.PrefManager;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the update prompt. */
public class StartTest extends AppTestCase {

    /**
     * Keeps only Nameable items, in drawer order, so the order-sensitive identifier check below
     * depends on how the drawer arranges its items.
     */
    private static List<Long> identifiers() {
        List<Long> ids = new ArrayList<>();
        for (IDrawerItem item : MainActivity.drawer.getDrawerItems()) {
            if (item instanceof Nameable) {
                ids.add(item.getIdentifier());
            }
        }
        return ids;
    }

    /**
     * Uses the same filter and order as identifiers(), so both lists line up item for item.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (IDrawerItem item : MainActivity.drawer.getDrawerItems()) {
            if (item instanceof Nameable) {
                names.add(((Nameable) item).getName().getText().toString());
            }
        }
        return names;
    }

    @Test
    public void startShowsTheDashboardAndTheDrawerWithTheFetchedLabels() throws Exception {
        // The stored labels a to i match none of the data's menu labels, so the wait below can
        // only pass once fetched labels have replaced them.
        new PrefManager(RuntimeEnvironment.getApplication()).saveLabels("a", "b", "c", "d", "e", "f", "g", "h", "i");
        MainActivity activity = startMain();

        JSONObject menu = data.getJSONObject("menu");
        // Expected labels in drawer order. Nine come from the data's menu object, keyed by each
        // item's default name, and Logout is compared as fixed text.
        List<String> labels = Arrays.asList(menu.getString("Dashboard"), menu.getString("Tripsheet Scheduled"),
                menu.getString("Tripsheet Unscheduled"), menu.getString("Vehicle Location"), menu.getString("Trip"),
                menu.getString("Vendor"), menu.getString("Staff"), menu.getString("Consumer"),
                menu.getString("Vehicle"), "Logout");
        waitUntil("the fetched labels", () -> names().equals(labels));
        // Pairs with the labels above: Dashboard 1, Tripsheet Scheduled 4, Tripsheet Unscheduled
        // 12, Vehicle Location 11, Trip 8, Vendor 10, Staff 9, Consumer 7, Vehicle 2, Logout
        // 100001.
        assertEquals(Arrays.asList(1L, 4L, 12L, 11L, 8L, 10L, 9L, 7L, 2L, 100001L), identifiers());
        assertTrue(screen(activity) instanceof NotificationMasterFragment);
        assertTrue(activity.findViewById(R.id.material_drawer_account_header) != null);
    }

    @Test
    public void accessNeedsAOneAsFourthCharacter() throws Exception {
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        // Only the fourth character decides. "0001" shows its item although its first three
        // characters are zero, while "1110" hides its item although they are one. A string shorter
        // than four characters, such as "111" or "", counts as no access.
        pref.setFunctionalAccess("1111", "1111", "111", "1111", "1110", "1111", "1111", "1111", "1111", "0001", "", "1111");
        startMain();

        List<Long> ids = identifiers();
        assertFalse(ids.contains(2L));   // vehicle "1110"
        assertFalse(ids.contains(11L));
        assertFalse(ids.contains(9L));   // staff "111"
        assertFalse(ids.contains(12L));  // unscheduled ""
        assertTrue(ids.contains(8L));    // trip "0001"
    }

    @Test
    public void typeThreeHasNoConsumerItemAfterTheLabelsArrive() throws Exception {
        // Session of user type "3". The drawer is checked both before and after the labels arrive,
        // because rebuilding it with the fetched labels must not bring the Consumer item (7) back.
        Launcher.storeSession(RuntimeEnvironment.getApplication(), "3", 0);
        new PrefManager(RuntimeEnvironment.getApplication()).saveLabels("a", "b", "c", "d", "e", "f", "g", "h", "i");
        startMain();

        assertFalse(identifiers().contains(7L));
        waitUntil("the fetched labels", () -> names().contains(data.getJSONObject("menu").getString("Staff")));
        assertFalse(identifiers().contains(7L));
    }

    @Test
    public void typeTwoStartsWithTheDrawer() throws Exception {
        Launcher.storeSession(RuntimeEnvironment.getApplication(), "2", 0);
        // The drawer is a static field, so clearing it keeps a drawer left by an earlier test from
        // answering identifiers() before this start builds its own.
        MainActivity.drawer = null;
        MainActivity activity = startMain();

        assertTrue(screen(activity) instanceof NotificationMasterFragment);
        // Unlike type "3", type "2" keeps the Consumer item.
        assertTrue(identifiers().contains(7L));
    }

    @Test
    public void newerStoreVersionShowsTheUpdatePrompt() throws Exception {
        control("version?v=1.1");
        MainActivity activity = startMain();

        waitUntil("the update dialog", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        // The update button must start a view intent for the app's market page and dismiss the
        // dialog.
        latestDialog().findViewById(R.id.update_button).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dravodor.traxillac", market.getDataString());
        assertFalse(latestDialog().isShowing());

        // The dialog is reopened directly to check that the close button also dismisses it.
        activity.showUpdateDialog();
        latestDialog().findViewById(R.id.close_button).performClick();
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void storeVersionsAreComparedPartByPart() throws Exception {
        // A three-part store version must also bring up the prompt.
        control("version?v=1.0.1");
        startMain();

        waitUntil("the update dialog", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
    }

    @Test
    public void sameStoreVersionShowsNoPrompt() throws Exception {
        // Without a control call the store keeps the data file's version, which must not count as
        // newer.
        startMain();
        // A dialog that never appears can't be waited for. The test therefore idles and sleeps in
        // 20 ms steps a hundred times, about two seconds of real time, to give the check time to
        // finish.
        for (int i = 0; i < 100; i++) {
            idleFor(20);
            Thread.sleep(20);
        }
        // Null, not merely hidden: no dialog may have been made at all.
        assertNull(latestDialog());
    }
}

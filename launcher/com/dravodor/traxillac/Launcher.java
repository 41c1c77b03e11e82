/*
 * Runs MainActivity under Robolectric as a JUnit test and prints what its first screen shows. main
 * puts the data-file path into the system property backend.data, runs Start through JUnitCore and
 * turns the result into the exit status. Start keeps a fixed order: wait for the backend's ping,
 * write the session through storeSession, build the activity, idle the main looper, then print the
 * title, drawer labels, list rows and any showing dialog. printRows and printTexts walk the view
 * tree recursively to produce that output.
 */
package com.dravodor.traxillac;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodor.traxillac.Activity.MainActivity;
import com.dravodor.traxillac.utill.PrefManager;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, with Robolectric as its Android host: waits for the backend stand-in,
 * stores its data file's user as the logged-in session (as the login screen, which is not part of
 * this program, would), starts MainActivity, lets the network settle and prints what the screen
 * shows. Argument: the backend stand-in's data file.
 */
public class Launcher {

    public static void main(String[] args) {
        // With no argument args[0] throws ArrayIndexOutOfBoundsException before any test runs. The
        // path travels as a system property because JUnitCore builds Start itself and can pass it
        // nothing.
        System.setProperty("backend.data", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when the run had no failures, otherwise 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs MainActivity inside Robolectric's Android. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            // Waiting first means the activity's first requests meet a listening server rather
            // than a closed port.
            waitForBackend();
            // The session is written before buildActivity, so whatever the activity and its
            // screens read from PrefManager during setup is already there; "1" is the typeOfApp
            // and 0 picks the first user.
            storeSession(RuntimeEnvironment.getApplication(), "1", 0);
            // setup() takes the activity through create, start, resume and becoming visible before
            // get() returns it.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 100 rounds of 50 ms come to about 5 seconds, in which responses from background
            // threads can arrive and the callbacks they post to the main looper get run by idle().
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            // Only Nameable items have a label to print, so other drawer items are skipped.
            for (IDrawerItem item : MainActivity.drawer.getDrawerItems()) {
                if (item instanceof Nameable) {
                    System.out.println("Drawer item: " + ((Nameable) item).getName().getText());
                }
            }
            // If no fragment sits in R.id.content_main1, screen is null and the next line throws
            // NullPointerException.
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printRows(screen.getView());
            // getLatestDialog gives the most recent dialog or null, so a dismissed dialog is only
            // printed when it is still showing.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                System.out.println("Dialog:");
                printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
            }
        }
    }

    /** Waits until the backend stand-in answers on this machine. */
    public static void waitForBackend() throws InterruptedException {
        // Up to 600 tries 100 ms apart, about 60 seconds, before giving up.
        for (int i = 0; i < 600; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/control/ping").openConnection();
                // Any HTTP status counts as up; only an exception, such as a refused connection,
                // leads to another try.
                connection.getResponseCode();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The backend stand-in did not start");
    }

    /** Stores a user of the data file (0: the first), with the functional access and menu labels, as the logged-in session. */
    public static JSONObject storeSession(Context context, String typeOfApp, int user) throws Exception {
        // Reads the whole file as UTF-8 JSON; any missing object or key below makes getJSONObject
        // or getString throw JSONException.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data"))), "UTF-8"));
        JSONObject company = data.getJSONObject("company");
        // An index past the end of "users" throws JSONException.
        JSONObject person = data.getJSONArray("users").getJSONObject(user);
        JSONObject fa = data.getJSONObject("access");
        PrefManager pref = new PrefManager(context);
        pref.createLoginSession(company.getString("sid"), company.getString("subId"), person.getString("uid"),
                person.getString("role"), person.getString("mobile"), person.getString("name"), typeOfApp);
        // The access flags are passed by position, so this order has to match
        // setFunctionalAccess's parameters.
        pref.setFunctionalAccess(fa.getString("route"), fa.getString("vendor"), fa.getString("staff"),
                fa.getString("customer"), fa.getString("vehicle"), fa.getString("speedalert"), fa.getString("tripsheet"),
                fa.getString("pickuppoint"), fa.getString("consumer"), fa.getString("trip"),
                fa.getString("tripsheetunscheduled"), fa.getString("personaltracking"));
        JSONObject menu = data.getJSONObject("menu");
        // The nine menu labels are looked up by their display text in the "menu" object.
        pref.saveLabels(menu.getString("Dashboard"), menu.getString("Tripsheet Scheduled"),
                menu.getString("Tripsheet Unscheduled"), menu.getString("Vehicle Location"), menu.getString("Trip"),
                menu.getString("Vendor"), menu.getString("Staff"), menu.getString("Consumer"), menu.getString("Vehicle"));
        // Returns the parsed file so a caller can compare what the screen shows against it.
        return data;
    }

    /**
     * Descends until it reaches a ListView, then prints one "Row:" block per child; a ListView's
     * children are only the rows currently laid out, not every adapter item. A null view matches
     * neither branch and prints nothing.
     */
    private static void printRows(View view) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row:");
                printTexts(list.getChildAt(i), "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printRows(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printTexts(View view, String indent) {
        // A view that is INVISIBLE or GONE hides its whole subtree from the output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text prints nothing and, not being a ViewGroup, is not descended
        // into.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

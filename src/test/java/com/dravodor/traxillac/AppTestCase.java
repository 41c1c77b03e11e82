package com.dravodor.traxillac;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravodor.traxillac.Activity.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the backend stand-in, reset to its data file, with the data
 * file's first user logged in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected JSONObject data;

    @Before
    public void logIn() throws Exception {
        Launcher.waitForBackend();
        control("reset");
        data = Launcher.storeSession(RuntimeEnvironment.getApplication(), "1", 0);
    }

    /** Posts to the backend stand-in's control URL, e.g. "gps?imei=...". */
    protected static String control(String request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/control/" + request).openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    protected static String today(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Logs in the data file's second user, who sees one branch. */
    protected void logInAsBranchManager() throws Exception {
        Launcher.storeSession(RuntimeEnvironment.getApplication(), "1", 1);
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds (network
     * answers arrive on other threads).
     */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idleFor(20);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** Posts to the control URL until the app shows it: its sockets connect some time after a screen opens. */
    protected static void postUntil(String request, String what, Callable<Boolean> shown) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            control(request);
            for (int i = 0; i < 25; i++) {
                idleFor(100);
                Thread.sleep(20);
                if (shown.call()) {
                    return;
                }
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Advances the main looper's clock, for animations and delayed posts. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main1);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** How many entries a picker offers. */
    protected static int entries(AutoCompleteTextView picker) {
        return picker.getAdapter() == null ? 0 : picker.getAdapter().getCount();
    }

    /** Types into the toolbar's search box. */
    protected static void search(Toolbar toolbar, String query) {
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
    }

    /** Pulls the list down, as a user's swipe would. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(layout, "mListener")).onRefresh();
    }

    /** Picks an entry of a picker's list, as a tap on its drop-down does. */
    protected static void pick(AutoCompleteTextView picker, String text) {
        ListAdapter adapter = picker.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(text)) {
                picker.setText(text, false);
                ListView list = new ListView(picker.getContext());
                list.setAdapter(adapter);
                picker.getOnItemClickListener().onItemClick(list, null, i, i);
                return;
            }
        }
        fail(text + " is not in the list");
    }

    protected static GoogleMap mapOf(SupportMapFragment fragment) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    @SuppressWarnings("unchecked")
    protected static List<Marker> markers(GoogleMap map) throws Exception {
        return (List<Marker>) field(map, "markers");
    }

    /** A field of the object or of its classes, whatever its access. */
    protected static Object field(Object object, String name) throws Exception {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}

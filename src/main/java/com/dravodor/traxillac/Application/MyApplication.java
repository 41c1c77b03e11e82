/*
 * Application object holding one lazily built Volley RequestQueue for the whole app, reached
 * through the static getInstance() once onCreate has set it. Requests are tagged with TAG as they
 * are queued, so cancelPendingRequests(TAG) drops them together; showErrorMessage turns a
 * VolleyError into a toast.
 */
package com.dravodor.traxillac.Application;

import android.app.Application;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class MyApplication extends Application {

    public static final String TAG = MyApplication.class.getSimpleName();
    /**
     * Set in onCreate; getInstance() returns null before that.
     */
    private static MyApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    /**
     * Built on first use with a disk cache in the app's cache directory under "volley" and started
     * at once so its dispatchers begin taking requests.
     */
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Overwrites any tag the caller set, so every request shares TAG.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Before any request is queued there is no queue, and nothing is cancelled.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Tells the user why a request failed.
     *
     * @param error the error Volley reported
     */
    public void showErrorMessage(VolleyError error) {
        String message;
        // NoConnectionError is a subclass of NetworkError in Volley, so it must be tested before
        // NetworkError or its message would never show.
        if (error instanceof NoConnectionError) {
            message = "No connection to the server";
        } else if (error instanceof TimeoutError) {
            message = "The server took too long to answer";
        } else if (error instanceof AuthFailureError) {
            message = "The server refused the request";
        } else if (error instanceof ServerError) {
            message = "Server error";
        } else if (error instanceof NetworkError) {
            message = "Network error";
        } else if (error instanceof ParseError) {
            message = "The server's answer could not be read";
        } else {
            message = "Something went wrong";
        }
        // The toast uses the application as its context, so it can be shown from any screen.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}

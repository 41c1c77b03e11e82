/*
 * The first start command opens the socket, and later starts reuse it. connect() reads the sub id
 * from PrefManager to pick the port, registers the listeners and then connects. The connect
 * listener greets the server with "hi". Each incoming message's first argument is rebroadcast as
 * text. onDestroy disconnects the socket, so the connection lasts from the first start until the
 * service is destroyed.
 */
package com.dravodor.traxillac.LocationHelperService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dravodor.traxillac.utill.PrefManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import javax.net.ssl.SSLContext;

/**
 * Keeps a socket.io connection to the tracking server while the app runs, and rebroadcasts each
 * message as the socket_message_trxilla broadcast with the extra "message".
 */
public class TripSocketService extends Service {
    private static final String TAG = "TripSocketService";
    private Socket socket;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against registering a second set of listeners on repeat starts. A connect that
        // threw before the socket was built leaves it null, so the next start tries again.
        if (socket == null) {
            connect();
        }
        // START_STICKY lets the system recreate the service after killing it, with a null intent;
        // the intent is never read here, so that is harmless.
        return START_STICKY;
    }

    // Port 11 followed by the sub id, padded to three digits as the screens pad it.
    private void connect() {
        try {
            String subId = new PrefManager(this).getSubId();
            // For example, sub id "7" becomes "007" and gives port 11007; ids of three or more
            // digits are left unchanged.
            while (subId.length() < 3) {
                subId = "0" + subId;
            }
            IO.Options options = new IO.Options();
            options.sslContext = SSLContext.getDefault();
            options.secure = true;
            // The port is set from the same "11" + sub id text as the URL, so the two cannot
            // disagree.
            options.port = Integer.parseInt("11" + subId);
            socket = IO.socket("https://tracking.example:11" + subId, options);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket.emit("hi");
                    Log.e(TAG, "connect");
                }
            });
            socket.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Intent intent = new Intent("socket_message_trxilla");
                    // String.valueOf turns any payload, a JSON object or null included, into text,
                    // so receivers always get a String extra.
                    intent.putExtra("message", String.valueOf(args[0]));
                    sendBroadcast(intent);
                }
            });
            socket.connect();
        } catch (Exception e) {
            Log.e(TAG, "Socket Err " + e.toString());
        }
    }

    @Override
    public void onDestroy() {
        // The socket is still null when connect() threw before it was built.
        if (socket != null) {
            socket.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}

/*
 * Binds each Trip to the caller's row layout and gives the row two kinds of click. The reg-no and
 * driver fields share the caller's listener, which finds the pressed Trip through the
 * R.id.tag_trip tag; a click elsewhere on the row starts RouteActivity with the trip's details and
 * the date dt given to the constructor.
 */
package com.dravodor.traxillac.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravodor.traxillac.Activity.RouteActivity;
import com.dravodor.traxillac.DataItem.Trip;
import com.dravodor.traxillac.R;

import java.util.List;

/**
 * The trips of a trip sheet. Its search is ArrayAdapter's filter over each Trip's text; the reg no
 * and driver carry their Trip under R.id.tag_trip, and a row opens the trip's route.
 */
public class TripsAdapter extends ArrayAdapter<Trip> {
    private final Activity activity;
    /**
     * The same dt goes to every row's RouteActivity intent.
     */
    private final String dt;
    private final int row;
    private final View.OnClickListener listener;

    public TripsAdapter(Activity activity, String dt, int row, List<Trip> list, View.OnClickListener listener) {
        super(activity, row, list);
        this.activity = activity;
        this.dt = dt;
        this.row = row;
        this.listener = listener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when ListView supplies one, so every field, tag and listener is
        // rebound on each call.
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(row, parent, false);
        final Trip trip = getItem(position);
        ((TextView) view.findViewById(R.id.trip_name)).setText(trip.getTripName());
        ((TextView) view.findViewById(R.id.start_time)).setText(trip.getStartTime());
        ((TextView) view.findViewById(R.id.trip_status)).setText(trip.getStatus());
        TextView vecNo = view.findViewById(R.id.vec_no);
        vecNo.setText(trip.getRegNo());
        TextView driverName = view.findViewById(R.id.driver_name);
        driverName.setText(trip.getDriverName());
        // Both fields get the same Trip and listener, so the listener has to check the view's id
        // if it must tell a reg-no click from a driver click.
        for (TextView v : new TextView[]{vecNo, driverName}) {
            v.setTag(R.id.tag_trip, trip);
            v.setOnClickListener(listener);
        }
        // A new listener is made per bind and captures the final trip, so a recycled row always
        // opens the trip at its current position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RouteActivity.class);
                intent.putExtra("trip", trip.getTripName());
                // The IMEI travels under "did" and the trip status id under "ts_id" on the lines
                // below.
                intent.putExtra("did", trip.getIMEI());
                intent.putExtra("dname", trip.getDriverName());
                intent.putExtra("vno", trip.getRegNo());
                intent.putExtra("trip_id", trip.getTripId());
                intent.putExtra("trip_status", trip.getStatus());
                intent.putExtra("ts_id", trip.getTripStatusId());
                intent.putExtra("date", dt);
                activity.startActivity(intent);
            }
        });
        return view;
    }
}

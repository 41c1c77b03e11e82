/*
 * Binds each vehicle Item to the caller's row layout: reg no, name, speed with ignition state,
 * position and a formatted update time. Every row's locate button shares the caller's listener and
 * carries its Item as its plain tag.
 */
package com.dravodor.traxillac.Adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravodor.traxillac.DataItem.Item;
import com.dravodor.traxillac.R;
import com.dravodor.traxillac.utill.DateTimeUtils;

import java.util.List;

/**
 * The vehicle list. Its search is ArrayAdapter's filter over each Item's text; the locate button
 * carries its Item as its tag.
 */
public class VehicleListAdapter extends ArrayAdapter<Item> {
    private final Activity activity;
    private final View.OnClickListener listener;
    private final int row;

    public VehicleListAdapter(Activity activity, View.OnClickListener listener, int row, List<Item> list) {
        super(activity, row, list);
        this.activity = activity;
        this.listener = listener;
        this.row = row;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(row, parent, false);
        // Speed and ignition share one field: speed "40" with v_status "1" shows "40 Km/h,
        // ignition on"; any other v_status, null included, shows off. Position is lat and lang
        // joined by ", ". For the time, an empty or null date falls back to lastUpdated with its
        // own input pattern; both come out as "MMM dd, yyyy hh:mm a".
        Item item = getItem(position);
        ((TextView) view.findViewById(R.id.v_reg_no)).setText(item.getVregNo());
        ((TextView) view.findViewById(R.id.v_name)).setText(item.getVehicleName());
        ((TextView) view.findViewById(R.id.v_speed)).setText(item.getVSpeed() + " Km/h, ignition "
                + ("1".equals(item.getv_status()) ? "on" : "off"));
        ((TextView) view.findViewById(R.id.v_position)).setText(item.getLat() + ", " + item.getLang());
        // A live update brings its time in the socket's form; the list gives the web service's.
        ((TextView) view.findViewById(R.id.v_updated)).setText(TextUtils.isEmpty(item.getDate())
                ? DateTimeUtils.getFormattedDate(item.getLastUpdated(), "yyyy-MM-dd HH:mm:ssz", "MMM dd, yyyy hh:mm a")
                : DateTimeUtils.getFormattedDate(item.getDate(), "EEE MMM dd yyyy HH:mm:ss z", "MMM dd, yyyy hh:mm a"));
        View locate = view.findViewById(R.id.locate_me_on_map);
        // Set with setTag(Object), not a keyed tag as in the other adapters, so the listener reads
        // it with getTag().
        locate.setTag(item);
        locate.setOnClickListener(listener);
        return view;
    }
}

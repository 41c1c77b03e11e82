/*
 * Binds each StaffItem to the caller's row layout, filling name and role and giving every row's
 * assign button one shared click listener. The listener learns which staff member was pressed from
 * the button's R.id.tag_staff tag.
 */
package com.dravodor.traxillac.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravodor.traxillac.DataItem.StaffItem;
import com.dravodor.traxillac.R;

import java.util.List;

/**
 * The staff list. Its search is ArrayAdapter's filter over each StaffItem's text; the assign
 * button carries its StaffItem under R.id.tag_staff.
 */
public class StaffAdapter extends ArrayAdapter<StaffItem> {
    private final int row;
    private final View.OnClickListener listener;

    public StaffAdapter(Context context, int row, List<StaffItem> list, View.OnClickListener listener) {
        super(context, row, list);
        this.row = row;
        this.listener = listener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row still carries the previous item's tag, so the tag and listener below are
        // set on every bind, not just after inflation.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(row, parent, false);
        StaffItem item = getItem(position);
        ((TextView) view.findViewById(R.id.staff_name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.staff_role)).setText(item.getRole());
        View assign = view.findViewById(R.id.assign_route);
        // Stored under a keyed tag, read back with getTag(R.id.tag_staff).
        assign.setTag(R.id.tag_staff, item);
        assign.setOnClickListener(listener);
        return view;
    }
}

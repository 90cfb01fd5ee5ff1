/*
 * Fills a list row for each OpcoData item with its name, a status count and a status dot tinted by
 * the item's status color. It uses a view holder stored as the view's tag, so child views are
 * looked up only when a row is first inflated. The name is drawn in a highlight color when it
 * matches the current data source name from Utils, and in white otherwise.
 */
package com.fenrarex.manaport_android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrarex.manaport_android.ManaHomeActivity;
import com.fenrarex.manaport_android.R;
import com.fenrarex.manaport_android.Utils;

import java.util.ArrayList;

/**
 * A class for opco status adapter.
 */

public class OpcoStatusAdapter extends ArrayAdapter<ManaHomeActivity.OpcoData> {

    /**
     * Kept so that getView can ask Utils for the current data source name.
     */
    private Context mContext;

    public OpcoStatusAdapter(ArrayList<ManaHomeActivity.OpcoData> data, Context context) {
        super(context, R.layout.opco_list_item, data);
        this.mContext = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Gets the data for this list item and the recycled view.
        ManaHomeActivity.OpcoData status = getItem(position);
        MyViewHolder viewHolder;
        // Only a freshly inflated row needs its child views looked up. The holder is stored as the
        // view's tag and read back when ArrayAdapter passes in a recycled view.
        if (convertView == null) {
            viewHolder = new MyViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.opco_list_item, parent, false);
            // Recycles the view.
            viewHolder.statusNr = convertView.findViewById(R.id.tv_status_nr);
            viewHolder.opco = convertView.findViewById(R.id.tv_opco_name);
            viewHolder.status = convertView.findViewById(R.id.iv_opco_dot);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MyViewHolder) convertView.getTag();
        }

        // Populates the data into the template view using the data object.
        viewHolder.opco.setText(status.getOpcoName());
        // The value of getOpcoStatus is used as the color int for the dot's tint filter.
        viewHolder.status.setColorFilter(status.getOpcoStatus().intValue());
        viewHolder.statusNr.setText(status.getNrOfStatus());

        // Sets different color depending on which OPCO is in use.
        if (viewHolder.opco.getText().toString().equals(Utils.getDataSourceName(mContext))) {
            // The check reads back the text just set, so it compares the item's own name. Both
            // branches set a color, so a recycled row does not keep an earlier highlight.
            viewHolder.opco.setTextColor(Color.parseColor("#BED600"));
        } else {
            viewHolder.opco.setTextColor(Color.WHITE);
        }
        return convertView;
    }

    public static class MyViewHolder {
        private TextView opco;
        private TextView statusNr;
        private ImageView status;
    }

}

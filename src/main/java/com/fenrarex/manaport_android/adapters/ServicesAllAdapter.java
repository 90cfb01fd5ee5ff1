/*
 * Binds service rows into a RecyclerView and colors the whole row by its state code. Each row is a
 * map with state, service, status_detail and stale values. onCreateViewHolder stores the parent's
 * Context in a field, and setColors later needs it to load the row foreground drawables, so
 * binding relies on a holder having been created first. setColors resets every attribute it
 * changes before applying the state colors, because holders are reused across rows.
 */
package com.fenrarex.manaport_android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrarex.manaport_android.R;

import java.util.HashMap;
import java.util.List;

/**
 * A class for services all adapter.
 */

public class ServicesAllAdapter extends RecyclerView.Adapter<ServicesAllAdapter.MyViewHolder> {
    /**
     * Set from the parent in onCreateViewHolder and read only in setColors, where
     * ContextCompat.getDrawable uses it.
     */
    Context context;
    private List<HashMap<String, String>> servicesList;


    public ServicesAllAdapter(List<HashMap<String, String>> servicesList) {
        this.servicesList = servicesList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.services_all_list_row, parent, false);
        context = parent.getContext();
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.state.setText(servicesList.get(position).get("state"));
        holder.service.setText(servicesList.get(position).get("service"));
        holder.status_detail.setText(servicesList.get(position).get("status_detail"));
        setColors(holder, position);
    }

    @Override
    public int getItemCount() {
        return servicesList.size();
    }

    /**
     * A method for setting row colors.
     *
     * @param holder   Reference to Holder.
     * @param position List position.
     */
    void setColors(MyViewHolder holder, int position) {

        // Each bind re-enables the row and gives it the normal click foreground.
        // View.setForeground exists only from API 23 (M), hence the version check, and older
        // devices get no foreground here.
        holder.itemView.setEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.itemView.setForeground(ContextCompat.getDrawable(context, R.drawable.clicked_row));
        }

        // These defaults for a plain row are restored on every bind, so a previous row's bold,
        // larger heading style or stale gray text does not persist.
        holder.status_detail.setTypeface(null, Typeface.NORMAL);
        holder.status_detail.setTextSize(14);
        holder.service.setTextSize(14);
        holder.state.setTextColor(Color.DKGRAY);
        holder.service.setTextColor(Color.DKGRAY);
        holder.status_detail.setTextColor(Color.DKGRAY);
        // Chose the color for the row depending on the status.
        switch (servicesList.get(position).get("state")) {
            // A switch on a String calls equals on the state, so each map must hold a non-null
            // state. Codes other than those listed, for example "OK", fall to the white default.
            case "CRIT":
                holder.list.setBackgroundColor(Color.parseColor("#FF9999"));
                break;
            case "WARN":
                holder.list.setBackgroundColor(Color.parseColor("#FFFF72"));
                break;
            case "UNKN":
                holder.list.setBackgroundColor(Color.parseColor("#FFC862"));
                break;
            case "PEND":
                holder.list.setBackgroundColor(Color.parseColor("#c7c7c7"));
                break;
            // An empty state marks a heading row, shown with a bold status_detail at 18 on a
            // highlight background. When service is also non-empty, the row turns red instead,
            // with the service text at 18 and the detail text white.
            case "":
                holder.list.setBackgroundColor(Color.parseColor("#BED600"));
                holder.status_detail.setTypeface(null, Typeface.BOLD);
                holder.status_detail.setTextSize(18);

                // Change the color only if the service text is not empty.
                if (!servicesList.get(position).get("service").equals("")){
                    holder.service.setTextSize(18);
                    holder.service.setTextColor(Color.RED);
                    holder.status_detail.setTextColor(Color.WHITE);
                    holder.list.setBackgroundColor(Color.RED);
                }
                break;
            case "DOWN":
                // DOWN keeps a white row but also sets the state text to white.
                holder.list.setBackgroundColor(Color.WHITE);
                holder.state.setTextColor(Color.WHITE);
                break;
            default:
                holder.list.setBackgroundColor(Color.WHITE);
                break;
        }
        // Set color to grey-ish if a service is stale.
        if (servicesList.get(position).get("stale").equals("true")) {
            // Staleness is applied after the state colors, so it overrides them, and it needs a
            // "stale" value equal to exactly "true". From API 23 the stale foreground drawable
            // replaces the normal one and the text colors stay as they are. Below API 23 the three
            // text views are recolored instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.itemView.setForeground(ContextCompat.getDrawable(context, R.drawable.clicked_row_stale));
            } else {
                holder.state.setTextColor(Color.parseColor("#CC808080"));
                holder.service.setTextColor(Color.parseColor("#CC808080"));
                holder.status_detail.setTextColor(Color.parseColor("#CC808080"));
            }
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView state;
        public TextView host;
        public TextView service;
        public TextView status_detail;
        public RelativeLayout list;

        public MyViewHolder(View view) {
            super(view);
            state = view.findViewById(R.id.state);
            service = view.findViewById(R.id.service);
            status_detail = view.findViewById(R.id.status_detail);
            // list is the row container, and it takes the background chosen by the state.
            list = view.findViewById(R.id.list);
        }
    }
}

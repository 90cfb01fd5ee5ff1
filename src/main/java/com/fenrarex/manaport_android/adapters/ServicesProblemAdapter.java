/*
 * Shows a list of service problem records, each a map of strings, as RecyclerView rows.
 * onCreateViewHolder inflates a row and stores the parent's Context in a shared field.
 * onBindViewHolder copies the "state", "host", "service" and "status_detail" values into the row's
 * text views, then calls setColors, which uses that stored Context to load drawables. Each row's
 * styling depends on the "state" value and the "stale" flag of the same map.
 */
package com.fenrarex.manaport_android.adapters;

import android.content.Context;
import android.graphics.Color;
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

public class ServicesProblemAdapter extends RecyclerView.Adapter<ServicesProblemAdapter.MyViewHolder> {

    /**
     * The adapter keeps the list it was given and reads rows from it by index at bind time, so
     * changes to it appear only after the adapter is notified.
     */
    private List<HashMap<String, String>> servicesList;
    /**
     * Set on every onCreateViewHolder call. setColors needs it to load drawables, so it relies on
     * a holder being created before any bind, which is the order RecyclerView follows.
     */
    Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView state, host, service, status_detail;
        public RelativeLayout list;

        public MyViewHolder(View view) {
            super(view);
            state = view.findViewById(R.id.state);
            host = view.findViewById(R.id.host);
            service = view.findViewById(R.id.service);
            status_detail = view.findViewById(R.id.status_detail);
            list = view.findViewById(R.id.list);
        }
    }

    public ServicesProblemAdapter(List<HashMap<String, String>> servicesList) {
        this.servicesList = servicesList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.services_problem_list_row, parent, false);
        context = parent.getContext();
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.state.setText(servicesList.get(position).get("state"));
        holder.host.setText(servicesList.get(position).get("host"));
        holder.service.setText(servicesList.get(position).get("service"));
        holder.status_detail.setText(servicesList.get(position).get("status_detail"));

        setColors(holder, position);
    }

    @Override
    public int getItemCount() {
        return servicesList.size();
    }

    /**
     * The text colors and background are set again on every bind because row views are recycled;
     * without these resets a row would keep the colors of the record it showed before. Example: a
     * "WARN" row marked stale gets the WARN background. On Android M or newer, the stale
     * foreground replaces the click foreground; on older versions, its text switches to the stale
     * color instead.
     */
    void setColors(MyViewHolder holder, int position) {
        // Click effect
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) holder.itemView.setForeground(ContextCompat.getDrawable(context,R.drawable.clicked_row));

        // Default text colors
        holder.state.setTextColor(Color.DKGRAY);
        holder.service.setTextColor(Color.DKGRAY);
        holder.status_detail.setTextColor(Color.DKGRAY);
        holder.host.setTextColor(Color.DKGRAY);

        // Background colors
        switch (servicesList.get(position).get("state")) {
            case "CRIT":
                holder.list.setBackgroundColor(Color.parseColor("#FF9999"));
                break;
            case "UNKN":
                holder.list.setBackgroundColor(Color.parseColor("#FFC862"));
                break;
            case "WARN":
                holder.list.setBackgroundColor(Color.parseColor("#FFFF72"));
                break;
            // Any other state, including one of these words in different letter case, falls
            // through to the white background.
            default:
                holder.list.setBackgroundColor(Color.WHITE);
                break;

        }

        // On API M and newer this replaces the foreground set at the top. Below M, setForeground
        // is never called, so staleness shows only through the text color.
        if (servicesList.get(position).get("stale").equals("true")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.itemView.setForeground(ContextCompat.getDrawable(context, R.drawable.clicked_row_stale));
            } else {
                holder.state.setTextColor(Color.parseColor("#CC808080"));
                holder.service.setTextColor(Color.parseColor("#CC808080"));
                holder.status_detail.setTextColor(Color.parseColor("#CC808080"));
                holder.host.setTextColor(Color.parseColor("#CC808080"));
            }
        }
    }
}

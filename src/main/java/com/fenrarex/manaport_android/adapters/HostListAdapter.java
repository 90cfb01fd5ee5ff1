/*
 * Shows rows of title and amount strings, each with a colored bar chosen by the row's position,
 * and forwards taps to a listener. onBindViewHolder fills the text from each map and then calls
 * setColorBars. Each holder registers itself as its row's click handler and passes its adapter
 * position to the static ClickListener set by setOnItemClickListener.
 */
package com.fenrarex.manaport_android.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrarex.manaport_android.R;

import java.util.HashMap;
import java.util.List;

/**
 * A class for host list adapter.
 */

public class HostListAdapter extends RecyclerView.Adapter<HostListAdapter.MyViewHolder> {

    private List<HashMap<String, String>> hostsList;
    /**
     * The field is static, so one listener is shared by every instance of this adapter and the
     * last one set replaces any earlier one. It must be set before a row is tapped, because
     * onClick calls it without a null check.
     */
    private static ClickListener clickListener;


    public HostListAdapter(List<HashMap<String, String>> hostsList) {
        this.hostsList = hostsList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.server_info_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.title.setText(hostsList.get(position).get("title"));
        holder.amount.setText(hostsList.get(position).get("amount"));
        setColorBars(holder, position);
    }


    @Override
    public int getItemCount() {
        return hostsList.size();
    }

    void setColorBars(MyViewHolder myHolder, int position) {
        // Colors depend only on position and not on the row's content, so the list order fixes
        // each bar's color, with positions 4 to 6 sharing one color. From position 7 on no color
        // is set, and a reused holder keeps the bar color of the row it showed before.
        switch (position) {
            case 0:
                myHolder.colorBar.setBackgroundColor(Color.parseColor("#04b431"));
                break;
            case 1:
                myHolder.colorBar.setBackgroundColor(Color.RED);
                break;
            case 2:
                myHolder.colorBar.setBackgroundColor(Color.parseColor("#FF9900"));
                break;
            case 3:
                myHolder.colorBar.setBackgroundColor(Color.parseColor("#3b9eff"));
                break;
            case 4:
            case 5:
            case 6:
                myHolder.colorBar.setBackgroundColor(Color.parseColor("#E0E0E0"));
                break;
            default:
                break;
        }
    }


    // Click listener for items in list.
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView amount;
        private TextView colorBar;

        public MyViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            title = view.findViewById(R.id.title);
            amount = view.findViewById(R.id.amount);
            colorBar = view.findViewById(R.id.temp);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the data is
            // changing, and that value is passed on as it is.
            HostListAdapter.clickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public void setOnItemClickListener(HostListAdapter.ClickListener clickListener) {
        HostListAdapter.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }
}

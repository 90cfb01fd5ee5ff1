/*
 * Binds ServiceStatistics items into rows of title and amount, using the same row layout as the
 * host list, and colors each row's bar by its position. Taps on a row go through the holder's
 * onClick to a ClickListener, together with the tapped adapter position. setOnItemClickListener
 * stores that listener in a static field.
 */
package com.fenrarex.manaport_android.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrarex.manaport_android.R;
import com.fenrarex.manaport_android.ServiceStatistics;

import java.util.List;

public class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.MyViewHolder> {

    private List<ServiceStatistics> servicesList;
    /**
     * The field is static, so one listener is shared by every ServiceListAdapter instance, and
     * each call to setOnItemClickListener replaces the previous one.
     */
    private static ClickListener clickListener;


    public ServiceListAdapter(List<ServiceStatistics> servicesList) {
        this.servicesList = servicesList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.server_info_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ServiceStatistics service = servicesList.get(position);
        holder.title.setText(service.getTitle());
        holder.amount.setText(service.getAmount());
        setColorBars(holder, position);
    }


    @Override
    public int getItemCount() {
        return servicesList.size();
    }

    void setColorBars(MyViewHolder myHolder, int position) {
        // Positions 0 to 6 each get their own fixed color, whatever the service is. For position 7
        // or later no color is set, so a reused holder keeps the bar color it showed before.
        switch (position) {
            case 0:
                myHolder.colorBar.setBackgroundColor(Color.parseColor("#04b431"));
                break;
            case 1:
                myHolder.colorBar.setBackgroundColor(Color.parseColor("#3b9eff"));
                break;
            case 2:
                myHolder.colorBar.setBackgroundColor(Color.parseColor("#006dd8"));
                break;
            case 3:

                myHolder.colorBar.setBackgroundColor(Color.YELLOW);
                break;
            case 4:
                myHolder.colorBar.setBackgroundColor(Color.parseColor("#FF9900"));
                break;
            case 5:
                myHolder.colorBar.setBackgroundColor(Color.RED);
                break;
            case 6:
                myHolder.colorBar.setBackgroundColor(Color.parseColor("#E0E0E0"));
                break;
            default:
                break;
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView amount;
        public TextView colorBar;


        public MyViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            title = view.findViewById(R.id.title);
            amount = view.findViewById(R.id.amount);
            colorBar = view.findViewById(R.id.temp);

        }

        @Override
        public void onClick(View v) {
            // A listener must be set beforehand, because the call is not null-checked. The
            // position passed on may be RecyclerView.NO_POSITION (-1) while the list is updating.
            ServiceListAdapter.clickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public void setOnItemClickListener(ServiceListAdapter.ClickListener clickListener) {
        ServiceListAdapter.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }
}

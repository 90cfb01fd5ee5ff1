/*
 * Shows a list of items as RecyclerView rows with one line of text each, one row per element. The
 * list is untyped, so each element is displayed through its toString result. The row count is the
 * list's size at the moment RecyclerView asks for it.
 */
package com.fenrarex.manaport_android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrarex.manaport_android.R;

import java.util.List;

public class SpecialTemplatesAdapter extends RecyclerView.Adapter<SpecialTemplatesAdapter.MyViewHolder> {

    private List sTemplateList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView special_template;
        public RelativeLayout list;

        public MyViewHolder(View view) {
            super(view);
            special_template = view.findViewById(R.id.special_template);
            list = view.findViewById(R.id.list);
        }
    }

    public SpecialTemplatesAdapter(List sTemplateList) {
        this.sTemplateList = sTemplateList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.special_templates_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Any element type works here: a String shows as itself, and any other object shows as
        // whatever its toString returns.
        holder.special_template.setText(sTemplateList.get(position).toString());
    }

    @Override
    public int getItemCount() {
        return sTemplateList.size();
    }
}

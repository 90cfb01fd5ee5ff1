/*
 * Binds a list of string maps, one per row, into host-group rows of a RecyclerView, each showing a
 * state, a name and five counts (ok, warning, unknown, critical, pending). onBindViewHolder picks
 * one of three looks from the row's "state" value: a header row when it is "State", a group row
 * when it is empty, and an ordinary row otherwise. For an ordinary row the state cell is colored
 * by the state word, and setColorSet then styles the counts and the name. RecyclerView reuses
 * holders, so every branch sets each color, typeface and size it touches, which keeps one row's
 * look from leaking into another.
 */
package com.fenrarex.manaport_android.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrarex.manaport_android.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class for host groups adapter.
 */

public class HostGroupsAdapter extends RecyclerView.Adapter<HostGroupsAdapter.MyViewHolder> {


    /**
     * Rows are read from the caller's list as it stands, and getItemCount follows its size. Each
     * map needs the keys state, name, ok, warning, unknown, critical and pending.
     */
    private ArrayList<HashMap<String, String>> recycList;
    /**
     * Holds only the state of the row being bound, and is overwritten at the start of each
     * onBindViewHolder call.
     */
    private String tempState;

    public HostGroupsAdapter(ArrayList<HashMap<String, String>> hostGroupsList) {
        this.recycList = hostGroupsList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.host_groups_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Re-enables the row first, because a reused holder may come from a header or group row
        // that was disabled below.
        holder.itemView.setEnabled(true);
        int headerBlue = Color.parseColor("#4467A0");
        int darkBlue = Color.parseColor("#183F86");
        int green = Color.parseColor("#4CAF50");
        // The state string drives every styling choice below, and it must be present because
        // equals and length are called on it.
        tempState = recycList.get(position).get("state");
        holder.state.setText(tempState);
        holder.name.setText(recycList.get(position).get("name"));
        holder.ok.setText(recycList.get(position).get("ok"));
        holder.warning.setText(recycList.get(position).get("warning"));
        holder.unknown.setText(recycList.get(position).get("unknown"));
        holder.critical.setText(recycList.get(position).get("critical"));
        holder.pending.setText(recycList.get(position).get("pending"));
        // White state text is the default for every branch, and only the fallback branch for an
        // unrecognized state switches it to dark gray.
        holder.state.setTextColor(Color.WHITE);

        // If the header is accessed - click animations are disabled and string attributes are set
        // to fit the header's look.
        if (tempState.equals("State")) {
            // Header row, whose state is the literal "State": it is disabled so it shows no click
            // feedback. All cells sit on headerBlue with white text, and the name goes back to
            // plain 14 so that a reused group row's bold 16 does not carry over.
            holder.itemView.setEnabled(false);
            holder.myLinear.setBackgroundColor(headerBlue);
            holder.name.setTextColor(Color.WHITE);
            holder.ok.setTextColor(Color.WHITE);
            holder.warning.setTextColor(Color.WHITE);
            holder.unknown.setTextColor(Color.WHITE);
            holder.critical.setTextColor(Color.WHITE);
            holder.pending.setTextColor(Color.WHITE);
            holder.state.setBackgroundColor(headerBlue);
            holder.ok.setBackgroundColor(headerBlue);
            holder.warning.setBackgroundColor(headerBlue);
            holder.unknown.setBackgroundColor(headerBlue);
            holder.critical.setBackgroundColor(headerBlue);
            holder.pending.setBackgroundColor(headerBlue);
            holder.name.setTypeface(null, Typeface.NORMAL);
            holder.name.setTextSize(14);
        } else if (tempState.length() == 0) {
            // An empty state marks a group row, which is disabled like the header but drawn on
            // darkBlue with the name in bold at 16.
            holder.itemView.setEnabled(false);
            holder.myLinear.setBackgroundColor(darkBlue);
            holder.name.setTextColor(Color.WHITE);
            holder.ok.setTextColor(Color.WHITE);
            holder.warning.setTextColor(Color.WHITE);
            holder.unknown.setTextColor(Color.WHITE);
            holder.critical.setTextColor(Color.WHITE);
            holder.pending.setTextColor(Color.WHITE);
            holder.state.setBackgroundColor(darkBlue);
            holder.ok.setBackgroundColor(darkBlue);
            holder.warning.setBackgroundColor(darkBlue);
            holder.unknown.setBackgroundColor(darkBlue);
            holder.critical.setBackgroundColor(darkBlue);
            holder.pending.setBackgroundColor(darkBlue);
            holder.name.setTypeface(null, Typeface.BOLD);
            holder.name.setTextSize(16);
        } else {
            // Only the spellings listed are matched, for example "UP", "Up" and "up". A value such
            // as "uP" or " UP" falls through to the white default cell at the end.
            if (tempState.equals("UP") || tempState.equals("Up") || tempState.equals("up")) {
                holder.state.setBackgroundColor(green);
                setColorSet(holder, position);
            } else if (tempState.equals("DOWN") || tempState.equals("Down") || tempState.equals("down")) {
                holder.state.setBackgroundColor(Color.parseColor("#FF0000"));
                setColorSet(holder, position);
            } else if (tempState.equals("UNREACHABLE") || tempState.equals("Unreachable") || tempState.equals("unreachable")) {
                holder.state.setBackgroundColor(Color.parseColor("#FF9900"));
                setColorSet(holder, position);
            } else if (tempState.equals("IN DOWNTIME") || tempState.equals("In Downtime") || tempState.equals("In downtime") || tempState.equals("in downtime")) {
                holder.state.setBackgroundColor(Color.parseColor("#3b9eff"));
                setColorSet(holder, position);
            } else {
                // Any other state gets dark gray text on white, which undoes the white text set
                // before the branches.
                holder.state.setTextColor(Color.DKGRAY);
                holder.state.setBackgroundColor(Color.WHITE);
                setColorSet(holder, position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return recycList.size();
    }

    // This method sets colors and format to non-header items.
    public void setColorSet(MyViewHolder holder, int position) {
        // Resets the row to the plain look first. The count highlights below only add to this
        // base, so a reused holder keeps none of a previous row's highlights.
        holder.myLinear.setBackgroundColor(Color.WHITE);
        holder.name.setTextColor(Color.DKGRAY);
        holder.ok.setTextColor(Color.DKGRAY);
        holder.warning.setTextColor(Color.DKGRAY);
        holder.unknown.setTextColor(Color.DKGRAY);
        holder.critical.setTextColor(Color.DKGRAY);
        holder.pending.setTextColor(Color.DKGRAY);
        holder.ok.setBackgroundColor(Color.WHITE);
        holder.warning.setBackgroundColor(Color.WHITE);
        holder.unknown.setBackgroundColor(Color.WHITE);
        holder.critical.setBackgroundColor(Color.WHITE);
        holder.pending.setBackgroundColor(Color.WHITE);
        holder.name.setTypeface(null, Typeface.NORMAL);

        // Counts are parsed only when ok is non-empty and not the word "OK", so with ok "OK" or ""
        // every count cell stays plain. Past this check all five values must be integer strings,
        // since Integer.parseInt throws NumberFormatException otherwise. For example, ok "3",
        // warning "0" and critical "2" highlight the ok and critical cells and leave warning
        // white.
        if (!recycList.get(position).get("ok").equals("OK") && recycList.get(position).get("ok").length() > 0) {
            if (Integer.parseInt(recycList.get(position).get("ok")) > 0) {
                holder.ok.setTextColor(Color.WHITE);
                holder.ok.setBackgroundColor(Color.parseColor("#4CAF50"));
            }
            // Warning keeps its dark gray text on the yellow background, while the other
            // highlighted counts switch to white text.
            if (Integer.parseInt(recycList.get(position).get("warning")) > 0) {
                holder.warning.setBackgroundColor(Color.YELLOW);
            }
            if (Integer.parseInt(recycList.get(position).get("unknown")) > 0) {
                holder.unknown.setTextColor(Color.WHITE);
                holder.unknown.setBackgroundColor(Color.parseColor("#FF9900"));
            }
            if (Integer.parseInt(recycList.get(position).get("critical")) > 0) {
                holder.critical.setTextColor(Color.WHITE);
                holder.critical.setBackgroundColor(Color.parseColor("#FF0000"));
            }
            if (Integer.parseInt(recycList.get(position).get("pending")) > 0) {
                holder.pending.setTextColor(Color.WHITE);
                holder.pending.setBackgroundColor(Color.parseColor("#8c8c8c"));
            }
        }

        // Long host names get smaller font size.
        if (holder.name.length() < 22) {
            // length() counts the characters of the name text already set in onBindViewHolder.
            // Names under 22 characters get 14, names over 24 get 12, and names of 22 to 24 get
            // 13, so a 23-character name lands in the else branch at 13.
            holder.name.setTextSize(14);
        } else if (holder.name.length() > 24) {
            holder.name.setTextSize(12);
        } else {
            holder.name.setTextSize(13);
        }
    }

    /**
     * A class for my view holder.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each view is looked up once per inflated row in the constructor and then reused on every
         * bind.
         */
        private TextView state;
        private TextView name;
        private TextView ok;
        private TextView warning;
        private TextView unknown;
        private TextView critical;
        private TextView pending;
        private LinearLayout myLinear;


        public MyViewHolder(View view) {
            super(view);
            state = view.findViewById(R.id.state);
            name = view.findViewById(R.id.name);
            ok = view.findViewById(R.id.ok);
            warning = view.findViewById(R.id.warning);
            unknown = view.findViewById(R.id.unknown);
            critical = view.findViewById(R.id.critical);
            pending = view.findViewById(R.id.pending);
            // myLinear is the row container, found by the id hostList, and its background is what
            // the adapter recolors for the whole row.
            myLinear = view.findViewById(R.id.hostList);

        }
    }
}

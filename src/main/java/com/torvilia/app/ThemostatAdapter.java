/*
 * Lists thermostats for a ListView, counting and returning only those whose getConfirmed is true.
 * getView either shows online status and temperature or, in copy-schedule mode, marks the source
 * thermostat and the ones picked as targets. The copy mode reads the static
 * CopySchedule.serialNumber and CopySchedule.selectedThermostats, so those must be set before the
 * list is drawn.
 */
package com.torvilia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilia.app.fragment.CopySchedule;

import java.util.ArrayList;

import json.NHShared.Thermostat;

public class ThemostatAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The list is kept by reference, so clearData and any outside change to the list are seen by
     * the adapter.
     */
    private ArrayList<Thermostat> data;
    private LayoutInflater inflater = null;
    private boolean copyScheduleMode = false;

    public ThemostatAdapter(Activity a, boolean scheduleCopyMode, ArrayList<Thermostat> d) {
        activity = a;
        copyScheduleMode = scheduleCopyMode;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Unconfirmed entries are skipped, so the list length is the number of confirmed
        // thermostats.
        int counter = 0;
        for(Thermostat item : data) {
            if(item.getConfirmed()){
                counter++;
            }
        }
        return counter;
    }
    
    public void clearData(){
        data.clear();
    }

    @Override
    public Object getItem(int position) {
        // Maps position to the (position + 1)th confirmed entry: for [confirmed, unconfirmed,
        // confirmed], position 1 counts 1, 1, then 2 at the third entry and returns it.
        int counter = 0;
        for(Thermostat item : data) {
            if(item.getConfirmed()){
                counter++;
            }
            
            if(counter > position){
                return item;
            }
        }
        // Reached only when there are fewer than position + 1 confirmed entries, and then the raw
        // entry at that index is returned.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the filtered position, not anything stored on the thermostat.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_entry, null);
        }
        Thermostat item = (Thermostat) getItem(position);
        // The serial number is stored as the row tag, so code with only the row view can identify
        // the thermostat.
        vi.setTag(item.getSerialNumber());

        TextView rtvRoom = (TextView) vi.findViewById(R.id.list_entry_title);
        rtvRoom.setText(item.getRoom());

        ImageView ivOnline = (ImageView) vi.findViewById(R.id.list_entry_online);
        TextView rtvTemperature = (TextView) vi.findViewById(R.id.list_entry_temperature);

        if (copyScheduleMode) {
            vi.findViewById(R.id.list_entry_arrow).setVisibility(View.GONE);
            
            // The thermostat whose schedule is being copied is drawn gray and italic; all others
            // are drawn white and normal, which also resets recycled rows.
            if (item.getSerialNumber().equals(CopySchedule.serialNumber)) {
                rtvRoom.setTextColor(activity.getResources().getColor(R.color.nh_gray));
                rtvRoom.setTypeface(null, Typeface.ITALIC);
            } else{
                rtvRoom.setTextColor(activity.getResources().getColor(R.color.nh_white));
                rtvRoom.setTypeface(null, Typeface.NORMAL);
            }
            ImageView ivChecmark = (ImageView) vi.findViewById(R.id.list_entry_checkmark);

            ivOnline.setVisibility(View.INVISIBLE);
            rtvTemperature.setVisibility(View.INVISIBLE);

            // The checkmark reflects membership in the current selection, so after the selection
            // changes the list must be redrawn for the marks to update.
            if (CopySchedule.selectedThermostats.contains(item.getSerialNumber())) {
                ivChecmark.setVisibility(View.VISIBLE);
            } else {
                ivChecmark.setVisibility(View.INVISIBLE);
            }
        } else {
            ivOnline.setImageResource(item.getOnline() ? R.drawable.icon_online : R.drawable.icon_offline);
            // Temperature text comes from NHHelper.getTemperature with three fixed flags.
            rtvTemperature.setText(NHHelper.getTemperature(item.getTemperature(), true, false, true));
        }
        return vi;
    }
}

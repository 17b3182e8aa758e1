/*
 * Shows one ViewPager page per Schedule, each with a days headline, previous and next arrows, and
 * four time slots. The time slots are filled through NHHelper.setTime, and each page has its own
 * Callback, kept in internalCallbacks by page position. When that Callback fires, it notifies the
 * caller's callback and then fills the page's four slots again. Page state is not saved or
 * restored, so pages are rebuilt from the data list.
 */
package com.torvilia.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import json.NHShared.Thermostat;

public class ScheduleAdapter extends PagerAdapter {
    private Context mCtx;
    private ArrayList<Schedule> data;
    /**
     * Static, so every instance shares one inflater, and each constructor replaces it with one
     * from its own context.
     */
    private static LayoutInflater inflater = null;
    private Thermostat mThermostat;
    private Callback callback;
    /**
     * Maps page position to that page's refresh callback; entries are added in instantiateItem and
     * never removed.
     */
    private SparseArray<Callback> internalCallbacks = new SparseArray<Callback>();

    /**
     * The context must be an Activity, because the arrow listeners cast it to find the pager.
     */
    public ScheduleAdapter(Context ctx, Thermostat thermostat, ArrayList<Schedule> sched, Callback returnCallback) {
        mCtx = ctx;
        data = sched;
        mThermostat = thermostat;
        inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        callback = returnCallback;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object instantiateItem(View collection, final int position) {
        final View v = inflater.inflate(R.layout.schedule_details, null);
        final Schedule schedule = data.get(position);
        
        TextView rtvHeadline = (TextView) v.findViewById(R.id.schedule_details_days);
        rtvHeadline.setText(schedule.getDays(mCtx));
        
        // Arrows are hidden at the ends: with 3 schedules, page 0 hides prev and page 2 hides
        // next, and with a single schedule both are hidden.
        v.findViewById(R.id.schedule_details_prev).setVisibility(position != 0 ? View.VISIBLE : View.INVISIBLE);
        v.findViewById(R.id.schedule_details_next).setVisibility(position != (data.size() - 1) ? View.VISIBLE : View.INVISIBLE);
        v.findViewById(R.id.schedule_details_prev).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((ViewPager)((Activity)mCtx).findViewById(R.id.program_pager)).setCurrentItem(position -1, true);
            }
        });
        v.findViewById(R.id.schedule_details_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((ViewPager)((Activity)mCtx).findViewById(R.id.program_pager)).setCurrentItem(position + 1, true);
            }
        });
        
        // Registered before the setTime calls below, because they read this entry back through
        // internalCallbacks.get(position); append replaces any older entry for the same position,
        // so a rebuilt page uses its newest callback.
        internalCallbacks.append(position, new Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // call callback
                callback.handleMessage(null);
                
                // update callback for new values
                NHHelper.setTime(mThermostat, schedule, 0, v.findViewById(R.id.schedule_details_wake), internalCallbacks.get(position));
                NHHelper.setTime(mThermostat, schedule, 1, v.findViewById(R.id.schedule_details_leave), internalCallbacks.get(position));
                NHHelper.setTime(mThermostat, schedule, 2, v.findViewById(R.id.schedule_details_return), internalCallbacks.get(position));
                NHHelper.setTime(mThermostat, schedule, 3, v.findViewById(R.id.schedule_details_sleep), internalCallbacks.get(position));
                // Returning false reports the message as not handled by this callback.
                return false;
            }
        });
        
        // First fill of the four slots when the page is created.
        NHHelper.setTime(mThermostat, schedule, 0, v.findViewById(R.id.schedule_details_wake), internalCallbacks.get(position));
        NHHelper.setTime(mThermostat, schedule, 1, v.findViewById(R.id.schedule_details_leave), internalCallbacks.get(position));
        NHHelper.setTime(mThermostat, schedule, 2, v.findViewById(R.id.schedule_details_return), internalCallbacks.get(position));
        NHHelper.setTime(mThermostat, schedule, 3, v.findViewById(R.id.schedule_details_sleep), internalCallbacks.get(position));

        ((ViewPager) collection).addView(v, 0);
        return v;
    }

    @Override
    public void destroyItem(View collection, int position, Object object) {
        ((ViewPager) collection).removeView((View) object);
    }

    @Override
    public void finishUpdate(View collection) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page View itself as the key object, so an identity check is
        // enough.
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Null means the pager keeps no adapter state across configuration changes.
        return null;
    }

    @Override
    public void startUpdate(View collection) {
    }
}

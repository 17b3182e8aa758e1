/*
 * Edits the clock time of a schedule event in 15-minute steps and keeps it inside an allowed
 * interval that may cross midnight. Initiate parses the "HH:MM-HH:MM" interval and the "HH:MM"
 * start time from the arguments, then wires the hour and minute steppers, the AM/PM toggle, OK and
 * Cancel. Each step and each AM/PM flip is checked with isValidTime, and a move that would leave
 * the interval is undone. mHours and mMinutes hold the edited 24-hour time. updateTime() redraws
 * them, and OK writes them as "HH:MM:00" to the event given by SetEvent.
 */
package com.torvilia.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvilia.app.Config;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.R;
import com.torvilia.app.activity.Splash;

import json.NHShared.Thermostat;

public class ProgramTime extends NHFragment {
    /**
     * Start and end of the allowed interval, parsed once in Initiate and read by isValidTime.
     */
    int mHoursFrom;
    int mMinutesFrom;
    int mHoursTo;
    int mMinutesTo;
    /**
     * Edited time in 24-hour form; the display converts it to 12-hour form when needed.
     */
    int mMinutes;
    int mHours;
    Thermostat mThermostat;
    json.NHShared.Events event;
    TextView mRtvHours;
    TextView mRtvMinutes;
    FrameLayout mFlAmpm;
    TextView mAm;
    TextView mPm;
    /**
     * Used to wrap minute-of-day values across midnight in both directions.
     */
    final int minutesInDay = 1440;
    @Override
    protected int getLayout() {
        return R.layout.fragment_change_time;
    }

    public void Initiate() {
        if (Splash.thermostatParser == null) {
            return;
        }
        setupTopbar(R.string.change_time, true);
        Bundle bundle = getArguments();
        String days = bundle.getString("days", "");
        int scheduleType = bundle.getInt("scheduleType", -1);
        String time = bundle.getString("time", "");
        // The default interval covers the whole day in quarter hours.
        String interval = bundle.getString("interval", "00:00-23:45");
        //00:00-23:45
        mHoursFrom = Integer.parseInt(interval.substring(0,2));
        // Parsing depends on fixed character positions. Characters 0-1 and 3-4 are the start and
        // 6-7 and 9-10 are the end, so "22:00-06:00" gives 22, 0, 6, 0.
        mMinutesFrom = Integer.parseInt(interval.substring(3,5));
        mHoursTo = Integer.parseInt(interval.substring(6,8));
        mMinutesTo = Integer.parseInt(interval.substring(9,11));
        String schedule = NHHelper.getScheduleText(getActivity(), scheduleType);
        TextView rtvDays = (TextView) getView().findViewById(R.id.change_time_days);
        rtvDays.setText(days);
        TextView rtvEvent = (TextView) getView().findViewById(R.id.change_time_event);
        rtvEvent.setText(schedule + getString(R.string.change_time_time));
        mRtvHours = (TextView) getView().findViewById(R.id.change_time_hours);
        mRtvMinutes = (TextView) getView().findViewById(R.id.change_time_minutes);

        mFlAmpm = (FrameLayout) getView().findViewById(R.id.change_time_ampm);
        mFlAmpm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flip adds 12 before noon and subtracts 12 from noon on. If the result falls
                // outside the interval, the next line reverses it. With 06:00-18:00, 08:30 becomes
                // 20:30, which is rejected, so the time goes back to 08:30.
                mHours += (mHours < 12)?12:-12;
                if (!isValidTime(mHours*60+mMinutes)) {
                    mHours += (mHours >= 12)?-12:12;
                }
                updateTime();
            }
        });

        mAm = (TextView) getView().findViewById(R.id.change_time_am);
        mPm = (TextView) getView().findViewById(R.id.change_time_pm);

        // The start time is read at fixed positions and is not checked against the interval.
        mHours = Integer.parseInt(time.substring(0,2));

        mMinutes = Integer.parseInt(time.substring(3,5));
        // This call has to come after the AM/PM views and both labels are looked up, because
        // updateTime() writes to all of them.
        updateTime();
        // An hour press becomes four quarter-hour steps in updateTime(boolean, boolean). A minute
        // press is one step.
        NHHelper.setContinuousTouchUpDown(getView().findViewById(R.id.change_time_hours_up_down),
                R.id.change_time_hours_up,
                R.id.change_time_hours_down,
                new NHHelper.UpDownCallback() {
                    @Override
                    public void action(boolean isUp) {
                        updateTime(true, isUp);
                    }
                });
        NHHelper.setContinuousTouchUpDown(getView().findViewById(R.id.change_time_minutes_up_down),
                R.id.change_time_minutes_up,
                R.id.change_time_minutes_down,
                new NHHelper.UpDownCallback() {
                    @Override
                    public void action(boolean isUp) {
                        updateTime(false, isUp);
                    }
                });

        FrameLayout flChangeTimeCancel = (FrameLayout) getView().findViewById(R.id.change_time_cancel);
        flChangeTimeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        FrameLayout flChangeTimeOk = (FrameLayout) getView().findViewById(R.id.change_time_ok);
        flChangeTimeOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event != null) {
                    // Both parts are zero-padded, so 7:05 is stored as "07:05:00". Nothing is
                    // written when no event has been set.
                    event.setClock(((mHours < 10)?("0"+mHours):mHours)+":"+((mMinutes < 10)?("0"+mMinutes):mMinutes)+":00");
                }
                getActivity().onBackPressed();
            }
        });

        if (Config.isTablet)
        {
            LinearLayout llChangeTimeButtons = (LinearLayout) getView().findViewById(R.id.change_time_buttons);
            llChangeTimeButtons.getLayoutParams().width = Config.bottomWidth;
        }
    }


    /**
     * Tests a minute-of-day against the interval, with both ends included. If the end is before
     * the start, the interval is treated as crossing midnight, e.g. 22:00-06:00 accepts 23:30 and
     * 05:00.
     */
    private boolean isValidTime(int totalMinutes) {
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        // When both ends are in the same hour and the end minute is not before the start minute,
        // only that hour's span passes. A reversed span such as 10:45-10:15 falls through to the
        // midnight-crossing branch and accepts everything except 10:16-10:44.
        if (mHoursTo == mHoursFrom && mMinutesTo >= mMinutesFrom) {
            return hours == mHoursFrom && minutes >= mMinutesFrom && minutes <= mMinutesTo;
        }
        if (mHoursTo > mHoursFrom) {
            return (hours > mHoursFrom && hours < mHoursTo)
                    || (hours == mHoursFrom && minutes >=mMinutesFrom)
                    || (hours == mHoursTo && minutes <=mMinutesTo);
        } else {
            // Crossing midnight: the hours after the start and before the end pass, and the two
            // boundary hours are checked by their minutes.
            return hours > mHoursFrom || hours < mHoursTo
                    || (hours == mHoursFrom && minutes >=mMinutesFrom)
                    || (hours == mHoursTo && minutes <=mMinutesTo);
        }
    }

    public void SetEvent(json.NHShared.Events e){
        this.event = e;
    }

    public void Update(String serial) {

    }

    /**
     * In 12-hour mode, hours 12-23 show PM, with 12 shown as "12" and 13 as "01". Hours 0-11 show
     * AM, with midnight shown as "00".
     */
    private void updateTime() {
        Log.d(Config.LOG_TAG, "Time: "+mHours+":"+mMinutes);
        String hh;
        String mm = ""+mMinutes;
        if (!Config.is24HourFormat) {
            mFlAmpm.setVisibility(View.VISIBLE);
            if (mHours > 11) {

                hh = (mHours == 12)?"12":""+(mHours-12);
                mAm.setVisibility(View.GONE);
                mPm.setVisibility(View.VISIBLE);
            } else {
                mAm.setVisibility(View.VISIBLE);
                mPm.setVisibility(View.GONE);
                hh = (mHours == 0)?"0":""+(mHours);
            }
        } else {
            mFlAmpm.setVisibility(View.GONE);
            hh = ""+mHours;
        }
        // Pads single digits so labels keep two characters, e.g. 5 becomes "05".
        if (hh.length() == 1) {
            hh = "0" + hh;
        }
        if (mm.length() == 1) {
            mm = "0" + mm;
        }
        mRtvHours.setText(hh);
        mRtvMinutes.setText(mm);



    }

    /**
     * Works on minute-of-day and wraps below 0 or at 1440. An hour press takes up to four
     * 15-minute steps and stops at the last step inside the interval. With 06:00-18:00, hour-up
     * from 17:30 passes 17:45 and 18:00, then 18:15 fails, so the result is 18:00. With the
     * default full-day interval, 23:30 goes up to 00:30. Steps keep any offset from the quarter
     * hour, so 08:10 becomes 08:25.
     */
    private void updateTime(boolean isHours, boolean isUp) {

        int time = (mHours * 60 + mMinutes); // in minutes
        for (int i = 0; i < ((isHours)?4:1); i++)
        {
            time += (isUp)?15:-15;
            if (time < 0) {
                time += minutesInDay;
            }

            else if (time >= minutesInDay) {
                time -= minutesInDay;
            }
            if (!isValidTime(time)) {

                // The step is undone and wrapped again, which restores the last valid value before
                // the loop stops.
                time -= (isUp)?15:-15;
                if (time < 0) {
                    time += minutesInDay;
                } else if (time >= minutesInDay) {
                    time -= minutesInDay;
                }

                break;
            }


        }
        // Splits the minute-of-day back into the shared fields before redrawing.
        mMinutes = time % 60;
        mHours = time / 60;
        updateTime();
    }
}

/*
 * Edits the target temperature of one schedule event. Initiate reads the days, schedule type,
 * starting temperature and the max and min bounds from the fragment arguments, then fills the
 * labels and wires the controls. Up and down presses change mTemperature through updateTemp. OK
 * writes the value to the event passed in by SetEvent and goes back; Cancel goes back without
 * writing anything.
 */
package com.torvilia.app.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvilia.app.Config;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.R;
import com.torvilia.app.activity.Splash;

public class ProgramTemperature extends NHFragment {
    /**
     * Value being edited. It starts from the "temperature" argument, or -1 when that is absent,
     * and updateTemp changes it.
     */
    int mTemperature;
    /**
     * Upper and lower limits used by updateTemp; each is -1 when its argument is missing.
     */
    int mMax;
    int mMin;
    json.NHShared.Thermostat mThermostat;
    json.NHShared.Events event;
    @Override
    protected int getLayout() {
        return R.layout.fragment_change_temperature;
    }

    public void Initiate() {
        // Without a thermostat parser no labels or listeners are set up.
        if (Splash.thermostatParser == null) {
            return;
        }
        setupTopbar(R.string.change_temperature, true);
        Bundle bundle = getArguments();
        String days = bundle.getString("days", "");
        int scheduleType = bundle.getInt("scheduleType", -1);
        mTemperature = bundle.getInt("temperature", -1);

        mMax = bundle.getInt("max", -1);
        mMin = bundle.getInt("min", -1);
        String schedule = NHHelper.getScheduleText(getActivity(), scheduleType);
        TextView rtvDays = (TextView) getView().findViewById(R.id.change_temperature_days);
        rtvDays.setText(days);
        TextView rtvEvent = (TextView) getView().findViewById(R.id.change_temperature_event);
        // The event label is the schedule's name followed by a fixed suffix string.
        rtvEvent.setText(schedule + getString(R.string.change_temperature_temperature));
        TextView rtvTemperature = (TextView) getView().findViewById(R.id.change_temperature_temperature);
        rtvTemperature.setText(NHHelper.getTemperature(mTemperature, true, false, true));
        // The up and down controls in this container both call updateTemp, and isUp gives the
        // direction.
        NHHelper.setContinuousTouchUpDown(getView().findViewById(R.id.change_temperature_up_down),
                R.id.change_temperature_up,
                R.id.change_temperature_down,
                new NHHelper.UpDownCallback() {
                    @Override
                    public void action(boolean isUp) {
                        updateTemp(isUp);
                    }
                });
        FrameLayout flChangeTemperatureCancel = (FrameLayout) getView().findViewById(R.id.change_temperature_cancel);
        flChangeTemperatureCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        FrameLayout flChangeTemperatureOk = (FrameLayout) getView().findViewById(R.id.change_temperature_ok);
        flChangeTemperatureOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this handler changes the event; leaving through Cancel or back keeps the
                // event's old temperature.
                event.setTempFloor(mTemperature);
                getActivity().onBackPressed();
            }
        });

        // On tablets the button row is sized to the shared Config.bottomWidth.
        if (Config.isTablet)
        {
            LinearLayout llChangeTemperatureButtons = (LinearLayout) getView().findViewById(R.id.change_temperature_buttons);
            llChangeTemperatureButtons.getLayoutParams().width = Config.bottomWidth;
        }
    }

    /**
     * The step size depends on the current scale setting. A value is clamped only against the
     * bound it is moving toward, so a start value outside the range moves one step back toward it.
     * With max 30 and a step of 2, 29 goes to 31 and is then set to 30.
     */
    private void updateTemp(boolean isUp) {
        if (Config.SCALE == Config.Scale.CELSIUS) {
            mTemperature += (isUp)?Config.CELCIUSADD:-Config.CELCIUSADD;
        } else {
            mTemperature += (isUp)?Config.FARENHEITADD:-Config.FARENHEITADD;
        }
        if (mTemperature >= mMax && isUp) {
            mTemperature = mMax;
        }
        if (mTemperature <= mMin && !isUp) {
            mTemperature = mMin;
        }
        // Redraws the label after each step so it shows the clamped value.
        TextView rtvTemperature =  (TextView) getView().findViewById(R.id.change_temperature_temperature);
        rtvTemperature.setText(NHHelper.getTemperature(mTemperature, true, false, true));
    }

    /**
     * Supplies the event object that the OK handler writes mTemperature to.
     */
    public void SetEvent(json.NHShared.Events e){
        this.event = e;
    }

    public void Update(String serial) {

    }
}

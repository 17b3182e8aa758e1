/*
 * Shows one thermostat's reading and setpoint and lets the user change them, keeping a local
 * ThermostatSettings copy that is sent through NHNotification. Initiate finds the thermostat from
 * the serialNumber argument, builds the local copy in initThermostatSettings and wires the
 * up/down, resume, hold, energy-use and settings controls. Update redraws the screen from
 * mThermostat and thermoSetting, and for a server push it re-syncs the copy. changingTemp is set
 * by AddTemp and cleared by Upload, and while it is set a re-sync cannot overwrite an edit still
 * in progress.
 */
package com.torvilia.app.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torvilia.app.Config;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.NHNotification;
import com.torvilia.app.R;
import com.torvilia.app.activity.Splash;

import velrolor.helpers.Helpers;
import velrolor.views.ContinuousTouchEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import json.NHShared.Events;

public class Thermostat extends NHFragment {

	@Override
	protected int getLayout() {
		return R.layout.fragment_thermostat;
	}

	json.NHShared.Thermostat mThermostat;
	json.NHShared.ThermostatSettings thermoSetting;
	ContinuousTouchEvent upDownEvent;
	/**
	 * Integer.MIN_VALUE means no unsent local edit. Any other value marks a setpoint change from
	 * AddTemp, and during it initThermostatSettings keeps thermoSetting instead of rebuilding it
	 * from mThermostat.
	 */
	int changingTemp = Integer.MIN_VALUE;
	/**
	 * These static hand-off values are used once by initThermostatSettings. A value of -1 for
	 * holdMode or temperature means nothing is pending, and both are reset after use.
	 */
	public static int holdMode = -1;
	public static String holdPoint;
	public static int temperature = -1;
	/**
	 * Stops the upload-failed dialog in Update from stacking. It is cleared only when that
	 * dialog's OK button is pressed.
	 */
	boolean showAlert= false;
	@Override
	public void Initiate() 
	{

		// Without the parser loaded, no thermostat is looked up and no listeners are wired.
		if (Splash.thermostatParser == null)
			return;

		String serialNumber = getArguments().getString("serialNumber", "");
		mThermostat = NHHelper.findThermostatFromSerialNumber(serialNumber);
		setupTopbar(mThermostat.getRoom(), true);
		initThermostatSettings();
		// Config.lastThermostatUpdate holds the JSON of the last settings seen. The first visit
		// only records it. On a later visit, a different JSON is recorded and uploaded, for
		// example after pending hold values were applied in initThermostatSettings.
		if (Config.lastThermostatUpdate == null)
			Config.lastThermostatUpdate = thermoSetting.toJson();
		else if (!Config.lastThermostatUpdate.equals(thermoSetting.toJson()))
		{
			Config.lastThermostatUpdate = thermoSetting.toJson();
			Upload();
		}

		// Up Down button events
		upDownEvent = new ContinuousTouchEvent(1000, 200, true) {
			// The value is +1 while the finger is over the upper half of the control, -1 over the
			// lower half and 0 after release.
			int position = 0;

			@Override
			public void onUp(View view) {
				position = 0;
				((ImageView) view.findViewById(R.id.thermostat_up))
						.setImageResource(R.drawable.btn_up_inactive);
				((ImageView) view.findViewById(R.id.thermostat_down))
						.setImageResource(R.drawable.btn_down_inactive);
			}

			@Override
			public void onDown(View view) {
				// Runs the same step as a repeat, so the first touch already acts. If onMove has
				// not yet set position, AddTemp gets 0, which leaves the setpoint unchanged but
				// still switches to a timed hold.
				onAction(view);
			}

			@Override
			public void onAction(View view) {
				
			
				// While the control is pressed, each call steps the setpoint and redraws. A call
				// while not pressed uploads the setpoint that has built up.
				if (isPressed())
				{
					AddTemp(position);
					UpdateCurrentFragment(null);
						
				}			
				else
					Upload();
				
				
			}


			@Override
			public void onMove(View view, float x, float y) {
				
				// For example, on a 200 px tall control, y=50 gives +1 (up) and y=150 gives -1
				// (down).
				int newPos = (y < view.getHeight() / 2) ? 1 : -1;
				
				// The arrow images are redrawn only when the finger crosses into the other half.
				if (newPos != position) {
					position = newPos;
					((ImageView) view.findViewById(R.id.thermostat_up))
							.setImageResource((position > 0) ? R.drawable.btn_up_active
									: R.drawable.btn_up_inactive);
					((ImageView) view.findViewById(R.id.thermostat_down))
							.setImageResource((position < 0) ? R.drawable.btn_down_active
									: R.drawable.btn_down_inactive);
				}
			}
		};
		getView().findViewById(R.id.thermostat_up_down).setOnTouchListener(
				upDownEvent);

		// Resume event
		getView().findViewById(R.id.fragment_thermostat_resume)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancels the up/down repeat first. Mode 1 then follows the schedule, the
						// setpoint is taken from the current schedule event, and the screen is
						// redrawn before the upload.
						upDownEvent.CancelAction();
						thermoSetting.setScheduleMode(1);
						setTempFromSchedule();
						Update(null);
						Upload();
						
					}
				});

		// Hold event
		getView().findViewById(R.id.fragment_thermostat_hold)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle args = new Bundle();
						args.putString("serialNumber",mThermostat.getSerialNumber());
						Hold fragment = new Hold();
						// Stores the current setpoint in the static field, so the next
						// initThermostatSettings call applies it to thermoSetting again.
						temperature = thermoSetting.getSetPointTemp();
						fragment.setArguments(args);
						switchToFragment(fragment);						

					}
				});
		
		// Energy use event
				getView().findViewById(R.id.fragment_thermostat_energy_use)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Bundle args = new Bundle();
								args.putString("serialNumber",mThermostat.getSerialNumber());
								ThermostatEnergyUse fragment = new ThermostatEnergyUse();
								fragment.setArguments(args);
								switchToFragment(fragment);						

							}
						});

				// Settings event
				getView().findViewById(R.id.fragment_thermostat_settings).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Bundle args = new Bundle();
								args.putString("serialNumber",mThermostat.getSerialNumber());
								ThermostatSettings fragment = new ThermostatSettings();
								fragment.setArguments(args);
								switchToFragment(fragment);						

							}
						});

	}

	private void initThermostatSettings(){
		// The copy is rebuilt from the thermostat's state only when no local edit is pending.
		// Schedules are refreshed in both cases.
		if (changingTemp == Integer.MIN_VALUE) {
			thermoSetting = new json.NHShared.ThermostatSettings();
			thermoSetting.setHoldSetPointDateTime(mThermostat
					.getHoldSetPointDateTime());
			thermoSetting.setScheduleMode(mThermostat.getScheduleMode());
			thermoSetting.setOperatingMode(mThermostat.getOperatingMode());
			thermoSetting.setSetPointTemp(mThermostat.getSetPointTemp());
		}
		thermoSetting.setSchedules(mThermostat.getSchedules());
		
		// Pending hold values override the thermostat's own. Each one is cleared here so it
		// applies only once.
		if (holdMode != -1)
		{
			thermoSetting.setHoldSetPointDateTime(holdPoint);
			thermoSetting.setScheduleMode(holdMode);
			holdMode = -1;
			holdPoint = null;
		}
		if (temperature != -1)
		{
			thermoSetting.setSetPointTemp(temperature);
			temperature =-1;
		}

	}
	@SuppressLint("SimpleDateFormat")
	@Override
	public void Update(String serial) {
		// A null serial is a local redraw request. A matching serial means fresh thermostat data,
		// so mThermostat is looked up again.
		if(mThermostat.getSerialNumber().equals(serial)|| serial == null)
		{
			mThermostat = NHHelper.findThermostatFromSerialNumber(mThermostat
					.getSerialNumber());
			
			// The thermostat is no longer known, so the screen is left.
			if (mThermostat == null) {
				getActivity().onBackPressed();
				return;
			}
			// TimeZone.setDefault changes the JVM-wide default, so the SimpleDateFormat below and
			// any other date code in the process use the thermostat's offset. An ID that Java
			// cannot parse falls back to GMT.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT" + mThermostat.getTZOffset()));
			// The failure dialog takes precedence over re-syncing. Only a push with a serial and
			// no failure rebuilds thermoSetting, so a local redraw never discards an edit.
			if (NHNotification.uploadError && !showAlert)
			{
				showAlert = true;
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle(getString(R.string.update_failed_title));
				alertDialog.setMessage(String.format(getString(R.string.update_failed_msg), mThermostat.getRoom()));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showAlert = false;

							}
						});
				alertDialog.show();
			}else{
				if (serial != null)
					initThermostatSettings();					
			}
		}


		if (Config.SCALE == Config.Scale.CELSIUS) {
			String temp = NHHelper.getTemperature(
					mThermostat.getTemperature(), true, false, true);
			// Splits the Celsius text at its decimal separator so the fraction gets its own view.
			// For example, "21,5" gives "21" and ",5".
			int comma = temp.indexOf(',');
			if (comma == -1)
				comma = temp.indexOf('.');

			Helpers.setText(getView(), R.id.thermostat_temperature1, temp
					.substring(0, comma));
			Helpers.setText(getView(), R.id.thermostat_temperature2, temp
					.substring(comma));
		} else {
			String temp = NHHelper.getTemperature(
					mThermostat.getTemperature(), true, false, false);
			Helpers.setText(getView(), R.id.thermostat_temperature1, temp);
			getView().findViewById(R.id.thermostat_temperature2).setVisibility(
					View.GONE);
		}

		Helpers.setText(getView(), R.id.thermostat_set_to,
				R.string.thermostat_set_to, NHHelper.getTemperature(
						thermoSetting.getSetPointTemp(), true, true, true));

		// Resume and hold are hidden while the thermostat already follows the schedule or is in
		// operating mode 2.
		if (thermoSetting.getScheduleMode() == 1 ||
				thermoSetting.getOperatingMode() == 2){
			getView().findViewById(R.id.fragment_thermostat_resume).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.fragment_thermostat_hold).setVisibility(View.INVISIBLE);
		}else{
			getView().findViewById(R.id.fragment_thermostat_resume).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.fragment_thermostat_hold).setVisibility(View.VISIBLE);
		}
			
		
		getView().findViewById(R.id.thermostat_heating).setVisibility(
				(mThermostat.getHeating()) ? View.VISIBLE : View.INVISIBLE);
		((ImageView) getView().findViewById(R.id.thermostat_online))
				.setImageResource((mThermostat.getOnline()) ? R.drawable.icon_online
						: R.drawable.icon_offline);

		Helpers.setText(getView(), R.id.thermostat_online_text,
				(mThermostat.getOnline()) ? R.string.thermostat_online
						: R.string.thermostat_offline);
		
		// Mode 1 follows the schedule, mode 2 holds until a time and mode 3 holds indefinitely.
		// Any other value leaves the label unchanged.
		switch (thermoSetting.getScheduleMode()) {
		case 1:
			Helpers.setText(getView(), R.id.thermostat_until,
					R.string.thermostat_auto);
			Helpers.setText(getView(), R.id.thermostat_set_to,
					R.string.thermostat_set_to, NHHelper.getTemperature(
							thermoSetting.getSetPointTemp(), true, true, true));
			break;
		case 2:
			// The hold end time is formatted in the default time zone set above from the
			// thermostat's offset.
			String time = new SimpleDateFormat("HH:mm:00").format(NHHelper
					.getDateForHold(thermoSetting.getHoldSetPointDateTime(),
							true));
			Helpers.setText(getView(), R.id.thermostat_until,
					R.string.thermostat_until, NHHelper.getTime(time));
			break;
		case 3:
			Helpers.setText(getView(), R.id.thermostat_until,
					R.string.thermostat_indef);
			break;
		}
		
		// Operating mode 2 overrides whatever label the schedule mode set.
		if (thermoSetting.getOperatingMode() == 2)
			Helpers.setText(getView(), R.id.thermostat_until,
					R.string.thermostat_manual);
		
		// On tablets, both button rows and the details block are sized to Config.bottomWidth.
		if (Config.isTablet)
		{	
			
		LinearLayout ll =(LinearLayout)getView().findViewById(R.id.thermostat_buttons_row1);
		ll.getLayoutParams().width = Config.bottomWidth;

        ll =(LinearLayout)getView().findViewById(R.id.thermostat_buttons_row2);
        ll.getLayoutParams().width = Config.bottomWidth;
        
        RelativeLayout tl =(RelativeLayout)getView().findViewById(R.id.thermostat_details_layout);
        tl.getLayoutParams().width = Config.bottomWidth;
		}
	}
	
	private void setTempFromSchedule() {
		// If no event is found, the setpoint stays as it is.
		Events e = NHHelper.getCurrentEvent(mThermostat, thermoSetting.getSchedules(), mThermostat.getTZOffset(), false, false);
		if (e != null)
			thermoSetting.setSetPointTemp(e.getTempFloor());
	}

	private void AddTemp(int add) {
		// Steps by CELCIUSADD or FARENHEITADD per unit of add, so add=-1 lowers the setpoint by
		// one step. The result is then clamped to the thermostat's min and max.
		thermoSetting.setSetPointTemp(thermoSetting.getSetPointTemp() + (Config.SCALE == Config.Scale.CELSIUS ? Config.CELCIUSADD : Config.FARENHEITADD) * add);
		
		if (thermoSetting.getSetPointTemp() <= mThermostat.getMinTemp())
			thermoSetting.setSetPointTemp(mThermostat.getMinTemp());
		if (thermoSetting.getSetPointTemp() >= mThermostat.getMaxTemp())
			thermoSetting.setSetPointTemp(mThermostat.getMaxTemp());
		
		// A manual change becomes a timed hold (mode 2).
		thermoSetting.setScheduleMode(2);
		
		// Hold until the start of the next schedule event
		Calendar c = NHHelper.getThermostatCalendar(mThermostat);
		Events e = NHHelper.getCurrentEvent(mThermostat, thermoSetting.getSchedules(), mThermostat.getTZOffset(), false, true);
		// The event clock is read as two hour digits, one separator and two minute digits. For
		// example, "06:30" gives hour 6 and minute 30.
		int hour = Integer.parseInt(e.getClock().substring(0, 2));
		int minutes = Integer.parseInt(e.getClock().substring(3, 5));
		
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.HOUR_OF_DAY, hour);
		// If that time has already passed today, it moves to tomorrow. At 22:00, an event at 06:30
		// gives 06:30 the next day.
		if (c.before(NHHelper.getThermostatCalendar(mThermostat)))
			c.add(Calendar.HOUR_OF_DAY, 24);
		
		
		thermoSetting.setHoldSetPointDateTime(NHHelper.getDateStringForHold(c.getTime()));
		
		// Marks an edit in progress, so a server push cannot overwrite it before Upload runs.
		changingTemp = thermoSetting.getSetPointTemp();
	}

	private void Upload()
	{	
		// Clearing changingTemp before uploading, or when the edit is reverted offline, lets the
		// next server update refresh thermoSetting.
		changingTemp = Integer.MIN_VALUE;
		// When offline, the user is told and thermoSetting is copied back from mThermostat. The
		// edit is dropped rather than kept for a later upload.
		if (NHHelper.isOnline(getActivity())){
			NHNotification.Upload(thermoSetting, mThermostat.getSerialNumber());
		}
		else{
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.no_internet_title));
			alertDialog.setMessage(getString(R.string.no_internet_msg));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
			alertDialog.show();
			
			// Revert the settings to the thermostat's current values
			
			thermoSetting.setHoldSetPointDateTime(mThermostat
					.getHoldSetPointDateTime());
			thermoSetting.setScheduleMode(mThermostat.getScheduleMode());
			thermoSetting.setOperatingMode(mThermostat.getOperatingMode());
			thermoSetting.setSchedules(mThermostat.getSchedules());
			thermoSetting.setSetPointTemp(mThermostat.getSetPointTemp());
		}
	}

}

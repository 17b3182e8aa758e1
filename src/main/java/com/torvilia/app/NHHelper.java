/*
 * Static helpers for a thermostat app: they build and convert weekly heating schedules, bind
 * schedule event rows to views and open editing fragments, format temperatures and clock times,
 * keep the thermostat group tree held by Splash.thermostatParser up to date, and fetch and cache
 * energy-usage data. Schedules exist in two shapes, a list of Schedule objects that each cover a
 * set of day indices and a seven-slot per-day Schedules list, and scheduleTransTo and
 * scheduleTransFrom convert between them. Energy usage is cached in static maps keyed by serial
 * plus view, and the fetching list keeps requests for the same key from overlapping.
 * getCurrentEvent uses getThermostatCalendar and intervalForEvent to find the running event in the
 * thermostat's own time zone.
 */
package com.torvilia.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilia.app.activity.Splash;
import com.torvilia.app.fragment.ProgramTemperature;
import com.torvilia.app.fragment.ProgramTime;

import velrolor.datafetch.IDAsyncDataFetcherContent;
import velrolor.datafetch.IDDataController;
import velrolor.datafetch.IDDataSource;
import velrolor.helpers.Helpers;
import velrolor.views.ContinuousTouchEvent;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import json.DataFetcher;
import json.NHEnergyUsageGet.EnergyUsage;
import json.NHEnergyUsageGet.NHEnergyUsageGetParser;
import json.NHEnergyUsageGet.Usage;
import json.NHShared.Events;
import json.NHShared.Schedules;
import json.NHShared.Thermostat;
import json.NHThermostatsGet.Groups;

public class NHHelper {
  static final String FORMAT_CLOCK = "HH:mm";
  static final String FORMAT_CLOCK_AMPM = "h:mm a";
  static final String FORMAT_TIME = "yyyy-MM-dd'T'HH:mm:ss";
  /**
   * Same as FORMAT_TIME plus a Z offset, which SimpleDateFormat reads only in the "+hhmm" form, so
   * getDateForHold drops the colon first.
   */
  static final String FORMAT_TIME_LOCAL = "yyyy-MM-dd'T'HH:mm:ssZ";
  /**
   * Prefix for TimeZone ids; getThermostatCalendar appends the thermostat's offset to it.
   */
  static final String GMT = "GMT";
  public static Context mContext;
  /**
   * Created lazily by getDataController and then shared by every energy-usage fetch.
   */
  private static IDDataController dataController;
  /**
   * Energy-usage cache keyed by serial concatenated with view name; GetEnergyUse clears all of it
   * when the calendar day changes.
   */
  public static HashMap<String,ArrayList<EnergyUsage>> energyuse = new HashMap<String,ArrayList<EnergyUsage>>();
  /**
   * Keys (serial plus view) whose data reported Monday as the first day of the week; entries are
   * only ever added.
   */
  private static ArrayList<String> energyusemonday = new ArrayList<String>();
  /**
   * Date of the last cache reset as "yyyy-MM-dd"; it is also the date sent with each usage fetch,
   * or its first four characters for the year view.
   */
  public static String day = "";
  /**
   * GetEnergyUse sets this to the current hour since the epoch plus one after loading day data and
   * refetches the day view once the hour count passes it.
   */
  public static long currentHour = System.currentTimeMillis();
  /**
   * Keys with a request in flight; a key listed here is not fetched again until its Complete
   * handler removes it.
   */
  public static ArrayList<String> fetching = new ArrayList<String>();
  
  /**
   * Returns one shared controller whose callbacks all do nothing and which reports no newest
   * version for any source.
   */
  public static IDDataController getDataController()
  {
	  if (dataController == null)
		  dataController = new IDDataController()
	  	  {
	  		  public void OnDataLoadFail() {}
	          public void OnDataLoadSuccesfull(IDAsyncDataFetcherContent Content) {}
	          public void OnDataLoadSuccesfull(String ViewTag) {}
	          public void OnDataLoadProgressUpdate(int Progress, String viewTag) {}
	          public String getNewestVersionForDataSource(IDDataSource src) { return null; }
	  	  };
	  return dataController;
  }
  
  /**
   * Builds the four default events in the order wake, leave, return, sleep (types 0 to 3).
   * Temperatures are hundredths of a degree Celsius: in Celsius with half degrees, getTemperature
   * shows 2777 as 28.0 (27.77 has remainder 0.27 modulo 0.5, so it rounds up) and 2333 as 23.5.
   */
  public static Schedule getDefaultSchedule(int id) { 
		ArrayList<Events> events = new ArrayList<Events>();
		
		Events event1 = new Events();
		event1.setScheduleType(0);
		event1.setClock("06:00:00Z");
		event1.setTempFloor(2777);
		event1.setActive(true);
		events.add(event1);
		
		Events event2 = new Events();
		event2.setScheduleType(1);
		event2.setClock("09:00:00Z");
		event2.setTempFloor(2333);
		event2.setActive(true);
		events.add(event2);

		Events event3 = new Events();
		event3.setScheduleType(2);
		event3.setClock("17:00:00Z");
		event3.setTempFloor(2777);
		event3.setActive(true);
		events.add(event3);
		
		Events event4 = new Events();
		event4.setScheduleType(3);
		event4.setClock("23:00:00Z");
		event4.setTempFloor(2333);
		event4.setActive(true);
		events.add(event4);
		
	  return new Schedule(id, events);		
  }
  
  /**
   * Expands each schedule into a per-day entry for every day index it holds, with the schedule id
   * as group number and fresh copies of its events so later edits to one day do not touch the
   * others. The result always has seven entries, one per index 0 to 6; an uncovered day stays
   * null, a day claimed twice keeps the later schedule, and a day outside 0 to 6 throws.
   */
  public static ArrayList<Schedules> scheduleTransTo(ArrayList<Schedule> schedules) {
	  Schedules[] arr = new Schedules[7];
	  for (Schedule sched : schedules) {
		  for (Integer i : sched.getDays()) {
			  arr[i] = new Schedules();
			  arr[i].setWeekDayGrpNo(sched.getId());
			  ArrayList<Events> dayEvents = new ArrayList<Events>(4);
			  for (Events ev : sched.getEvents()) {
				  			Events eventCopy = new Events();
				  			eventCopy.setActive(ev.getActive());
				  			eventCopy.setClock(ev.getClock());
				  			eventCopy.setScheduleType(ev.getScheduleType());
				  			eventCopy.setTempFloor(ev.getTempFloor());
				            dayEvents.add(eventCopy);
			  }
			  arr[i].setEvents(dayEvents);
		  }
	  }
	  ArrayList<Schedules> retarr = new ArrayList<Schedules>();
	  for (Schedules sch : arr) {
		  retarr.add(sch);
	  }
	  return retarr;
  }
  
  /**
   * Groups consecutive per-day entries by group number; because day is incremented in both
   * branches, day-1 is always the position of sch in the input. Example: group numbers
   * 1,1,1,1,1,2,2 give schedule 1 with days 0 to 4 and schedule 2 with days 5 and 6. Each new
   * schedule takes the events list of the first day in its group, and a null entry throws.
   */
  public static ArrayList<Schedule> scheduleTransFrom(ArrayList<Schedules> arr) {
	  ArrayList<Schedule> retarr = new ArrayList<Schedule>();
	  int day = 0;
	  for (Schedules sch : arr) {
		  boolean exists = false;
		  for (Schedule existing : retarr) {
			  if (existing.getId()==sch.getWeekDayGrpNo()) {
				  day++;
				  existing.AddDay(day-1);
				  exists = true;
				  break;
			  }
		  }
		  if (!exists) {
			  Schedule newSchedule = new Schedule(sch.getWeekDayGrpNo(), sch.getEvents());
			  retarr.add(newSchedule);
			  day++;
			  newSchedule.AddDay(day-1);
		  }
	  }
	  
	  // Sorted by ascending id so the order does not depend on which day each group first appears
	  // on.
	  Collections.sort(retarr, new Comparator<Schedule>() {
		  public int compare(Schedule s1, Schedule s2) {
			    return s1.getId()-s2.getId();
		  }		  
	  });
	  return retarr;
  }
  
  /**
   * Any index outside 0 to 3 falls back to the wake label.
   */
  public static int getEventStringRes(int eventIndex) {
	  switch (eventIndex) {
	  	case 0:
	  		return R.string.program_wake;
	  	case 1:
	  		return R.string.program_leave;
	  	case 2:
	  		return R.string.program_return;
	  	case 3:
	  		return R.string.program_sleep;
	  }
	  return R.string.program_wake;
  }
  
  /**
   * Binds one event row and captures the schedule's own event object, so the fragments (through
   * SetEvent) and the on/off switch change that event in place. Taps on time or temperature are
   * ignored while the event is inactive. The temperature editor receives raw hundredths and the
   * thermostat limits, or 0 and 0 when no thermostat is given.
   */
  public static void setTime(final Thermostat thermostat, final Schedule schedule, final int eventIndex,
		    View schedule_details_item, final Handler.Callback callback/* Used to notify parent */) {
		  final Events event = schedule.getEvents().get(eventIndex);
		  TextView tvTime = (TextView)schedule_details_item.findViewById(R.id.schedule_details_item_time);
		  TextView tvTemperature = (TextView)schedule_details_item.findViewById(R.id.schedule_details_item_temperature);
		  TextView tvText = (TextView)schedule_details_item.findViewById(R.id.schedule_details_item_text);
		  TextView	tvOnOffSwitch = (TextView)schedule_details_item.findViewById(R.id.schedule_details_item_switch);
		  
		  Helpers.setTextOnView(tvText, getEventStringRes(eventIndex));
		  tvTime.setText(getTime(event.getClock()));
		  tvTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (event.getActive()) {
					Bundle bundle = new Bundle();
					bundle.putString("days", schedule.getDays(v.getContext()));
					bundle.putInt("scheduleType", event.getScheduleType());
					bundle.putString("time", event.getClock());
					bundle.putString("interval", NHHelper.intervalForEvent(eventIndex));
	
					ProgramTime fragment = new ProgramTime();
					fragment.SetEvent(event);
					fragment.setArguments(bundle);
					NHFragment.switchToFragment(fragment);	
					}
				}
			});
		  tvTemperature.setText(getTemperature(event.getTempFloor(), true, false, true));
		  tvTemperature.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (event.getActive()) {
					Bundle bundle = new Bundle();
					bundle.putString("days", schedule.getDays(v.getContext()));
					bundle.putInt("scheduleType", event.getScheduleType());
					bundle.putInt("temperature", event.getTempFloor());
					if (thermostat!=null) {
						bundle.putInt("max", thermostat.getMaxTemp());
						bundle.putInt("min", thermostat.getMinTemp());
					} else {
						bundle.putInt("max", 0);
						bundle.putInt("min", 0);
					}
	
					ProgramTemperature fragment = new ProgramTemperature();
					fragment.SetEvent(event);
					fragment.setArguments(bundle);
					NHFragment.switchToFragment(fragment);	
					}
				}
			});
		  
		  // The first (wake) event cannot be switched off: its switch is hidden and the event is
		  // forced active before the styling below reads its state.
		  tvOnOffSwitch.setVisibility(eventIndex==0?View.INVISIBLE:View.VISIBLE);
		  if (eventIndex==0)
			  event.setActive(true);
		  final Context ctx = tvText.getContext();

		  if (event.getActive()) {
			  // On
			  tvText.setTextColor(ctx.getResources().getColor(R.color.nh_white));
			  tvTime.setBackgroundResource(R.drawable.btn_dark_gray);
			  tvTime.setTextColor(ctx.getResources().getColor(R.color.nh_white));
			  tvTemperature.setBackgroundResource(R.drawable.btn_dark_gray);
			  tvTemperature.setTextColor(ctx.getResources().getColor(R.color.nh_white));
			  tvOnOffSwitch.setText(ctx.getText(R.string.btn_on));
			  tvOnOffSwitch.setBackgroundResource(R.drawable.btn_on);
		  } else {
			  // Off
			  tvText.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
			  tvTime.setBackgroundResource(R.drawable.btn_dark_gray_off);
			  tvTime.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
			  tvTemperature.setBackgroundResource(R.drawable.btn_dark_gray_off);
			  tvTemperature.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
			  tvOnOffSwitch.setText(ctx.getText(R.string.btn_off));
			  tvOnOffSwitch.setBackgroundResource(R.drawable.btn_off);
		  }
		  // Each tap restyles the row to the opposite state, flips the event's active flag and
		  // then tells the parent through the callback with a null message.
		  tvOnOffSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Context ctx = tvText.getContext();
					if (event.getActive()) {
						// Switch off
						tvText.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
						tvTime.setBackgroundResource(R.drawable.btn_dark_gray_off);
						tvTime.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
						tvTemperature.setBackgroundResource(R.drawable.btn_dark_gray_off);
						tvTemperature.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
						tvOnOffSwitch.setText(ctx.getText(R.string.btn_off));
						tvOnOffSwitch.setBackgroundResource(R.drawable.btn_off);
						event.setActive(!event.getActive());
					} else {
						// Switch on
						tvText.setTextColor(ctx.getResources().getColor(R.color.nh_white));
						tvTime.setBackgroundResource(R.drawable.btn_dark_gray);
						tvTime.setTextColor(ctx.getResources().getColor(R.color.nh_white));
						tvTemperature.setBackgroundResource(R.drawable.btn_dark_gray);
						tvTemperature.setTextColor(ctx.getResources().getColor(R.color.nh_white));
						tvOnOffSwitch.setText(ctx.getText(R.string.btn_on));
						tvOnOffSwitch.setBackgroundResource(R.drawable.btn_on);
						event.setActive(!event.getActive());
					}

					if (callback!=null)
						callback.handleMessage(null);
					
				}
			});
	  }
  
	  /**
	   * Returns true as soon as one confirmed thermostat is found; an empty group gives false.
	   */
	  public static boolean groupHasThermostats(Groups gr) {
		  boolean ok = false;
		  for (Thermostat th : gr.getThermostats()) {
			  if (th.getConfirmed()) {
				  ok = true;
				  break;
			  }
		  }
		  return ok;	
	  }
	  
	  /**
	   * Allowed time window as "HH:mm-HH:mm" for each event index. For return and sleep the end
	   * hour is below the start hour, which means the window wraps past midnight; getCurrentEvent
	   * and clockDifference rely on the start hours 1 and 4 to tell whether a clock belongs to the
	   * next day. Any other index gets "00:00-23:45".
	   */
	  static public String intervalForEvent(int event) {
		  switch (event) {
		  case 0:
			  return "00:00-23:00";
		  case 1:
			  return "00:30-23:30";
		  case 2:
			  return "01:00-00:00";
		  case 3:
			  return "04:00-03:00";
		  }
		  return "00:00-23:45";
	  }	
	  
		/**
		 * Compares the touch's raw screen Y with the vertical centre of each view in screen
		 * coordinates; it returns true only when view's centre is strictly nearer, so a tie gives
		 * false.
		 */
		public static boolean triggerCorrectView(View view, View view2, MotionEvent event) {
			int[] location1 = new int[2];
			view.getLocationOnScreen(location1);		
			int[] location2 = new int[2];
			view2.getLocationOnScreen(location2);
						
			int v1py = location1[1] + view.getHeight() / 2;
			int v2py = location2[1] + view2.getHeight() / 2;
			return (Math.abs(event.getRawY() - v1py) < Math.abs(event.getRawY() - v2py));	
		}	
	  
		/**
		 * Row binder for per-day Schedules. Unlike the view-based overload, it shows the scale
		 * suffix, sets no event on the fragments and has no parent callback. The temperature
		 * editor receives whole degrees in the display scale, parsed from getTemperature; for
		 * example 2150 in Celsius gives "22", because %.0f rounds 21.5 half up.
		 */
		public static void setTime(Context ctx, FragmentManager fragmentManager, final Thermostat thermostat, final Schedules schedule, final int eventIndex,
			    TextView tvText, TextView tvTime,
			    TextView tvTemperature, TextView tvOnOffSwitch) {
			  final Events event = schedule.getEvents().get(eventIndex);
			  tvTime.setText(getTime(event.getClock()));
			  tvTime.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (event.getActive()) {
						Bundle bundle = new Bundle();
						bundle.putInt("scheduleType", event.getScheduleType());
						bundle.putString("time", event.getClock());
		
						ProgramTime fragment = new ProgramTime();
						fragment.setArguments(bundle);
						NHFragment.switchToFragment(fragment);	
						}
					}
				});
				tvTemperature.setText(getTemperature(event.getTempFloor(), true, true, false));
				tvTemperature.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (event.getActive()) {
						Bundle bundle = new Bundle();
						bundle.putInt("scheduleType", event.getScheduleType());
						bundle.putInt("temperature", Integer.parseInt(getTemperature(event.getTempFloor(),false,false,false)));
						if (thermostat!=null) {
							bundle.putInt("max", Integer.parseInt(getTemperature(thermostat.getMaxTemp(),false,false,false)));
							bundle.putInt("min", Integer.parseInt(getTemperature(thermostat.getMinTemp(),false,false,false)));
						} else {
							bundle.putInt("max", 0);
							bundle.putInt("min", 0);
						}
		
						ProgramTemperature fragment = new ProgramTemperature();
						fragment.setArguments(bundle);
						NHFragment.switchToFragment(fragment);	
						}
					}
				});
				  
				  if (event.getActive())
				  {
					  // On
					  tvText.setTextColor(ctx.getResources().getColor(R.color.nh_white));
					  tvTime.setBackgroundResource(R.drawable.btn_dark_gray);
					  tvTime.setTextColor(ctx.getResources().getColor(R.color.nh_white));
					  tvTemperature.setBackgroundResource(R.drawable.btn_dark_gray);
					  tvTemperature.setTextColor(ctx.getResources().getColor(R.color.nh_white));
					  tvOnOffSwitch.setText(ctx.getText(R.string.btn_on));
					  tvOnOffSwitch.setBackgroundResource(R.drawable.btn_on);
				  }
				  else
				  {
					  // Off
					  tvText.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
					  tvTime.setBackgroundResource(R.drawable.btn_dark_gray_off);
					  tvTime.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
					  tvTemperature.setBackgroundResource(R.drawable.btn_dark_gray_off);
					  tvTemperature.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
					  tvOnOffSwitch.setText(ctx.getText(R.string.btn_off));
					  tvOnOffSwitch.setBackgroundResource(R.drawable.btn_off);
				  }
				  // Flips the event's active flag and restyles the row to the new state; nothing
				  // outside the row is notified.
				  tvOnOffSwitch.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (event.getActive()) {
								// Switch off
								tvText.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
								tvTime.setBackgroundResource(R.drawable.btn_dark_gray_off);
								tvTime.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
								tvTemperature.setBackgroundResource(R.drawable.btn_dark_gray_off);
								tvTemperature.setTextColor(ctx.getResources().getColor(R.color.nh_gray));
								tvOnOffSwitch.setText(ctx.getText(R.string.btn_off));
								tvOnOffSwitch.setBackgroundResource(R.drawable.btn_off);
								event.setActive(!event.getActive());
							} else {
								// Switch on
								tvText.setTextColor(ctx.getResources().getColor(R.color.nh_white));
								tvTime.setBackgroundResource(R.drawable.btn_dark_gray);
								tvTime.setTextColor(ctx.getResources().getColor(R.color.nh_white));
								tvTemperature.setBackgroundResource(R.drawable.btn_dark_gray);
								tvTemperature.setTextColor(ctx.getResources().getColor(R.color.nh_white));
								tvOnOffSwitch.setText(ctx.getText(R.string.btn_on));
								tvOnOffSwitch.setBackgroundResource(R.drawable.btn_on);
								event.setActive(!event.getActive());
							}
						}
					});
		  }
		  
		/**
		 * Takes hundredths of a degree Celsius and converts them to the configured scale. Only
		 * Celsius with halfDegrees rounds to a half degree and keeps one decimal, and every other
		 * case shows a whole number. Formatting uses the default locale, so the decimal separator
		 * may be a comma.
		 */
		public static String getTemperature(float temperature100,boolean showDegrees,boolean appendScale,boolean halfDegrees) {
			float tempdegree = CelFarCalc(temperature100/100f, true, Config.SCALE == Config.Scale.CELSIUS);
			String res;
			// Example: 21.30 has remainder 0.30 modulo 0.5, which is at least 0.25, so it becomes
			// 21.0 + 0.5 = 21.5; 21.20 has remainder 0.20 and becomes 21.0.
			if (Config.SCALE == Config.Scale.CELSIUS && halfDegrees) {
				// round to the nearest half degree
				if (tempdegree%0.5f>=0.25f)
					tempdegree = (tempdegree-tempdegree%0.5f)+0.5f;
				else
					tempdegree = (tempdegree-tempdegree%0.5f);
				res = String.format(Locale.getDefault(), "%.1f", tempdegree);
			} else
				res = String.format(Locale.getDefault(), "%.0f", tempdegree);
			// showDegrees adds a bare degree sign, or " °C" / " °F" when appendScale is also set.
			if (showDegrees) {
				if (appendScale) {
					res+=(Config.SCALE == Config.Scale.CELSIUS) ? " °C" : " °F";
				} else {
					res+="°";
				}
			}
			return res;
		}	

		/**
		 * Returns the value unchanged when both scales are the same; for example 20 °C gives
		 * 20*9/5+32 = 68 °F.
		 */
		private static float CelFarCalc(float value,boolean fromCelsius,boolean toCelsius) { 
			if (fromCelsius!=toCelsius) {
				if ((fromCelsius))
					return (((value*9f)/5f)+32f);
				else
					return (((value-32f)/9f)*5f);	
			}
			return value;
		}
		
		/**
		 * Searches every group in order and returns the first thermostat whose serial matches, or
		 * null.
		 */
		public static Thermostat findThermostatFromSerialNumber(String serialNumber)
		{
			
		    for (Groups group : Splash.thermostatParser.getNHThermostatsGet().getGroups())
			      for (Thermostat thermostat : group.getThermostats())
			        if (thermostat.getSerialNumber().equals(serialNumber))
			        	return thermostat;
			
			return null;
		}
		
	/**
	 * Setting a missing group name to "" lets it match groups whose names are treated the same way
	 * below. A thermostat already in its group is replaced in place; otherwise the helper has
	 * removed any old entry and the thermostat is appended to the matching group, or to a new
	 * group added at the end.
	 */
	public static void updateThermostat(Thermostat thermo)
	{
		if (!Helpers.isSet(thermo.getGroupName()))
	      thermo.setGroupName("");

	    if (UpdateThermostatAndThermostatIsInSameGroup(thermo))
	      return;
	    
	    for (Groups group : Splash.thermostatParser.getNHThermostatsGet().getGroups())
	    {
    	  
	      String groupName = (Helpers.isSet(group.getGroupName())) ? group.getGroupName() : "";

	      if (groupName.equals(thermo.getGroupName()))
	      {
	        group.getThermostats().add(thermo);
	        return;
	      }
	    }
	    
	    Groups g = new Groups();
	    g.setGroupName(thermo.getGroupName());
	    g.setThermostats(new ArrayList<Thermostat>());
	    g.getThermostats().add(thermo);
	    Splash.thermostatParser.getNHThermostatsGet().getGroups().add(g);
	}

	/**
	 * Looks for the entry with the same serial. If its group name matches, the new object replaces
	 * it at the same index so order is kept, and the method returns true. If the group differs,
	 * the old entry is removed and the method returns false so the caller adds the thermostat
	 * again. It also returns false when no entry is found. Returning right after each change ends
	 * the for-each over the list that was changed.
	 */
	private static boolean UpdateThermostatAndThermostatIsInSameGroup(Thermostat thermo)
	{
		for (Groups group : Splash.thermostatParser.getNHThermostatsGet().getGroups())
	    {
			String groupName = Helpers.isSet(group.getGroupName()) ? group.getGroupName() : "";

			int i = 0;
			for (Thermostat thermostat : group.getThermostats())
			{
				if (thermostat.getSerialNumber().equals(thermo.getSerialNumber()))
				{
					if (thermo.getGroupName().equals(groupName))
					{
						group.getThermostats().remove(i);
						group.getThermostats().add(i, thermo);
						return true;
					}

					group.getThermostats().remove(thermostat);
					return false;		
				}

				i++;
			}
		}

	    return false;    
	}	
	
	  /**
	   * Removes only the first entry with a matching serial and returns at once, which ends the
	   * for-each after the list changes; the group remains even when it becomes empty.
	   */
	  public static void removeThermostat(Thermostat thermo)
	  {
	    for (Groups group : Splash.thermostatParser.getNHThermostatsGet().getGroups())
	    {	    	
	      for (Thermostat thermostat : group.getThermostats())
	      {
	        if (thermostat.getSerialNumber().equals(thermo.getSerialNumber()))
	        {
	          group.getThermostats().remove(thermostat);
	          return;
	        }
	      }
	    }
	  }	
	  
	  /**
	   * Parses in GMT. With an offset the input is expected as the date and time (characters 0 to
	   * 18), then "+hh" at 19 to 21, a colon at 22 and the minutes after it; the colon is cut out
	   * so the Z pattern reads "+hhmm". Without an offset only the first 19 characters are used.
	   * It returns null when parsing fails and throws when the string is too short.
	   */
	  @SuppressLint("SimpleDateFormat")
	  public static Date getDateForHold(String date, boolean hasTimeOffset)
	  {
	    SimpleDateFormat sdf = new SimpleDateFormat((hasTimeOffset) ? NHHelper.FORMAT_TIME_LOCAL : NHHelper.FORMAT_TIME);
	    sdf.setTimeZone(TimeZone.getTimeZone(NHHelper.GMT));
	    String dateString = "";

	    if (hasTimeOffset)
	    {
	      dateString  = date.substring(0, 22);
	      dateString += date.substring(23);
	    }
	    else
	      dateString = date.substring(0, 19);

	    Date dateValue = null;

	    try
	    {
	      dateValue = sdf.parse(dateString);
	    }
	    catch (ParseException e)
	    {
	      e.printStackTrace();
	    }

	    return dateValue;
	  }	  

	  /**
	   * Formats in GMT and appends "+00:00", which is the form getDateForHold accepts with
	   * hasTimeOffset set.
	   */
	  @SuppressLint("SimpleDateFormat")
	  public static String getDateStringForHold(Date date)
	  {
	    SimpleDateFormat sdf = new SimpleDateFormat(NHHelper.FORMAT_TIME);
	    sdf.setTimeZone(TimeZone.getTimeZone(NHHelper.GMT));

	    String ret = sdf.format(date);

	    ret += "+00:00";

	    return ret;
	  }	
	  
	  /**
	   * Adding 0.5 before truncating rounds positive results to the nearest pixel; for example 3
	   * dip at density 1.5 gives 4.5 + 0.5, which is 5.
	   */
	  public static int convertDipToPixels(Context cnt, int dip)
	  {
	    final float scale = cnt.getResources().getDisplayMetrics().density;

	    return (int)((dip * scale) + 0.5f);
	  }	  
	  
	  /**
	   * Parses the leading "HH:mm" (SimpleDateFormat.parse ignores trailing text such as ":00Z")
	   * and reformats it: "17:00:00Z" becomes "17:00" in 24-hour mode and "5:00 PM" in 12-hour
	   * mode, using the default locale's markers. On a parse failure the input is returned
	   * unchanged.
	   */
	  public static String getTime(String time)
	  {
	           SimpleDateFormat fm1;
	           SimpleDateFormat fm2;
	           if (Config.is24HourFormat)
	           {
	             fm1 = new SimpleDateFormat(FORMAT_CLOCK);
	             fm2 = new SimpleDateFormat(FORMAT_CLOCK);
	           }
	           else
	           {
	             fm1 = new SimpleDateFormat(FORMAT_CLOCK_AMPM);
	             fm2 = new SimpleDateFormat(FORMAT_CLOCK);
	           }

	           try
	           {
	            Date d = fm2.parse(time);
	            time = fm1.format(d);
	           }
	           catch (ParseException ex)
	           {
	            ex.printStackTrace();
	           }

	           return time;
		  }
	  
	  
	  /**
	   * An unknown type gives an empty string rather than a fallback label.
	   */
	  public static String getScheduleText(FragmentActivity act, int scheduleType)
	  {
	    switch (scheduleType)
	    {
	      case 0: return act.getString(R.string.event_wake);
	      case 1: return act.getString(R.string.event_leave);
	      case 2: return act.getString(R.string.event_return);
	      case 3: return act.getString(R.string.event_sleep);
	      default: return "";
	    }
	  }	  
	  
	  /**
	   * Returns the owning group's name as stored, or "" when no thermostat has this serial.
	   */
	  public static String getGroupNameFromSerialNumber(String serialNumber)
	  {
	    for (Groups group : Splash.thermostatParser.getNHThermostatsGet().getGroups())
	    {
	      for (Thermostat thermostat : group.getThermostats())
	      {
	        if (thermostat.getSerialNumber().equals(serialNumber))
	          return group.getGroupName();
	      }
	    }

	    return "";
	  }	  
	  
	  public static void setMondayFirstDay(String serial,String view) {
		  if (!energyusemonday.contains(serial+view))
			  energyusemonday.add(serial+view);
	  }
	  
	  public static boolean isMondayFirstDay(String serial, String view) {
		  return energyusemonday.contains(serial+view);
	  }
	  
	  /**
	   * The order matters: the current data is updated before history for the requested number of
	   * days is added, and both use the same callback.
	   */
	  public static void getUsage(String serial, String view, int days,EnergyUsageData.EnergyUsageCallback callback) {
		  EnergyUsageData usage = EnergyUsageData.getData(serial, view);
		  usage.updateIfNeeded(callback);
		  usage.addHistoryIfNeeded(callback, days);
	  }
	  
	  @SuppressLint("SimpleDateFormat")
	public static ArrayList<EnergyUsage> GetEnergyUse(final String serial, final String view, boolean reset,FragmentActivity activity) {
		// A new calendar day empties the whole cache, so every key is loaded again.
		if (!(new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equals(day))) {
		  day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		  energyuse.clear();
	  }
	  if (!fetching.contains(serial+view))
	  if (reset || !energyuse.containsKey(serial+view) || (view.equals(Config.DAY) && ((System.currentTimeMillis()/3600000) > currentHour))) {
		  // Demo mode reads the asset named after the view synchronously and stores its periods in
		  // reverse order, with no slot padding.
		  if (Config.demoMode) {
			  AssetManager am = activity.getAssets();
			  InputStream is = null;
			  try {
			  is = am.open(view+".json"); 
			  } catch (IOException e) {
				  e.printStackTrace();
			  }
			  NHEnergyUsageGetParser parser = new NHEnergyUsageGetParser();
			  parser.Parse(is);
			  ArrayList<EnergyUsage> usage = new ArrayList<EnergyUsage>();
			  for (int e = parser.getNHEnergyUsageGet().getEnergyUsage().size()-1;e>=0;e--)
				  usage.add(parser.getNHEnergyUsageGet().getEnergyUsage().get(e));
			  if (parser.getNHEnergyUsageGet().getMondayIsFirstDay())
				  energyusemonday.add(serial+view);
			  energyuse.put(serial+view, usage);
			  if (view.equals(Config.DAY))
				  currentHour = (System.currentTimeMillis()/3600000)+1;
		  } else {
		  fetching.add(serial+view);
		  final NHEnergyUsageGetParser parser = new NHEnergyUsageGetParser();
		  // Parameters after the view: the cached date (only its year for the year view) and the
		  // fixed value "7".
		  DataFetcher.NHEnergyUsageGetFetch(Config.SESSION_ID, serial, view,(view.equals(Config.YEAR))?day.substring(0,4):day, "7", parser,getDataController(), new NHDataFetcherHandler()
		  {
			@Override
			public void Complete(boolean res) {
			    // Done either way, so a failed key is fetched again on the next call.
			    fetching.remove(serial+view);
			    if (res) {
			    	if (view.equals(Config.DAY))
			    		currentHour = (System.currentTimeMillis()/3600000)+1;
			    	// Only a successful result replaces the cache entry; after a failure the old
			    	// entry, if any, stays.
			    	ArrayList<EnergyUsage> usage = new ArrayList<EnergyUsage>(parser.getNHEnergyUsageGet().getEnergyUsage().size());
			    	if (energyuse.containsKey(serial+view))
					  energyuse.remove(serial+view);
			    	// Walks the periods from last to first. Each period is set to exactly usec
			    	// slots (24 for day, 7 for week, 12 otherwise), taking its usage entries from
			    	// the end backwards and filling missing slots with empty Usage. Example: a
			    	// week with 5 entries takes entries 4, 3, 2, 1, 0 and then adds two empty
			    	// ones.
			    	for (int e =parser.getNHEnergyUsageGet().getEnergyUsage().size()-1;e>=0;e--) {
			    		int mns = 0;
			    		int usec = 12;
			    		if (Config.DAY.equals(view))
			    			usec = 24;
			    		else if (Config.WEEK.equals(view))
			    			usec = 7;
			    		ArrayList<Usage> u = new ArrayList<Usage>(usec);
			    		int sz = parser.getNHEnergyUsageGet().getEnergyUsage().get(e).getUsage().size();
			    		for (int a=0; a<usec; a++) {
			    			if (sz<=a) {
			    				u.add(new Usage());
			    			}
			    			else {
			    				mns+=parser.getNHEnergyUsageGet().getEnergyUsage().get(e).getUsage().get(sz-a-1).getMinutes();
			    				u.add(parser.getNHEnergyUsageGet().getEnergyUsage().get(e).getUsage().get(sz-a-1));
			    			}
			    		}
			    		// skip leading empty periods, but always keep the last one
			    		if ((mns==0) && usage.isEmpty() && e!=0)
			    			continue;
			    		else {
			    		parser.getNHEnergyUsageGet().getEnergyUsage().get(e).setUsage(u);
			    		usage.add(parser.getNHEnergyUsageGet().getEnergyUsage().get(e));
			    		}
			    	}
			    	energyuse.put(serial+view, usage);
				      if (parser.getNHEnergyUsageGet().getMondayIsFirstDay())
				    	  energyusemonday.add(serial+view);
		        return;
			    }
				
			}
		  });
		  }
	}
		return energyuse.containsKey(serial+view)?energyuse.get(serial+view):null;
	}
	  
	  /**
	   * Schedule index (DAY_OF_WEEK + 5) % 7 puts Monday at 0 and Sunday at 6; adding 4 instead of
	   * 5 picks the day before. The method returns null unless there are seven schedules and the
	   * chosen day has four events. Each active event is placed on that date; the last one whose
	   * time is before now becomes the result, so events are expected in time order. Example: on a
	   * Monday at 10:00 with the default schedule, the result is leave (09:00).
	   */
	  public static Events getCurrentEvent(Thermostat thermostat,ArrayList<Schedules> schedules,String toffset,boolean yesterday,boolean next) {
		  if (schedules.size() != 7)
			  return null;
		  Calendar cal = getThermostatCalendar(thermostat);
		  Schedules curSchedule = schedules.get((cal.get(Calendar.DAY_OF_WEEK)+(yesterday?4:5))%7);
		  if (curSchedule.getEvents().size()!=4)
			  return null;
		  Calendar cal2 = getThermostatCalendar(thermostat);
		  if (yesterday)
			  cal2.add(Calendar.DAY_OF_YEAR, -1);
		  Events result = null;
		  for (Events event : curSchedule.getEvents()){
			  if (event.getActive()) {
				  int hours = Integer.parseInt(event.getClock().substring(0,2));
				  int minutes = Integer.parseInt(event.getClock().substring(3,5));
				  cal2.set(Calendar.HOUR_OF_DAY,hours);
				  cal2.set(Calendar.MINUTE,minutes);
				  String interval = NHHelper.intervalForEvent(curSchedule.getEvents().indexOf(event));
				  int mHoursFrom = Integer.parseInt(interval.substring(0,2));
				  int mHoursTo = Integer.parseInt(interval.substring(6,8));
				  // A clock earlier than the end hour of a window that wraps belongs to the next
				  // day; for example sleep at 01:30 is checked against tomorrow at 01:30, and the
				  // date is moved back afterwards so the next event starts from the same day.
				  if (mHoursTo<mHoursFrom && (hours<mHoursTo)) {
					  cal2.add(Calendar.DAY_OF_YEAR, 1);
				  }
				  if (cal2.before(cal)) {
					  result = event;
					  Log.d("ideal",event.getClock());
					  Log.d("ideal",cal.toString() + "  " + new SimpleDateFormat("Z").format(cal.getTime()));
					  Log.d("ideal",cal2.toString() + "  " + new SimpleDateFormat("Z").format(cal2.getTime()));
				  }
				  
				  if (mHoursTo<mHoursFrom && (hours<mHoursTo)) {
					  
					  cal2.add(Calendar.DAY_OF_YEAR, -1);
				  }
			  }
		  }
		  // When nothing today has started yet, the running event is the last one of yesterday's
		  // schedule. The recursive call uses yesterday=true, which returns null instead of going
		  // further back.
		  if (result==null) {
			  result = (yesterday?null:getCurrentEvent(thermostat, schedules, toffset, true,next));
		  }
		  else {
			  // With next set, the result is the following active event of the same schedule. For
			  // the default schedule at 10:00 that is return (17:00).
			  if (next) {
				  boolean found = false;
				  for (int a=curSchedule.getEvents().indexOf(result)+1;a<curSchedule.getEvents().size();a++) {
					  if (curSchedule.getEvents().get(a).getActive()) {
						  result = curSchedule.getEvents().get(a);
						  found = true;
						  break;
					  }
				  }
				  if (!found) {
					  // When today holds no later active event, the next one is the first active
					  // event of the following day's schedule (else its first event). Example:
					  // Monday (2) gives (2+6)%7 = 1, Tuesday.
					  curSchedule = schedules.get((cal.get(Calendar.DAY_OF_WEEK)+(yesterday?5:6))%7);
					  result = curSchedule.getEvents().get(0);
					  for (Events e : curSchedule.getEvents())
						  if (e.getActive()) { result = e; break; }
				  }
			  }
		  }
		  return result;
	  }	  
	  
		/**
		 * The time zone id is "GMT" followed by the thermostat's offset text; TimeZone.getTimeZone
		 * falls back to GMT for an id it cannot read.
		 */
		public static Calendar getThermostatCalendar(Thermostat thermo)
		{
			return Calendar.getInstance(TimeZone.getTimeZone(NHHelper.GMT + thermo.getTZOffset()));
		}
	  
	    /**
	     * Returns false when no active network exists, and true while it is connected or still
	     * connecting.
	     */
	    public static boolean isOnline(Context ctx) {
	        ConnectivityManager cm =
	            (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	            return true;
	        }
	        return false;
	    }	    
	    
	    /**
	     * Always returns true; its real effect is that it changes event clocks in place. Events
	     * are visited from last to first, so each one is compared with the next active event's
	     * clock after that clock may already have been moved. A gap under 15 minutes, including a
	     * negative one, moves the earlier event to 30 minutes before the later one. Example: leave
	     * 09:00 and return 09:10 differ by 10, so leave becomes 08:40.
	     */
	    public static boolean isScheduleValid(ArrayList<Schedule> schedule, FragmentActivity act)
		{
			// move an event back when the next active event follows it by less than 15 minutes
			for (Schedule sch : schedule) {
				for (int i=3;i>=0;i--) {
					if (sch.getEvents().get(i).getActive())
						for (int n=i+1;n<4;n++) {
							if (!sch.getEvents().get(n).getActive())
								continue;
							if (clockDifference(i,sch.getEvents().get(i).getClock(),n,sch.getEvents().get(n).getClock())<15)
								sch.getEvents().get(i).setClock(subtract30minutes(sch.getEvents().get(n).getClock()));
							break;
						}
				}
			}			
			
		    return true;
		}
		
		/**
		 * Wraps below midnight: "00:10:00Z" gives 10 - 30 + 1440 = 1420 minutes, which is
		 * "23:40:00Z". Seconds are always written as 00, followed by Z.
		 */
		private static String subtract30minutes(String time) {
			int hours = Integer.parseInt(time.substring(0,2));
			int mins = Integer.parseInt(time.substring(3,5));
			int all = hours*60+mins;
			all = all - 30;
			if (all<0)
				all += 24*60;
			hours = all/60;
			mins = all%60;
			return String.format("%02d:%02d:00Z",hours,mins);
		}
		
		/**
		 * Returns minutes from clock1 to clock2 after moving a return event before 01:00 or a
		 * sleep event before 04:00 to the next day, matching the windows from intervalForEvent.
		 * Example: return at 23:00 (1380) and sleep at 00:30 (1470) are 90 minutes apart.
		 */
		private static int clockDifference(int index1,String clock1,int index2,String clock2) {
			int hours1 = Integer.parseInt(clock1.substring(0,2));
			int mins1 = Integer.parseInt(clock1.substring(3,5));
			int hours2 = Integer.parseInt(clock2.substring(0,2));
			int mins2 = Integer.parseInt(clock2.substring(3,5));
			if ((index1==2 && hours1<1) || (index1==3 && hours1<4)) {
				hours1+=24;
			}
			if ((index2==2 && hours2<1) || (index2==3 && hours2<4)) {
				hours2+=24;
			}
			return (hours2*60+mins2)-(hours1*60+mins1);
		}


	  /**
	   * Receives true when the touch was last in the upper half of the view, and false otherwise.
	   */
	  public interface UpDownCallback {
		  void action(boolean up);
	  }

	  
		/**
		 * Turns one view into an up/down control. position is 1 while the last move was in the
		 * upper half, -1 in the lower half and 0 after release. Each action reports position > 0,
		 * so it reports false when no move has set the upper half. The arrow images are swapped
		 * only when the half changes and are reset on release.
		 */
		public static void setContinuousTouchUpDown(View view, final int btnUp, final int btnDown, final UpDownCallback callback) {
			view.setOnTouchListener(new ContinuousTouchEvent(1000,200) {
				int position = 0;
				public void onUp(View view) {
					this.position = 0;
					((ImageView)view.findViewById(btnUp)).setImageResource(R.drawable.btn_flat_up);
					((ImageView)view.findViewById(btnDown)).setImageResource(R.drawable.btn_flat_down);

				}
				public void onDown(View view) {
					onAction(view);
				}

				public void onAction(View view) {
					callback.action(position>0);
				}

				public void onMove(View view, float x, float y) {
					int pos = 0;
					if (y<view.getHeight()/2)
						pos = 1;
					else
						pos = -1;
					if (pos!=this.position) {
						this.position = pos;
						((ImageView)view.findViewById(btnUp)).setImageResource(this.position>0?R.drawable.btn_flat_up_active:R.drawable.btn_flat_up);
						((ImageView)view.findViewById(btnDown)).setImageResource(this.position<0?R.drawable.btn_flat_down_active:R.drawable.btn_flat_down);

					}
				}
			});
		}	    
}

/*
 * Keeps a schedule id, its own copies of the given events, and a list of day indices, which
 * getDays(Context) turns into a comma-joined string of names taken from a resource.
 */
package com.torvilia.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import json.NHShared.Events;

public class Schedule {
	int mId;
	ArrayList<Events> mEvent;
	ArrayList<Integer> days = new ArrayList<Integer>();

	public Schedule(int id, ArrayList<Events> event) {
		mId = id;
		mEvent = new ArrayList<Events>(4);

		// Each event is rebuilt field by field, so later changes to the caller's Events objects
		// don't reach this list.
		for(Events ev : event){
			Events e = new Events();
			e.setActive(ev.getActive());
			e.setClock(ev.getClock());
			e.setScheduleType(ev.getScheduleType());
			e.setTempFloor(ev.getTempFloor());
			
			mEvent.add(e);
		}
	}

	
	public void AddDay(int day) {
		days.add(day);
	}
	
	public int getId() {
		return mId;
	}
	
	public List<Integer> getDays() {
		return days;
	}
	
	public ArrayList<Events> getEvents() {
		return mEvent;
	}
	
	public String getDays(Context context) {
		String[] d = context.getString(R.string.program_days).split(",");
		// Needs at least one day, or get(0) throws; for days [0,2] and a resource "A,B,C" the
		// result is "A, C".
		String s = d[days.get(0)];
		for(int i=1;i<days.size();i++) {
			s += ", " + d[days.get(i)];
		}
		return s;
	}
}

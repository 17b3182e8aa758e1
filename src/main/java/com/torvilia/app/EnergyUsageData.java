/*
 * Caches energy-usage history for one serial number and view (day, week or year) and keeps it on
 * disk as Gson JSON. updateIfNeeded drops empty leading entries, counts the days elapsed, and
 * refetches at most once an hour. During a refetch it inserts empty entries and reports the start
 * and the end through the callback. addHistoryIfNeeded appends older periods at the end. The
 * static working list keeps a second update from starting on an instance whose fetch is still
 * running, and only successful fetches are saved.
 */
package com.torvilia.app;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import json.DataFetcher;
import json.NHEnergyUsageGet.EnergyUsage;
import json.NHEnergyUsageGet.NHEnergyUsageGet;
import json.NHEnergyUsageGet.NHEnergyUsageGetParser;

/**
 * Stores data for the Energy Usage screen, a JSON structure that is loaded either from the file system or from the server.
 * Usage should be to call getData() with the serial number and view; it returns a cached instance, one with a request in
 * progress (kept in the working list), one loaded from the file system, or a new instance.
 */


public class EnergyUsageData extends NHEnergyUsageGet {
	/**
	 * starting is true right after a fetch is issued and empty entries are in place. It is false
	 * once the data is final: either served from cache or after the fetch ends, whether it
	 * succeeded or not.
	 */
	public interface EnergyUsageCallback {
		void usage(EnergyUsageData energyUsage, boolean starting);
	}

	/**
	 * Holds one cached instance per view, valid only for lastSerial; getData clears all three when
	 * the serial changes.
	 */
	public static EnergyUsageData day,week,year;
	public static String lastSerial;
	/**
	 * Holds the instances with a fetch in flight. Both update methods skip an instance listed here
	 * and remove it again in their completion handler.
	 */
	public static ArrayList<EnergyUsageData> working=new ArrayList<EnergyUsageData>();
	public String serialNumber,view;
	/**
	 * lastDay is the currentDay value from the last update. lastTime is the start of the hour of
	 * the last successful fetch, in milliseconds.
	 */
	public int lastDay;
	public long lastTime;
	public boolean remakeOnLoad=false;
	
	final long HOUR=3600000,DAY=HOUR*24,WEEK=DAY*7;

	public EnergyUsageData(String serialNumberTemp, String viewTemp) {
		serialNumber=serialNumberTemp;
		view=viewTemp;
	}

	public String getView() {
		return view;
	}
	
	/**
	 * Gives an approximate day number. For example, day 2 of year 2000 gives 730500+2=730502. Only
	 * its difference from lastDay is used.
	 */
	private int currentDay() {
		int y=Calendar.getInstance().get(Calendar.YEAR);
		int d=Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		
		return (int) (y*365.25f) + d;
	}
	
	public void updateIfNeeded(final EnergyUsageCallback usage) {
		if(!working.contains(this)) {
			working.add(this);
			final long now=System.currentTimeMillis();
			final NHEnergyUsageGetParser parser = new NHEnergyUsageGetParser();
			SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd"); 
			String dateString = formatter.format(new Date());
			
			// adding starts as the number of days since the last update.
			int adding=currentDay()-lastDay;
			if(getEnergyUsage()!=null) {
				// Finds the first entry with usage data, removes the empty entries before it, and
				// adds their count to adding so they are fetched again. For example, [empty,
				// empty, data] loses two entries and adds 2. If the last entry is empty too,
				// adding becomes 7, which forces the full reset below.
				for(int q=0;q<getEnergyUsage().size();q++) {
					if(getEnergyUsage().get(q).getUsage().isEmpty()) {
						if(q==getEnergyUsage().size()-1) adding=7;
						continue;
					}
					for(int l=q-1;l>=0;l--) {
						getEnergyUsage().remove(l);
					}
					adding+=q;
					break;
				}
			}
			lastDay=currentDay();
			// Serves the cache without a fetch only if less than an hour has passed since lastTime
			// and adding is 0. A fresh instance has lastTime 0, so it always fetches.
			if(now<lastTime+HOUR&&adding==0) { //refresh every hour
				usage.usage(this,false); 
				working.remove(this);
			}
			else {
				// At most 6 periods are requested. If more than 6 are missing, the history is
				// replaced by a single empty entry. Otherwise the day view gets tempAdd empty
				// entries at the front; for example, adding=2 inserts two entries and requests
				// "2". Week and year views request 0 here.
				int tempAdd=adding>6?6:adding;
				if(adding>6) {
					setEnergyUsage(new ArrayList<EnergyUsage>());
					EnergyUsage newEntry = new EnergyUsage();
					newEntry.setUsage(new ArrayList<>());
					getEnergyUsage().add(newEntry); //placeholder, replaced by the fetched entries
				}
				else {
					setEnergyUsage(new ArrayList<EnergyUsage>(getEnergyUsage()));
					if(!Config.DAY.equals(view)) tempAdd=0;
					for(int q=0;q<tempAdd;q++) {
						EnergyUsage newEntry = new EnergyUsage();
						newEntry.setUsage(new ArrayList<>());
						getEnergyUsage().add(0,newEntry); //placeholder, replaced by the fetched entries
					}
				}
				// Reports the start before the request so the caller can show the empty entries.
				usage.usage(this,true);
				// The year view sends the current year as the start, and the other views send
				// today's date.
				DataFetcher.NHEnergyUsageGetFetch(Config.SESSION_ID, serialNumber, view, Config.YEAR.equals(view)?String.valueOf(Calendar.getInstance().get(Calendar.YEAR)):dateString, String.valueOf(tempAdd), parser, NHHelper.getDataController(), new NHDataFetcherHandler() {
					@Override
					public void Complete(boolean success) {
						if(success) {
							if(parser.getNHEnergyUsageGet().getMondayIsFirstDay()) {
								EnergyUsageData.this.setMondayIsFirstDay(true);
								NHHelper.setMondayFirstDay(serialNumber,view);
							}
							// Rounds down to the hour. For example, a fetch at 10:42 stores 10:00,
							// so the next refresh is allowed from 11:00.
							lastTime=now-now%HOUR;
							setEnergyUsage(new ArrayList<EnergyUsage>(getEnergyUsage()));
							ArrayList<EnergyUsage> home=getEnergyUsage();
							// Each fetched entry has its usage list reversed. It then overwrites
							// index q of the local list, or is appended when q is past the end, so
							// fetched entries replace the front of the list, including the
							// inserted empty ones.
							for(int q=0;q<parser.getNHEnergyUsageGet().getEnergyUsage().size();q++) {
								Collections.reverse(parser.getNHEnergyUsageGet().getEnergyUsage().get(q).getUsage());
								if(q>=home.size()) home.add(parser.getNHEnergyUsageGet().getEnergyUsage().get(q));
								else home.set(q, parser.getNHEnergyUsageGet().getEnergyUsage().get(q));
							}
							remakeOnLoad=false;
							saveData();
						}
						else remakeOnLoad=true;
						usage.usage(EnergyUsageData.this,false);
						working.remove(EnergyUsageData.this);
					}
					
				});
			}
		}
	}
	
	/**
	 * Fetches older data only when the list holds fewer than history entries. The start date lies
	 * size days back (size weeks for the week view), or the year lies size years back. Six periods
	 * are requested and each is appended at the end with its usage reversed.
	 */
	public void addHistoryIfNeeded(final EnergyUsageCallback usage, int history) {
		if(!working.contains(this)) {
			int amount=history-getEnergyUsage().size();
			if(amount>0) {
				working.add(this);
				final NHEnergyUsageGetParser parser = new NHEnergyUsageGetParser();
				int add=6;
				// Converts the current entry count to milliseconds. For example, 7 entries in the
				// week view give 49 days.
				long period=(getEnergyUsage().size()*DAY);
				if(Config.WEEK.equals(view)) period*=7;
				int year=Calendar.getInstance().get(Calendar.YEAR)-getEnergyUsage().size();
				SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd"); 
				String dateString=formatter.format(new Date(new Date().getTime()-period));
				DataFetcher.NHEnergyUsageGetFetch(Config.SESSION_ID, serialNumber, view, Config.YEAR.equals(view)?String.valueOf(year):dateString, String.valueOf(add), parser, NHHelper.getDataController(),new NHDataFetcherHandler() {
					@Override
					public void Complete(boolean success) {
						if(success) {
							if(parser.getNHEnergyUsageGet().getMondayIsFirstDay()) {
								EnergyUsageData.this.setMondayIsFirstDay(true);
								NHHelper.setMondayFirstDay(serialNumber,view);
							}
							setEnergyUsage(new ArrayList<EnergyUsage>(getEnergyUsage()));
							ArrayList<EnergyUsage> home=getEnergyUsage();
							for(EnergyUsage temp:parser.getNHEnergyUsageGet().getEnergyUsage()) {
								Collections.reverse(temp.getUsage());
								home.add(temp);
							}
							remakeOnLoad=false;
							saveData();
						}
						else remakeOnLoad=true;
						usage.usage(EnergyUsageData.this,false);
						working.remove(EnergyUsageData.this);
					}
					
				});
			}
		}
	}

	/**
	 * Serializes the whole instance, including serialNumber, view, lastDay, lastTime and
	 * remakeOnLoad. Errors are printed and not rethrown.
	 */
	private void saveData() {
		try (JsonWriter wr = new JsonWriter(new FileWriter(filename(serialNumber,view)))) {
			Gson myGson = new Gson();
			myGson.toJson(this, EnergyUsageData.class, wr);
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins the parts directly: for example, serial "A1" and view "day" give
	 * SAVE_LOCATION+"A1-day". SAVE_LOCATION must therefore carry any trailing separator.
	 */
	public static String filename(String serialNumber, String view) {
		return Config.SAVE_LOCATION + serialNumber + "-" + view;
	}
	
	/**
	 * An instance with a fetch running takes priority over the saved file. Whatever is returned is
	 * stored in its view's static slot, and any view other than day or week is stored as year.
	 */
	public static EnergyUsageData getData(String serialNumber, String view) {
		EnergyUsageData usage=null;
		
		if(serialNumber.equals(lastSerial)) {
			if(day!=null&&Config.DAY.equals(view)) return day;
			else if(week!=null&&Config.WEEK.equals(view)) return week;
			else if(year!=null&&Config.YEAR.equals(view)) return year;
		}
		else { //new serial number
			day=null;week=null;year=null;
			lastSerial=serialNumber;
		}
		
		for(EnergyUsageData energyUsage:working) {
			if(energyUsage.serialNumber.equals(serialNumber)&&energyUsage.view.equals(view)) {
				usage=energyUsage;
				break;
			}
		}
		
		if(usage==null&&new File(filename(serialNumber,view)).exists()) {
			try (FileReader reader = new FileReader(filename(serialNumber,view))) {
				Gson gson = new Gson(); 
				usage=gson.fromJson(new JsonReader(reader), EnergyUsageData.class);
				// A saved instance marked remakeOnLoad is discarded, and a fresh one is built
				// below.
				if(usage!=null&&usage.remakeOnLoad) usage=null;
			}
			catch(FileNotFoundException e) {
				e.printStackTrace();
			}
			catch(JsonParseException e) {
				// A partly written or damaged file is dropped and the data fetched anew.
				e.printStackTrace();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		// Restores the Monday-first setting recorded by an earlier fetch.
		if(usage!=null&&usage.getMondayIsFirstDay()) NHHelper.setMondayFirstDay(serialNumber, view);

		if(usage==null) usage=new EnergyUsageData(serialNumber,view);
		
		if(Config.DAY.equals(view)) day=usage;
		else if(Config.WEEK.equals(view)) week=usage;
		else year=usage;
		
		return usage;
	}
	
	public String toString() {
		return serialNumber + "-" + view;
	}
}

/*
 * Shows one thermostat's weekly schedule as swipeable pages with a row of page dots, and uploads
 * edits to it. On the first Initiate it stores the thermostat's current settings as JSON in
 * Config.lastThermostatUpdate and builds the pages from its schedules. On a later Initiate it
 * takes the pages from newProgram when ProgramNew has left one there. The adapter calls
 * uploadIfValid after each edit, which uploads on a background thread only when the settings JSON
 * differs from the last one recorded. Update rebuilds the adapter on refreshes, and the static
 * currentPage keeps the shown page across rebuilds.
 */
package com.torvilia.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torvilia.app.Config;
import com.torvilia.app.DotLine;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.NHNotification;
import com.torvilia.app.R;
import com.torvilia.app.Schedule;
import com.torvilia.app.ScheduleAdapter;
import com.torvilia.app.activity.Splash;

import java.util.ArrayList;

import json.NHShared.Schedules;
import json.NHShared.Thermostat;
import json.NHShared.ThermostatSettings;

public class Program extends NHFragment {
	Thermostat mThermostat;
	ViewPager mViewPager;
	ScheduleAdapter mScheduleAdapter;
	/**
	 * Static, so it outlives this instance; once set, later Initiate calls keep the current pages
	 * instead of taking a fresh snapshot from the thermostat.
	 */
	public static boolean makingChanges = false;
	public ArrayList<Schedule> pages;
	DotLine dotline;
	/**
	 * Filled by ProgramNew's OK button and read once by Initiate, which clears it so the same
	 * result is not applied twice.
	 */
	public static ArrayList<Schedules> newProgram = null;
	/**
	 * Page to show after a rebuild; MyPageChangeListener keeps it up to date and Update clamps it.
	 */
	static int currentPage = 0;
	/**
	 * Keeps failure dialogs from stacking: it is set when one is shown and cleared by that
	 * dialog's OK button.
	 */
	boolean showAlert = false;
	@Override
	protected int getLayout() {
		return R.layout.fragment_program;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPage = 0;
	}

	@Override
	public void Initiate() {
		if (Splash.thermostatParser != null){
			setupTopbar(R.string.program, true);
	
			String serialNumber = getArguments().getString("serialNumber", "");
			mThermostat = NHHelper.findThermostatFromSerialNumber(serialNumber);
			
			if (Config.isTablet) {
				FrameLayout flNewPorgram = (FrameLayout) getView().findViewById(R.id.program_new_program_layout);
				flNewPorgram.getLayoutParams().width = Config.bottomWidth;
			}
			
			getView().findViewById(R.id.program_new_program).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dotline = null;
					// Returning from the wizard opens on the first page, since the page count may
					// change.
					currentPage = 0;
					
					Bundle bundle = new Bundle();
					bundle.putString("serialNumber", mThermostat.getSerialNumber());
					
					ProgramNew fragment = new ProgramNew();
		    		fragment.setArguments(bundle);
		    		
		    		switchToFragment(fragment);
				}
			});
			
			// First entry: record the thermostat's current settings as the upload baseline, so
			// uploadIfValid sends nothing until the pages serialize differently from it.
			if (makingChanges == false) {
				makingChanges = true;
				
				ThermostatSettings thermoSetting = new ThermostatSettings();
				
				thermoSetting.setHoldSetPointDateTime(mThermostat.getHoldSetPointDateTime());
				thermoSetting.setScheduleMode(mThermostat.getScheduleMode());
				thermoSetting.setOperatingMode(mThermostat.getOperatingMode());
				thermoSetting.setSetPointTemp(mThermostat.getSetPointTemp());
				thermoSetting.setSchedules(mThermostat.getSchedules());
				
				Config.lastThermostatUpdate = thermoSetting.toJson();
				pages = NHHelper.scheduleTransFrom(mThermostat.getSchedules());
			}
			else {
				// Back from the wizard with a result: the new program replaces the pages; with
				// newProgram null the existing pages stay.
				if (newProgram != null) {
					pages = NHHelper.scheduleTransFrom(newProgram);
					newProgram = null;
				}
			}
			
			mScheduleAdapter = new ScheduleAdapter(getActivity(), mThermostat, pages, new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					uploadIfValid();
					return false;
				}
			});
	
			mViewPager = (ViewPager) getView().findViewById(R.id.program_pager);
			mViewPager.setAdapter(mScheduleAdapter);
			mViewPager.setOnPageChangeListener(new MyPageChangeListener());
			mViewPager.setCurrentItem(currentPage);
			
			// Also run once here, so a program brought back from the wizard can be uploaded
			// without any further edit.
			uploadIfValid();
		}
	}
	
	@Override
	public void Update(String serial) {
		// Runs for this thermostat's serial or a null one. The thermostat is looked up again so
		// the refreshed object is used; if it is gone, the screen is left.
		if (mThermostat.getSerialNumber().equals(serial) || serial == null) {
			mThermostat = NHHelper.findThermostatFromSerialNumber(mThermostat.getSerialNumber());
			if (mThermostat == null) {
				getActivity().onBackPressed();
				return;
			}
			
			if (NHNotification.uploadError && showAlert == false) {
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle(getString(R.string.update_failed_title));
				alertDialog.setMessage(String.format(getString(R.string.update_failed_msg), mThermostat.getRoom()));
				
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showAlert = false;
					}
				});
				showAlert = true;
				alertDialog.show();
			}
			
			// Only a refresh naming this serial reloads pages from the thermostat; a null serial
			// keeps the pages being edited and just rebuilds the adapter.
			if (serial != null) {
				pages = NHHelper.scheduleTransFrom(mThermostat.getSchedules());
			}
			
			mScheduleAdapter = new ScheduleAdapter(getActivity(), mThermostat, pages, new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					uploadIfValid();
					return false;
				}
			});
			
			mViewPager.setAdapter(mScheduleAdapter);
		}
		
		// The page count may shrink after a reload: with currentPage 3 and two pages, this falls
		// back to page 0.
		if (currentPage >= pages.size()) {
			currentPage = 0;
		}
		mViewPager.setCurrentItem(currentPage);
		drawDots(pages.size(), currentPage);
	}
	@Override
	public void onStop() {
		super.onStop();
		// The dot view is detached and forgotten so drawDots builds a fresh one, because drawDots
		// only creates a DotLine while dotline is null.
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.program_dots);
		ll.removeView(dotline);
		dotline = null;
	}
	
	private void uploadIfValid() {
		// Validation runs on the calling thread with the activity; only building, comparing and
		// sending the settings happen on the new thread.
		if (NHHelper.isScheduleValid(pages, getActivity())) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ThermostatSettings thermoSetting = new ThermostatSettings();
					
					thermoSetting.setHoldSetPointDateTime(mThermostat.getHoldSetPointDateTime());
					thermoSetting.setScheduleMode(mThermostat.getScheduleMode());
					thermoSetting.setOperatingMode(mThermostat.getOperatingMode());
					thermoSetting.setSetPointTemp(mThermostat.getSetPointTemp());
					thermoSetting.setSchedules(NHHelper.scheduleTransTo(pages));
					
					// Repeated callbacks with unchanged pages send nothing; the baseline is
					// replaced before the upload starts.
					if (Config.lastThermostatUpdate.equals(thermoSetting.toJson()) == false) {
						Config.lastThermostatUpdate = thermoSetting.toJson();
						NHNotification.Upload(thermoSetting,mThermostat.getSerialNumber());
					}
				}
			}).start();
		}
	}
	
	/**
	 * Keeps the dots and the static currentPage in step with swipes, so Update can restore the
	 * page after rebuilding the adapter.
	 */
	private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener  {
		
		@Override
		public void onPageSelected(int position) {
			drawDots(pages.size(), position);
			currentPage = position;
		}
	}
	
	private void drawDots(int amount, int selected){		
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.program_dots);
		// A single page gets no dots; the view is built once and afterwards only its total and
		// selection change.
		if (dotline == null && amount > 1) {
			
			int dipHeight = NHHelper.convertDipToPixels(getActivity(), 30);
			int dipWidth = NHHelper.convertDipToPixels(getActivity(), 4);
			
			dotline = new DotLine(getActivity());
			dotline.setIndividualSize(dipWidth*4, dipHeight, dipWidth);
			dotline.setColors(R.color.nh_dot_normal, R.color.nh_dot_selected);
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dipHeight);
			// The left margin is one unit and the right a quarter unit in pixels; if 4dp converts
			// to 8 px, that gives 8 px and 2 px.
			lp.setMargins(dipWidth, 0, dipWidth/4, 0);
			lp.gravity = Gravity.CENTER;
			
			dotline.setLayoutParams(lp);
			ll.addView(dotline);
		}
		
		// Guarded because dotline stays null while there has only ever been one page.
		if (dotline != null) {
			dotline.setTotal(amount);
			dotline.setSelected(selected);
		}
	}
}

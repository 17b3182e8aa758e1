/*
 * Runs a step-by-step wizard that builds a new weekly schedule, with a fresh ProgramNew pushed for
 * each step. Steps alternate between picking days and setting four times for the days just picked;
 * the arguments carry the days already covered, the new days' names and indices, and how many
 * programs are finished. The static schedules list collects one Schedule per program across steps,
 * and lastNoOfPrograms stops a revisited time step from adding another. Once all seven days are
 * covered, a day step becomes the done step, whose OK hands the schedules to Program.newProgram
 * and pops the wizard.
 */
package com.torvilia.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvilia.app.Config;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.R;
import com.torvilia.app.Schedule;
import com.torvilia.app.activity.Splash;

import java.util.ArrayList;

import json.NHShared.Thermostat;

public class ProgramNew extends NHFragment {
	
	Thermostat mThermostat;
	
	String mSerialNumber = "";
	String[] mDays;
	/**
	 * Index 0 is Monday through 6 Sunday, the same order as mDays, the button arrays and the
	 * bundle keys. mSelectedDays starts as a copy of the covered days and is changed by the day
	 * buttons.
	 */
	boolean[] mSelectedDays;
	boolean[] mInitialSelectedDays;
	/**
	 * Comma-separated names of the days picked on the previous day step, shown as help text on the
	 * time step.
	 */
	String mNewDays;
	Schedule schedule = null;
	boolean mIsSelectTime;
	Handler.Callback callback;
	int mNoOfPages = 0;
	/**
	 * Programs finished before this step, read from the arguments; showSelectTime adds one so it
	 * also counts the program being edited.
	 */
	int mNoOfPrograms = 0;
	/**
	 * Static, so every step of the wizard works on the same list; Initiate trims it on day steps
	 * and the done step converts it.
	 */
	static ArrayList<Schedule> schedules = new ArrayList<>();
	
	/**
	 * Highest program count a time step has reached, with -1 meaning none yet; OK and cancel reset
	 * it so the next run starts over.
	 */
	static int lastNoOfPrograms = -1;
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_program_new;
	}

	@Override
	public void Initiate() {
		if (Splash.thermostatParser != null){
			setupTopbar(R.string.program_new, true);
			
			Bundle bundle = getArguments();
			mSerialNumber = bundle.getString("serialNumber", "");
			mThermostat = NHHelper.findThermostatFromSerialNumber(mSerialNumber);
			
			mInitialSelectedDays = new boolean[] {
				bundle.getBoolean("monday", false),
				bundle.getBoolean("tuesday", false),
				bundle.getBoolean("wednesday", false),
				bundle.getBoolean("thursday", false),
				bundle.getBoolean("friday", false),
				bundle.getBoolean("saturday", false),
				bundle.getBoolean("sunday", false)
			};
			mSelectedDays = new boolean[] {
				bundle.getBoolean("monday", false),
				bundle.getBoolean("tuesday", false),
				bundle.getBoolean("wednesday", false),
				bundle.getBoolean("thursday", false),
				bundle.getBoolean("friday", false),
				bundle.getBoolean("saturday", false),
				bundle.getBoolean("sunday", false)
			};
			
			mNewDays = bundle.getString("newDays", "");
			mIsSelectTime = bundle.getBoolean("isSelectTime", false);
			mNoOfPrograms = bundle.getInt("noOfPrograms", 0);

			// mDays[i] names day i in the help text, so the string needs seven names in
			// Monday-to-Sunday order.
			mDays = getString(R.string.program_days).split("\\,");

			
			RelativeLayout rlDaysBlock = (RelativeLayout) getView().findViewById(R.id.program_new_days_block);
			View rlProgramBlock = getView().findViewById(R.id.program_new_program_block);
			RelativeLayout rlDoneBlock = (RelativeLayout) getView().findViewById(R.id.program_new_done_block);
			FrameLayout flProgramNewCancel = (FrameLayout) getView().findViewById(R.id.program_new_cancel);
			FrameLayout flProgramNewNext = (FrameLayout) getView().findViewById(R.id.program_new_next);
			NHHelper.isScheduleValid(schedules, getActivity());
			// Seven covered days on a day step leave nothing to pick; e.g. after programs for
			// Monday to Friday and Saturday to Sunday, the next day step arrives with seven true
			// flags.
			if (getNoOfSelected(mInitialSelectedDays) == 7 && mIsSelectTime == false) {
				showDone(rlDaysBlock, rlProgramBlock, rlDoneBlock, flProgramNewCancel, flProgramNewNext);
			}
			else {
				if (mIsSelectTime == false) {
					// Drops programs beyond the finished count, such as ones from time steps the
					// user backed out of or from an earlier run. With three entries and
					// mNoOfPrograms 1, indices 2 and 1 go and one remains; on the first step, with
					// 0, the list is emptied.
					for (int i = schedules.size()-1; i > mNoOfPrograms - 1; i--) {
						schedules.remove(i);
					}
					showSelectDays(rlDaysBlock, rlProgramBlock, rlDoneBlock, flProgramNewCancel, flProgramNewNext);
				}
				else {
					showSelectTime(rlDaysBlock, rlProgramBlock, rlDoneBlock, flProgramNewCancel, flProgramNewNext);
				}
			}

			if (Config.isTablet) {
				LinearLayout llNewCancel = (LinearLayout) getView().findViewById(R.id.program_new_cancel_layout);
				
				llNewCancel.getLayoutParams().width = Config.bottomWidth;
			}
			
			getView().findViewById(R.id.schedule_details_prev).setVisibility(View.GONE);
			getView().findViewById(R.id.schedule_details_next).setVisibility(View.GONE);
		}
	}
	
	private void showDone(RelativeLayout rlDaysBlock, View rlProgramBlock, RelativeLayout rlDoneBlock, FrameLayout flProgramNewCancel, FrameLayout flProgramNewNext) {
		rlDaysBlock.setVisibility(View.GONE);
		rlProgramBlock.setVisibility(View.GONE);
		rlDoneBlock.setVisibility(View.VISIBLE);
		flProgramNewCancel.setVisibility(View.GONE);
		flProgramNewNext.setVisibility(View.GONE);
		
		FrameLayout flProgramNewOk = (FrameLayout) getView().findViewById(R.id.program_new_ok);
		flProgramNewOk.setVisibility(View.VISIBLE);
		
		flProgramNewOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Program.newProgram = NHHelper.scheduleTransTo(schedules);
				FragmentManager fragmentManager = getFragmentManager();

				// Pops two entries per finished program, one day step and one time step, then one
				// more for the first day step. With a single program covering all days,
				// mNoOfPrograms is 1 and three entries are popped.
				for (int i = 0; i < mNoOfPrograms * 2; i++) {
					Log.d(Config.LOG_TAG, "Pop!");
					fragmentManager.popBackStackImmediate();
				}
				
				fragmentManager.popBackStackImmediate();
				
				lastNoOfPrograms = -1;
			}
		});
		
		((TextView)getView().findViewById(R.id.program_new_help_text)).setText("");
	}

	private void showSelectTime(RelativeLayout rlDaysBlock, View rlProgramBlock, RelativeLayout rlDoneBlock, FrameLayout flProgramNewCancel, FrameLayout flProgramNewNext) {
		rlDaysBlock.setVisibility(View.GONE);
		rlProgramBlock.setVisibility(View.VISIBLE);
		rlDoneBlock.setVisibility(View.GONE);
		
		TextView rtvHelpText = (TextView) getView().findViewById(R.id.program_new_help_text);
		rtvHelpText.setText(mNewDays);

		// Counts the program this step edits. Initiate reads the count from the arguments each
		// time, so a re-run of the same step gets the same number.
		mNoOfPrograms++;
		// A default program is added only when this count is beyond any reached so far or the list
		// is empty; otherwise the step is shown again and edits the last entry. E.g. on the first
		// time step the count goes from 0 to 1 and lastNoOfPrograms is -1, so one is added; shown
		// again, 1 is not below 1, so it is reused.
		if (lastNoOfPrograms < mNoOfPrograms || schedules.isEmpty()) {
			schedule = NHHelper.getDefaultSchedule(mNoOfPrograms);
			schedules.add(schedule);
			String dayList = getArguments().getString("dayList", "");
			// dayList holds one digit per day index, so "56" adds Saturday (5) and Sunday (6);
			// single digits suffice because indices run 0 to 6.
			for (char s:dayList.toCharArray()) {
				schedule.AddDay(Integer.parseInt(String.valueOf(s)));
			}
		}
		else {
			schedule = schedules.get(schedules.size()-1);
		}
		lastNoOfPrograms = mNoOfPrograms;

		TextView tvSwipe = (TextView) getView().findViewById(R.id.schedule_details_swipe);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, NHHelper.convertDipToPixels(getActivity(), 30));
		tvSwipe.setText("");
		tvSwipe.setLayoutParams(params);
		
		// Each time change re-validates the list and redraws all four rows, passing itself along
		// so later changes refresh too; indices 0 to 3 go to the wake, leave, return and sleep
		// rows.
		callback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				NHHelper.isScheduleValid(schedules, getActivity());
				NHHelper.setTime(mThermostat, schedule, 0, getView().findViewById(R.id.schedule_details_wake), callback);
				NHHelper.setTime(mThermostat, schedule, 1, getView().findViewById(R.id.schedule_details_leave), callback);
				NHHelper.setTime(mThermostat, schedule, 2, getView().findViewById(R.id.schedule_details_return), callback);
				NHHelper.setTime(mThermostat, schedule, 3, getView().findViewById(R.id.schedule_details_sleep), callback);

				return false;
			}
		};
		
		NHHelper.setTime(mThermostat, schedule, 0, getView().findViewById(R.id.schedule_details_wake), callback);
		NHHelper.setTime(mThermostat, schedule, 1, getView().findViewById(R.id.schedule_details_leave), callback);
		NHHelper.setTime(mThermostat, schedule, 2, getView().findViewById(R.id.schedule_details_return), callback);
		NHHelper.setTime(mThermostat, schedule, 3, getView().findViewById(R.id.schedule_details_sleep), callback);
		
		setupCancelAndNextButton(flProgramNewCancel, flProgramNewNext);
	}

	private void showSelectDays(RelativeLayout rlDaysBlock, View rlProgramBlock, RelativeLayout rlDoneBlock, FrameLayout flProgramNewCancel, FrameLayout flProgramNewNext) {
		rlDaysBlock.setVisibility(View.VISIBLE);
		rlProgramBlock.setVisibility(View.GONE);
		rlDoneBlock.setVisibility(View.GONE);
		
		int[] checkmarks = new int[] {
		    R.id.program_new_monday_checkmark,
		    R.id.program_new_tuesday_checkmark,
		    R.id.program_new_wednesday_checkmark,
		    R.id.program_new_thursday_checkmark,
		    R.id.program_new_friday_checkmark,
		    R.id.program_new_saturday_checkmark,
		    R.id.program_new_sunday_checkmark
		};
		int[] buttons = new int[] {
			R.id.program_new_monday,
			R.id.program_new_tuesday,
			R.id.program_new_wednesday,
			R.id.program_new_thursday,
			R.id.program_new_friday,
			R.id.program_new_saturday,
			R.id.program_new_sunday
		}; 

		for (int i = 0; i < 7; i++) {
			setupButtons(checkmarks[i], buttons[i], i);
		}
		
		setupCancelAndNextButton(flProgramNewCancel, flProgramNewNext);
	}	

	/**
	 * Counts true flags among the first seven entries; both day arrays have exactly seven.
	 */
	private int getNoOfSelected(boolean[] dayArray) {
		int i = 0;
		for (int j = 0; j < 7; j++) {
			if (dayArray[j])
				i++;
		}
		
		return i;
	}
	
	/**
	 * Thermostat refreshes are ignored, so the wizard's views are not rebuilt.
	 */
	@Override
	public void Update(String serial) {}
	
	private void setupCancelAndNextButton(FrameLayout flProgramNewCancel, FrameLayout flProgramNewNext) {
		flProgramNewCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();

				// Unwinds the two steps of each earlier program: mNoOfPrograms of them on a day
				// step, one fewer on a time step, which counts its own program and has one more
				// entry of its own. The final pop leaves the wizard.
				for (int i = 0; i < (mNoOfPrograms - (mIsSelectTime ? 1 : 0)) * 2; i++) {
					Log.d(Config.LOG_TAG, "Pop!");
					fragmentManager.popBackStackImmediate();
				}
				if (mIsSelectTime) {
					fragmentManager.popBackStackImmediate();
				}
				
				// Reset before the final pop so a later wizard run adds its own programs again.
				lastNoOfPrograms = -1;
				
				fragmentManager.popBackStackImmediate();
			}
		});

		flProgramNewNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens while the collected schedules fail validation.
				if (NHHelper.isScheduleValid(schedules, getActivity())) {
					Bundle bundle = new Bundle();
					// The next step is of the other kind: a day step leads to a time step, and a
					// time step back to a day step.
					bundle.putBoolean("isSelectTime", !mIsSelectTime);

					boolean doContinue = false;
					// A time step always continues. A day step continues only if more days are
					// selected than were covered; covered days cannot be unselected, so a higher
					// count means at least one new day.
					if (mIsSelectTime || getNoOfSelected(mSelectedDays) > getNoOfSelected(mInitialSelectedDays)) {
						doContinue = true;
					}
					
					if (doContinue) {
						if (mIsSelectTime == false) {
							StringBuilder days = new StringBuilder();
							String dayList = "";
							// Collects only newly picked days, names for the help text and indices
							// for dayList; e.g. Saturday and Sunday give "Saturday, Sunday" and
							// "56".
							for (int i = 0; i < mSelectedDays.length; i++) {
								if (mSelectedDays[i] && !mInitialSelectedDays[i]) {
									days.append(mDays[i] + ", ");
									dayList += i;
								}
							}
							// Removes the trailing comma and space; doContinue guarantees at least
							// one new day here, so the builder always holds at least two
							// characters.
							days.setLength(days.length() - 2);
							
							bundle.putString("newDays", days.toString());

							bundle.putString("dayList", dayList);
						}
						
						bundle.putString("serialNumber", mSerialNumber);
						// From a time step this is already incremented, so the next day step
						// counts the program just set; from a day step it passes through
						// unchanged.
						bundle.putInt("noOfPrograms", mNoOfPrograms);
						// The next step treats these flags as its already covered days.
						bundle.putBoolean("monday", mSelectedDays[0]);
						bundle.putBoolean("tuesday", mSelectedDays[1]);
						bundle.putBoolean("wednesday", mSelectedDays[2]);
						bundle.putBoolean("thursday", mSelectedDays[3]);
						bundle.putBoolean("friday", mSelectedDays[4]);
						bundle.putBoolean("saturday", mSelectedDays[5]);
						bundle.putBoolean("sunday", mSelectedDays[6]);
						
						ProgramNew fragment = new ProgramNew();
						fragment.setArguments(bundle);
						switchToFragment(fragment);
					}
					else {
						// Shown when no new day was picked on a day step.
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
						alertDialog.setTitle(getString(R.string.program_new_error_title));
						alertDialog.setMessage(getString(R.string.program_new_error_message));
						
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						alertDialog.show();
					}
				}
			}
		});
	}

	/**
	 * Covered days get a dark background, 20dp margins and no click listener, so they cannot be
	 * toggled; every other day toggles its flag and checkmark on click.
	 */
	private void setupButtons(int checkmark, int day, int i) {
		View ivDay = getView().findViewById(day);
		if (mSelectedDays[i]) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			
			int left = NHHelper.convertDipToPixels(getActivity(), 20);
			int top = NHHelper.convertDipToPixels(getActivity(), 20);
			int right = NHHelper.convertDipToPixels(getActivity(), 20);
			int bottom = NHHelper.convertDipToPixels(getActivity(), 20);

			params.setMargins(left, top, right, bottom);
			
			ivDay.setLayoutParams(params);
			ivDay.setBackgroundResource(R.drawable.btn_dark_gray_off);
		}
		else {
			ivDay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSelectedDays[i]) {
						mSelectedDays[i] = false;
						((ImageView) getView().findViewById(checkmark)).setVisibility(View.GONE);
					}
					else {
						mSelectedDays[i] = true;
						((ImageView) getView().findViewById(checkmark)).setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
}

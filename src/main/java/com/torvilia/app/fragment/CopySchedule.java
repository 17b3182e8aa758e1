/*
 * Lets the user pick other thermostats from a grouped list and copy the current thermostat's
 * schedules to them. Initiate looks up the source thermostat from the "serialNumber" argument and
 * wires three actions: list taps toggle serials in the static selectedThermostats, Copy switches
 * to a confirmation view, and OK uploads one ThermostatSettings per selected serial and goes back.
 * Update looks up the source again, shows at most one upload-failure dialog at a time, and
 * rebuilds the list through updateList, which keeps the scroll position. selectedThermostats and
 * serialNumber are static, so every instance shares them, and this class never clears the
 * selection.
 */
package com.torvilia.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvilia.app.Config;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.NHNotification;
import com.torvilia.app.R;
import com.torvilia.app.ThemostatAdapter;
import com.torvilia.app.activity.Splash;

import velrolor.helpers.Helpers;
import velrolor.views.SeparatedListAdapter;

import java.util.ArrayList;

import json.NHThermostatsGet.Groups;

public class CopySchedule extends NHFragment
{
	/**
	 * Source of the copied schedules; Update reassigns it and leaves the screen if the lookup
	 * returns null.
	 */
	json.NHShared.Thermostat mThermostat;
	public static String serialNumber = "";
	private ListView mList;
	private SeparatedListAdapter mAdapter;
	/**
	 * Target serials, taken as strings from the tapped rows' view tags.
	 */
	public static ArrayList<String> selectedThermostats = new ArrayList<String>();
	boolean showAlert = false;
	@Override
	protected int getLayout()
	{
		return R.layout.fragment_copy_schedule;
	}
	
	@Override
	public void Initiate()
	{
		// Without loaded thermostat data nothing is wired and the list stays empty.
		if (Splash.thermostatParser != null)
		{
			setupTopbar(R.string.copy_schedule, false);
						
			serialNumber = getArguments().getString("serialNumber", "");
			mThermostat = NHHelper.findThermostatFromSerialNumber(serialNumber);
			mList = (ListView) getView().findViewById(R.id.copy_schedule_list);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The tag is compared as a string, so the source thermostat's own row ignores
					// taps and can never be a target.
					if (!mThermostat.getSerialNumber().equals("" + view.getTag()))
					{
						// Tapping the same row twice adds its serial and then removes it again.
						if (selectedThermostats.contains("" + view.getTag()))
							selectedThermostats.remove("" + view.getTag());
						else
							selectedThermostats.add("" + view.getTag());
						
						// Redraws the rows so they show the changed selection.
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			
			FrameLayout flCopyScheduleCancel = (FrameLayout) getView().findViewById(R.id.copy_schedule_cancel);
			flCopyScheduleCancel.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					getActivity().onBackPressed();
				}
			});
			
			FrameLayout flCopyScheduleCopy = (FrameLayout) getView().findViewById(R.id.copy_schedule_copy);
			flCopyScheduleCopy.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// Copy does nothing until at least one target is chosen.
					if (selectedThermostats.isEmpty())
						return;
					
					((TextView) getView().findViewById(R.id.topbar_title)).setText(getString(R.string.copy_schedule_copied));
					getView().findViewById(R.id.copy_schedule_help_text).setVisibility(View.GONE);
					getView().findViewById(R.id.copy_schedule_list).setVisibility(View.GONE);
					getView().findViewById(R.id.copy_schedule_buttons).setVisibility(View.GONE);
					getView().findViewById(R.id.copy_schedule_done_layout).setVisibility(View.VISIBLE);
					
					String fromName = mThermostat.getRoom();
					// Builds the target names joined by ", "; a blank room adds a space so the
					// separator still shows. For rooms "Kitchen" and "" the result is "Kitchen,
					// ".
					String toName = "";
					for (String thermoSerial : selectedThermostats)
					{
						// As in the upload loop below, a serial that no longer matches a thermostat
						// is skipped.
						json.NHShared.Thermostat st = NHHelper.findThermostatFromSerialNumber(thermoSerial);
						if (st == null)
							continue;
						
						if (toName.length() != 0)
							toName += ", ";
						if (st.getRoom().length() != 0)
						{
							toName += st.getRoom();
						}
						else
							toName += " ";
					}
					
					TextView tvStatus = (TextView) getView().findViewById(R.id.copy_schedule_status);
					// The format string gets the target names first and the source room second.
					tvStatus.setText(String.format(getString(R.string.copy_schedule_status), toName, fromName));
					FrameLayout flCopyScheduleOk = (FrameLayout) getView().findViewById(R.id.copy_schedule_ok);
					flCopyScheduleOk.setVisibility(View.VISIBLE);
					flCopyScheduleOk.setOnClickListener(new View.OnClickListener()
					{	
						@Override
						public void onClick(View v)
						{
							 // Nothing is uploaded until OK here; pressing Copy only shows the
							 // summary.
							 for (String thermoSerial : selectedThermostats)
							 {
								 json.NHShared.Thermostat st = NHHelper.findThermostatFromSerialNumber(thermoSerial);
								 
								 if (st == null)
									 continue;
								 
								 // Each target keeps its own hold time, schedule mode, operating
								 // mode and set point; only the schedules come from the source.
								 json.NHShared.ThermostatSettings thermoSetting = new json.NHShared.ThermostatSettings();
								 thermoSetting.setHoldSetPointDateTime(st.getHoldSetPointDateTime());
								 thermoSetting.setScheduleMode(st.getScheduleMode());
								 thermoSetting.setOperatingMode(st.getOperatingMode());
								 thermoSetting.setSetPointTemp(st.getSetPointTemp());
								 thermoSetting.setSchedules(mThermostat.getSchedules());
														
								 NHNotification.Upload(thermoSetting, st.getSerialNumber());
								 Log.d(Config.LOG_TAG, "Copied: " + mThermostat.getSerialNumber() + " to " + st.getSerialNumber());
							 }
								 
							 
							 // Clears the shared edit flag before leaving the screen.
							 Program.makingChanges = false;
							 getActivity().onBackPressed();
						}
					});
				}
			});
			
			// On tablets the done layout and the button row are narrowed to Config.bottomWidth.
			if (Config.isTablet)
			{
				RelativeLayout rlCopyScheduleDone = (RelativeLayout) getView().findViewById(R.id.copy_schedule_done_layout);
				rlCopyScheduleDone.getLayoutParams().width = Config.bottomWidth;
				LinearLayout llCopyScheduleButtons = (LinearLayout) getView().findViewById(R.id.copy_schedule_buttons);
				llCopyScheduleButtons.getLayoutParams().width = Config.bottomWidth;
			}
		}
	}
	
	@Override
	public void Update(String serial)
	{
		// Only updates for the source thermostat refresh mThermostat or raise the dialog; the list
		// is rebuilt for any serial.
		if (mThermostat.getSerialNumber().equals(serial))
		{
			// Looked up again to get fresh data; a null result means the thermostat is gone, so
			// the screen closes before the list is touched.
			mThermostat = NHHelper.findThermostatFromSerialNumber(mThermostat.getSerialNumber());
			if (mThermostat == null)
			{
				getActivity().onBackPressed();
				return;
			}
			// showAlert stops stacked dialogs until the user dismisses the current one.
			if (NHNotification.uploadError && !showAlert)
			{
				showAlert = true;
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle(getString(R.string.update_failed_title));
				alertDialog.setMessage(String.format(getString(R.string.update_failed_msg), mThermostat.getRoom()));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showAlert = false;
					}
				});
				alertDialog.show();
			}
		}
		
		updateList();
	}

	public void updateList()
	{
		if (Splash.thermostatParser != null)
		{
			// Saves the first visible row and its pixel offset so the rebuilt list opens at the
			// same spot.
			int currentItem = mList.getFirstVisiblePosition();
			int currentTop = 0;
			if (mList.getChildCount() > 0)
				currentTop = mList.getChildAt(0).getTop();
			mAdapter = new SeparatedListAdapter(getActivity(), R.layout.list_header);
			for (Groups group : Splash.thermostatParser.getNHThermostatsGet().getGroups())
			{
				if (NHHelper.groupHasThermostats(group))
				{
					ThemostatAdapter la = new ThemostatAdapter(getActivity(), true, group.getThermostats());
					String groupName = group.getGroupName();
					// Groups with no name are listed under the "ungrouped" label.
					if (!Helpers.isSet(groupName))
						groupName = getString(R.string.ungrouped);
					mAdapter.addSection(groupName, la);
				}
			}

			mList.setAdapter(mAdapter);
			// Clamps the restored position when the list shrank: saved position 10 with 8 entries
			// becomes 7.
			if (currentItem >= mAdapter.getCount())
				currentItem = mAdapter.getCount() -1 ;
			
			mList.setSelectionFromTop(currentItem, currentTop);
		}
	}
}

/*
 * Shows energy use in hours per group and per thermostat, computed from each thermostat's
 * energy-overview minutes. Initiate inflates into thermostats_holder, for each group, a header
 * holding the group total and then one row per thermostat, once; Update does not redraw these
 * rows. getEnergyHours turns minutes into whole hours and yields 0 when the value can't be read.
 */
package com.torvilia.app.fragment;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvilia.app.Config;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.R;
import com.torvilia.app.ThemostatAdapter;
import com.torvilia.app.activity.Splash;

import velrolor.helpers.Helpers;
import velrolor.views.SeparatedListAdapter;

import json.NHThermostatsGet.Groups;

public class EnergyOverview extends NHFragment
{
	private ListView mList;
	private SeparatedListAdapter mAdapter;

	@Override
	protected int getLayout()
	{
		return R.layout.fragment_energy_overview;
	}
	
	@Override
	public void Initiate()
	{
		if (Splash.thermostatParser != null)
		{
			setupTopbar(R.string.energy_overview, true);
			getView().findViewById(R.id.topbar).setBackgroundResource(R.color.nh_light_brown);
			
			LinearLayout llHolder = (LinearLayout) getView().findViewById(R.id.thermostats_holder);
			
			for (Groups group : Splash.thermostatParser.getNHThermostatsGet().getGroups())
			{
				// The group total adds hours that are already truncated: two thermostats with 90
				// minutes each give 1 + 1 = 2, not 3.
				int totalHours = 0;
				for (json.NHShared.Thermostat thermostat : group.getThermostats())
				{
					totalHours += getEnergyHours(thermostat);

				}
				
				// Inflated with no parent and then added to the holder, so header and rows stack
				// in group order.
				View header = getActivity().getLayoutInflater().inflate(R.layout.energy_overview_header, null);
				Helpers.setText(header, R.id.energy_overview_header_title, group.getGroupName());
				Helpers.setText(header, R.id.energy_overview_header_hours, totalHours + getString(R.string.energy_overview_hours));
				llHolder.addView(header);
				
				for (json.NHShared.Thermostat thermostat : group.getThermostats())
				{
					View entry = getActivity().getLayoutInflater().inflate(R.layout.energy_overview_entry, null);
					Helpers.setText(entry, R.id.energy_overview_entry_title, thermostat.getRoom());
					int thermostatHours = getEnergyHours(thermostat);
					
					Helpers.setText(entry, R.id.energy_overview_entry_hours, thermostatHours + getString(R.string.energy_overview_hours));
					llHolder.addView(entry);	
				}
			}
		}
	}
	
	@Override
	public void Update(String serial)
	{
		// This screen has no list view, so mList stays unset and there is no list to refresh.
		if (mList != null)
			updateList();
	}
	
	/**
	 * Integer division drops partial hours: 119 minutes give 1. Any exception while reading, such
	 * as a missing overview, is logged and counted as 0.
	 */
	private int getEnergyHours(json.NHShared.Thermostat thermostat)
	{
		int energyHours = 0;
		try
		{
			energyHours = thermostat.getEnergyOverview().getMinutes()/60;
		}
		catch (Exception e)
		{
			Log.d(Config.LOG_TAG, "Could not get energy overview for thermostat " + thermostat.getSerialNumber());
		}
		return energyHours;
	}

	/**
	 * Rebuilds the list when there is one; mList is never assigned in this class, so a caller must
	 * set it first.
	 */
	public void updateList()
	{
		// Keeps the first row's pixel offset, as CopySchedule does.
		int currentTop = mList.getChildCount() > 0 ? mList.getChildAt(0).getTop() : 0;
		// Saved before the adapter is replaced so the position can be restored afterwards.
		int currentItem = mList.getFirstVisiblePosition();
		mAdapter = new SeparatedListAdapter(getActivity(), R.layout.list_header);
		for (Groups group : Splash.thermostatParser.getNHThermostatsGet().getGroups())
		{
			if (NHHelper.groupHasThermostats(group))
			{
				ThemostatAdapter la = new ThemostatAdapter(getActivity(), false, group.getThermostats());
				// Group names are used as-is here, with no fallback label for unnamed groups.
				mAdapter.addSection(group.getGroupName(), la);
			}
		}

		mList.setAdapter(mAdapter);
		mList.setSelectionFromTop(currentItem, currentTop);
	}
}

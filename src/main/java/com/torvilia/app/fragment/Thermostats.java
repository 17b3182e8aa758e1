/*
 * Lists the account's thermostats grouped into sections and links to settings, the energy overview
 * and each thermostat's own screen. Initiate only wires the handlers and starts the notification
 * updater. Rows appear when Update calls updateList, which rebuilds the adapter from
 * Splash.thermostatParser. In demo mode, both the top bar back button and the back key leave demo
 * mode by restarting MainActivity.
 */
package com.torvilia.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvilia.app.Config;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.NHNotification;
import com.torvilia.app.R;
import com.torvilia.app.ThemostatAdapter;
import com.torvilia.app.activity.MainActivity;
import com.torvilia.app.activity.Splash;

import velrolor.helpers.Helpers;
import velrolor.views.SeparatedListAdapter;

import json.NHThermostatsGet.Groups;

public class Thermostats extends NHFragment {

	private ListView mList;
	private SeparatedListAdapter mAdapter; 
	
    @Override
    protected int getLayout() {
        return R.layout.fragment_thermostats;
    }
    
    public void Initiate() {
    	if (Splash.thermostatParser == null)
    		return;

    	setupTopbar(R.string.thermostats, Config.demoMode);

    	if (Config.demoMode)
    	{
    		getActivity().findViewById(R.id.topbar_back).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					//leave demo mode and restart the main activity
					Config.demoMode = false;

		            Intent intent = new Intent(getActivity(), MainActivity.class);
		            getActivity().startActivity(intent);
		            getActivity().finish();
				}
    		});
    	}
    	
        // call to start notification updater in the background
        NHNotification.Start();
        
    	mList = (ListView)getView().findViewById(R.id.thermostats_list);
    	
	    LinearLayout ll = (LinearLayout)getView().findViewById(R.id.topbar_button_right);
	    ll.setVisibility(View.VISIBLE);
	    ll.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Settings settings = new Settings();
				switchToFragment(settings);						
			}
	    });    	

	    getView().findViewById(R.id.thermostats_btn_energy_overview).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				switchToFragment(new EnergyOverview());
			}
	    });

    	mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position,
	            long id) {
	          Bundle args = new Bundle();
	          // The tapped row's tag becomes the serial number, and Config.lastThermostatUpdate is
	          // cleared before the thermostat screen opens.
	          args.putString("serialNumber", "" + view.getTag());
	          Thermostat thermostatAccount = new Thermostat();
	          Config.lastThermostatUpdate = null;
	          thermostatAccount.setArguments(args);
	    	  switchToFragment(thermostatAccount);
	        }
    	});
    }
 
    @Override
    public void Update(String update) {
    	updateList();
    }
    
	/**
	 * Returns true when the back press was handled here, which happens only in demo mode.
	 * Returning false leaves it to the caller.
	 */
	public boolean onBackPressed()
	{
		if (Config.demoMode)
		{
			//leave demo mode and restart the main activity
			Config.demoMode = false;

            Intent intent = new Intent(getActivity(), MainActivity.class);
            getActivity().startActivity(intent);
            getActivity().finish();

            return true;
		}
		else
			return false;
	}
	
    public void updateList()
    {
    	// With no thermostats loaded, the list is left as it is.
    	if (Splash.thermostatParser == null)
    		return;
    	
		// The first row's pixel offset and the first visible row are kept so the rebuilt list
		// reopens at the same place.
		int top = mList.getChildCount() > 0 ? mList.getChildAt(0).getTop() : 0;
    	int position = mList.getFirstVisiblePosition();
    	
        mAdapter = new SeparatedListAdapter(getActivity(),R.layout.list_header);
        
        // Groups with no thermostats get no section. A group without a name is listed under the
        // ungrouped label.
        for(Groups group:Splash.thermostatParser.getNHThermostatsGet().getGroups())
        {
        	if (NHHelper.groupHasThermostats(group))
        	{
            	ThemostatAdapter thermostatsAdapter = new ThemostatAdapter(getActivity(),false,group.getThermostats());
            	String groupName = group.getGroupName();
            	if (!Helpers.isSet(groupName))
            		groupName = getString(R.string.ungrouped);
            	mAdapter.addSection(groupName, thermostatsAdapter);
        	}
        }
        
        mList.setAdapter(mAdapter);
		// Restores the saved first row and its pixel offset after the new adapter resets the
		// scroll.
		mList.setSelectionFromTop(position, top);
    }
}

/*
 * Shows the settings screen for one thermostat, found by the serial number in the fragment
 * arguments. It has rows that open the thermostat's program and schedule-copy screens, and each
 * row passes that serial number on to the next fragment.
 */
package com.torvilia.app.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.R;
import com.torvilia.app.activity.Splash;

import java.util.ArrayList;

public class ThermostatSettings extends NHFragment {

	private json.NHShared.Thermostat mThermostat;
	boolean on;
    
    @Override
    protected int getLayout() {
        return R.layout.fragment_thermostat_settings;
    } 

    public void Initiate() {
    	if (Splash.thermostatParser == null)
    		return;
    	
    	setupTopbar(R.string.thermostat_settings, true);
    	on = true;
    	// Resets Program's shared flag each time this screen is built, before any program screen
    	// is opened from it.
    	Program.makingChanges = false;
    	
        String serialNumber = getArguments().getString("serialNumber", "");
        // A missing argument gives an empty serial number. Both click handlers call
        // getSerialNumber on the thermostat found here.
        mThermostat = NHHelper.findThermostatFromSerialNumber(serialNumber);
        
        RelativeLayout mProgram = (RelativeLayout)getView().findViewById(R.id.thermostat_settings_program_layout);
        mProgram.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
		        Bundle args = new Bundle();
		        args.putString("serialNumber", mThermostat.getSerialNumber());
				Program program = new Program();
				program.setArguments(args);
				switchToFragment(program);
			}        	
        });
        
        RelativeLayout mCopySchedule = (RelativeLayout)getView().findViewById(R.id.thermostat_settings_copy_schedule_layout);
        mCopySchedule.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
		        Bundle args = new Bundle();
		        args.putString("serialNumber", mThermostat.getSerialNumber());
		        // CopySchedule keeps its selection in static fields, so they are emptied before
		        // each new copy screen.
		        CopySchedule.selectedThermostats = new ArrayList<>();
		        CopySchedule.serialNumber = "";
				CopySchedule copySchedule = new CopySchedule();
				copySchedule.setArguments(args);
				switchToFragment(copySchedule);
			}        	
        });
    }
    
    public void Update(String update) {}
}

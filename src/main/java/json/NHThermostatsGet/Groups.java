/*
 * Plain holder for a named group of thermostats, filled by Gson through field names; the getter
 * hands out the held list itself, not a copy.
 */
package json.NHThermostatsGet;

import java.util.ArrayList;

import json.NHShared.Thermostat;

public class Groups {
	private String GroupName;
	private ArrayList<Thermostat> Thermostats;
	
	public String getGroupName() {
		return GroupName;
	}
	public void setGroupName(String groupName) {
		this.GroupName = groupName;
	}
	public ArrayList<Thermostat> getThermostats() {
		return Thermostats;
	}
	public void setThermostats(ArrayList<Thermostat> thermostats) {
		this.Thermostats = thermostats;
	}

}

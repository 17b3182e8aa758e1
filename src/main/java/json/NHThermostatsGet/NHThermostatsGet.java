package json.NHThermostatsGet;

import java.util.ArrayList;

/**
 * Root of the thermostats reply: the account's thermostats by group.
 */
public class NHThermostatsGet {
	/**
	 * Named like the reply's Groups key, as the other JSON model fields follow the reply's keys.
	 */
	private ArrayList<Groups> Groups;

	public ArrayList<Groups> getGroups() {
		return Groups;
	}
	public void setGroups(ArrayList<Groups> groups) {
		this.Groups = groups;
	}
}

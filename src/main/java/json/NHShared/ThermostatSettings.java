/*
 * Holds the writable subset of thermostat fields and serializes them to JSON with Gson through
 * toJson.
 */
package json.NHShared;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ThermostatSettings {
    private int SetPointTemp;
    private int ScheduleMode;
    private int OperatingMode;
    private String HoldSetPointDateTime;
    private ArrayList<Schedules> Schedules;

    public int getSetPointTemp() {
        return SetPointTemp;
    }

    public void setSetPointTemp(int SetPointTemp) {
        this.SetPointTemp = SetPointTemp;
    }

    public int getScheduleMode() {
        return ScheduleMode;
    }

    public void setScheduleMode(int ScheduleMode) {
        this.ScheduleMode = ScheduleMode;
    }

    public int getOperatingMode() {
        return OperatingMode;
    }

    public void setOperatingMode(int OperatingMode) {
        this.OperatingMode = OperatingMode;
    }

    public String getHoldSetPointDateTime() {
        return HoldSetPointDateTime;
    }

    public void setHoldSetPointDateTime(String HoldSetPointDateTime) {
        this.HoldSetPointDateTime = HoldSetPointDateTime;
    }

    public ArrayList<Schedules> getSchedules() {
        return Schedules;
    }

    public void setSchedules(ArrayList<Schedules> Schedules) {
        this.Schedules = Schedules;
    }

    /**
     * Gson omits null fields by default but always writes ints. For example, setting only
     * SetPointTemp to 21 yields SetPointTemp 21, ScheduleMode 0 and OperatingMode 0, with no
     * HoldSetPointDateTime or Schedules keys.
     */
    public String toJson()
    {
        try {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
        catch (Exception e) {
            // Serialization errors are printed and turned into a null return, which callers must
            // check for.
            e.printStackTrace();
            return null;
        }
    }

}

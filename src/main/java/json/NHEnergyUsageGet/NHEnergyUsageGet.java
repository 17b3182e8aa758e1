/*
 * Top-level object that NHEnergyUsageGetParser fills from JSON: an EnergyUsage array plus a
 * MondayIsFirstDay flag.
 */
package json.NHEnergyUsageGet;

import java.util.ArrayList;

public class NHEnergyUsageGet {
    private ArrayList<EnergyUsage> EnergyUsage;
    /**
     * Stays false when the JSON lacks this key, since Gson leaves primitives it does not set at
     * their defaults.
     */
    private boolean MondayIsFirstDay;

    public ArrayList<EnergyUsage> getEnergyUsage() {
        return EnergyUsage;
    }

    public void setEnergyUsage(ArrayList<EnergyUsage> EnergyUsage) {
        this.EnergyUsage = EnergyUsage;
    }

    public boolean getMondayIsFirstDay() {
        return MondayIsFirstDay;
    }

    public void setMondayIsFirstDay(boolean MondayIsFirstDay) {
        this.MondayIsFirstDay = MondayIsFirstDay;
    }
}

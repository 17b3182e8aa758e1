/*
 * Gson-mapped holder for one JSON EnergyUsage entry, wrapping its Usage array of Usage objects.
 */
package json.NHEnergyUsageGet;

import java.util.ArrayList;

public class EnergyUsage {
    private ArrayList<Usage> Usage;

    public ArrayList<Usage> getUsage() {
        return Usage;
    }

    public void setUsage(ArrayList<Usage> Usage) {
        this.Usage = Usage;
    }
}

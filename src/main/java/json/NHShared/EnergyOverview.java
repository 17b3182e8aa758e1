/*
 * Gson-mapped nested object of Thermostat holding a single integer Minutes value.
 */
package json.NHShared;

public class EnergyOverview {
    private int Minutes;

    public int getMinutes() {
        return Minutes;
    }

    public void setMinutes(int Minutes) {
        this.Minutes = Minutes;
    }
}

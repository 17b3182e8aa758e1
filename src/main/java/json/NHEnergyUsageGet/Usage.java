/*
 * Gson-mapped JSON entry holding one integer Minutes value, which is 0 when the key is absent.
 */
package json.NHEnergyUsageGet;

public class Usage {
    private int Minutes;

    public int getMinutes() {
        return Minutes;
    }

    public void setMinutes(int Minutes) {
        this.Minutes = Minutes;
    }
}

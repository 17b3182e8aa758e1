/*
 * Gson-mapped notification payload carrying a shared Thermostat object along with integer
 * SequenceNr and Action values.
 */
package json.NHNotificationGet;

import json.NHShared.Thermostat;

public class NHNotificationGet {
    private Thermostat Thermostat;
    /**
     * Missing SequenceNr or Action keys leave these fields at 0, which cannot be told apart from
     * an explicit 0.
     */
    private int SequenceNr;
    private int Action;

    public Thermostat getThermostat() {
        return Thermostat;
    }

    public void setThermostat(Thermostat Thermostat) {
        this.Thermostat = Thermostat;
    }

    public int getSequenceNr() {
        return SequenceNr;
    }

    public void setSequenceNr(int SequenceNr) {
        this.SequenceNr = SequenceNr;
    }

    public int getAction() {
        return Action;
    }

    public void setAction(int Action) {
        this.Action = Action;
    }
}

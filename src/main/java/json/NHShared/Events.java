/*
 * Gson-mapped schedule event with an active flag, a Clock string, a ScheduleType code and a
 * TempFloor integer.
 */
package json.NHShared;

public class Events {
    private boolean Active;
    /**
     * Kept as the raw JSON string; no time parsing happens here, so any format check is left to
     * the caller.
     */
    private String Clock;
    private int ScheduleType;
    private int TempFloor;

    public int getTempFloor() {
        return TempFloor;
    }

    public void setTempFloor(int TempFloor) {
        this.TempFloor = TempFloor;
    }

    public int getScheduleType() {
        return ScheduleType;
    }

    public void setScheduleType(int ScheduleType) {
        this.ScheduleType = ScheduleType;
    }

    public String getClock() {
        return Clock;
    }

    public void setClock(String Clock) {
        this.Clock = Clock;
    }

    public boolean getActive() {
        return Active;
    }

    public void setActive(boolean Active) {
        this.Active = Active;
    }
}

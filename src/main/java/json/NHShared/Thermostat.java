/*
 * Holds one thermostat's state as decoded by Gson, which maps each capitalized field to the JSON
 * key of the same name, so renaming a field changes the wire format. NHNotificationGet embeds it,
 * and it nests a Schedules list and an EnergyOverview object. Accessors hand out the stored
 * references directly, so changing a returned list changes this object.
 */
package json.NHShared;

import java.util.ArrayList;

public class Thermostat {
    /**
     * Null when the JSON has no Schedules key; otherwise Gson builds a fresh ArrayList for the
     * declared type.
     */
    private ArrayList<Schedules> Schedules;
    private EnergyOverview EnergyOverview;
    /**
     * Temperature fields are plain ints, so a missing key reads as 0 rather than as unknown.
     */
    private int SetPointTemp;
    private int Temperature;
    private String SerialNumber;
    private int ScheduleMode;
    private String Room;
    private int OperatingMode;
    /**
     * Online, Heating and Confirmed default to false when their keys are missing.
     */
    private boolean Online;
    private int MinTemp;
    private int MaxTemp;
    /**
     * Kept as the raw JSON string and null when absent; this class does no date parsing.
     */
    private String HoldSetPointDateTime;
    private boolean Heating;
    /**
     * An absent ErrorCode reads as 0, the same value an explicit 0 would give.
     */
    private int ErrorCode;
    private String Email;
    private String GroupName;
    private boolean Confirmed;
    /**
     * The offset is kept as text, so it must be parsed before any arithmetic.
     */
    private String TZOffset;

    public String getTZOffset() {
        return TZOffset;
    }

    public void setTZOffset(String TZOffset) {
        this.TZOffset = TZOffset;
    }

    public int getTemperature() {
        return Temperature;
    }

    public void setTemperature(int Temperature) {
        this.Temperature = Temperature;
    }

    public int getSetPointTemp() {
        return SetPointTemp;
    }

    public void setSetPointTemp(int SetPointTemp) {
        this.SetPointTemp = SetPointTemp;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public void setSerialNumber(String SerialNumber) {
        this.SerialNumber = SerialNumber;
    }

    public int getScheduleMode() {
        return ScheduleMode;
    }

    public void setScheduleMode(int ScheduleMode) {
        this.ScheduleMode = ScheduleMode;
    }

    public String getRoom() {
        return Room;
    }

    public void setRoom(String Room) {
        this.Room = Room;
    }

    public int getOperatingMode() {
        return OperatingMode;
    }

    public void setOperatingMode(int OperatingMode) {
        this.OperatingMode = OperatingMode;
    }

    public boolean getOnline() {
        return Online;
    }

    public void setOnline(boolean Online) {
        this.Online = Online;
    }

    public int getMinTemp() {
        return MinTemp;
    }

    public void setMinTemp(int MinTemp) {
        this.MinTemp = MinTemp;
    }

    public int getMaxTemp() {
        return MaxTemp;
    }

    public void setMaxTemp(int MaxTemp) {
        this.MaxTemp = MaxTemp;
    }

    public String getHoldSetPointDateTime() {
        return HoldSetPointDateTime;
    }

    public void setHoldSetPointDateTime(String HoldSetPointDateTime) {
        this.HoldSetPointDateTime = HoldSetPointDateTime;
    }

    public boolean getHeating() {
        return Heating;
    }

    public void setHeating(boolean Heating) {
        this.Heating = Heating;
    }

    public int getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(int ErrorCode) {
        this.ErrorCode = ErrorCode;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String Email) {
        this.Email = Email;
    }

    public boolean getConfirmed() {
        return Confirmed;
    }

    public void setConfirmed(boolean Confirmed) {
        this.Confirmed = Confirmed;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String GroupName) {
        this.GroupName = GroupName;
    }

    /**
     * Returns the live list, not a copy; edits made through it are seen by later serialization.
     */
    public ArrayList<Schedules> getSchedules() {
        return Schedules;
    }

    public void setSchedules(ArrayList<Schedules> Schedules) {
        this.Schedules = Schedules;
    }

    public EnergyOverview getEnergyOverview() {
        return EnergyOverview;
    }

    public void setEnergyOverview(EnergyOverview EnergyOverview) {
        this.EnergyOverview = EnergyOverview;
    }
}

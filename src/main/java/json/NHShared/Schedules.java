package json.NHShared;

import java.util.ArrayList;

/**
 * One weekday's schedule; days with the same WeekDayGrpNo share one program.
 */
public class Schedules {
    /**
     * Days with equal numbers share one program; a new program numbers its groups from 1, in the
     * order of each group's first day.
     */
    private int WeekDayGrpNo;
    private ArrayList<Events> Events;

    public int getWeekDayGrpNo() {
        return WeekDayGrpNo;
    }

    public void setWeekDayGrpNo(int WeekDayGrpNo) {
        this.WeekDayGrpNo = WeekDayGrpNo;
    }

    public ArrayList<Events> getEvents() {
        return Events;
    }

    public void setEvents(ArrayList<Events> Events) {
        this.Events = Events;
    }
}

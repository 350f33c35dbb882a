package id.co.valroza.dobbs.plugin.model;

/**
 * A break window (start and end time) from app_fd_vip_break_time or a time-off row, with the
 * weekday it belongs to.
 */
public class BreakTimeHours {

    private String startBreakTime;
    private String endBreakTime;
    private String day;

    public BreakTimeHours() {
    }

    public String getStartBreakTime() {
        return startBreakTime;
    }

    public void setStartBreakTime(String startBreakTime) {
        this.startBreakTime = startBreakTime;
    }

    public String getEndBreakTime() {
        return endBreakTime;
    }

    public void setEndBreakTime(String endBreakTime) {
        this.endBreakTime = endBreakTime;
    }

    public void setDay(String day) {
        this.day = day;
    }
}

package id.co.valroza.dobbs.plugin.model;

/**
 * One app_fd_vip_doc_opr_day row: the day and its hours as "start-end".
 */
public class OperationDay {

    private String day;
    private String time;

    public OperationDay() {
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}

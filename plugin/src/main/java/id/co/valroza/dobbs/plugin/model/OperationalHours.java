/*
 * Holds one weekday's hours. There are no setters, so the values are fixed at construction; the
 * no-argument constructor leaves all five fields null.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * A doctor's visit or telemedicine hours for one weekday (app_fd_vip_visit_hours or
 * app_fd_vip_tm_hours).
 */
public class OperationalHours {

    private String startTime;
    private String endTime;
    /**
     * slotInterval is text here, unlike the int in AppointmentsModel, so moving it across needs a
     * parse.
     */
    private String slotInterval;
    private String day;
    private String appointmentType;

    public OperationalHours() {
    }

    /**
     * The order is start, end, interval, day, type. All five are strings, so a swapped pair
     * compiles without any complaint.
     */
    public OperationalHours(String startTime, String endTime, String slotInterval, String day, String appointmentType) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.slotInterval = slotInterval;
        this.day = day;
        this.appointmentType = appointmentType;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getDay() {
        return day;
    }
}

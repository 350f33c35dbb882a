/*
 * Holds slot or period values as text, filled one by one through setters, with each field starting
 * null. Nothing is parsed or checked, so the from and to bounds are not compared with each other.
 * dateFrom/dateTo and timeFrom/timeTo describe a slot, while startDate, endDate and countData are
 * a separate group.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * A row of app_fd_vip_appointment_slot (dates, times and appointment type) or, for the
 * subscription period check, a subscription detail's start and end date with the match count.
 */
public class AppointmentSlot {

    /**
     * A slot's times are kept as a text pair; a timeFrom later than timeTo is accepted unchanged.
     */
    private String timeFrom;
    private String timeTo;
    private String dateFrom;
    private String dateTo;
    private String appointmentType;
    private String startDate;
    private String endDate;
    /**
     * The count is held as text rather than a number, so a reader has to parse it before doing
     * arithmetic.
     */
    private String countData;

    public AppointmentSlot() {
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public String getAppointmentType() {
        return appointmentType;
    }

    public void setAppointmentType(String appointmentType) {
        this.appointmentType = appointmentType;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setCountData(String countData) {
        this.countData = countData;
    }
}

/*
 * Holds a time-off period as four text bounds and two booleans. Both booleans start false, so a
 * new TimeOff reads as not found and not all-day until setters change them.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * A doctor's time-off period covering a date. exist is false when no period was found.
 */
public class TimeOff {

    private String dateFrom;
    private String dateTo;
    /**
     * timeFrom and timeTo are text and are not checked against each other or against allDay.
     */
    private String timeFrom;
    private String timeTo;
    /**
     * Primitive flag; a period whose allDay is never set is treated as partial.
     */
    private boolean allDay;
    private boolean exist;

    public TimeOff() {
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

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }
}

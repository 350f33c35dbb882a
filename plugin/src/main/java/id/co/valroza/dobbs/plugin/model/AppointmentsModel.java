/*
 * Bean for a doctor's schedule on one date, and for one slot cut from it. Every field is set
 * through its own setter with no checks. Strings start null, the two booleans start false and the
 * two ints start 0, so a fresh object reads as a free, non-time-off slot with interval 0.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * A doctor's visit or telemedicine hours for one date, and also one time slot of that day with
 * its booked, time-off and part-of-day marks. Times are "HH:mm" text, the slot interval is in
 * minutes.
 */
public class AppointmentsModel {

    private String idDoctor;
    private String date;
    private String day;
    private String startTime;
    private String endTime;
    /**
     * Break window for the day, in the same text form as startTime and endTime; the two bounds are
     * not checked against each other.
     */
    private String startBreakTime;
    private String endBreakTime;
    /**
     * slotInterval is an int count of minutes and defaults to 0. For example, 09:00 to 10:00
     * stepped at 15 gives four steps, while an unset interval of 0 gives no forward progress.
     */
    private int slotInterval;
    /**
     * booked and timeOff are primitive booleans, so a slot whose marks are never set reads as free
     * and not on time off.
     */
    private boolean booked;
    private String patientUsername;
    private String type;
    private boolean timeOff;
    private String partOfDay;
    /**
     * This int is kept beside the text time field; the two are set separately and nothing here
     * keeps them in step.
     */
    private int timeInNumber;
    private String time;

    public AppointmentsModel() {
    }

    public String getIdDoctor() {
        return idDoctor;
    }

    public void setIdDoctor(String idDoctor) {
        this.idDoctor = idDoctor;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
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

    public int getSlotInterval() {
        return slotInterval;
    }

    public void setSlotInterval(int slotInterval) {
        this.slotInterval = slotInterval;
    }

    public boolean isBooked() {
        return booked;
    }

    public void setBooked(boolean booked) {
        this.booked = booked;
    }

    public String getPatientUsername() {
        return patientUsername;
    }

    public void setPatientUsername(String patientUsername) {
        this.patientUsername = patientUsername;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isTimeOff() {
        return timeOff;
    }

    public void setTimeOff(boolean timeOff) {
        this.timeOff = timeOff;
    }

    public String getPartOfDay() {
        return partOfDay;
    }

    public void setPartOfDay(String partOfDay) {
        this.partOfDay = partOfDay;
    }

    public void setTimeInNumber(int timeInNumber) {
        this.timeInNumber = timeInNumber;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}

/*
 * One wide bean serves several record shapes: detail rows, payment rows, master codes and lengths,
 * and temporary rows. Each of its sixteen fields is a String with a getter and a setter. Fields a
 * caller does not set stay null, so code reading an instance must know which shape filled it.
 * Nothing is parsed or checked.
 */
package id.co.valroza.dobbs.plugin.model;

/**
 * Subscription data as the subscription plugins read it: a detail row with its header and master
 * type, a payment row, a master subscription's code and length, or an app_fd_vip_subscription_tmp
 * row.
 */
public class Subscription {

    private String id;
    private String idPatient;
    private String idDoctor;
    /**
     * subscriptionType and type are independent fields; nothing here ties one to the other.
     */
    private String subscriptionType;
    private String startDate;
    private String endDate;
    private String type;
    /**
     * datePaid, charges and paymentRef keep payment values as text.
     */
    private String datePaid;
    private String charges;
    private String paymentRef;
    /**
     * subsID is a different field from id, and the two can hold different values.
     */
    private String subsID;
    private String subsCode;
    /**
     * A day count held as text. For example, "30" must be parsed to 30 before it can be added to a
     * start date.
     */
    private String totalDay;
    private String createdBy;
    private String createdByName;
    /**
     * displayDate is separate text; setting it changes neither startDate nor endDate.
     */
    private String displayDate;

    public Subscription() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdPatient() {
        return idPatient;
    }

    public void setIdPatient(String idPatient) {
        this.idPatient = idPatient;
    }

    public String getIdDoctor() {
        return idDoctor;
    }

    public void setIdDoctor(String idDoctor) {
        this.idDoctor = idDoctor;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDatePaid() {
        return datePaid;
    }

    public void setDatePaid(String datePaid) {
        this.datePaid = datePaid;
    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public String getPaymentRef() {
        return paymentRef;
    }

    public void setPaymentRef(String paymentRef) {
        this.paymentRef = paymentRef;
    }

    public String getSubsID() {
        return subsID;
    }

    public void setSubsID(String subsID) {
        this.subsID = subsID;
    }

    public String getSubsCode() {
        return subsCode;
    }

    public void setSubsCode(String subsCode) {
        this.subsCode = subsCode;
    }

    public String getTotalDay() {
        return totalDay;
    }

    public void setTotalDay(String totalDay) {
        this.totalDay = totalDay;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public String getDisplayDate() {
        return displayDate;
    }

    public void setDisplayDate(String displayDate) {
        this.displayDate = displayDate;
    }
}

/*
 * Builds a JSON view of one doctor's appointment slots for one day and consult type, served
 * through the plugin web-service hook. webService loads the day's schedule through the DAO and
 * stops with status false on an all-day time-off. Otherwise it walks from start to end time in
 * slot-interval steps, marks each slot as booked or inside a break, and groups the slots into
 * morning, afternoon and evening arrays with counts. Times move between "HH:mm" strings and
 * minutes since midnight via getTimeToNumber and getNumberToTime, so every comparison is on
 * integer minutes.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.dao.AppointmentsDao;
import id.co.valroza.dobbs.plugin.model.AppointmentsModel;
import id.co.valroza.dobbs.plugin.model.BookedAppointment;
import id.co.valroza.dobbs.plugin.model.BreakTimeHours;
import id.co.valroza.dobbs.plugin.model.TimeOff;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joget.apps.app.service.AppUtil;
import org.joget.apps.form.model.Element;
import org.joget.apps.form.model.FormData;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.PluginWebSupport;
import org.joget.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appointments extends Element implements PluginWebSupport {

    public static String pluginName = "DOBBS - Appointments";
    /**
     * One DAO instance per plugin object, used by every request this object serves.
     */
    AppointmentsDao dao = new AppointmentsDao();

    /**
     * Returns no markup, so as a form element this plugin shows nothing; its output comes only
     * from webService.
     */
    @Override
    public String renderTemplate(FormData formData, Map map) {
        return "";
    }

    @Override
    public String getName() {
        return pluginName;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return pluginName;
    }

    @Override
    public String getLabel() {
        return pluginName;
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

    /**
     * Writes exactly one JSON object to the response on every branch unless a JSONException is
     * thrown first; in that case only the log records it. The order of checks is login, then the
     * three required parameters, then a usable schedule, then all-day time-off, so each failure
     * gets its own message.
     */
    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        WorkflowUserManager workflowUserManager = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        JSONObject mainObj = new JSONObject();

        if (!workflowUserManager.isCurrentUserAnonymous()) {
            // All three parameters must be present by name; an empty value still passes this
            // check.
            if (request.getParameterMap().containsKey("id_doctor") && request.getParameterMap().containsKey("date") && request.getParameterMap().containsKey("type")) {
                String idDoctor = request.getParameter("id_doctor");
                String date = request.getParameter("date");
                String type = request.getParameter("type");
                String username = workflowUserManager.getCurrentUsername();
                //getting available slot
                AppointmentsModel schedule = new AppointmentsModel();
                // The type match ignores case; any value other than Visit or TM keeps the freshly
                // constructed model.
                if ("Visit".equalsIgnoreCase(type)) {
                    schedule = dao.getVisit(idDoctor, date);
                } else if ("TM".equalsIgnoreCase(type)) {
                    schedule = dao.getTeleMedicine(idDoctor, date);
                }

                // The schedule is usable only with a non-empty doctor id and a positive slot
                // interval; a zero interval would never advance the pointer in the slot loop
                // below.
                if ((schedule.getIdDoctor() != null) && (!"".equalsIgnoreCase(schedule.getIdDoctor())) && (schedule.getSlotInterval() > 0)) {
                    JSONObject timeOffObj = new JSONObject();
                    TimeOff timeOff = new TimeOff();
                    timeOff = dao.getTimeOff(idDoctor, date);
                    // Only an all-day time-off blocks the day; a partial time-off still produces
                    // slots and is reported only in the timeoff object, without marking any slot.
                    if (timeOff.isExist() && timeOff.isAllDay()) {
                        try {
                            timeOffObj.put("status", timeOff.isExist());
                            timeOffObj.put("date_from", timeOff.getDateFrom());
                            timeOffObj.put("date_to", timeOff.getDateTo());
                            timeOffObj.put("time_from", timeOff.getTimeFrom());
                            timeOffObj.put("time_to", timeOff.getTimeTo());
                            timeOffObj.put("all_day", timeOff.isAllDay());
                            mainObj.put("status", false);
                            mainObj.put("timeoff", timeOffObj);
                            mainObj.put("message", "Appointment time is not available.");
                            mainObj.write(response.getWriter());
                        } catch (JSONException ex) {
                            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
                        }

                    } else {
                        //getting all slot available
                        List<AppointmentsModel> list = new ArrayList<>();
                        List<BookedAppointment> listAppointment = new ArrayList<>();
                        List<BreakTimeHours> listBreak = new ArrayList<>();

                        // Schedule bounds become minutes since midnight, e.g. 08:00 becomes 480
                        // and 10:00 becomes 600.
                        int intStartTime = getTimeToNumber(schedule.getStartTime());
                        int intEndTime = getTimeToNumber(schedule.getEndTime());
                        int pointer = intStartTime;

                        //getting booked slot
                        listAppointment = dao.getBookedAppointment(idDoctor, date, type);
                        // Break times follow the same type split as the schedule, except that any
                        // non-Visit type uses the TM breaks; booked appointments are filtered by
                        // the raw type string.
                        if ("Visit".equalsIgnoreCase(type)) {
                            listBreak = dao.getBreakTimeVisit(idDoctor, date);
                        } else {
                            listBreak = dao.getBreakTimeTM(idDoctor, date);
                        }

                        // The end time itself is never a slot: with 480 to 600 and a 30-minute
                        // interval, the slots are 480, 510, 540 and 570, that is 08:00 to 09:30.
                        while (pointer < intEndTime) {

                            AppointmentsModel slot = new AppointmentsModel();
                            slot.setBooked(false);
                            slot.setPatientUsername("");
                            slot.setType("");
                            //Check booked slot
                            for (BookedAppointment bookedAppointment : listAppointment) {
                                if (pointer == getTimeToNumber(bookedAppointment.getAppointmentTime())) {
                                    slot.setBooked(true);
                                    //only the booking patient and the doctor see who booked
                                    if (username.equalsIgnoreCase(bookedAppointment.getPatientUsername()) || username.equalsIgnoreCase(idDoctor)) {
                                        slot.setPatientUsername(bookedAppointment.getPatientUsername());
                                    }
                                    slot.setType(bookedAppointment.getAppointmentType());
                                }
                            }

                            //Check break time
                            for (BreakTimeHours breakTime : listBreak) {
                                // A break covers its start minute but not its end minute, so with
                                // a 12:00 to 13:00 break a 13:00 slot is not marked; the loop
                                // stops at the first matching break so a later break cannot reset
                                // the flag.
                                if ((pointer >= getTimeToNumber(breakTime.getStartBreakTime())) && (pointer < getTimeToNumber(breakTime.getEndBreakTime()))) {
                                    slot.setTimeOff(true);
                                    break;
                                } else {
                                    slot.setTimeOff(false);
                                }
                            }

                            // A slot outside these ranges, e.g. 01:00 (60) or 23:30 (1410), gets
                            // no part of day and is left out of every output array below, though
                            // it was still built.
                            if ((pointer >= 120) && (pointer <= 719)) { //(min: 02:00 max: 11:59)
                                slot.setPartOfDay("morning");
                            } else if ((pointer >= 720) && (pointer <= 1020)) { //(min: 12:00 max: 17:00)
                                slot.setPartOfDay("afternoon");
                            } else if ((pointer >= 1021) && (pointer <= 1380)) { //(min: 17:01 max: 23:00)
                                slot.setPartOfDay("evening");
                            }
                            slot.setTimeInNumber(pointer);
                            slot.setTime(getNumberToTime(pointer));

                            list.add(slot);

                            // Slots step by the interval from the start time, not from clock
                            // boundaries, so a 08:10 start with 20 minutes gives 08:10, 08:30,
                            // 08:50.
                            pointer = pointer + schedule.getSlotInterval();
                        }

                        boolean status = true;
                        String message = "";
                        JSONObject dataObj = new JSONObject();
                        JSONArray listMorning = new JSONArray();
                        JSONArray listAfternoon = new JSONArray();
                        JSONArray listEvening = new JSONArray();
                        try {
                            // On this path the timeoff object is always sent, with status false
                            // when no time-off exists, so the client can read one shape either
                            // way.
                            timeOffObj.put("status", timeOff.isExist());
                            timeOffObj.put("date_from", timeOff.getDateFrom());
                            timeOffObj.put("date_to", timeOff.getDateTo());
                            timeOffObj.put("time_from", timeOff.getTimeFrom());
                            timeOffObj.put("time_to", timeOff.getTimeTo());
                            timeOffObj.put("all_day", timeOff.isAllDay());
                            mainObj.put("timeoff", timeOffObj);
                            dataObj.put("id_doctor", schedule.getIdDoctor());
                            dataObj.put("date", schedule.getDate());
                            dataObj.put("day", schedule.getDay());
                            dataObj.put("slot_interval", schedule.getSlotInterval());
                            dataObj.put("start_time", schedule.getStartTime());
                            dataObj.put("end_time", schedule.getEndTime());
                            dataObj.put("start_break_time", schedule.getStartBreakTime());
                            dataObj.put("end_break_time", schedule.getEndBreakTime());
                            mainObj.put("data", dataObj);
                        } catch (JSONException ex) {
                            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
                        }
                        int recordMorning = 0;
                        int recordAfternoon = 0;
                        int recordEvening = 0;
                        // Each slot goes into at most one array, and the record count of each part
                        // matches that array's length.
                        for (AppointmentsModel item : list) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("time", item.getTime());
                                obj.put("patient_username", item.getPatientUsername());
                                obj.put("is_booked", item.isBooked());
                                obj.put("type", item.getType());
                                obj.put("is_timeoff", item.isTimeOff());
                            } catch (JSONException ex) {
                                // A failed put marks the whole response status false with the last
                                // error message, but the partly filled slot object is still added.
                                status = false;
                                message = ex.getMessage();
                                LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
                            }
                            if ("morning".equalsIgnoreCase(item.getPartOfDay())) {
                                listMorning.put(obj);
                                recordMorning += 1;
                            } else if ("afternoon".equalsIgnoreCase(item.getPartOfDay())) {
                                listAfternoon.put(obj);
                                recordAfternoon += 1;
                            } else if ("evening".equalsIgnoreCase(item.getPartOfDay())) {
                                listEvening.put(obj);
                                recordEvening += 1;
                            }
                        }

                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("data", listMorning);
                            obj.put("records", recordMorning);
                            mainObj.put("morning", obj);

                            obj = new JSONObject();
                            obj.put("data", listAfternoon);
                            obj.put("records", recordAfternoon);
                            mainObj.put("afternoon", obj);

                            obj = new JSONObject();
                            obj.put("data", listEvening);
                            obj.put("records", recordEvening);
                            mainObj.put("evening", obj);

                            mainObj.put("status", status);
                            mainObj.put("message", message);
                            // Status and message are set last, so status stays true unless a
                            // per-slot put failed.
                            mainObj.write(response.getWriter());
                        } catch (JSONException ex) {
                            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
                        }
                    }
                } else {
                    // Covers both a missing schedule and a non-positive slot interval with the
                    // same message.
                    try {
                        mainObj.put("status", false);
                        mainObj.put("message", "Appointment time is not available.");
                        mainObj.write(response.getWriter());
                    } catch (JSONException ex) {
                        LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
                    }
                }

            } else {
                try {
                    mainObj.put("status", false);
                    mainObj.put("message", "missing parameter required");
                    mainObj.write(response.getWriter());
                } catch (JSONException ex) {
                    LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
                }
            }
        } else {
            try {
                mainObj.put("status", false);
                mainObj.put("message", "you must login first.");
                mainObj.write(response.getWriter());
            } catch (JSONException ex) {
                LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
            }
        }
    }

    /**
     * Parses "HH:mm" into minutes since midnight, e.g. "09:05" gives 9 * 60 + 5 = 545. A string
     * that fails to parse returns 0, which equals midnight, and the error goes only to standard
     * output.
     */
    public static int getTimeToNumber(String time) {
        int timeOnNumber = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Date d;
        try {
            d = formatter.parse(time);
            timeOnNumber = (d.getHours() * 60) + d.getMinutes();
        } catch (ParseException ex) {
            System.out.println("Error Parse : " + ex.getMessage());
        }
        return timeOnNumber;
    }

    /**
     * Inverse of getTimeToNumber: 545 gives 9 and 5, padded to "09:05". Values of 1440 or more are
     * not wrapped, so 1500 gives "25:00".
     */
    public static String getNumberToTime(int number) {
        int hours = number / 60;
        int minutes = number % 60;
        String stringHours = String.valueOf(hours);
        String stringMinutes = String.valueOf(minutes);

        // Pads only single-digit parts, so each part has at least two digits.
        stringHours = ((stringHours.length() == 1) ? ("0" + stringHours) : stringHours);
        stringMinutes = ((stringMinutes.length() == 1) ? ("0" + stringMinutes) : stringMinutes);

        return stringHours + ":" + stringMinutes;
    }

}

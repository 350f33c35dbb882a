/*
 * Serves a JSON feed of calendar events for one doctor over a requested range, through the plugin
 * web-service entry point. webService reads the doctor, start, end and status request parameters,
 * then calls the query helpers; each helper fetches rows for that doctor from the setupDataSource
 * bean and maps them into model objects or maps keyed by weekday. It then lays the weekly
 * operating hours and break times onto each date in the range as coloured background blocks and
 * adds the time-off blocks. Last come approved or completed appointments in green and pending ones
 * in orange, with patient details hidden unless the viewer is the doctor or that patient. The
 * helpers share no state; only the request-local formatters and calendars are reused across steps.
 */
package id.co.valroza.dobbs.plugin;

import id.co.valroza.dobbs.plugin.model.Appointment;
import id.co.valroza.dobbs.plugin.model.BreakTimeHours;
import id.co.valroza.dobbs.plugin.model.OperationalHours;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.plugin.base.DefaultApplicationPlugin;
import org.joget.plugin.base.PluginWebSupport;
import org.joget.workflow.model.service.WorkflowUserManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a plugin that has a web endpoint; execute does nothing, so all real work happens
 * in webService.
 */
public class CalendarView extends DefaultApplicationPlugin implements PluginWebSupport {

    /**
     * A single display string reused as the name, description and label returned below.
     */
    public static String pluginName = "DOBBS - Calendar View";
    
    @Override
    public Object execute(Map props) {
        // There is no process-step behaviour: the plugin only answers web requests, so execution
        // yields null.
        return null;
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
        // Reports the runtime class, so a subclass reports its own name.
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Fetched from the application context on each request; it is used both to turn away
        // anonymous callers and to supply the username that decides which appointment details are
        // shown.
        WorkflowUserManager workflowUserManager = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");

        JSONObject jsonResponse = new JSONObject();
        // A plain date pattern, used for the day strings sent to SQL and for the date part of
        // every event emitted.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Pattern for the incoming start and end parameters: a date, a time and an ISO-8601 zone
        // offset such as +07:00 or Z; text that does not match fails with ParseException, which
        // ends in a ServletException.
        SimpleDateFormat formatCalendar = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        // Shared stepper for the day-by-day loops; every use calls setTime first, so no position
        // left from an earlier loop carries into the next.
        Calendar calendar = Calendar.getInstance();
        
        // Anonymous callers get no body at all, because the whole block is skipped and nothing is
        // written.
        if (!workflowUserManager.isCurrentUserAnonymous()) {
            try {    
                // Passed unchanged to every query, and also compared with the username to decide
                // on the doctor's view.
                String idDoctor = request.getParameter("doctor");
                String start = request.getParameter("start");
                String end = request.getParameter("end");
                String username = workflowUserManager.getCurrentUsername();
                // Compared with "Doctor" further down to choose the doctor's view of appointments.
                String status = request.getParameter("status");
                
                // Parsing turns the offset-bearing timestamps into points in time, independent of
                // the server zone.
                Date startDateISOParse = formatCalendar.parse(start);
                Date endDateISOParse = formatCalendar.parse(end);

                // Formatting in the server's default time zone drops the time part; when the
                // request offset differs from that zone, the day can move by one, e.g. 23:00 at
                // +00:00 becomes the following day on a server set to +07:00.
                String startDateParam = dateFormat.format(startDateISOParse);
                String endDateParam = dateFormat.format(endDateISOParse);

                List<Appointment> timeOff = new ArrayList<Appointment>();
                // Time-off rows whose span of dates overlaps the requested days; the empty list
                // created just above is replaced at once.
                timeOff = getTimeOff(idDoctor, startDateParam, endDateParam);

                // Collects every event in the order built below; this array becomes the whole
                // response body.
                JSONArray list = new JSONArray();
                
                //Determining Slot Interval Operational TM
                HashMap<String, String> slotIntervalOperationDayTM = getOperationDayTM(idDoctor);
                
                //Determining Slot Interval Operational Visit
                HashMap<String, String> slotIntervalOperationDayVisit = getOperationDayVisit(idDoctor);
                
                //Determining Operational Visit Hours
                HashMap<String, Object> oprVisit = getOprVisitHours(idDoctor);
                
                //Determining Operational TM Hours
                HashMap<String, Object> oprTM = getOprTMHours(idDoctor);
                
                //Determining BreakTime Visit 
                HashMap<String, List<BreakTimeHours>> breakVisit = getBreakVisit(idDoctor);
                
                //Determining BreakTime TM
                HashMap<String, List<BreakTimeHours>> breakTM = getBreakTM(idDoctor);
                
                // Parses appointment times and formats their end times, at minute precision.
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                // Gives English weekday names such as "Monday". These must match the c_day values
                // that key the hour, interval and break maps exactly, case included, or that day
                // gets no block and no interval.
                SimpleDateFormat dateFormatLocale = new SimpleDateFormat("EEEE", Locale.ENGLISH);
                // A separate calendar for adding a slot interval to an appointment time, kept
                // apart from the day stepper.
                Calendar cal = Calendar.getInstance();
                
                // Re-parsed from the date-only strings so that both ends sit at midnight and the
                // loop compares whole days.
                Date currentDay = dateFormat.parse(startDateParam);
                Date lastDay = dateFormat.parse(endDateParam);
                
                //Get Operational Hour & Break 
                while (currentDay.equals(lastDay) || currentDay.before(lastDay)) {
                    // Each pass handles one day of an inclusive range: with start on a Monday and
                    // end on a Wednesday, dayOpr takes Monday, Tuesday and Wednesday in turn.
                    String dateOpr = dateFormat.format(currentDay);
                    String dayOpr = dateFormatLocale.format(currentDay);
                    
                    
                    // Scanning the keys works as a lookup: the map holds at most one entry per
                    // weekday, so at most one green visit-hours block is added for this date.
                    for (String x : oprVisit.keySet()) {
                        if (dayOpr.equals(x)) {
                            JSONObject objOprHours = new JSONObject();
                            // The map is typed to Object, so the value is cast back to the
                            // OperationalHours stored by getOprVisitHours.
                            OperationalHours data = (OperationalHours) oprVisit.get(x);
                            
                            // Times are expected in HH:mm form, with seconds appended, so 08:00
                            // becomes <date>T08:00:00 with no zone offset.
                            objOprHours.put("start", dateOpr + "T" + data.getStartTime() + ":00");
                            objOprHours.put("end", dateOpr + "T" + data.getEndTime() + ":00");
                            objOprHours.put("display", "background");
                            objOprHours.put("color", "green");
                            list.put(objOprHours);
                        }
                    } 
                    
                    // The same expansion for the TM hours map, coloured blue so that the two
                    // schedules can be told apart.
                    for (String x : oprTM.keySet()) {
                        if (dayOpr.equals(x)) {
                            JSONObject objOprHours = new JSONObject();
                            OperationalHours data = (OperationalHours) oprTM.get(x);
                            
                            objOprHours.put("start", dateOpr + "T" + data.getStartTime() + ":00");
                            objOprHours.put("end", dateOpr + "T" + data.getEndTime() + ":00");
                            objOprHours.put("display", "background");
                            objOprHours.put("color", "blue");
                            list.put(objOprHours);
                        }
                    }
                    
                    // A weekday can carry several visit breaks, and each one becomes its own red
                    // background block, in the order its rows were read.
                    for (String x : breakVisit.keySet()) {
                        if (dayOpr.equals(x)) {
                            List<BreakTimeHours> breakData = breakVisit.get(x);
                            
                            for (BreakTimeHours b : breakData) {
                                JSONObject objBreakHours = new JSONObject();
                                
                                objBreakHours.put("start", dateOpr + "T" + b.getStartBreakTime() + ":00");
                                objBreakHours.put("end", dateOpr + "T" + b.getEndBreakTime() + ":00");
                                objBreakHours.put("display", "background");
                                objBreakHours.put("color", "red");
                                list.put(objBreakHours);
                            }
                        }
                    }
                    
                    // TM breaks are added the same way and in the same red, so on the calendar
                    // they look the same as visit breaks.
                    for (String x : breakTM.keySet()) {
                        if (dayOpr.equals(x)) {
                            List<BreakTimeHours> breakData = breakTM.get(x);
                            
                            for (BreakTimeHours b : breakData) {
                                JSONObject objBreakHours = new JSONObject();
                                
                                objBreakHours.put("start", dateOpr + "T" + b.getStartBreakTime() + ":00");
                                objBreakHours.put("end", dateOpr + "T" + b.getEndBreakTime() + ":00");
                                objBreakHours.put("display", "background");
                                objBreakHours.put("color", "red");
                                list.put(objBreakHours);
                            }
                        }
                    }
                    
                    // Moves forward one calendar day with Calendar.add rather than by adding 24
                    // hours, so a daylight-saving change in the default zone neither skips nor
                    // repeats a date.
                    calendar.setTime(currentDay);
                    calendar.add(Calendar.DATE, 1);
                    currentDay = calendar.getTime();
                }
                
                //Get Doctor Time Off 
                for (Appointment off : timeOff) {
                    // Each time-off row becomes either one all-day block spanning its dates or one
                    // timed block per day.
                    String allDay = off.getAllDay();
                    String startDate = off.getStartDate();
                    String endDate = off.getEndDate();
                    String startTime = off.getStartTime();
                    String endTime = off.getEndTime();

                    // Only "Yes", in any case, counts as all-day; any other value, null included,
                    // takes the timed branch.
                    if ("Yes".equalsIgnoreCase(allDay)) {
                        JSONObject objTimeOff = new JSONObject();
                        
                        // The block's end is set to the day after c_date_to: a stored last day D
                        // yields an end of D+1, so the block reaches midnight after the last day
                        // off.
                        Date endDateParse = dateFormat.parse(endDate);
        
                        calendar.setTime(endDateParse);
                        calendar.add(Calendar.DATE, 1);
                        endDateParse = calendar.getTime();
        
                        String endDateFormat = dateFormat.format(endDateParse);
                        // Start and end are bare dates with no time, unlike the timed events
                        // elsewhere in the array.
                        objTimeOff.put("start", startDate);
                        objTimeOff.put("end", endDateFormat);
                        objTimeOff.put("display", "background");
                        objTimeOff.put("color", "red");
                        // Sent as the string "false", not as a JSON boolean.
                        objTimeOff.put("overlap", "false");
                        list.put(objTimeOff);
                    } else {
                        // Timed time off repeats the same hours on each date from c_date_from
                        // through c_date_to inclusive, so a three-day span gives three blocks.
                        Date startDateParse = dateFormat.parse(startDate);
                        Date endDateParse = dateFormat.parse(endDate);
                        
                        while (startDateParse.before(endDateParse) || startDateParse.equals(endDateParse)) {
                            JSONObject objTimeOff = new JSONObject();
                            String startDateFormat = dateFormat.format(startDateParse);

                            // c_time_from and c_time_to are appended unchanged, without the ":00"
                            // the other events receive, so their stored format passes straight
                            // through.
                            objTimeOff.put("start", startDateFormat + "T" + startTime);
                            objTimeOff.put("end", startDateFormat + "T" + endTime);
                            objTimeOff.put("display", "background");
                            objTimeOff.put("color", "red");
                            list.put(objTimeOff);
                            
                            // Reuses the shared calendar; the next time-off row starts again from
                            // its own date through setTime.
                            calendar.setTime(startDateParse);
                            calendar.add(Calendar.DATE, 1);
                            startDateParse = calendar.getTime();
                        }
                    }
                }
                
                //Get Appointment Approved / Completed
                List<Appointment> appointmentApprove = new ArrayList<>();
                // Loads every approved or completed appointment for the doctor, with no limit to
                // the requested range.
                appointmentApprove = getAppointmentApprove(idDoctor);
                
                for (Appointment appApprove : appointmentApprove) {
                    JSONObject objAppointmentApprove = new JSONObject();

                    String approveAppointmentId = appApprove.getId();
                    String approveAppointmentDate = appApprove.getAppointmentDate();
                    String approveAppointmentTime = appApprove.getAppointmentTime();
                    String approveAppointmentType = appApprove.getAppointmentType();
                    String approvePatientName = appApprove.getPatientName();
                    String approvePatientUsername = appApprove.getPatientUsername();

                    // Rows with no date are logged and skipped, so they never reach the array.
                    if (approveAppointmentDate != null && !approveAppointmentDate.isEmpty()) {
                        // The appointment date's weekday picks the interval; a date in any form
                        // other than yyyy-MM-dd fails here with ParseException.
                        Date approveDate = dateFormat.parse(approveAppointmentDate);
                        String day = dateFormatLocale.format(approveDate);
                        int slotInterval;

                        // Slot length depends on the type and the weekday: TM uses the TM interval
                        // map, any other type the visit map, and a weekday absent from the chosen
                        // map falls back to 15 minutes. Interval text that is not numeric makes
                        // parseInt throw NumberFormatException, which none of the catches below
                        // handle, so it propagates out of webService.
                        if ("TM".equalsIgnoreCase(approveAppointmentType)) {
                            if (slotIntervalOperationDayTM.containsKey(day)) {
                                slotInterval = Integer.parseInt(slotIntervalOperationDayTM.get(day));
                            } else {
                                slotInterval = 15;
                            }
                        } else {
                            if (slotIntervalOperationDayVisit.containsKey(day)) {
                                slotInterval = Integer.parseInt(slotIntervalOperationDayVisit.get(day));
                            } else {
                                slotInterval = 15;
                            }
                        }

                        // The end time is the start plus the interval: 09:30 with a 20-minute slot
                        // gives 09:50, and with the 15-minute fallback it gives 09:45.
                        Date appointmentTimeParse = timeFormat.parse(approveAppointmentTime);
                        cal.setTime(appointmentTimeParse);
                        cal.add(Calendar.MINUTE, slotInterval);

                        String appointmentEndTime = timeFormat.format(cal.getTime());
                        
                        // The doctor's own view needs status "Doctor" and a logged-in username
                        // equal to the doctor id, ignoring case. Failing that, a patient sees
                        // their own appointments in full, and anyone else sees only a booked slot
                        // with the id no_permission and no patient name.
                        if("Doctor".equalsIgnoreCase(status) && username.equalsIgnoreCase(idDoctor)) {
                            objAppointmentApprove.put("id", approveAppointmentId);
                            objAppointmentApprove.put("title", approvePatientName + " - " + approveAppointmentType);
                            objAppointmentApprove.put("start", approveAppointmentDate + "T" + approveAppointmentTime + ":00");
                            objAppointmentApprove.put("end", approveAppointmentDate + "T" + appointmentEndTime + ":00");
                            objAppointmentApprove.put("color", "green");
                        } else {
                            if (approvePatientUsername.equalsIgnoreCase(username)) {
                                objAppointmentApprove.put("id", approveAppointmentId);
                                objAppointmentApprove.put("title", approvePatientName + " - " + approveAppointmentType);
                                objAppointmentApprove.put("start", approveAppointmentDate + "T" + approveAppointmentTime + ":00");
                                objAppointmentApprove.put("end", approveAppointmentDate + "T" + appointmentEndTime + ":00");
                                objAppointmentApprove.put("color", "green");
                            } else {
                                // The placeholder id and the generic title keep another patient's
                                // name and id out of the response while still marking the slot as
                                // taken.
                                objAppointmentApprove.put("id", "no_permission");
                                objAppointmentApprove.put("title", "Booked - " + approveAppointmentType);
                                objAppointmentApprove.put("start", approveAppointmentDate + "T" + approveAppointmentTime + ":00");
                                objAppointmentApprove.put("end", approveAppointmentDate + "T" + appointmentEndTime + ":00");
                                objAppointmentApprove.put("color", "green");
                            }
                        }
                    } else {
                        LogUtil.info(this.getClass().getName(), "Appointment Date isEmpty");
                        continue;
                    }
                    // Reached only by rows that have a date; the continue above skips the others.
                    list.put(objAppointmentApprove);
                }
                
                //Get Appointment Pending
                List<Appointment> appointmentPending = new ArrayList<>();
                // Pending appointments go through the same steps as the approved ones, differing
                // only in their orange colour.
                appointmentPending = getAppointmentPending(idDoctor);

                for (Appointment appPending : appointmentPending) {
                    JSONObject objAppointmentPending = new JSONObject();

                    String pendingAppointmentId = appPending.getId();
                    String pendingAppointmentDate = appPending.getAppointmentDate();
                    String pendingAppointmentTime = appPending.getAppointmentTime();
                    String pendingAppointmentType = appPending.getAppointmentType();
                    String pendingPatientName = appPending.getPatientName();
                    String pendingPatientUsername = appPending.getPatientUsername();

                    if (pendingAppointmentDate != null && !pendingAppointmentDate.isEmpty()) {
                        Date appointmentDatePending = dateFormat.parse(pendingAppointmentDate);
                        String day = dateFormatLocale.format(appointmentDatePending);

                        int slotInterval;

                        // The interval is chosen the same way as for approved appointments: the TM
                        // map for TM, the visit map for other types, and 15 minutes when the
                        // weekday is absent.
                        if ("TM".equalsIgnoreCase(pendingAppointmentType)) {
                            if (slotIntervalOperationDayTM.containsKey(day)) {
                                slotInterval = Integer.parseInt(slotIntervalOperationDayTM.get(day));
                            } else {
                                slotInterval = 15;
                            }
                        } else {
                            if (slotIntervalOperationDayVisit.containsKey(day)) {
                                slotInterval = Integer.parseInt(slotIntervalOperationDayVisit.get(day));
                            } else {
                                slotInterval = 15;
                            }
                        }

                        Date appointmentTimeParse = timeFormat.parse(pendingAppointmentTime);

                        cal.setTime(appointmentTimeParse);
                        cal.add(Calendar.MINUTE, slotInterval);

                        String appointmentEndTime = timeFormat.format(cal.getTime());

                        // The same three-way visibility rule as for approved appointments, decided
                        // by status, username and patient username.
                        if("Doctor".equalsIgnoreCase(status) && username.equalsIgnoreCase(idDoctor)) {
                            objAppointmentPending.put("id", pendingAppointmentId);
                            objAppointmentPending.put("title", pendingPatientName + " - " + pendingAppointmentType);
                            objAppointmentPending.put("start", pendingAppointmentDate + "T" + pendingAppointmentTime + ":00");
                            objAppointmentPending.put("end", pendingAppointmentDate + "T" + appointmentEndTime + ":00");
                            objAppointmentPending.put("color", "orange");
                        } else {
                            if (pendingPatientUsername.equalsIgnoreCase(username)) {
                                objAppointmentPending.put("id", pendingAppointmentId);
                                objAppointmentPending.put("title", pendingPatientName + " - " + pendingAppointmentType);
                                objAppointmentPending.put("start", pendingAppointmentDate + "T" + pendingAppointmentTime + ":00");
                                objAppointmentPending.put("end", pendingAppointmentDate + "T" + appointmentEndTime + ":00");
                                objAppointmentPending.put("color", "orange");
                            } else {
                                objAppointmentPending.put("id", "no_permission");
                                objAppointmentPending.put("title", "Booked - " + pendingAppointmentType);
                                objAppointmentPending.put("start", pendingAppointmentDate + "T" + pendingAppointmentTime + ":00");
                                objAppointmentPending.put("end", pendingAppointmentDate + "T" + appointmentEndTime + ":00");
                                objAppointmentPending.put("color", "orange");
                            }
                        }
                    } else {
                        LogUtil.info(this.getClass().getName(), "Appointment Date isEmpty");
                        continue;
                    }
                    list.put(objAppointmentPending);
                }
                
                // Writes the finished array straight to the response writer as the body.
                list.write(response.getWriter());
            } catch (JSONException ex) {
                // A JSON error is only logged; unlike the two cases below, it does not surface as
                // a ServletException.
                Logger.getLogger(CalendarView.class.getName()).log(Level.SEVERE, null, ex);
                LogUtil.info(this.getClass().getName(), "Catch 1 ");
            } catch (ParseException ex) {
                // Bad start, end, date or time text lands here and is logged, then rethrown as a
                // ServletException.
                Logger.getLogger(CalendarView.class.getName()).log(Level.SEVERE, null, ex);
                LogUtil.info(this.getClass().getName(), "Catch 2 ");
                LogUtil.info(this.getClass().getName(), "Error : " + ex.toString());
                throw new ServletException(ex);
            } catch (SQLException ex) {
                // Only getOperationDayVisit and getOperationDayTM let SQLException escape, when
                // getting a connection or preparing the statement fails; the other helpers log
                // their own SQL errors and return what they have.
                Logger.getLogger(CalendarView.class.getName()).log(Level.SEVERE, null, ex);
                LogUtil.info(this.getClass().getName(), "Catch 3 ");
                throw new ServletException(ex);
            }
        }
    }

    //Get Doctor Time Off
    public List<Appointment> getTimeOff(String idDoctor, String startDate, String endDate) {
        // The list starts empty and is returned even after an SQL error, holding whatever rows
        // were read before it.
        List<Appointment> timeOff = new ArrayList<Appointment>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // An overlap test: a row is kept when it ends on or after the range start and begins on or
        // before the range end, so spans that only partly touch the range are included too.
        String query = " SELECT c_all_day, c_date_from, c_date_to, c_time_from, c_time_to  "
                         + "FROM app_fd_vip_time_off "
                         + "WHERE c_id_doctor = ?  "
                         + "AND c_date_to >= ? "
                         + "AND c_date_from <= ? ";

        // try-with-resources closes the statement and then the connection, even when an error is
        // logged.
        try (Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {

            ps.setString(1, idDoctor);
            ps.setString(2, startDate);
            ps.setString(3, endDate);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Appointment a = new Appointment();
                    a.setAllDay(rs.getString("c_all_day")); 
                    a.setStartDate(rs.getString("c_date_from"));
                    a.setEndDate(rs.getString("c_date_to"));
                    a.setStartTime(rs.getString("c_time_from"));
                    a.setEndTime(rs.getString("c_time_to"));
                    timeOff.add(a);
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return timeOff;
    }

    //Get Appointment Status Approved / Completed
    public List<Appointment> getAppointmentApprove(String idDoctor) {
        List<Appointment> appointmentApprove = new ArrayList<Appointment>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // Each CASE prefers the rescheduled c_new_ value and falls back to the original when it is
        // null or empty, then reuses the original column name as the alias, so the mapping below
        // reads one column either way.
        String query = "  SELECT id, c_patient_username, c_patient_name, c_appointment_type,  "
                         + "CASE WHEN c_new_appointment_date IS NULL THEN c_appointment_date  "
                         + "WHEN c_new_appointment_date = '' THEN c_appointment_date  "
                         + "ELSE c_new_appointment_date END AS c_appointment_date,  "
                         + "CASE WHEN c_new_appointment_time IS NULL THEN c_appointment_time "
                         + "WHEN c_new_appointment_time = '' THEN c_appointment_time  "
                         + "ELSE c_new_appointment_time END AS c_appointment_time  "
                         + "FROM app_fd_vip_appointment  "
                         + " WHERE (c_status_appointment = 'Approved' OR c_status_appointment = 'Completed')  "
                         + " AND c_id_doctor = ? ";

        try (Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {

            // Only the doctor id filters the rows; with no date bound, every approved or completed
            // appointment of that doctor is loaded on each request.
            ps.setString(1, idDoctor);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Appointment a = new Appointment();
                    a.setId(rs.getString("id"));
                    a.setPatientUsername(rs.getString("c_patient_username"));
                    a.setPatientName(rs.getString("c_patient_name"));
                    a.setAppointmentType(rs.getString("c_appointment_type"));
                    a.setAppointmentTime(rs.getString("c_appointment_time"));
                    a.setAppointmentDate(rs.getString("c_appointment_date"));

                    appointmentApprove.add(a);
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        // Empty when the query fails or the doctor has no such appointments.
        return appointmentApprove;
    }

    //Get Appointment Status Pending
    public List<Appointment> getAppointmentPending(String idDoctor) {
        List<Appointment> appointmentPending = new ArrayList<Appointment>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");

        // The same preference for rescheduled values as in getAppointmentApprove, limited to
        // status Pending.
        String query = "  SELECT id, c_patient_username, c_patient_name, c_appointment_type,  "
                         + "CASE WHEN c_new_appointment_date IS NULL THEN c_appointment_date  "
                         + "WHEN c_new_appointment_date = '' THEN c_appointment_date  "
                         + "ELSE c_new_appointment_date END AS c_appointment_date,  "
                         + "CASE WHEN c_new_appointment_time IS NULL THEN c_appointment_time "
                         + "WHEN c_new_appointment_time = '' THEN c_appointment_time  "
                         + "ELSE c_new_appointment_time END AS c_appointment_time  "
                         + "FROM app_fd_vip_appointment  "
                         + " WHERE c_status_appointment = 'Pending' AND c_id_doctor = ? ";

        try (Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {

            ps.setString(1, idDoctor);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Appointment a = new Appointment();
                    a.setId(rs.getString("id"));
                    a.setPatientName(rs.getString("c_patient_name"));
                    a.setPatientUsername(rs.getString("c_patient_username"));
                    a.setAppointmentType(rs.getString("c_appointment_type"));
                    a.setAppointmentTime(rs.getString("c_appointment_time"));
                    a.setAppointmentDate(rs.getString("c_appointment_date"));

                    appointmentPending.add(a);
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return appointmentPending;
    }
    
    //Get Operational Day Visit Hours
    public HashMap<String, String> getOperationDayVisit(String idDoctor) throws SQLException {
        // Maps each weekday name to its slot interval text for visit hours; when two rows share a
        // day, the one read later wins.
        HashMap<String, String> appointmentVisit = new HashMap<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        
        String query = " SELECT c_day, c_slot_interval FROM app_fd_vip_visit_hours WHERE c_id_doctor = ? ";

        // This outer try has no catch, so a failure to connect or to prepare propagates as the
        // declared SQLException, while errors raised while reading rows are logged and the partial
        // map is returned.
        try (Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)){
            
            ps.setString(1, idDoctor);
            
            try (ResultSet rs = ps.executeQuery()){
                while (rs.next()) {
                    appointmentVisit.put(rs.getString("c_day"), rs.getString("c_slot_interval"));
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        }
        return appointmentVisit;
    }
    
    //Get Operational Day TM Hours
    public HashMap<String, String> getOperationDayTM(String idDoctor) throws SQLException {
        // The same weekday-to-interval map as getOperationDayVisit, read from the TM hours table.
        HashMap<String, String> appointmentTM = new HashMap<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        
        String query = " SELECT c_day, c_slot_interval FROM app_fd_vip_tm_hours WHERE c_id_doctor = ? ";

        try (Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)){
            
            ps.setString(1, idDoctor);
            
            try (ResultSet rs = ps.executeQuery()){
                while (rs.next()) {
                    appointmentTM.put(rs.getString("c_day"), rs.getString("c_slot_interval"));
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        }
        return appointmentTM;
    }
    
    //Get Operational Visit Hours
    public HashMap<String, Object> getOprVisitHours(String idDoctor) {
        // Holds one OperationalHours per weekday, keyed by its day; a later row for the same day
        // replaces the earlier one.
        HashMap<String, Object> oprVisit = new HashMap<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        
        String query = "  SELECT c_start_time, c_end_time, c_slot_interval,  "
                         + "c_day, c_appointment_type FROM app_fd_vip_visit_hours WHERE c_id_doctor = ? ";
        
        try (Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {
            
            ps.setString(1, idDoctor);
            
            try (ResultSet rs = ps.executeQuery()){
                while (rs.next()) {
                    String startTime = rs.getString("c_start_time");
                    String endTime = rs.getString("c_end_time");
                    String slotInterval = rs.getString("c_slot_interval");
                    String day = rs.getString("c_day");
                    String appointmentType = rs.getString("c_appointment_type");

                    // Holds start, end, interval, day and type, though webService reads back only
                    // the start and end times.
                    OperationalHours oprHours = new OperationalHours(startTime, endTime, slotInterval, day, appointmentType);

                    oprVisit.put(oprHours.getDay(), oprHours);
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return oprVisit;
    }
    
    //Get Operational TM Hours
    public HashMap<String, Object> getOprTMHours(String idDoctor) {
        // The same shape as getOprVisitHours, read from the TM hours table and used for the blue
        // blocks.
        HashMap<String, Object> oprTM = new HashMap<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        
        String query = "  SELECT c_start_time, c_end_time, c_slot_interval,  "
        + "c_day, c_appointment_type FROM app_fd_vip_tm_hours WHERE c_id_doctor = ? ";
        
        try (Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {
            
            ps.setString(1, idDoctor);
            
            try (ResultSet rs = ps.executeQuery()){
                while (rs.next()) {
                    String startTime = rs.getString("c_start_time");
                    String endTime = rs.getString("c_end_time");
                    String slotInterval = rs.getString("c_slot_interval");
                    String day = rs.getString("c_day");
                    String appointmentType = rs.getString("c_appointment_type");

                    OperationalHours oprHours = new OperationalHours(startTime, endTime, slotInterval, day, appointmentType);

                    oprTM.put(oprHours.getDay(), oprHours);
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return oprTM;
    }
    
    //Menentukan Jadwal Break saat Visit
    public HashMap<String, List<BreakTimeHours>> getBreakVisit(String idDoctor) {
        // Groups visit break times by weekday, so each day key holds a list of every break row for
        // that day.
        HashMap<String, List<BreakTimeHours>> breakVisit = new HashMap<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        
        // Breaks link to visit-hour rows through c_parent_id, and those rows link to an
        // appointment-hour row; the bound parameter is matched against that appointment-hour row's
        // id.
        String query = " SELECT a.c_start_break_time, a.c_end_break_time, b.c_day  "
                         + "FROM app_fd_vip_break_time a  "
                         + "JOIN app_fd_vip_visit_hours b ON a.c_parent_id = b.id  "
                         + "JOIN app_fd_vip_appointment_hour c ON b.c_parent_id = c.id "
                         + "WHERE c.id = ?  ";

        try (Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {
            
            ps.setString(1, idDoctor);
            
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String startTime = rs.getString("c_start_break_time");
                    String endTime = rs.getString("c_end_break_time");
                    String day = rs.getString("c_day");

                    // Appending to the list already in the map changes it in place; the remove and
                    // put that follow store the same list again and leave the map's contents as
                    // they were.
                    if (breakVisit.containsKey(day)) {
                        List<BreakTimeHours> dataBreak = breakVisit.get(day);
                        BreakTimeHours a = new BreakTimeHours();
                        a.setStartBreakTime(startTime);
                        a.setEndBreakTime(endTime);
                        a.setDay(day);
                        dataBreak.add(a);
                        breakVisit.remove(day);
                        breakVisit.put(day, dataBreak);
                    } else {
                        // The first break seen for this day starts a new list with one element.
                        List<BreakTimeHours> dataBreak = new ArrayList<BreakTimeHours>();
                        BreakTimeHours a = new BreakTimeHours();
                        a.setStartBreakTime(startTime);
                        a.setEndBreakTime(endTime);
                        a.setDay(day);
                        dataBreak.add(a);
                        breakVisit.put(day, dataBreak);
                    }
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return breakVisit;
    }
    
    //Menentukan Jadwal Break saat TM
    public HashMap<String, List<BreakTimeHours>> getBreakTM(String idDoctor) {
        // The same grouping as getBreakVisit, joined through the TM hours table instead.
        HashMap<String, List<BreakTimeHours>> breakTM = new HashMap<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        
        String query = " SELECT a.c_start_break_time, a.c_end_break_time, b.c_day  "
                         + "FROM app_fd_vip_break_time a  "
                         + "JOIN app_fd_vip_tm_hours b ON a.c_parent_id = b.id  "
                         + "JOIN app_fd_vip_appointment_hour c ON b.c_parent_id = c.id "
                         + "WHERE c.id = ?  ";

        try (Connection con = ds.getConnection();
            PreparedStatement ps = con.prepareStatement(query)) {
            
            ps.setString(1, idDoctor);
            
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String startTime = rs.getString("c_start_break_time");
                    String endTime = rs.getString("c_end_break_time");
                    String day = rs.getString("c_day");

                    if (breakTM.containsKey(day)) {
                        List<BreakTimeHours> dataBreak = breakTM.get(day);
                        BreakTimeHours a = new BreakTimeHours();
                        a.setStartBreakTime(startTime);
                        a.setEndBreakTime(endTime);
                        a.setDay(day);
                        dataBreak.add(a);
                        breakTM.remove(day);
                        breakTM.put(day, dataBreak);
                    } else {
                        List<BreakTimeHours> dataBreak = new ArrayList<BreakTimeHours>();
                        BreakTimeHours a = new BreakTimeHours();
                        a.setStartBreakTime(startTime);
                        a.setEndBreakTime(endTime);
                        a.setDay(day);
                        dataBreak.add(a);
                        breakTM.put(day, dataBreak);
                    }
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(this.getClass().getName(), sqlEx, "Error : " + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(this.getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return breakTM;
    }
}

/*
 * Answers a web request with whether a doctor can take an appointment on a given date, or on a
 * date and time, by counting matching rows in the time-off, subscription, working-hours and
 * break-time tables. The webService method picks one of two modes from the request parameters and
 * walks a fixed order of checks, stopping at the first one that decides. Each private helper gets
 * a connection from the setupDataSource bean, runs one COUNT query and returns the count as a
 * string, or an empty string if the query failed. The verdict is written as the "data" field of a
 * JSON object: backdate, no, no_period, no_opr_hour or yes.
 */
package id.co.valroza.dobbs.plugin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the platform as an application plugin that also serves web requests. All real
 * work happens in webService, and the class keeps no per-request fields, so nothing carries over
 * from one request to the next.
 */
public class ValidateTimeOff extends DefaultApplicationPlugin implements PluginWebSupport {

    /**
     * Returned as the name, the description and the label alike. It is public, static and not
     * final, so any code that assigns it changes all three for every instance.
     */
    public static String pluginName = "DOBBS - Calendar View";

    /**
     * Does nothing when run as a process tool and returns null; the plugin is used only through
     * webService.
     */
    @Override
    public Object execute(Map map) {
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
        return this.getClass().getName();
    }

    /**
     * An empty string means the plugin offers no configurable properties.
     */
    @Override
    public String getPropertyOptions() {
        return "";
    }

    /**
     * Reads either "date" for a whole-day check, or "datetime" plus "time" for a slot check,
     * together with id_doctor, type and, for patients, id_patient. "date" wins if both are sent.
     * If a helper returns "" after a SQL failure, Integer.parseInt throws NumberFormatException,
     * which neither catch clause handles, so it leaves this method.
     */
    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String dataReturn = null;
            JSONObject mainObj = new JSONObject();
            // SimpleDateFormat is not thread-safe, so creating both formatters per request keeps
            // concurrent requests from sharing them.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The English locale fixes weekday names such as "Monday" whatever the server locale,
            // which matters because the day is compared with stored c_day text.
            SimpleDateFormat dateFormatLocale = new SimpleDateFormat("EEEE", Locale.ENGLISH);
            Date todayDate = new Date();
            String currentDate = dateFormat.format(todayDate);
            // Formatting and then parsing drops the time of day, so today is midnight. inputDate
            // is parsed with the same pattern, so before and equals compare whole days, and a
            // request for today's date passes at any hour.
            Date today = dateFormat.parse(currentDate);
            if (request.getParameterMap().containsKey("date")) {
                String date = request.getParameter("date");
                Date inputDate = dateFormat.parse(date);
                // The weekday is only used by the hours and break queries; here it is just logged.
                String day = dateFormatLocale.format(inputDate);
                LogUtil.info(getClass().getName(), "Day : " + day);

                // Past dates return "backdate" without touching the database.
                if (inputDate.before(today)) {
                    dataReturn = "backdate";

                    //execute below code if input date is today or in the future
                } else if (inputDate.after(today) || inputDate.equals(today)) {
                    // Reached whenever the date is not before today. Parameters are read only now.
                    // A missing one is null and is bound as SQL NULL, which matches no row, so its
                    // counts come back as 0.
                    String id_doctor = request.getParameter("id_doctor");
                    String type = request.getParameter("type");
                    // The raw request string, not the parsed Date, is sent to the query, so stored
                    // dates are compared with exactly what the client sent. An all-day time off
                    // covering the date outranks every other rule, including the subscription
                    // check.
                    int checkAllDay = Integer.parseInt(getTimeOffDate(date, id_doctor));

                    if (checkAllDay > 0) {
                        dataReturn = "no";
                        LogUtil.info(getClass().getName(), "masuk 1");
                    } else if ("patient".equalsIgnoreCase(type)) {
                        // The type match is case-insensitive, so "Patient" and "patient" both take
                        // this branch. Any other value, or none, skips the subscription check.
                        String id_patient = request.getParameter("id_patient");

                        //check subscription date
                        int checkSubsPeriod = Integer.parseInt(getSubscriptionPeriod(id_patient, id_doctor, date));
                        // A positive count means at least one active subscription detail for this
                        // patient and doctor covers the date; zero gives "no_period" before any
                        // hours are looked at.
                        if (checkSubsPeriod > 0) {
                            // At day level only the existence of hours rows for the weekday
                            // matters, not any time. Visit hours are tried first, then TM hours,
                            // and either one is enough for "yes".
                            int checkOprHoursVisit = Integer.parseInt(getOprHoursVisitByDate(day, id_doctor));
                            if (checkOprHoursVisit > 0) {
                                dataReturn = "yes";
                                LogUtil.info(getClass().getName(), "masuk 2");
                            } else {
                                int checkOprHourTM = Integer.parseInt(getOprHoursTMByDate(day, id_doctor));
                                if (checkOprHourTM > 0) {
                                    dataReturn = "yes";
                                    LogUtil.info(getClass().getName(), "masuk 3");
                                } else {
                                    // In this mode a day without hours gives "no", not the
                                    // "no_opr_hour" of the slot mode, so the client cannot tell it
                                    // apart from an all-day time off.
                                    dataReturn = "no";
                                    LogUtil.info(getClass().getName(), "masuk 4");
                                }
                            }
                        } else {
                            dataReturn = "no_period";
                            LogUtil.info(getClass().getName(), "masuk 5 (Diluar Subscription Period)");
                        }

                    } else {

                        // Non-patient callers get the same weekday hours check, with no
                        // subscription gate.
                        int checkOprHoursVisit = Integer.parseInt(getOprHoursVisitByDate(day, id_doctor));
                        if (checkOprHoursVisit > 0) {
                            dataReturn = "yes";
                            LogUtil.info(getClass().getName(), "masuk 2");
                        } else {
                            int checkOprHourTM = Integer.parseInt(getOprHoursTMByDate(day, id_doctor));
                            if (checkOprHourTM > 0) {
                                dataReturn = "yes";
                                LogUtil.info(getClass().getName(), "masuk 3");
                            } else {
                                dataReturn = "no";
                                LogUtil.info(getClass().getName(), "masuk 4");
                            }
                        }

                    }
                }

            } else if (request.getParameterMap().containsKey("datetime")) {
                // Slot mode. The date comes from "datetime" and the time from a separate "time"
                // parameter. The time is passed to the queries exactly as received, so it has to
                // be written the same way as the stored times for the comparisons to line up.
                String date = request.getParameter("datetime");
                String time = request.getParameter("time");
                String id_doctor = request.getParameter("id_doctor");
                String type = request.getParameter("type");
                // This all-day count runs before the date is parsed. It therefore queries even for
                // past dates, and a malformed date reaches the database before parse throws
                // ParseException.
                int checkAllDay = Integer.parseInt(getTimeOffDate(date, id_doctor));
                Date inputDate = dateFormat.parse(date);
                String day = dateFormatLocale.format(inputDate);
                // As in date mode, a past date wins over any time off found above.
                if (inputDate.before(today)) {
                    dataReturn = "backdate";
                    LogUtil.info(getClass().getName(), "datetime backdate");

                } else if (inputDate.after(today) || inputDate.equals(today)) {
                    if (checkAllDay > 0) {
                        dataReturn = "no";
                        LogUtil.info(getClass().getName(), "all dat detected");
                    } else {
                        // Checks for partial time off: a nonzero count means a time-off window
                        // covering both the date and this time blocks the slot. All-day rows were
                        // already handled above.
                        int checkDateAndTime = Integer.parseInt(getTimeOffDateTime(date, id_doctor, time));

                        if (checkDateAndTime > 0) {
                            dataReturn = "no";
                            LogUtil.info(getClass().getName(), "timeoff detected");
                        } else {

                            // Same case-insensitive match as in date mode.
                            if ("Patient".equalsIgnoreCase(type)) {
                                String id_patient = request.getParameter("id_patient");
                                int checkSubsPeriod = Integer.parseInt(getSubscriptionPeriod(id_patient, id_doctor, date));
                                if (checkSubsPeriod > 0) {

                                    // Hours rows are inclusive at both ends, unlike time off and
                                    // breaks. With visit hours from 08:00 to 17:00, both 08:00 and
                                    // 17:00 count as inside.
                                    int checkOprVisitHour = Integer.parseInt(getOprHoursVisit(day, id_doctor, time));

                                    // Whichever hours table matched, both break tables are
                                    // checked, and a break in either one blocks the slot. As with
                                    // time off, the start counts and the end does not: a 12:00 to
                                    // 13:00 break blocks 12:00 but not 13:00.
                                    if (checkOprVisitHour > 0) {
                                        // check break time visit
                                        int checkBreakTimeVisit = Integer.parseInt(checkBreakTimeVisit(time, day, id_doctor));
                                        if (checkBreakTimeVisit >= 1) {
                                            dataReturn = "no";
                                            LogUtil.info(getClass().getName(), "breaktime visit detected");
                                        } else {
                                            //check break time tm
                                            int checkBreakTimeTM = Integer.parseInt(checkBreakTimeTM(time, day, id_doctor));
                                            if (checkBreakTimeTM >= 1) {
                                                dataReturn = "no";
                                                LogUtil.info(getClass().getName(), "breaktime tm detected");
                                            } else {
                                                dataReturn = "yes";
                                                LogUtil.info(getClass().getName(), "opr hours tm available");
                                            }
                                            LogUtil.info(getClass().getName(), "opr hours visit available");
                                        }

                                    } else {
                                        // TM hours are tried only when no visit hours cover the
                                        // slot. The break checks here run in the reverse order, TM
                                        // first, but the outcome is the same because either break
                                        // blocks.
                                        int checkOprTMHour = Integer.parseInt(getOprHoursTM(day, id_doctor, time));

                                        if (checkOprTMHour > 0) {
                                            int checkBreakTimeTM = Integer.parseInt(checkBreakTimeTM(time, day, id_doctor));
                                            if (checkBreakTimeTM >= 1) {
                                                dataReturn = "no";
                                                LogUtil.info(getClass().getName(), "breaktime tm detected");
                                            } else {
                                                int checkBreakTimeVisit = Integer.parseInt(checkBreakTimeVisit(time, day, id_doctor));
                                                // check break time visit
                                                if (checkBreakTimeVisit >= 1) {
                                                    dataReturn = "no";
                                                    LogUtil.info(getClass().getName(), "breaktime visit detected");
                                                } else {
                                                    dataReturn = "yes";
                                                    LogUtil.info(getClass().getName(), "opr hours tm available");
                                                }

                                            }

                                        } else {
                                            // Kept distinct from "no" so the client can tell
                                            // "outside working hours" from "blocked by time off or
                                            // a break".
                                            dataReturn = "no_opr_hour";
                                            LogUtil.info(getClass().getName(), "not available (no opr hours) ");
                                        }

                                    }

                                } else {
                                    dataReturn = "no_period";
                                    LogUtil.info(getClass().getName(), "Diluar Subscription Period ");
                                }

                            } else {
                                // Non-patient path: the same hours and break logic as the patient
                                // branch, without the subscription gate.
                                int checkOprVisitHour = Integer.parseInt(getOprHoursVisit(day, id_doctor, time));

                                if (checkOprVisitHour > 0) {
                                    // check break time visit
                                    int checkBreakTimeVisit = Integer.parseInt(checkBreakTimeVisit(time, day, id_doctor));
                                    if (checkBreakTimeVisit >= 1) {
                                        dataReturn = "no";
                                        LogUtil.info(getClass().getName(), "breaktime visit detected");
                                    } else {
                                        //check break time tm
                                        int checkBreakTimeTM = Integer.parseInt(checkBreakTimeTM(time, day, id_doctor));
                                        if (checkBreakTimeTM >= 1) {
                                            dataReturn = "no";
                                            LogUtil.info(getClass().getName(), "breaktime tm detected");
                                        } else {
                                            dataReturn = "yes";
                                            LogUtil.info(getClass().getName(), "opr hours tm available");
                                        }
                                    }

                                } else {
                                    int checkOprTMHour = Integer.parseInt(getOprHoursTM(day, id_doctor, time));

                                    if (checkOprTMHour > 0) {
                                        // check break time tm
                                        int checkBreakTimeTM = Integer.parseInt(checkBreakTimeTM(time, day, id_doctor));
                                        if (checkBreakTimeTM >= 1) {
                                            dataReturn = "no";
                                            LogUtil.info(getClass().getName(), "breaktime tm detected");
                                        } else {
                                            int checkBreakTimeVisit = Integer.parseInt(checkBreakTimeVisit(time, day, id_doctor));
                                            if (checkBreakTimeVisit >= 1) {
                                                dataReturn = "no";
                                                LogUtil.info(getClass().getName(), "breaktime visit detected");
                                            } else {
                                                dataReturn = "yes";
                                                LogUtil.info(getClass().getName(), "opr hours tm available");
                                            }

                                        }

                                    } else {
                                        dataReturn = "no_opr_hour";
                                        LogUtil.info(getClass().getName(), "not available (no opr hours) ");
                                    }

                                }
                            }
                        }
                    }

                }
            }
            // dataReturn is still null only when neither "date" nor "datetime" was sent; every
            // branch under those two assigns a verdict.
            mainObj.put("data", dataReturn);
            mainObj.write(response.getWriter());
        } catch (JSONException ex) {
            // A JSON failure is only logged. The caller gets no error status, only whatever had
            // already been written.
            Logger.getLogger(ValidateTimeOff.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParseException ex) {
            Logger.getLogger(ValidateTimeOff.class.getName()).log(Level.SEVERE, null, ex);
            // A bad date string becomes a ServletException, so the container decides the response
            // status.
            throw new ServletException(ex);
        }
    }

    // Get time off by date
    private String getTimeOffDate(String date, String idDoctor) {
        // Counts all-day time-off rows for the doctor whose date range covers the date, inclusive
        // at both ends: leave from the 10th to the 12th blocks the 10th, 11th and 12th. COUNT
        // always yields one row, so the loop reads one value, and result stays "" only if a
        // SQLException was caught.
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT COUNT(id) AS data FROM app_fd_vip_time_off "
                + " WHERE ? BETWEEN c_date_from AND c_date_to AND c_id_doctor = ? AND c_all_day = 'Yes'";

        // try-with-resources closes the statement and the connection even when the query fails.
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, date);
            ps.setString(2, idDoctor);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // JDBC matches column labels without regard to case, so "data" finds the alias
                    // in every helper, whether it is spelled data or DATA.
                    result = rs.getString("data");
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error :" + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        return result;
    }

    // check Time off by date and time
    private String getTimeOffDateTime(String date, String idDoctor, String time) {
        // Matches time-off rows of any kind, all-day or not, whose dates cover the date and whose
        // time window holds the time, with the end time excluded. For a window from 09:00 to
        // 11:00, the times 09:00 and 10:30 are blocked and 11:00 is free.
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT COUNT(id) AS data FROM app_fd_vip_time_off  "
                + " WHERE ? BETWEEN c_date_from AND c_date_to "
                + " AND ? BETWEEN c_time_from AND c_time_to "
                + " AND ? <>  c_time_to "
                + " AND c_id_doctor = ? ";

        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, date);
            // The time is bound twice: once for the BETWEEN test and once for the end-time
            // exclusion.
            ps.setString(2, time);
            ps.setString(3, time);
            ps.setString(4, idDoctor);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getString("data");
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error :" + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        return result;
    }

    // check opr hours visit hour

    private String getOprHoursVisit(String day, String idDoctor, String time) {
        // Counts visit-hours rows for the doctor on that weekday whose start and end bracket the
        // time. The day must match the stored c_day text, which here is the English weekday name
        // built in webService.
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = " SELECT COUNT(id) AS DATA FROM  app_fd_vip_visit_hours "
                + " WHERE ( ? BETWEEN c_start_time AND c_end_time )  "
                + " AND c_day = ? AND c_id_doctor = ? ";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, time);
            ps.setString(2, day);
            ps.setString(3, idDoctor);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getString("data");
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error :" + sqlEx.getMessage());
            }
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        return result;
    }

    //check opr hours TM
    private String getOprHoursTM(String day, String idDoctor, String time) {
        // Does the same count against the TM hours table and logs it; the logged value is "" after
        // a SQL failure.
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = " SELECT COUNT(id) AS DATA FROM  app_fd_vip_tm_hours "
                + " WHERE ( ? BETWEEN c_start_time AND c_end_time )  "
                + " AND c_day = ? AND c_id_doctor = ? ";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, time);
            ps.setString(2, day);
            ps.setString(3, idDoctor);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getString("data");
                }
            } catch (
                    SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error :" + sqlEx.getMessage());
            }
        } catch (
                SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        LogUtil.info(getClass().getName(), " opr hours  :" + result);
        return result;
    }

    // check opr hours tm by date
    private String getOprHoursTMByDate(String day, String idDoctor) {
        // Weekday-only count for TM hours, used by date mode, where no time is given.
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = " SELECT COUNT(id) AS DATA FROM  app_fd_vip_tm_hours "
                + "WHERE  c_day = ? AND c_id_doctor = ? ";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, day);
            ps.setString(2, idDoctor);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getString("data");
                }
            } catch (
                    SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error :" + sqlEx.getMessage());
            }
        } catch (
                SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        return result;
    }

    // check opr hours visit by date
    private String getOprHoursVisitByDate(String day, String idDoctor) {
        // Weekday-only count for visit hours; date mode checks it before the TM hours.
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = " SELECT COUNT(id) AS DATA FROM  app_fd_vip_visit_hours "
                + "WHERE  c_day = ? AND c_id_doctor = ? ";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, day);
            ps.setString(2, idDoctor);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getString("data");
                }
            } catch (
                    SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error :" + sqlEx.getMessage());
            }
        } catch (
                SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        return result;
    }

    // check break time visit by time

    private String checkBreakTimeVisit(String time, String day, String idDoctor) {
        // The doctor id is matched against the id of appointment_hour, reached through
        // break_time.c_parent_id to visit_hours.id and visit_hours.c_parent_id to
        // appointment_hour.id, not against any c_id_doctor column. Breaks under every visit-hours
        // row for that weekday are counted, not only the row that matched the time.
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = " SELECT COUNT(a.id) AS DATA FROM app_fd_vip_break_time a "
                + " JOIN app_fd_vip_visit_hours b ON a.c_parent_id = b.id "
                + " JOIN app_fd_vip_appointment_hour c ON b.c_parent_id = c.id "
                + " WHERE ( ? BETWEEN a.c_start_break_time AND a.c_end_break_time )  "
                + "  AND b.c_day = ? AND c.id = ? AND ? <> a.c_end_break_time ";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) {
            // Values follow the placeholder order: time, day, doctor id, then the time again for
            // the end-time exclusion.
            ps.setString(1, time);
            ps.setString(2, day);
            ps.setString(3, idDoctor);
            ps.setString(4, time);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getString("data");
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error :" + sqlEx.getMessage());
            }
        } catch (
                SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        return result;
    }

    // check break time tm by time
    private String checkBreakTimeTM(String time, String day, String idDoctor) {
        // Same join chain and rules as the visit break count, but going through the TM hours
        // table.
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = " SELECT COUNT(a.id) AS DATA FROM app_fd_vip_break_time a "
                + " JOIN app_fd_vip_tm_hours b ON a.c_parent_id = b.id "
                + " JOIN app_fd_vip_appointment_hour c ON b.c_parent_id = c.id "
                + " WHERE ( ? BETWEEN a.c_start_break_time AND a.c_end_break_time )  "
                + "  AND b.c_day = ? AND c.id = ? AND ? <> a.c_end_break_time ";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, time);
            ps.setString(2, day);
            ps.setString(3, idDoctor);
            ps.setString(4, time);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getString("data");
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error :" + sqlEx.getMessage());
            }
        } catch (
                SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        return result;
    }

    // check Subscription Period
    private String getSubscriptionPeriod(String idPatient, String idDoctor, String date) {
        // Counts active subscription details (c_active is '1') whose parent subscription links
        // this patient and doctor and whose start-to-end range covers the date, inclusive. A null
        // patient id binds SQL NULL, so no row matches and the result is "0".
        String result = "";
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = " SELECT COUNT(a.id) AS data FROM app_fd_vip_subscription_det a "
                + " JOIN app_fd_vip_subscription b ON a.c_parent_id = b.id "
                + " WHERE a.c_active = '1' "
                + " AND b.c_id_patient = ? "
                + " AND b.c_id_doctor = ? "
                + " AND ? BETWEEN  a.c_start_date AND a.c_end_date ";
        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query)) {

            // The binding order follows the WHERE clause: patient, doctor, then the date for the
            // range test.
            ps.setString(1, idPatient);
            ps.setString(2, idDoctor);
            ps.setString(3, date);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result = rs.getString("data");
                }
            } catch (SQLException sqlEx) {
                LogUtil.error(getClass().getName(), sqlEx, "Error :" + sqlEx.getMessage());
            }
        } catch (
                SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error:" + ex.getMessage());
        }
        LogUtil.info(getClass().getName(), " subscription period  :" + result);
        return result;
    }

}

/*
 * Reads one doctor's scheduling data for a single date from the form tables through plain JDBC. It
 * returns the weekly visit hours, the telemedicine hours, the bookings already made, the covering
 * time-off period, and the break windows merged with time off. Each method looks up the data
 * source, builds a fixed SQL string, binds the doctor id and date as strings, and maps rows into
 * model objects. No state is kept between calls, so they can be made in any order. Weekday
 * matching happens in SQL: a schedule row is found only when its c_day equals what DAYNAME returns
 * for the bound date.
 */
package id.co.valroza.dobbs.plugin.dao;

import id.co.valroza.dobbs.plugin.model.AppointmentsModel;
import id.co.valroza.dobbs.plugin.model.BookedAppointment;
import id.co.valroza.dobbs.plugin.model.BreakTimeHours;
import id.co.valroza.dobbs.plugin.model.TimeOff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;

/**
 * Each method borrows a connection from the "setupDataSource" bean. SQL errors are logged and
 * swallowed, so callers get the default result instead of an exception.
 */
public class AppointmentsDao {
    
//    get date visit
    public AppointmentsModel getVisit(String idDoctor, String date){
        // Returned as is when no schedule exists for that weekday or the query fails. It is an
        // empty model, never null.
        AppointmentsModel visit = new AppointmentsModel();
        
        // The bean is fetched from the application context on every call. Only SQLException is
        // caught below, so a failed lookup or cast propagates to the caller.
        DataSource ds = (DataSource)AppUtil.getApplicationContext().getBean("setupDataSource");                   

        StringBuilder query = new StringBuilder();
        query.append(" SELECT  ")
                .append(" c_day,  ")
                .append(" c_start_time,  ")
                .append(" c_end_time, ")
                .append(" c_slot_interval, ")
                .append(" c_id_doctor ")
                .append(" FROM app_fd_vip_visit_hours  ")
                .append(" WHERE c_id_doctor = ? ")
                .append(" AND c_day = DAYNAME(?) ");

        // Try-with-resources closes the result set, statement and connection in reverse order,
        // even when a query throws. A SQLException from getConnection itself also ends in the
        // catch below.
        try(Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                ps.setString(1, idDoctor);
                // The date is bound as a string and DAYNAME derives the weekday from it, so it
                // must be in a form the database can parse as a date.
                ps.setString(2, date);
                try (ResultSet rs = ps.executeQuery()) {
                    // If several rows match the same doctor and weekday, each one replaces the
                    // model and the last row read wins. There is no ORDER BY, so which row comes
                    // last is up to the database.
                    while(rs.next()){
                        // A new model per row means the returned object holds fields from one row
                        // only, never a mix of two rows.
                        visit = new AppointmentsModel();
                        visit.setDay(rs.getString("c_day"));
                        visit.setStartTime(rs.getString("c_start_time"));
                        visit.setEndTime(rs.getString("c_end_time"));
                        // getInt yields 0 when c_slot_interval is NULL.
                        visit.setSlotInterval(rs.getInt("c_slot_interval"));
                        visit.setIdDoctor(rs.getString("c_id_doctor"));
                        // The model carries the requested date, not a stored column.
                        visit.setDate(date);
                    }
                    
                }
            }            
        } catch (SQLException ex) {
            // If the failure happens while a row is being mapped, visit has already been replaced
            // at the top of the loop. The caller then gets that partly filled model rather than
            // the empty default.
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        } 
        
        // Callers can't tell "no schedule that weekday" from "query failed"; both return a model
        // whose fields were never set.
        return visit;
    }
    
//    get teleMedicine
    public AppointmentsModel getTeleMedicine(String idDoctor, String date){
        // Same lookup as getVisit, but against the telemedicine hours, and it also reads the break
        // window.
        AppointmentsModel teleMedicine = new AppointmentsModel();
        
        DataSource ds = (DataSource)AppUtil.getApplicationContext().getBean("setupDataSource");                   

        StringBuilder query = new StringBuilder();
        // Same placeholders and binding order as getVisit: doctor id first, then the date fed to
        // DAYNAME.
        query.append(" SELECT  ")
                .append(" c_day,  ")
                .append(" c_start_time,  ")
                .append(" c_end_time, ")
                .append(" c_start_break_time,  ")
                .append(" c_end_break_time,  ")
                .append(" c_slot_interval, ")
                .append(" c_id_doctor ")
                .append(" FROM app_fd_vip_tm_hours  ")
                .append(" WHERE c_id_doctor = ? ")
                .append(" AND c_day = DAYNAME(?) ");

        try(Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                ps.setString(1, idDoctor);
                ps.setString(2, date);
                try (ResultSet rs = ps.executeQuery()) {
                    while(rs.next()){
                        teleMedicine = new AppointmentsModel();
                        teleMedicine.setDay(rs.getString("c_day"));
                        teleMedicine.setStartTime(rs.getString("c_start_time"));
                        teleMedicine.setEndTime(rs.getString("c_end_time"));
                        // SQL NULL break columns come back as null strings, so a day without a
                        // break has null start and end break times.
                        teleMedicine.setStartBreakTime(rs.getString("c_start_break_time"));
                        teleMedicine.setEndBreakTime(rs.getString("c_end_break_time"));
                        teleMedicine.setSlotInterval(rs.getInt("c_slot_interval"));
                        teleMedicine.setIdDoctor(rs.getString("c_id_doctor"));
                        teleMedicine.setDate(date);
                    }
                    
                }
            }            
        } catch (SQLException ex) {
            // As in getVisit, an error mid-row leaves a partly filled model.
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        } 
        
        return teleMedicine;
    }
    
//    get appointments already booked with the doctor on a date
    public List<BookedAppointment> getBookedAppointment(String idDoctor, String date, String type){
        // Stays empty when nothing is booked or the query fails.
        List<BookedAppointment> list =new ArrayList<>();
        
        DataSource ds = (DataSource)AppUtil.getApplicationContext().getBean("setupDataSource");        

        StringBuilder query = new StringBuilder();
        // Each CASE picks the rescheduled value when it is set and falls back to the original when
        // the new column is NULL or empty. For example, original time 09:00 with new time '' gives
        // 09:00, and with new time 10:30 gives 10:30. The WHERE clause applies the same fallback
        // through COALESCE(NULLIF(...)), so a rescheduled booking is found under its new date
        // only, not its old one.
        query.append(" SELECT ")
                .append(" a.c_patient_username, ")
                .append(" CASE WHEN c_new_appointment_date IS NULL THEN c_appointment_date ")
                .append(" WHEN c_new_appointment_date = '' THEN c_appointment_date ")
                .append(" ELSE c_new_appointment_date END AS c_appointment_date,")
                .append(" CASE WHEN c_new_appointment_time IS NULL THEN c_appointment_time ")
                .append(" WHEN c_new_appointment_time = '' THEN c_appointment_time ")
                .append(" ELSE c_new_appointment_time END AS c_appointment_time, ")
                .append(" a.c_appointment_type, ")
                .append(" a.c_id_doctor,")
                .append(" DAYNAME(a.c_appointment_date) AS 'day'")
                .append(" FROM app_fd_vip_appointment a")
                .append(" WHERE a.c_id_doctor=? ")
                .append(" AND COALESCE(NULLIF(a.c_new_appointment_date, ''), a.c_appointment_date)=? ")
                .append(" AND a.c_appointment_type=? ");
        
        try(Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                ps.setString(1, idDoctor);
                ps.setString(2, date);
                // The type is compared by SQL equality, so it must match c_appointment_type as
                // stored.
                ps.setString(3, type);
                try (ResultSet rs = ps.executeQuery()) {
                    while(rs.next()){
                        BookedAppointment b = new BookedAppointment();
                        b.setPatientUsername(rs.getString("c_patient_username"));
                        // These read the CASE aliases, so they hold the effective, possibly
                        // rescheduled date and time rather than the raw original columns.
                        b.setAppointmentTime(rs.getString("c_appointment_time"));
                        b.setAppointmentDate(rs.getString("c_appointment_date"));
                        b.setAppointmentType(rs.getString("c_appointment_type"));
                        b.setIdDoctor(rs.getString("c_id_doctor"));
                        list.add(b);
                    }
                    
                }
            }            
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        } 
        
            // One entry per booking, in whatever order the database returns, since the query has
            // no ORDER BY.
            return list;
    }
    
//    get time off from doktor
    public TimeOff getTimeOff(String idDoctor, String date){
        // exist=false means no time-off period covers the date, or the query failed.
        TimeOff timeOff = new TimeOff();
        // Set explicitly so the "not found" result is clear even if the query returns no row.
        timeOff.setExist(false);
        
        DataSource ds = (DataSource)AppUtil.getApplicationContext().getBean("setupDataSource");                   

        StringBuilder query = new StringBuilder();
        // BETWEEN is inclusive, so the first and last days of a period both count. When several
        // periods overlap the date, the descending sort with LIMIT 1 keeps only the one whose
        // c_date_to is latest.
        query.append(" SELECT ")
                .append(" a.c_date_from, ")
                .append(" a.c_date_to, ")
                .append(" a.c_time_from, ")
                .append(" a.c_time_to, ")
                .append(" a.c_all_day ")
                .append(" FROM app_fd_vip_time_off a")
                .append(" WHERE a.c_id_doctor = ? ")
                .append(" AND (? BETWEEN a.c_date_from AND a.c_date_to) ")
                // Order by latest Date To
                .append(" ORDER BY a.c_date_to DESC LIMIT 1 ");

        try(Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                ps.setString(1, idDoctor);
                ps.setString(2, date);
                try (ResultSet rs = ps.executeQuery()) {
                    // LIMIT 1 means this loop body runs at most once.
                    while(rs.next()){
                        timeOff = new TimeOff();
                        timeOff.setDateFrom(rs.getString("c_date_from"));
                        timeOff.setDateTo(rs.getString("c_date_to"));
                        timeOff.setTimeFrom(rs.getString("c_time_from"));
                        timeOff.setTimeTo(rs.getString("c_time_to"));
                        // Only "yes" in any letter case counts as all-day. NULL or any other value
                        // is false.
                        boolean allDay = "yes".equalsIgnoreCase(rs.getString("c_all_day"));
                        timeOff.setAllDay(allDay);
                        // Only a row that was read sets exist to true. The times are copied
                        // whatever c_all_day says, so an all-day entry may still carry them.
                        timeOff.setExist(true);
                    }
                    
                }
            }            
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        } 
        
        return timeOff;
    }
    
//    get break time and time off from doktor based on weekName visit
    public List<BreakTimeHours> getBreakTimeVisit(String idDoctor, String date){
        List<BreakTimeHours> list =new ArrayList<>();
        
        DataSource ds = (DataSource)AppUtil.getApplicationContext().getBean("setupDataSource");                   

        StringBuilder query = new StringBuilder();
        // The first select finds break rows under the visit-hours row for the date's weekday. That
        // row is then joined to the appointment-hour parent whose id is compared with the doctor
        // id parameter. The second select adds the time-off windows whose date range covers the
        // date. UNION drops identical pairs, so a break and a time off of 12:00 to 13:00 give one
        // row. ORDER BY sorts the combined result. A time-off row with NULL times still yields an
        // entry with null start and end.
        query.append(" (SELECT a.c_start_break_time AS start_time, a.c_end_break_time AS end_time ")
                .append(" FROM app_fd_vip_break_time a ")
                .append(" JOIN app_fd_vip_visit_hours b ON a.c_parent_id = b.id  ")
                .append(" JOIN app_fd_vip_appointment_hour c ON b.c_parent_id = c.id  ")
                .append(" WHERE b.c_day = DAYNAME(?) AND c.id = ? )")
                .append(" UNION  ")
                .append(" (SELECT a.c_time_from AS start_time, a.c_time_to AS end_time ")
                .append(" FROM app_fd_vip_time_off a  ")
                .append(" WHERE a.c_id_doctor = ?  ")
                .append(" AND ( ? BETWEEN a.c_date_from AND a.c_date_to))")
                .append(" ORDER BY " )
                .append(" start_time ASC" );
        
        try(Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                // The binding order must follow the placeholders: date and id for the break-time
                // select, then id and date for the time-off select.
                ps.setString(1, date);
                // This idDoctor is compared with c.id, the appointment-hour record id, while the
                // next one is compared with c_id_doctor in the time-off table.
                ps.setString(2, idDoctor);
                ps.setString(3, idDoctor);
                ps.setString(4, date);
                try (ResultSet rs = ps.executeQuery()) {
                    while(rs.next()){
                        BreakTimeHours b = new BreakTimeHours();
                        // Both break rows and time-off rows go into the same break fields, so
                        // callers can't tell which table an entry came from.
                        b.setStartBreakTime(rs.getString("start_time"));
                        b.setEndBreakTime(rs.getString("end_time"));
                        list.add(b);
                    }
                    
                }
            }            
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        } 
        
            // Empty when there are no breaks or time off, or when the query failed.
            return list;
    }
    
//    get break time and time off from doktor based on weekName telemedicine
    public List<BreakTimeHours> getBreakTimeTM(String idDoctor, String date){
        List<BreakTimeHours> list =new ArrayList<>();
        
        DataSource ds = (DataSource)AppUtil.getApplicationContext().getBean("setupDataSource");                   

        StringBuilder query = new StringBuilder();
        // Identical to getBreakTimeVisit except that the break rows hang under the
        // telemedicine-hours table.
        query.append(" (SELECT a.c_start_break_time AS start_time, a.c_end_break_time AS end_time ")
                .append(" FROM app_fd_vip_break_time a ")
                .append(" JOIN app_fd_vip_tm_hours b ON a.c_parent_id = b.id  ")
                .append(" JOIN app_fd_vip_appointment_hour c ON b.c_parent_id = c.id  ")
                .append(" WHERE b.c_day = DAYNAME(?) AND c.id = ? )")
                .append(" UNION  ")
                .append(" (SELECT a.c_time_from AS start_time, a.c_time_to AS end_time ")
                .append(" FROM app_fd_vip_time_off a  ")
                .append(" WHERE a.c_id_doctor = ?  ")
                .append(" AND ( ? BETWEEN a.c_date_from AND a.c_date_to) )")
                .append(" ORDER BY " )
                .append(" start_time ASC" );
        
        try(Connection con = ds.getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                // Same four-placeholder order as the visit variant: date, id, id, date.
                ps.setString(1, date);
                ps.setString(2, idDoctor);
                ps.setString(3, idDoctor);
                ps.setString(4, date);
                try (ResultSet rs = ps.executeQuery()) {
                    while(rs.next()){
                        BreakTimeHours b = new BreakTimeHours();
                        b.setStartBreakTime(rs.getString("start_time"));
                        b.setEndBreakTime(rs.getString("end_time"));
                        list.add(b);
                    }
                    
                }
            }            
        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        } 
        
            // Sorted by start time as the database compares the stored values.
            return list;
    }
    
}

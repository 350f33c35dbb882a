/*
 * Reads and writes the Joget form tables behind mobile alerts. One method inserts a notification
 * row; the others query appointments, patient registrations and subscriptions and map each row
 * into a MobileAlertModel whose user field names who should receive the alert. Every method
 * fetches the setupDataSource bean from the application context, opens its own connection and
 * statement in try-with-resources, and closes them before returning. The class holds no fields, so
 * calls share no state and may come in any order. SQL errors are logged and swallowed, so callers
 * get false or an empty or partly filled list instead of an exception.
 */
package id.co.valroza.dobbs.plugin.dao;

import id.co.valroza.dobbs.plugin.DoctorRegistration;
import id.co.valroza.dobbs.plugin.model.MobileAlertModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.joget.apps.app.service.AppUtil;
import org.joget.commons.util.LogUtil;
import org.joget.commons.util.UuidGenerator;

public class MobileAlertDao {

    /**
     * Inserts one notification addressed to user and returns true when the database reports at
     * least one inserted row; a zero count or a logged SQLException gives false.
     */
    public boolean InsertNotification(String notifType, String message, String user, String url) {
        boolean result = false;
        // A fresh UUID becomes the row's id, so repeating a call with the same arguments adds
        // another row rather than updating an existing one.
        String uuid = UuidGenerator.getInstance().getUuid();

        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // The timestamps come from the database's NOW() rather than the JVM clock, and the other
        // nine placeholders are bound below in column order.
        String query
                = "INSERT INTO app_fd_vip_notification(id,dateCreated,dateModified, createdBy, createdByName, modifiedBy, modifiedByName, c_notification_type, c_message, c_user, c_url ) VALUES(?, NOW(),NOW(), ?, ?, ?, ?, ?, ?, ?, ?)";
        try (
                 Connection con = ds.getConnection(); 
                PreparedStatement ps = con.prepareStatement(query);) {
            ps.setString(1, uuid);
            // The same user value fills createdBy, createdByName, modifiedBy and modifiedByName,
            // and at index 8 c_user, so the recipient is also recorded as the row's author.
            ps.setString(2, user);
            ps.setString(3, user);
            ps.setString(4, user);
            ps.setString(5, user);
            ps.setString(6, notifType);
            ps.setString(7, message);
            ps.setString(8, user);
            ps.setString(9, url);

            int i = ps.executeUpdate();
            if (i > 0) {
                result = true;
            }
        } catch (SQLException ex) {
            LogUtil.error(DoctorRegistration.class.getName(), ex, "Error : " + ex.getMessage());
        }
        return result;
    }
 
    /**
     * Finds the appointment whose id equals processId and returns it with the doctor as user and
     * the patient's full name, for a new-appointment alert to the doctor.
     */
    public List<MobileAlertModel> getDoctorNewAppointment(String processId) {
        List<MobileAlertModel> app = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // DATE_FORMAT renders the date as day/month/four-digit year, unlike the raw date column
        // the today queries return. Because of the inner join, an appointment whose patient
        // username has no patient_reg row yields no result.
        String query = "SELECT a.id, a.c_id_doctor AS user_data,  DATE_FORMAT(a.c_appointment_date, '%d/%m/%Y') AS appointment_date,  a.c_appointment_time AS appointment_time,  a.c_appointment_type AS appointment_type,  b.c_full_name AS patient_name  FROM app_fd_vip_appointment a  JOIN app_fd_vip_patient_reg b ON a.c_patient_username = b.c_username  WHERE a.id = ?";

        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {

            ps.setString(1, processId);

            // The inner catch covers running the query and reading rows, and the outer one covers
            // getting the connection and preparing the statement. In both cases rows added before
            // the failure stay in the returned list.
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    MobileAlertModel a = new MobileAlertModel();
                    a.setId(rs.getString("id"));
                    a.setAppointmentDate(rs.getString("appointment_date"));
                    a.setAppointmentType(rs.getString("appointment_type"));
                    a.setAppointmentTime(rs.getString("appointment_time"));
                    a.setPatientName(rs.getString("patient_name"));
                    a.setUser(rs.getString("user_data"));
                    app.add(a);
                }
            } catch (SQLException err) {
                LogUtil.error(getClass().getName(), err, "Error : " + err.getMessage());
            }

        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return app;
    }
    
    /**
     * Reads the patient registration with the given id and returns its doctor as user and the
     * patient's full name; an unknown id gives an empty list.
     */
    public List<MobileAlertModel> getDoctorPatientApproval(String processId) {
        List<MobileAlertModel> alert = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "SELECT c_full_name, c_id_doctor FROM app_fd_vip_patient_reg  WHERE id = ? ";

        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {

            ps.setString(1, processId);

            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    MobileAlertModel a = new MobileAlertModel();
                    a.setUser(rs.getString("c_id_doctor"));
                    a.setPatientName(rs.getString("c_full_name"));
                    alert.add(a);
                }
            } catch (SQLException err) {
                LogUtil.error(getClass().getName(), err, "Error : " + err.getMessage());
            }

        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return alert;
    }

    /**
     * Same shape as getDoctorPatientApproval but reads the subscription table, where the patient
     * name is stored directly on the row, so no join is needed.
     */
    public List<MobileAlertModel> getDoctorSubscriptionApproval(String processId) {
        List<MobileAlertModel> alert = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        String query = "select c_id_doctor, c_patient_name from app_fd_vip_patient_subs  WHERE id = ?";

        try (Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {

            ps.setString(1, processId);

            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    MobileAlertModel a = new MobileAlertModel();
                    a.setUser(rs.getString("c_id_doctor"));
                    a.setPatientName(rs.getString("c_patient_name"));
                    alert.add(a);
                }
            } catch (SQLException err) {
                LogUtil.error(getClass().getName(), err, "Error : " + err.getMessage());
            }

        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return alert;
    }

    /**
     * Finds subscriptions whose detail end date was yesterday and returns the patient as user
     * together with the doctor's name. It takes no parameters; the day comes from the database's
     * CURDATE().
     */
    public List<MobileAlertModel> getPatientExpiringSubscription() {
        List<MobileAlertModel> alert = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // CURDATE() = end date + 1 day matches rows that ended yesterday: an end date on the 10th
        // is picked up on the 11th only. The join to the subscription master selects no column but
        // drops details whose type has no master row. A patient with several matching details
        // appears once per detail, and empty end dates are excluded.
        String query
                = "SELECT a.c_id_patient,   d.c_name  FROM app_fd_vip_subscription a  JOIN app_fd_vip_subscription_det c ON a.id = c.c_parent_id  JOIN app_fd_vip_mst_subscription b ON c.c_subscription_type = b.id  JOIN app_fd_vip_doctor_reg d ON a.c_id_doctor = d.c_username  WHERE CURDATE() = DATE_ADD(c.c_end_date, INTERVAL 1 DAY)  AND c.c_end_date <> '' ";
        try (
                 Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
          
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    MobileAlertModel a = new MobileAlertModel();
                    a.setUser(rs.getString("c_id_patient"));
                    a.setDoctorName(rs.getString("c_name"));
                    alert.add(a);
                }
            } catch (SQLException err) {
                LogUtil.error(getClass().getName(), err, "Error : " + err.getMessage());
            }

        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return alert;
    }

    /**
     * Collects today's approved appointments addressed to their doctors and adds, for each one,
     * the time ten minutes before the appointment.
     */
    public List<MobileAlertModel> getTodayAppointmentDoctor() {
        List<MobileAlertModel> todayAppointment = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // The date and status filters are evaluated by the database, so today means the database
        // server's current date, not the JVM's.
        String query = "  SELECT id, c_patient_username,  c_patient_name, c_appointment_type,  c_appointment_date, c_appointment_time,  c_id_doctor  FROM app_fd_vip_appointment   WHERE c_status_appointment = 'Approved'  AND c_appointment_date = CURDATE() ";

        try (
                 Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
           
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    MobileAlertModel a = new MobileAlertModel();
                    a.setId(rs.getString("id"));
                    a.setPatientName(rs.getString("c_patient_name"));
                    a.setAppointmentType(rs.getString("c_appointment_type"));
                    a.setAppointmentDate(rs.getString("c_appointment_date"));
                    a.setAppointmentTime(rs.getString("c_appointment_time"));
                    a.setUser(rs.getString("c_id_doctor"));

                    SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                    String time = rs.getString("c_appointment_time");
                    // parse reads only the leading HH:mm, so a value like "08:05:00" parses as
                    // 08:05. A time that does not parse skips only its own row.
                    Date timeParse;
                    try {
                        timeParse = df.parse(time);
                    } catch (ParseException ex) {
                        Logger.getLogger(MobileAlertDao.class.getName()).log(Level.SEVERE, null, ex);
                        continue;
                    }
                    // Only the time of day matters here: 08:05 moves back to 07:55, and 00:05
                    // becomes 23:55 because the day it rolls back into is not part of the HH:mm
                    // output.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(timeParse);
                    cal.add(Calendar.MINUTE, -10);
                    Date tenMinuteBack = cal.getTime();
                    String appTime = df.format(tenMinuteBack);
                    // The shifted time is stored as HH:mm, while the appointment time set above
                    // keeps the raw column text.
                    a.setAppointmentTimeTenMinuteBack(appTime);

                    todayAppointment.add(a);
                }
            } catch (SQLException err) {
                LogUtil.error(getClass().getName(), err, "Error : " + err.getMessage());
            }

        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return todayAppointment;
    }

    /**
     * Mirror of getTodayAppointmentDoctor for the patient side: the user is the patient's
     * username, and the doctor's registered name is filled instead of the patient name.
     */
    public List<MobileAlertModel> getTodayAppointmentPatient() {
        List<MobileAlertModel> todayAppointment = new ArrayList<>();
        DataSource ds = (DataSource) AppUtil.getApplicationContext().getBean("setupDataSource");
        // The inner join to doctor_reg drops approved appointments whose doctor username has no
        // registration row, so this list can be shorter than the doctor-side one.
        String query = "  SELECT a.id, a.c_patient_username,  a.c_patient_name, a.c_appointment_type,  a.c_appointment_date, a.c_appointment_time,  a.c_id_doctor, b.c_name  FROM app_fd_vip_appointment a   JOIN app_fd_vip_doctor_reg b ON a.c_id_doctor = b.c_username  WHERE c_status_appointment = 'Approved'  AND c_appointment_date = CURDATE() ";

        try (
                 Connection con = ds.getConnection();
                PreparedStatement ps = con.prepareStatement(query);) {
           
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    MobileAlertModel a = new MobileAlertModel();
                    a.setId(rs.getString("id"));
                    a.setDoctorName(rs.getString("c_name"));
                    a.setAppointmentType(rs.getString("c_appointment_type"));
                    a.setAppointmentDate(rs.getString("c_appointment_date"));
                    a.setAppointmentTime(rs.getString("c_appointment_time"));
                    a.setUser(rs.getString("c_patient_username"));

                    SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                    String time = rs.getString("c_appointment_time");
                    Date timeParse;
                    try {
                        timeParse = df.parse(time);
                    } catch (ParseException ex) {
                        Logger.getLogger(MobileAlertDao.class.getName()).log(Level.SEVERE, null, ex);
                        continue;
                    }
                    // Same ten-minute shift as the doctor-side method, including the wrap past
                    // midnight for times before 00:10.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(timeParse);
                    cal.add(Calendar.MINUTE, -10);
                    Date tenMinuteBack = cal.getTime();
                    String appTime = df.format(tenMinuteBack);
                    a.setAppointmentTimeTenMinuteBack(appTime);

                    todayAppointment.add(a);
                }
            } catch (SQLException err) {
                LogUtil.error(getClass().getName(), err, "Error : " + err.getMessage());
            }

        } catch (SQLException ex) {
            LogUtil.error(getClass().getName(), ex, "Error : " + ex.getMessage());
        }
        return todayAppointment;
    }

}

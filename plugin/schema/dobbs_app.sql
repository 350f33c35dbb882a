-- DOBBS VIP app schema (MariaDB): the Joget form tables app_fd_vip_* that the plugins read and write.
-- Joget form-table shape: id plus audit columns, then one LONGTEXT c_ column per form field.
-- Dates and times are stored as text ('yyyy-MM-dd', 'HH:mm'); MariaDB converts them where SQL compares dates.

CREATE TABLE IF NOT EXISTS app_fd_vip_appointment (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_appointment_date LONGTEXT,
    c_appointment_time LONGTEXT,
    c_appointment_type LONGTEXT,
    c_clinic_hospital LONGTEXT,
    c_id_doctor LONGTEXT,
    c_new_appointment_date LONGTEXT,
    c_new_appointment_time LONGTEXT,
    c_patient_name LONGTEXT,
    c_patient_username LONGTEXT,
    c_status_appointment LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_appointment_hour (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_appointment_slot (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_appointment_type LONGTEXT,
    c_date_from LONGTEXT,
    c_date_to LONGTEXT,
    c_id_doctor LONGTEXT,
    c_time_from LONGTEXT,
    c_time_to LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_audit_trail_subs (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_activity_name LONGTEXT,
    c_date LONGTEXT,
    c_end_date LONGTEXT,
    c_parent_id LONGTEXT,
    c_start_date LONGTEXT,
    c_update_by LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_break_time (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_end_break_time LONGTEXT,
    c_parent_id LONGTEXT,
    c_start_break_time LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_doc_opr_day (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_day LONGTEXT,
    c_end_time LONGTEXT,
    c_parent_id LONGTEXT,
    c_start_time LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_doctor_reg (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_active LONGTEXT,
    c_device_token LONGTEXT,
    c_email LONGTEXT,
    c_id_invite LONGTEXT,
    c_login_status LONGTEXT,
    c_name LONGTEXT,
    c_password LONGTEXT,
    c_password_confirm LONGTEXT,
    c_personal_telephone LONGTEXT,
    c_status_approval LONGTEXT,
    c_username LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_invite_doctor (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_doctor_name LONGTEXT,
    c_email_address LONGTEXT,
    c_mmc LONGTEXT,
    c_mobile_no LONGTEXT,
    c_nric LONGTEXT,
    c_register_flag LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_invite_patient (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_date_expired LONGTEXT,
    c_email_address LONGTEXT,
    c_mobile_no LONGTEXT,
    c_patient_name LONGTEXT,
    c_register_flag LONGTEXT,
    c_username LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_message_chat (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_is_read LONGTEXT,
    c_status LONGTEXT,
    c_thread_id LONGTEXT,
    c_username LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_mst_subscription (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_code LONGTEXT,
    c_dv_per_month LONGTEXT,
    c_tm_per_month LONGTEXT,
    c_total_day LONGTEXT,
    c_type LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_notification (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_message LONGTEXT,
    c_notification_type LONGTEXT,
    c_url LONGTEXT,
    c_user LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_patient_referral (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_clinic_hospital LONGTEXT,
    c_id_doctor LONGTEXT,
    c_id_patient LONGTEXT,
    c_patient_name LONGTEXT,
    c_refering_doctor LONGTEXT,
    c_refering_doctor_name LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_patient_reg (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_active LONGTEXT,
    c_charges LONGTEXT,
    c_clinic_hospital LONGTEXT,
    c_confirm_password LONGTEXT,
    c_device_token LONGTEXT,
    c_email_address LONGTEXT,
    c_full_name LONGTEXT,
    c_id_doctor LONGTEXT,
    c_id_invite LONGTEXT,
    c_id_no LONGTEXT,
    c_mobile_phone_number LONGTEXT,
    c_password LONGTEXT,
    c_status LONGTEXT,
    c_subscription_type LONGTEXT,
    c_username LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_patient_subs (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_charges LONGTEXT,
    c_clinic_hospital LONGTEXT,
    c_id_doctor LONGTEXT,
    c_id_patient LONGTEXT,
    c_patient_name LONGTEXT,
    c_subscription_date LONGTEXT,
    c_subscription_type LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_payment (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_charges LONGTEXT,
    c_date_paid LONGTEXT,
    c_payment_ref LONGTEXT,
    c_subscription_det_id LONGTEXT,
    c_subscription_type LONGTEXT,
    c_transaction_id LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_subscription (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_active LONGTEXT,
    c_charges LONGTEXT,
    c_clinic_hospital LONGTEXT,
    c_end_date LONGTEXT,
    c_id_doctor LONGTEXT,
    c_id_patient LONGTEXT,
    c_patient_name LONGTEXT,
    c_start_date LONGTEXT,
    c_status LONGTEXT,
    c_subscription_date LONGTEXT,
    c_subscription_type LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_subscription_det (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_active LONGTEXT,
    c_charges LONGTEXT,
    c_display_end_date LONGTEXT,
    c_end_date LONGTEXT,
    c_id_audit_trail LONGTEXT,
    c_parent_id LONGTEXT,
    c_start_date LONGTEXT,
    c_status LONGTEXT,
    c_subscription_type LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_subscription_tmp (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_charges LONGTEXT,
    c_display_end_date LONGTEXT,
    c_end_date LONGTEXT,
    c_id_patient LONGTEXT,
    c_id_subscription LONGTEXT,
    c_start_date LONGTEXT,
    c_subscription_type LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_time_off (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_all_day LONGTEXT,
    c_date_from LONGTEXT,
    c_date_to LONGTEXT,
    c_id_doctor LONGTEXT,
    c_time_from LONGTEXT,
    c_time_to LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_tm_hours (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_appointment_type LONGTEXT,
    c_day LONGTEXT,
    c_end_break_time LONGTEXT,
    c_end_time LONGTEXT,
    c_id_doctor LONGTEXT,
    c_parent_id LONGTEXT,
    c_slot_interval LONGTEXT,
    c_start_break_time LONGTEXT,
    c_start_time LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_user (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_active LONGTEXT,
    c_email LONGTEXT,
    c_groups LONGTEXT,
    c_name LONGTEXT,
    c_password LONGTEXT,
    c_password_confirm LONGTEXT,
    c_phone LONGTEXT,
    c_role LONGTEXT,
    c_username LONGTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_fd_vip_visit_hours (
    id VARCHAR(255) NOT NULL PRIMARY KEY,
    dateCreated DATETIME,
    dateModified DATETIME,
    createdBy VARCHAR(255),
    createdByName VARCHAR(255),
    modifiedBy VARCHAR(255),
    modifiedByName VARCHAR(255),
    c_appointment_type LONGTEXT,
    c_day LONGTEXT,
    c_end_time LONGTEXT,
    c_id_doctor LONGTEXT,
    c_parent_id LONGTEXT,
    c_slot_interval LONGTEXT,
    c_start_time LONGTEXT
) DEFAULT CHARSET=utf8mb4;

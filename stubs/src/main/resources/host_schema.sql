-- Stands in for the Joget platform: the host's tables (directory, app environment variables,
-- workflow records, push-service record) and their seed rows. MariaDB, utf8mb4.

CREATE TABLE IF NOT EXISTS dir_user (
    id VARCHAR(255) NOT NULL,
    username VARCHAR(255),
    password VARCHAR(255),
    firstName VARCHAR(255),
    lastName VARCHAR(255),
    email VARCHAR(255),
    active INT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS dir_role (
    id VARCHAR(255) NOT NULL,
    name VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS dir_group (
    id VARCHAR(255) NOT NULL,
    name VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS dir_user_role (
    userId VARCHAR(255) NOT NULL,
    roleId VARCHAR(255) NOT NULL,
    PRIMARY KEY (userId, roleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS dir_user_group (
    userId VARCHAR(255) NOT NULL,
    groupId VARCHAR(255) NOT NULL,
    PRIMARY KEY (userId, groupId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS app_env_variable (
    appId VARCHAR(255) NOT NULL,
    id VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (appId, id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wf_process (
    id VARCHAR(255) NOT NULL,
    processDefId VARCHAR(255),
    created DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wf_process_variable (
    processId VARCHAR(255) NOT NULL,
    name VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (processId, name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wf_activity_variable (
    activityId VARCHAR(255) NOT NULL,
    name VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (activityId, name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS host_push (
    id BIGINT NOT NULL AUTO_INCREMENT,
    device_token VARCHAR(1024),
    title TEXT,
    body TEXT,
    received DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Seeds
INSERT IGNORE INTO app_env_variable (appId, id, value) VALUES
    ('dobbsvip', 'doctor_group_id', 'doctor'),
    ('dobbsvip', 'admin_group_id', 'admin'),
    ('dobbsvip', 'patient_group_id', 'patient'),
    ('dobbsvip', 'subscription_code_trial', 'TRIAL'),
    ('dobbsvip', 'counter_payment_ref', '1'),
    ('dobbsvip', 'url_doctor_registration', 'http://127.0.0.1:8067/jw/web/userview/dobbsvip/doctor_registration'),
    ('dobbsvip', 'url_patient_registration', 'http://127.0.0.1:8067/jw/web/userview/dobbsvip/patient_registration');

INSERT IGNORE INTO dir_role (id, name) VALUES ('ROLE_USER', 'User');

INSERT IGNORE INTO dir_group (id, name) VALUES
    ('doctor', 'Doctor'),
    ('patient', 'Patient'),
    ('admin', 'Admin');

-- Password is md5Base16("admin").
INSERT IGNORE INTO dir_user (id, username, password, firstName, lastName, email, active) VALUES
    ('admin', 'admin', '21232f297a57a5a743894a0e4a801fc3', 'Admin', 'Admin', 'admin@localhost', 1);

INSERT IGNORE INTO dir_user_role (userId, roleId) VALUES ('admin', 'ROLE_USER');

INSERT IGNORE INTO dir_user_group (userId, groupId) VALUES ('admin', 'admin');

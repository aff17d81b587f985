-- The administration schema (nxadmin): silos, users, roles and their privileges, password expiry,
-- licence modules.
-- FirstTimeConfigurator runs it (SchemaProvider: nxadmin-ddl.sql) with the schema first in the search
-- path; NSC runs it the same way at each start to make what is missing.
CREATE TABLE IF NOT EXISTS nxp_dbver (
    ver_no INTEGER NOT NULL
);
-- A silo whose licence limits are not given holds 0 for them, as licenses.xml reads a missing one.
CREATE TABLE IF NOT EXISTS silos (
    silo_id VARCHAR(64) PRIMARY KEY,
    silo_name VARCHAR(256) NOT NULL,
    siloprof_id VARCHAR(64),
    silo_desc TEXT,
    db_server_id VARCHAR(64),
    lic_max_assets INTEGER DEFAULT 0,
    lic_max_users INTEGER DEFAULT 0,
    lic_max_hosted_assets INTEGER DEFAULT 0,
    tenant_info TEXT,
    pci_info TEXT,
    db_url VARCHAR(1024),
    db_user VARCHAR(128),
    db_password TEXT
);
CREATE TABLE IF NOT EXISTS global_roles (
    role_id SERIAL PRIMARY KEY,
    role_name VARCHAR(64) NOT NULL UNIQUE,
    full_name VARCHAR(256),
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    description TEXT,
    scope CHAR(1) NOT NULL DEFAULT 'G'
);
CREATE TABLE IF NOT EXISTS role_privileges (
    role_id INTEGER NOT NULL REFERENCES global_roles (role_id) ON DELETE CASCADE,
    privilege VARCHAR(64) NOT NULL,
    PRIMARY KEY (role_id, privilege)
);
CREATE TABLE IF NOT EXISTS users (
    user_id SERIAL PRIMARY KEY,
    login_name VARCHAR(256) NOT NULL UNIQUE,
    full_name VARCHAR(256),
    email VARCHAR(256),
    disabled BOOLEAN NOT NULL DEFAULT FALSE,
    super_user BOOLEAN NOT NULL DEFAULT FALSE,
    auth_name VARCHAR(256),
    auth_type VARCHAR(64),
    default_silo_id VARCHAR(64) REFERENCES silos (silo_id),
    salt BIGINT,
    password_hash BYTEA,
    two_factor_token VARCHAR(256),
    last_logon TIMESTAMP
);
CREATE TABLE IF NOT EXISTS user_silo_access (
    user_id INTEGER NOT NULL REFERENCES users (user_id) ON DELETE CASCADE,
    silo_id VARCHAR(64) NOT NULL REFERENCES silos (silo_id) ON DELETE CASCADE,
    role_id INTEGER NOT NULL REFERENCES global_roles (role_id),
    PRIMARY KEY (user_id, silo_id)
);
CREATE TABLE IF NOT EXISTS user_silo_object_access (
    user_id INTEGER NOT NULL,
    silo_id VARCHAR(64) NOT NULL,
    object_type VARCHAR(16) NOT NULL,
    object_id INTEGER NOT NULL,
    PRIMARY KEY (user_id, silo_id, object_type, object_id),
    FOREIGN KEY (user_id, silo_id) REFERENCES user_silo_access (user_id, silo_id) ON DELETE CASCADE
);
CREATE OR REPLACE VIEW user_role_brg AS
    SELECT DISTINCT user_id, role_id FROM user_silo_access WHERE role_id IS NOT NULL;
CREATE TABLE IF NOT EXISTS user_preferences (
    user_id INTEGER NOT NULL REFERENCES users (user_id) ON DELETE CASCADE,
    pref_name VARCHAR(256) NOT NULL,
    pref_value TEXT,
    PRIMARY KEY (user_id, pref_name)
);
CREATE TABLE IF NOT EXISTS password_expiration (
    user_id INTEGER PRIMARY KEY REFERENCES users (user_id) ON DELETE CASCADE,
    expiration_time BIGINT
);
CREATE TABLE IF NOT EXISTS license_modules (
    module_name VARCHAR(64) PRIMARY KEY,
    description TEXT
);

-- Shared secrets that scan engines pair with (AdministrationRepository), and the details of the
-- scheduled backups and maintenance (RawScheduleGlobalRepo).
CREATE TABLE IF NOT EXISTS shared_secrets (
    key_data1 BIGINT NOT NULL,
    key_data2 BIGINT NOT NULL,
    expire_time TIMESTAMP NOT NULL,
    PRIMARY KEY (key_data1, key_data2)
);
CREATE TABLE IF NOT EXISTS global_distributions (
    id INTEGER PRIMARY KEY,
    destination_host VARCHAR(256),
    destination_port INTEGER,
    sender VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS scheduled_backup_details (
    schedule_id VARCHAR(256) PRIMARY KEY,
    platform_independent BOOLEAN NOT NULL,
    description TEXT,
    pause_local_scans BOOLEAN,
    cancellation_period INTEGER
);
CREATE TABLE IF NOT EXISTS scheduled_maintenance_details (
    schedule_id VARCHAR(256) PRIMARY KEY,
    cleanup BOOLEAN NOT NULL,
    compression BOOLEAN,
    reindex BOOLEAN,
    pause_local_scans BOOLEAN,
    cancellation_period INTEGER
);
-- Named values that the console keeps of each user in a silo (UserRepository).
CREATE TABLE IF NOT EXISTS user_statistics (
    user_id INTEGER NOT NULL REFERENCES users (user_id) ON DELETE CASCADE,
    silo_id VARCHAR(64) NOT NULL,
    stat_name VARCHAR(256) NOT NULL,
    stat_val TEXT,
    PRIMARY KEY (user_id, silo_id, stat_name)
);
-- The sources that authenticate users (AuthenticatorRepository): their type (DataStore, XML, LDAP,
-- Kerberos) and name, which the users of a source hold in auth_type and auth_name.
CREATE TABLE IF NOT EXISTS auth_sources (
    auth_source_id SERIAL PRIMARY KEY,
    auth_type VARCHAR(64) NOT NULL,
    auth_name VARCHAR(256) NOT NULL UNIQUE
);
-- Each user's calendar preferences (CalendarService).
CREATE TABLE IF NOT EXISTS calendar_preferences (
    user_id INTEGER PRIMARY KEY REFERENCES users (user_id) ON DELETE CASCADE,
    scans_visible BOOLEAN NOT NULL,
    blackouts_visible BOOLEAN NOT NULL,
    reports_visible BOOLEAN NOT NULL,
    backups_visible BOOLEAN NOT NULL,
    maintenance_visible BOOLEAN NOT NULL,
    warehouse_visible BOOLEAN NOT NULL,
    template_visible BOOLEAN NOT NULL,
    collapse_events BOOLEAN NOT NULL,
    event_overlap BOOLEAN NOT NULL
);
-- Silo profiles (SiloProfileRepository): what the silos of a profile may use, each member a license
-- module, scan template, report template, scan engine, restricted report section or format.
CREATE TABLE IF NOT EXISTS silo_profiles (
    siloprof_id VARCHAR(64) PRIMARY KEY,
    siloprof_name VARCHAR(256) NOT NULL UNIQUE,
    siloprof_desc TEXT,
    all_licmods BOOLEAN NOT NULL DEFAULT FALSE,
    all_scan_templates BOOLEAN NOT NULL DEFAULT FALSE,
    all_report_templates BOOLEAN NOT NULL DEFAULT FALSE,
    all_scan_engines BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS silo_profile_members (
    siloprof_id VARCHAR(64) NOT NULL REFERENCES silo_profiles (siloprof_id) ON DELETE CASCADE,
    member_type VARCHAR(32) NOT NULL,
    member VARCHAR(256) NOT NULL,
    PRIMARY KEY (siloprof_id, member_type, member)
);
-- The default silo's profile, which lets it use everything.
INSERT INTO silo_profiles (siloprof_id, siloprof_name, siloprof_desc, all_licmods, all_scan_templates, all_report_templates,
    all_scan_engines)
    VALUES ('default', 'Default', 'The profile of the default silo.', TRUE, TRUE, TRUE, TRUE)
    ON CONFLICT (siloprof_id) DO NOTHING;
UPDATE silos SET siloprof_id = 'default' WHERE silo_id = 'default' AND siloprof_id IS NULL;

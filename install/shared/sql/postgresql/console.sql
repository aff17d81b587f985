-- The console's tables that its start and its logins read and write (NSC runs this at each start):
-- each statement makes what is missing and leaves what is there. The administration schema holds the
-- silos, users, roles and settings; the global schema the scan engines that every silo shares; a silo
-- schema (nxsilo_<silo ID>) the silo's own data. The administrative connections search the silo's
-- schema first, then nxglobal and nxadmin, so the queries (../*.xml) name the tables unqualified.
-- Statements are split at semicolons; a comment takes a whole line.
CREATE SCHEMA IF NOT EXISTS nxadmin;
CREATE SCHEMA IF NOT EXISTS nxglobal;
CREATE SCHEMA IF NOT EXISTS nxsilo_default;

CREATE TABLE IF NOT EXISTS nxadmin.nxp_dbver (
    ver_no INTEGER NOT NULL
);

-- Silos (SiloRepository); the default silo is the one that every console has.
CREATE TABLE IF NOT EXISTS nxadmin.silos (
    silo_id VARCHAR(64) PRIMARY KEY,
    silo_name VARCHAR(256) NOT NULL,
    siloprof_id VARCHAR(64),
    silo_desc TEXT,
    db_server_id VARCHAR(64),
    lic_max_assets INTEGER,
    lic_max_users INTEGER,
    lic_max_hosted_assets INTEGER,
    tenant_info TEXT,
    pci_info TEXT,
    db_url VARCHAR(1024),
    db_user VARCHAR(128),
    db_password TEXT
);
INSERT INTO nxadmin.silos (silo_id, silo_name, silo_desc) VALUES ('default', 'Default Silo', 'The default silo.')
    ON CONFLICT (silo_id) DO NOTHING;

-- Roles and their privileges (RoleRepository; BuiltInRole names the built-in ones). scope is the
-- short string of MultiTenancyScope: G (global) or S (silo).
CREATE TABLE IF NOT EXISTS nxadmin.global_roles (
    role_id SERIAL PRIMARY KEY,
    role_name VARCHAR(64) NOT NULL UNIQUE,
    full_name VARCHAR(256),
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    description TEXT,
    scope CHAR(1) NOT NULL DEFAULT 'G'
);
CREATE TABLE IF NOT EXISTS nxadmin.role_privileges (
    role_id INTEGER NOT NULL REFERENCES nxadmin.global_roles (role_id) ON DELETE CASCADE,
    privilege VARCHAR(64) NOT NULL,
    PRIMARY KEY (role_id, privilege)
);
INSERT INTO nxadmin.global_roles (role_id, role_name, full_name, enabled, description, scope) VALUES
    (1, 'global-admin', 'Global Administrator', TRUE, 'Holds every privilege.', 'G'),
    (2, 'security-manager', 'Security Manager', TRUE, 'Security Manager', 'G'),
    (3, 'site-admin', 'Site Admin', TRUE, 'Site Admin', 'G'),
    (4, 'system-admin', 'System Admin', TRUE, 'System Admin', 'G'),
    (5, 'user', 'User', TRUE, 'User', 'G'),
    (6, 'custom', 'Custom', TRUE, 'Custom', 'G'),
    (7, 'ci-only', 'CI Only', TRUE, 'CI Only', 'G')
    ON CONFLICT (role_id) DO NOTHING;
SELECT setval('nxadmin.global_roles_role_id_seq', (SELECT MAX(role_id) FROM nxadmin.global_roles));
INSERT INTO nxadmin.role_privileges (role_id, privilege)
    SELECT 1, p FROM unnest(ARRAY['GLOBAL_ALL_PRIVILEGE', 'GLOBAL_MANAGE_SITES', 'GLOBAL_MANAGE_SCAN_ENGINES',
        'GLOBAL_MANAGE_TAGS', 'GLOBAL_CONFIGURE_SETTINGS', 'GLOBAL_MANAGE_REPORT_TEMPLATES', 'GLOBAL_MANAGE_REPORTS',
        'GLOBAL_MANAGE_STATIC_GROUPS', 'GLOBAL_MANAGE_DYNAMIC_GROUPS', 'GLOBAL_MANAGE_POLICIES',
        'GLOBAL_MANAGE_SCAN_TEMPLATES', 'GLOBAL_ADD_USERS_TO_REPORT', 'GLOBAL_ADD_USERS_TO_GROUP',
        'GLOBAL_ADD_USERS_TO_SITE', 'GLOBAL_TICKET_ASSIGNEE', 'GLOBAL_CREATE_TICKETS', 'GLOBAL_CLOSE_TICKETS',
        'GLOBAL_RESTRICTED_REPORTS', 'GLOBAL_SUBMIT_VULN_EXCEPTIONS', 'GLOBAL_APPROVE_VULN_EXCEPTIONS',
        'GLOBAL_DELETE_VULN_EXCEPTIONS', 'SITE_VIEW', 'SITE_CONFIGURE_SETTINGS', 'SITE_CONFIGURE_TARGETS',
        'SITE_CONFIGURE_SCAN_ENGINE', 'SITE_CONFIGURE_SCAN_TEMPLATE', 'SITE_CONFIGURE_SCAN_ALERTS',
        'SITE_CONFIGURE_SCAN_CREDENTIALS', 'SITE_SCHEDULE_SCANS', 'SITE_SCAN', 'SITE_PURGE_ASSET_DATA', 'GROUP_VIEW',
        'GROUP_CONFIGURE', 'ASSET_DELETE', 'ASSET_VIEW']) AS p
    ON CONFLICT DO NOTHING;

-- Users (UserRepository): the account, its password hash and salt (auth_type DataStore), its access to
-- silos with a role in each, and the sites and asset groups (object_id -1: all of them) that the role
-- applies to.
CREATE TABLE IF NOT EXISTS nxadmin.users (
    user_id SERIAL PRIMARY KEY,
    login_name VARCHAR(256) NOT NULL UNIQUE,
    full_name VARCHAR(256),
    email VARCHAR(256),
    disabled BOOLEAN NOT NULL DEFAULT FALSE,
    super_user BOOLEAN NOT NULL DEFAULT FALSE,
    auth_name VARCHAR(256),
    auth_type VARCHAR(64),
    default_silo_id VARCHAR(64) REFERENCES nxadmin.silos (silo_id),
    salt BIGINT,
    password_hash BYTEA,
    two_factor_token VARCHAR(256),
    last_logon TIMESTAMP
);
CREATE TABLE IF NOT EXISTS nxadmin.user_silo_access (
    user_id INTEGER NOT NULL REFERENCES nxadmin.users (user_id) ON DELETE CASCADE,
    silo_id VARCHAR(64) NOT NULL REFERENCES nxadmin.silos (silo_id) ON DELETE CASCADE,
    role_id INTEGER REFERENCES nxadmin.global_roles (role_id),
    PRIMARY KEY (user_id, silo_id)
);
CREATE TABLE IF NOT EXISTS nxadmin.user_silo_object_access (
    user_id INTEGER NOT NULL,
    silo_id VARCHAR(64) NOT NULL,
    object_type VARCHAR(16) NOT NULL,
    object_id INTEGER NOT NULL,
    PRIMARY KEY (user_id, silo_id, object_type, object_id),
    FOREIGN KEY (user_id, silo_id) REFERENCES nxadmin.user_silo_access (user_id, silo_id) ON DELETE CASCADE
);
-- The users' roles, as the first-time configuration asks for them (user_role_brg).
CREATE OR REPLACE VIEW nxadmin.user_role_brg AS
    SELECT DISTINCT user_id, role_id FROM nxadmin.user_silo_access WHERE role_id IS NOT NULL;
CREATE TABLE IF NOT EXISTS nxadmin.user_preferences (
    user_id INTEGER NOT NULL REFERENCES nxadmin.users (user_id) ON DELETE CASCADE,
    pref_name VARCHAR(256) NOT NULL,
    pref_value TEXT,
    PRIMARY KEY (user_id, pref_name)
);

-- Password policy of a silo (one row) and the users' password expiry (PasswordPolicyRepository);
-- expiration_time in milliseconds since 1970.
CREATE TABLE IF NOT EXISTS nxsilo_default.password_policy (
    policy_name VARCHAR(256) NOT NULL,
    min_length INTEGER,
    max_length INTEGER,
    capitals INTEGER,
    digits INTEGER,
    special_chars INTEGER,
    expiration_days INTEGER
);
CREATE TABLE IF NOT EXISTS nxadmin.password_expiration (
    user_id INTEGER PRIMARY KEY REFERENCES nxadmin.users (user_id) ON DELETE CASCADE,
    expiration_time BIGINT
);

-- The licence modules known to the database (LicenseRepository); a silo's asset limit is in silos.
CREATE TABLE IF NOT EXISTS nxadmin.license_modules (
    module_name VARCHAR(64) PRIMARY KEY,
    description TEXT
);

-- Scan engines (ScanEngineRepository; FirstTimeConfigurator adds the local engine): the global ones,
-- each silo's own (drawing their IDs from the same sequence, so that an engine ID names one engine),
-- and what each engine last reported of itself.
CREATE TABLE IF NOT EXISTS nxglobal.global_scan_engines (
    seng_id SERIAL PRIMARY KEY,
    seng_name VARCHAR(256) NOT NULL,
    seng_addr VARCHAR(256) NOT NULL,
    seng_port INTEGER NOT NULL,
    seng_cert TEXT,
    seng_type CHAR(1) NOT NULL
);
CREATE TABLE IF NOT EXISTS nxsilo_default.scan_engines (
    seng_id INTEGER PRIMARY KEY DEFAULT nextval('nxglobal.global_scan_engines_seng_id_seq'),
    seng_name VARCHAR(256) NOT NULL,
    seng_addr VARCHAR(256) NOT NULL,
    seng_port INTEGER NOT NULL,
    seng_cert TEXT,
    seng_type CHAR(1) NOT NULL
);
CREATE TABLE IF NOT EXISTS nxglobal.scan_engine_versions (
    seng_id INTEGER PRIMARY KEY,
    os_desc VARCHAR(256),
    eng_ver_upd_id BIGINT,
    eng_ver_upd_date_num BIGINT,
    eng_ver_num VARCHAR(64),
    eng_ver_upd_dt DATE,
    eng_ver_last_chk_ts TIMESTAMP,
    eng_cont_upd_data TEXT,
    eng_dynamic_cont_upd_data TEXT,
    eng_prod_upd_data TEXT,
    eng_display_ver VARCHAR(64),
    product_name VARCHAR(256),
    distinguished_name VARCHAR(1024),
    platform_id VARCHAR(64),
    product_id BIGINT,
    serial_number VARCHAR(256),
    software_revision VARCHAR(64),
    jvm_version VARCHAR(64),
    product_version_id INTEGER,
    total_ram BIGINT,
    cpu_count INTEGER,
    jre_version VARCHAR(64)
);
-- The engines as they were when a scan ran on them (FirstTimeConfigurator, q_insertHistoricalScanEngine).
CREATE TABLE IF NOT EXISTS nxsilo_default.engine_history (
    engine_hist_id BIGSERIAL PRIMARY KEY,
    seng_id INTEGER NOT NULL,
    engine_name VARCHAR(256) NOT NULL,
    address VARCHAR(256) NOT NULL,
    port INTEGER NOT NULL,
    cert TEXT,
    type CHAR(1) NOT NULL
);

-- The administration schema (nxadmin): silos, users, roles and their privileges, password expiry,
-- licence modules.
-- FirstTimeConfigurator runs it (SchemaProvider: nxadmin-ddl.sql) with the schema first in the search
-- path; NSC makes what is missing at each start from console.sql, which holds the same tables.
CREATE TABLE IF NOT EXISTS nxp_dbver (
    ver_no INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS silos (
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
    role_id INTEGER REFERENCES global_roles (role_id),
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

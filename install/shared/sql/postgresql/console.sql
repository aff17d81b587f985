-- The console's tables that its start reads and writes (NSC runs this at each start, after the
-- first-time configuration made the schemas): each statement makes what is missing and leaves
-- what is there.
CREATE TABLE IF NOT EXISTS nxp_dbver (
    ver_no INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS global_scan_engines (
    seng_id SERIAL PRIMARY KEY,
    seng_name VARCHAR(256) NOT NULL,
    seng_addr VARCHAR(256) NOT NULL,
    seng_port INTEGER NOT NULL,
    seng_cert TEXT,
    seng_type CHAR(1) NOT NULL
);
CREATE TABLE IF NOT EXISTS global_roles (
    role_id SERIAL PRIMARY KEY,
    role_name VARCHAR(64) NOT NULL UNIQUE
);
CREATE TABLE IF NOT EXISTS user_role_brg (
    user_id INTEGER NOT NULL,
    role_id INTEGER NOT NULL,
    PRIMARY KEY (user_id, role_id)
);
CREATE SCHEMA IF NOT EXISTS nxsilo_default;
CREATE TABLE IF NOT EXISTS nxsilo_default.engine_history (
    seng_id INTEGER NOT NULL,
    engine_name VARCHAR(256) NOT NULL,
    address VARCHAR(256) NOT NULL,
    port INTEGER NOT NULL,
    cert TEXT,
    type CHAR(1) NOT NULL
);

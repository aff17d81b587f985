-- The schema of a silo (nxsilo_<silo ID>, SchemaProvider: nxsilo-ddl.sql): its own scan engines, whose
-- IDs come from the global engines' sequence, the engines as scans ran on them, and its password
-- policy. console.sql holds the same tables for the default silo.
CREATE TABLE IF NOT EXISTS scan_engines (
    seng_id INTEGER PRIMARY KEY DEFAULT nextval('nxglobal.global_scan_engines_seng_id_seq'),
    seng_name VARCHAR(256) NOT NULL,
    seng_addr VARCHAR(256) NOT NULL,
    seng_port INTEGER NOT NULL,
    seng_cert TEXT,
    seng_type CHAR(1) NOT NULL
);
CREATE TABLE IF NOT EXISTS engine_history (
    engine_hist_id BIGSERIAL PRIMARY KEY,
    seng_id INTEGER NOT NULL,
    engine_name VARCHAR(256) NOT NULL,
    address VARCHAR(256) NOT NULL,
    port INTEGER NOT NULL,
    cert TEXT,
    type CHAR(1) NOT NULL
);
CREATE TABLE IF NOT EXISTS password_policy (
    policy_name VARCHAR(256) NOT NULL,
    min_length INTEGER,
    max_length INTEGER,
    capitals INTEGER,
    digits INTEGER,
    special_chars INTEGER,
    expiration_days INTEGER
);

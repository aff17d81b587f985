-- The global schema (nxglobal): the scan engines that every silo shares and what each engine last
-- reported of itself. FirstTimeConfigurator runs it (SchemaProvider: nxglobal-ddl.sql) with the
-- schema first in the search path; console.sql holds the same tables.
CREATE TABLE IF NOT EXISTS global_scan_engines (
    seng_id SERIAL PRIMARY KEY,
    seng_name VARCHAR(256) NOT NULL,
    seng_addr VARCHAR(256) NOT NULL,
    seng_port INTEGER NOT NULL,
    seng_cert TEXT,
    seng_type CHAR(1) NOT NULL
);
CREATE TABLE IF NOT EXISTS scan_engine_versions (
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

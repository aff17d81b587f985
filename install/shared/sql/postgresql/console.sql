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

-- Shared secrets that scan engines pair with (AdministrationRepository), and the details of the
-- scheduled backups and maintenance (RawScheduleGlobalRepo).
CREATE TABLE IF NOT EXISTS nxadmin.shared_secrets (
    key_data1 BIGINT NOT NULL,
    key_data2 BIGINT NOT NULL,
    expire_time TIMESTAMP NOT NULL,
    PRIMARY KEY (key_data1, key_data2)
);
CREATE TABLE IF NOT EXISTS nxadmin.global_distributions (
    id INTEGER PRIMARY KEY,
    destination_host VARCHAR(256),
    destination_port INTEGER,
    sender VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS nxadmin.scheduled_backup_details (
    schedule_id VARCHAR(256) PRIMARY KEY,
    platform_independent BOOLEAN NOT NULL,
    description TEXT,
    pause_local_scans BOOLEAN,
    cancellation_period INTEGER
);
CREATE TABLE IF NOT EXISTS nxadmin.scheduled_maintenance_details (
    schedule_id VARCHAR(256) PRIMARY KEY,
    cleanup BOOLEAN NOT NULL,
    compression BOOLEAN,
    reindex BOOLEAN,
    pause_local_scans BOOLEAN,
    cancellation_period INTEGER
);
-- Named values that the console keeps of each user in a silo (UserRepository).
CREATE TABLE IF NOT EXISTS nxadmin.user_statistics (
    user_id INTEGER NOT NULL REFERENCES nxadmin.users (user_id) ON DELETE CASCADE,
    silo_id VARCHAR(64) NOT NULL,
    stat_name VARCHAR(256) NOT NULL,
    stat_val TEXT,
    PRIMARY KEY (user_id, silo_id, stat_name)
);
-- The sources that authenticate users (AuthenticatorRepository): their type (DataStore, XML, LDAP,
-- Kerberos) and name, which the users of a source hold in auth_type and auth_name.
CREATE TABLE IF NOT EXISTS nxadmin.auth_sources (
    auth_source_id SERIAL PRIMARY KEY,
    auth_type VARCHAR(64) NOT NULL,
    auth_name VARCHAR(256) NOT NULL UNIQUE
);
-- Each user's calendar preferences (CalendarService).
CREATE TABLE IF NOT EXISTS nxadmin.calendar_preferences (
    user_id INTEGER PRIMARY KEY REFERENCES nxadmin.users (user_id) ON DELETE CASCADE,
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
CREATE TABLE IF NOT EXISTS nxadmin.silo_profiles (
    siloprof_id VARCHAR(64) PRIMARY KEY,
    siloprof_name VARCHAR(256) NOT NULL UNIQUE,
    siloprof_desc TEXT,
    all_licmods BOOLEAN NOT NULL DEFAULT FALSE,
    all_scan_templates BOOLEAN NOT NULL DEFAULT FALSE,
    all_report_templates BOOLEAN NOT NULL DEFAULT FALSE,
    all_scan_engines BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS nxadmin.silo_profile_members (
    siloprof_id VARCHAR(64) NOT NULL REFERENCES nxadmin.silo_profiles (siloprof_id) ON DELETE CASCADE,
    member_type VARCHAR(32) NOT NULL,
    member VARCHAR(256) NOT NULL,
    PRIMARY KEY (siloprof_id, member_type, member)
);
-- The default silo's profile, which lets it use everything.
INSERT INTO nxadmin.silo_profiles (siloprof_id, siloprof_name, siloprof_desc, all_licmods, all_scan_templates, all_report_templates,
    all_scan_engines)
    VALUES ('default', 'Default', 'The profile of the default silo.', TRUE, TRUE, TRUE, TRUE)
    ON CONFLICT (siloprof_id) DO NOTHING;
UPDATE nxadmin.silos SET siloprof_id = 'default' WHERE silo_id = 'default' AND siloprof_id IS NULL;

-- The content (DBVulnImporter fills it), shared by every silo. Texts are localized: a resource string
-- names a field of a content item, and each language maps it to its localized string.
CREATE TABLE IF NOT EXISTS nxglobal.languages (
    language_id SERIAL PRIMARY KEY,
    language VARCHAR(32) NOT NULL UNIQUE,
    is_default BOOLEAN NOT NULL DEFAULT FALSE
);
INSERT INTO nxglobal.languages (language, is_default) VALUES ('en-us', TRUE) ON CONFLICT (language) DO NOTHING;
CREATE TABLE IF NOT EXISTS nxglobal.resource_strings (
    resource_string_id SERIAL PRIMARY KEY,
    resource_natural_key TEXT NOT NULL,
    column_name VARCHAR(64) NOT NULL
);
CREATE TABLE IF NOT EXISTS nxglobal.localized_resource_strings (
    localized_resource_string_id SERIAL PRIMARY KEY,
    localized_string TEXT
);
CREATE TABLE IF NOT EXISTS nxglobal.languages_resource_localization_map (
    language_id INTEGER NOT NULL REFERENCES nxglobal.languages (language_id),
    resource_string_id INTEGER NOT NULL REFERENCES nxglobal.resource_strings (resource_string_id) ON DELETE CASCADE,
    localized_resource_string_id INTEGER NOT NULL REFERENCES nxglobal.localized_resource_strings (localized_resource_string_id),
    PRIMARY KEY (language_id, resource_string_id)
);
CREATE OR REPLACE FUNCTION nxglobal.get_default_language_id() RETURNS INTEGER LANGUAGE sql STABLE
    AS 'SELECT language_id FROM nxglobal.languages WHERE is_default ORDER BY language_id LIMIT 1';
CREATE OR REPLACE FUNCTION nxglobal.get_localized_string(INTEGER, INTEGER) RETURNS TEXT LANGUAGE sql STABLE
    AS 'SELECT s.localized_string FROM nxglobal.languages_resource_localization_map m
        JOIN nxglobal.localized_resource_strings s ON s.localized_resource_string_id = m.localized_resource_string_id
        WHERE m.language_id = $1 AND m.resource_string_id = $2';
CREATE OR REPLACE FUNCTION nxglobal.to_tsvector_sanitize(TEXT) RETURNS tsvector LANGUAGE sql IMMUTABLE
    AS 'SELECT to_tsvector(''simple'', regexp_replace(COALESCE($1, ''''), ''<[^>]*>'', '' '', ''g''))';
-- The type of a solution (rollup, patch, workaround ...), made once: NSC runs this script at each
-- start and splits it at semicolons, so the type is made through a function.
CREATE OR REPLACE FUNCTION nxglobal.create_solution_type() RETURNS VOID LANGUAGE sql AS 'CREATE DOMAIN nxglobal.solution_type AS TEXT';
SELECT nxglobal.create_solution_type() WHERE NOT EXISTS (SELECT 1 FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace
    WHERE t.typname = 'solution_type' AND n.nspname = 'nxglobal');
CREATE TABLE IF NOT EXISTS nxglobal.vuln_defs (
    vuln_id SERIAL PRIMARY KEY,
    vuln_nexid VARCHAR(256) NOT NULL UNIQUE,
    title INTEGER,
    description INTEGER,
    severity SMALLINT,
    pci_severity SMALLINT,
    dt_published DATE,
    dt_added DATE,
    dt_modified DATE,
    cvss_score REAL,
    cvss_i_score REAL,
    cvss_e_score REAL,
    cvss_av CHAR(1),
    cvss_ac CHAR(1),
    cvss_au CHAR(1),
    cvss_c CHAR(1),
    cvss_i CHAR(1),
    cvss_a CHAR(1),
    pci_adjusted_cvss_score REAL,
    pci_special_notes INTEGER
);
CREATE TABLE IF NOT EXISTS nxglobal.ref_defs (
    ref_id SERIAL PRIMARY KEY,
    source VARCHAR(64) NOT NULL,
    info TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS nxglobal.vuln_refs (
    vuln_id INTEGER NOT NULL REFERENCES nxglobal.vuln_defs (vuln_id) ON DELETE CASCADE,
    ref_id INTEGER NOT NULL REFERENCES nxglobal.ref_defs (ref_id) ON DELETE CASCADE
);
-- The vulnerabilities' texts in the languages other than the default one (the content import grants on it).
CREATE TABLE IF NOT EXISTS nxglobal.localized_vuln_defs (
    vuln_id INTEGER NOT NULL REFERENCES nxglobal.vuln_defs (vuln_id) ON DELETE CASCADE,
    language_id INTEGER NOT NULL REFERENCES nxglobal.languages (language_id),
    title TEXT,
    description TEXT,
    PRIMARY KEY (vuln_id, language_id)
);
CREATE TABLE IF NOT EXISTS nxglobal.vtag_defs (
    vtag_id SERIAL PRIMARY KEY,
    vtag_name VARCHAR(256) NOT NULL UNIQUE
);
CREATE TABLE IF NOT EXISTS nxglobal.vuln_tags (
    vuln_id INTEGER NOT NULL REFERENCES nxglobal.vuln_defs (vuln_id) ON DELETE CASCADE,
    vtag_id INTEGER NOT NULL REFERENCES nxglobal.vtag_defs (vtag_id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS nxglobal.vcat_defs (
    vcat_id SERIAL PRIMARY KEY,
    vcat_name VARCHAR(256) NOT NULL UNIQUE
);
CREATE TABLE IF NOT EXISTS nxglobal.vcat_tags (
    vtag_id INTEGER NOT NULL REFERENCES nxglobal.vtag_defs (vtag_id) ON DELETE CASCADE,
    vcat_id INTEGER NOT NULL REFERENCES nxglobal.vcat_defs (vcat_id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS nxglobal.vuln_cats (
    vuln_id INTEGER NOT NULL REFERENCES nxglobal.vuln_defs (vuln_id) ON DELETE CASCADE,
    vcat_id INTEGER NOT NULL REFERENCES nxglobal.vcat_defs (vcat_id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS nxglobal.vuln_search (
    vuln_id INTEGER NOT NULL REFERENCES nxglobal.vuln_defs (vuln_id) ON DELETE CASCADE,
    search_words tsvector
);
CREATE TABLE IF NOT EXISTS nxglobal.solutions (
    solution_id SERIAL PRIMARY KEY,
    solution_nexid VARCHAR(256) NOT NULL UNIQUE,
    estimate INTERVAL,
    url TEXT,
    solution_type nxglobal.solution_type,
    fix INTEGER,
    checksum VARCHAR(64),
    summary INTEGER,
    additional_data INTEGER,
    applies_to TEXT
);
CREATE TABLE IF NOT EXISTS nxglobal.solution_prerequisites (
    solution_id INTEGER NOT NULL REFERENCES nxglobal.solutions (solution_id) ON DELETE CASCADE,
    required_solution_id INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS nxglobal.solution_supercedence (
    solution_id INTEGER NOT NULL REFERENCES nxglobal.solutions (solution_id) ON DELETE CASCADE,
    superceded_solution_id INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS nxglobal.vuln_solution_brg (
    vuln_id INTEGER NOT NULL REFERENCES nxglobal.vuln_defs (vuln_id) ON DELETE CASCADE,
    solution_id INTEGER NOT NULL REFERENCES nxglobal.solutions (solution_id) ON DELETE CASCADE
);
-- The sources of the exploits that the content knows (ExploitService).
CREATE TABLE IF NOT EXISTS nxglobal.exploit_sources (
    source_id SERIAL PRIMARY KEY,
    source_type VARCHAR(64) NOT NULL UNIQUE
);
-- The built-in scan and report templates (ScanTemplateRepository, ReportTemplateRepository) as XML,
-- and the sections that report templates may hold.
CREATE TABLE IF NOT EXISTS nxglobal.global_scan_templates (
    stmpl_id VARCHAR(256) PRIMARY KEY,
    stmpl_name VARCHAR(256) NOT NULL,
    stmpl_desc TEXT,
    stmpl_xml TEXT,
    stmpl_md5 VARCHAR(64),
    stmpl_ts TIMESTAMP
);
CREATE TABLE IF NOT EXISTS nxglobal.global_report_templates (
    rtmpl_id VARCHAR(256) PRIMARY KEY,
    rtmpl_name VARCHAR(256) NOT NULL,
    rtmpl_desc TEXT,
    rtmpl_xml TEXT,
    rtmpl_md5 VARCHAR(64),
    rtmpl_ts TIMESTAMP,
    deprecated BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS nxglobal.report_sections (
    rsec_id SERIAL PRIMARY KEY,
    rsec_name VARCHAR(256) NOT NULL UNIQUE
);
-- The engines of each global pool (a global scan engine of type P).
CREATE TABLE IF NOT EXISTS nxglobal.global_scan_engine_pool_brg (
    pool_id INTEGER NOT NULL,
    seng_id INTEGER NOT NULL,
    PRIMARY KEY (pool_id, seng_id)
);
-- The checks of each vulnerability, and the exploits and malware kits known for it (the content
-- load's ExploitUpdater and MalwareImport fill them).
CREATE TABLE IF NOT EXISTS nxglobal.vuln_checks (
    vuln_id INTEGER NOT NULL REFERENCES nxglobal.vuln_defs (vuln_id) ON DELETE CASCADE,
    check_id VARCHAR(256) NOT NULL,
    PRIMARY KEY (vuln_id, check_id)
);
CREATE TABLE IF NOT EXISTS nxglobal.exploits (
    exploit_id INTEGER PRIMARY KEY,
    title VARCHAR(1024),
    source VARCHAR(64),
    link VARCHAR(1024),
    skill_level VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS nxglobal.vuln_exploits (
    vuln_id INTEGER NOT NULL,
    exploit_id INTEGER NOT NULL,
    PRIMARY KEY (vuln_id, exploit_id)
);
CREATE TABLE IF NOT EXISTS nxglobal.malware_kits (
    kit_id SERIAL PRIMARY KEY,
    name VARCHAR(256) NOT NULL UNIQUE
);
CREATE TABLE IF NOT EXISTS nxglobal.vuln_malware_kits (
    vuln_id INTEGER NOT NULL,
    kit_id INTEGER NOT NULL,
    PRIMARY KEY (vuln_id, kit_id)
);
-- The CCE dictionary and compliance mapping (CCERepository): their versions, the CCE items of each
-- platform, with their parameters, technical mechanisms, references and NIST 800-53 controls, and
-- the CCE items of each policy rule.
CREATE TABLE IF NOT EXISTS nxglobal.cce_dictionaries (
    publication_date TIMESTAMP NOT NULL,
    version VARCHAR(64) NOT NULL,
    last_modified TIMESTAMP
);
CREATE TABLE IF NOT EXISTS nxglobal.cce_compliance_mappings (
    publication_date TIMESTAMP NOT NULL,
    version VARCHAR(64) NOT NULL,
    last_modified TIMESTAMP
);
CREATE TABLE IF NOT EXISTS nxglobal.cce_items (
    cce_id VARCHAR(64) NOT NULL,
    platform VARCHAR(256) NOT NULL,
    cce_date TIMESTAMP,
    description TEXT,
    deprecated BOOLEAN NOT NULL DEFAULT FALSE,
    search_words tsvector,
    PRIMARY KEY (cce_id, platform)
);
CREATE TABLE IF NOT EXISTS nxglobal.cce_item_children (
    cce_id VARCHAR(64) NOT NULL,
    platform VARCHAR(256) NOT NULL,
    child_type VARCHAR(16) NOT NULL,
    child_id VARCHAR(256) NOT NULL,
    value TEXT,
    FOREIGN KEY (cce_id, platform) REFERENCES nxglobal.cce_items (cce_id, platform) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS nxglobal.cce_item_controls (
    cce_id VARCHAR(64) NOT NULL,
    platform VARCHAR(256) NOT NULL,
    published TIMESTAMP,
    control VARCHAR(64) NOT NULL,
    FOREIGN KEY (cce_id, platform) REFERENCES nxglobal.cce_items (cce_id, platform) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_rule_cce_items (
    scope CHAR(1) NOT NULL,
    benchmark_name VARCHAR(256) NOT NULL,
    benchmark_version VARCHAR(64) NOT NULL,
    policy_name VARCHAR(256) NOT NULL,
    rule_name VARCHAR(256) NOT NULL,
    cce_id VARCHAR(64) NOT NULL,
    platform VARCHAR(256) NOT NULL
);
-- Policy benchmarks (BasePolicyBenchmarkRepository): each by scope (G global, S a silo's), name and
-- version, with its content resolved.
CREATE TABLE IF NOT EXISTS nxglobal.policy_benchmarks (
    benchmark_id BIGSERIAL PRIMARY KEY,
    benchmark_scope CHAR(1) NOT NULL,
    benchmark_name VARCHAR(256) NOT NULL,
    benchmark_version VARCHAR(64) NOT NULL,
    title TEXT,
    description TEXT,
    hash VARCHAR(256),
    schema_version VARCHAR(64),
    creation_date TIMESTAMP,
    loaded_date TIMESTAMP,
    deleted BOOLEAN NOT NULL DEFAULT FALSE,
    deleted_date TIMESTAMP,
    source_file_path TEXT,
    resolved_data TEXT,
    UNIQUE (benchmark_scope, benchmark_name, benchmark_version)
);
-- Policies (the profiles of the benchmarks) and their items: groups, rules, values and their
-- selectors (item_type GROUP, RULE, VALUE or SELECTOR; parent_id the item that holds one), with the
-- controls that each rule maps to.
CREATE TABLE IF NOT EXISTS nxglobal.policies (
    policy_id BIGSERIAL PRIMARY KEY,
    scope CHAR(1) NOT NULL,
    benchmark_name VARCHAR(256) NOT NULL,
    benchmark_version VARCHAR(64) NOT NULL,
    policy_name VARCHAR(256) NOT NULL,
    title TEXT,
    description TEXT,
    version VARCHAR(64),
    category_name VARCHAR(256),
    replacement_policy_id BIGINT,
    UNIQUE (scope, benchmark_name, benchmark_version, policy_name)
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_items (
    item_id BIGSERIAL PRIMARY KEY,
    policy_id BIGINT NOT NULL REFERENCES nxglobal.policies (policy_id) ON DELETE CASCADE,
    parent_id BIGINT,
    item_type VARCHAR(8) NOT NULL,
    item_name VARCHAR(256) NOT NULL,
    title TEXT,
    description TEXT,
    rationale TEXT,
    remediation TEXT,
    role INTEGER,
    version VARCHAR(64),
    weight NUMERIC,
    severity VARCHAR(64),
    hidden BOOLEAN NOT NULL DEFAULT FALSE,
    parent_type VARCHAR(16),
    value_type VARCHAR(64),
    operation VARCHAR(64),
    value TEXT,
    variable_id VARCHAR(256)
);
-- How the benchmarks' content is loaded into them (BasePolicyRepository): the items directly in a
-- policy or in a group, in their order; each value's selectors; the checks that a rule runs (a
-- check file's path and name, type EXTERNAL) and the values that they take; each rule's rationales
-- and remediations; the categories of the policies; the value types and operations known; and the
-- OVAL tests of each rule, with their objects and states and the entities of those.
CREATE TABLE IF NOT EXISTS nxglobal.policy_item_links (
    link_id BIGSERIAL PRIMARY KEY,
    policy_id BIGINT,
    group_id BIGINT,
    item_id BIGINT NOT NULL REFERENCES nxglobal.policy_items (item_id) ON DELETE CASCADE,
    item_type VARCHAR(8) NOT NULL
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_value_selectors (
    value_id BIGINT NOT NULL REFERENCES nxglobal.policy_items (item_id) ON DELETE CASCADE,
    selector_name VARCHAR(256),
    selector_value TEXT
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_check_locators (
    check_locator_id BIGSERIAL PRIMARY KEY,
    benchmark_id BIGINT NOT NULL,
    file_path TEXT NOT NULL,
    check_name VARCHAR(256) NOT NULL,
    check_locator_type VARCHAR(16) NOT NULL
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_rule_check_locators (
    rule_id BIGINT NOT NULL REFERENCES nxglobal.policy_items (item_id) ON DELETE CASCADE,
    check_locator_id BIGINT NOT NULL REFERENCES nxglobal.policy_check_locators (check_locator_id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_check_values (
    check_locator_id BIGINT NOT NULL REFERENCES nxglobal.policy_check_locators (check_locator_id) ON DELETE CASCADE,
    value_id BIGINT NOT NULL REFERENCES nxglobal.policy_items (item_id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_rule_rationales (
    rule_id BIGINT NOT NULL REFERENCES nxglobal.policy_items (item_id) ON DELETE CASCADE,
    rationale TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_rule_remediations (
    rule_id BIGINT NOT NULL REFERENCES nxglobal.policy_items (item_id) ON DELETE CASCADE,
    remediation TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_categories (
    category_name VARCHAR(256) PRIMARY KEY,
    category_scope CHAR(1) NOT NULL DEFAULT 'G',
    description TEXT
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_value_types (
    type_name VARCHAR(64) PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_value_operations (
    operation_name VARCHAR(64) PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS nxglobal.oval_tests (
    test_uid BIGSERIAL PRIMARY KEY,
    benchmark_id BIGINT NOT NULL REFERENCES nxglobal.policy_benchmarks (benchmark_id) ON DELETE CASCADE,
    rule_id BIGINT REFERENCES nxglobal.policy_items (item_id) ON DELETE CASCADE,
    test_id VARCHAR(256) NOT NULL,
    test_version INTEGER,
    check_existence VARCHAR(64),
    check_attr VARCHAR(64),
    state_operator VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS nxglobal.oval_objects (
    object_uid BIGSERIAL PRIMARY KEY,
    test_uid BIGINT NOT NULL REFERENCES nxglobal.oval_tests (test_uid) ON DELETE CASCADE,
    object_id VARCHAR(256) NOT NULL,
    version INTEGER
);
CREATE TABLE IF NOT EXISTS nxglobal.oval_object_entities (
    object_uid BIGINT NOT NULL REFERENCES nxglobal.oval_objects (object_uid) ON DELETE CASCADE,
    entity_name VARCHAR(256) NOT NULL,
    operation VARCHAR(64),
    entity_value TEXT
);
CREATE TABLE IF NOT EXISTS nxglobal.oval_states (
    state_uid BIGSERIAL PRIMARY KEY,
    test_uid BIGINT NOT NULL REFERENCES nxglobal.oval_tests (test_uid) ON DELETE CASCADE,
    state_id VARCHAR(256) NOT NULL,
    version INTEGER
);
CREATE TABLE IF NOT EXISTS nxglobal.oval_state_entities (
    state_uid BIGINT NOT NULL REFERENCES nxglobal.oval_states (state_uid) ON DELETE CASCADE,
    entity_name VARCHAR(256) NOT NULL,
    operation VARCHAR(64),
    entity_value TEXT
);
CREATE TABLE IF NOT EXISTS nxglobal.policy_rule_controls (
    rule_id BIGINT NOT NULL REFERENCES nxglobal.policy_items (item_id) ON DELETE CASCADE,
    control_name VARCHAR(256) NOT NULL,
    cce_item_id VARCHAR(64),
    platform VARCHAR(256),
    published_date TIMESTAMP
);

-- The one-time tasks that the silo has completed (TaskService).
CREATE TABLE IF NOT EXISTS nxsilo_default.task_status (
    task_name VARCHAR(256) PRIMARY KEY,
    completed BOOLEAN NOT NULL DEFAULT FALSE
);
-- The silo's settings (AdministrationRepository): each a key and its text value.
CREATE TABLE IF NOT EXISTS nxsilo_default.silo_settings (
    key VARCHAR(256) PRIMARY KEY,
    value TEXT
);
-- The scan exclusions of every site: host names, and addresses (ip_end NULL: one address).
CREATE TABLE IF NOT EXISTS nxsilo_default.global_exclusion_hosts (
    host_name VARCHAR(256) PRIMARY KEY,
    user_id INTEGER,
    user_name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.global_exclusion_ips (
    ip_start VARCHAR(64) NOT NULL,
    ip_end VARCHAR(64),
    user_id INTEGER,
    user_name VARCHAR(256)
);
-- Stored search criteria (SearchCriteriaRepository) of dynamic sites, asset groups and tags, as JSON text.
CREATE TABLE IF NOT EXISTS nxsilo_default.search_criteria (
    search_criteria_id SERIAL PRIMARY KEY,
    search_criteria TEXT NOT NULL
);
-- Sites (SiteRepository): type static or dynamic (a dynamic site takes its assets from its search
-- criteria), site_tag its description, status R once marked for deletion (disc_status E: a dynamic
-- site over its licence limit); their scan targets (incl_target 1) and exclusions (0): an address
-- range, ip_end NULL for one address, or a host name.
CREATE TABLE IF NOT EXISTS nxsilo_default.sites (
    site_id SERIAL PRIMARY KEY,
    site_name VARCHAR(256) NOT NULL UNIQUE,
    site_tag TEXT,
    riskfactor REAL NOT NULL DEFAULT 1,
    type VARCHAR(16) NOT NULL DEFAULT 'static',
    auto_engine_selection BOOLEAN NOT NULL DEFAULT FALSE,
    search_criteria_id INTEGER REFERENCES nxsilo_default.search_criteria (search_criteria_id),
    status CHAR(1),
    disc_status CHAR(1)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.site_targets (
    site_id INTEGER NOT NULL REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    incl_target SMALLINT NOT NULL,
    ip_start VARCHAR(64),
    ip_end VARCHAR(64),
    host_name VARCHAR(256)
);
-- Assets (AssetRepository): the names they are reached by, their node of the latest scan, and their
-- synopsis (the counts of their vulnerabilities by severity and their risk).
CREATE TABLE IF NOT EXISTS nxsilo_default.assets (
    asset_id BIGSERIAL PRIMARY KEY,
    asset_uuid UUID NOT NULL DEFAULT gen_random_uuid(),
    ip_address VARCHAR(64),
    mac_address VARCHAR(64),
    host_name VARCHAR(256),
    os VARCHAR(256),
    cpe VARCHAR(256),
    host_type VARCHAR(32),
    pci_compliance_status VARCHAR(16),
    source_uri TEXT,
    created TIMESTAMP NOT NULL DEFAULT now(),
    last_scan_date TIMESTAMP,
    primary_node_id BIGINT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_synopsis (
    asset_id BIGINT PRIMARY KEY REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    critical_vulnerabilities INTEGER NOT NULL DEFAULT 0,
    severe_vulnerabilities INTEGER NOT NULL DEFAULT 0,
    moderate_vulnerabilities INTEGER NOT NULL DEFAULT 0,
    exploit_count INTEGER NOT NULL DEFAULT 0,
    malware_count INTEGER NOT NULL DEFAULT 0,
    riskscore DOUBLE PRECISION NOT NULL DEFAULT 0,
    raw_riskscore DOUBLE PRECISION NOT NULL DEFAULT 0,
    ip_address VARCHAR(64),
    mac_address VARCHAR(64),
    host_name VARCHAR(256),
    assessed_for_vulnerabilities TIMESTAMP,
    assessed_for_policies BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS nxsilo_default.site_assets (
    site_id INTEGER NOT NULL REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    PRIMARY KEY (site_id, asset_id)
);
-- The identifiers that other sources (agents, virtual machine hosts) give an asset.
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_unique_ids (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    source VARCHAR(64) NOT NULL,
    value VARCHAR(256) NOT NULL,
    PRIMARY KEY (asset_id, source)
);
-- Asset groups: static ones list their assets, dynamic ones are refreshed from their criteria.
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_groups (
    group_id SERIAL PRIMARY KEY,
    group_name VARCHAR(256) NOT NULL UNIQUE,
    description TEXT,
    dynamic BOOLEAN NOT NULL DEFAULT FALSE,
    search_criteria_id INTEGER REFERENCES nxsilo_default.search_criteria (search_criteria_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_group_assets (
    group_id INTEGER NOT NULL REFERENCES nxsilo_default.asset_groups (group_id) ON DELETE CASCADE,
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    PRIMARY KEY (group_id, asset_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_group_synopsis (
    group_id INTEGER PRIMARY KEY REFERENCES nxsilo_default.asset_groups (group_id) ON DELETE CASCADE,
    devices INTEGER NOT NULL DEFAULT 0,
    risk_score DOUBLE PRECISION NOT NULL DEFAULT 0,
    critical_vulns INTEGER NOT NULL DEFAULT 0,
    severe_vulns INTEGER NOT NULL DEFAULT 0,
    moderate_vulns INTEGER NOT NULL DEFAULT 0
);
-- The daily risk and members of each asset group.
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_group_history (
    group_id INTEGER NOT NULL REFERENCES nxsilo_default.asset_groups (group_id) ON DELETE CASCADE,
    history_date DATE NOT NULL,
    risk_score DOUBLE PRECISION,
    asset_count INTEGER,
    PRIMARY KEY (group_id, history_date)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_group_membership (
    group_id INTEGER NOT NULL REFERENCES nxsilo_default.asset_groups (group_id) ON DELETE CASCADE,
    membership_date DATE NOT NULL,
    asset_id BIGINT NOT NULL,
    PRIMARY KEY (group_id, membership_date, asset_id)
);
-- The asset groups whose assets a site scans (included) or leaves out.
CREATE TABLE IF NOT EXISTS nxsilo_default.site_asset_group_targets (
    site_id INTEGER NOT NULL REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    group_id INTEGER NOT NULL REFERENCES nxsilo_default.asset_groups (group_id) ON DELETE CASCADE,
    included BOOLEAN NOT NULL,
    PRIMARY KEY (site_id, group_id)
);
-- Tags (TagRepository) and what they are on; a tag with search criteria tags the assets that they find.
CREATE TABLE IF NOT EXISTS nxsilo_default.tags (
    tag_id SERIAL PRIMARY KEY,
    tag_name VARCHAR(256) NOT NULL,
    tag_type VARCHAR(32) NOT NULL,
    tag_value TEXT,
    tag_source VARCHAR(64),
    tag_creator_user_id INTEGER,
    tag_created TIMESTAMP NOT NULL DEFAULT now(),
    tag_color VARCHAR(16),
    search_criteria_id INTEGER REFERENCES nxsilo_default.search_criteria (search_criteria_id),
    UNIQUE (tag_name, tag_type)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.tag_assets (
    tag_id INTEGER NOT NULL REFERENCES nxsilo_default.tags (tag_id) ON DELETE CASCADE,
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    source VARCHAR(64) NOT NULL DEFAULT 'user',
    PRIMARY KEY (tag_id, asset_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.tag_asset_groups (
    tag_id INTEGER NOT NULL REFERENCES nxsilo_default.tags (tag_id) ON DELETE CASCADE,
    group_id INTEGER NOT NULL REFERENCES nxsilo_default.asset_groups (group_id) ON DELETE CASCADE,
    PRIMARY KEY (tag_id, group_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.tag_sites (
    tag_id INTEGER NOT NULL REFERENCES nxsilo_default.tags (tag_id) ON DELETE CASCADE,
    site_id INTEGER NOT NULL REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    PRIMARY KEY (tag_id, site_id)
);
-- The daily members of each tag.
CREATE TABLE IF NOT EXISTS nxsilo_default.tag_membership (
    tag_id INTEGER NOT NULL REFERENCES nxsilo_default.tags (tag_id) ON DELETE CASCADE,
    membership_date DATE NOT NULL,
    asset_id BIGINT NOT NULL,
    PRIMARY KEY (tag_id, membership_date, asset_id)
);
-- The tags of an asset: those put on it, on its asset groups and on its sites.
CREATE OR REPLACE VIEW nxsilo_default.asset_tags AS
    SELECT tag_id, asset_id, source FROM nxsilo_default.tag_assets
    UNION SELECT t.tag_id, g.asset_id, 'group' FROM nxsilo_default.tag_asset_groups t JOIN nxsilo_default.asset_group_assets g ON g.group_id = t.group_id
    UNION SELECT t.tag_id, s.asset_id, 'site' FROM nxsilo_default.tag_sites t JOIN nxsilo_default.site_assets s ON s.site_id = t.site_id;
-- The fields that an asset search tests (SearchCriteria.getWhereClause names them), one row an asset.
CREATE OR REPLACE VIEW nxsilo_default.asset_search AS
    SELECT a.asset_id, COALESCE(a.host_name, a.ip_address) AS asset, a.host_type, a.ip_address AS ip_range, a.os,
        a.pci_compliance_status, COALESCE(y.riskscore, 0) AS risk_score, a.last_scan_date AS scan_date,
        (SELECT string_agg(s.site_name, ',') FROM nxsilo_default.site_assets sa JOIN nxsilo_default.sites s ON s.site_id = sa.site_id WHERE sa.asset_id = a.asset_id) AS site_name,
        (SELECT string_agg(t.tag_name, ',') FROM nxsilo_default.asset_tags x JOIN nxsilo_default.tags t ON t.tag_id = x.tag_id WHERE x.asset_id = a.asset_id AND t.tag_type = 'CUSTOM') AS tag,
        (SELECT string_agg(t.tag_name, ',') FROM nxsilo_default.asset_tags x JOIN nxsilo_default.tags t ON t.tag_id = x.tag_id WHERE x.asset_id = a.asset_id AND t.tag_type = 'CRITICALITY') AS tag_criticality,
        (SELECT string_agg(t.tag_name, ',') FROM nxsilo_default.asset_tags x JOIN nxsilo_default.tags t ON t.tag_id = x.tag_id WHERE x.asset_id = a.asset_id AND t.tag_type = 'LOCATION') AS tag_location,
        (SELECT string_agg(t.tag_name, ',') FROM nxsilo_default.asset_tags x JOIN nxsilo_default.tags t ON t.tag_id = x.tag_id WHERE x.asset_id = a.asset_id AND t.tag_type = 'OWNER') AS tag_owner
    FROM nxsilo_default.assets a LEFT JOIN nxsilo_default.asset_synopsis y ON y.asset_id = a.asset_id;
-- What each user may see in the silo whose schema the connection searches first: the sites and
-- asset groups that their access lists (object_id -1: all of them), everything for a super user,
-- and the assets of those.
CREATE OR REPLACE VIEW nxsilo_default.user_sites AS
    SELECT o.user_id, t.site_id FROM nxadmin.user_silo_object_access o
        JOIN nxadmin.silos s ON s.silo_id = o.silo_id AND 'nxsilo_' || lower(s.silo_id) = current_schema()
        JOIN nxsilo_default.sites t ON o.object_id IN (-1, t.site_id)
        WHERE o.object_type = 'site'
    UNION SELECT u.user_id, t.site_id FROM nxadmin.users u CROSS JOIN nxsilo_default.sites t WHERE u.super_user;
CREATE OR REPLACE VIEW nxsilo_default.user_asset_groups AS
    SELECT o.user_id, g.group_id FROM nxadmin.user_silo_object_access o
        JOIN nxadmin.silos s ON s.silo_id = o.silo_id AND 'nxsilo_' || lower(s.silo_id) = current_schema()
        JOIN nxsilo_default.asset_groups g ON o.object_id IN (-1, g.group_id)
        WHERE o.object_type = 'group'
    UNION SELECT u.user_id, g.group_id FROM nxadmin.users u CROSS JOIN nxsilo_default.asset_groups g WHERE u.super_user;
CREATE OR REPLACE VIEW nxsilo_default.user_assets AS
    SELECT u.user_id, a.asset_id FROM nxsilo_default.user_sites u JOIN nxsilo_default.site_assets a ON a.site_id = u.site_id
    UNION SELECT u.user_id, a.asset_id FROM nxsilo_default.user_asset_groups u JOIN nxsilo_default.asset_group_assets a ON a.group_id = u.group_id;
-- The criticality tags, whose values are the risk modifiers of their assets (RiskConfig).
INSERT INTO nxsilo_default.tags (tag_name, tag_type, tag_value, tag_source) VALUES
    ('Very High', 'CRITICALITY', '2.0', 'built-in'),
    ('High', 'CRITICALITY', '1.5', 'built-in'),
    ('Medium', 'CRITICALITY', '1.0', 'built-in'),
    ('Low', 'CRITICALITY', '0.75', 'built-in'),
    ('Very Low', 'CRITICALITY', '0.5', 'built-in')
    ON CONFLICT (tag_name, tag_type) DO NOTHING;
-- Scan configurations (ScanConfigRepository): the engine and scan template that a site scans with.
CREATE TABLE IF NOT EXISTS nxsilo_default.scan_configs (
    cfg_id SERIAL PRIMARY KEY,
    seng_id INTEGER,
    stmpl_id VARCHAR(256),
    enabled BOOLEAN NOT NULL DEFAULT TRUE
);
CREATE TABLE IF NOT EXISTS nxsilo_default.site_scan_cfgs (
    site_id INTEGER NOT NULL REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    cfg_id INTEGER NOT NULL REFERENCES nxsilo_default.scan_configs (cfg_id) ON DELETE CASCADE,
    PRIMARY KEY (site_id, cfg_id)
);
-- Scans of sites (status: ScanStatus codes; scan_type A ad hoc or S scheduled) and the assets that
-- each found; the engines that each was dispatched to, with the engine as it was then.
CREATE TABLE IF NOT EXISTS nxsilo_default.scans (
    scan_id BIGSERIAL PRIMARY KEY,
    site_id INTEGER REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    cfg_id INTEGER,
    disc_cfg_id INTEGER,
    scan_name VARCHAR(256),
    scan_type CHAR(1),
    started_by_cd CHAR(1),
    username VARCHAR(256),
    engine_id INTEGER,
    start_time TIMESTAMP NOT NULL DEFAULT now(),
    end_time TIMESTAMP,
    status CHAR(1) NOT NULL DEFAULT 'U',
    reason TEXT,
    active_duration BIGINT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.scan_synopsis (
    scan_id BIGINT PRIMARY KEY REFERENCES nxsilo_default.scans (scan_id) ON DELETE CASCADE,
    live_hosts INTEGER NOT NULL DEFAULT 0,
    riskscore DOUBLE PRECISION NOT NULL DEFAULT 0,
    vcnt_crit INTEGER NOT NULL DEFAULT 0,
    vcnt_sev INTEGER NOT NULL DEFAULT 0,
    vcnt_mod INTEGER NOT NULL DEFAULT 0,
    vulnerabilities INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS nxsilo_default.dispatched_scans (
    scan_id BIGINT NOT NULL REFERENCES nxsilo_default.scans (scan_id) ON DELETE CASCADE,
    seng_id INTEGER NOT NULL,
    engine_hist_id BIGINT,
    pool_id INTEGER,
    dispatched TIMESTAMP NOT NULL DEFAULT now()
);
-- The engines of each pool; a pool is a scan engine of type P, the silo's or a global one.
CREATE TABLE IF NOT EXISTS nxsilo_default.scan_engine_pool_brg (
    pool_id INTEGER NOT NULL,
    seng_id INTEGER NOT NULL,
    PRIMARY KEY (pool_id, seng_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.scan_assets (
    scan_id BIGINT NOT NULL REFERENCES nxsilo_default.scans (scan_id) ON DELETE CASCADE,
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    PRIMARY KEY (scan_id, asset_id)
);
-- Report configurations (ReportRepository), the values that each lists by kind (site, group, tag,
-- asset, scan, user, recipient, filter, exporter-property, parameter), and the reports generated
-- from them (status: ReportStatus codes; rpt_freq: ReportFrequency IDs).
CREATE TABLE IF NOT EXISTS nxsilo_default.report_configs (
    rpt_id SERIAL PRIMARY KEY,
    rpt_name VARCHAR(256) NOT NULL UNIQUE,
    rtmpl_id VARCHAR(256) NOT NULL,
    rexp_name VARCHAR(128) NOT NULL,
    rpt_freq CHAR(1),
    delivery_bits INTEGER NOT NULL DEFAULT 0,
    smtp_relay VARCHAR(256),
    smtp_from VARCHAR(256),
    created_by INTEGER,
    timezone VARCHAR(64),
    language VARCHAR(32),
    ad_hoc BOOLEAN NOT NULL DEFAULT FALSE,
    baseline VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.report_config_items (
    rpt_id INTEGER NOT NULL REFERENCES nxsilo_default.report_configs (rpt_id) ON DELETE CASCADE,
    item_type VARCHAR(32) NOT NULL,
    item_key VARCHAR(256),
    item_value TEXT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.report_gens (
    rgen_id SERIAL PRIMARY KEY,
    rpt_id INTEGER NOT NULL REFERENCES nxsilo_default.report_configs (rpt_id) ON DELETE CASCADE,
    status CHAR(1) NOT NULL,
    rexp_name VARCHAR(128),
    tstamp TIMESTAMP NOT NULL DEFAULT now(),
    size BIGINT
);
-- The report formats that this console may not generate (none unless listed).
CREATE TABLE IF NOT EXISTS nxsilo_default.restricted_report_formats (
    format_id VARCHAR(32) PRIMARY KEY
);
-- Vulnerability exceptions: scope A (all assets), S (a site), G (an asset group), D (an asset) or
-- I (an instance on an asset); state U (under review), A, R, D or E.
CREATE TABLE IF NOT EXISTS nxsilo_default.vuln_exceptions (
    exception_id SERIAL PRIMARY KEY,
    vuln_id VARCHAR(256) NOT NULL,
    scope CHAR(1) NOT NULL,
    reason CHAR(1) NOT NULL,
    state CHAR(1) NOT NULL,
    asset_id BIGINT,
    site_id INTEGER,
    group_id INTEGER,
    port INTEGER,
    vuln_key TEXT,
    expiration_date TIMESTAMP,
    submit_user VARCHAR(256),
    submit_time TIMESTAMP,
    submit_comment TEXT,
    review_user VARCHAR(256),
    review_time TIMESTAMP,
    review_comment TEXT
);
-- Nodes: an asset as one scan found it (NodeRepository), with its addresses, names and the
-- configurations of its services.
CREATE TABLE IF NOT EXISTS nxsilo_default.nodes (
    node_id BIGSERIAL PRIMARY KEY,
    scan_id BIGINT NOT NULL REFERENCES nxsilo_default.scans (scan_id) ON DELETE CASCADE,
    asset_id BIGINT REFERENCES nxsilo_default.assets (asset_id) ON DELETE SET NULL,
    status CHAR(1),
    start_time TIMESTAMP,
    end_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS nxsilo_default.node_addresses (
    node_id BIGINT NOT NULL REFERENCES nxsilo_default.nodes (node_id) ON DELETE CASCADE,
    ip_address VARCHAR(64),
    mac_address VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.node_host_names (
    node_id BIGINT NOT NULL REFERENCES nxsilo_default.nodes (node_id) ON DELETE CASCADE,
    name VARCHAR(256) NOT NULL,
    source VARCHAR(64),
    PRIMARY KEY (node_id, name)
);
-- A node's unique IDs (by source) and attributes (a discovery connection's values, "parent" ones included).
CREATE TABLE IF NOT EXISTS nxsilo_default.node_unique_ids (
    node_id BIGINT NOT NULL REFERENCES nxsilo_default.nodes (node_id) ON DELETE CASCADE,
    source VARCHAR(64) NOT NULL,
    unique_id VARCHAR(256) NOT NULL,
    PRIMARY KEY (node_id, source)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.node_attributes (
    node_id BIGINT NOT NULL REFERENCES nxsilo_default.nodes (node_id) ON DELETE CASCADE,
    name VARCHAR(256) NOT NULL,
    value TEXT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.node_service_configs (
    node_id BIGINT NOT NULL REFERENCES nxsilo_default.nodes (node_id) ON DELETE CASCADE,
    service_type_id INTEGER NOT NULL,
    port INTEGER NOT NULL,
    protocol VARCHAR(16) NOT NULL,
    name VARCHAR(256) NOT NULL,
    value TEXT
);
-- The daily risk and vulnerability counts of each asset (AssetRepository).
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_history (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    date DATE NOT NULL,
    riskscore DOUBLE PRECISION,
    critical INTEGER,
    severe INTEGER,
    moderate INTEGER,
    node_id BIGINT,
    PRIMARY KEY (asset_id, date)
);
-- Product notifications of the silo (ProductNotificationRepository), and which users read or
-- dismissed each (a dismissal of a recurring notification lasts until its expiration).
CREATE TABLE IF NOT EXISTS nxsilo_default.product_notifications (
    notification_id VARCHAR(256) PRIMARY KEY,
    criticality VARCHAR(32) NOT NULL,
    more_info_link TEXT,
    created TIMESTAMP NOT NULL DEFAULT now()
);
CREATE TABLE IF NOT EXISTS nxsilo_default.product_notification_users (
    notification_id VARCHAR(256) NOT NULL,
    user_id INTEGER NOT NULL,
    read BOOLEAN NOT NULL DEFAULT FALSE,
    dismissed BOOLEAN NOT NULL DEFAULT FALSE,
    expiration TIMESTAMP,
    PRIMARY KEY (notification_id, user_id)
);
-- (The notices users read and dismiss are mostly the console's own, never rows of product_notifications.)
ALTER TABLE nxsilo_default.product_notification_users DROP CONSTRAINT IF EXISTS product_notification_users_notification_id_fkey;
-- The silo's own scan and report templates, and the report sections that its reports may not hold.
CREATE TABLE IF NOT EXISTS nxsilo_default.scan_templates (
    stmpl_id VARCHAR(256) PRIMARY KEY,
    stmpl_name VARCHAR(256) NOT NULL,
    stmpl_desc TEXT,
    stmpl_xml TEXT,
    stmpl_md5 VARCHAR(64),
    stmpl_ts TIMESTAMP
);
CREATE TABLE IF NOT EXISTS nxsilo_default.report_templates (
    rtmpl_id VARCHAR(256) PRIMARY KEY,
    rtmpl_name VARCHAR(256) NOT NULL,
    rtmpl_desc TEXT,
    rtmpl_xml TEXT,
    rtmpl_md5 VARCHAR(64),
    rtmpl_ts TIMESTAMP,
    deprecated BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS nxsilo_default.restricted_report_sections (
    rsec_name VARCHAR(256) PRIMARY KEY
);
-- The scan engines that the silo may use: the global ones (scope G) and its own (scope S), with what
-- each last reported of itself.
CREATE OR REPLACE VIEW nxsilo_default.all_scan_engines AS
    SELECT e.seng_id, e.seng_name, e.seng_addr, e.seng_port, e.seng_type, e.seng_cert, CAST('G' AS CHAR(1)) AS seng_scope_cd
        FROM nxglobal.global_scan_engines e
    UNION ALL SELECT e.seng_id, e.seng_name, e.seng_addr, e.seng_port, e.seng_type, e.seng_cert, CAST('S' AS CHAR(1))
        FROM nxsilo_default.scan_engines e;
-- The scheduled scans of each site (ScanConfigRepository, RawScheduleRepository): the scheduler's
-- name (the silo), the schedule and site, the scan's name, template, time zone and engine, the user
-- who scheduled it, and the last scan that it started.
CREATE TABLE IF NOT EXISTS nxsilo_default.scheduled_scan_details (
    sched_name VARCHAR(64) NOT NULL,
    sched_id INTEGER NOT NULL,
    site_id INTEGER NOT NULL,
    scan_name VARCHAR(256),
    scan_template VARCHAR(256),
    timezone VARCHAR(64),
    engine_id INTEGER,
    username VARCHAR(256),
    last_scan_id BIGINT,
    PRIMARY KEY (sched_name, sched_id, site_id)
);
-- The versions of each asset: one for each scan or import that found it (AssetRepository).
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_versions (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    version INTEGER NOT NULL,
    version_date TIMESTAMP NOT NULL DEFAULT now(),
    node_id BIGINT,
    event_id BIGINT,
    origin_type VARCHAR(32),
    origin_path TEXT,
    origin_time TIMESTAMP,
    PRIMARY KEY (asset_id, version)
);
-- The results of vulnerability checks that found a vulnerability: of each node (as its scan found
-- them) and of each asset (as they are now); port and protocol NULL for a result on the asset itself.
CREATE TABLE IF NOT EXISTS nxsilo_default.node_vulnerability_results (
    node_id BIGINT NOT NULL REFERENCES nxsilo_default.nodes (node_id) ON DELETE CASCADE,
    scan_id BIGINT,
    vulnerability_id VARCHAR(256) NOT NULL,
    check_id VARCHAR(256),
    status VARCHAR(32) NOT NULL,
    result_key TEXT,
    proof TEXT,
    port INTEGER,
    protocol VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_vulnerability_results (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    scan_id BIGINT,
    vulnerability_id VARCHAR(256) NOT NULL,
    check_id VARCHAR(256),
    status VARCHAR(32) NOT NULL,
    result_key TEXT,
    proof TEXT,
    port INTEGER,
    protocol VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.node_synopsis (
    node_id BIGINT PRIMARY KEY REFERENCES nxsilo_default.nodes (node_id) ON DELETE CASCADE,
    critical_vulnerabilities INTEGER NOT NULL DEFAULT 0,
    severe_vulnerabilities INTEGER NOT NULL DEFAULT 0,
    moderate_vulnerabilities INTEGER NOT NULL DEFAULT 0,
    riskscore DOUBLE PRECISION NOT NULL DEFAULT 0
);
-- The content's vulnerabilities by natural ID, with their severity (1-10) and, as their risk, their
-- CVSS score.
-- The risk score of each vulnerability under the silo's risk model (RiskRepository), by the content's vuln_id.
CREATE TABLE IF NOT EXISTS nxsilo_default.vuln_riskscores (
    vuln_id INTEGER PRIMARY KEY,
    riskscore REAL NOT NULL,
    modified TIMESTAMP NOT NULL DEFAULT now()
);
CREATE OR REPLACE VIEW nxsilo_default.vulnerabilities AS
    SELECT d.vuln_nexid AS vulnerability_id, d.vuln_id, d.severity, COALESCE(r.riskscore, d.cvss_score, 0) AS riskscore
    FROM nxglobal.vuln_defs d LEFT JOIN nxsilo_default.vuln_riskscores r ON r.vuln_id = d.vuln_id;
-- What scans found on each asset: its addresses and host names, its operating system, software,
-- services (each on a port and protocol, with the configuration values of its type), the user
-- accounts and groups on it or on one of its services (port NULL), its files, databases and web
-- applications with their pages.
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_addresses (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    ip_address VARCHAR(64),
    mac_address VARCHAR(64),
    primary_address BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_host_names (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    name VARCHAR(256) NOT NULL,
    source VARCHAR(64),
    PRIMARY KEY (asset_id, name)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.operating_systems (
    os_id BIGSERIAL PRIMARY KEY,
    os_vendor VARCHAR(256),
    os_family VARCHAR(256),
    os_product VARCHAR(256),
    os_version VARCHAR(256),
    os_arch VARCHAR(64),
    os_type VARCHAR(64),
    os_cpe VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_operating_systems (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    os_id BIGINT NOT NULL REFERENCES nxsilo_default.operating_systems (os_id) ON DELETE CASCADE,
    PRIMARY KEY (asset_id, os_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.software (
    software_id BIGSERIAL PRIMARY KEY,
    vendor VARCHAR(256),
    family VARCHAR(256),
    product VARCHAR(256),
    version VARCHAR(256),
    type VARCHAR(64),
    cpe VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_software (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    software_id BIGINT NOT NULL REFERENCES nxsilo_default.software (software_id) ON DELETE CASCADE,
    PRIMARY KEY (asset_id, software_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.service_types (
    service_type_id SERIAL PRIMARY KEY,
    name VARCHAR(256) NOT NULL UNIQUE,
    riskweight REAL NOT NULL DEFAULT 1
);
ALTER TABLE nxsilo_default.service_types ADD COLUMN IF NOT EXISTS riskweight REAL NOT NULL DEFAULT 1;
CREATE TABLE IF NOT EXISTS nxsilo_default.services (
    service_id BIGSERIAL PRIMARY KEY,
    service_type_id INTEGER REFERENCES nxsilo_default.service_types (service_type_id),
    vendor VARCHAR(256),
    family VARCHAR(256),
    product VARCHAR(256),
    version VARCHAR(256),
    name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_services (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    port INTEGER NOT NULL,
    protocol VARCHAR(16) NOT NULL,
    service_id BIGINT REFERENCES nxsilo_default.services (service_id),
    PRIMARY KEY (asset_id, port, protocol)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_service_configs (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    service_type_id INTEGER NOT NULL,
    port INTEGER NOT NULL,
    protocol VARCHAR(16) NOT NULL,
    name VARCHAR(256) NOT NULL,
    value TEXT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_users (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    port INTEGER,
    protocol VARCHAR(16),
    user_id INTEGER NOT NULL,
    name VARCHAR(256),
    full_name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_user_groups (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    port INTEGER,
    protocol VARCHAR(16),
    group_id INTEGER NOT NULL,
    name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_files (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    name TEXT NOT NULL,
    size BIGINT,
    directory BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_databases (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    database_id INTEGER NOT NULL,
    name VARCHAR(256),
    description TEXT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.web_applications (
    web_application_id BIGSERIAL PRIMARY KEY,
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    port INTEGER NOT NULL,
    protocol VARCHAR(16) NOT NULL,
    virtual_host VARCHAR(256),
    web_root TEXT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.web_pages (
    web_application_id BIGINT NOT NULL REFERENCES nxsilo_default.web_applications (web_application_id) ON DELETE CASCADE,
    response_code SMALLINT,
    path TEXT NOT NULL,
    link_type VARCHAR(32)
);
-- Imports of assets (AssetImportRepository).
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_imports (
    import_id BIGSERIAL PRIMARY KEY,
    import_date TIMESTAMP NOT NULL,
    user_id INTEGER
);
-- The approved exceptions applied to the assets' vulnerability results.
CREATE TABLE IF NOT EXISTS nxsilo_default.applied_vuln_exceptions (
    exception_id INTEGER NOT NULL REFERENCES nxsilo_default.vuln_exceptions (exception_id) ON DELETE CASCADE,
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    vulnerability_id VARCHAR(256) NOT NULL,
    PRIMARY KEY (exception_id, asset_id, vulnerability_id)
);
-- Each site's synopsis (its assets' risk and vulnerability counts), its organization, its
-- discovery connection (dynamic sites), its daily history and members.
CREATE TABLE IF NOT EXISTS nxsilo_default.site_synopsis (
    site_id INTEGER PRIMARY KEY REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    riskscore DOUBLE PRECISION NOT NULL DEFAULT 0,
    devices INTEGER NOT NULL DEFAULT 0,
    vcnt_crit INTEGER NOT NULL DEFAULT 0,
    vcnt_sev INTEGER NOT NULL DEFAULT 0,
    vcnt_mod INTEGER NOT NULL DEFAULT 0,
    riskscore_ts TIMESTAMP
);
-- The search terms of each site (SiteRepository.indexTerms): its name and description.
CREATE TABLE IF NOT EXISTS nxsilo_default.site_search_terms (
    site_id INTEGER PRIMARY KEY REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    terms TSVECTOR
);
CREATE TABLE IF NOT EXISTS nxsilo_default.site_organizations (
    site_id INTEGER PRIMARY KEY REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    name VARCHAR(256),
    url VARCHAR(1024),
    contact VARCHAR(256),
    job_title VARCHAR(256),
    email VARCHAR(256),
    phone VARCHAR(64),
    address VARCHAR(1024),
    city VARCHAR(256),
    state VARCHAR(256),
    country VARCHAR(256),
    zip_code VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.site_disc_cfgs (
    site_id INTEGER PRIMARY KEY REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    cfg_id INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS nxsilo_default.site_history (
    site_id INTEGER NOT NULL REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    date DATE NOT NULL,
    riskscore DOUBLE PRECISION,
    asset_count INTEGER,
    PRIMARY KEY (site_id, date)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.site_membership (
    site_id INTEGER NOT NULL REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    date DATE NOT NULL,
    asset_id BIGINT NOT NULL,
    PRIMARY KEY (site_id, date, asset_id)
);
-- Alerts of the sites: type and the most that they send, their settings (recipients, sender ...)
-- and their conditions (key, operator, value); alert_disabled E (enabled) or D.
CREATE TABLE IF NOT EXISTS nxsilo_default.alerts (
    alert_id SERIAL PRIMARY KEY,
    alert_name VARCHAR(256) NOT NULL,
    alert_type VARCHAR(32) NOT NULL,
    alert_max INTEGER
);
CREATE TABLE IF NOT EXISTS nxsilo_default.site_alerts (
    site_id INTEGER NOT NULL REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    alert_id INTEGER NOT NULL REFERENCES nxsilo_default.alerts (alert_id) ON DELETE CASCADE,
    alert_disabled CHAR(1) NOT NULL,
    PRIMARY KEY (site_id, alert_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.alert_settings (
    alert_id INTEGER NOT NULL REFERENCES nxsilo_default.alerts (alert_id) ON DELETE CASCADE,
    key VARCHAR(64) NOT NULL,
    value TEXT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.alert_conditions (
    alert_id INTEGER NOT NULL REFERENCES nxsilo_default.alerts (alert_id) ON DELETE CASCADE,
    key VARCHAR(64) NOT NULL,
    alert_op VARCHAR(8) NOT NULL,
    value TEXT
);
-- The template and engine of each ad hoc scan, the results of the parts of a scan that ran on
-- several engines (or through a pool: remote_engine_id the engine that ran it), and the policies
-- that a scan checked.
CREATE TABLE IF NOT EXISTS nxsilo_default.adhoc_scan_details (
    scan_id BIGINT PRIMARY KEY REFERENCES nxsilo_default.scans (scan_id) ON DELETE CASCADE,
    stmpl_id VARCHAR(256),
    engine_id INTEGER
);
CREATE TABLE IF NOT EXISTS nxsilo_default.multi_engine_sub_scans (
    scan_id BIGINT NOT NULL REFERENCES nxsilo_default.scans (scan_id) ON DELETE CASCADE,
    seng_id INTEGER NOT NULL,
    remote_scan_id BIGINT NOT NULL,
    status CHAR(1) NOT NULL,
    reason TEXT,
    PRIMARY KEY (scan_id, seng_id, remote_scan_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.pool_sub_scans (
    scan_id BIGINT NOT NULL REFERENCES nxsilo_default.scans (scan_id) ON DELETE CASCADE,
    pool_engine_id INTEGER NOT NULL,
    remote_engine_id INTEGER NOT NULL,
    remote_scan_id BIGINT NOT NULL,
    PRIMARY KEY (scan_id, pool_engine_id, remote_engine_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.scan_policies (
    scan_id BIGINT NOT NULL REFERENCES nxsilo_default.scans (scan_id) ON DELETE CASCADE,
    policy_scope CHAR(1) NOT NULL,
    policy_name VARCHAR(256) NOT NULL,
    benchmark_name VARCHAR(256) NOT NULL,
    benchmark_version VARCHAR(64) NOT NULL
);
-- Remediation tickets (TicketRepository): each on an asset, with its synopsis (current state and
-- when it opened), its assignee, the vulnerabilities that it covers and its history of actions
-- (state: TicketState's letters, O opened ... C closed).
CREATE TABLE IF NOT EXISTS nxsilo_default.tickets (
    ticket_id BIGSERIAL PRIMARY KEY,
    ticket_name VARCHAR(256) NOT NULL,
    priority INTEGER NOT NULL,
    asset_id BIGINT REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS nxsilo_default.ticket_synopsis (
    ticket_id BIGINT PRIMARY KEY REFERENCES nxsilo_default.tickets (ticket_id) ON DELETE CASCADE,
    state CHAR(1) NOT NULL DEFAULT 'O',
    open_date TIMESTAMP NOT NULL DEFAULT now(),
    last_action_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS nxsilo_default.ticket_assignees (
    ticket_id BIGINT PRIMARY KEY REFERENCES nxsilo_default.tickets (ticket_id) ON DELETE CASCADE,
    user_id INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS nxsilo_default.ticket_items (
    ticket_id BIGINT NOT NULL REFERENCES nxsilo_default.tickets (ticket_id) ON DELETE CASCADE,
    vuln_id INTEGER NOT NULL,
    key TEXT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.ticket_actions (
    ticket_id BIGINT NOT NULL REFERENCES nxsilo_default.tickets (ticket_id) ON DELETE CASCADE,
    state CHAR(1) NOT NULL,
    comment TEXT,
    user_login VARCHAR(256),
    action_time TIMESTAMP NOT NULL
);
-- The data warehouse that the silo exports to (WarehouseService), and each export.
CREATE TABLE IF NOT EXISTS nxsilo_default.warehouse_configs (
    config_id SERIAL PRIMARY KEY,
    enabled BOOLEAN NOT NULL,
    db_type VARCHAR(64),
    server VARCHAR(256),
    port INTEGER,
    database_name VARCHAR(256),
    encrypt BOOLEAN NOT NULL DEFAULT FALSE,
    validate BOOLEAN NOT NULL DEFAULT FALSE,
    credentials TEXT,
    schedule_type VARCHAR(32),
    schedule_interval INTEGER,
    schedule_start TIMESTAMP,
    schedule_end TIMESTAMP
);
CREATE TABLE IF NOT EXISTS nxsilo_default.warehouse_export_events (
    config_id INTEGER NOT NULL REFERENCES nxsilo_default.warehouse_configs (config_id) ON DELETE CASCADE,
    event_time TIMESTAMP NOT NULL,
    status VARCHAR(32) NOT NULL,
    duration_ms BIGINT
);
-- Usage statistics by type and key (StatisticsRepository).
CREATE TABLE IF NOT EXISTS nxsilo_default.statistics (
    type VARCHAR(64) NOT NULL,
    key VARCHAR(256) NOT NULL,
    value TEXT,
    PRIMARY KEY (type, key)
);
-- The web applications that a site's scans log on to, with their credentials as protected text
-- (WebAppAuthInfoRepository; type htmlform or httpheaders).
CREATE TABLE IF NOT EXISTS nxsilo_default.web_app_configs (
    web_config_id SERIAL PRIMARY KEY,
    site_id INTEGER NOT NULL REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    name VARCHAR(256),
    type VARCHAR(32) NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    soft403 TEXT,
    base_url TEXT,
    logon_url TEXT,
    blob TEXT
);
-- The assets that a site holds only because another site scanned them (SiteUnmergeRepository).
CREATE TABLE IF NOT EXISTS nxsilo_default.site_unmerge_assets (
    site_id INTEGER NOT NULL,
    asset_id BIGINT NOT NULL,
    PRIMARY KEY (site_id, asset_id)
);
-- The tables of the Quartz scheduler's JDBC job store (QuartzConfigurationParser: JobStoreCMT, PostgreSQLDelegate,
-- table prefix qrtz_), as the Quartz 2.3 library defines them for PostgreSQL; each silo's scheduler
-- keeps its jobs and triggers in the silo's schema.
CREATE TABLE IF NOT EXISTS nxsilo_default.qrtz_job_details
(
  SCHED_NAME        VARCHAR(120) NOT NULL,
  JOB_NAME          VARCHAR(200) NOT NULL,
  JOB_GROUP         VARCHAR(200) NOT NULL,
  DESCRIPTION       VARCHAR(250) NULL,
  JOB_CLASS_NAME    VARCHAR(250) NOT NULL,
  IS_DURABLE        BOOL         NOT NULL,
  IS_NONCONCURRENT  BOOL         NOT NULL,
  IS_UPDATE_DATA    BOOL         NOT NULL,
  REQUESTS_RECOVERY BOOL         NOT NULL,
  JOB_DATA          BYTEA        NULL,
  PRIMARY KEY (SCHED_NAME, JOB_NAME, JOB_GROUP)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.qrtz_triggers
(
  SCHED_NAME     VARCHAR(120) NOT NULL,
  TRIGGER_NAME   VARCHAR(200) NOT NULL,
  TRIGGER_GROUP  VARCHAR(200) NOT NULL,
  JOB_NAME       VARCHAR(200) NOT NULL,
  JOB_GROUP      VARCHAR(200) NOT NULL,
  DESCRIPTION    VARCHAR(250) NULL,
  NEXT_FIRE_TIME BIGINT       NULL,
  PREV_FIRE_TIME BIGINT       NULL,
  PRIORITY       INTEGER      NULL,
  TRIGGER_STATE  VARCHAR(16)  NOT NULL,
  TRIGGER_TYPE   VARCHAR(8)   NOT NULL,
  START_TIME     BIGINT       NOT NULL,
  END_TIME       BIGINT       NULL,
  CALENDAR_NAME  VARCHAR(200) NULL,
  MISFIRE_INSTR  SMALLINT     NULL,
  JOB_DATA       BYTEA        NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, JOB_NAME, JOB_GROUP)
  REFERENCES nxsilo_default.qrtz_job_details (SCHED_NAME, JOB_NAME, JOB_GROUP)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.qrtz_simple_triggers
(
  SCHED_NAME      VARCHAR(120) NOT NULL,
  TRIGGER_NAME    VARCHAR(200) NOT NULL,
  TRIGGER_GROUP   VARCHAR(200) NOT NULL,
  REPEAT_COUNT    BIGINT       NOT NULL,
  REPEAT_INTERVAL BIGINT       NOT NULL,
  TIMES_TRIGGERED BIGINT       NOT NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
  REFERENCES nxsilo_default.qrtz_triggers (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.qrtz_cron_triggers
(
  SCHED_NAME      VARCHAR(120) NOT NULL,
  TRIGGER_NAME    VARCHAR(200) NOT NULL,
  TRIGGER_GROUP   VARCHAR(200) NOT NULL,
  CRON_EXPRESSION VARCHAR(120) NOT NULL,
  TIME_ZONE_ID    VARCHAR(80),
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
  REFERENCES nxsilo_default.qrtz_triggers (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.qrtz_simprop_triggers
(
  SCHED_NAME    VARCHAR(120)   NOT NULL,
  TRIGGER_NAME  VARCHAR(200)   NOT NULL,
  TRIGGER_GROUP VARCHAR(200)   NOT NULL,
  STR_PROP_1    VARCHAR(512)   NULL,
  STR_PROP_2    VARCHAR(512)   NULL,
  STR_PROP_3    VARCHAR(512)   NULL,
  INT_PROP_1    INT            NULL,
  INT_PROP_2    INT            NULL,
  LONG_PROP_1   BIGINT         NULL,
  LONG_PROP_2   BIGINT         NULL,
  DEC_PROP_1    NUMERIC(13, 4) NULL,
  DEC_PROP_2    NUMERIC(13, 4) NULL,
  BOOL_PROP_1   BOOL           NULL,
  BOOL_PROP_2   BOOL           NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
  REFERENCES nxsilo_default.qrtz_triggers (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.qrtz_blob_triggers
(
  SCHED_NAME    VARCHAR(120) NOT NULL,
  TRIGGER_NAME  VARCHAR(200) NOT NULL,
  TRIGGER_GROUP VARCHAR(200) NOT NULL,
  BLOB_DATA     BYTEA        NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
  REFERENCES nxsilo_default.qrtz_triggers (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.qrtz_calendars
(
  SCHED_NAME    VARCHAR(120) NOT NULL,
  CALENDAR_NAME VARCHAR(200) NOT NULL,
  CALENDAR      BYTEA        NOT NULL,
  PRIMARY KEY (SCHED_NAME, CALENDAR_NAME)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.qrtz_paused_trigger_grps
(
  SCHED_NAME    VARCHAR(120) NOT NULL,
  TRIGGER_GROUP VARCHAR(200) NOT NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_GROUP)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.qrtz_fired_triggers
(
  SCHED_NAME        VARCHAR(120) NOT NULL,
  ENTRY_ID          VARCHAR(95)  NOT NULL,
  TRIGGER_NAME      VARCHAR(200) NOT NULL,
  TRIGGER_GROUP     VARCHAR(200) NOT NULL,
  INSTANCE_NAME     VARCHAR(200) NOT NULL,
  FIRED_TIME        BIGINT       NOT NULL,
  SCHED_TIME        BIGINT       NOT NULL,
  PRIORITY          INTEGER      NOT NULL,
  STATE             VARCHAR(16)  NOT NULL,
  JOB_NAME          VARCHAR(200) NULL,
  JOB_GROUP         VARCHAR(200) NULL,
  IS_NONCONCURRENT  BOOL         NULL,
  REQUESTS_RECOVERY BOOL         NULL,
  PRIMARY KEY (SCHED_NAME, ENTRY_ID)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.qrtz_scheduler_state
(
  SCHED_NAME        VARCHAR(120) NOT NULL,
  INSTANCE_NAME     VARCHAR(200) NOT NULL,
  LAST_CHECKIN_TIME BIGINT       NOT NULL,
  CHECKIN_INTERVAL  BIGINT       NOT NULL,
  PRIMARY KEY (SCHED_NAME, INSTANCE_NAME)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.qrtz_locks
(
  SCHED_NAME VARCHAR(120) NOT NULL,
  LOCK_NAME  VARCHAR(40)  NOT NULL,
  PRIMARY KEY (SCHED_NAME, LOCK_NAME)
);
-- Discovery connections (DiscoveryConfigRepository): where and how the console discovers assets
-- (vSphere, AWS, ActiveSync ...), through which engine, with credentials as protected text; and the
-- saved search criteria of each connection's discovered assets (SearchCriteriaDiscoveryRepository).
CREATE TABLE IF NOT EXISTS nxsilo_default.discovery_configs (
    cfg_id SERIAL PRIMARY KEY,
    name VARCHAR(256) NOT NULL UNIQUE,
    seng_id INTEGER,
    addr_id VARCHAR(256),
    port INTEGER,
    protocol VARCHAR(32),
    provider VARCHAR(64),
    source VARCHAR(64),
    collection_method VARCHAR(64),
    use_private_ip_address BOOLEAN NOT NULL DEFAULT FALSE,
    use_private_ip_address_for_engine BOOLEAN NOT NULL DEFAULT FALSE,
    user_name VARCHAR(256),
    user_password TEXT,
    exchange_hostname VARCHAR(256),
    exchange_user_name VARCHAR(256),
    exchange_password TEXT,
    aws_arn VARCHAR(1024),
    aws_session_name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.discovery_queries (
    id SERIAL PRIMARY KEY,
    name VARCHAR(256) NOT NULL,
    config_id INTEGER NOT NULL REFERENCES nxsilo_default.discovery_configs (cfg_id) ON DELETE CASCADE,
    search_criteria_id INTEGER REFERENCES nxsilo_default.search_criteria (search_criteria_id)
);
-- Scan credentials (ScanCredentialRepository): the account as protected text, scope S (one site), E
-- or D (shared by every site, enabled or disabled unless a site says otherwise), the services that
-- they apply to, and which sites use them.
CREATE TABLE IF NOT EXISTS nxsilo_default.credentials (
    creds_id SERIAL PRIMARY KEY,
    name VARCHAR(256),
    description TEXT,
    scope CHAR(1) NOT NULL,
    restrictions TEXT,
    account TEXT,
    domain VARCHAR(256),
    username VARCHAR(256),
    privilege_elevation_username VARCHAR(256),
    privilege_elevation_type VARCHAR(64),
    account_type VARCHAR(64),
    snmpv3_auth_type VARCHAR(64),
    snmpv3_priv_type VARCHAR(64),
    owner_user_name VARCHAR(256),
    owner_user_id INTEGER,
    last_modified TIMESTAMP
);
CREATE TABLE IF NOT EXISTS nxsilo_default.credential_services (
    creds_id INTEGER NOT NULL REFERENCES nxsilo_default.credentials (creds_id) ON DELETE CASCADE,
    service_category VARCHAR(64) NOT NULL,
    properties TEXT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.site_credentials (
    creds_id INTEGER NOT NULL REFERENCES nxsilo_default.credentials (creds_id) ON DELETE CASCADE,
    site_id INTEGER NOT NULL REFERENCES nxsilo_default.sites (site_id) ON DELETE CASCADE,
    enabled BOOLEAN NOT NULL,
    PRIMARY KEY (creds_id, site_id)
);
-- The vulnerabilities that a validation (an exploit run against the asset) confirmed.
CREATE TABLE IF NOT EXISTS nxsilo_default.vulnerability_validations (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    vulnerability_id VARCHAR(256) NOT NULL,
    source VARCHAR(64),
    validated TIMESTAMP NOT NULL DEFAULT now()
);
-- The results of the policies' checks on the assets (status: the byte of PolicyCheckResultStatus),
-- each rule's result on each asset (PASS, FAIL or NOT_APPLICABLE; has_override where an override
-- changed it), each policy's on each asset, and the overrides (a rule's on one asset or on all,
-- override_scope A or D; or one check result's, I: result_id; new_status the result type,
-- new_check_status and old_status the bytes of PolicyCheckResultType; state U, A, R, D or E).
CREATE TABLE IF NOT EXISTS nxsilo_default.policy_check_results (
    check_result_id BIGSERIAL PRIMARY KEY,
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    rule_id BIGINT NOT NULL,
    scan_id BIGINT,
    check_id VARCHAR(256),
    status SMALLINT NOT NULL,
    proof TEXT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_policy_rule_synopsis (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    rule_id BIGINT NOT NULL,
    policy_id BIGINT NOT NULL,
    status VARCHAR(16),
    has_override BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (asset_id, rule_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.asset_policy_synopsis (
    asset_id BIGINT NOT NULL REFERENCES nxsilo_default.assets (asset_id) ON DELETE CASCADE,
    policy_id BIGINT NOT NULL,
    status VARCHAR(16),
    rules_passed INTEGER NOT NULL DEFAULT 0,
    rules_failed INTEGER NOT NULL DEFAULT 0,
    rules_not_applicable INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (asset_id, policy_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.policy_result_overrides (
    override_id BIGSERIAL PRIMARY KEY,
    asset_id BIGINT,
    rule_id BIGINT NOT NULL,
    new_status VARCHAR(16) NOT NULL,
    state CHAR(1) NOT NULL DEFAULT 'A',
    override_scope CHAR(1),
    result_id BIGINT,
    node_id BIGINT,
    asset_policy_rule_check_result_id BIGINT,
    old_status SMALLINT,
    new_check_status SMALLINT,
    remark TEXT,
    submit_user_id INTEGER,
    submit_user_name VARCHAR(256),
    submit_time TIMESTAMP,
    auth_user_id INTEGER,
    auth_user_name VARCHAR(256),
    auth_granted_time TIMESTAMP,
    auth_expired_time TIMESTAMP,
    review_reason TEXT
);
-- Each policy's rule counts on each node (PolicyService.refreshPolicyNodeSynopsis), overrides applied.
CREATE TABLE IF NOT EXISTS nxsilo_default.node_policy_synopsis (
    node_id BIGINT NOT NULL REFERENCES nxsilo_default.nodes (node_id) ON DELETE CASCADE,
    policy_id BIGINT NOT NULL,
    passed_rules_count INTEGER NOT NULL DEFAULT 0,
    failed_rules_count INTEGER NOT NULL DEFAULT 0,
    na_rules_count INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (node_id, policy_id)
);
-- How many assets pass, fail and are not applicable for each rule, and each policy.
CREATE OR REPLACE VIEW nxsilo_default.policy_rule_assessments AS
    SELECT r.item_id AS rule_id, COUNT(*) FILTER (WHERE y.status = 'PASS') AS assets_passed,
        COUNT(*) FILTER (WHERE y.status = 'FAIL') AS assets_failed, COUNT(*) FILTER (WHERE y.status = 'NOT_APPLICABLE') AS assets_not_applicable
    FROM nxglobal.policy_items r LEFT JOIN nxsilo_default.asset_policy_rule_synopsis y ON y.rule_id = r.item_id
    WHERE r.item_type = 'RULE' GROUP BY r.item_id;
CREATE OR REPLACE VIEW nxsilo_default.policy_assessments AS
    SELECT p.policy_id, COUNT(y.asset_id) FILTER (WHERE y.status = 'PASS') AS assets_passed,
        COUNT(y.asset_id) FILTER (WHERE y.status = 'FAIL') AS assets_failed,
        COUNT(y.asset_id) FILTER (WHERE y.status = 'NOT_APPLICABLE') AS assets_not_applicable,
        (SELECT COUNT(*) FROM nxsilo_default.policy_rule_assessments a JOIN nxglobal.policy_items i ON i.item_id = a.rule_id
            WHERE i.policy_id = p.policy_id AND a.assets_failed = 0 AND a.assets_passed > 0) AS rules_passed,
        (SELECT COUNT(*) FROM nxsilo_default.policy_rule_assessments a JOIN nxglobal.policy_items i ON i.item_id = a.rule_id
            WHERE i.policy_id = p.policy_id AND a.assets_failed > 0) AS rules_failed,
        (SELECT COUNT(*) FROM nxsilo_default.policy_rule_assessments a JOIN nxglobal.policy_items i ON i.item_id = a.rule_id
            WHERE i.policy_id = p.policy_id AND a.assets_failed = 0 AND a.assets_passed = 0 AND a.assets_not_applicable > 0) AS rules_not_applicable
    FROM nxglobal.policies p LEFT JOIN nxsilo_default.asset_policy_synopsis y ON y.policy_id = p.policy_id
    GROUP BY p.policy_id;
-- Each rule's result on each node (the asset in one scan), from its checks: FAIL when one fails or
-- errs, PASS when one passes or was fixed, else NOT_APPLICABLE.
CREATE OR REPLACE VIEW nxsilo_default.node_policy_rule_results AS
    SELECT n.node_id, n.asset_id, n.scan_id, r.rule_id, i.policy_id,
        CASE WHEN bool_or(r.status IN (2, 3, 6)) THEN 'FAIL' WHEN bool_or(r.status IN (1, 7)) THEN 'PASS' ELSE 'NOT_APPLICABLE' END AS result
    FROM nxsilo_default.policy_check_results r JOIN nxsilo_default.nodes n ON n.asset_id = r.asset_id AND n.scan_id = r.scan_id
        JOIN nxglobal.policy_items i ON i.item_id = r.rule_id
    GROUP BY n.node_id, n.asset_id, n.scan_id, r.rule_id, i.policy_id;
-- The ARF result archives of the policies that a scan checked on a node (ARFRepository).
CREATE TABLE IF NOT EXISTS nxsilo_default.arf_files (
    id BIGSERIAL PRIMARY KEY,
    node_id BIGINT NOT NULL,
    scan_id BIGINT NOT NULL,
    policy_id VARCHAR(1024) NOT NULL,
    file_path TEXT NOT NULL
);
-- What each scan scanned, as it started (ScanEventDatabaseHandler): its address ranges and host names
-- (incl_target 1 included, 0 excluded) and its asset groups; the engines of a pool that ran part of
-- it; and whether the policies that scans checked loaded.
CREATE TABLE IF NOT EXISTS nxsilo_default.scan_targets (
    scan_id BIGINT NOT NULL REFERENCES nxsilo_default.scans (scan_id) ON DELETE CASCADE,
    incl_target SMALLINT NOT NULL,
    ip_start VARCHAR(64),
    ip_end VARCHAR(64),
    host_name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.scan_asset_group_targets (
    scan_id BIGINT NOT NULL REFERENCES nxsilo_default.scans (scan_id) ON DELETE CASCADE,
    group_id INTEGER NOT NULL,
    included BOOLEAN NOT NULL
);
CREATE TABLE IF NOT EXISTS nxsilo_default.scan_pool_scans (
    scan_id BIGINT NOT NULL REFERENCES nxsilo_default.scans (scan_id) ON DELETE CASCADE,
    seng_id INTEGER NOT NULL,
    resumed BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (scan_id, seng_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.policy_load_status (
    scope CHAR(1) NOT NULL,
    benchmark_name VARCHAR(256) NOT NULL,
    benchmark_version VARCHAR(64) NOT NULL,
    policy_name VARCHAR(256) NOT NULL,
    policy_valid BOOLEAN NOT NULL,
    PRIMARY KEY (scope, benchmark_name, benchmark_version, policy_name)
);
-- Each asset as the asset listings read it (AssetRepository of package nexpose.assets): its names,
-- operating system, risk and vulnerability counts, and the scan of its primary node.
CREATE OR REPLACE VIEW nxsilo_default.device_synopsis AS
    SELECT a.asset_id AS dev_id, a.asset_id, (SELECT MIN(os_id) FROM nxsilo_default.asset_operating_systems o WHERE o.asset_id = a.asset_id) AS os_id,
        COALESCE(y.riskscore, 0) AS riskscore, COALESCE(y.raw_riskscore, 0) AS raw_riskscore, COALESCE(y.exploit_count, 0) AS expl_cnt,
        COALESCE(y.malware_count, 0) AS mal_cnt,
        COALESCE(y.critical_vulnerabilities + y.severe_vulnerabilities + y.moderate_vulnerabilities, 0) AS vuln_count,
        COALESCE(y.moderate_vulnerabilities, 0) AS vcnt_mod, COALESCE(y.severe_vulnerabilities, 0) AS vcnt_sev,
        COALESCE(y.critical_vulnerabilities, 0) AS vcnt_crit, a.os AS product, n.scan_id, a.os AS os_desc, a.ip_address AS dev_ip,
        COALESCE(a.host_name, a.ip_address) AS display_primary_name, a.host_name AS dev_name, a.mac_address AS addr_mac,
        COALESCE(n.end_time, a.last_scan_date) AS scan_end_time,
        (SELECT string_agg(DISTINCT u.source, ',') FROM nxsilo_default.asset_unique_ids u WHERE u.asset_id = a.asset_id) AS sources
    FROM nxsilo_default.assets a LEFT JOIN nxsilo_default.asset_synopsis y ON y.asset_id = a.asset_id LEFT JOIN nxsilo_default.nodes n ON n.node_id = a.primary_node_id;

-- Risk score recalculations (status: a RiskScoreRecalculationStatus code) and the changes of the risk strategy.
CREATE TABLE IF NOT EXISTS nxsilo_default.risk_recalculation_history (
    calculation_id SERIAL PRIMARY KEY,
    risk_model_id VARCHAR(256),
    risk_model_name VARCHAR(256),
    start_date TIMESTAMP NOT NULL,
    end_date TIMESTAMP,
    status CHAR(1) NOT NULL
);
CREATE TABLE IF NOT EXISTS nxsilo_default.risk_strategy_audit (
    audit_id SERIAL PRIMARY KEY,
    modified_by VARCHAR(256) NOT NULL,
    risk_model_id VARCHAR(256),
    risk_model_name VARCHAR(256),
    modified_date TIMESTAMP NOT NULL,
    duration VARCHAR(64)
);

-- What discovery connections found (the legacy DiscoveryAssetRepository): each discovered asset, its node now and the
-- nodes it has had, its attributes, and the parent / child relations between unique IDs (parent NULL: none).
CREATE TABLE IF NOT EXISTS nxsilo_default.discovered_assets (
    discovered_asset_id BIGSERIAL PRIMARY KEY,
    node_id BIGINT REFERENCES nxsilo_default.nodes (node_id) ON DELETE SET NULL,
    unique_id VARCHAR(256),
    type VARCHAR(64),
    discovered TIMESTAMP,
    modified TIMESTAMP
);
CREATE TABLE IF NOT EXISTS nxsilo_default.discovered_asset_nodes (
    discovered_asset_id BIGINT NOT NULL REFERENCES nxsilo_default.discovered_assets (discovered_asset_id) ON DELETE CASCADE,
    node_id BIGINT NOT NULL,
    PRIMARY KEY (discovered_asset_id, node_id)
);
CREATE TABLE IF NOT EXISTS nxsilo_default.discovered_asset_attributes (
    discovered_asset_id BIGINT NOT NULL REFERENCES nxsilo_default.discovered_assets (discovered_asset_id) ON DELETE CASCADE,
    name VARCHAR(256) NOT NULL,
    value TEXT
);
CREATE TABLE IF NOT EXISTS nxsilo_default.discovered_asset_relations (
    child_unique_id VARCHAR(256) NOT NULL,
    parent_unique_id VARCHAR(256)
);
-- The changes of the discovered assets' attributes (each update of a value that differs), the events
-- of the discovery pages (DiscoveryAssetRepository).
CREATE TABLE IF NOT EXISTS nxsilo_default.discovered_asset_events (
    event_id BIGSERIAL PRIMARY KEY,
    discovered_asset_id BIGINT NOT NULL REFERENCES nxsilo_default.discovered_assets (discovered_asset_id) ON DELETE CASCADE,
    event_time TIMESTAMP NOT NULL DEFAULT now(),
    name VARCHAR(256) NOT NULL,
    value TEXT
);
-- Each discovered asset with itself (depth 0) and each of its ancestors (depth 1 its parent ...), by
-- unique ID: the assets of a discovery connection are those under its unique ID (its config ID).
CREATE OR REPLACE VIEW nxsilo_default.discovered_asset_ancestors AS
    WITH RECURSIVE up (discovered_asset_id, ancestor_unique_id, depth) AS (
        SELECT discovered_asset_id, unique_id, 0 FROM nxsilo_default.discovered_assets
        UNION ALL
        SELECT u.discovered_asset_id, r.parent_unique_id, u.depth + 1 FROM up u
            JOIN nxsilo_default.discovered_asset_relations r ON r.child_unique_id = u.ancestor_unique_id AND r.parent_unique_id IS NOT NULL
        WHERE u.depth < 32)
    SELECT DISTINCT discovered_asset_id, ancestor_unique_id, depth FROM up;
-- The attributes of each discovered asset (asset_id) with its type (entity_type), as the discovery
-- pages' attribute columns read them.
CREATE OR REPLACE VIEW nxsilo_default.dynamic_asset_attributes AS
    SELECT t.discovered_asset_id AS asset_id, d.type AS entity_type, t.name, t.value
    FROM nxsilo_default.discovered_asset_attributes t JOIN nxsilo_default.discovered_assets d ON d.discovered_asset_id = t.discovered_asset_id;

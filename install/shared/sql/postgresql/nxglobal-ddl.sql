-- The global schema (nxglobal): the scan engines that every silo shares and what each engine last
-- reported of itself. FirstTimeConfigurator runs it (SchemaProvider: nxglobal-ddl.sql) with the
-- schema first in the search path; NSC runs it the same way at each start to make what is missing.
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

-- The content (DBVulnImporter fills it), shared by every silo. Texts are localized: a resource string
-- names a field of a content item, and each language maps it to its localized string.
CREATE TABLE IF NOT EXISTS languages (
    language_id SERIAL PRIMARY KEY,
    language VARCHAR(32) NOT NULL UNIQUE,
    is_default BOOLEAN NOT NULL DEFAULT FALSE
);
INSERT INTO languages (language, is_default) VALUES ('en-us', TRUE) ON CONFLICT (language) DO NOTHING;
CREATE TABLE IF NOT EXISTS resource_strings (
    resource_string_id SERIAL PRIMARY KEY,
    resource_natural_key TEXT NOT NULL,
    column_name VARCHAR(64) NOT NULL
);
CREATE TABLE IF NOT EXISTS localized_resource_strings (
    localized_resource_string_id SERIAL PRIMARY KEY,
    localized_string TEXT
);
CREATE TABLE IF NOT EXISTS languages_resource_localization_map (
    language_id INTEGER NOT NULL REFERENCES languages (language_id),
    resource_string_id INTEGER NOT NULL,
    localized_resource_string_id INTEGER NOT NULL,
    PRIMARY KEY (language_id, resource_string_id)
);
CREATE OR REPLACE FUNCTION get_default_language_id() RETURNS INTEGER LANGUAGE sql STABLE
    AS 'SELECT language_id FROM languages WHERE is_default ORDER BY language_id LIMIT 1';
CREATE OR REPLACE FUNCTION get_localized_string(INTEGER, INTEGER) RETURNS TEXT LANGUAGE sql STABLE
    AS 'SELECT s.localized_string FROM languages_resource_localization_map m
        JOIN localized_resource_strings s ON s.localized_resource_string_id = m.localized_resource_string_id
        WHERE m.language_id = $1 AND m.resource_string_id = $2';
CREATE OR REPLACE FUNCTION to_tsvector_sanitize(TEXT) RETURNS tsvector LANGUAGE sql IMMUTABLE
    AS 'SELECT to_tsvector(''simple'', regexp_replace(COALESCE($1, ''''), ''<[^>]*>'', '' '', ''g''))';
-- The type of a solution (rollup, patch, workaround ...), made once: NSC runs this script at each
-- start and splits it at semicolons, so the type is made through a function.
CREATE OR REPLACE FUNCTION create_solution_type() RETURNS VOID LANGUAGE sql AS 'CREATE DOMAIN solution_type AS TEXT';
SELECT create_solution_type() WHERE NOT EXISTS (SELECT 1 FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace
    WHERE t.typname = 'solution_type' AND n.nspname = current_schema());
CREATE TABLE IF NOT EXISTS vuln_defs (
    vuln_id SERIAL PRIMARY KEY,
    vuln_nexid VARCHAR(256) NOT NULL UNIQUE,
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
    title INTEGER,
    description INTEGER,
    pci_adjusted_cvss_score REAL,
    pci_special_notes INTEGER
);
CREATE TABLE IF NOT EXISTS ref_defs (
    ref_id SERIAL PRIMARY KEY,
    source VARCHAR(64) NOT NULL,
    info TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS vuln_refs (
    vuln_id INTEGER NOT NULL,
    ref_id INTEGER NOT NULL
);
-- The vulnerabilities' texts in the languages other than the default one (the content import grants on it).
CREATE TABLE IF NOT EXISTS localized_vuln_defs (
    vuln_id INTEGER NOT NULL REFERENCES vuln_defs (vuln_id) ON DELETE CASCADE,
    language_id INTEGER NOT NULL REFERENCES languages (language_id),
    title TEXT,
    description TEXT,
    PRIMARY KEY (vuln_id, language_id)
);
CREATE TABLE IF NOT EXISTS vtag_defs (
    vtag_id SERIAL PRIMARY KEY,
    vtag_name VARCHAR(256) NOT NULL UNIQUE
);
CREATE TABLE IF NOT EXISTS vuln_tags (
    vuln_id INTEGER NOT NULL,
    vtag_id INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS vcat_defs (
    vcat_id SERIAL PRIMARY KEY,
    vcat_name VARCHAR(256) NOT NULL UNIQUE
);
CREATE TABLE IF NOT EXISTS vcat_tags (
    vtag_id INTEGER NOT NULL REFERENCES vtag_defs (vtag_id) ON DELETE CASCADE,
    vcat_id INTEGER NOT NULL REFERENCES vcat_defs (vcat_id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS vuln_cats (
    vuln_id INTEGER NOT NULL REFERENCES vuln_defs (vuln_id) ON DELETE CASCADE,
    vcat_id INTEGER NOT NULL REFERENCES vcat_defs (vcat_id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS vuln_search (
    vuln_id INTEGER NOT NULL REFERENCES vuln_defs (vuln_id) ON DELETE CASCADE,
    search_words tsvector
);
CREATE TABLE IF NOT EXISTS solutions (
    solution_id SERIAL PRIMARY KEY,
    solution_nexid VARCHAR(256) NOT NULL UNIQUE,
    estimate INTERVAL,
    url TEXT,
    solution_type solution_type,
    checksum VARCHAR(64),
    applies_to TEXT,
    fix INTEGER,
    summary INTEGER,
    additional_data INTEGER
);
CREATE TABLE IF NOT EXISTS solution_prerequisites (
    solution_id INTEGER NOT NULL,
    required_solution_id INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS solution_supercedence (
    solution_id INTEGER NOT NULL,
    superceded_solution_id INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS vuln_solution_brg (
    vuln_id INTEGER NOT NULL,
    solution_id INTEGER NOT NULL
);
-- The references between the tables that the first content load fills by bulk copies, one stream a
-- table: DBVulnImporter drops these before the copies and adds them again after.
ALTER TABLE languages_resource_localization_map DROP CONSTRAINT IF EXISTS languages_resource_localization_map_resource_string_id_fkey;
ALTER TABLE languages_resource_localization_map ADD CONSTRAINT languages_resource_localization_map_resource_string_id_fkey FOREIGN KEY (resource_string_id) REFERENCES resource_strings (resource_string_id) ON DELETE CASCADE;
ALTER TABLE languages_resource_localization_map DROP CONSTRAINT IF EXISTS languages_resource_localization_map_localized_resource_string_id_fkey;
ALTER TABLE languages_resource_localization_map ADD CONSTRAINT languages_resource_localization_map_localized_resource_string_id_fkey FOREIGN KEY (localized_resource_string_id) REFERENCES localized_resource_strings (localized_resource_string_id);
ALTER TABLE vuln_refs DROP CONSTRAINT IF EXISTS vuln_refs_vuln_id_fkey;
ALTER TABLE vuln_refs ADD CONSTRAINT vuln_refs_vuln_id_fkey FOREIGN KEY (vuln_id) REFERENCES vuln_defs (vuln_id) ON DELETE CASCADE;
ALTER TABLE vuln_refs DROP CONSTRAINT IF EXISTS vuln_refs_ref_id_fkey;
ALTER TABLE vuln_refs ADD CONSTRAINT vuln_refs_ref_id_fkey FOREIGN KEY (ref_id) REFERENCES ref_defs (ref_id) ON DELETE CASCADE;
ALTER TABLE vuln_tags DROP CONSTRAINT IF EXISTS vuln_tags_vuln_id_fkey;
ALTER TABLE vuln_tags ADD CONSTRAINT vuln_tags_vuln_id_fkey FOREIGN KEY (vuln_id) REFERENCES vuln_defs (vuln_id) ON DELETE CASCADE;
ALTER TABLE vuln_tags DROP CONSTRAINT IF EXISTS vuln_tags_vtag_id_fkey;
ALTER TABLE vuln_tags ADD CONSTRAINT vuln_tags_vtag_id_fkey FOREIGN KEY (vtag_id) REFERENCES vtag_defs (vtag_id) ON DELETE CASCADE;
ALTER TABLE solution_prerequisites DROP CONSTRAINT IF EXISTS solution_prerequisites_solution_id_fkey;
ALTER TABLE solution_prerequisites ADD CONSTRAINT solution_prerequisites_solution_id_fkey FOREIGN KEY (solution_id) REFERENCES solutions (solution_id) ON DELETE CASCADE;
ALTER TABLE solution_supercedence DROP CONSTRAINT IF EXISTS solution_supercedence_solution_id_fkey;
ALTER TABLE solution_supercedence ADD CONSTRAINT solution_supercedence_solution_id_fkey FOREIGN KEY (solution_id) REFERENCES solutions (solution_id) ON DELETE CASCADE;
ALTER TABLE vuln_solution_brg DROP CONSTRAINT IF EXISTS vuln_solution_brg_vuln_id_fkey;
ALTER TABLE vuln_solution_brg ADD CONSTRAINT vuln_solution_brg_vuln_id_fkey FOREIGN KEY (vuln_id) REFERENCES vuln_defs (vuln_id) ON DELETE CASCADE;
ALTER TABLE vuln_solution_brg DROP CONSTRAINT IF EXISTS vuln_solution_brg_solution_id_fkey;
ALTER TABLE vuln_solution_brg ADD CONSTRAINT vuln_solution_brg_solution_id_fkey FOREIGN KEY (solution_id) REFERENCES solutions (solution_id) ON DELETE CASCADE;
-- The sources of the exploits that the content knows (ExploitService).
CREATE TABLE IF NOT EXISTS exploit_sources (
    source_id SERIAL PRIMARY KEY,
    source_type VARCHAR(64) NOT NULL UNIQUE
);
-- The built-in scan and report templates (ScanTemplateRepository, ReportTemplateRepository) as XML,
-- and the sections that report templates may hold.
CREATE TABLE IF NOT EXISTS global_scan_templates (
    stmpl_id VARCHAR(256) PRIMARY KEY,
    stmpl_name VARCHAR(256) NOT NULL,
    stmpl_desc TEXT,
    stmpl_xml TEXT,
    stmpl_md5 VARCHAR(64),
    stmpl_ts TIMESTAMP
);
CREATE TABLE IF NOT EXISTS global_report_templates (
    rtmpl_id VARCHAR(256) PRIMARY KEY,
    rtmpl_name VARCHAR(256) NOT NULL,
    rtmpl_desc TEXT,
    rtmpl_xml TEXT,
    rtmpl_md5 VARCHAR(64),
    rtmpl_ts TIMESTAMP,
    deprecated BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS report_sections (
    rsec_id SERIAL PRIMARY KEY,
    rsec_name VARCHAR(256) NOT NULL UNIQUE
);
-- The engines of each global pool (a global scan engine of type P).
CREATE TABLE IF NOT EXISTS global_scan_engine_pool_brg (
    pool_id INTEGER NOT NULL,
    seng_id INTEGER NOT NULL,
    PRIMARY KEY (pool_id, seng_id)
);
-- The checks of each vulnerability, and the exploits and malware kits known for it (the content
-- load's ExploitUpdater and MalwareImport fill them).
CREATE TABLE IF NOT EXISTS vuln_checks (
    vuln_id INTEGER NOT NULL REFERENCES vuln_defs (vuln_id) ON DELETE CASCADE,
    check_id VARCHAR(256) NOT NULL,
    PRIMARY KEY (vuln_id, check_id)
);
CREATE TABLE IF NOT EXISTS exploits (
    exploit_id INTEGER PRIMARY KEY,
    title VARCHAR(1024),
    source VARCHAR(64),
    link VARCHAR(1024),
    skill_level VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS vuln_exploits (
    vuln_id INTEGER NOT NULL,
    exploit_id INTEGER NOT NULL,
    PRIMARY KEY (vuln_id, exploit_id)
);
CREATE TABLE IF NOT EXISTS malware_kits (
    kit_id SERIAL PRIMARY KEY,
    name VARCHAR(256) NOT NULL UNIQUE
);
CREATE TABLE IF NOT EXISTS vuln_malware_kits (
    vuln_id INTEGER NOT NULL,
    kit_id INTEGER NOT NULL,
    PRIMARY KEY (vuln_id, kit_id)
);
-- The CCE dictionary and compliance mapping (CCERepository): their versions, the CCE items of each
-- platform, with their parameters, technical mechanisms, references and NIST 800-53 controls, and
-- the CCE items of each policy rule.
CREATE TABLE IF NOT EXISTS cce_dictionaries (
    publication_date TIMESTAMP NOT NULL,
    version VARCHAR(64) NOT NULL,
    last_modified TIMESTAMP
);
CREATE TABLE IF NOT EXISTS cce_compliance_mappings (
    publication_date TIMESTAMP NOT NULL,
    version VARCHAR(64) NOT NULL,
    last_modified TIMESTAMP
);
CREATE TABLE IF NOT EXISTS cce_items (
    cce_id VARCHAR(64) NOT NULL,
    platform VARCHAR(256) NOT NULL,
    cce_date TIMESTAMP,
    description TEXT,
    deprecated BOOLEAN NOT NULL DEFAULT FALSE,
    search_words tsvector,
    PRIMARY KEY (cce_id, platform)
);
CREATE TABLE IF NOT EXISTS cce_item_children (
    cce_id VARCHAR(64) NOT NULL,
    platform VARCHAR(256) NOT NULL,
    child_type VARCHAR(16) NOT NULL,
    child_id VARCHAR(256) NOT NULL,
    value TEXT,
    FOREIGN KEY (cce_id, platform) REFERENCES cce_items (cce_id, platform) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS cce_item_controls (
    cce_id VARCHAR(64) NOT NULL,
    platform VARCHAR(256) NOT NULL,
    published TIMESTAMP,
    control VARCHAR(64) NOT NULL,
    FOREIGN KEY (cce_id, platform) REFERENCES cce_items (cce_id, platform) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS policy_rule_cce_items (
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
CREATE TABLE IF NOT EXISTS policy_benchmarks (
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
CREATE TABLE IF NOT EXISTS policies (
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
CREATE TABLE IF NOT EXISTS policy_items (
    item_id BIGSERIAL PRIMARY KEY,
    policy_id BIGINT NOT NULL REFERENCES policies (policy_id) ON DELETE CASCADE,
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
CREATE TABLE IF NOT EXISTS policy_item_links (
    link_id BIGSERIAL PRIMARY KEY,
    policy_id BIGINT,
    group_id BIGINT,
    item_id BIGINT NOT NULL REFERENCES policy_items (item_id) ON DELETE CASCADE,
    item_type VARCHAR(8) NOT NULL
);
CREATE TABLE IF NOT EXISTS policy_value_selectors (
    value_id BIGINT NOT NULL REFERENCES policy_items (item_id) ON DELETE CASCADE,
    selector_name VARCHAR(256),
    selector_value TEXT
);
CREATE TABLE IF NOT EXISTS policy_check_locators (
    check_locator_id BIGSERIAL PRIMARY KEY,
    benchmark_id BIGINT NOT NULL,
    file_path TEXT NOT NULL,
    check_name VARCHAR(256) NOT NULL,
    check_locator_type VARCHAR(16) NOT NULL
);
CREATE TABLE IF NOT EXISTS policy_rule_check_locators (
    rule_id BIGINT NOT NULL REFERENCES policy_items (item_id) ON DELETE CASCADE,
    check_locator_id BIGINT NOT NULL REFERENCES policy_check_locators (check_locator_id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS policy_check_values (
    check_locator_id BIGINT NOT NULL REFERENCES policy_check_locators (check_locator_id) ON DELETE CASCADE,
    value_id BIGINT NOT NULL REFERENCES policy_items (item_id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS policy_rule_rationales (
    rule_id BIGINT NOT NULL REFERENCES policy_items (item_id) ON DELETE CASCADE,
    rationale TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS policy_rule_remediations (
    rule_id BIGINT NOT NULL REFERENCES policy_items (item_id) ON DELETE CASCADE,
    remediation TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS policy_categories (
    category_name VARCHAR(256) PRIMARY KEY,
    category_scope CHAR(1) NOT NULL DEFAULT 'G',
    description TEXT
);
CREATE TABLE IF NOT EXISTS policy_value_types (
    type_name VARCHAR(64) PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS policy_value_operations (
    operation_name VARCHAR(64) PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS oval_tests (
    test_uid BIGSERIAL PRIMARY KEY,
    benchmark_id BIGINT NOT NULL REFERENCES policy_benchmarks (benchmark_id) ON DELETE CASCADE,
    rule_id BIGINT REFERENCES policy_items (item_id) ON DELETE CASCADE,
    test_id VARCHAR(256) NOT NULL,
    test_version INTEGER,
    check_existence VARCHAR(64),
    check_attr VARCHAR(64),
    state_operator VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS oval_objects (
    object_uid BIGSERIAL PRIMARY KEY,
    test_uid BIGINT NOT NULL REFERENCES oval_tests (test_uid) ON DELETE CASCADE,
    object_id VARCHAR(256) NOT NULL,
    version INTEGER
);
CREATE TABLE IF NOT EXISTS oval_object_entities (
    object_uid BIGINT NOT NULL REFERENCES oval_objects (object_uid) ON DELETE CASCADE,
    entity_name VARCHAR(256) NOT NULL,
    operation VARCHAR(64),
    entity_value TEXT
);
CREATE TABLE IF NOT EXISTS oval_states (
    state_uid BIGSERIAL PRIMARY KEY,
    test_uid BIGINT NOT NULL REFERENCES oval_tests (test_uid) ON DELETE CASCADE,
    state_id VARCHAR(256) NOT NULL,
    version INTEGER
);
CREATE TABLE IF NOT EXISTS oval_state_entities (
    state_uid BIGINT NOT NULL REFERENCES oval_states (state_uid) ON DELETE CASCADE,
    entity_name VARCHAR(256) NOT NULL,
    operation VARCHAR(64),
    entity_value TEXT
);
CREATE TABLE IF NOT EXISTS policy_rule_controls (
    rule_id BIGINT NOT NULL REFERENCES policy_items (item_id) ON DELETE CASCADE,
    control_name VARCHAR(256) NOT NULL,
    cce_item_id VARCHAR(64),
    platform VARCHAR(256),
    published_date TIMESTAMP
);
-- The first-time bulk load of the built-in benchmarks (DBPolicyImporter) copies into these tables,
-- with the IDs that it counts itself (each uid equal to its id); it then moves each sequence to the
-- largest ID written. A parent_id is a group's ID (parent_type GROUP), else the benchmark's.
CREATE SEQUENCE IF NOT EXISTS cp_benchmark_benchmark_uid_seq;
CREATE TABLE IF NOT EXISTS global_cp_benchmark (
    benchmark_uid BIGINT PRIMARY KEY DEFAULT nextval('cp_benchmark_benchmark_uid_seq'),
    benchmark_id BIGSERIAL,
    benchmark_name VARCHAR(256) NOT NULL,
    benchmark_version VARCHAR(64) NOT NULL,
    content TEXT,
    creation_date TIMESTAMP,
    deleted BOOLEAN NOT NULL DEFAULT FALSE,
    loaded_date TIMESTAMP,
    deleted_date TIMESTAMP,
    hash VARCHAR(256),
    schema_version VARCHAR(64),
    title TEXT,
    description TEXT
);
CREATE TABLE IF NOT EXISTS global_cp_category_benchmark_brg (
    category_id VARCHAR(256) NOT NULL,
    benchmark_id BIGINT NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS cp_policy_policy_uid_seq;
CREATE TABLE IF NOT EXISTS global_cp_policy (
    policy_uid BIGINT PRIMARY KEY DEFAULT nextval('cp_policy_policy_uid_seq'),
    policy_id BIGSERIAL,
    benchmark_uid BIGINT NOT NULL,
    benchmark_id BIGINT NOT NULL,
    policy_name VARCHAR(256) NOT NULL,
    version VARCHAR(64),
    title TEXT,
    description TEXT
);
CREATE SEQUENCE IF NOT EXISTS cp_group_group_uid_seq;
CREATE TABLE IF NOT EXISTS global_cp_group (
    group_uid BIGINT PRIMARY KEY DEFAULT nextval('cp_group_group_uid_seq'),
    group_id BIGSERIAL,
    policy_uid BIGINT NOT NULL,
    policy_id BIGINT NOT NULL,
    group_name VARCHAR(256) NOT NULL,
    parent_id BIGINT,
    parent_type VARCHAR(16),
    version VARCHAR(64),
    hidden BOOLEAN NOT NULL DEFAULT FALSE,
    weight NUMERIC,
    title TEXT,
    description TEXT
);
CREATE SEQUENCE IF NOT EXISTS cp_rule_rule_uid_seq;
CREATE TABLE IF NOT EXISTS global_cp_rule (
    rule_uid BIGINT PRIMARY KEY DEFAULT nextval('cp_rule_rule_uid_seq'),
    rule_id BIGSERIAL,
    rule_name VARCHAR(256) NOT NULL,
    policy_uid BIGINT NOT NULL,
    policy_id BIGINT NOT NULL,
    parent_id BIGINT,
    parent_type VARCHAR(16),
    weight NUMERIC,
    version VARCHAR(64),
    role INTEGER,
    severity VARCHAR(64),
    hidden BOOLEAN NOT NULL DEFAULT FALSE,
    title TEXT,
    description TEXT
);
CREATE SEQUENCE IF NOT EXISTS cp_value_value_uid_seq;
CREATE TABLE IF NOT EXISTS global_cp_value (
    value_uid BIGINT PRIMARY KEY DEFAULT nextval('cp_value_value_uid_seq'),
    value_id BIGSERIAL,
    policy_uid BIGINT NOT NULL,
    policy_id BIGINT NOT NULL,
    value_name VARCHAR(256) NOT NULL,
    operation_id VARCHAR(64),
    type_id VARCHAR(64),
    value TEXT,
    parent_id BIGINT,
    parent_type VARCHAR(16),
    version VARCHAR(64),
    hidden BOOLEAN NOT NULL DEFAULT FALSE,
    variable_id TEXT,
    title TEXT,
    description TEXT
);
CREATE SEQUENCE IF NOT EXISTS cp_policy_items_uid_seq;
CREATE TABLE IF NOT EXISTS global_cp_policy_items (
    uid BIGINT PRIMARY KEY DEFAULT nextval('cp_policy_items_uid_seq'),
    id BIGSERIAL,
    policy_uid BIGINT NOT NULL,
    policy_id BIGINT NOT NULL,
    item_id BIGINT NOT NULL,
    item_type VARCHAR(8) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS cp_group_items_uid_seq;
CREATE TABLE IF NOT EXISTS global_cp_group_items (
    uid BIGINT PRIMARY KEY DEFAULT nextval('cp_group_items_uid_seq'),
    id BIGSERIAL,
    group_uid BIGINT NOT NULL,
    group_id BIGINT NOT NULL,
    item_id BIGINT NOT NULL,
    item_type VARCHAR(8) NOT NULL
);
CREATE TABLE IF NOT EXISTS global_cp_rule_cce_brg (
    rule_id BIGINT NOT NULL,
    cce_item_id VARCHAR(64) NOT NULL
);
CREATE TABLE IF NOT EXISTS global_cp_value_selector (
    value_id BIGINT NOT NULL,
    selector_name VARCHAR(256),
    selector_value TEXT
);
CREATE SEQUENCE IF NOT EXISTS cp_check_locator_check_locator_uid_seq;
CREATE TABLE IF NOT EXISTS global_cp_check_locator (
    check_locator_uid BIGINT PRIMARY KEY DEFAULT nextval('cp_check_locator_check_locator_uid_seq'),
    check_locator_id BIGSERIAL,
    file_path TEXT NOT NULL,
    check_name VARCHAR(256) NOT NULL,
    check_locator_type VARCHAR(16) NOT NULL,
    benchmark_uid BIGINT NOT NULL,
    benchmark_id BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS global_cp_check_locator_value_brg (
    check_locator_id BIGINT NOT NULL,
    value_id BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS global_cp_rule_check_locator_brg (
    check_locator_id BIGINT NOT NULL,
    rule_id BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS global_policy_rule_rationale (
    rationale_id BIGSERIAL PRIMARY KEY,
    rule_id BIGINT NOT NULL,
    rationale_desc TEXT
);
CREATE TABLE IF NOT EXISTS global_policy_rule_remediation (
    remediation_id BIGSERIAL PRIMARY KEY,
    rule_id BIGINT NOT NULL,
    remediation_desc TEXT
);
-- Each row that the bulk load writes is carried into the tables that the policy services read
-- (scope G). Each stream of the load commits when it ends, the benchmarks' first and the rationales'
-- last, and its rows are carried at that end, so a row finds its parents already carried, by name.
CREATE OR REPLACE FUNCTION global_cp_policy_id(BIGINT) RETURNS BIGINT LANGUAGE sql STABLE AS $$
    SELECT p.policy_id FROM global_cp_policy g JOIN global_cp_benchmark b ON b.benchmark_uid = g.benchmark_uid
      JOIN policies p ON p.scope = 'G' AND p.benchmark_name = b.benchmark_name AND p.benchmark_version = b.benchmark_version AND p.policy_name = g.policy_name
      WHERE g.policy_uid = $1 $$;
CREATE OR REPLACE FUNCTION global_cp_item_id(TEXT, BIGINT) RETURNS BIGINT LANGUAGE sql STABLE AS $$
    SELECT i.item_id FROM (SELECT 'GROUP' AS item_type, group_id AS id, policy_uid, group_name AS item_name FROM global_cp_group
        UNION ALL SELECT 'RULE', rule_id, policy_uid, rule_name FROM global_cp_rule
        UNION ALL SELECT 'VALUE', value_id, policy_uid, value_name FROM global_cp_value) g
      JOIN policy_items i ON i.item_type = g.item_type AND i.item_name = g.item_name AND i.policy_id = global_cp_policy_id(g.policy_uid)
      WHERE g.item_type = $1 AND g.id = $2 $$;
CREATE OR REPLACE FUNCTION global_cp_carry() RETURNS TRIGGER LANGUAGE plpgsql AS $$
BEGIN
    IF TG_TABLE_NAME = 'global_cp_benchmark' THEN
        INSERT INTO policy_benchmarks (benchmark_scope, benchmark_name, benchmark_version, title, description, hash, schema_version, creation_date, loaded_date, deleted, deleted_date, resolved_data)
          VALUES ('G', NEW.benchmark_name, NEW.benchmark_version, NEW.title, NEW.description, NEW.hash, NEW.schema_version, NEW.creation_date, NEW.loaded_date, NEW.deleted, NEW.deleted_date, NEW.content)
          ON CONFLICT DO NOTHING;
    ELSIF TG_TABLE_NAME = 'global_cp_policy' THEN
        INSERT INTO policies (scope, benchmark_name, benchmark_version, policy_name, title, description, version, category_name)
          SELECT 'G', b.benchmark_name, b.benchmark_version, NEW.policy_name, NEW.title, NEW.description, NEW.version, c.category_id
          FROM global_cp_benchmark b LEFT JOIN global_cp_category_benchmark_brg c ON c.benchmark_id = b.benchmark_id WHERE b.benchmark_uid = NEW.benchmark_uid
          ON CONFLICT DO NOTHING;
    ELSIF TG_TABLE_NAME = 'global_cp_group' THEN
        INSERT INTO policy_items (policy_id, parent_id, parent_type, item_type, item_name, version, title, description, hidden, weight)
          VALUES (global_cp_policy_id(NEW.policy_uid), CASE WHEN NEW.parent_type = 'GROUP' THEN global_cp_item_id('GROUP', NEW.parent_id) END,
            NEW.parent_type, 'GROUP', NEW.group_name, NEW.version, NEW.title, NEW.description, NEW.hidden, NEW.weight);
    ELSIF TG_TABLE_NAME = 'global_cp_rule' THEN
        INSERT INTO policy_items (policy_id, parent_id, parent_type, item_type, item_name, version, title, description, hidden, weight, role, severity)
          VALUES (global_cp_policy_id(NEW.policy_uid), CASE WHEN NEW.parent_type = 'GROUP' THEN global_cp_item_id('GROUP', NEW.parent_id) END,
            NEW.parent_type, 'RULE', NEW.rule_name, NEW.version, NEW.title, NEW.description, NEW.hidden, NEW.weight, NEW.role, NEW.severity);
    ELSIF TG_TABLE_NAME = 'global_cp_value' THEN
        INSERT INTO policy_items (policy_id, parent_id, parent_type, item_type, item_name, version, title, description, hidden, value_type, operation, value, variable_id)
          VALUES (global_cp_policy_id(NEW.policy_uid), CASE WHEN NEW.parent_type = 'GROUP' THEN global_cp_item_id('GROUP', NEW.parent_id) END,
            NEW.parent_type, 'VALUE', NEW.value_name, NEW.version, NEW.title, NEW.description, NEW.hidden, NEW.type_id, NEW.operation_id, NEW.value, NEW.variable_id);
    ELSIF TG_TABLE_NAME = 'global_cp_policy_items' THEN
        INSERT INTO policy_item_links (policy_id, item_id, item_type) VALUES (global_cp_policy_id(NEW.policy_uid), global_cp_item_id(NEW.item_type, NEW.item_id), NEW.item_type);
    ELSIF TG_TABLE_NAME = 'global_cp_group_items' THEN
        INSERT INTO policy_item_links (group_id, item_id, item_type) VALUES (global_cp_item_id('GROUP', NEW.group_uid), global_cp_item_id(NEW.item_type, NEW.item_id), NEW.item_type);
    ELSIF TG_TABLE_NAME = 'global_policy_rule_rationale' THEN
        INSERT INTO policy_rule_rationales (rule_id, rationale) VALUES (global_cp_item_id('RULE', NEW.rule_id), NEW.rationale_desc);
    ELSIF TG_TABLE_NAME = 'global_policy_rule_remediation' THEN
        INSERT INTO policy_rule_remediations (rule_id, remediation) VALUES (global_cp_item_id('RULE', NEW.rule_id), NEW.remediation_desc);
    END IF;
    RETURN NULL;
END $$;
CREATE OR REPLACE TRIGGER global_cp_benchmark_carry AFTER INSERT ON global_cp_benchmark FOR EACH ROW EXECUTE FUNCTION global_cp_carry();
CREATE OR REPLACE TRIGGER global_cp_policy_carry AFTER INSERT ON global_cp_policy FOR EACH ROW EXECUTE FUNCTION global_cp_carry();
CREATE OR REPLACE TRIGGER global_cp_group_carry AFTER INSERT ON global_cp_group FOR EACH ROW EXECUTE FUNCTION global_cp_carry();
CREATE OR REPLACE TRIGGER global_cp_rule_carry AFTER INSERT ON global_cp_rule FOR EACH ROW EXECUTE FUNCTION global_cp_carry();
CREATE OR REPLACE TRIGGER global_cp_value_carry AFTER INSERT ON global_cp_value FOR EACH ROW EXECUTE FUNCTION global_cp_carry();
CREATE OR REPLACE TRIGGER global_cp_policy_items_carry AFTER INSERT ON global_cp_policy_items FOR EACH ROW EXECUTE FUNCTION global_cp_carry();
CREATE OR REPLACE TRIGGER global_cp_group_items_carry AFTER INSERT ON global_cp_group_items FOR EACH ROW EXECUTE FUNCTION global_cp_carry();
CREATE OR REPLACE TRIGGER global_policy_rule_rationale_carry AFTER INSERT ON global_policy_rule_rationale FOR EACH ROW EXECUTE FUNCTION global_cp_carry();
CREATE OR REPLACE TRIGGER global_policy_rule_remediation_carry AFTER INSERT ON global_policy_rule_remediation FOR EACH ROW EXECUTE FUNCTION global_cp_carry();

-- The schema of a silo (nxsilo_<silo ID>, SchemaProvider: nxsilo-ddl.sql): its own scan engines, whose
-- IDs come from the global engines' sequence, the engines as scans ran on them, and its password
-- policy. NSC runs it in the default silo's schema at each start to make what is missing.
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
-- A new silo's password policy, which asks nothing of a password until one is set.
INSERT INTO password_policy (policy_name, min_length, max_length, capitals, digits, special_chars, expiration_days)
    SELECT 'Default', 0, 0, 0, 0, 0, 0 WHERE NOT EXISTS (SELECT 1 FROM password_policy);

-- The one-time tasks that the silo has completed (TaskService).
CREATE TABLE IF NOT EXISTS task_status (
    task_name VARCHAR(256) PRIMARY KEY,
    completed BOOLEAN NOT NULL DEFAULT FALSE
);
-- The silo's settings (AdministrationRepository): each a key and its text value.
CREATE TABLE IF NOT EXISTS silo_settings (
    key VARCHAR(256) PRIMARY KEY,
    value TEXT
);
-- A silo has no ICS subscription until one is enabled (ScheduleExportService: an empty feed UID).
INSERT INTO silo_settings (key, value) VALUES ('ics.feed.uid', '') ON CONFLICT (key) DO NOTHING;
-- The scan exclusions of every site: host names, and addresses (ip_end NULL: one address).
CREATE TABLE IF NOT EXISTS global_exclusion_hosts (
    host_name VARCHAR(256) PRIMARY KEY,
    user_id INTEGER,
    user_name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS global_exclusion_ips (
    ip_start VARCHAR(64) NOT NULL,
    ip_end VARCHAR(64),
    user_id INTEGER,
    user_name VARCHAR(256)
);
-- Stored search criteria (SearchCriteriaRepository) of dynamic sites, asset groups and tags, as JSON text.
CREATE TABLE IF NOT EXISTS search_criteria (
    search_criteria_id SERIAL PRIMARY KEY,
    search_criteria TEXT NOT NULL
);
-- Sites (SiteRepository): type static or dynamic (a dynamic site takes its assets from its search
-- criteria), site_tag its description, status R once marked for deletion (disc_status E: a dynamic
-- site over its licence limit); their scan targets (incl_target 1) and exclusions (0): an address
-- range, ip_end NULL for one address, or a host name.
CREATE TABLE IF NOT EXISTS sites (
    site_id SERIAL PRIMARY KEY,
    site_name VARCHAR(256) NOT NULL UNIQUE,
    site_tag TEXT,
    riskfactor REAL NOT NULL DEFAULT 1,
    type VARCHAR(16) NOT NULL DEFAULT 'static',
    auto_engine_selection BOOLEAN NOT NULL DEFAULT FALSE,
    search_criteria_id INTEGER REFERENCES search_criteria (search_criteria_id),
    status CHAR(1),
    disc_status CHAR(1)
);
CREATE TABLE IF NOT EXISTS site_targets (
    site_id INTEGER NOT NULL REFERENCES sites (site_id) ON DELETE CASCADE,
    incl_target SMALLINT NOT NULL,
    ip_start VARCHAR(64),
    ip_end VARCHAR(64),
    host_name VARCHAR(256)
);
-- Assets (AssetRepository): the names they are reached by, their node of the latest scan, and their
-- synopsis (the counts of their vulnerabilities by severity and their risk).
CREATE TABLE IF NOT EXISTS assets (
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
CREATE TABLE IF NOT EXISTS asset_synopsis (
    asset_id BIGINT PRIMARY KEY REFERENCES assets (asset_id) ON DELETE CASCADE,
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
CREATE TABLE IF NOT EXISTS site_assets (
    site_id INTEGER NOT NULL REFERENCES sites (site_id) ON DELETE CASCADE,
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    PRIMARY KEY (site_id, asset_id)
);
-- The identifiers that other sources (agents, virtual machine hosts) give an asset.
CREATE TABLE IF NOT EXISTS asset_unique_ids (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    source VARCHAR(64) NOT NULL,
    value VARCHAR(256) NOT NULL,
    PRIMARY KEY (asset_id, source)
);
-- Asset groups: static ones list their assets, dynamic ones are refreshed from their criteria.
CREATE TABLE IF NOT EXISTS asset_groups (
    group_id SERIAL PRIMARY KEY,
    group_name VARCHAR(256) NOT NULL UNIQUE,
    description TEXT,
    dynamic BOOLEAN NOT NULL DEFAULT FALSE,
    search_criteria_id INTEGER REFERENCES search_criteria (search_criteria_id)
);
CREATE TABLE IF NOT EXISTS asset_group_assets (
    group_id INTEGER NOT NULL REFERENCES asset_groups (group_id) ON DELETE CASCADE,
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    PRIMARY KEY (group_id, asset_id)
);
CREATE TABLE IF NOT EXISTS asset_group_synopsis (
    group_id INTEGER PRIMARY KEY REFERENCES asset_groups (group_id) ON DELETE CASCADE,
    devices INTEGER NOT NULL DEFAULT 0,
    risk_score DOUBLE PRECISION NOT NULL DEFAULT 0,
    critical_vulns INTEGER NOT NULL DEFAULT 0,
    severe_vulns INTEGER NOT NULL DEFAULT 0,
    moderate_vulns INTEGER NOT NULL DEFAULT 0
);
-- The daily risk and members of each asset group.
CREATE TABLE IF NOT EXISTS asset_group_history (
    group_id INTEGER NOT NULL REFERENCES asset_groups (group_id) ON DELETE CASCADE,
    history_date DATE NOT NULL,
    risk_score DOUBLE PRECISION,
    asset_count INTEGER,
    PRIMARY KEY (group_id, history_date)
);
CREATE TABLE IF NOT EXISTS asset_group_membership (
    group_id INTEGER NOT NULL REFERENCES asset_groups (group_id) ON DELETE CASCADE,
    membership_date DATE NOT NULL,
    asset_id BIGINT NOT NULL,
    PRIMARY KEY (group_id, membership_date, asset_id)
);
-- The asset groups whose assets a site scans (included) or leaves out.
CREATE TABLE IF NOT EXISTS site_asset_group_targets (
    site_id INTEGER NOT NULL REFERENCES sites (site_id) ON DELETE CASCADE,
    group_id INTEGER NOT NULL REFERENCES asset_groups (group_id) ON DELETE CASCADE,
    included BOOLEAN NOT NULL,
    PRIMARY KEY (site_id, group_id)
);
-- Tags (TagRepository) and what they are on; a tag with search criteria tags the assets that they find.
CREATE TABLE IF NOT EXISTS tags (
    tag_id SERIAL PRIMARY KEY,
    tag_name VARCHAR(256) NOT NULL,
    tag_type VARCHAR(32) NOT NULL,
    tag_value TEXT,
    tag_source VARCHAR(64),
    tag_creator_user_id INTEGER,
    tag_created TIMESTAMP NOT NULL DEFAULT now(),
    tag_color VARCHAR(16),
    search_criteria_id INTEGER REFERENCES search_criteria (search_criteria_id),
    UNIQUE (tag_name, tag_type)
);
CREATE TABLE IF NOT EXISTS tag_assets (
    tag_id INTEGER NOT NULL REFERENCES tags (tag_id) ON DELETE CASCADE,
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    source VARCHAR(64) NOT NULL DEFAULT 'T',
    PRIMARY KEY (tag_id, asset_id)
);
CREATE TABLE IF NOT EXISTS tag_asset_groups (
    tag_id INTEGER NOT NULL REFERENCES tags (tag_id) ON DELETE CASCADE,
    group_id INTEGER NOT NULL REFERENCES asset_groups (group_id) ON DELETE CASCADE,
    PRIMARY KEY (tag_id, group_id)
);
CREATE TABLE IF NOT EXISTS tag_sites (
    tag_id INTEGER NOT NULL REFERENCES tags (tag_id) ON DELETE CASCADE,
    site_id INTEGER NOT NULL REFERENCES sites (site_id) ON DELETE CASCADE,
    PRIMARY KEY (tag_id, site_id)
);
-- The daily members of each tag.
CREATE TABLE IF NOT EXISTS tag_membership (
    tag_id INTEGER NOT NULL REFERENCES tags (tag_id) ON DELETE CASCADE,
    membership_date DATE NOT NULL,
    asset_id BIGINT NOT NULL,
    PRIMARY KEY (tag_id, membership_date, asset_id)
);
-- The tags of an asset: those put on it, on its asset groups and on its sites.
CREATE OR REPLACE VIEW asset_tags AS
    SELECT tag_id, asset_id, source FROM tag_assets
    UNION SELECT t.tag_id, g.asset_id, 'group' FROM tag_asset_groups t JOIN asset_group_assets g ON g.group_id = t.group_id
    UNION SELECT t.tag_id, s.asset_id, 'site' FROM tag_sites t JOIN site_assets s ON s.site_id = t.site_id;
-- The fields that an asset search tests (SearchCriteria.getWhereClause names them), one row an asset.
CREATE OR REPLACE VIEW asset_search AS
    SELECT a.asset_id, COALESCE(a.host_name, a.ip_address) AS asset, a.host_type, a.ip_address AS ip_range, a.os,
        a.pci_compliance_status, COALESCE(y.riskscore, 0) AS risk_score, a.last_scan_date AS scan_date,
        (SELECT string_agg(s.site_name, ',') FROM site_assets sa JOIN sites s ON s.site_id = sa.site_id WHERE sa.asset_id = a.asset_id) AS site_name,
        (SELECT string_agg(t.tag_name, ',') FROM asset_tags x JOIN tags t ON t.tag_id = x.tag_id WHERE x.asset_id = a.asset_id AND t.tag_type = 'CUSTOM') AS tag,
        (SELECT string_agg(t.tag_name, ',') FROM asset_tags x JOIN tags t ON t.tag_id = x.tag_id WHERE x.asset_id = a.asset_id AND t.tag_type = 'CRITICALITY') AS tag_criticality,
        (SELECT string_agg(t.tag_name, ',') FROM asset_tags x JOIN tags t ON t.tag_id = x.tag_id WHERE x.asset_id = a.asset_id AND t.tag_type = 'LOCATION') AS tag_location,
        (SELECT string_agg(t.tag_name, ',') FROM asset_tags x JOIN tags t ON t.tag_id = x.tag_id WHERE x.asset_id = a.asset_id AND t.tag_type = 'OWNER') AS tag_owner
    FROM assets a LEFT JOIN asset_synopsis y ON y.asset_id = a.asset_id;
-- What each user may see in the silo whose schema the connection searches first: the sites and
-- asset groups that their access lists (object_id -1: all of them), everything for a super user and for
-- the system user (0, SystemUserID) that the console's own tasks run as, and the assets of those.
CREATE OR REPLACE VIEW user_sites AS
    SELECT o.user_id, t.site_id FROM user_silo_object_access o
        JOIN silos s ON s.silo_id = o.silo_id AND 'nxsilo_' || lower(s.silo_id) = current_schema()
        JOIN sites t ON o.object_id IN (-1, t.site_id)
        WHERE o.object_type = 'site'
    UNION SELECT u.user_id, t.site_id FROM users u CROSS JOIN sites t WHERE u.super_user
    UNION SELECT 0, t.site_id FROM sites t;
CREATE OR REPLACE VIEW user_asset_groups AS
    SELECT o.user_id, g.group_id FROM user_silo_object_access o
        JOIN silos s ON s.silo_id = o.silo_id AND 'nxsilo_' || lower(s.silo_id) = current_schema()
        JOIN asset_groups g ON o.object_id IN (-1, g.group_id)
        WHERE o.object_type = 'group'
    UNION SELECT u.user_id, g.group_id FROM users u CROSS JOIN asset_groups g WHERE u.super_user
    UNION SELECT 0, g.group_id FROM asset_groups g;
CREATE OR REPLACE VIEW user_assets AS
    SELECT u.user_id, a.asset_id FROM user_sites u JOIN site_assets a ON a.site_id = u.site_id
    UNION SELECT u.user_id, a.asset_id FROM user_asset_groups u JOIN asset_group_assets a ON a.group_id = u.group_id;
-- The criticality tags, whose values are the risk modifiers of their assets (RiskConfig).
INSERT INTO tags (tag_name, tag_type, tag_value, tag_source) VALUES
    ('Very High', 'CRITICALITY', '2.0', 'Built-in'),
    ('High', 'CRITICALITY', '1.5', 'Built-in'),
    ('Medium', 'CRITICALITY', '1.0', 'Built-in'),
    ('Low', 'CRITICALITY', '0.75', 'Built-in'),
    ('Very Low', 'CRITICALITY', '0.5', 'Built-in')
    ON CONFLICT (tag_name, tag_type) DO NOTHING;
-- Scan configurations (ScanConfigRepository): the engine and scan template that a site scans with.
CREATE TABLE IF NOT EXISTS scan_configs (
    cfg_id SERIAL PRIMARY KEY,
    seng_id INTEGER,
    stmpl_id VARCHAR(256),
    enabled BOOLEAN NOT NULL DEFAULT TRUE
);
CREATE TABLE IF NOT EXISTS site_scan_cfgs (
    site_id INTEGER NOT NULL REFERENCES sites (site_id) ON DELETE CASCADE,
    cfg_id INTEGER NOT NULL REFERENCES scan_configs (cfg_id) ON DELETE CASCADE,
    PRIMARY KEY (site_id, cfg_id)
);
-- Scans of sites (status: ScanStatus codes; scan_type A ad hoc or S scheduled) and the assets that
-- each found; the engines that each was dispatched to, with the engine as it was then.
CREATE TABLE IF NOT EXISTS scans (
    scan_id BIGSERIAL PRIMARY KEY,
    site_id INTEGER REFERENCES sites (site_id) ON DELETE CASCADE,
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
CREATE TABLE IF NOT EXISTS scan_synopsis (
    scan_id BIGINT PRIMARY KEY REFERENCES scans (scan_id) ON DELETE CASCADE,
    live_hosts INTEGER NOT NULL DEFAULT 0,
    riskscore DOUBLE PRECISION NOT NULL DEFAULT 0,
    vcnt_crit INTEGER NOT NULL DEFAULT 0,
    vcnt_sev INTEGER NOT NULL DEFAULT 0,
    vcnt_mod INTEGER NOT NULL DEFAULT 0,
    vulnerabilities INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS dispatched_scans (
    scan_id BIGINT NOT NULL REFERENCES scans (scan_id) ON DELETE CASCADE,
    seng_id INTEGER NOT NULL,
    engine_hist_id BIGINT,
    pool_id INTEGER,
    dispatched TIMESTAMP NOT NULL DEFAULT now()
);
-- The engines of each pool; a pool is a scan engine of type P, the silo's or a global one.
CREATE TABLE IF NOT EXISTS scan_engine_pool_brg (
    pool_id INTEGER NOT NULL,
    seng_id INTEGER NOT NULL,
    PRIMARY KEY (pool_id, seng_id)
);
CREATE TABLE IF NOT EXISTS scan_assets (
    scan_id BIGINT NOT NULL REFERENCES scans (scan_id) ON DELETE CASCADE,
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    PRIMARY KEY (scan_id, asset_id)
);
-- Report configurations (ReportRepository), the values that each lists by kind (site, group, tag,
-- asset, scan, user, recipient, filter, exporter-property, parameter), and the reports generated
-- from them (status: ReportStatus codes; rpt_freq: ReportFrequency IDs).
CREATE TABLE IF NOT EXISTS report_configs (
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
CREATE TABLE IF NOT EXISTS report_config_items (
    rpt_id INTEGER NOT NULL REFERENCES report_configs (rpt_id) ON DELETE CASCADE,
    item_type VARCHAR(32) NOT NULL,
    item_key VARCHAR(256),
    item_value TEXT
);
CREATE TABLE IF NOT EXISTS report_gens (
    rgen_id SERIAL PRIMARY KEY,
    rpt_id INTEGER NOT NULL REFERENCES report_configs (rpt_id) ON DELETE CASCADE,
    status CHAR(1) NOT NULL,
    rexp_name VARCHAR(128),
    tstamp TIMESTAMP NOT NULL DEFAULT now(),
    size BIGINT
);
-- The report formats that this console may not generate (none unless listed).
CREATE TABLE IF NOT EXISTS restricted_report_formats (
    format_id VARCHAR(32) PRIMARY KEY
);
-- Vulnerability exceptions: scope A (all assets), S (a site), G (an asset group), D (an asset) or
-- I (an instance on an asset); state U (under review), A, R, D or E.
CREATE TABLE IF NOT EXISTS vuln_exceptions (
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
CREATE TABLE IF NOT EXISTS nodes (
    node_id BIGSERIAL PRIMARY KEY,
    scan_id BIGINT NOT NULL REFERENCES scans (scan_id) ON DELETE CASCADE,
    asset_id BIGINT REFERENCES assets (asset_id) ON DELETE SET NULL,
    status CHAR(1),
    start_time TIMESTAMP,
    end_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS node_addresses (
    node_id BIGINT NOT NULL REFERENCES nodes (node_id) ON DELETE CASCADE,
    ip_address VARCHAR(64),
    mac_address VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS node_host_names (
    node_id BIGINT NOT NULL REFERENCES nodes (node_id) ON DELETE CASCADE,
    name VARCHAR(256) NOT NULL,
    source VARCHAR(64),
    PRIMARY KEY (node_id, name)
);
-- A node's unique IDs (by source) and attributes (a discovery connection's values, "parent" ones included).
CREATE TABLE IF NOT EXISTS node_unique_ids (
    node_id BIGINT NOT NULL REFERENCES nodes (node_id) ON DELETE CASCADE,
    source VARCHAR(64) NOT NULL,
    unique_id VARCHAR(256) NOT NULL,
    PRIMARY KEY (node_id, source)
);
CREATE TABLE IF NOT EXISTS node_attributes (
    node_id BIGINT NOT NULL REFERENCES nodes (node_id) ON DELETE CASCADE,
    name VARCHAR(256) NOT NULL,
    value TEXT
);
CREATE TABLE IF NOT EXISTS node_service_configs (
    node_id BIGINT NOT NULL REFERENCES nodes (node_id) ON DELETE CASCADE,
    service_type_id INTEGER NOT NULL,
    port INTEGER NOT NULL,
    protocol VARCHAR(16) NOT NULL,
    name VARCHAR(256) NOT NULL,
    value TEXT
);
-- The daily risk and vulnerability counts of each asset (AssetRepository).
CREATE TABLE IF NOT EXISTS asset_history (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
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
CREATE TABLE IF NOT EXISTS product_notifications (
    notification_id VARCHAR(256) PRIMARY KEY,
    criticality VARCHAR(32) NOT NULL,
    more_info_link TEXT,
    created TIMESTAMP NOT NULL DEFAULT now()
);
CREATE TABLE IF NOT EXISTS product_notification_users (
    notification_id VARCHAR(256) NOT NULL,
    user_id INTEGER NOT NULL,
    read BOOLEAN NOT NULL DEFAULT FALSE,
    dismissed BOOLEAN NOT NULL DEFAULT FALSE,
    expiration TIMESTAMP,
    PRIMARY KEY (notification_id, user_id)
);
-- (The notices users read and dismiss are mostly the console's own, never rows of product_notifications.)
ALTER TABLE product_notification_users DROP CONSTRAINT IF EXISTS product_notification_users_notification_id_fkey;
-- The silo's own scan and report templates, and the report sections that its reports may not hold.
CREATE TABLE IF NOT EXISTS scan_templates (
    stmpl_id VARCHAR(256) PRIMARY KEY,
    stmpl_name VARCHAR(256) NOT NULL,
    stmpl_desc TEXT,
    stmpl_xml TEXT,
    stmpl_md5 VARCHAR(64),
    stmpl_ts TIMESTAMP
);
CREATE TABLE IF NOT EXISTS report_templates (
    rtmpl_id VARCHAR(256) PRIMARY KEY,
    rtmpl_name VARCHAR(256) NOT NULL,
    rtmpl_desc TEXT,
    rtmpl_xml TEXT,
    rtmpl_md5 VARCHAR(64),
    rtmpl_ts TIMESTAMP,
    deprecated BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS restricted_report_sections (
    rsec_name VARCHAR(256) PRIMARY KEY
);
-- The scan engines that the silo may use: the global ones (scope G) and its own (scope S), with what
-- each last reported of itself.
CREATE OR REPLACE VIEW all_scan_engines AS
    SELECT e.seng_id, e.seng_name, e.seng_addr, e.seng_port, e.seng_type, e.seng_cert, CAST('G' AS CHAR(1)) AS seng_scope_cd
        FROM global_scan_engines e
    UNION ALL SELECT e.seng_id, e.seng_name, e.seng_addr, e.seng_port, e.seng_type, e.seng_cert, CAST('S' AS CHAR(1))
        FROM scan_engines e;
-- The scheduled scans of each site (ScanConfigRepository, RawScheduleRepository): the scheduler's
-- name (the silo), the schedule and site, the scan's name, template, time zone and engine, the user
-- who scheduled it, and the last scan that it started.
CREATE TABLE IF NOT EXISTS scheduled_scan_details (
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
CREATE TABLE IF NOT EXISTS asset_versions (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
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
CREATE TABLE IF NOT EXISTS node_vulnerability_results (
    node_id BIGINT NOT NULL REFERENCES nodes (node_id) ON DELETE CASCADE,
    scan_id BIGINT,
    vulnerability_id VARCHAR(256) NOT NULL,
    check_id VARCHAR(256),
    status VARCHAR(32) NOT NULL,
    result_key TEXT,
    proof TEXT,
    port INTEGER,
    protocol VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS asset_vulnerability_results (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    scan_id BIGINT,
    vulnerability_id VARCHAR(256) NOT NULL,
    check_id VARCHAR(256),
    status VARCHAR(32) NOT NULL,
    result_key TEXT,
    proof TEXT,
    port INTEGER,
    protocol VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS node_synopsis (
    node_id BIGINT PRIMARY KEY REFERENCES nodes (node_id) ON DELETE CASCADE,
    critical_vulnerabilities INTEGER NOT NULL DEFAULT 0,
    severe_vulnerabilities INTEGER NOT NULL DEFAULT 0,
    moderate_vulnerabilities INTEGER NOT NULL DEFAULT 0,
    riskscore DOUBLE PRECISION NOT NULL DEFAULT 0
);
-- The asset manager's assets (UUIDs) of a scan's nodes, until the correlation at the end of the scan
-- (assetmanager.AssetCorrelator) bridges them to the nodes' devices in device_asset_bridge.
CREATE TABLE IF NOT EXISTS node_asset_bridge (
    node_id BIGINT NOT NULL REFERENCES nodes (node_id) ON DELETE CASCADE,
    scan_id BIGINT NOT NULL,
    asset_id UUID NOT NULL
);
CREATE TABLE IF NOT EXISTS device_asset_bridge (
    device_id BIGINT NOT NULL,
    asset_id UUID NOT NULL
);
-- The content's vulnerabilities by natural ID, with their severity (1-10) and, as their risk, their
-- CVSS score.
-- The risk score of each vulnerability under the silo's risk model (RiskRepository), by the content's vuln_id.
CREATE TABLE IF NOT EXISTS vuln_riskscores (
    vuln_id INTEGER PRIMARY KEY,
    riskscore REAL NOT NULL,
    modified TIMESTAMP NOT NULL DEFAULT now()
);
CREATE OR REPLACE VIEW vulnerabilities AS
    SELECT d.vuln_nexid AS vulnerability_id, d.vuln_id, d.severity, COALESCE(r.riskscore, d.cvss_score, 0) AS riskscore
    FROM vuln_defs d LEFT JOIN vuln_riskscores r ON r.vuln_id = d.vuln_id;
-- What scans found on each asset: its addresses and host names, its operating system, software,
-- services (each on a port and protocol, with the configuration values of its type), the user
-- accounts and groups on it or on one of its services (port NULL), its files, databases and web
-- applications with their pages.
CREATE TABLE IF NOT EXISTS asset_addresses (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    ip_address VARCHAR(64),
    mac_address VARCHAR(64),
    primary_address BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS asset_host_names (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    name VARCHAR(256) NOT NULL,
    source VARCHAR(64),
    PRIMARY KEY (asset_id, name)
);
CREATE TABLE IF NOT EXISTS operating_systems (
    os_id BIGSERIAL PRIMARY KEY,
    os_vendor VARCHAR(256),
    os_family VARCHAR(256),
    os_product VARCHAR(256),
    os_version VARCHAR(256),
    os_arch VARCHAR(64),
    os_type VARCHAR(64),
    os_cpe VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS asset_operating_systems (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    os_id BIGINT NOT NULL REFERENCES operating_systems (os_id) ON DELETE CASCADE,
    PRIMARY KEY (asset_id, os_id)
);
CREATE TABLE IF NOT EXISTS software (
    software_id BIGSERIAL PRIMARY KEY,
    vendor VARCHAR(256),
    family VARCHAR(256),
    product VARCHAR(256),
    version VARCHAR(256),
    type VARCHAR(64),
    cpe VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS asset_software (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    software_id BIGINT NOT NULL REFERENCES software (software_id) ON DELETE CASCADE,
    PRIMARY KEY (asset_id, software_id)
);
CREATE TABLE IF NOT EXISTS service_types (
    service_type_id SERIAL PRIMARY KEY,
    name VARCHAR(256) NOT NULL UNIQUE,
    riskweight REAL NOT NULL DEFAULT 1
);
ALTER TABLE service_types ADD COLUMN IF NOT EXISTS riskweight REAL NOT NULL DEFAULT 1;
CREATE TABLE IF NOT EXISTS services (
    service_id BIGSERIAL PRIMARY KEY,
    service_type_id INTEGER REFERENCES service_types (service_type_id),
    vendor VARCHAR(256),
    family VARCHAR(256),
    product VARCHAR(256),
    version VARCHAR(256),
    name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS asset_services (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    port INTEGER NOT NULL,
    protocol VARCHAR(16) NOT NULL,
    service_id BIGINT REFERENCES services (service_id),
    PRIMARY KEY (asset_id, port, protocol)
);
CREATE TABLE IF NOT EXISTS asset_service_configs (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    service_type_id INTEGER NOT NULL,
    port INTEGER NOT NULL,
    protocol VARCHAR(16) NOT NULL,
    name VARCHAR(256) NOT NULL,
    value TEXT
);
CREATE TABLE IF NOT EXISTS asset_users (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    port INTEGER,
    protocol VARCHAR(16),
    user_id INTEGER NOT NULL,
    name VARCHAR(256),
    full_name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS asset_user_groups (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    port INTEGER,
    protocol VARCHAR(16),
    group_id INTEGER NOT NULL,
    name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS asset_files (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    name TEXT NOT NULL,
    size BIGINT,
    directory BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS asset_databases (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    database_id INTEGER NOT NULL,
    name VARCHAR(256),
    description TEXT
);
CREATE TABLE IF NOT EXISTS web_applications (
    web_application_id BIGSERIAL PRIMARY KEY,
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    port INTEGER NOT NULL,
    protocol VARCHAR(16) NOT NULL,
    virtual_host VARCHAR(256),
    web_root TEXT
);
CREATE TABLE IF NOT EXISTS web_pages (
    web_application_id BIGINT NOT NULL REFERENCES web_applications (web_application_id) ON DELETE CASCADE,
    response_code SMALLINT,
    path TEXT NOT NULL,
    link_type VARCHAR(32)
);
-- Imports of assets (AssetImportRepository).
CREATE TABLE IF NOT EXISTS asset_imports (
    import_id BIGSERIAL PRIMARY KEY,
    import_date TIMESTAMP NOT NULL,
    user_id INTEGER
);
-- The approved exceptions applied to the assets' vulnerability results.
CREATE TABLE IF NOT EXISTS applied_vuln_exceptions (
    exception_id INTEGER NOT NULL REFERENCES vuln_exceptions (exception_id) ON DELETE CASCADE,
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    vulnerability_id VARCHAR(256) NOT NULL,
    PRIMARY KEY (exception_id, asset_id, vulnerability_id)
);
-- Each site's synopsis (its assets' risk and vulnerability counts), its organization, its
-- discovery connection (dynamic sites), its daily history and members.
CREATE TABLE IF NOT EXISTS site_synopsis (
    site_id INTEGER PRIMARY KEY REFERENCES sites (site_id) ON DELETE CASCADE,
    riskscore DOUBLE PRECISION NOT NULL DEFAULT 0,
    devices INTEGER NOT NULL DEFAULT 0,
    vcnt_crit INTEGER NOT NULL DEFAULT 0,
    vcnt_sev INTEGER NOT NULL DEFAULT 0,
    vcnt_mod INTEGER NOT NULL DEFAULT 0,
    riskscore_ts TIMESTAMP
);
-- The search terms of each site (SiteRepository.indexTerms): its name and description.
CREATE TABLE IF NOT EXISTS site_search_terms (
    site_id INTEGER PRIMARY KEY REFERENCES sites (site_id) ON DELETE CASCADE,
    terms TSVECTOR
);
CREATE TABLE IF NOT EXISTS site_organizations (
    site_id INTEGER PRIMARY KEY REFERENCES sites (site_id) ON DELETE CASCADE,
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
CREATE TABLE IF NOT EXISTS site_disc_cfgs (
    site_id INTEGER PRIMARY KEY REFERENCES sites (site_id) ON DELETE CASCADE,
    cfg_id INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS site_history (
    site_id INTEGER NOT NULL REFERENCES sites (site_id) ON DELETE CASCADE,
    date DATE NOT NULL,
    riskscore DOUBLE PRECISION,
    asset_count INTEGER,
    PRIMARY KEY (site_id, date)
);
CREATE TABLE IF NOT EXISTS site_membership (
    site_id INTEGER NOT NULL REFERENCES sites (site_id) ON DELETE CASCADE,
    date DATE NOT NULL,
    asset_id BIGINT NOT NULL,
    PRIMARY KEY (site_id, date, asset_id)
);
-- Alerts of the sites: type and the most that they send, their settings (recipients, sender ...)
-- and their conditions (key, operator, value); alert_disabled E (enabled) or D.
CREATE TABLE IF NOT EXISTS alerts (
    alert_id SERIAL PRIMARY KEY,
    alert_name VARCHAR(256) NOT NULL,
    alert_type VARCHAR(32) NOT NULL,
    alert_max INTEGER
);
CREATE TABLE IF NOT EXISTS site_alerts (
    site_id INTEGER NOT NULL REFERENCES sites (site_id) ON DELETE CASCADE,
    alert_id INTEGER NOT NULL REFERENCES alerts (alert_id) ON DELETE CASCADE,
    alert_disabled CHAR(1) NOT NULL,
    PRIMARY KEY (site_id, alert_id)
);
CREATE TABLE IF NOT EXISTS alert_settings (
    alert_id INTEGER NOT NULL REFERENCES alerts (alert_id) ON DELETE CASCADE,
    key VARCHAR(64) NOT NULL,
    value TEXT
);
CREATE TABLE IF NOT EXISTS alert_conditions (
    alert_id INTEGER NOT NULL REFERENCES alerts (alert_id) ON DELETE CASCADE,
    key VARCHAR(64) NOT NULL,
    alert_op VARCHAR(8) NOT NULL,
    value TEXT
);
-- The template and engine of each ad hoc scan, the results of the parts of a scan that ran on
-- several engines (or through a pool: remote_engine_id the engine that ran it), and the policies
-- that a scan checked.
CREATE TABLE IF NOT EXISTS adhoc_scan_details (
    scan_id BIGINT PRIMARY KEY REFERENCES scans (scan_id) ON DELETE CASCADE,
    stmpl_id VARCHAR(256),
    engine_id INTEGER
);
CREATE TABLE IF NOT EXISTS multi_engine_sub_scans (
    scan_id BIGINT NOT NULL REFERENCES scans (scan_id) ON DELETE CASCADE,
    seng_id INTEGER NOT NULL,
    remote_scan_id BIGINT NOT NULL,
    status CHAR(1) NOT NULL,
    reason TEXT,
    PRIMARY KEY (scan_id, seng_id, remote_scan_id)
);
CREATE TABLE IF NOT EXISTS pool_sub_scans (
    scan_id BIGINT NOT NULL REFERENCES scans (scan_id) ON DELETE CASCADE,
    pool_engine_id INTEGER NOT NULL,
    remote_engine_id INTEGER NOT NULL,
    remote_scan_id BIGINT NOT NULL,
    PRIMARY KEY (scan_id, pool_engine_id, remote_engine_id)
);
CREATE TABLE IF NOT EXISTS scan_policies (
    scan_id BIGINT NOT NULL REFERENCES scans (scan_id) ON DELETE CASCADE,
    policy_scope CHAR(1) NOT NULL,
    policy_name VARCHAR(256) NOT NULL,
    benchmark_name VARCHAR(256) NOT NULL,
    benchmark_version VARCHAR(64) NOT NULL
);
-- Remediation tickets (TicketRepository): each on an asset, with its synopsis (current state and
-- when it opened), its assignee, the vulnerabilities that it covers and its history of actions
-- (state: TicketState's letters, O opened ... C closed).
CREATE TABLE IF NOT EXISTS tickets (
    ticket_id BIGSERIAL PRIMARY KEY,
    ticket_name VARCHAR(256) NOT NULL,
    priority INTEGER NOT NULL,
    asset_id BIGINT REFERENCES assets (asset_id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS ticket_synopsis (
    ticket_id BIGINT PRIMARY KEY REFERENCES tickets (ticket_id) ON DELETE CASCADE,
    state CHAR(1) NOT NULL DEFAULT 'O',
    open_date TIMESTAMP NOT NULL DEFAULT now(),
    last_action_time TIMESTAMP
);
CREATE TABLE IF NOT EXISTS ticket_assignees (
    ticket_id BIGINT PRIMARY KEY REFERENCES tickets (ticket_id) ON DELETE CASCADE,
    user_id INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS ticket_items (
    ticket_id BIGINT NOT NULL REFERENCES tickets (ticket_id) ON DELETE CASCADE,
    vuln_id INTEGER NOT NULL,
    key TEXT
);
CREATE TABLE IF NOT EXISTS ticket_actions (
    ticket_id BIGINT NOT NULL REFERENCES tickets (ticket_id) ON DELETE CASCADE,
    state CHAR(1) NOT NULL,
    comment TEXT,
    user_login VARCHAR(256),
    action_time TIMESTAMP NOT NULL
);
-- The data warehouse that the silo exports to (WarehouseService), and each export.
CREATE TABLE IF NOT EXISTS warehouse_configs (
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
CREATE TABLE IF NOT EXISTS warehouse_export_events (
    config_id INTEGER NOT NULL REFERENCES warehouse_configs (config_id) ON DELETE CASCADE,
    event_time TIMESTAMP NOT NULL,
    status VARCHAR(32) NOT NULL,
    duration_ms BIGINT
);
-- Usage statistics by type and key (StatisticsRepository).
CREATE TABLE IF NOT EXISTS statistics (
    type VARCHAR(64) NOT NULL,
    key VARCHAR(256) NOT NULL,
    value TEXT,
    PRIMARY KEY (type, key)
);
-- The web applications that a site's scans log on to, with their credentials as protected text
-- (WebAppAuthInfoRepository; type htmlform or httpheaders).
CREATE TABLE IF NOT EXISTS web_app_configs (
    web_config_id SERIAL PRIMARY KEY,
    site_id INTEGER NOT NULL REFERENCES sites (site_id) ON DELETE CASCADE,
    name VARCHAR(256),
    type VARCHAR(32) NOT NULL,
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    soft403 TEXT,
    base_url TEXT,
    logon_url TEXT,
    blob TEXT
);
-- The assets that a site holds only because another site scanned them (SiteUnmergeRepository).
CREATE TABLE IF NOT EXISTS site_unmerge_assets (
    site_id INTEGER NOT NULL,
    asset_id BIGINT NOT NULL,
    PRIMARY KEY (site_id, asset_id)
);
-- The tables of the Quartz scheduler's JDBC job store (QuartzConfigurationParser: JobStoreCMT, PostgreSQLDelegate,
-- table prefix qrtz_), as the Quartz 2.3 library defines them for PostgreSQL; each silo's scheduler
-- keeps its jobs and triggers in the silo's schema.
CREATE TABLE IF NOT EXISTS qrtz_job_details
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
CREATE TABLE IF NOT EXISTS qrtz_triggers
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
  REFERENCES qrtz_job_details (SCHED_NAME, JOB_NAME, JOB_GROUP)
);
CREATE TABLE IF NOT EXISTS qrtz_simple_triggers
(
  SCHED_NAME      VARCHAR(120) NOT NULL,
  TRIGGER_NAME    VARCHAR(200) NOT NULL,
  TRIGGER_GROUP   VARCHAR(200) NOT NULL,
  REPEAT_COUNT    BIGINT       NOT NULL,
  REPEAT_INTERVAL BIGINT       NOT NULL,
  TIMES_TRIGGERED BIGINT       NOT NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
  REFERENCES qrtz_triggers (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);
CREATE TABLE IF NOT EXISTS qrtz_cron_triggers
(
  SCHED_NAME      VARCHAR(120) NOT NULL,
  TRIGGER_NAME    VARCHAR(200) NOT NULL,
  TRIGGER_GROUP   VARCHAR(200) NOT NULL,
  CRON_EXPRESSION VARCHAR(120) NOT NULL,
  TIME_ZONE_ID    VARCHAR(80),
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
  REFERENCES qrtz_triggers (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);
CREATE TABLE IF NOT EXISTS qrtz_simprop_triggers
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
  REFERENCES qrtz_triggers (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);
CREATE TABLE IF NOT EXISTS qrtz_blob_triggers
(
  SCHED_NAME    VARCHAR(120) NOT NULL,
  TRIGGER_NAME  VARCHAR(200) NOT NULL,
  TRIGGER_GROUP VARCHAR(200) NOT NULL,
  BLOB_DATA     BYTEA        NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP),
  FOREIGN KEY (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
  REFERENCES qrtz_triggers (SCHED_NAME, TRIGGER_NAME, TRIGGER_GROUP)
);
CREATE TABLE IF NOT EXISTS qrtz_calendars
(
  SCHED_NAME    VARCHAR(120) NOT NULL,
  CALENDAR_NAME VARCHAR(200) NOT NULL,
  CALENDAR      BYTEA        NOT NULL,
  PRIMARY KEY (SCHED_NAME, CALENDAR_NAME)
);
CREATE TABLE IF NOT EXISTS qrtz_paused_trigger_grps
(
  SCHED_NAME    VARCHAR(120) NOT NULL,
  TRIGGER_GROUP VARCHAR(200) NOT NULL,
  PRIMARY KEY (SCHED_NAME, TRIGGER_GROUP)
);
CREATE TABLE IF NOT EXISTS qrtz_fired_triggers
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
CREATE TABLE IF NOT EXISTS qrtz_scheduler_state
(
  SCHED_NAME        VARCHAR(120) NOT NULL,
  INSTANCE_NAME     VARCHAR(200) NOT NULL,
  LAST_CHECKIN_TIME BIGINT       NOT NULL,
  CHECKIN_INTERVAL  BIGINT       NOT NULL,
  PRIMARY KEY (SCHED_NAME, INSTANCE_NAME)
);
CREATE TABLE IF NOT EXISTS qrtz_locks
(
  SCHED_NAME VARCHAR(120) NOT NULL,
  LOCK_NAME  VARCHAR(40)  NOT NULL,
  PRIMARY KEY (SCHED_NAME, LOCK_NAME)
);
-- Discovery connections (DiscoveryConfigRepository): where and how the console discovers assets
-- (vSphere, AWS, ActiveSync ...), through which engine, with credentials as protected text; and the
-- saved search criteria of each connection's discovered assets (SearchCriteriaDiscoveryRepository).
CREATE TABLE IF NOT EXISTS discovery_configs (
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
CREATE TABLE IF NOT EXISTS discovery_queries (
    id SERIAL PRIMARY KEY,
    name VARCHAR(256) NOT NULL,
    config_id INTEGER NOT NULL REFERENCES discovery_configs (cfg_id) ON DELETE CASCADE,
    search_criteria_id INTEGER REFERENCES search_criteria (search_criteria_id)
);
-- Scan credentials (ScanCredentialRepository): the account as protected text, scope S (one site), E
-- or D (shared by every site, enabled or disabled unless a site says otherwise), the services that
-- they apply to, and which sites use them.
CREATE TABLE IF NOT EXISTS credentials (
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
CREATE TABLE IF NOT EXISTS credential_services (
    creds_id INTEGER NOT NULL REFERENCES credentials (creds_id) ON DELETE CASCADE,
    service_category VARCHAR(64) NOT NULL,
    properties TEXT
);
CREATE TABLE IF NOT EXISTS site_credentials (
    creds_id INTEGER NOT NULL REFERENCES credentials (creds_id) ON DELETE CASCADE,
    site_id INTEGER NOT NULL REFERENCES sites (site_id) ON DELETE CASCADE,
    enabled BOOLEAN NOT NULL,
    PRIMARY KEY (creds_id, site_id)
);
-- The vulnerabilities that a validation (an exploit run against the asset) confirmed.
CREATE TABLE IF NOT EXISTS vulnerability_validations (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    vulnerability_id VARCHAR(256) NOT NULL,
    source VARCHAR(64),
    validated TIMESTAMP NOT NULL DEFAULT now()
);
-- The results of the policies' checks on the assets (status: the byte of PolicyCheckResultStatus),
-- each rule's result on each asset (PASS, FAIL or NOT_APPLICABLE; has_override where an override
-- changed it), each policy's on each asset, and the overrides (a rule's on one asset or on all,
-- override_scope A or D; or one check result's, I: result_id; new_status the result type,
-- new_check_status and old_status the bytes of PolicyCheckResultType; state U, A, R, D or E).
CREATE TABLE IF NOT EXISTS policy_check_results (
    check_result_id BIGSERIAL PRIMARY KEY,
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    rule_id BIGINT NOT NULL,
    scan_id BIGINT,
    check_id VARCHAR(256),
    status SMALLINT NOT NULL,
    proof TEXT
);
CREATE TABLE IF NOT EXISTS asset_policy_rule_synopsis (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    rule_id BIGINT NOT NULL,
    policy_id BIGINT NOT NULL,
    status VARCHAR(16),
    has_override BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (asset_id, rule_id)
);
CREATE TABLE IF NOT EXISTS asset_policy_synopsis (
    asset_id BIGINT NOT NULL REFERENCES assets (asset_id) ON DELETE CASCADE,
    policy_id BIGINT NOT NULL,
    status VARCHAR(16),
    rules_passed INTEGER NOT NULL DEFAULT 0,
    rules_failed INTEGER NOT NULL DEFAULT 0,
    rules_not_applicable INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (asset_id, policy_id)
);
CREATE TABLE IF NOT EXISTS policy_result_overrides (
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
CREATE TABLE IF NOT EXISTS node_policy_synopsis (
    node_id BIGINT NOT NULL REFERENCES nodes (node_id) ON DELETE CASCADE,
    policy_id BIGINT NOT NULL,
    passed_rules_count INTEGER NOT NULL DEFAULT 0,
    failed_rules_count INTEGER NOT NULL DEFAULT 0,
    na_rules_count INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (node_id, policy_id)
);
-- How many assets pass, fail and are not applicable for each rule, and each policy.
CREATE OR REPLACE VIEW policy_rule_assessments AS
    SELECT r.item_id AS rule_id, COUNT(*) FILTER (WHERE y.status = 'PASS') AS assets_passed,
        COUNT(*) FILTER (WHERE y.status = 'FAIL') AS assets_failed, COUNT(*) FILTER (WHERE y.status = 'NOT_APPLICABLE') AS assets_not_applicable
    FROM policy_items r LEFT JOIN asset_policy_rule_synopsis y ON y.rule_id = r.item_id
    WHERE r.item_type = 'RULE' GROUP BY r.item_id;
CREATE OR REPLACE VIEW policy_assessments AS
    SELECT p.policy_id, COUNT(y.asset_id) FILTER (WHERE y.status = 'PASS') AS assets_passed,
        COUNT(y.asset_id) FILTER (WHERE y.status = 'FAIL') AS assets_failed,
        COUNT(y.asset_id) FILTER (WHERE y.status = 'NOT_APPLICABLE') AS assets_not_applicable,
        (SELECT COUNT(*) FROM policy_rule_assessments a JOIN policy_items i ON i.item_id = a.rule_id
            WHERE i.policy_id = p.policy_id AND a.assets_failed = 0 AND a.assets_passed > 0) AS rules_passed,
        (SELECT COUNT(*) FROM policy_rule_assessments a JOIN policy_items i ON i.item_id = a.rule_id
            WHERE i.policy_id = p.policy_id AND a.assets_failed > 0) AS rules_failed,
        (SELECT COUNT(*) FROM policy_rule_assessments a JOIN policy_items i ON i.item_id = a.rule_id
            WHERE i.policy_id = p.policy_id AND a.assets_failed = 0 AND a.assets_passed = 0 AND a.assets_not_applicable > 0) AS rules_not_applicable
    FROM policies p LEFT JOIN asset_policy_synopsis y ON y.policy_id = p.policy_id
    GROUP BY p.policy_id;
-- Each rule's result on each node (the asset in one scan), from its checks: FAIL when one fails or
-- errs, PASS when one passes or was fixed, else NOT_APPLICABLE.
CREATE OR REPLACE VIEW node_policy_rule_results AS
    SELECT n.node_id, n.asset_id, n.scan_id, r.rule_id, i.policy_id,
        CASE WHEN bool_or(r.status IN (2, 3, 6)) THEN 'FAIL' WHEN bool_or(r.status IN (1, 7)) THEN 'PASS' ELSE 'NOT_APPLICABLE' END AS result
    FROM policy_check_results r JOIN nodes n ON n.asset_id = r.asset_id AND n.scan_id = r.scan_id
        JOIN policy_items i ON i.item_id = r.rule_id
    GROUP BY n.node_id, n.asset_id, n.scan_id, r.rule_id, i.policy_id;
-- The ARF result archives of the policies that a scan checked on a node (ARFRepository).
CREATE TABLE IF NOT EXISTS arf_files (
    id BIGSERIAL PRIMARY KEY,
    node_id BIGINT NOT NULL,
    scan_id BIGINT NOT NULL,
    policy_id VARCHAR(1024) NOT NULL,
    file_path TEXT NOT NULL
);
-- What each scan scanned, as it started (ScanEventDatabaseHandler): its address ranges and host names
-- (incl_target 1 included, 0 excluded) and its asset groups; the engines of a pool that ran part of
-- it; and whether the policies that scans checked loaded.
CREATE TABLE IF NOT EXISTS scan_targets (
    scan_id BIGINT NOT NULL REFERENCES scans (scan_id) ON DELETE CASCADE,
    incl_target SMALLINT NOT NULL,
    ip_start VARCHAR(64),
    ip_end VARCHAR(64),
    host_name VARCHAR(256)
);
CREATE TABLE IF NOT EXISTS scan_asset_group_targets (
    scan_id BIGINT NOT NULL REFERENCES scans (scan_id) ON DELETE CASCADE,
    group_id INTEGER NOT NULL,
    included BOOLEAN NOT NULL
);
CREATE TABLE IF NOT EXISTS scan_pool_scans (
    scan_id BIGINT NOT NULL REFERENCES scans (scan_id) ON DELETE CASCADE,
    seng_id INTEGER NOT NULL,
    resumed BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (scan_id, seng_id)
);
CREATE TABLE IF NOT EXISTS policy_load_status (
    scope CHAR(1) NOT NULL,
    benchmark_name VARCHAR(256) NOT NULL,
    benchmark_version VARCHAR(64) NOT NULL,
    policy_name VARCHAR(256) NOT NULL,
    policy_valid BOOLEAN NOT NULL,
    PRIMARY KEY (scope, benchmark_name, benchmark_version, policy_name)
);
-- Each asset as the asset listings read it (AssetRepository of package nexpose.assets): its names,
-- operating system, risk and vulnerability counts, and the scan of its primary node.
CREATE OR REPLACE VIEW device_synopsis AS
    SELECT a.asset_id AS dev_id, a.asset_id, (SELECT MIN(os_id) FROM asset_operating_systems o WHERE o.asset_id = a.asset_id) AS os_id,
        COALESCE(y.riskscore, 0) AS riskscore, COALESCE(y.raw_riskscore, 0) AS raw_riskscore, COALESCE(y.exploit_count, 0) AS expl_cnt,
        COALESCE(y.malware_count, 0) AS mal_cnt,
        COALESCE(y.critical_vulnerabilities + y.severe_vulnerabilities + y.moderate_vulnerabilities, 0) AS vuln_count,
        COALESCE(y.moderate_vulnerabilities, 0) AS vcnt_mod, COALESCE(y.severe_vulnerabilities, 0) AS vcnt_sev,
        COALESCE(y.critical_vulnerabilities, 0) AS vcnt_crit, a.os AS product, n.scan_id, a.os AS os_desc, a.ip_address AS dev_ip,
        COALESCE(a.host_name, a.ip_address) AS display_primary_name, a.host_name AS dev_name, a.mac_address AS addr_mac,
        COALESCE(n.end_time, a.last_scan_date) AS scan_end_time,
        (SELECT string_agg(DISTINCT u.source, ',') FROM asset_unique_ids u WHERE u.asset_id = a.asset_id) AS sources,
        COALESCE(a.primary_node_id, (SELECT MAX(l.node_id) FROM nodes l WHERE l.asset_id = a.asset_id)) AS node_id,
        COALESCE(y.assessed_for_policies, FALSE) AS assessment_status,
        (SELECT MAX(t.riskfactor) FROM site_assets sa JOIN sites t ON t.site_id = sa.site_id WHERE sa.asset_id = a.asset_id) AS riskfactor
    FROM assets a LEFT JOIN asset_synopsis y ON y.asset_id = a.asset_id LEFT JOIN nodes n ON n.node_id = a.primary_node_id;

-- Risk score recalculations (status: a RiskScoreRecalculationStatus code) and the changes of the risk strategy.
CREATE TABLE IF NOT EXISTS risk_recalculation_history (
    calculation_id SERIAL PRIMARY KEY,
    risk_model_id VARCHAR(256),
    risk_model_name VARCHAR(256),
    start_date TIMESTAMP NOT NULL,
    end_date TIMESTAMP,
    status CHAR(1) NOT NULL
);
CREATE TABLE IF NOT EXISTS risk_strategy_audit (
    audit_id SERIAL PRIMARY KEY,
    modified_by VARCHAR(256) NOT NULL,
    risk_model_id VARCHAR(256),
    risk_model_name VARCHAR(256),
    modified_date TIMESTAMP NOT NULL,
    duration VARCHAR(64)
);

-- What discovery connections found (the legacy DiscoveryAssetRepository): each discovered asset, its node now and the
-- nodes it has had, its attributes, and the parent / child relations between unique IDs (parent NULL: none).
CREATE TABLE IF NOT EXISTS discovered_assets (
    discovered_asset_id BIGSERIAL PRIMARY KEY,
    node_id BIGINT REFERENCES nodes (node_id) ON DELETE SET NULL,
    unique_id VARCHAR(256),
    type VARCHAR(64),
    discovered TIMESTAMP,
    modified TIMESTAMP
);
CREATE TABLE IF NOT EXISTS discovered_asset_nodes (
    discovered_asset_id BIGINT NOT NULL REFERENCES discovered_assets (discovered_asset_id) ON DELETE CASCADE,
    node_id BIGINT NOT NULL,
    PRIMARY KEY (discovered_asset_id, node_id)
);
CREATE TABLE IF NOT EXISTS discovered_asset_attributes (
    discovered_asset_id BIGINT NOT NULL REFERENCES discovered_assets (discovered_asset_id) ON DELETE CASCADE,
    name VARCHAR(256) NOT NULL,
    value TEXT
);
CREATE TABLE IF NOT EXISTS discovered_asset_relations (
    child_unique_id VARCHAR(256) NOT NULL,
    parent_unique_id VARCHAR(256)
);
-- The changes of the discovered assets' attributes (each update of a value that differs), the events
-- of the discovery pages (DiscoveryAssetRepository).
CREATE TABLE IF NOT EXISTS discovered_asset_events (
    event_id BIGSERIAL PRIMARY KEY,
    discovered_asset_id BIGINT NOT NULL REFERENCES discovered_assets (discovered_asset_id) ON DELETE CASCADE,
    event_time TIMESTAMP NOT NULL DEFAULT now(),
    name VARCHAR(256) NOT NULL,
    value TEXT
);
-- Each discovered asset with itself (depth 0) and each of its ancestors (depth 1 its parent ...), by
-- unique ID: the assets of a discovery connection are those under its unique ID (its config ID).
CREATE OR REPLACE VIEW discovered_asset_ancestors AS
    WITH RECURSIVE up (discovered_asset_id, ancestor_unique_id, depth) AS (
        SELECT discovered_asset_id, unique_id, 0 FROM discovered_assets
        UNION ALL
        SELECT u.discovered_asset_id, r.parent_unique_id, u.depth + 1 FROM up u
            JOIN discovered_asset_relations r ON r.child_unique_id = u.ancestor_unique_id AND r.parent_unique_id IS NOT NULL
        WHERE u.depth < 32)
    SELECT DISTINCT discovered_asset_id, ancestor_unique_id, depth FROM up;
-- The attributes of each discovered asset (asset_id) with its type (entity_type), as the discovery
-- pages' attribute columns read them.
CREATE OR REPLACE VIEW dynamic_asset_attributes AS
    SELECT t.discovered_asset_id AS asset_id, d.type AS entity_type, t.name, t.value
    FROM discovered_asset_attributes t JOIN discovered_assets d ON d.discovered_asset_id = t.discovered_asset_id;

-- The scan data under the names that the report data stores (report.ReportDataStoreManager) and the
-- data store export read: an asset is a device (dev_id), a node's address, names, endpoints (ep_id:
-- node, port and protocol) and test results, a result's status as its code (ve, vv, vp, nv, er, ds).
CREATE OR REPLACE VIEW site_devices AS SELECT site_id, asset_id AS dev_id FROM site_assets;
CREATE OR REPLACE VIEW dgroup_synopsis AS SELECT group_id, devices, risk_score AS riskscore, critical_vulns AS vcnt_crit,
    severe_vulns AS vcnt_sev, moderate_vulns AS vcnt_mod FROM asset_group_synopsis;
CREATE OR REPLACE VIEW tag AS SELECT tag_id, tag_name, tag_type, tag_source, tag_created FROM tags;
CREATE OR REPLACE VIEW cp_policies AS SELECT policy_id AS policy_uid, policy_id, scope AS policy_scope, benchmark_name, benchmark_version,
    policy_name FROM policies;
CREATE OR REPLACE VIEW site_scancfgs AS SELECT site_id, cfg_id FROM site_scan_cfgs
    UNION SELECT site_id, cfg_id FROM scans WHERE site_id IS NOT NULL AND cfg_id IS NOT NULL;
CREATE OR REPLACE VIEW site_ip_ranges AS SELECT site_id, CAST(ip_start AS INET) AS from_ip,
    CAST(COALESCE(ip_end, ip_start) AS INET) AS to_ip FROM site_targets WHERE incl_target = 1 AND ip_start IS NOT NULL;
CREATE OR REPLACE VIEW site_organization AS SELECT * FROM site_organizations;
CREATE OR REPLACE VIEW device_nodes AS SELECT asset_id AS dev_id, node_id FROM nodes WHERE asset_id IS NOT NULL;
CREATE OR REPLACE VIEW node_addr_ip AS SELECT node_id, CAST(ip_address AS INET) AS addr_ip FROM node_addresses
    WHERE ip_address IS NOT NULL;
CREATE OR REPLACE VIEW node_addr_mac AS SELECT node_id, mac_address AS addr_mac FROM node_addresses WHERE mac_address IS NOT NULL;
CREATE OR REPLACE VIEW node_name AS SELECT node_id, name FROM node_host_names;
CREATE OR REPLACE VIEW node_ep AS
    SELECT n.node_id * 262144 + s.port * 4 + CASE WHEN lower(s.protocol) = 'udp' THEN 1 ELSE 0 END AS ep_id, n.node_id,
        CAST(CASE WHEN lower(s.protocol) = 'udp' THEN 17 ELSE 6 END AS SMALLINT) AS ep_proto, s.port AS ep_port,
        v.service_type_id AS svc_id
    FROM nodes n JOIN asset_services s ON s.asset_id = n.asset_id LEFT JOIN services v ON v.service_id = s.service_id;
CREATE OR REPLACE VIEW legacy_test_results AS
    SELECT r.node_id, d.vuln_id, CASE r.status WHEN 'VULNERABLE_EXPL' THEN 've' WHEN 'VULNERABLE_VERS' THEN 'vv'
            WHEN 'VULNERABLE_POTENTIAL' THEN 'vp' WHEN 'NOT_VULNERABLE' THEN 'nv' WHEN 'UNEXPECTED_ERR' THEN 'er' ELSE 'ds' END AS status,
        r.result_key AS vkey, r.proof, CAST(NULL AS BIGINT) AS proof_id, r.port,
        CASE WHEN lower(r.protocol) = 'udp' THEN 1 ELSE 0 END AS proto
    FROM node_vulnerability_results r JOIN vuln_defs d ON d.vuln_nexid = r.vulnerability_id;
CREATE OR REPLACE VIEW node_tests AS SELECT node_id, vuln_id, status, vkey, proof, proof_id FROM legacy_test_results WHERE port IS NULL;
CREATE OR REPLACE VIEW ep_tests AS SELECT node_id * 262144 + port * 4 + proto AS ep_id, vuln_id, status, vkey, proof, proof_id
    FROM legacy_test_results WHERE port IS NOT NULL;
CREATE OR REPLACE VIEW proofs AS SELECT CAST(NULL AS BIGINT) AS proof_id, CAST(NULL AS TEXT) AS proof WHERE FALSE;
CREATE OR REPLACE VIEW os_types AS SELECT os_id, os_vendor AS vend_id, os_family AS fam_id, CAST(NULL AS INTEGER) AS dtype_id,
    os_product AS product, CAST(NULL AS INTEGER) AS arch_id, os_version AS version FROM operating_systems;
CREATE OR REPLACE VIEW prod_vendors AS SELECT os_vendor AS vend_id, os_vendor AS name FROM operating_systems
    UNION SELECT vendor, vendor FROM software UNION SELECT vendor, vendor FROM services;
CREATE OR REPLACE VIEW prod_families AS SELECT os_family AS fam_id, os_family AS name FROM operating_systems
    UNION SELECT family, family FROM software UNION SELECT family, family FROM services;
CREATE OR REPLACE VIEW sw_types AS SELECT software_id AS sw_id, vendor AS vend_id, family AS fam_id, type AS swclass_id, product, version
    FROM software;
CREATE OR REPLACE VIEW sw_classes AS SELECT DISTINCT type AS swclass_id, type AS description FROM software;
CREATE OR REPLACE VIEW node_sw AS SELECT n.node_id, s.software_id AS sw_id, CAST(1 AS REAL) AS certainty
    FROM nodes n JOIN asset_software s ON s.asset_id = n.asset_id;
CREATE OR REPLACE VIEW service_fp AS SELECT service_id AS svcfp_id, vendor AS vend_id, family AS fam_id, product, version FROM services;
CREATE OR REPLACE VIEW ep_fp AS SELECT e.ep_id, s.service_id AS svcfp_id, CAST(1 AS REAL) AS certainty
    FROM node_ep e JOIN nodes n ON n.node_id = e.node_id JOIN asset_services s ON s.asset_id = n.asset_id AND s.port = e.ep_port
        AND (CASE WHEN lower(s.protocol) = 'udp' THEN 17 ELSE 6 END) = e.ep_proto WHERE s.service_id IS NOT NULL;
CREATE OR REPLACE VIEW ep_cfg AS SELECT node_id * 262144 + port * 4 + CASE WHEN lower(protocol) = 'udp' THEN 1 ELSE 0 END AS ep_id,
    name AS cfg_name, value AS cfg_value FROM node_service_configs;
CREATE OR REPLACE VIEW ep_db AS SELECT CAST(NULL AS BIGINT) AS ep_id, CAST(NULL AS TEXT) AS name, CAST(NULL AS TEXT) AS db_desc WHERE FALSE;
CREATE OR REPLACE VIEW node_db AS SELECT n.node_id, d.database_id AS db_id, d.name, d.description AS db_desc
    FROM nodes n JOIN asset_databases d ON d.asset_id = n.asset_id;
CREATE OR REPLACE VIEW node_file AS SELECT CAST(row_number() OVER (ORDER BY n.node_id, f.name) AS BIGINT) AS file_id, n.node_id,
    f.name AS fname, CASE WHEN f.directory THEN 'd' ELSE 'f' END AS ftype, f.size AS fsize, CAST(NULL AS TEXT) AS fattrs
    FROM nodes n JOIN asset_files f ON f.asset_id = n.asset_id;
CREATE OR REPLACE VIEW node_user AS SELECT u.user_id, n.node_id, u.user_id AS node_uid, u.name, u.full_name AS fullname
    FROM nodes n JOIN asset_users u ON u.asset_id = n.asset_id;
CREATE OR REPLACE VIEW node_group AS SELECT g.group_id, n.node_id, g.group_id AS node_gid, g.name
    FROM nodes n JOIN asset_user_groups g ON g.asset_id = n.asset_id;
CREATE OR REPLACE VIEW node_user_attr AS SELECT CAST(NULL AS INTEGER) AS user_id, CAST(NULL AS TEXT) AS attr_name,
    CAST(NULL AS TEXT) AS attr_value WHERE FALSE;
CREATE OR REPLACE VIEW node_group_attr AS SELECT CAST(NULL AS INTEGER) AS group_id, CAST(NULL AS TEXT) AS attr_name,
    CAST(NULL AS TEXT) AS attr_value WHERE FALSE;
CREATE OR REPLACE VIEW node_file_attr AS SELECT CAST(NULL AS BIGINT) AS file_id, CAST(NULL AS TEXT) AS attr_name,
    CAST(NULL AS TEXT) AS attr_value WHERE FALSE;
CREATE OR REPLACE VIEW ep_webs AS SELECT CAST(NULL AS BIGINT) AS ep_id, CAST(NULL AS BIGINT) AS web_id WHERE FALSE;
CREATE OR REPLACE VIEW policy AS SELECT CAST(NULL AS INTEGER) AS pol_id, CAST(NULL AS TEXT) AS pol_name WHERE FALSE;
CREATE OR REPLACE VIEW policy_element AS SELECT CAST(NULL AS INTEGER) AS pe_id, CAST(NULL AS TEXT) AS pe_key,
    CAST(NULL AS INTEGER) AS pol_id WHERE FALSE;
CREATE OR REPLACE VIEW node_pol_eval AS SELECT CAST(NULL AS BIGINT) AS node_id, CAST(NULL AS INTEGER) AS pe_id,
    CAST(NULL AS TEXT) AS status, CAST(NULL AS TEXT) AS proof WHERE FALSE;
CREATE OR REPLACE VIEW node_os AS SELECT n.node_id, o.os_id, CAST(1 AS REAL) AS certainty
    FROM nodes n JOIN asset_operating_systems o ON o.asset_id = n.asset_id;
CREATE OR REPLACE VIEW device_types AS SELECT CAST(NULL AS INTEGER) AS dtype_id, CAST(NULL AS TEXT) AS description,
    CAST(1 AS REAL) AS riskfactor WHERE FALSE;
CREATE OR REPLACE VIEW sys_arch AS SELECT CAST(NULL AS INTEGER) AS arch_id, CAST(NULL AS TEXT) AS description WHERE FALSE;
ALTER TABLE service_types ADD COLUMN IF NOT EXISTS svc_id INTEGER GENERATED ALWAYS AS (service_type_id) STORED;
ALTER TABLE service_types ADD COLUMN IF NOT EXISTS svc_name VARCHAR(256) GENERATED ALWAYS AS (name) STORED;
ALTER TABLE node_synopsis ADD COLUMN IF NOT EXISTS vcnt_crit INTEGER GENERATED ALWAYS AS (critical_vulnerabilities) STORED;
ALTER TABLE node_synopsis ADD COLUMN IF NOT EXISTS vcnt_sev INTEGER GENERATED ALWAYS AS (severe_vulnerabilities) STORED;
ALTER TABLE node_synopsis ADD COLUMN IF NOT EXISTS vcnt_mod INTEGER GENERATED ALWAYS AS (moderate_vulnerabilities) STORED;
ALTER TABLE node_synopsis ADD COLUMN IF NOT EXISTS os_id BIGINT;
CREATE OR REPLACE VIEW asset_risk_history AS SELECT asset_id, date AS history_date, riskscore AS risk_score FROM asset_history;
ALTER TABLE web_pages ADD COLUMN IF NOT EXISTS web_id BIGINT GENERATED ALWAYS AS (web_application_id) STORED;
ALTER TABLE web_pages ADD COLUMN IF NOT EXISTS disc_link_type VARCHAR(32) GENERATED ALWAYS AS (link_type) STORED;
ALTER TABLE web_pages ADD COLUMN IF NOT EXISTS resp_code SMALLINT GENERATED ALWAYS AS (response_code) STORED;

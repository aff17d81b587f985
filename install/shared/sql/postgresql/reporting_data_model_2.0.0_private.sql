-- The private part of the reporting data model 2.0.0 (report.custom.ReportingDataModelBuilder), run
-- in the report's own schema ahead of the silo's: the report's time zone and owner, its scope (the
-- sites, asset groups, tags, assets and scans that its configuration :report_id lists), the assets in
-- that scope, the vulnerability filters and the vulnerability and solution texts.
CREATE TABLE report_timezone AS SELECT current_setting('TIMEZONE') AS timezone;
CREATE TABLE report_owner AS SELECT 1 AS id, false AS manage_scan_engines;
CREATE TABLE report_scope_site AS SELECT CAST(item_value AS INTEGER) AS site_id FROM report_config_items
    WHERE rpt_id = :report_id AND item_type = 'site';
CREATE TABLE report_scope_asset_group AS SELECT CAST(item_value AS INTEGER) AS group_id FROM report_config_items
    WHERE rpt_id = :report_id AND item_type = 'group';
CREATE TABLE report_scope_tag AS SELECT CAST(item_value AS INTEGER) AS tag_id FROM report_config_items
    WHERE rpt_id = :report_id AND item_type = 'tag';
CREATE TABLE report_scope_asset AS SELECT CAST(item_value AS BIGINT) AS asset_id FROM report_config_items
    WHERE rpt_id = :report_id AND item_type = 'asset';
CREATE TABLE report_scope_scan AS SELECT CAST(item_value AS BIGINT) AS scan_id FROM report_config_items
    WHERE rpt_id = :report_id AND item_type = 'scan';
CREATE TABLE report_scope_policy AS SELECT CAST(NULL AS TEXT) AS policy_uid WHERE FALSE;
CREATE TABLE report_assets AS
    SELECT asset_id FROM site_assets WHERE site_id IN (SELECT site_id FROM report_scope_site)
    UNION SELECT asset_id FROM asset_group_assets WHERE group_id IN (SELECT group_id FROM report_scope_asset_group)
    UNION SELECT asset_id FROM asset_tags WHERE tag_id IN (SELECT tag_id FROM report_scope_tag)
    UNION SELECT asset_id FROM report_scope_asset
    UNION SELECT asset_id FROM nodes WHERE asset_id IS NOT NULL AND scan_id IN (SELECT scan_id FROM report_scope_scan);
CREATE VIEW applied_vulnerability_status_filters AS SELECT status::character(1) FROM (VALUES ('2'), ('3'), ('9')) AS filters(status);
CREATE VIEW applied_vulnerability_severity_filter AS SELECT 0::numeric(2) AS min_severity;
CREATE VIEW applied_vulnerability_tag_include_filters AS SELECT null::text AS tag WHERE FALSE;
CREATE VIEW applied_vulnerability_tag_exclude_filters AS SELECT null::text AS tag WHERE FALSE;
CREATE TABLE localized_vulnerability_text AS
    SELECT d.vuln_id, d.vuln_nexid, l.title, l.description, CAST(NULL AS TEXT) AS pci_special_notes, d.severity, d.pci_severity,
        d.dt_published, d.dt_added, d.dt_modified, d.cvss_score, d.pci_adjusted_cvss_score, d.cvss_i_score, d.cvss_e_score,
        d.cvss_av, d.cvss_ac, d.cvss_au, d.cvss_c, d.cvss_i, d.cvss_a
    FROM vuln_defs d LEFT JOIN localized_vuln_defs l ON l.vuln_id = d.vuln_id AND l.language_id = get_default_language_id();
CREATE TABLE localized_solution_text AS SELECT 0 AS solution_id, null::text AS solution_nexid, null::text AS fix, null::text AS summary,
    null::text AS additional_data, null::text AS estimate, null::text AS url, null::text AS solution_type, null::text AS checksum,
    null::text AS applies_to WHERE FALSE;

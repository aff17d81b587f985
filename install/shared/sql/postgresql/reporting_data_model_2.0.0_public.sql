-- The public part of the reporting data model 2.0.0: the views that a SQL query export reads (each
-- fact_ and dim_ view is granted to the report's user), over the assets in the report's scope.
CREATE VIEW dim_site AS SELECT site_id, site_name AS name, riskfactor AS importance, type FROM sites
    WHERE site_id IN (SELECT site_id FROM site_assets WHERE asset_id IN (SELECT asset_id FROM report_assets));
CREATE VIEW dim_site_asset AS SELECT site_id, asset_id FROM site_assets WHERE asset_id IN (SELECT asset_id FROM report_assets);
CREATE VIEW dim_asset_group AS SELECT group_id AS asset_group_id, group_name AS name, description, dynamic FROM asset_groups
    WHERE group_id IN (SELECT group_id FROM asset_group_assets WHERE asset_id IN (SELECT asset_id FROM report_assets));
CREATE VIEW dim_asset_group_asset AS SELECT group_id AS asset_group_id, asset_id FROM asset_group_assets
    WHERE asset_id IN (SELECT asset_id FROM report_assets);
CREATE VIEW dim_tag AS SELECT tag_id, tag_name AS name, tag_type AS type, tag_source AS source, tag_created AS created, tag_color AS color FROM tags
    WHERE tag_id IN (SELECT tag_id FROM asset_tags WHERE asset_id IN (SELECT asset_id FROM report_assets));
CREATE VIEW dim_tag_asset AS SELECT tag_id, asset_id, source AS association FROM asset_tags WHERE asset_id IN (SELECT asset_id FROM report_assets);
CREATE VIEW dim_asset AS SELECT a.asset_id, a.mac_address, a.ip_address, a.host_name, a.os AS operating_system, a.host_type,
        a.last_scan_date AS last_assessed_for_vulnerabilities
    FROM assets a WHERE a.asset_id IN (SELECT asset_id FROM report_assets);
CREATE VIEW dim_scan AS SELECT scan_id, site_id, scan_name, start_time AS started, end_time AS finished, status FROM scans
    WHERE scan_id IN (SELECT scan_id FROM nodes WHERE asset_id IN (SELECT asset_id FROM report_assets));
CREATE VIEW dim_vulnerability AS SELECT vuln_id AS vulnerability_id, vuln_nexid AS nexpose_id, title, description, severity AS severity_score,
        cvss_score, pci_severity AS pci_severity_score, dt_published AS date_published, dt_added AS date_added, dt_modified AS date_modified
    FROM localized_vulnerability_text;
CREATE VIEW fact_asset AS SELECT s.asset_id, s.critical_vulnerabilities, s.severe_vulnerabilities, s.moderate_vulnerabilities,
        s.critical_vulnerabilities + s.severe_vulnerabilities + s.moderate_vulnerabilities AS vulnerabilities, s.exploit_count AS exploits,
        s.malware_count AS malware_kits, s.riskscore
    FROM asset_synopsis s WHERE s.asset_id IN (SELECT asset_id FROM report_assets);
CREATE VIEW fact_asset_vulnerability_instance AS SELECT r.asset_id, d.vuln_id AS vulnerability_id, r.scan_id, r.status, r.proof, r.result_key AS key,
        r.port, r.protocol
    FROM asset_vulnerability_results r JOIN vuln_defs d ON d.vuln_nexid = r.vulnerability_id
    WHERE r.asset_id IN (SELECT asset_id FROM report_assets);
CREATE VIEW fact_asset_vulnerability_finding AS SELECT asset_id, vulnerability_id, COUNT(*) AS vulnerability_instances
    FROM fact_asset_vulnerability_instance GROUP BY asset_id, vulnerability_id;

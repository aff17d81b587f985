-- The scan data that the report data stores read, as temporary tables of the test's connection: site 1 holds
-- assets 10 and 11; scan 100 found asset 10 (node 1000), scan 101 found both again (nodes 1001, 1002).
CREATE TEMP TABLE sites (site_id INT, site_name TEXT, riskfactor REAL);
CREATE TEMP TABLE site_devices (site_id INT, dev_id BIGINT);
CREATE TEMP TABLE asset_group_assets (group_id INT, asset_id BIGINT);
CREATE TEMP TABLE tag_assets (tag_id INT, asset_id BIGINT);
CREATE TEMP TABLE site_scancfgs (site_id INT, cfg_id INT);
CREATE TEMP TABLE scan_configs (cfg_id INT, stmpl_id TEXT);
CREATE TEMP TABLE scans (scan_id BIGINT, cfg_id INT, start_time TIMESTAMP, end_time TIMESTAMP, status TEXT, reason TEXT);
CREATE TEMP TABLE nodes (node_id BIGINT, scan_id BIGINT, node_status CHAR(1));
CREATE TEMP TABLE device_nodes (dev_id BIGINT, node_id BIGINT);
CREATE TEMP TABLE device_synopsis (dev_id BIGINT, node_id BIGINT);
CREATE TEMP TABLE node_synopsis (node_id BIGINT, riskscore REAL);
CREATE TEMP TABLE node_addr_ip (node_id BIGINT, addr_ip INET);
CREATE TEMP TABLE node_name (node_id BIGINT, name TEXT);
CREATE TEMP TABLE service_types (svc_id INT, svc_name TEXT);
CREATE TEMP TABLE node_ep (ep_id BIGINT, node_id BIGINT, ep_proto SMALLINT, ep_port INT, svc_id INT);
CREATE TEMP TABLE proofs (proof_id BIGINT, proof TEXT);
CREATE TEMP TABLE vuln_defs (vuln_id INT, vuln_nexid TEXT, severity INT, pci_severity INT, dt_published TIMESTAMP, cvss_score REAL);
CREATE TEMP TABLE node_tests (node_id BIGINT, vuln_id INT, status TEXT, vkey TEXT, proof TEXT, proof_id BIGINT);
CREATE TEMP TABLE ep_tests (ep_id BIGINT, vuln_id INT, status TEXT, vkey TEXT, proof TEXT, proof_id BIGINT);
CREATE TEMP TABLE vuln_exploits (vuln_id INT, exploit_id INT);
CREATE TEMP TABLE vtag_defs (vtag_id INT, vtag_name TEXT);
CREATE TEMP TABLE vuln_tags (vuln_id INT, vtag_id INT);
INSERT INTO sites VALUES (1, 'Site One', 1);
INSERT INTO site_devices VALUES (1, 10), (1, 11);
INSERT INTO site_scancfgs VALUES (1, 5);
INSERT INTO scan_configs VALUES (5, 'full-audit');
INSERT INTO scans VALUES (100, 5, '2026-01-01', '2026-01-01 01:00', 'C', NULL), (101, 5, '2026-02-01', '2026-02-01 01:00', 'C', NULL);
INSERT INTO nodes VALUES (1000, 100, 'A'), (1001, 101, 'A'), (1002, 101, 'A');
INSERT INTO device_nodes VALUES (10, 1000), (10, 1001), (11, 1002);
INSERT INTO device_synopsis VALUES (10, 1001), (11, 1002);
INSERT INTO node_addr_ip VALUES (1000, '10.0.0.4'), (1001, '10.0.0.5'), (1002, '10.0.0.6');
INSERT INTO service_types VALUES (1, 'HTTP');
INSERT INTO node_ep VALUES (1, 1001, 6, 80, 1);
INSERT INTO vuln_defs VALUES (1, 'http-vuln', 9, 5, '2020-01-01', 9.3), (2, 'ssh-vuln', 5, 3, '2021-01-01', 5), (3, 'os-vuln', 2, 1, '2021-01-01', 2);
INSERT INTO node_tests VALUES (1000, 2, 'vv', NULL, NULL, NULL), (1001, 3, 'vv', NULL, 'os proof', NULL), (1002, 2, 'vp', NULL, NULL, NULL),
    (1002, 1, 'nv', NULL, NULL, NULL);
INSERT INTO ep_tests VALUES (1, 1, 've', NULL, 'banner', NULL);

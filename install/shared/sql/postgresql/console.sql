-- What the console's start needs beyond the schema scripts (NSC runs this at each start, after it has
-- run nxadmin-ddl.sql and nxadmin-init.sql in nxadmin, nxglobal-ddl.sql and nxglobal-init.sql in
-- nxglobal and nxsilo-ddl.sql in nxsilo_default, as the first-time configuration does): each
-- statement makes what is missing and leaves what is there.
-- Statements are split at semicolons; a comment takes a whole line.

-- The default silo, the one that every console has, with the default profile (nxadmin-ddl.sql).
INSERT INTO nxadmin.silos (silo_id, silo_name, silo_desc, siloprof_id) VALUES ('default', 'Default Silo', 'The default silo.', 'default')
    ON CONFLICT (silo_id) DO NOTHING;

-- New roles take the IDs after the built-in ones (nxadmin-init.sql).
SELECT setval('nxadmin.global_roles_role_id_seq', (SELECT MAX(role_id) FROM nxadmin.global_roles));

-- The default silo's risk model: the built-in one (shared/riskStrategies/builtin/real_risk.xml, RiskService).
INSERT INTO nxsilo_default.silo_settings (key, value) VALUES ('risk.model', 'real_risk') ON CONFLICT (key) DO NOTHING;

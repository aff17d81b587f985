-- The data of a new administration schema (SchemaProvider: nxadmin-init.sql): the built-in roles
-- (BuiltInRole), the global administrator with every privilege that a role is granted (those that the
-- role resources name; ASSET_VIEW and ASSET_DELETE are held through a site or an asset group), and the
-- other built-in roles with the privileges that their descriptions (builtin.*.description) name.
INSERT INTO global_roles (role_id, role_name, full_name, enabled, description, scope) VALUES
    (1, 'global-admin', 'Global Administrator', TRUE, 'Holds every privilege.', 'G'),
    (2, 'security-manager', 'Security Manager', TRUE, 'Security Manager', 'G'),
    (3, 'site-admin', 'Site Admin', TRUE, 'Site Admin', 'G'),
    (4, 'system-admin', 'System Admin', TRUE, 'System Admin', 'G'),
    (5, 'user', 'User', TRUE, 'User', 'G'),
    (6, 'custom', 'Custom', TRUE, 'Custom', 'G'),
    (7, 'ci-only', 'CI Only', TRUE, 'CI Only', 'G')
    ON CONFLICT (role_id) DO NOTHING;
INSERT INTO role_privileges (role_id, privilege)
    SELECT 1, p FROM unnest(ARRAY['GLOBAL_ALL_PRIVILEGE', 'GLOBAL_MANAGE_SITES', 'GLOBAL_MANAGE_SCAN_ENGINES',
        'GLOBAL_MANAGE_TAGS', 'GLOBAL_CONFIGURE_SETTINGS', 'GLOBAL_MANAGE_REPORT_TEMPLATES', 'GLOBAL_MANAGE_REPORTS',
        'GLOBAL_MANAGE_STATIC_GROUPS', 'GLOBAL_MANAGE_DYNAMIC_GROUPS', 'GLOBAL_MANAGE_POLICIES',
        'GLOBAL_MANAGE_SCAN_TEMPLATES', 'GLOBAL_ADD_USERS_TO_REPORT', 'GLOBAL_ADD_USERS_TO_GROUP',
        'GLOBAL_ADD_USERS_TO_SITE', 'GLOBAL_TICKET_ASSIGNEE', 'GLOBAL_CREATE_TICKETS', 'GLOBAL_CLOSE_TICKETS',
        'GLOBAL_RESTRICTED_REPORTS', 'GLOBAL_SUBMIT_VULN_EXCEPTIONS', 'GLOBAL_APPROVE_VULN_EXCEPTIONS',
        'GLOBAL_DELETE_VULN_EXCEPTIONS', 'SITE_VIEW', 'SITE_CONFIGURE_SETTINGS', 'SITE_CONFIGURE_TARGETS',
        'SITE_CONFIGURE_SCAN_ENGINE', 'SITE_CONFIGURE_SCAN_TEMPLATE', 'SITE_CONFIGURE_SCAN_ALERTS',
        'SITE_CONFIGURE_SCAN_CREDENTIALS', 'SITE_SCHEDULE_SCANS', 'SITE_SCAN', 'SITE_PURGE_ASSET_DATA', 'GROUP_VIEW',
        'GROUP_CONFIGURE']) AS p
    ON CONFLICT DO NOTHING;
INSERT INTO role_privileges (role_id, privilege) VALUES
    (2, 'SITE_VIEW'), (2, 'GROUP_VIEW'), (2, 'GLOBAL_MANAGE_REPORTS'), (2, 'GLOBAL_CREATE_TICKETS'),
    (2, 'GLOBAL_CLOSE_TICKETS'), (2, 'GLOBAL_TICKET_ASSIGNEE'),
    (3, 'SITE_VIEW'), (3, 'SITE_CONFIGURE_SETTINGS'), (3, 'SITE_CONFIGURE_TARGETS'), (3, 'SITE_SCHEDULE_SCANS'),
    (3, 'SITE_CONFIGURE_SCAN_CREDENTIALS'), (3, 'SITE_SCAN'),
    (4, 'GLOBAL_CONFIGURE_SETTINGS'), (4, 'GLOBAL_MANAGE_SCAN_ENGINES'), (4, 'GLOBAL_MANAGE_SCAN_TEMPLATES'),
    (5, 'SITE_VIEW'), (5, 'GROUP_VIEW')
    ON CONFLICT DO NOTHING;

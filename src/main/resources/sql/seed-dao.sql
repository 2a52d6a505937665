-- Seed data of the core DAOs' own tables. Runs after seed.sql.

-- Console windows and their help pages (MenuDAO.getHelpRecord matches MENU_NAME or MENU_LABEL).
INSERT INTO AM_MENUS (MENU_ID, MENU_NAME, MENU_LABEL, MENU_URL, HELP_PAGE, DISPLAY_SEQ) VALUES (1, 'ARCHIVE_DEFINITIONS', 'Archive Definitions', 'archiveDefinition', 'help/archive_definitions.html', 10);
INSERT INTO AM_MENUS (MENU_ID, MENU_NAME, MENU_LABEL, MENU_URL, HELP_PAGE, DISPLAY_SEQ) VALUES (2, 'RESTORE_DEFINITIONS', 'Restore Definitions', 'restore', 'help/restore_definitions.html', 20);
INSERT INTO AM_MENUS (MENU_ID, MENU_NAME, MENU_LABEL, MENU_URL, HELP_PAGE, DISPLAY_SEQ) VALUES (3, 'RETENTION_POLICIES', 'Retention Policies', 'archivePolicy', 'help/retention_policies.html', 30);
INSERT INTO AM_MENUS (MENU_ID, MENU_NAME, MENU_LABEL, MENU_URL, HELP_PAGE, DISPLAY_SEQ) VALUES (4, 'ASSOCIATE_POLICY', 'Associate Policy', 'associatePolicy', 'help/associate_policy.html', 40);
INSERT INTO AM_MENUS (MENU_ID, MENU_NAME, MENU_LABEL, MENU_URL, HELP_PAGE, DISPLAY_SEQ) VALUES (5, 'ASSOCIATE_ROLE', 'Associate Role', 'associateRole', 'help/associate_role.html', 50);
INSERT INTO AM_MENUS (MENU_ID, MENU_NAME, MENU_LABEL, MENU_URL, HELP_PAGE, DISPLAY_SEQ) VALUES (6, 'ROLES', 'Roles', 'roles', 'help/roles.html', 60);
INSERT INTO AM_MENUS (MENU_ID, MENU_NAME, MENU_LABEL, MENU_URL, HELP_PAGE, DISPLAY_SEQ) VALUES (7, 'SECURITY_GROUPS', 'Security Groups', 'securityGroup', 'help/security_groups.html', 70);
INSERT INTO AM_MENUS (MENU_ID, MENU_NAME, MENU_LABEL, MENU_URL, HELP_PAGE, DISPLAY_SEQ) VALUES (8, 'SCHEDULE_JOB', 'Schedule Job', 'scheduler', 'help/schedule_job.html', 80);

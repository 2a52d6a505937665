-- Stand-in for the Db2 z/OS catalog (SYSIBM.SYSTABLES, SYSIBM.SYSVIEWS, SYSIBM.SYSVIEWDEP) that
-- Data Access Script reads (DataAccessScriptForDb2LegacyDAOImpl): views over H2's INFORMATION_SCHEMA
-- (H2 2.2), with only the columns the program reads. Run it once, as an admin user, on the H2
-- database (DB2 mode) standing in for the Db2 source, before the job runs.
-- TYPE: T table, V view, G global temporary table, A alias (H2 synonym).
-- TEXT: the CREATE VIEW statement, from H2's normalized view query with its identifier quotes
-- removed (H2 keeps no original text).
-- SYSVIEWDEP: H2 keeps no view dependencies; a view depends on each table or view that its
-- definition names as "schema"."name".
CREATE SCHEMA IF NOT EXISTS SYSIBM;

CREATE OR REPLACE VIEW SYSIBM.SYSTABLES (CREATOR, NAME, TYPE, TABSCHEMA) AS
SELECT TABLE_SCHEMA, TABLE_NAME,
    CASE TABLE_TYPE WHEN 'VIEW' THEN 'V' WHEN 'GLOBAL TEMPORARY' THEN 'G' ELSE 'T' END, TABLE_SCHEMA
FROM INFORMATION_SCHEMA.TABLES
UNION ALL
SELECT SYNONYM_SCHEMA, SYNONYM_NAME, 'A', SYNONYM_SCHEMA FROM INFORMATION_SCHEMA.SYNONYMS;

CREATE OR REPLACE VIEW SYSIBM.SYSVIEWS (CREATOR, NAME, TEXT) AS
SELECT TABLE_SCHEMA, TABLE_NAME,
    'CREATE VIEW ' || TABLE_SCHEMA || '.' || TABLE_NAME || ' AS ' || REPLACE(VIEW_DEFINITION, '"', '')
FROM INFORMATION_SCHEMA.VIEWS;

CREATE OR REPLACE VIEW SYSIBM.SYSVIEWDEP (DNAME, DCREATOR, BNAME, BCREATOR) AS
SELECT V.TABLE_NAME, V.TABLE_SCHEMA, T.TABLE_NAME, T.TABLE_SCHEMA
FROM INFORMATION_SCHEMA.VIEWS V JOIN INFORMATION_SCHEMA.TABLES T
    ON LOCATE('"' || T.TABLE_SCHEMA || '"."' || T.TABLE_NAME || '"', V.VIEW_DEFINITION) > 0;

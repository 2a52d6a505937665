-- Stand-in for the Db2 for i (AS/400) catalog (QSYS2.SYSTABLES, QSYS2.SYSVIEWS, QSYS2.SYSVIEWDEP)
-- that Data Access Script reads (DataAccessScriptForDb2As400DAOImpl): views over H2's
-- INFORMATION_SCHEMA (H2 2.2), with only the columns the program reads without a database link
-- (a link ends the job at once). Run it once, as an admin user, on the H2 database (DB2 mode)
-- standing in for the Db2 for i source, before the job runs.
-- TYPE: T table, V view, A alias (H2 synonym). NAME: TABLE_NAME again.
-- VIEW_DEFINITION: CREATE VIEW <name> AS <query> (the program keeps what follows CREATE VIEW),
-- the query from H2's normalized view query with its identifier quotes removed (H2 keeps no
-- original text).
-- SYSVIEWDEP: owners are the schemas. H2 keeps no view dependencies; a view depends on each table
-- or view that its definition names as "schema"."name".
CREATE SCHEMA IF NOT EXISTS QSYS2;

CREATE OR REPLACE VIEW QSYS2.SYSTABLES (TABLE_SCHEMA, TABLE_NAME, NAME, TYPE) AS
SELECT TABLE_SCHEMA, TABLE_NAME, TABLE_NAME, CASE TABLE_TYPE WHEN 'VIEW' THEN 'V' ELSE 'T' END
FROM INFORMATION_SCHEMA.TABLES
UNION ALL
SELECT SYNONYM_SCHEMA, SYNONYM_NAME, SYNONYM_NAME, 'A' FROM INFORMATION_SCHEMA.SYNONYMS;

CREATE OR REPLACE VIEW QSYS2.SYSVIEWS (TABLE_SCHEMA, TABLE_NAME, VIEW_DEFINITION) AS
SELECT TABLE_SCHEMA, TABLE_NAME, 'CREATE VIEW ' || TABLE_NAME || ' AS ' || REPLACE(VIEW_DEFINITION, '"', '')
FROM INFORMATION_SCHEMA.VIEWS;

CREATE OR REPLACE VIEW QSYS2.SYSVIEWDEP (VIEW_NAME, VIEW_OWNER, TABLE_NAME, TABLE_OWNER) AS
SELECT V.TABLE_NAME, V.TABLE_SCHEMA, T.TABLE_NAME, T.TABLE_SCHEMA
FROM INFORMATION_SCHEMA.VIEWS V JOIN INFORMATION_SCHEMA.TABLES T
    ON LOCATE('"' || T.TABLE_SCHEMA || '"."' || T.TABLE_NAME || '"', V.VIEW_DEFINITION) > 0;

-- Example destination (archive) database, run as its first user on
-- jdbc:h2:file:${DATA}/example_arc;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1.
-- The archive tables are created by the job's Validate Destination step.
CREATE USER IF NOT EXISTS ARCHIVE PASSWORD 'archive' ADMIN;
CREATE SCHEMA IF NOT EXISTS ARCHIVE AUTHORIZATION ARCHIVE;

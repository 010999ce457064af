-- Creates the sample schema &1 unless it exists: a schema-only account (no password) with the
-- default tablespace &2 and the temporary tablespace &3, where -DEFAULT is the database's default.
DECLARE
  l_count NUMBER;
  l_ddl   VARCHAR2(1000);
BEGIN
  SELECT COUNT(*) INTO l_count FROM all_users WHERE username = '&1';
  IF l_count = 0 THEN
    l_ddl := 'CREATE USER "&1" NO AUTHENTICATION';
    IF '&2' <> '-DEFAULT' THEN
      l_ddl := l_ddl || ' DEFAULT TABLESPACE "&2" QUOTA UNLIMITED ON "&2"';
    END IF;
    IF '&3' <> '-DEFAULT' THEN
      l_ddl := l_ddl || ' TEMPORARY TABLESPACE "&3"';
    END IF;
    EXECUTE IMMEDIATE l_ddl;
    EXECUTE IMMEDIATE 'GRANT CREATE SESSION, CREATE TABLE, CREATE VIEW, CREATE SEQUENCE, CREATE PROCEDURE TO "&1"';
  END IF;
END;
/

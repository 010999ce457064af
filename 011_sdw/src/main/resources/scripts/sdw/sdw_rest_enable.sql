-- REST-enables the schema &1 at the URL pattern &2 in the metadata, unless it is already.
INSERT INTO ords_metadata.ords_url_mappings (id, name, pattern)
  SELECT (SELECT NVL(MAX(id), 0) + 1 FROM ords_metadata.ords_url_mappings), '&1', '&2' FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM ords_metadata.ords_url_mappings WHERE pattern = '&2');

INSERT INTO ords_metadata.ords_schemas (id, parsing_schema, type, status, url_mapping_id)
  SELECT (SELECT NVL(MAX(id), 0) + 1 FROM ords_metadata.ords_schemas), '&1', 'REST', 'ENABLED', m.id
  FROM ords_metadata.ords_url_mappings m
  WHERE m.pattern = '&2'
  AND NOT EXISTS (SELECT 1 FROM ords_metadata.ords_schemas WHERE parsing_schema = '&1');

COMMIT;

-- Version 2 of the example module
INSERT INTO NOTES VALUES (2, 'made by version 2');
UPDATE DATABASE_PROPERTIES SET VERSION = 2 WHERE MODULE = 'example';

-- Stand-in for the tracker's database: only the tables and columns GalteVel reads, in the
-- order it reads them, with a few sample rows. Load as the server's root: mysql < stubs/bugzilla.sql
DROP DATABASE IF EXISTS bugzilla;
CREATE DATABASE bugzilla;
CREATE OR REPLACE USER 'bugs'@'localhost' IDENTIFIED BY 'bugs';
GRANT ALL ON bugzilla.* TO 'bugs'@'localhost';
USE bugzilla;

CREATE TABLE products (id INT PRIMARY KEY, name VARCHAR(64));
CREATE TABLE bugs (bug_id INT PRIMARY KEY, product_id INT, bug_status VARCHAR(64));
CREATE TABLE bugs_activity (bug_id INT, attach_id INT, who INT, bug_when DATETIME, fieldid INT,
    added VARCHAR(255), removed VARCHAR(255));

INSERT INTO products VALUES (1, 'vCAC'), (2, 'Other');
INSERT INTO bugs VALUES (1, 1, 'NEW'), (2, 1, 'ASSIGNED'), (3, 1, 'RESOLVED');
INSERT INTO bugs_activity VALUES
    (1, NULL, 1, NOW() - INTERVAL 30 MINUTE, 16, '', 'rdo-triage'),
    (2, NULL, 1, NOW() - INTERVAL 30 MINUTE, 16, '', 'rdo-triage'),
    (3, NULL, 1, NOW() - INTERVAL 30 MINUTE, 16, '', 'rdo-triage');

-- Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
-- this project: tables of the platform entities the project reads, and the organisation permission
-- table (a user without rows has all-organisation permission). Ids are 64-bit; basedata columns
-- hold 0 for none.
CREATE TABLE t_bos_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
CREATE TABLE t_bos_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
CREATE TABLE t_bos_org_reltype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), ftotype VARCHAR(50));
CREATE TABLE t_bos_org_orgrelation (fid BIGINT PRIMARY KEY, ffromorgid BIGINT DEFAULT 0,
    ftoorgid BIGINT DEFAULT 0, ftyperelationid BIGINT DEFAULT 0);
CREATE TABLE t_bos_attachment (fid BIGINT PRIMARY KEY, fname VARCHAR(255));
CREATE TABLE t_bos_booktype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
CREATE TABLE t_bos_perm_userorg (fuserid BIGINT NOT NULL, forgid BIGINT NOT NULL);

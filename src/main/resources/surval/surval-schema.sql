-- SURVAL tables of one product, in the plain column form of the Oracle stand-in (stubs/oracle/jdbc/driver/OracleDriver):
-- Oracle's NUMBER is NUMERIC, DATE is TIMESTAMP(0), and the SDO_GEOMETRY ent_position is ent_position_x, ent_position_y.
-- *{PRODUCT_ID} is the dataset's PRODUCT_ID parameter (a SqlTool variable: --setVar=PRODUCT_ID=...).
CREATE TABLE p_*{PRODUCT_ID}_prog_ent (prog_cd VARCHAR(40) NOT NULL, ent_id NUMERIC(10) NOT NULL);
CREATE TABLE p_*{PRODUCT_ID}_entity (ent_id NUMERIC(10) PRIMARY KEY, ent_nm VARCHAR(100) NOT NULL);
CREATE TABLE p_*{PRODUCT_ID}_entity_point (ent_id NUMERIC(10) PRIMARY KEY, ent_position_x NUMERIC(12,7), ent_position_y NUMERIC(12,7));
CREATE TABLE p_*{PRODUCT_ID}_matrix (matrix_id NUMERIC(6) PRIMARY KEY, matrix_nm VARCHAR(100), matrix_dc VARCHAR(2000));
CREATE TABLE p_*{PRODUCT_ID}_parameter (par_cd VARCHAR(40) PRIMARY KEY, par_dc VARCHAR(2000), par_unit VARCHAR(40));
CREATE TABLE p_*{PRODUCT_ID}_serie (serie_id NUMERIC(10) PRIMARY KEY, ent_id NUMERIC(10) NOT NULL, matrix_id NUMERIC(6) NOT NULL,
  par_cd VARCHAR(40) NOT NULL, serie_start_dt TIMESTAMP(0), serie_end_dt TIMESTAMP(0));
CREATE TABLE p_*{PRODUCT_ID}_result (serie_id NUMERIC(10) NOT NULL, ent_id NUMERIC(10) NOT NULL, matrix_id NUMERIC(6) NOT NULL,
  par_cd VARCHAR(40) NOT NULL, result_dt TIMESTAMP(0) NOT NULL, result_value NUMERIC(20,8), result_doubtful VARCHAR(10));

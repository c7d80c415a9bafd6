-- Example SURVAL content for PRODUCT_ID=demo, PROGRAM=SURV1 (load after src/main/resources/surval/surval-schema.sql).
INSERT INTO p_demo_prog_ent VALUES ('SURV1', 1), ('SURV1', 2), ('OTHER', 3);
INSERT INTO p_demo_entity VALUES (1, 'Pointe Nord'), (2, 'Baie Sud'), (3, 'Other Site');
INSERT INTO p_demo_entity_point VALUES (1, -4.5, 48.3), (2, -1.25, 46.1), (3, 2.0, 51.0);
INSERT INTO p_demo_matrix VALUES (1, 'WATER', 'Surface water'), (2, 'SEDIMENT', 'Surface sediment');
INSERT INTO p_demo_parameter VALUES ('TEMP', 'Water temperature', 'degC'), ('SALI', 'Salinity', 'psu');
INSERT INTO p_demo_serie VALUES (1, 1, 1, 'TEMP', '2020-01-10 00:00:00', '2020-03-10 00:00:00'),
  (2, 1, 1, 'SALI', '2020-01-10 00:00:00', '2020-02-10 00:00:00'), (3, 1, 2, 'TEMP', '2020-01-15 00:00:00', '2020-01-15 00:00:00'),
  (4, 2, 1, 'TEMP', '2020-01-20 00:00:00', '2020-03-20 00:00:00'), (5, 3, 1, 'TEMP', '2020-01-10 00:00:00', '2020-01-10 00:00:00');
INSERT INTO p_demo_result VALUES (1, 1, 1, 'TEMP', '2020-01-10 09:30:00', 12.5, '0'), (1, 1, 1, 'TEMP', '2020-02-10 10:00:00', 13, '0'),
  (1, 1, 1, 'TEMP', '2020-03-10 10:00:00', 99, '1'), (2, 1, 1, 'SALI', '2020-01-10 09:30:00', 35.1, '0'),
  (2, 1, 1, 'SALI', '2020-02-10 10:00:00', 35.2, '0'), (3, 1, 2, 'TEMP', '2020-01-15 11:00:00', 8, '0'),
  (4, 2, 1, 'TEMP', '2020-01-20 08:00:00', 11, '0'), (4, 2, 1, 'TEMP', '2020-03-20 08:00:00', 12, '0'),
  (5, 3, 1, 'TEMP', '2020-01-10 12:00:00', 10, '0');

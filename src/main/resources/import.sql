INSERT INTO MANDANT (SEDEXID, NAME, ACTIVE) VALUES ('1-4711-1', 'Sample mandant', TRUE);
INSERT INTO PROPERTY (KEYCOL, MANDANT_SEDEXID, DOMAIN_ID, PROPVALUE) VALUES ('config.location', '1-4711-1', 1, 'config/config.properties');
INSERT INTO PROPERTY (KEYCOL, MANDANT_SEDEXID, DOMAIN_ID, PROPVALUE) VALUES ('formservice.location', '1-4711-1', 1, 'config/formservice.properties');
INSERT INTO PROPERTY (KEYCOL, MANDANT_SEDEXID, DOMAIN_ID, PROPVALUE) VALUES ('message-handler.location', '1-4711-1', 1, 'config/message-handler.properties');
INSERT INTO PROPERTY (KEYCOL, MANDANT_SEDEXID, DOMAIN_ID, PROPVALUE) VALUES ('repository.location', '1-4711-1', 1, 'config/repository.properties');
INSERT INTO PROPERTY (KEYCOL, MANDANT_SEDEXID, DOMAIN_ID, PROPVALUE) VALUES ('rules.location', '1-4711-1', 1, 'config/rules.xml');
INSERT INTO PROPERTY (KEYCOL, MANDANT_SEDEXID, DOMAIN_ID, PROPVALUE) VALUES ('message-process.location', '1-4711-1', 1, 'config/message-process.xml');
INSERT INTO PROPERTY (KEYCOL, MANDANT_SEDEXID, DOMAIN_ID, PROPVALUE) VALUES ('global-config.location', '1-4711-1', 1, 'config/global-config.properties');
INSERT INTO PROPERTY (KEYCOL, MANDANT_SEDEXID, DOMAIN_ID, PROPVALUE) VALUES ('message-handler.location', '1-4711-1', 5, 'config/message-handler.properties');

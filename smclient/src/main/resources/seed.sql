-- The first start's rows: the roles, the domains, and the inactive pseudo mandant smClient-su with
-- its superuser "admin" (first password Welcome-1, stored hashed).
INSERT INTO Role (name, description) VALUES ('SuperUser', 'Super user');
INSERT INTO Role (name, description) VALUES ('Admin', 'Administrator');
INSERT INTO Role (name, description) VALUES ('ActiveUser', 'Active user');
INSERT INTO Role (name, description) VALUES ('PassiveUser', 'Passive user');
INSERT INTO Domain (name) VALUES ('standard');
INSERT INTO Domain (name) VALUES ('eCH-0058v4');
INSERT INTO Domain (name) VALUES ('elm');
INSERT INTO Mandant (sedexId, active) VALUES ('smClient-su', FALSE);
INSERT INTO SMC_USER (id, username, password, defaultLanguage, mandant_sedexId) VALUES (0, 'admin', 'fs1iPDtWjIe9dMsdH4xO7g==:qQeVr4r/KRd4oW5R5EoaMyBfCbl3sclwYefZFUy7Wz8=', 'de', 'smClient-su');
INSERT INTO USER_ROLE (USER_ID, ROLE_NAME) VALUES (0, 'SuperUser');

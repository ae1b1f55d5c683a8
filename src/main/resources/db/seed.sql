-- Data of a fresh installation (H2). Each issue appends its rows under a comment line naming it.

-- issue 3: one portal; the system user, an administrator, a technician and a requester with their
-- logins and roles; the settings of a fresh installation (standard edition)
INSERT INTO HelpDeskDetails (NAME, ISDEFAULT, STATUS, RANGE_START) VALUES ('Service Desk', TRUE, 'Active', 0);

INSERT INTO AaaUser (FIRST_NAME, EMAILID) VALUES ('System', NULL);
INSERT INTO AaaUser (FIRST_NAME, EMAILID) VALUES ('Administrator', 'administrator@localhost');
INSERT INTO AaaUser (FIRST_NAME, EMAILID) VALUES ('Technician', 'technician@localhost');
INSERT INTO AaaUser (FIRST_NAME, EMAILID) VALUES ('Requester', 'requester@localhost');

INSERT INTO AaaLogin (USER_ID, NAME, PASSWORD) SELECT USER_ID, 'administrator', 'administrator' FROM AaaUser WHERE FIRST_NAME = 'Administrator';
INSERT INTO AaaLogin (USER_ID, NAME, PASSWORD) SELECT USER_ID, 'technician', 'technician' FROM AaaUser WHERE FIRST_NAME = 'Technician';
INSERT INTO AaaLogin (USER_ID, NAME, PASSWORD) SELECT USER_ID, 'requester', 'requester' FROM AaaUser WHERE FIRST_NAME = 'Requester';
INSERT INTO AaaAccount (LOGIN_ID) SELECT LOGIN_ID FROM AaaLogin;

INSERT INTO AaaRole (NAME) VALUES ('SDAdmin'), ('SDOrgAdmin'), ('SDTechnician'), ('SDRequester'),
	('ViewReports'), ('CreateReports'), ('ModifyReports'), ('DeleteReports'),
	('ViewInventoryWS'), ('EnableCMDB'), ('Resources not in any site'), ('ViewRequestsNotInAnySite');

INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) SELECT r.ROLE_ID, i.ROLE_ID FROM AaaRole r, AaaRole i
	WHERE r.NAME = 'SDAdmin' AND i.NAME IN ('SDTechnician', 'ModifyReports', 'DeleteReports', 'EnableCMDB', 'Resources not in any site', 'ViewRequestsNotInAnySite');
INSERT INTO AaaImpliedRole (ROLE_ID, IMPLIEDROLE_ID) SELECT r.ROLE_ID, i.ROLE_ID FROM AaaRole r, AaaRole i
	WHERE r.NAME = 'SDTechnician' AND i.NAME IN ('ViewReports', 'CreateReports', 'ViewInventoryWS');

INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r
	WHERE a.LOGIN_ID = l.LOGIN_ID AND ((l.NAME = 'administrator' AND r.NAME IN ('SDAdmin', 'SDOrgAdmin'))
	OR (l.NAME = 'technician' AND r.NAME = 'SDTechnician') OR (l.NAME = 'requester' AND r.NAME = 'SDRequester'));

INSERT INTO PortalUsers (HELPDESKID, USERID, ISTECHNICIAN, ISOWNER, ISDEFAULT) SELECT h.ID, u.USER_ID, u.FIRST_NAME <> 'Requester', u.FIRST_NAME = 'Administrator', TRUE
	FROM HelpDeskDetails h, AaaUser u WHERE u.FIRST_NAME IN ('Administrator', 'Technician', 'Requester');

INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
	('PRODUCT', 'EDITION', 'Standard'),
	('PRODUCT', 'BUILD_TYPE', 'ServiceDesk'),
	('SERVER_SETTINGS', 'SCHEME', 'http'),
	('SERVER_SETTINGS', 'WEB_URL', 'localhost:8080'),
	('SECURITY_SETTINGS', 'REMOVE_EXIF_METADATA', 'false'),
	('SECURITY_SETTINGS', 'DISABLE_THROTTLES', 'false'),
	('SECURITY_SETTINGS', 'RESTRICTED_ACCESS', 'false'),
	('FileAttachment', 'Upload_Throttle_Limit', '15'),
	('BUSINESS_RULE_SCRIPT', 'MAX_TIMEOUT', '60'),
	('SOLUTIONS_NONLOGIN', 'SOLUTION_VIEW_NONLOGIN', 'false'),
	('PortalSettings', 'RTL_ENABLED', 'true'),
	('DYNAMICNOTIFICATIONS', 'ISENABLED', 'true'),
	('ADVANCEDANALYTICPLUS', 'ADVANCED_ANALYTICS_MENU_TECH', 'false');

-- issue 4: the attachment upload rule (extensions allowed unless the new-extension upload, size limit)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
	('FileAttachment', 'Allowed_Extensions', 'txt,csv,log,pdf,rtf,doc,docx,xls,xlsx,ppt,pptx,odt,ods,mpp,xml,json,png,jpg,jpeg,gif,bmp,zip,gz,7z,msg,eml'),
	('FileAttachment', 'Max_Attachment_Size_KB', '10240');

-- issue 5: the category of custom modules (records in CustomModuleRecords, fields of the
-- custom_module_record entity)
INSERT INTO EntityCategories (NAME, BASE_TABLE, PK_COLUMN, TEMPLATE_ENTITY, MAX_COLUMNS) VALUES
	('custom_module', 'CustomModuleRecords', 'ID', 'custom_module_record', 100);
-- the root module of the category: custom modules are its children, their records are its records
INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME, DISPLAY_PLURAL_NAME, CATEGORY_ID, ENTITY_TYPE, STATUS_ID, IS_DEFAULT, LAYOUT)
	SELECT 'custom_module', 'custom_modules', 'Custom Module', 'Custom Modules', CATEGORY_ID, 'web_tab', 2, TRUE,
	'{"sections":[{"name":"details","position":{"row":1},"fields":[{"name":"title"},{"name":"description"}]}]}'
	FROM EntityCategories WHERE NAME = 'custom_module';

-- issue 9: the Redis list-view cache on loopback (redis-server --port 6379 --requirepass sdpRedisPass);
-- REDIS_PASSWORD is the password as ExternalCacheUtil.compressString stores it
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
	('RedisCache', 'REDIS_PASSWORD', 'eJwrTikISk3JLA5ILC4GAB9TBNY='),
	('RedisCache', 'REDIS_PORT', '6379'),
	('RedisCache', 'REDIS_CONNECTION_TIMEOUT', '2000');

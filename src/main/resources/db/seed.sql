-- Data of a fresh installation (H2).

-- one portal; the system user, an administrator, a technician and a requester with their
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

-- the attachment upload rule (extensions allowed unless the new-extension upload, size limit)
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
	('FileAttachment', 'Allowed_Extensions', 'txt,csv,log,pdf,rtf,doc,docx,xls,xlsx,ppt,pptx,odt,ods,mpp,xml,json,png,jpg,jpeg,gif,bmp,zip,gz,7z,msg,eml'),
	('FileAttachment', 'Max_Attachment_Size_KB', '10240');

-- the category of custom modules (records in CustomModuleRecords, fields of the
-- custom_module_record entity); CONFIG roles: who may import the options of a category's fields
INSERT INTO EntityCategories (NAME, BASE_TABLE, PK_COLUMN, TEMPLATE_ENTITY, MAX_COLUMNS, CONFIG) VALUES
	('custom_module', 'CustomModuleRecords', 'ID', 'custom_module_record', 100, '{"roles":["SDAdmin"]}');
-- the root module of the category: custom modules are its children, their records are its records
INSERT INTO EntityDefinition (API_NAME, API_PLURAL_NAME, DISPLAY_NAME, DISPLAY_PLURAL_NAME, CATEGORY_ID, ENTITY_TYPE, STATUS_ID, IS_DEFAULT, LAYOUT)
	SELECT 'custom_module', 'custom_modules', 'Custom Module', 'Custom Modules', CATEGORY_ID, 'web_tab', 2, TRUE,
	'{"sections":[{"name":"details","position":{"row":1},"fields":[{"name":"title"},{"name":"description"}]}]}'
	FROM EntityCategories WHERE NAME = 'custom_module';

-- the Redis list-view cache on loopback (redis-server --port 6379 --requirepass sdpRedisPass);
-- REDIS_PASSWORD is the password as ExternalCacheUtil.compressString stores it
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
	('RedisCache', 'REDIS_PASSWORD', 'eJwrTikISk3JLA5ILC4GAB9TBNY='),
	('RedisCache', 'REDIS_PORT', '6379'),
	('RedisCache', 'REDIS_CONNECTION_TIMEOUT', '2000');

-- report modules and columns (display names are resource keys), summary sub-reports,
-- value types, operators (the designer offers ids below 26: 1-6 text, 7-12 number, 13 boolean,
-- 20-25 date with values in milliseconds), report settings, one public folder, change stages and
-- statuses, and requests, changes, CIs and CI history of the last days to report on
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, BASE_TABLE, ISCIHISTORY) VALUES
	(1, 'sdp.header.requests', 'WorkOrder', FALSE),
	(2, 'sdp.header.changes', 'ChangeDetails', FALSE),
	(3, 'sdp.reports.cihistory', 'CIHistory', TRUE);

INSERT INTO RDTDefinition (TYPE_ID, TYPE_NAME) VALUES (1, 'java.lang.String'), (2, 'javax.lang.Text'), (3, 'java.lang.Long'),
	(4, 'java.lang.Integer'), (5, 'java.lang.Double'), (6, 'java.util.Date'), (7, 'java.lang.Boolean');

INSERT INTO ReportColumnDetails (COLUMN_ID, MODULE_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, DATA_TYPE, PICKSTATUS, ISMAIN, BASE_COLUMN, REF_COLUMN, URL) VALUES
	(101, 1, 'WorkOrder', 'WORKORDERID', 'sdp.reports.col.requestid', 3, FALSE, TRUE, NULL, NULL, '/WorkOrder.do?woMode=viewWO&woID='),
	(102, 1, 'WorkOrder', 'TITLE', 'sdp.reports.col.subject', 1, FALSE, TRUE, NULL, NULL, NULL),
	(103, 1, 'WorkOrder', 'STATUS', 'sdp.reports.col.status', 1, TRUE, TRUE, NULL, NULL, NULL),
	(104, 1, 'WorkOrder', 'PRIORITY', 'sdp.reports.col.priority', 1, TRUE, TRUE, NULL, NULL, NULL),
	(105, 1, 'WorkOrder', 'CATEGORY', 'sdp.reports.col.category', 1, TRUE, TRUE, NULL, NULL, NULL),
	(106, 1, 'WorkOrder', 'TECHNICIAN', 'sdp.reports.col.technician', 1, TRUE, TRUE, NULL, NULL, NULL),
	(107, 1, 'WorkOrder', 'CREATEDTIME', 'sdp.reports.col.createdtime', 6, FALSE, TRUE, NULL, NULL, NULL),
	(108, 1, 'WorkOrder', 'TIMESPENT', 'sdp.reports.col.timespent', 5, FALSE, TRUE, NULL, NULL, NULL),
	(109, 1, 'WorkOrder', 'ISOVERDUE', 'sdp.reports.col.overdue', 7, FALSE, TRUE, NULL, NULL, NULL),
	(110, 1, 'WorkOrder', 'DESCRIPTION', 'sdp.reports.col.description', 2, FALSE, TRUE, NULL, NULL, NULL),
	(201, 2, 'ChangeDetails', 'CHANGEID', 'sdp.reports.col.changeid', 3, FALSE, TRUE, NULL, NULL, NULL),
	(202, 2, 'ChangeDetails', 'TITLE', 'sdp.reports.col.subject', 1, FALSE, TRUE, NULL, NULL, NULL),
	(203, 2, 'Change_StatusDefinition', 'STATUSDISPLAYNAME', 'sdp.admin.change.status', 1, TRUE, TRUE, 'WFSTATUSID', 'WFSTATUSID', NULL),
	(204, 2, 'ChangeDetails', 'CREATEDTIME', 'sdp.reports.col.createdtime', 6, FALSE, TRUE, NULL, NULL, NULL),
	(301, 3, 'CI', 'CINAME', 'sdp.reports.col.ciname', 1, TRUE, TRUE, 'CIID', 'CIID', NULL),
	(302, 3, 'CI', 'CITYPE', 'sdp.reports.col.citype', 1, TRUE, TRUE, 'CIID', 'CIID', NULL),
	(303, 3, 'CIHistory', 'ATTRIBUTE', 'sdp.reports.col.attribute', 1, TRUE, TRUE, NULL, NULL, NULL),
	(304, 3, 'CIHistory', 'PREV_VALUE', 'sdp.reports.col.previousvalue', 1, FALSE, TRUE, NULL, NULL, NULL),
	(305, 3, 'CIHistory', 'NEW_VALUE', 'sdp.reports.col.newvalue', 1, FALSE, TRUE, NULL, NULL, NULL),
	(306, 3, 'CIHistory', 'MODIFIEDBY', 'sdp.reports.col.modifiedby', 1, TRUE, TRUE, NULL, NULL, NULL),
	(307, 3, 'CIHistory', 'MODIFIEDTIME', 'sdp.reports.col.modifiedtime', 6, FALSE, TRUE, NULL, NULL, NULL);

INSERT INTO Report_SubReports (SUBREPORT_ID, MODULE_ID, SUBREPORT_NAME, COLUMN_ID) VALUES
	(1001, 1, 'sdp.reports.summary.bystatus', 103),
	(1002, 1, 'sdp.reports.summary.bypriority', 104),
	(1003, 1, 'sdp.reports.summary.bycategory', 105),
	(1004, 1, 'sdp.reports.summary.bytechnician', 106),
	(2001, 2, 'sdp.reports.summary.bystatus', 203);

INSERT INTO ReportCriteriaType (CRITERIA_TYPEID, CRITERIA_TYPE) VALUES (1, 'String'), (2, 'Number'), (3, 'Boolean'), (4, 'Date');

INSERT INTO ReportCriteria (CRITERIA_ID, CRITERIA_NAME, CRITERIA_TYPEID) VALUES
	(1, 'is', 1), (2, 'is not', 1), (3, 'contains', 1), (4, 'does not contain', 1), (5, 'starts with', 1), (6, 'ends with', 1),
	(7, '=', 2), (8, '!=', 2), (9, '>', 2), (10, '<', 2), (11, '>=', 2), (12, '<=', 2),
	(13, 'is', 3),
	(20, 'on', 4), (21, 'not on', 4), (22, 'before', 4), (23, 'after', 4), (24, 'lte', 4), (25, 'gte', 4),
	(26, 'is empty', 1), (27, 'is not empty', 1);

INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
	('REPORT_SETTINGS', 'stext_field_size', '110'),
	('REPORT_SETTINGS', 'text_field_size', '200'),
	('REPORT_SETTINGS', 'date_field_size', '80'),
	('REPORT_SETTINGS', 'time_field_size', '120'),
	('REPORT_SETTINGS', 'number_field_size', '70'),
	('REPORT_SETTINGS', 'date_format', 'dd/MM/yyyy'),
	('REPORT_SETTINGS', 'replace_null_as', '-'),
	('REPORT_SETTINGS', 'disableLink', 'false'),
	('REPORT_SETTINGS', 'removeTitle', ''),
	('REPORT_SETTINGS', 'labelLengthSBC', '20'),
	('REPORT_SETTINGS', 'maxColumnsBarChart', '10'),
	('REPORT_SETTINGS', 'FILE_PROTECTION', 'false'),
	('REPORT_SETTINGS', 'FILE_PROTECTION_PASSWORD', 'reports'),
	('REPORT_SETTINGS', 'SCHEDULER_CLASS', 'NA'),
	('ORGANIZATION', 'ADDRESS', 'Service Desk, localhost');

INSERT INTO Report_Folders (FOLDER_NAME, DESCRIPTION, OWNERID, ISPUBLIC) VALUES ('General Reports', 'Reports for every technician', NULL, TRUE);

INSERT INTO Change_StageDefinition (WFSTAGEID, DISPLAYNAME, ISDELETED) VALUES (1, 'Submission', FALSE), (2, 'Planning', FALSE), (3, 'Implementation', FALSE), (4, 'Review', TRUE);
INSERT INTO Change_StatusDefinition (WFSTATUSID, WFSTAGEID, STATUSDISPLAYNAME, ISDELETED) VALUES
	(1, 1, 'Requested', FALSE), (2, 1, 'Submitted', FALSE), (3, 2, 'In Planning', FALSE), (4, 3, 'Completed', FALSE), (5, 3, 'Dropped', TRUE), (6, 4, 'Reviewed', FALSE);

INSERT INTO WorkOrder (TITLE, DESCRIPTION, STATUS, PRIORITY, CATEGORY, TECHNICIAN, CREATEDTIME, TIMESPENT, ISOVERDUE) VALUES
	('Printer not working', 'The printer on floor 2 jams.', 'Open', 'High', 'Hardware', 'Technician', CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 86400000, 1.5, FALSE),
	('Mail quota exceeded', NULL, 'Open', 'Normal', 'Mail', 'Technician', CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 2 * 86400000, 0.25, TRUE),
	('New laptop', 'For a new joiner.', 'Closed', 'Low', 'Hardware', 'Administrator', CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 3 * 86400000, 4.0, FALSE),
	('VPN access', NULL, 'Resolved', 'Normal', 'Network', NULL, CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 4 * 86400000, NULL, FALSE),
	('Password reset', NULL, 'Closed', 'High', 'Access', 'Technician', CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 3456000000, 0.5, FALSE);

INSERT INTO ChangeDetails (TITLE, WFSTATUSID, CREATEDTIME) VALUES
	('Upgrade the mail server', 3, CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 86400000),
	('Replace the core switch', 4, CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 5 * 86400000),
	('New backup policy', 1, CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 2 * 86400000);

INSERT INTO CI (CINAME, CITYPE) VALUES ('mail-server-01', 'Server'), ('core-switch', 'Switch'), ('db-server-01', 'Server');
INSERT INTO CIHistory (CIID, ATTRIBUTE, PREV_VALUE, NEW_VALUE, MODIFIEDBY, MODIFIEDTIME)
	SELECT CIID, 'RAM', '16 GB', '32 GB', 'Administrator', CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 86400000 FROM CI WHERE CINAME = 'mail-server-01';
INSERT INTO CIHistory (CIID, ATTRIBUTE, PREV_VALUE, NEW_VALUE, MODIFIEDBY, MODIFIEDTIME)
	SELECT CIID, 'Location', 'Floor 1', 'Floor 3', 'Technician', CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 2 * 86400000 FROM CI WHERE CINAME = 'mail-server-01';
INSERT INTO CIHistory (CIID, ATTRIBUTE, PREV_VALUE, NEW_VALUE, MODIFIEDBY, MODIFIEDTIME)
	SELECT CIID, 'Firmware', '9.1', '9.3', 'Technician', CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 3 * 86400000 FROM CI WHERE CINAME = 'core-switch';
INSERT INTO CIHistory (CIID, ATTRIBUTE, PREV_VALUE, NEW_VALUE, MODIFIEDBY, MODIFIEDTIME)
	SELECT CIID, 'Owner', NULL, 'Administrator', 'Administrator', CAST(EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 AS BIGINT) - 5184000000 FROM CI WHERE CINAME = 'db-server-01';

-- the category of associations (their modules are of type Association) and the relationship
-- types a custom association's records may take
INSERT INTO EntityCategories (NAME, CONFIG) VALUES ('association', '{"roles":["SDAdmin"]}');
INSERT INTO AssociationType (NAME, INVERSE_NAME) VALUES ('Relates to', 'Relates to'), ('Depends on', 'Required by');

-- notification types (text and target URL keys of ApplicationResources; common ones are
-- not tied to a portal), outgoing mail to the local SMTP server (GreenMail on loopback port 3025),
-- lockout interval, rebranding, supported languages, approval statuses and the mobile app's
-- security settings
INSERT INTO NotificationAttributes (NOTIFY_TYPE, MESSAGE_KEY, MESSAGE_URL_KEY, ISCOMMONNOTIFICATION) VALUES
	('req-assign', 'sdp.notification.req.assign', 'sdp.notification.url.request', FALSE),
	('notes-add', 'sdp.notification.notes.add', 'sdp.notification.url.request', FALSE),
	('req-reply', 'sdp.notification.req.reply', 'sdp.notification.url.request', FALSE),
	('request-notes-mention', 'sdp.notification.request.notes.mention', 'sdp.notification.url.request', FALSE),
	('req-approval', 'sdp.notification.req.approval', 'sdp.notification.url.request.approval', FALSE),
	('req-approved', 'sdp.notification.req.approved', 'sdp.notification.url.request', FALSE),
	('req-rejected', 'sdp.notification.req.rejected', 'sdp.notification.url.request', FALSE),
	('PR-approval', 'sdp.notification.pr.approval', 'sdp.notification.url.purchase.approval', FALSE),
	('tech-count', 'sdp.notification.tech.count', 'sdp.notification.url.techcount', TRUE),
	('req-count', 'sdp.notification.req.count', 'sdp.notification.url.reqcount', TRUE),
	('domain-error', 'sdp.notification.domain.error', 'sdp.notification.url.domain', TRUE),
	('task-assign', 'sdp.notification.task.assign', 'sdp.notification.url.task', FALSE),
	('task-comment-mention', 'sdp.notification.task.comment.mention', 'sdp.notification.url.task', FALSE),
	('task-comment-reply', 'sdp.notification.task.comment.reply', 'sdp.notification.url.task', FALSE),
	('prob-note-mention', 'sdp.notification.prob.note.mention', 'sdp.notification.url.problem', FALSE),
	('change-notes-mention', 'sdp.notification.change.notes.mention', 'sdp.notification.url.change', FALSE),
	('release-notes-mention', 'sdp.notification.release.notes.mention', 'sdp.notification.url.release', FALSE),
	('account-locked', 'sdp.notification.account.locked', 'sdp.notification.url.users', TRUE),
	('user-merge', 'sdp.notification.admin.usermerge', 'sdp.notification.url.users', TRUE),
	('site-association', 'sdp.notification.admin.site', 'sdp.notification.url.users', TRUE),
	('broadcast_message', 'sdp.notification.broadcast', 'sdp.notification.url.home', TRUE),
	('throttle-exceed', 'sdp.admin.enable.throttle.exceeds.push.notification', 'sdp.notification.url.home', TRUE),
	('integration-key-auto-assign', 'sdp.notification.integration.key.auto.assign', 'sdp.notification.url.integrationkey', TRUE),
	('integration-key-reassign', 'sdp.notification.integration.key.reassign', 'sdp.notification.url.integrationkey', TRUE),
	('integration-key-before-expiry', 'sdp.notification.integration.key.before.expiry', 'sdp.notification.url.integrationkey', TRUE),
	('integration-key-after-expired', 'sdp.notification.integration.key.after.expired', 'sdp.notification.url.integrationkey', TRUE),
	('integration-key-assigned-role-delete', 'sdp.notification.integration.key.role.delete', 'sdp.notification.url.integrationkey', TRUE);

INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
	('OUTGOING_MAIL', 'SMTP_SERVER', 'localhost'),
	('OUTGOING_MAIL', 'SMTP_PORT', '3025'),
	('OUTGOING_MAIL', 'SENDER_ADDRESS', 'servicedesk@localhost'),
	('OUTGOING_MAIL', 'SENDER_NAME', 'Service Desk'),
	('ACCOUNT_LOCKOUT', 'UNLOCK_INTERVAL', '30'),
	('REBRANDING', 'IS_REBRANDED', 'false'),
	('REBRANDING', 'ALLOWED_LANGUAGES', 'en_US');

INSERT INTO LanguageDetails (LANGUAGE, LOCALE, I18NKEY) VALUES
	('English', 'en_US', 'sdp.language.english'),
	('French', 'fr_FR', 'sdp.language.french'),
	('German', 'de_DE', 'sdp.language.german'),
	('Spanish', 'es_ES', 'sdp.language.spanish');

INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES
	(1, 'Pending Approval'), (2, 'Approved'), (3, 'Denied');

INSERT INTO MOBILEAPPCONFIG (CATEGORY, PARAMETER, PARAMVALUE) VALUES
	('SECURITY_SETTINGS', 'ALLOW_PASTE_OPTION', 'true'),
	('SECURITY_SETTINGS', 'ALLOW_ATTACHMENT_OPERATIONS', 'true'),
	('SECURITY_SETTINGS', 'ALLOW_SCREEN_CAPTURES', 'false'),
	('SECURITY_SETTINGS', 'ALLOW_SESSION_TIMEOUT', 'true'),
	('SECURITY_SETTINGS', 'SESSION_TIMEOUT_IN_MINS', '30');

-- the analytics servers on this machine (ReportServerReplacement: http 9080, https 9443)
-- and the product's build number
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
	('ZReports', 'APLUS_URL', 'https://localhost:9443'),
	('ZReports', 'CLIENT_GRIDS', '[{"serverUrl":"http://localhost:9080","accountsUrl":"http://localhost:9080/iam","templateUserName":"template@analytics.local"}]'),
	('PRODUCT', 'BUILD_NUMBER', '14000');

-- the project tasks as an API report module; matrix cell size and the API report row cap
-- (cells per report: rows = API_REPORT_MAX_CELLS / number of columns)
INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME, BASE_TABLE, ISCIHISTORY) VALUES (4, 'sdp.reports.module.projecttasks', 'ProjectTasks', FALSE);
INSERT INTO APIReport_Modules (MODULE_ID, ENTITY_NAME, RECORD_URL) VALUES (4, 'project_task', '/api/v3/project_tasks/');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
	('REPORT_SETTINGS', 'cell_width', '100'),
	('REPORT_SETTINGS', 'cell_height', '20'),
	('REPORT_SETTINGS', 'API_REPORT_MAX_CELLS', '300000');

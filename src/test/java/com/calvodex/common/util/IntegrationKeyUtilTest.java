/*
 * Exercises IntegrationKeyUtil on the notification test database, with a GreenMail SMTP server on
 * the test SMTP port. Each test creates its own key through the v3 add API: owned by the
 * technician, holding the SDTechnician role and valid for one day. It then checks lookups, roles,
 * ownership moves and notifications. Mail is sent later from the job queue, so assertions poll
 * GreenMail and the Notification table instead of reading once. Every test starts with the
 * administrator as the thread's user.
 */
package com.calvodex.common.util;

import static com.calvodex.servicedesk.notification.util.NotifTestDB.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.notification.util.NotifTestDB;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.*;

/** Integration keys made through the v3 API; mails go through the job queue to GreenMail on the seeded SMTP port. */
class IntegrationKeyUtilTest {
	/**
	 * Started once in BeforeAll and shared by all tests, so one inbox collects every mail. Lookups
	 * therefore match by subject, not by message count.
	 */
	static GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
	static Long admin, tech, techRole;
	static IntegrationKeyUtil util;

	@BeforeAll
	static void boot() throws Exception {
		NotifTestDB.boot();
		smtp.start();
		admin = NotifTestDB.userId("administrator");
		tech = NotifTestDB.userId("technician");
		// The role id is looked up by name, because this test does not fix seeded ids.
		techRole = longValue("SELECT ROLE_ID FROM AaaRole WHERE NAME = 'SDTechnician'");
		util = IntegrationKeyUtil.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		// mails still queued by the last test go out first
		Thread.sleep(500);
		smtp.stop();
	}

	@BeforeEach
	void asAdmin() {
		// Resets the thread user before each test, since the ownership and notification calls act
		// as whatever user MDHThreadLocal holds.
		MDHThreadLocal.setUserId(admin);
	}

	private static JSONObject addKey(String name) throws Exception {
		// Validity is the current time plus 86400000 ms, which is one day.
		JSONObject bean = new JSONObject().put("name", name).put("technician", new JSONObject().put("id", tech))
				.put("roles", new JSONArray().put(new JSONObject().put("id", techRole))).put("validity", System.currentTimeMillis() + 86400000L);
		// Adds the key as the administrator and unwraps the created integration_key object. That
		// object carries the new id and the plain key string used by the lookups.
		return SDPAPIUtil.invokeAddAPI("integration_key", null, bean, admin, false, false, true, false, null, true).result.getResultJSON(EntityOperation.ADD).getJSONObject("integration_key");
	}

	/**
	 * Polls up to 100 times at 50 ms each, about five seconds in all. It returns null if no mail
	 * with exactly that subject arrives, so the caller then fails on the null.
	 */
	private static MimeMessage mailWithSubject(String subject) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (MimeMessage m : smtp.getReceivedMessages()) {
				if (subject.equals(m.getSubject())) {
					return m;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	void keyInfoRolesAndOwner() throws Exception {
		JSONObject key = addKey("Jira");
		Long id = key.getLong("id");
		DataObject info = util.getIntegrationKeyInfo(key.getString("key"));
		assertEquals("Jira", info.getFirstValue("IntegrationKeyDefinition", "NAME"));
		assertEquals(key.getString("key"), info.getFirstValue("IntegrationKeyDefinition", "INTEGRATIONKEY"));
		assertEquals(tech, info.getFirstValue("AaaLogin", "USER_ID"));
		// An unknown key string gives null rather than an exception.
		assertNull(util.getIntegrationKeyInfo("NO-SUCH-KEY"));
		assertEquals("Jira", util.getIntegrationKeyInfo(id).getString("name"));

		// The key was added with only SDTechnician, yet ViewReports and CreateReports are expected
		// as well, so the role list holds more than the roles passed in.
		assertTrue(util.getIntegrationKeyRoles(id).containsAll(java.util.Arrays.asList("SDTechnician", "ViewReports", "CreateReports")));
		assertTrue(util.isIntegrationKeyHasRole(key.getString("key"), "ViewReports"));
		assertFalse(util.isIntegrationKeyHasRole(key.getString("key"), "SDAdmin"));
		assertTrue(util.isRoleAssignedToIntegrationKey(techRole));
		assertEquals("Jira", util.getIntegrationKeysAssociatedToRole(techRole).get(id));
		assertEquals(tech, util.getIntegrationKeyOwnerID(id));
		util.markAsInActive(id);
		// After markAsInActive, the JSON view of the key reports the status "inactive".
		assertEquals("inactive", util.getIntegrationKeyInfo(id).getString("status"));
	}

	@Test
	void removedTechniciansKeysPassToAdminWithMailBellAndLog() throws Exception {
		Long id = addKey("Zabbix").getLong("id");
		// With true, the technician's keys pass to the administrator, who then gets a mail, a bell
		// notification and a SystemLog entry naming the key.
		util.changeIntegrationKeyOwnership(tech, true);
		assertEquals(admin, util.getIntegrationKeyOwnerID(id));
		MimeMessage mail = mailWithSubject("An integration key has been assigned to you");
		assertEquals("administrator@localhost", mail.getAllRecipients()[0].toString());
		assertTrue(String.valueOf(mail.getContent()).contains("/SetUpWizard.do?forwardTo=integrationkey"));
		// the job records the mail once the server took it
		Long recorded = 0L;
		// Up to 100 tries: the update clause sleeps 50 ms after each miss, and the loop ends as
		// soon as the count is nonzero.
		for (int i = 0; i < 100 && recorded == 0L; i++, Thread.sleep(50)) {
			recorded = longValue("SELECT COUNT(*) FROM Notification WHERE RECIPIENTID = ? AND MESSAGEID = ?", admin, mail.getMessageID());
		}
		assertEquals(1L, recorded);
		assertTrue(longValue("SELECT COUNT(*) FROM DynamicNotifications d JOIN UserNotifications u ON d.DYNAMICNOTIFICATIONID = u.DYNAMICNOTIFICATIONID WHERE u.USERID = ? AND d.NOTIFY_TYPE = 'integration-key-auto-assign'", admin) > 0);
		assertTrue(longValue("SELECT COUNT(*) FROM SystemLog WHERE ENTITY = 'integration_key' AND MESSAGE LIKE '%Zabbix%'") > 0);

		// Gives the key back to the technician, so the update path starts from a known owner.
		util.updateOwnership(tech, new Long[] { id });
		JSONObject old = new JSONObject().put("login_name", "technician").put("associated_roles", new JSONArray().put(new JSONObject().put("name", "SDTechnician")));
		// The login name is unchanged and the old roles are only SDTechnician, so the key stays
		// with the technician.
		util.changeIntegrationKeyOwnershipForUpdate(tech, old, new JSONObject().put("login_name", "technician"), "user");
		assertEquals(tech, util.getIntegrationKeyOwnerID(id));
		old.getJSONArray("associated_roles").put(new JSONObject().put("name", "SDAdmin"));
		// With SDAdmin added to the old roles, the same call moves the key to the administrator.
		util.changeIntegrationKeyOwnershipForUpdate(tech, old, new JSONObject().put("login_name", "technician"), "user");
		assertEquals(admin, util.getIntegrationKeyOwnerID(id));
	}

	@Test
	void notificationsPerActionAndWithoutMailServer() throws Exception {
		JSONObject key = addKey("Grafana");
		Long id = key.getLong("id");
		String plain = key.getString("key");
		// Expiry is set three days ahead.
		util.sendIntegrationKeyNotifications("before_expiry", id, tech, "Grafana", plain, System.currentTimeMillis() + 3 * 86400000L);
		MimeMessage mail = mailWithSubject("An integration key expires soon");
		assertEquals("technician@localhost", mail.getAllRecipients()[0].toString());
		// The mail shows the key masked. Characters 0 to 3 are kept, every word character from 4
		// to 31 becomes x, and everything from 32 on is kept.
		assertTrue(String.valueOf(mail.getContent()).contains(plain.substring(0, 4) + plain.substring(4, 32).replaceAll("\\w", "x") + plain.substring(32)));
		assertTrue(TechnicianSpaceUtil.getInstance().getDisplayMessage("Administrator", id, "integration-key-before-expiry", tech).getString("display_message").startsWith("The integration key Grafana expires on "));
		util.sendIntegrationKeyNotifications("reassign", id, tech);
		assertTrue(mailWithSubject("Administrator has assigned an integration key to you") != null);
		// Blanks the SMTP server setting, and finally puts localhost back so later tests can send
		// mail.
		exec("UPDATE GlobalConfig SET PARAMVALUE = '' WHERE CATEGORY = 'OUTGOING_MAIL' AND PARAMETER = 'SMTP_SERVER'");
		try {
			// The highest job id before the calls, with COALESCE turning an empty queue into 0. An
			// equal value afterwards means no mail job was queued.
			Long lastJob = longValue("SELECT COALESCE(MAX(JOBID), 0) FROM JobQueue");
			util.sendIntegrationKeyNotifications("after_expired", id, tech);
			util.sendIntegrationKeyNotifications("role_delete", id, tech);
			assertEquals(lastJob, longValue("SELECT COALESCE(MAX(JOBID), 0) FROM JobQueue"));
		} finally {
			exec("UPDATE GlobalConfig SET PARAMVALUE = 'localhost' WHERE CATEGORY = 'OUTGOING_MAIL' AND PARAMETER = 'SMTP_SERVER'");
		}
		// Four bell notifications for this key, one per action, including the two sent while mail
		// was off. Bell notifications therefore do not depend on the mail server.
		assertEquals(4L, longValue("SELECT COUNT(*) FROM DynamicNotifications WHERE MODULEID = ? AND NOTIFY_TYPE IN ('integration-key-before-expiry',"
				+ " 'integration-key-reassign', 'integration-key-after-expired', 'integration-key-assigned-role-delete')", id));
	}
}

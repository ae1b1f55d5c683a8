/*
 * Tests TechnicianSpaceUtil against the booted database: notification entries and their socket
 * pushes, unread counts, marking as read, deletion, the display message of each type, and lookups
 * for approvals, archives, chats and settings. The three seeded users are looked up once for the
 * whole class. Each test seeds rows with NotifTestDB.exec, calls the utility, and checks the
 * tables with longValue or the pushes with a FakeSocket.
 */
package com.calvodex.servicedesk.notification.util;

import static com.calvodex.servicedesk.notification.util.NotifTestDB.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.FakeSocket;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.*;

class TechnicianSpaceUtilTest {
	static Long admin, tech, req;
	static TechnicianSpaceUtil ts;

	@BeforeAll
	static void boot() throws Exception {
		NotifTestDB.boot();
		admin = NotifTestDB.userId("administrator");
		tech = NotifTestDB.userId("technician");
		req = NotifTestDB.userId("requester");
		ts = TechnicianSpaceUtil.getInstance();
	}

	@BeforeEach
	void freshCounts() {
		// Replaces the count cache with an empty map before every test, so a count cached by one
		// test can't change the numbers expected in the next.
		CacheUtil.addToCache("USER_NOTIFICATION_COUNT", new HashMap(), null);
		// The administrator is the acting user by default; tests that act as someone else set it
		// themselves.
		MDHThreadLocal.setUserId(admin);
	}

	private static int count(Long user) throws Exception {
		return ts.getNotificationCount(user).getInt("notifCount");
	}

	@Test
	void entriesSkipOwnerMarkLoggedInReadPushAndMarkAllRead() throws Exception {
		// The new work order's id becomes the notification's module id, which later queries use to
		// find the notification.
		Long wo = exec("INSERT INTO WorkOrder (TITLE) VALUES ('Printer')");
		FakeSocket socket = new FakeSocket(req);
		// The requester's count before the entries, so the pushed count can be checked as one more
		// than this.
		int before = count(req);
		EntityBeanObject bean = new EntityBeanObject(Entity.getByName("user"));
		bean.put("id", wo);
		// The administrator is both a recipient and the acting user and is expected to get no
		// entry. The technician is in the second list and is expected to get an entry already
		// read. Only the requester should get an unread entry and the push.
		TechnicianSpaceUtil.addDynamicNotifEntries(new ArrayList<>(Arrays.asList(admin, tech, req)), new ArrayList<>(Arrays.asList(tech.toString())), bean, admin, "req-assign", "request");

		Long notifId = longValue("SELECT DYNAMICNOTIFICATIONID FROM DynamicNotifications WHERE MODULEID = ?", wo);
		assertNull(longValue("SELECT USERID FROM UserNotifications WHERE DYNAMICNOTIFICATIONID = ? AND USERID = ?", notifId, admin));
		assertEquals(1L, longValue("SELECT COUNT(*) FROM UserNotifications WHERE DYNAMICNOTIFICATIONID = ? AND USERID = ? AND ISREAD", notifId, tech));
		assertEquals("Request " + wo + " has been assigned to you", socket.last("newNotif").getJSONObject("content").getString("display_message"));
		assertEquals(String.valueOf(before + 1), socket.last("notifCount").getJSONObject("content").getString("COUNT"));

		MDHThreadLocal.setUserId(req);
		// Acting as the requester, marking the work order read clears its one entry and the count
		// returns to its earlier value. A second call finds nothing left and returns 0.
		assertEquals(1, ts.markAllModeuleIdRead(wo, "request"));
		assertEquals(before, count(req));
		assertEquals(0, ts.markAllModeuleIdRead(wo, "request"));
		// A socket opened with no user is expected to be closed at once.
		assertTrue(new FakeSocket(null).closed);
	}

	@Test
	void viewTimeResetAndCountUpdates() throws Exception {
		ts.updateUserViewTime(tech);
		assertTrue(ts.getUserViewTime(tech) <= System.currentTimeMillis());
		ts.resetUserNotificationCount(tech);
		assertEquals(0, count(tech));
		// The 5 ms pause puts the next entries after the view time just stored, so both of them
		// count as unread.
		Thread.sleep(5);
		// The technician is listed twice and gets two entries, so the count becomes 2.
		ts.addUsersNotification("integration_key", 7L, "integration-key-reassign", admin, new ArrayList<>(Arrays.asList(tech, tech)), null);
		assertEquals(2, count(tech));
		// Expected trace: 2, then 1 after the view-time update with 1, then 2 after "inc". The
		// later update with 5 followed by "dec" must end at 0, so the count is not expected to go
		// below zero.
		ts.updateUserViewTime(tech, 1);
		assertEquals(1, count(tech));
		ts.updateUserNotificationCont(tech.toString(), "inc");
		assertEquals(2, count(tech));
		// After "inc" the count is expected to be absent from the cache map under the user's id
		// string.
		assertFalse(((HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT")).containsKey(tech.toString()));
		ts.updateUserViewTime(tech, 5);
		ts.updateUserNotificationCont(tech.toString(), "dec");
		assertEquals(0, count(tech));
	}

	@Test
	void markModuleReadWithoutCachedCountOrBeyondIt() throws Exception {
		FakeSocket socket = new FakeSocket(req);
		MDHThreadLocal.setUserId(req);
		ts.addUsersNotification("request", 21L, "req-reply", admin, new ArrayList<>(Arrays.asList(req)), null);
		// Clearing the cache after adding the entry makes markAllModeuleIdRead work without a
		// cached count.
		CacheUtil.addToCache("USER_NOTIFICATION_COUNT", new HashMap(), null);
		assertEquals(1, ts.markAllModeuleIdRead(21L, "request"));
		ts.addUsersNotification("request", 22L, "req-reply", admin, new ArrayList<>(Arrays.asList(req, req)), null);
		// Changing the returned JSON sets the cached count to 1 only if getNotificationCount
		// returns the cached object, which the test relies on. Marking two entries read against
		// that 1 must push "0", not -1.
		ts.getNotificationCount(req).put("notifCount", 1);
		assertEquals(2, ts.markAllModeuleIdRead(22L, "request"));
		assertEquals("0", socket.last("notifCount").getJSONObject("content").getString("COUNT"));
	}

	@Test
	void markReadThroughV3DeleteAndRefusals() throws Exception {
		ts.addUsersNotification("request", 11L, "req-reply", admin, new ArrayList<>(Arrays.asList(req)), null);
		// MAX finds the entry just added, assuming ids only grow.
		Long id = longValue("SELECT MAX(DYNAMICNOTIFICATIONID) FROM DynamicNotifications");
		ts.markNotificationAsRead(id, req);
		assertEquals(1L, longValue("SELECT COUNT(*) FROM UserNotifications WHERE DYNAMICNOTIFICATIONID = ? AND ISREAD", id));
		// Only the recipient may mark the entry read; the technician is expected to be refused.
		assertThrows(Exception.class, () -> ts.markNotificationAsRead(id, tech));
		assertTrue(ts.deleteNotifications(new Long[] { id }, req, new SDPAPIForm()));
		assertEquals(0L, longValue("SELECT COUNT(*) FROM UserNotifications WHERE DYNAMICNOTIFICATIONID = ?", id));
	}

	@Test
	void displayMessagesPerType() throws Exception {
		Long domain = exec("INSERT INTO DomainInfo (DOMAINNAME) VALUES ('corp.local')");
		// The error log id 900 links the message to the domain row. MESSAGEID 12 is the number of
		// technicians shown in the text.
		exec("INSERT INTO UserOpNotification (ERRORLOGID, MESSAGEID, DOMAINID, HELPDESKID) VALUES (900, 12, ?, 1)", domain);
		JSONObject techCount = ts.getDisplayMessage("Administrator", 900L, "tech-count", admin);
		assertEquals("12 technicians were imported from the domain corp.local", techCount.getString("display_message"));
		assertEquals(domain.longValue(), techCount.getLong("domain_id"));

		Long account = longValue("SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON a.LOGIN_ID = l.LOGIN_ID WHERE l.NAME = 'technician'");
		// A lock only counts as a logged lock when a bad-login row exists for the same account and
		// host.
		Long lock = exec("INSERT INTO LockedAccountDetails (ACCOUNT_ID, IPADDRESS) VALUES (?, '10.0.0.9')", account);
		exec("INSERT INTO AaaAccBadLoginStatus (ACCOUNT_ID, HOST, UPDATEDTIME) VALUES (?, '10.0.0.9', ?)", account, System.currentTimeMillis());
		JSONObject locked = ts.getDisplayMessage("-", lock, "account-locked", admin);
		assertEquals("The account of Technician was locked after failed logins from 10.0.0.9", locked.getString("display_message"));
		assertEquals("true", locked.getString("is_account_locked"));
		// This lock's host has no bad-login row, so is_account_locked must be "false".
		Long unlogged = exec("INSERT INTO LockedAccountDetails (ACCOUNT_ID, IPADDRESS) VALUES (?, '10.0.0.7')", account);
		assertEquals("false", ts.getDisplayMessage("-", unlogged, "account-locked", admin).getString("is_account_locked"));

		assertEquals("Administrator mentioned you in a comment of task 5", ts.getDisplayMessage("Administrator", 5L, "task-comment-mention", tech).getString("display_message"));
		// An unknown notification type is expected to throw, not to return a blank message.
		assertThrows(Exception.class, () -> ts.getDisplayMessage("Administrator", 5L, "no-such-type", tech));
	}

	@Test
	void approvalsRecordsChatsAndSettings() throws Exception {
		// Status 1 is "Pending Approval", so the approval below, stored with status 1, counts as
		// pending.
		assertEquals(1L, ts.getPOApprovalStatusID("Pending Approval"));
		Long level = exec("INSERT INTO ApprovalLevel (STATUS_ID) VALUES (1)");
		exec("INSERT INTO PR_ApprovalLevel (LEVELID, ENTITYID) VALUES (?, 300)", level);
		Long approval = exec("INSERT INTO ApprovalDetails (APPROVAL_LEVEL_ID, APPROVERID, STATUSID) VALUES (?, ?, 1)", level, admin);
		// The acting user is still the administrator, the approver, so entity 300 yields the
		// approval. As the technician it yields null.
		assertEquals(approval, ts.getApprovalIdForUser(300L));
		MDHThreadLocal.setUserId(tech);
		assertNull(ts.getApprovalIdForUser(300L));

		Long task = exec("INSERT INTO TaskDetails (TITLE) VALUES ('Backup')");
		// A task that exists passes the check, and an id with no row fails it.
		assertTrue(ts.isBellNotifEntityIDExist("task-assign", task));
		assertFalse(ts.isBellNotifEntityIDExist("prob-note-mention", 999999L));
		Long wo = exec("INSERT INTO WorkOrder (TITLE) VALUES ('Old')");
		assertFalse(ts.isArchieveWororder(wo));
		exec("INSERT INTO Arc_WorkOrder (WORKORDERID) VALUES (?)", wo);
		assertTrue(ts.isArchieveWororder(wo));

		exec("INSERT INTO Chat_Notifications (CHATID, TO_USER) VALUES (41, ?), (42, ?)", req, req);
		// Two chat rows addressed to the requester give a count of 2.
		assertEquals(2, ts.getChatNotificationCount(req).getInt("count"));

		// With no personalization row the default is expected to be disabled.
		assertFalse(ts.getUserDontDisturbOption(tech).getBoolean("is_enabled"));
		exec("INSERT INTO UserPersonalization (USERID, PARAMETER, PARAMVALUE) VALUES (?, 'dont_disturb_controller', '{\"is_enabled\":true}')", tech);
		assertTrue(ts.getUserDontDisturbOption(tech).getBoolean("is_enabled"));

		assertTrue(ts.isTSEnabled());
		exec("UPDATE GlobalConfig SET PARAMVALUE = 'FALSE' WHERE CATEGORY = 'DYNAMICNOTIFICATIONS' AND PARAMETER = 'ISENABLED'");
		assertFalse(ts.isTSEnabled());
		// Puts the flag back so other tests find dynamic notifications enabled.
		exec("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'DYNAMICNOTIFICATIONS' AND PARAMETER = 'ISENABLED'");
	}
}

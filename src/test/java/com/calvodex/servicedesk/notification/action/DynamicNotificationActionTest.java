/*
 * Tests the notification click-through. Each test inserts a notification and an unread per-user
 * row, then sends redirectModuleUrl through ActionServlet with the default mappings. It checks the
 * redirect URL built for each notify type, the read flag and the portal cookie. The database is
 * booted once, and every test starts on helpdesk 1 with the technician signed in, since the
 * notifications are addressed to that user.
 */
package com.calvodex.servicedesk.notification.action;

import static com.calvodex.servicedesk.notification.util.NotifTestDB.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionServlet;
import com.calvodex.servicedesk.notification.util.NotifTestDB;
import com.calvodex.servicedesk.test.ServletFakes;
import com.calvodex.servicedesk.test.ServletFakes.Req;
import com.calvodex.servicedesk.test.ServletFakes.Res;

import java.util.Map;

import javax.servlet.ServletConfig;

import org.junit.jupiter.api.*;

/** /DynamicNotification.do?method=redirectModuleUrl through the *.do dispatcher and WEB-INF/action-mappings.conf. */
class DynamicNotificationActionTest {
	static Long admin, tech;
	static final ActionServlet servlet = new ActionServlet();

	@BeforeAll
	static void boot() throws Exception {
		NotifTestDB.boot();
		admin = NotifTestDB.userId("administrator");
		tech = NotifTestDB.userId("technician");
		// No MAPPING_FILE parameter is given, so the servlet loads its default mappings.
		servlet.init(ServletFakes.config(ServletConfig.class, ServletFakes.context(Map.of()), Map.of()));
	}

	@BeforeEach
	void signIn() {
		// Cleared first so a portal set by an earlier test on this thread does not carry over.
		MDHThreadLocal.clear();
		MDHThreadLocal.setHelpdeskId(1L);
		AuthUtil.setUserCredential(new Credential(tech));
	}

	private static Long notify(String type, Long moduleId) throws Exception {
		// Owned by the administrator and addressed below to the technician as unread; the
		// generated DynamicNotifications id is returned.
		Long id = exec("INSERT INTO DynamicNotifications (MODULEID, MODULE, NOTIFY_TIME, NOTIFY_TYPE, OWNERID) VALUES (?, 'request', ?, ?, ?)", moduleId, System.currentTimeMillis(), type, admin);
		exec("INSERT INTO UserNotifications (DYNAMICNOTIFICATIONID, USERID, ISREAD) VALUES (?, ?, FALSE)", id, tech);
		return id;
	}

	private static Res click(String type, Long moduleId, Long notifId, String... more) throws Exception {
		Req req = new Req("/DynamicNotification.do").param("method", "redirectModuleUrl").param("notifyType", type)
				.param("moduleId", moduleId.toString()).param("dynamicNotifId", notifId.toString());
		// Extra parameters come as name/value pairs, so more must have an even length.
		for (int i = 0; i < more.length; i += 2) {
			req.param(more[i], more[i + 1]);
		}
		Res res = new Res();
		servlet.service(req.request(), res.response());
		return res;
	}

	@Test
	void marksReadAndRedirectsPerType() throws Exception {
		Long wo = exec("INSERT INTO WorkOrder (TITLE) VALUES ('Mail down')");
		Long notif = notify("req-assign", wo);
		// openInIframe=true appends the frame flags to the request detail URL.
		assertEquals("/ui/requests?mode=detail&from=notification&id=" + wo + "&externalframe=true&previewSlider=true&noheader=true",
				click("req-assign", wo, notif, "openInIframe", "true").redirect);
		// The click marks the technician's row read.
		assertEquals(1L, longValue("SELECT COUNT(*) FROM UserNotifications WHERE DYNAMICNOTIFICATIONID = ? AND ISREAD", notif));

		// tech-count redirects to setup only when helpdeskid is sent; the same click without it
		// gives no redirect.
		assertEquals("/ui/setup?type=technicians&from=notification&domain_id=77&PORTALID=1", click("tech-count", 77L, notify("tech-count", 77L), "helpdeskid", "1").redirect);
		assertNull(click("tech-count", 77L, notify("tech-count", 77L)).redirect);

		// A level is linked to the request with the technician as approver, and the redirect
		// carries that approval's id.
		Long level = exec("INSERT INTO ApprovalLevel (STATUS_ID) VALUES (1)");
		exec("INSERT INTO WO_ApprovalLevel (LEVELID, WORKORDERID) VALUES (?, ?)", level, wo);
		Long approval = exec("INSERT INTO ApprovalDetails (APPROVAL_LEVEL_ID, APPROVERID, STATUSID) VALUES (?, ?, 1)", level, tech);
		assertEquals("/ui/requests?mode=detail&from=notification&tab=approvals&id=" + wo + "&approval_id=" + approval + "&PORTALID=1",
				click("req-approval", wo, notify("req-approval", wo)).redirect);
		// Purchase 55 has no approval row, so approval_id is rendered as null.
		assertEquals("/ui/purchase?mode=approval&from=notification&id=55&approval_id=null&PORTALID=1", click("PR-approval", 55L, notify("PR-approval", 55L)).redirect);
		assertEquals("/ui/tasks?mode=detail&from=notification&taskId=9", click("task-comment-reply", 9L, notify("task-comment-reply", 9L)).redirect);
		assertEquals("/ui/print?entity_id=4&module=problem", click("prob-note-mention", 4L, notify("prob-note-mention", 4L)).redirect);
	}

	@Test
	void recordOfAnotherPortalSwitchesPortalWithCookie() throws Exception {
		Long portal = exec("INSERT INTO HelpDeskDetails (NAME, ISDEFAULT, STATUS, RANGE_START) VALUES ('IT Europe', FALSE, 'Active', 1000000)");
		try {
			exec("INSERT INTO PortalUsers (HELPDESKID, USERID, ISTECHNICIAN, ISOWNER, ISDEFAULT) VALUES (?, ?, TRUE, FALSE, FALSE)", portal, tech);
			// The id 1000005 lies above the new portal's RANGE_START of 1000000, which is how this
			// record belongs to that portal here.
			Long wo = 1000005L;
			exec("INSERT INTO WorkOrder (WORKORDERID, TITLE) VALUES (?, 'VPN')", wo);
			Res res = click("notes-add", wo, notify("notes-add", wo));
			assertEquals("/ui/requests?mode=detail&from=notification&id=" + wo, res.redirect);
			// The redirect is paired with a PORTALID cookie holding the new portal's id.
			assertEquals("PORTALID", res.cookies.get(0).getName());
			assertEquals(portal.toString(), res.cookies.get(0).getValue());
		} finally {
			exec("UPDATE PortalUsers SET ISDEFAULT = TRUE WHERE USERID = ? AND HELPDESKID = 1", tech);
			exec("DELETE FROM PortalUsers WHERE HELPDESKID = ?", portal);
			exec("DELETE FROM HelpDeskDetails WHERE ID = ?", portal);
		}
	}

	@Test
	void notificationOfAnotherUserIsNotFollowed() throws Exception {
		Long notif = notify("req-assign", 3L);
		// The administrator clicks the technician's notification: no redirect, status 200, and the
		// row stays unread.
		AuthUtil.setUserCredential(new Credential(admin));
		Res res = click("req-assign", 3L, notif);
		assertNull(res.redirect);
		assertEquals(200, res.status);
		assertEquals(0L, longValue("SELECT COUNT(*) FROM UserNotifications WHERE DYNAMICNOTIFICATIONID = ? AND ISREAD", notif));
	}
}

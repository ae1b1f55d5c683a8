/*
 * Exercises the What's New tour against a booted test database, as the technician, the
 * administrator and the requester in turn. One-time setup records an upgrade from 14700 to 14810,
 * gives the administrator a default project role and deletes any saved progress file. The single
 * test then fetches tours, saves slide progress and checks the refusals. The static `util` and the
 * progress file are shared with WhatsNewUtil, so the assertions rely on this order and on no
 * earlier caller in the JVM. Cleanup deletes the file and drops the cached progress so a later run
 * starts fresh.
 */
package com.calvodex.servicedesk.utils;

import static com.calvodex.servicedesk.notification.util.NotifTestDB.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.util.NotifTestDB;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.*;

/** The tour of the shipped build (server/custom/ProductTour/WhatsNew/14810) on a setup upgraded from 14700. */
class WhatsNewUtilTest {
	/**
	 * Progress of every user for the 14810 tour is read from and written to this file under the
	 * server root directory.
	 */
	static final File PROGRESS = new File(SDDataManager.getInstance().getRootDir() + "custom/ProductTour/WhatsNew/14810/UserProgress.json");
	static Long admin, tech, requester;
	static WhatsNewUtil util;

	@BeforeAll
	static void boot() throws Exception {
		NotifTestDB.boot();
		util = WhatsNewUtil.getInstance();
		admin = NotifTestDB.userId("administrator");
		tech = NotifTestDB.userId("technician");
		requester = NotifTestDB.userId("requester");
		// The history row is inserted only when the table is empty, so a database that already has
		// upgrade history keeps it unchanged.
		if (longValue("SELECT COUNT(*) FROM UpgradeHistory") == 0L) {
			exec("INSERT INTO UpgradeHistory (\"FROM\", \"TO\", UPGRADETIME) VALUES (14700, 14810, 0)");
		}
		exec("MERGE INTO UserDefaultProjectRole (USERID, ROLENAME) KEY (USERID) VALUES (?, 'Project Manager')", admin);
		// Deleting the file makes the first fetch start with no saved progress, which is why
		// lastSlide is expected to be "0".
		PROGRESS.delete();
	}

	@AfterAll
	static void dropProgress() {
		PROGRESS.delete();
		util.dropProgressCacheObj();
	}

	static HttpSession session() {
		Map<String, Object> attributes = new HashMap<String, Object>();
		// A minimal session backed by a map: only getAttribute and setAttribute do anything, and
		// every other method returns null.
		return (HttpSession) Proxy.newProxyInstance(WhatsNewUtilTest.class.getClassLoader(), new Class<?>[] { HttpSession.class }, (p, m, a) ->
				"getAttribute".equals(m.getName()) ? attributes.get(a[0]) : "setAttribute".equals(m.getName()) ? attributes.put((String) a[0], a[1]) : null);
	}

	/**
	 * Flattens the slide groups into one id list in display order; for example, groups
	 * [{data:[1]},{data:[3]}] give ["1","3"].
	 */
	static List<String> slideIds(JSONObject tour) {
		List<String> ids = new ArrayList<String>();
		JSONArray slides = tour.getJSONArray("slides");
		for (int i = 0; i < slides.length(); i++) {
			for (Object slide : slides.getJSONObject(i).getJSONArray("data")) {
				ids.add(((JSONObject) slide).getString("id"));
			}
		}
		return ids;
	}

	@Test
	void tourByRolesProgressAndRefusals() throws Exception {
		// the first What's New calls after a start (nothing else in this JVM asks it first)
		MDHThreadLocal.setUserId(tech);
		HttpSession techSession = session();
		JSONObject tour = util.getWhatsNewTour(techSession, "14810");
		assertEquals(List.of("1", "3"), slideIds(tour));
		assertEquals("0", tour.getString("lastSlide"));
		// Both 14710 and 14810 are listed even though the setup recorded the upgrade only from
		// 14700.
		assertEquals("[\"14710\",\"14810\"]", util.getToursToDisplay().toString());
		assertEquals("14810", WhatsNewUtil.getWhatsNewLatestVersion());
		// the latest version leaves the listed order of the tours
		Field tours = WhatsNewUtil.class.getDeclaredField("tours_to_load");
		tours.setAccessible(true);
		// Clearing the cached private static field forces the list to be rebuilt; the rebuilt list
		// must keep the same order.
		tours.set(null, null);
		assertEquals("[\"14710\",\"14810\"]", util.getToursToDisplay().toString());
		assertTrue(util.isWhatsNewTourRequired(tech));
		Field migrated = WhatsNewUtil.class.getDeclaredField("isMigratedSetup");
		migrated.setAccessible(true);
		// Clearing this cached flag makes the next calls work it out again instead of reusing the
		// earlier value.
		migrated.set(null, null);
		assertTrue(util.updateLastSlide(techSession, "3", "14810"));
		// Saving the same slide twice still reports true, so repeated updates are accepted.
		assertTrue(util.updateLastSlide(techSession, "3", "14810"));
		assertEquals("3", util.getWhatsNewTour(techSession, "14810").getString("lastSlide"));
		assertFalse(util.isWhatsNewTourRequired(tech));
		assertTrue(util.isWhatsNewTourRequired(admin));
		// The technician gets an empty slide list for 14710 rather than null.
		assertEquals(0, util.getWhatsNewTour(techSession, "14710").getJSONArray("slides").length());
		// An unknown version yields null, which is different from the false given to a user
		// without a tour.
		assertNull(util.updateLastSlide(techSession, "1", "99999"));

		MDHThreadLocal.setUserId(admin);
		assertEquals(List.of("1", "2", "4"), slideIds(util.getWhatsNewTour(session(), "14810")));
		MDHThreadLocal.setUserId(requester);
		// The requester sees no tour at all, and a progress update for the requester is refused
		// with false.
		assertNull(util.getWhatsNewTour(session(), "14810"));
		assertFalse(util.updateLastSlide(session(), "1", "14810"));
	}
}

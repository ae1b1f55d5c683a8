/*
 * Boots the application once on an in-memory H2 database. It then checks that GlobalConfigUtil
 * reads seeded settings and that addOrUpdateGlobalConfig changes an existing value. It also checks
 * that addOrUpdateGlobalConfig creates a missing parameter, which the three-argument lookup
 * otherwise answers with its default.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.SDStartupListener;

class GlobalConfigUtilTest {
	@BeforeAll
	static void boot() {
		if (System.getProperty("sd.db.url") == null) {
			System.setProperty("sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1");
		}
		SDStartupListener.boot();
	}

	@Test
	void bootSeedsSettingsThatAddOrUpdateChanges() throws Exception {
		GlobalConfigUtil util = GlobalConfigUtil.getInstance();
		assertEquals("15", util.getGlobalConfigValue("Upload_Throttle_Limit", "FileAttachment"));
		util.addOrUpdateGlobalConfig("Upload_Throttle_Limit", "FileAttachment", "20");
		assertEquals("20", util.getGlobalConfigValue("Upload_Throttle_Limit", "FileAttachment"));
		// Puts the seeded value of 15 back, so later code reading this setting in the same
		// database sees what boot stored.
		util.addOrUpdateGlobalConfig("Upload_Throttle_Limit", "FileAttachment", "15");

		assertEquals("none", util.getGlobalConfigValue("TEST_PARAMETER", "TEST_CATEGORY", "none"));
		util.addOrUpdateGlobalConfig("TEST_PARAMETER", "TEST_CATEGORY", "set");
		assertEquals("set", util.getGlobalConfigValue("TEST_PARAMETER", "TEST_CATEGORY", "none"));
	}
}

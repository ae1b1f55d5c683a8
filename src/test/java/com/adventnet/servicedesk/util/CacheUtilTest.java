/*
 * Checks that cached entries are tied to table names. After booting the application on an H2
 * database, it caches three entries, each tagged with a table. It inserts one AaaRole row through
 * DataAccess. Only the entries tagged with AaaRole should disappear, while the entry tagged with
 * GlobalConfig stays.
 */
package com.adventnet.servicedesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.server.SDStartupListener;

class CacheUtilTest {
	@BeforeAll
	static void boot() {
		// The in-memory H2 URL is set only when none was given, so a URL passed to the test run
		// wins. DB_CLOSE_DELAY=-1 keeps the database alive between connections.
		if (System.getProperty("sd.db.url") == null) {
			System.setProperty("sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1");
		}
		SDStartupListener.boot();
	}

	@Test
	void entriesOfAChangedTableAreDropped() throws Exception {
		CacheUtil.addToCache("TEST_ROLES", "roles", Collections.singletonList("AAAROLE"));
		CacheUtil.addToLRUCache("TEST_ROLE", 1L, "role", Collections.singletonList("AaaRole"));
		CacheUtil.addToCache("TEST_SETTINGS", "settings", Collections.singletonList("GlobalConfig"));

		DataObject dataObject = new WritableDataObject();
		Row role = new Row("AaaRole");
		role.set("NAME", "TestRole");
		dataObject.addRow(role);
		DataAccess.add(dataObject);

		// The plain cache and the LRU cache both react to the same insert. The settings entry
		// surviving shows the drop is selective, not a full clear.
		assertNull(CacheUtil.getFromCache("TEST_ROLES"));
		assertNull(CacheUtil.getFromLRUCache("TEST_ROLE", 1L));
		assertEquals("settings", CacheUtil.getFromCache("TEST_SETTINGS"));
	}
}

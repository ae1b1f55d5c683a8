/*
 * Tests I18NUtil on the notification test database, with the administrator as the current user.
 * The first test takes one custom text through writing, reading back through another user's
 * bundle, bulk replacement and reset. It compares SystemLog and AdminAuditHistory counts against
 * baselines taken at its start. The second test covers the language list and its narrowing when
 * rebranded, along with custom locales, RTL, field labels and the custom scripts file.
 */
package com.adventnet.servicedesk.utils;

import static com.calvodex.servicedesk.notification.util.NotifTestDB.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.i18n.I18NResource;
import com.calvodex.servicedesk.notification.util.NotifTestDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.*;

class I18NUtilTest {
	/**
	 * The custom file for en_US and id 1. AfterAll deletes it, so nothing written here outlives
	 * the class.
	 */
	static final File CUSTOM = new File(I18NResource.APP_RES.getPropsDir() + "ApplicationResources_en_US_common_1.properties");
	static final I18NUtil util = I18NUtil.getInstance();

	@BeforeAll
	static void boot() throws Exception {
		NotifTestDB.boot();
		MDHThreadLocal.setUserId(NotifTestDB.userId("administrator"));
	}

	@AfterAll
	static void dropCustomFile() {
		CUSTOM.delete();
		// Clears the JDK ResourceBundle cache, so bundles loaded from the deleted file are not
		// served later in the same JVM.
		ResourceBundle.clearCache();
	}

	@Test
	void customTextsAreWrittenReadBackReplacedAndReset() throws Exception {
		// Baselines come first because earlier activity may already have left rows, so the test
		// asserts only on differences.
		long logs = longValue("SELECT COUNT(*) FROM SystemLog WHERE ENTITY = 'Translations'");
		long audits = longValue("SELECT COUNT(*) FROM AdminAuditHistory");
		assertEquals("Total", util.getEnglishProps().getProperty("sdp.common.total"));
		// The returned text keeps the b markup but loses the script element: the value is cleaned
		// rather than rejected.
		assertEquals("Grand <b>total</b>", util.modifyI18nProp("sdp.common.total", "Grand <b>total</b><script>x()</script>", "en_US", 1L));
		assertTrue(CUSTOM.isFile());
		assertEquals(1, util.getMyModifCount("en_US", 1L));
		assertEquals("Grand <b>total</b>", new SDResourceBundle(NotifTestDB.userId("technician")).getString("sdp.common.total"));
		// A value that is nothing but a script is refused with an exception instead of being
		// stored empty.
		assertThrows(Exception.class, () -> util.modifyI18nProp("sdp.common.link", "<script>x()</script>", "en_US", 1L));

		// Of the two keys, only sdp.common.total holds "Grand". Its custom text becomes "Sum
		// <b>total</b>", the modification count goes from 1 to 2, and one audit row is added.
		assertEquals("Sum", util.replaceI18nProps("Grand", "Sum", new String[] { "sdp.common.total", "sdp.common.link" }, "en_US", 1L));
		assertEquals("Sum <b>total</b>", util.getCustomProps("en_US", 1L).getProperty("sdp.common.total"));
		assertEquals(2, util.getMyModifCount("en_US", 1L));
		assertEquals(audits + 1, longValue("SELECT COUNT(*) FROM AdminAuditHistory"));

		// Reset returns the stock text and removes the key from the custom file. The other user's
		// bundle and the language props then fall back to "Total", and three Translations log rows
		// are expected across the calls above.
		assertEquals("Total", util.resetI18nProp("sdp.common.total", "en_US", 1L));
		assertNull(util.getCustomProps("en_US", 1L).getProperty("sdp.common.total"));
		assertEquals("Total", new SDResourceBundle(NotifTestDB.userId("technician")).getString("sdp.common.total"));
		assertEquals("Total", util.getLanguageProps("en_US", true).getProperty("sdp.common.total"));
		assertEquals(logs + 3, longValue("SELECT COUNT(*) FROM SystemLog WHERE ENTITY = 'Translations'"));
	}

	@Test
	void languagesLocalesAndSettings() throws Exception {
		assertEquals(Arrays.asList("en_US", "fr_FR", "de_DE", "es_ES"), new ArrayList<>(util.getSupportedLanguages().keySet()));
		// The rebranding flag is changed straight in the database and restored in finally, so a
		// failing assertion can't leave only one language for later tests.
		exec("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'REBRANDING' AND PARAMETER = 'IS_REBRANDED'");
		try {
			assertEquals(Arrays.asList("en_US"), new ArrayList<>(util.getSupportedLanguages().keySet()));
		} finally {
			exec("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'REBRANDING' AND PARAMETER = 'IS_REBRANDED'");
		}
		// The custom locale is built from the language, "common" and the given id, so France with
		// 7 gives fr_FR_common_1.
		assertEquals("fr_FR_common_1", util.getCustomLocale(Locale.FRANCE, 7L).toString());
		assertTrue(util.isRTLEnabled());
		assertEquals("Validity", I18NUtil.getI18NFieldName("integration_key", "validity"));
		// An unknown field name comes back unchanged rather than failing.
		assertEquals("no_such_field", I18NUtil.getI18NFieldName("integration_key", "no_such_field"));
		util.addCustomScriptsFile();
		assertTrue(new File(SDDataManager.getInstance().getRootDir() + "custom/scripts/CustomScripts.js").isFile());
	}
}

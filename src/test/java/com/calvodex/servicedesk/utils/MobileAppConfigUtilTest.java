/*
 * Tests MobileAppConfigUtil on the database that NotifTestDB boots, reading the seeded settings as
 * a data object, as typed JSON and through the v3 list API. Every test that changes rows puts them
 * back in a finally block. All tests share one database, and later checks expect the seeded
 * 30-minute timeout and screen captures turned off.
 */
package com.calvodex.servicedesk.utils;

import static com.calvodex.servicedesk.notification.util.NotifTestDB.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.notification.util.NotifTestDB;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.*;

/** The seeded SECURITY_SETTINGS rows, typed by the mobile_app_config entity, and their v3 GET. */
class MobileAppConfigUtilTest {

	@BeforeAll
	static void boot() {
		NotifTestDB.boot();
	}

	@Test
	void settingsAsDataObjectTypedJsonAndSecurityProps() throws Exception {
		// Five rows are seeded under security_settings; an unknown category gives a data object
		// without the MOBILEAPPCONFIG table.
		assertEquals(5, MobileAppConfigUtil.getMobileAppConfigurationsAsDO("security_settings").size("MOBILEAPPCONFIG"));
		assertFalse(MobileAppConfigUtil.getMobileAppConfigurationsAsDO("OTHER").containsTable("MOBILEAPPCONFIG"));
		JSONObject config = MobileAppConfigUtil.getMobileAppConfigurationsAsJson(MobileAppConfigUtil.SECURITY_SETTINGS);
		// Values come back typed under lowercase keys: Boolean for flags and Long for the timeout.
		assertEquals(Boolean.TRUE, config.get("allow_paste_option"));
		assertEquals(30L, config.get("session_timeout_in_mins"));
		assertTrue(MobileAppConfigUtil.isMobileAppSessionTimeoutEnabled());
		assertEquals(30L, MobileAppConfigUtil.mobileAppSessionTimeoutInMins());
		// The security props hold only the three flags, without the timeout.
		assertTrue(new JSONObject("{\"allow_paste_option\":true,\"allow_attachment_operations\":true,\"allow_screen_captures\":false}")
				.similar(MobileAppConfigUtil.getSecurityPropsForMobileApp()));

		exec("UPDATE MOBILEAPPCONFIG SET PARAMVALUE = '15' WHERE PARAMETER = 'SESSION_TIMEOUT_IN_MINS'");
		try {
			assertEquals(15L, MobileAppConfigUtil.mobileAppSessionTimeoutInMins());
			// An unreadable value leaves the 30-minute default
			exec("UPDATE MOBILEAPPCONFIG SET PARAMVALUE = 'soon' WHERE PARAMETER = 'SESSION_TIMEOUT_IN_MINS'");
			assertEquals(30L, MobileAppConfigUtil.mobileAppSessionTimeoutInMins());
		} finally {
			exec("UPDATE MOBILEAPPCONFIG SET PARAMVALUE = '30' WHERE PARAMETER = 'SESSION_TIMEOUT_IN_MINS'");
		}
	}

	@Test
	void eachCategoryGetsItsOwnSettings() throws Exception {
		// A row in another category must not show up under OTHER and must show up under GENERAL.
		exec("INSERT INTO MOBILEAPPCONFIG (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('GENERAL', 'ALLOW_PASTE_OPTION', 'false')");
		try {
			assertTrue(MobileAppConfigUtil.getMobileAppConfigurationsAsJson("OTHER").isEmpty());
			assertEquals(Boolean.FALSE, MobileAppConfigUtil.getMobileAppConfigurationsAsJson("GENERAL").get("allow_paste_option"));
		} finally {
			exec("DELETE FROM MOBILEAPPCONFIG WHERE CATEGORY = 'GENERAL'");
		}
	}

	private static APIRequest getThroughAPI(String login) throws Exception {
		// The call runs as the given login's user, so the thread's user decides who is answered.
		MDHThreadLocal.setUserId(userId(login));
		return SDPAPIUtil.invokeListAPICall("mobile_app_config", null, null, null, false, false);
	}

	@Test
	void apiGetAnswersTheSettingsToAdministrators() throws Exception {
		JSONObject config = getThroughAPI("administrator").result.getResultJSON(EntityOperation.GET).getJSONObject("mobile_app_config");
		assertEquals(Boolean.FALSE, config.get("allow_screen_captures"));
		assertEquals(30L, config.get("session_timeout_in_mins"));
		exec("UPDATE MOBILEAPPCONFIG SET PARAMVALUE = 'true' WHERE PARAMETER = 'ALLOW_SCREEN_CAPTURES'");
		try {
			assertEquals(Boolean.TRUE, getThroughAPI("administrator").result.getResultJSON(EntityOperation.GET).getJSONObject("mobile_app_config").get("allow_screen_captures"));
		} finally {
			exec("UPDATE MOBILEAPPCONFIG SET PARAMVALUE = 'false' WHERE PARAMETER = 'ALLOW_SCREEN_CAPTURES'");
		}
		// A requester is expected to get failure code 4002.
		assertEquals(4002, SDPAPIUtil.getFailure(getThroughAPI("requester")).getCode());
	}
}

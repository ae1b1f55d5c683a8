package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

/**
 * Names of the analytics quick setup.
 */
public interface AplusQSConstants {

	/** The state of the quick setup, under zreports/aplus of the server home. */
	String APLUS_QS_JSON_FILE = "aplusQuickSetup.json";
}

/*
 * String constants shared by the integration: the on-premises template account, the prefix of
 * default workspace names and the labels of the e-mail and token fields.
 */
package com.calvodex.zrmeinteg.common;

/**
 * Names and labels of the advanced analytics integration.
 */
public interface ZRMEHandlerConstant {

	/** The template user of an on-premises analytics server. */
	String ZROP_TPLT_EMAILID = "template@analytics.local";

	/** The start of the default workspace name. */
	String ME_SERVICEDESK_PLUS_ANALYTICS = "Service Desk Analytics";

	String report_server_product_name = "Analytics Plus";

	String zr_email_label = "Email ID";

	String zr_atkey_label = "Auth Token";
}

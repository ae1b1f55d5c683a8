/*
 * Shared constants for fetching and sending mail. They cover module and schedule names, keys for
 * mailbox, Graph and error-folder settings, API names for the parts of the mail flow, and numeric
 * codes for mail-move results and schedule stop reasons. The MailProperty enum lists the readable
 * parts of a message, and PropertyType splits them into a basic group and an other group with a
 * membership test. Most members are static final, but approval_notifications and each PropertyType
 * list are public and can be changed.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.Arrays;

public class MailConstants {
	/**
	 * Names of the mail-fetching schedule and template. MAILFETCHINGMODULE and MAILSENDING_MODULE
	 * name the fetching and sending modules.
	 */
	public static final String MAILFETCHINGSCHEDULE = "MailFetchingSchedule";		    		/* No I18N */
	public static final String MAILFETCHINGTEMPLATE = "MailFetchingTemplate";		    		/* No I18N */
	public static final String MAILFETCHINGMODULE = "MAIL_FETCHING";							/* No I18N */
	public static final String MAILSETTINGS = "Email Settings";									/* No I18N */
	/**
	 * Module names, held as plain strings, for requests, changes, releases, approvals, purchase
	 * orders and purchase requests.
	 */
	public static final String REQUESTMODULE = "Request";										/* No I18N */
	public static final String CHANGEMODULE = "Change";										/* No I18N */
	public static final String RELEASEMODULE = "Release";										/* No I18N */
	public static final String APPROVALMODULE = "Approval";										/* No I18N */
	public static final String PURCHASEORDERMODULE = "PurchaseOrder";									/* No I18N */
	public static final String PURCHASEREQUESTMODULE = "PurchaseRequest";									/* No I18N */

	/**
	 * Keys for a Graph mailbox configuration: endpoint, proxy, OAuth credential id and mail id,
	 * plus the incoming and debug flags.
	 */
	public static final String GRAPHENDPOINT = "GRAPHENDPOINT";
	public static final String GRAPHPROXYID = "GRAPHPROXYID";
	public static final String GRAPHOAUTHCREDID = "GRAPHOAUTHCREDID";
	public static final String ISINCOMING = "ISINCOMING";
	public static final String ISDEBUGENABLED = "ISDEBUGENABLED";
	public static final String GRAPHPROXY = "GRAPHPROXY";
	public static final String GRAPHEMAILID = "GRAPHEMAILID";

	/**
	 * Names treated as approval notifications. The array is public and not final, so any caller
	 * can replace it or change an entry.
	 */
	public static String[] approval_notifications = {"REQ_APPROVAL", "POPendingApprovalNotification", "PRPendingApprovalNotification"}; /* No I18N */
	
	/***** File Name Constants ******/
	public static final String APPROVER_REPLY="approver_reply";

	/***** Req Inv Constants started from here ****/
	public static final String PROCESS_MSG_CONTENT_ATTACHMENT="processboth";
	/**
	 * Together with PROCESS_MSG_CONTENT_ATTACHMENT above, these choose whether both content and
	 * attachments, only the content, or only the attachments are processed.
	 */
	public static final String PROCESS_MSG_CONTENT="processcontentalone";
	public static final String PROCESS_MSG_ATTACHMENT="processattachmentalone";
 	/***** Req Inv Constants ends here ****/
	
		
	/********* Mail Fetching Configurations Constants ****/	
	public static final String ATTACHMENTSIZE = "ATTACHMENTSIZE";				//No I18N
	/**
	 * Keys of mail-fetching settings, such as attachment size, antivirus scan and the error folder
	 * and its notifications.
	 */
	public static final String AVSCAN = "AVSCAN";								//No I18N
	public static final String ERROR_FOLDER_ENABLED = "ERRORFOLDERENABLED";				//No I18N
	public static final String ERROR_FOLDER_NAME = "ERRORFOLDERNAME";				//No I18N
	public static final String ERROR_FOLDER_IDENTIFIER = "ERRORFOLDERIDENTIFIER";				//No I18N
	public static final String ERROR_MAILS_THRESHOLD = "ERRORMAILSTHRESHOLD";		//No I18N
	public static final String ERROR_MAIL_NOTIFICATION_ENABLED = "ERRORMAILNOTIFICATIONENABLED";	   //No I18N
	public static final String ERROR_MAIL_PASSWORD = "ERRORMAILPASSWORD";	
	/**
	 * These three are int values in their own right, while the strings above are keys that name
	 * settings.
	 */
	public static final int ERRORMAIL_SKIP_THRESHOLD = 2;
	public static final int ERRORMAIL_SKIPMAP_THRESHOLD = 10;
	public static final int DELETION_ERROR_THRESHOLD = 20;
	public static final String FETCHING_MAILBOX_CONNECTIVITY = "FETCHING_MAILBOX_CONNECTIVITY"; //No I18N
	public static final String CONSECUTIVE_RETRY_THRESHOLD = "CONSECUTIVE_RETRY_THRESHOLD"; //No I18N
	public static final String NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED"; //No I18N
	public static final String MAILFETCHING_CONNECTIVITY_ISSUE = "mailfetching-connectivity-issue";
	public static final String MAILSENDING_MODULE = "MAIL_SENDING";
	public static final String MAILFETCHING_STOPPED = "mailfetching-stopped";
	public static final String ERROR_WHILE_UPLOADING = "ERROR_WHILE_UPLOADING"; //No I18N
	
	/******** Mail FLow configurations ****/
	public static final String INCOMING_JAVAMAIL_API = "incoming_javamail";				//No I18N
	/**
	 * API names for each part of the mail flow. They cover incoming and outgoing mail for
	 * JavaMail, EWS and Graph, plus common properties, the spam filter, the parser, the delimiter
	 * and the schedule.
	 */
	public static final String INCOMING_EWSMAIL_API = "incoming_ewsmail";				//No I18N
	public static final String COMMON_MAIL_PROPERTY_API = "common_mail_property";		//No I18N
	public static final String OUTGOING_JAVAMAIL_API = "outgoing_javamail";				//No I18N
	public static final String OUTGOING_EWSMAIL_API = "outgoing_ewsmail";				//No I18N
	public static final String SPAM_FILTER_API = "spam_filter";							//No I18N
	public static final String EMAIL_PARSER_API = "email_parser";						//No I18N
	public static final String DELIMITER_API = "delimiter";
	public static final String MAIL_SCHEDULE_API = "mail_schedule";
	public static final String INCOMING_GRAPHMAIL_API = "incoming_graphmail"; //No I18N
	public static final String OUTGOING_GRAPHMAIL_API = "outgoing_graphmail"; //No I18N

	public static final String MAIL_FLOW = "mailflow";						//No I18N
	
	/**
	 * Result codes 1 to 4 for moving mails. Code 3 is the failure caused by the feature being
	 * disabled, and code 4 means no mails were there to move.
	 */
	public static final int MOVEMAILS_SUCCESS = 1;
	public static final int MOVEMAILS_FAILURE = 2;
	public static final int MOVEMAILS_FAILURE_SINCE_DISABLED = 3; 
	public static final int MOVEMAILS_NO_MAILS_TO_MOVE = 4;
	
	// error pop up config constatnts start here //

	public enum MailProperty {
		/**
		 * Each readable part of a message. PropertyType below puts every one of these 22 constants
		 * into exactly one group.
		 */
		FROM_ADDRESS, TO_ADDRESS, CC_ADDRESS, BCC_ADDRESS, SUBJECT, MESSAGE_ID, INREPLYTO_HEADER, REFERENCES_HEADER, REPLY_ADDRESS, RECEIVED_DATE, SENT_DATE, SENDER_NAME, ALL_HEADERS, XMAILER, XCOMMENTS, XCOMMENTS2, XPRIORITY, MAILSIZE, FLAGSTATUS, MAILCONTENT, ATTACHMENT, INLINE
	}

	public enum PropertyType {
		/**
		 * BASIC_PROPERTIES holds 14 entries and OTHER_PROPERTIES holds 8. MAILSIZE is basic
		 * although it is declared among the X headers, so group membership must be tested with
		 * contains and not by ordinal.
		 */
		BASIC_PROPERTIES(MailProperty.FROM_ADDRESS, MailProperty.TO_ADDRESS, MailProperty.CC_ADDRESS, MailProperty.BCC_ADDRESS, MailProperty.SUBJECT, MailProperty.MESSAGE_ID, MailProperty.INREPLYTO_HEADER, MailProperty.REFERENCES_HEADER, MailProperty.REPLY_ADDRESS, MailProperty.RECEIVED_DATE, MailProperty.SENT_DATE, MailProperty.SENDER_NAME, MailProperty.ALL_HEADERS, MailProperty.MAILSIZE), OTHER_PROPERTIES(MailProperty.XMAILER, MailProperty.XCOMMENTS, MailProperty.XCOMMENTS2, MailProperty.XPRIORITY, MailProperty.FLAGSTATUS, MailProperty.MAILCONTENT, MailProperty.ATTACHMENT, MailProperty.INLINE);

		/**
		 * Filled once per constant by the constructor. The list is public and mutable, so adding
		 * an entry changes what contains returns for every caller.
		 */
		public ArrayList<MailProperty> mailPropertyArrayList = new ArrayList<MailProperty>();
		
		PropertyType(MailProperty... mailPropertyArray){
			mailPropertyArrayList.addAll(Arrays.asList(mailPropertyArray));
		}
		/**
		 * A linear search over at most 14 entries. A null argument returns false, because no list
		 * holds null.
		 */
		public boolean contains(MailProperty name) {
			return mailPropertyArrayList.contains(name);
		}
	}
	
	// error pop up config constatnts end here //
	
	/****** Schedule stop reason starts here *********/
	
	public static final int MAILSCHEDULE_STOPPED_FROM_UI = 1;
	/**
	 * Together with code 1 above, codes 2 to 4 record why a mail schedule stopped: a configuration
	 * change, an error, or a retired or expired portal.
	 */
	public static final int MAILSCHEDULE_STOPPED_BY_CONFIGURATION_CHANGES = 2;
	public static final int MAILSCHEDULE_STOPPED_BY_ERROR = 3;
	public static final int MAILSCHEDULE_STOPPED_SINCE_RETIRED_OR_EXPIRED_PORTAL = 4;
	
	/**
	 * Names used for mail operations and for the recoverable out-of-quota notification of mail
	 * fetching.
	 */
	public static final String ESM_MAIL_OPERATION = "esm_mail_operation"; //No I18N
	public static final String RECOVERABLE_QUOTA_NOTIFICATION = "RECOVERABLE_QUOTA_NOTIFICATION"; //No I18N
	public static final String MAILFETCHING_RECOVERABLE_OUT_OF_QUOTA = "mailfetching-recoverable-quota"; //No I18N


	/****** Schedule stop reason ends here *********/
	
	public static final String EWS = "ews"; //No I18N
    /**
     * Lower-case names for the EWS and Graph mail types, separate from the upper-case GRAPH*
     * setting keys above.
     */
    public static final String GRAPH = "graph"; //No I18N
}

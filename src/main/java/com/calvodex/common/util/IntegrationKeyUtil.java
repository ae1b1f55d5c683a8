/*
 * Looks up, reassigns and sends notifications about integration keys. It works from a cached
 * DataObject of key definitions and role links whose INTEGRATIONKEY values are decrypted once,
 * when that cache is filled. Lookups by key text, owner or role all read the DataObject built by
 * getIntegrationKeyCacheDO. Ownership changes write through UpdateQuery and then go out as e-mail
 * and bell notifications. Several steps read the helpdesk held in MDHThreadLocal, so the
 * per-portal paths switch it for each portal and restore it afterwards. Role lists combine direct
 * role links with implied roles read from a second cached join of AaaImpliedRole and AaaRole.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.IntegrationKeyEntityHandler;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton with no per-instance fields; all cached data lives in the cache repository under the
 * three keys below.
 */
public class IntegrationKeyUtil {

	/**
	 * Set together with the instance in getInstance; because the constructor is private, any
	 * instance method runs after it has been assigned.
	 */
	private static Logger logger;

	private static IntegrationKeyUtil instance = null;

	/**
	 * Cache key for the cloned key-definition DataObject in which each INTEGRATIONKEY has already
	 * been decrypted.
	 */
	private static final String INTEGRATION_KEY_DETAILS_DO = "INTEGRATION_KEY_DETAILS_DO";
	
	/**
	 * Common-cache key for the AaaImpliedRole rows left-joined to AaaRole, shared by all
	 * implied-role lookups.
	 */
	private static final String INTEGRATION_KEY_IMPLIED_ROLES_DO = "INTEGRATION_KEY_IMPLIED_ROLES_DO";
	
	/**
	 * Cache key for the AaaLogin rows of every user who owns at least one key.
	 */
	private static final String INTEGRATION_KEY_OWNER_LOGIN_DO = "INTEGRATION_KEY_OWNER_LOGIN_DO";

	
	private IntegrationKeyUtil() {
	}

	/**
	 * Synchronized so that only one instance and one logger are created, even when several threads
	 * make the first call at once.
	 */
	public static synchronized IntegrationKeyUtil getInstance() throws Exception {
		if (instance == null) {
			instance = new IntegrationKeyUtil();
			logger = Logger.getLogger(IntegrationKeyUtil.class.getName());
		}
		return instance;
	}

	/**
	 * On a cache miss, takes the entity handler's cached DataObject, clones it, decrypts every key
	 * in the clone and stores the clone under INTEGRATION_KEY_DETAILS_DO. The clone keeps
	 * decryption from writing into the handler's own DataObject. If the handler's DataObject has
	 * no IntegrationKeyDefinition table, it is returned unchanged and not cached, so the next call
	 * asks the handler again.
	 */
	public DataObject getIntegrationKeyCacheDO() throws Exception {
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		DataObject cachedDO = (DataObject) cacheRepository.getFromCache(INTEGRATION_KEY_DETAILS_DO);
		if (cachedDO == null) {
			Entity entity = Entity.getByName("integration_key");
			IntegrationKeyEntityHandler handler = (IntegrationKeyEntityHandler) entity.getHandlerInstance();
			cachedDO = handler.getFromCache();
			if(cachedDO.containsTable("IntegrationKeyDefinition")) {
				cachedDO = (DataObject) cachedDO.clone();
				Row rowObj = null;
				Iterator<?> it = cachedDO.getRows("IntegrationKeyDefinition");
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					rowObj.set("INTEGRATIONKEY", CryptoUtil.decrypt(rowObj.getString("INTEGRATIONKEY")));
					cachedDO.updateRow(rowObj);
				}
				cacheRepository.addToCache(INTEGRATION_KEY_DETAILS_DO, cachedDO, entity.getAllTables());
			}
		}
		return cachedDO;
	}

	/**
	 * Finds the definition row whose decrypted key equals integrationKey exactly (case-sensitive)
	 * and returns that row merged with the owner's AaaLogin rows. A match whose owner has no login
	 * is skipped and the scan goes on. No match, a null integrationKey or any exception gives
	 * null.
	 */
	public DataObject getIntegrationKeyInfo(String integrationKey) {
		DataObject dObject = null;
		try {
			DataObject cachedDO = getIntegrationKeyCacheDO();
			if (cachedDO != null && cachedDO.containsTable("IntegrationKeyDefinition")) {
				Row rowObj = null;
				Long technicianID = null;
				String key = null;
				Iterator<?> it = cachedDO.getRows("IntegrationKeyDefinition");
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					key = rowObj.getString("INTEGRATIONKEY");
					if (integrationKey.equals(key)) {
						technicianID = rowObj.getLong("TECHNICIANID");
						DataObject loginDO = getLoginDOForIntegrationKeyOwner(technicianID);
						if(loginDO.containsTable("AaaLogin")) {
							ArrayList<String> tableList = new ArrayList<String>();
							tableList.add("IntegrationKeyDefinition");
							// Extracts only the matched row into a new DataObject; the plaintext
							// key is written onto that row explicitly before the owner's login
							// rows are merged in.
							dObject = cachedDO.getDataObject(tableList, rowObj);
							dObject.getFirstRow("IntegrationKeyDefinition").set("INTEGRATIONKEY", key);
							dObject.merge(loginDO);
							return dObject;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dObject;
	}

	/**
	 * With isDeleteFromApp, checks every portal the user belongs to before changing anything. If
	 * the user owns a portal in an MDH setup, or the user's e-mail matches the configured EmailID,
	 * no portal is reassigned. Otherwise keys are reassigned portal by portal. Without the flag,
	 * only the current helpdesk is handled.
	 */
	public void changeIntegrationKeyOwnership(Long userID, boolean isDeleteFromApp) throws Exception {
		if(isDeleteFromApp) {
			Map<Long,String> portals = MDHSettings.getInstance().getAvailablePortals(userID);
			if(portals.size() > 0) {
				Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
				boolean isError = false;
				try {
					String userEmailID = ServiceDeskUtil.getInstance().getUserEMailID(userID);
					String zrEmailId = ConfigurationInterface.getConfigDetails("EmailID");
					for (Long portalID : portals.keySet()) {
						// Each ownership check runs with the thread's helpdesk set to the portal
						// being examined.
						MDHThreadLocal.setHelpdeskId(portalID);
						if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isPortalOwner(userID)) {
							isError = true;
							logger.log(Level.INFO,
									"changeIntegrationKeyOwnership ::: userID : ["+userID+"] is portal owner in HELPDESKID : "+portalID);
							break;
						}
						// This comparison does not depend on the portal, so a match stops the loop
						// at the first portal it reaches.
						if(userEmailID != null && zrEmailId != null && userEmailID.equalsIgnoreCase(zrEmailId)) {
							isError = true;
							logger.log(Level.INFO,
									"changeIntegrationKeyOwnership ::: userID : ["+userID+"] :: User email is configured in zoho reports in HELPDESKID : "+portalID);
							break;
						}
					}
					if(!isError) {
						for (Long helpdeskID : portals.keySet()) {
							MDHThreadLocal.setHelpdeskId(helpdeskID);
							changeIntegrationKeyOwnership(userID);
						}
					}
				}catch(Exception e) {
					throw e;
				}finally {
					// Restores the caller's helpdesk even when a reassignment throws.
					MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
				}
			}	
		}else {
			changeIntegrationKeyOwnership(userID);
		}
	}

	/**
	 * Moves every key owned by userID in the current helpdesk to one new owner, and acts only when
	 * userID is a portal technician. The new owner is the logged-in user if that user has SDAdmin.
	 * Otherwise, when outgoing mail is configured, it is the first portal owner other than userID
	 * who has an e-mail address. Failing that, it is the first portal owner in the list, which may
	 * be userID itself. With no candidate, nothing changes.
	 */
	private void changeIntegrationKeyOwnership(Long userID) throws Exception {
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		logger.log(Level.INFO, "Inside of changeIntegrationKeyOwnership Method ::: userID : " + userID + ", HELPDESKID : "+helpdeskID);
		if (helpdeskID != null && userID != null && MDHUsers.getInstance().isPortalTechnician(userID)) {
			DataObject dObject = getIntegrationKeyCacheDO().getDataObject("IntegrationKeyDefinition",
					new Criteria(Column.getColumn("IntegrationKeyDefinition", "TECHNICIANID"), userID, QueryConstants.EQUAL));
			if (dObject.containsTable("IntegrationKeyDefinition")) {
				Long ownedUserID = null;
				Long loggedInUserID = MDHThreadLocal.getUserId();
				if (loggedInUserID != null
						&& ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", loggedInUserID)) {
					ownedUserID = loggedInUserID;
				} else {
					List<Long> portalOwnerIDs = MDHSettings.getInstance().getHelpdeskOwnerIds(helpdeskID);
					if (portalOwnerIDs.size() > 0) {
						// Prefer another portal owner who has an e-mail address to receive the notification
						if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
							for (Long ownerID : portalOwnerIDs) {
								if (!userID.equals(ownerID)) {
									if (ServiceDeskUtil.getInstance().getUserEMailID(ownerID) != null) {
										ownedUserID = ownerID;
										break;
									}
								}
							}
						}
						if (ownedUserID == null) {
							ownedUserID = portalOwnerIDs.get(0);
						}
					}
				}
				if (ownedUserID != null) {
					logger.log(Level.INFO, "###USERID ::: "+userID);
					// Collects all owned key IDs so that one IN update moves them together; the
					// array has exactly as many slots as there are rows.
					Long[] integrationIDs = new Long[dObject.size("IntegrationKeyDefinition")];
					Long integrationKeyID = null;
					int i = 0;
					Row rowObj = null;
					Iterator<?> it = dObject.getRows("IntegrationKeyDefinition");
					while (it.hasNext()) {
						rowObj = (Row) it.next();
						integrationKeyID = rowObj.getLong("ID");
						integrationIDs[i] = integrationKeyID;
						i++;
					}
					updateOwnership(ownedUserID, integrationIDs);
					// A single notification is sent and it carries the first key's ID, even when
					// several keys moved.
					sendIntegrationKeyNotifications("auto_assign", integrationIDs[0], ownedUserID);
					// A fresh iterator is needed because the first one is used up; one system log
					// entry is written per moved key.
					it = dObject.getRows("IntegrationKeyDefinition");
					while (it.hasNext()) {
						rowObj = (Row) it.next();
						ServiceDeskUtil.getInstance().populateSystemLog("Admin",
								"integration_key",
								"Since \"" + ServiceDeskUtil.getInstance().getUserName(userID)
										+ "\" got removed/deleted, their integration key " + rowObj.getString("NAME")
										+ " is assigned to \"" + ServiceDeskUtil.getInstance().getUserName(ownedUserID)
										+ "\" automatically.",
								"", 2, 2);
					}
				}
			}
		}
	}

	/**
	 * Short form for actions whose message needs no key name, key text or expiry.
	 */
	public void sendIntegrationKeyNotifications(String action, Long integrationID, Long ownedBy) {
		sendIntegrationKeyNotifications(action, integrationID, ownedBy, null, null, null);
	}

	/**
	 * Mails the owner only when outgoing mail is configured and the owner has an address. The mail
	 * goes through a one-time MAIL_NOTIFICATION_JOB when the job scheduler is running and this is
	 * not an asset build, and is sent synchronously otherwise. The bell notification follows
	 * whether or not mail was sent, unless an earlier step threw. Failures are logged and not
	 * rethrown.
	 */
	public void sendIntegrationKeyNotifications(String action, Long integrationID, Long ownedBy, String integKeyName,
			String key, Long validity) {
		try {
			if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
				String emailID = ServiceDeskUtil.getInstance().getUserEMailID(ownedBy);
				if (emailID != null) {
					if (!MDHSettings.getInstance().isAssetBuild() && JobScheduler.isJobSchedulerRunning()) {
						// Optional values are added only when non-null; the JSONObject overload
						// below reads them back with has() checks, so absent fields become null
						// again.
						JSONObject jobInputJson = new JSONObject();
						jobInputJson.put("ENTITY_NAME", "integration_key");
						jobInputJson.put("action", action);
						jobInputJson.put("ownedBy", ownedBy);
						jobInputJson.put("emailId", emailID);
						if (integKeyName != null) {
							jobInputJson.put("name", integKeyName);
						}
						if (key != null) {
							jobInputJson.put("key", key);
						}
						if (validity != null) {
							jobInputJson.put("validity", validity);
						}
						JobInput jobInput = new JobInput(jobInputJson);
						JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
					} else {
						sendIntegrationKeyEmailNotification(action, ownedBy, emailID, integKeyName, key, validity);
					}
				}
			}
			sendIntegrationKeyBellNotification(action, integrationID, ownedBy);
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Error while sending notification for integration keys while doing \"" + action + "\" operation.");
			e.printStackTrace();
		}
	}

	/**
	 * Picks resource-bundle subject and body messages by action and by whether this is an MDH
	 * setup, then sends HTML mail. When a message id comes back, the mail is recorded against the
	 * owner. An action it does not recognise leaves subject and description null. Errors are
	 * logged and swallowed, so callers never see them.
	 */
	private void sendIntegrationKeyEmailNotification(String action, Long ownedBy, String emailID, String integKeyName,
			String key, Long validity) throws Exception {
		try {
			// Names are HTML-encoded because they are placed into an HTML body.
			integKeyName = XSSEncoder.getInstance().encodeHTML(integKeyName);
			String ownerName = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(ownedBy));
			String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl()+"/SetUpWizard.do?forwardTo=integrationkey";
			String subject = null;
			String description = null;
			String expiryDate = null;
			String helpdeskName = null;
			if (MDHSettings.getInstance().isMDHSetup()) {
				helpdeskName = XSSEncoder.getInstance()
						.encodeHTML(MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()));
			}
			if (validity != null) {
				// validity is in epoch milliseconds; for example, 0 formats as 01/Jan/1970 when
				// the default time zone is UTC.
				expiryDate = new SimpleDateFormat("dd/MMM/yyyy").format(new Date(validity));
			}
			// Mask the key, leaving only its first and last four characters readable
			if (key != null) {
				// Keeps the first and last four characters and replaces each word character in
				// between with x. For example, "abcd1234efgh5678" becomes "abcdxxxxxxxx5678";
				// characters such as '-' in the middle stay as they are.
				key = key.substring(0, 4) + key.substring(4, key.length() - 4).replaceAll("\\w", "x")
						+ key.substring((key.length() - 4));
			}

			// auto_assign messages include no key, name or expiry; the helpdesk name is an extra
			// argument only in MDH setups.
			if ("auto_assign".equals(action)) {
				subject = SDResourceBundle
						.getI18nMsg("sdp.admin.integration.key.auto.assign.email.notification.subject");
				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.auto.assign.email.notification.description.for.esm", new Object[] {
									ownerName, url,
									helpdeskName });
				} else {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.auto.assign.email.notification.description.for.nonesm",
							new Object[] { ownerName,url });
				}
			} else if ("reassign".equals(action)) {
				// reassign also passes the name returned by the no-argument getUserName, and uses
				// it in both the subject and the body.
				String userName = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName());
				subject = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.reassign.email.notification.subject",
						new Object[] { userName });
				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle
							.getI18nMsg("sdp.admin.integration.key.reassign.email.notification.description.for.esm", new Object[] {
									ownerName, url, userName,
									helpdeskName });
				} else {
					description = SDResourceBundle
							.getI18nMsg("sdp.admin.integration.key.reassign.email.notification.description.for.nonesm",
									new Object[] { ownerName, url,userName });
				}
			} else if ("before_expiry".equals(action)) {
				// Expiry messages carry the key name, the masked key and the formatted expiry
				// date, which is null when no validity was given.
				subject = SDResourceBundle
						.getI18nMsg("sdp.admin.integration.key.before.expired.email.notification.subject");
				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.before.expired.email.notification.description.for.esm", new Object[] {
									ownerName, url, integKeyName, key,
									expiryDate, helpdeskName });
				} else {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.before.expired.email.notification.description.for.nonesm",
							new Object[] { ownerName, url,integKeyName, key,
									expiryDate});
				}
			} else if ("after_expired".equals(action)) {
				subject = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.after.expired.email.notification.subject");
				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.after.expired.email.notification.description.for.esm", new Object[] {
									ownerName, url, integKeyName, key,
									expiryDate, helpdeskName });
				} else {
					description = SDResourceBundle.getI18nMsg(
							"sdp.admin.integration.key.after.expired.email.notification.description.for.nonesm",
							new Object[] { ownerName, url,integKeyName, key,
									expiryDate});
				}
			}
			// Sent as UTF-8 HTML; a null message id means nothing is written to the notification
			// table.
			String messageId = NotificationFactory.getInstance().sendMailNotification(emailID, subject, description,
					null, "text/html; charset=utf-8");
			if (messageId != null) {
				NotificationFactory.getInstance().populateNotificationTable(null, ownedBy, subject, description,
						null, messageId);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while sending E-Mail notification for integration keys while doing \"" + action
					+ "\" operation.");
			e.printStackTrace();
		}
	}

	/**
	 * Job-side entry that unpacks the JSON built in sendIntegrationKeyNotifications. action,
	 * ownedBy and emailId must be present or JSONObject throws, while name, key and validity are
	 * optional.
	 */
	public void sendIntegrationKeyEmailNotification(JSONObject jobInputObj) throws Exception {
		String action = jobInputObj.getString("action");
		Long ownedBy = jobInputObj.getLong("ownedBy");
		String emailID = jobInputObj.getString("emailId");
		String integKeyName = null;
		if (jobInputObj.has("name")) {
			integKeyName = jobInputObj.getString("name");
		}
		String key = null;
		if (jobInputObj.has("key")) {
			key = jobInputObj.getString("key");
		}
		Long validity = null;
		if (jobInputObj.has("validity")) {
			validity = jobInputObj.getLong("validity");
		}
		sendIntegrationKeyEmailNotification(action, ownedBy, emailID, integKeyName, key, validity);
	}

	/**
	 * Builds one DynamicNotifications row and one UserNotifications row for ownedBy in a single
	 * DataObject, persists them, pushes the result and refreshes the user-notification cache.
	 * auto_assign is attributed to the system user and every other action to the current user. An
	 * action outside the five known ones gets no NOTIFY_TYPE. Errors are logged and swallowed.
	 */
	public void sendIntegrationKeyBellNotification(String action, Long integrationID, Long ownedBy) throws Exception {
		try {
			DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
			Row notifyRow = new Row("DynamicNotifications");
			notifyRow.set("MODULEID", integrationID);
			notifyRow.set("MODULE", "integration_key");
			notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
			if ("auto_assign".equals(action)) {
				notifyRow.set("NOTIFY_TYPE",
						"integration-key-auto-assign");
				notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
			} else {
				notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getUserId());
				if ("reassign".equals(action)) {
					notifyRow.set("NOTIFY_TYPE", "integration-key-reassign");
				} else if ("before_expiry".equals(action)) {
					notifyRow.set("NOTIFY_TYPE",
							"integration-key-before-expiry");
				} else if ("after_expired".equals(action)) {
					notifyRow.set("NOTIFY_TYPE",
							"integration-key-after-expired");
				} else if ("role_delete".equals(action)) {
					notifyRow.set("NOTIFY_TYPE",
							"integration-key-assigned-role-delete");
				}
			}
			dObject.addRow(notifyRow);
			Row users_notifyRow = new Row("UserNotifications");
			// Copied from the notification row before persisting, so both rows share whatever ID
			// value that row holds at this point.
			users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
			users_notifyRow.set("USERID", ownedBy);
			users_notifyRow.set("ISREAD", false);
			dObject.addRow(users_notifyRow);
			// From here on the code works with the DataObject returned by add, not the one built
			// above.
			dObject = ResourcesUtil.getInstance().add(dObject);
			NotificationActionInvoker.getInstance().pushNotification(dObject);
			if (dObject.containsTable("DynamicNotifications")) {
				NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Error while sending Bell notification for integration keys while doing \"" + action + "\" operation.");
			e.printStackTrace();
		}
	}

	/**
	 * Sets TECHNICIANID for all the given IDs in one database update; the cached DataObject is not
	 * touched here.
	 */
	public void updateOwnership(Long ownerID, Long[] entityIDs) throws Exception {
		UpdateQuery uQuery = new UpdateQueryImpl("IntegrationKeyDefinition");
		uQuery.setCriteria(new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), entityIDs, QueryConstants.IN));
		uQuery.setUpdateColumn("TECHNICIANID", ownerID);
		ResourcesUtil.getInstance().update(uQuery);
	}

	/**
	 * Returns the directly linked role names first, then the roles they imply. It then adds two
	 * fixed role names when isUserContainsRole, called without a user, reports both of them. A
	 * direct name can be null when the role is missing from the role cache, and implied names may
	 * repeat direct ones. A null ID or missing tables give an empty list.
	 */
	public List<String> getIntegrationKeyRoles(Long integrationID) throws Exception {
		List<String> roleNames = new ArrayList<String>();
		if (integrationID != null) {
			DataObject cachedDO = getIntegrationKeyCacheDO();
			if (cachedDO.containsTable("IntegrationKeyDefinition") && cachedDO.containsTable("IntegrationKeyRoles")) {
				List<Long> associatedRoleIDs = new ArrayList<Long>();
				Row rowObj = null;
				Long roleID = null;
				String name = null;
				Iterator<?> it = cachedDO.getRows("IntegrationKeyRoles", new Criteria(
						Column.getColumn("IntegrationKeyRoles", "INTEGRATIONKEYID"), integrationID, QueryConstants.EQUAL));
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					roleID = rowObj.getLong("ROLEID");
					associatedRoleIDs.add(roleID);
					name = getRoleName(roleID);
					roleNames.add(name);
				}
				if (associatedRoleIDs.size() > 0) {
					roleNames.addAll(getIntegrationKeyImpliedRoles(associatedRoleIDs));
				}
				if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")
						&& ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
					roleNames.add("Resources not in any site");
					roleNames.add("ViewRequestsNotInAnySite");
				}
			}
		}
		return roleNames;
	}

	/**
	 * Maps direct role IDs to the names of the roles they imply, with no duplicates. On a cache
	 * miss it loads every AaaImpliedRole row left-joined to AaaRole and stores the result in the
	 * common cache for both tables; the filtering is then done in memory. For example, ID 5 with
	 * rows 5→7 and 5→9 yields the names of roles 7 and 9.
	 */
	private List<String> getIntegrationKeyImpliedRoles(List<Long> roleIDs) throws Exception {
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		List<String> tableList = new ArrayList<String>();
		tableList.add("AaaRole");
		tableList.add("AaaImpliedRole");
		DataObject impliedRolesCachedDO = (DataObject) cacheRepository.getFromCommonCache(INTEGRATION_KEY_IMPLIED_ROLES_DO, tableList, false);
		if (impliedRolesCachedDO == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaImpliedRole"));
            sql.addSelectColumn(Column.getColumn("AaaImpliedRole", "ROLE_ID"));
            sql.addSelectColumn(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"));
            sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
            sql.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
            // The left join keeps implied-role rows even when the implied role has no AaaRole row;
            // those rows are skipped below because the role lookup returns null.
            sql.addJoin(new Join("AaaImpliedRole", "AaaRole", new String[] { "IMPLIEDROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN));
            impliedRolesCachedDO = ResourcesUtil.getInstance().get(sql);
            cacheRepository.addToCommonCache(INTEGRATION_KEY_IMPLIED_ROLES_DO, impliedRolesCachedDO, tableList);
		}
		List<String> roleList = new ArrayList<String>();
		if(impliedRolesCachedDO.containsTable("AaaImpliedRole")) {
			Row rowObj = null;
			Long impliedRoleID = null;
			String roleName = null;
			Iterator<?> it = impliedRolesCachedDO.getRows("AaaImpliedRole", new Criteria(
					Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleIDs.toArray(), QueryConstants.IN));
			while(it.hasNext()) {
				rowObj = (Row) it.next();
				impliedRoleID = rowObj.getLong("IMPLIEDROLE_ID");
				rowObj = impliedRolesCachedDO.getRow("AaaRole", 
						new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), impliedRoleID, QueryConstants.EQUAL));
				if(rowObj != null) {
					roleName = rowObj.getString("NAME");
					if(!roleList.contains(roleName)) {
						roleList.add(roleName);
					}
				}
			}
		}
		return roleList;
	}

	/**
	 * Builds the API JSON for one key through the generic entity GET; any failure returns null.
	 */
	public JSONObject getIntegrationKeyInfo(Long integrationID) {
		JSONObject integKeyObj = null;
		try {
			integKeyObj = SDPAPIUtil.getJSONObjectForEntity("integration_key", integrationID, EntityOperation.GET, null, null, true, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return integKeyObj;
	}

	/**
	 * True when at least one cached link uses this role; a null role returns false without reading
	 * the cache.
	 */
	public boolean isRoleAssignedToIntegrationKey(Long roleID) throws Exception {
		if (roleID != null) {
			DataObject cachedDO = getIntegrationKeyCacheDO();
			if (cachedDO.containsTable("IntegrationKeyRoles")) {
				Row rowObj = cachedDO.getRow("IntegrationKeyRoles", new Criteria(
						Column.getColumn("IntegrationKeyRoles", "ROLEID"), roleID, QueryConstants.EQUAL));
				if (rowObj != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Maps each key ID linked to roleID to its name. Links whose key definition is absent from the
	 * cache are left out, and repeated links to one key collapse into a single map entry.
	 */
	public Map<Long, String> getIntegrationKeysAssociatedToRole(Long roleID) throws Exception {
		Map<Long, String> integKeyObj = new HashMap<Long, String>();
		DataObject cachedDO = getIntegrationKeyCacheDO();
		if (cachedDO.containsTable("IntegrationKeyRoles")) {
			Row rowObj = null;
			Long integrationKeyID = null;
			String name = null;
			Iterator<?> it = cachedDO.getRows("IntegrationKeyRoles", new Criteria(
					Column.getColumn("IntegrationKeyRoles", "ROLEID"), roleID, QueryConstants.EQUAL));
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				integrationKeyID = rowObj.getLong("INTEGRATIONKEYID");
				rowObj = cachedDO.getRow("IntegrationKeyDefinition", new Criteria(
						Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, QueryConstants.EQUAL));
				if (rowObj != null) {
					name = rowObj.getString("NAME");
					integKeyObj.put(integrationKeyID, name);
				}
			}
		}
		return integKeyObj;
	}

	/**
	 * Returns null for a null ID, a missing table or an unknown key.
	 */
	public Long getIntegrationKeyOwnerID(Long integrationKeyID) throws Exception {
		if (integrationKeyID != null) {
			DataObject cachedDO = getIntegrationKeyCacheDO();
			if (cachedDO.containsTable("IntegrationKeyDefinition")) {
				Row rowObj = cachedDO.getRow("IntegrationKeyDefinition", new Criteria(
						Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, QueryConstants.EQUAL));
				if (rowObj != null) {
					return rowObj.getLong("TECHNICIANID");
				}
			}
		}
		return null;
	}

	/**
	 * Decides from the user's old and new bean JSON whether that user's keys must be reassigned.
	 * In the ESM directory, it reassigns across every portal of the user when login_name is
	 * dropped or set to null. Elsewhere, for a user without SDAdmin who had a login, it reassigns
	 * when SDAdmin was among the old roles or when the login is gone. A user who has SDAdmin is
	 * reassigned only when both beans are null and entityName is change_as_user.
	 */
	public void changeIntegrationKeyOwnershipForUpdate(Long userID, JSONObject oldBeanObj, JSONObject newBeanObj, String entityName)
			throws Exception {
		logger.log(Level.INFO, "Inside of changeIntegrationKeyOwnershipForUpdate Method ::: userID : " + userID);
		if (MDHThreadLocal.isESMDirectory()) {
			logger.log(Level.INFO, "This method is called from ESM Directory...!");
			// True when the old bean had a non-null login_name and the new bean omits it, or when
			// the new bean sets login_name to null.
			if (((oldBeanObj.has("login_name") && (!oldBeanObj.isNull("login_name"))) && (!newBeanObj.has("login_name")))|| (newBeanObj.has("login_name") && (newBeanObj.isNull("login_name")))) {
				Map<Long,String> portals = MDHSettings.getInstance().getAvailablePortals(userID);
				if(portals.size() > 0) {
					Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
					try {
						for (Long portalID : portals.keySet()) {
							MDHThreadLocal.setHelpdeskId(portalID);
							changeIntegrationKeyOwnership(userID);
						}
					}catch(Exception e) {
						e.printStackTrace();
						throw e;
					}finally {
						// Unlike the delete path, the helpdesk is restored here only when one was
						// set before.
						if(oldHelpdeskID != null) {
							MDHThreadLocal.setHelpdeskId(oldHelpdeskID);	
						}
					}
				}
			}	
		}else if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID) && (oldBeanObj.has("login_name") && (!oldBeanObj.isNull("login_name")))) {
			// The condition reduces to the new bean holding a non-null login_name, meaning the
			// login was kept.
			if (newBeanObj.has("login_name") && ((!newBeanObj.has("login_name")) || (!newBeanObj.isNull("login_name")))) {
				if(oldBeanObj.has("associated_roles")) {
					JSONArray rolesArray = oldBeanObj.getJSONArray("associated_roles");
					JSONObject roleObj = null;
					Long roleId = null;
					String roleName = null;
					// Old roles may be given by id or by name, so both forms are compared with
					// SDAdmin; the first match reassigns and returns.
					Long sdAdminRoleID = getRoleId("SDAdmin");
					for (int i = 0; i < rolesArray.length(); i++) {
						roleObj = rolesArray.getJSONObject(i);
						if (roleObj.has("id")) {
							roleId = roleObj.getLong("id");
							if (roleId != null && roleId.equals(sdAdminRoleID)) {
								logger.log(Level.INFO, "SDAdmin removed for the userID : " + userID);
								changeIntegrationKeyOwnership(userID);
								return;
							}
						} else if (roleObj.has("name")) {
							roleName = roleObj.getString("name");
							if (roleName != null && "SDAdmin".equals(roleName)) {
								logger.log(Level.INFO, "SDAdmin removed for the userID : " + userID);
								changeIntegrationKeyOwnership(userID);
								return;
							}
						}
					}
				}
			}else {
				// Reached when the new bean lacks login_name or holds null for it.
				logger.log(Level.INFO, "Login removed for the userID : " + userID);
				changeIntegrationKeyOwnership(userID);
			}
		}else if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID) && oldBeanObj == null && newBeanObj == null && "change_as_user".equals(entityName)) {
			changeIntegrationKeyOwnership(userID);
		}
	}

	/**
	 * Sets STATUS to inactive in the database only; the cached DataObject is not updated here.
	 */
	public void markAsInActive(Long integrationKeyID) throws Exception {
		UpdateQuery uQuery = new UpdateQueryImpl("IntegrationKeyDefinition");
		uQuery.setCriteria(new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, QueryConstants.EQUAL));
		uQuery.setUpdateColumn("STATUS", "inactive");
		ResourcesUtil.getInstance().update(uQuery);
	}

	/**
	 * Looks the role up by exact NAME in the role cache and returns null when no such role exists.
	 */
	public Long getRoleId(String roleName) throws Exception {
		DataObject dObject = MDHUsers.getInstance().getRoleDOFromCache();
		if (dObject != null && dObject.containsTable("AaaRole")) {
			Row rowObj = dObject.getRow("AaaRole",
					new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
			if (rowObj != null) {
				return rowObj.getLong("ROLE_ID");
			}
		}
		return null;
	}

	/**
	 * Returns null when the role is not in the cache; getIntegrationKeyRoles adds that null to its
	 * list as it is.
	 */
	private String getRoleName(Long roleID) throws Exception {
		DataObject dObject = MDHUsers.getInstance().getRoleDOFromCache();
		if (dObject != null && dObject.containsTable("AaaRole")) {
			Row rowObj = dObject.getRow("AaaRole",
					new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleID, QueryConstants.EQUAL));
			if (rowObj != null) {
				return rowObj.getString("NAME");
			}
		}
		return null;
	}
	
	/**
	 * Caches the AaaLogin rows of all key owners at once, using an IN subquery on TECHNICIANID,
	 * then narrows them to userID. Returns null for a null userID. When no login is found, the
	 * result lacks the rows that the caller's containsTable check looks for.
	 */
	private DataObject getLoginDOForIntegrationKeyOwner(Long userID) throws Exception {
		DataObject cachedDO = null;
		if(userID != null) {
			List<String> tableNames = new ArrayList<String>();
			tableNames.add("IntegrationKeyDefinition");
			tableNames.add("AaaLogin");
			cachedDO = (DataObject) CacheManager.getCacheRepository()
					.getFromCache(INTEGRATION_KEY_OWNER_LOGIN_DO, tableNames, true);
			if (cachedDO == null) {
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("IntegrationKeyDefinition"));
				subQuery.addSelectColumn(Column.getColumn("IntegrationKeyDefinition", "TECHNICIANID"));
				DerivedColumn derivedColumn = new DerivedColumn("TECHNICIANID", subQuery);
				cachedDO = ResourcesUtil.getInstance().get("AaaLogin",new Criteria(
						Column.getColumn("AaaLogin", "USER_ID"), derivedColumn,QueryConstants.IN));
				CacheManager.getCacheRepository().addToCache(INTEGRATION_KEY_OWNER_LOGIN_DO, cachedDO, tableNames);
			}
			if(cachedDO.containsTable("AaaLogin")) {
				cachedDO = cachedDO.getDataObject("AaaLogin", new Criteria(
						Column.getColumn("AaaLogin", "USER_ID"), userID,QueryConstants.EQUAL));
			}
		}
		return cachedDO;
	}
	
	/**
	 * True only when the plaintext key resolves to a definition whose role names, direct or
	 * implied, include role exactly.
	 */
	public boolean isIntegrationKeyHasRole(String integrationKey, String role) throws Exception {
		DataObject keyDO = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(integrationKey);
		if (keyDO != null && keyDO.containsTable("IntegrationKeyDefinition")) {
			Long integrationId = (Long)keyDO.getFirstValue("IntegrationKeyDefinition", "ID");
			List<String> associatedRoles = IntegrationKeyUtil.getInstance().getIntegrationKeyRoles(integrationId);
			if (associatedRoles.contains(role)) {
				return true;
			}
		}
		return false;
	}

}

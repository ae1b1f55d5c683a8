/*
 * Turns freshly written notification rows into updated unread counts through a lazily created
 * singleton. updateUserNotificationsCache collects the distinct users who have unread
 * UserNotifications rows in the data object. For each of them, refreshUserNotificationCount evicts
 * the user's cached entry and has TechnicianSpaceUtil recount from the tables and push the result.
 * When extra information is given, a dynamic-notification message is also sent through
 * NotificationServlet.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the per-user unread counts of the cache USER_NOTIFICATION_COUNT (a map of user id to
 * {"notifCount": n}, filled by TechnicianSpaceUtil.getNotificationCount) in step with the
 * notification tables, and pushes each changed count to the user's browsers.
 */
public class NotificationOperationHandler
{
	private static NotificationOperationHandler instance = null;

	private NotificationOperationHandler()
	{
	}

	/**
	 * synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized NotificationOperationHandler getInstance()
	{
		if(instance == null)
		{
			instance = new NotificationOperationHandler();
		}
		return instance;
	}

	public void updateUserNotificationsCache(DataObject notificationDO) throws Exception
	{
		updateUserNotificationsCache(notificationDO, null);
	}

	/**
	 * Recounts the users of the unread UserNotifications rows just written and pushes their
	 * counts; additionalInfo, when given, is pushed to them with the new notifications.
	 */
	public void updateUserNotificationsCache(DataObject notificationDO, JSONObject additionalInfo) throws Exception
	{
		// Insertion-ordered set, so a user with several unread rows is refreshed and messaged only
		// once, in the order first seen.
		Set<Long> userIds = new LinkedHashSet<Long>();
		Iterator<Row> userRows = notificationDO.getRows("UserNotifications");
		while(userRows.hasNext())
		{
			Row userRow = userRows.next();
			// A null ISREAD counts as unread; only rows that are explicitly TRUE are skipped.
			if(!Boolean.TRUE.equals(userRow.getBoolean("ISREAD")))
			{
				userIds.add(userRow.getLong("USERID"));
			}
		}
		for(Long userId : userIds)
		{
			refreshUserNotificationCount(userId);
			if(additionalInfo != null)
			{
				// The same additionalInfo text goes to every collected user, each message
				// addressed by that user's id.
				NotificationServlet.sendUserMessage(userId.toString(), new Message(additionalInfo.toString(), 0L, "dynNotif", "DynamicNotifications", "notifInfo", userId.toString()));
			}
		}
	}

	/**
	 * Counts the user's unread notifications again from the tables, caches the count and pushes
	 * it.
	 */
	public void refreshUserNotificationCount(Long userId) throws Exception
	{
		// Removing the entry first makes getNotificationCount read the tables instead of returning
		// the cached count; a missing cache map is simply skipped.
		HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
		if(notifUserMap != null)
		{
			notifUserMap.remove(userId);
		}
		TechnicianSpaceUtil tsUtil = TechnicianSpaceUtil.getInstance();
		tsUtil.getNotificationCount(userId);
		// "refresh" leaves the count just read as it is, caches it and pushes it.
		tsUtil.updateUserNotificationCont(userId.toString(), "refresh");
	}
}

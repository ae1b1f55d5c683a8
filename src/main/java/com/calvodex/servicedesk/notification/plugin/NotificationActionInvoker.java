/*
 * Turns stored notification rows into websocket messages. The singleton keeps no state.
 * pushNotification reads a DataObject's per-user rows, matches each to its notification row by id,
 * builds a JSON payload, and sends one message per user through NotificationServlet.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Delivers new bell notifications to the browsers of their users.
 */
public class NotificationActionInvoker
{
	private static Logger logger = Logger.getLogger(NotificationActionInvoker.class.getName());
	private static NotificationActionInvoker instance = null;

	private NotificationActionInvoker()
	{
	}

	public static synchronized NotificationActionInvoker getInstance()
	{
		if(instance == null)
		{
			instance = new NotificationActionInvoker();
		}
		return instance;
	}

	/**
	 * Pushes each notification of the DataObject (its DynamicNotifications rows) to the user of
	 * each of its UserNotifications rows: the notification with its sender and its text in the
	 * user's language.
	 */
	public void pushNotification(DataObject notificationDO) throws Exception
	{
		Iterator<Row> userRows = notificationDO.getRows("UserNotifications");
		while(userRows.hasNext())
		{
			Row userRow = userRows.next();
			Long userId = userRow.getLong("USERID");
			// The per-user row carries the notification id, which picks the matching notification
			// from the same DataObject.
			Row notifRow = notificationDO.getRow("DynamicNotifications", new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), userRow.get("DYNAMICNOTIFICATIONID"), QueryConstants.EQUAL));
			// A user row without a matching notification in this DataObject is skipped and no
			// message is sent.
			if(notifRow == null)
			{
				continue;
			}
			Long notifId = notifRow.getLong("DYNAMICNOTIFICATIONID");
			String notifyType = notifRow.getString("NOTIFY_TYPE");
			String sender = ServiceDeskUtil.getInstance().getUserName(notifRow.getLong("OWNERID"));
			JSONObject notif = new JSONObject();
			notif.put("id", notifId);
			notif.put("module", notifRow.getString("MODULE"));
			notif.put("module_id", notifRow.getLong("MODULEID"));
			notif.put("notify_type", notifyType);
			notif.put("notify_time", notifRow.getLong("NOTIFY_TIME"));
			notif.put("sender", sender);
			// The read flag comes from the user's row, so each recipient's payload can differ.
			notif.put("is_read", userRow.getBoolean("ISREAD"));
			try
			{
				// The display text is built per recipient from the sender, the module id, the type
				// and the user. If that fails, the notification is still sent, just without
				// display_message.
				notif.put("display_message", TechnicianSpaceUtil.getInstance().getDisplayMessage(sender, notifRow.getLong("MODULEID"), notifyType, userId).getString("display_message"));
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, "No text for the notification type " + notifyType, e);
			}
			// The user id is both the delivery key and the message's user_id, and the payload is
			// sent as the message's content.
			NotificationServlet.sendUserMessage(userId.toString(), new Message(notif.toString(), notifId, "dynNotif", "DynamicNotifications", "newNotif", userId.toString()));
		}
	}
}

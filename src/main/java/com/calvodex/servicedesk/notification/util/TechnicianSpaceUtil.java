package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianSpaceUtil 
{
	private static TechnicianSpaceUtil tSpaceUtil					= null;
	private static Logger logger									= Logger.getLogger(TechnicianSpaceUtil.class.getName());
	private boolean isTechSpaceEnabled								= true;
	
	
	private TechnicianSpaceUtil() throws Exception
	{
		isTechSpaceEnabled = isTechnicianSpaceEnabled();
	}
	
	/**
	 * This is a lazily created singleton. The constructor reads the enabled flag once, while
	 * isTSEnabled re-reads it on every call.
	 */
	public static synchronized TechnicianSpaceUtil getInstance() throws Exception
	{
		if(tSpaceUtil == null)
		{
			tSpaceUtil = new TechnicianSpaceUtil();
		}
		return tSpaceUtil;
	}
	
	public boolean isTSEnabled()
	{
		boolean tsisEnabled = false;
		try 
		{
			tsisEnabled = isTechnicianSpaceEnabled();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// If the setting cannot be read, the feature is treated as enabled, matching the
			// default below.
			return true;
		}
		return tsisEnabled;
	}
	
	/**
	 * Checks if Technician Space is enabled
	 */
	private boolean isTechnicianSpaceEnabled() throws Exception
	{
		// Enabled unless the setting explicitly says "false", in any letter case. A missing cache
		// or missing row leaves it enabled.
		boolean isEnabled = true;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		if(globalConfigDO != null)
		{
			Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"DYNAMICNOTIFICATIONS",QueryConstants.EQUAL); 
			Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"ISENABLED",QueryConstants.EQUAL));
			Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
			if(row != null)
			{
				String value = (String)row.get("PARAMVALUE");
				if(value.equalsIgnoreCase("false"))
				{
					isEnabled = false;	
				}
			}
		}
		return isEnabled;

	}
	
	/**
	 * Gets notification count for the logged in user
	 */
	public JSONObject getNotificationCount() throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return getNotificationCount(userId);
	}
	
	/**
	 * Gets notification count for a particular user
	 */
	public JSONObject getNotificationCount(Long userId) throws Exception
	{
		JSONObject notifJSON = null;

		try {

				// Check if the data exists in cache
				HashMap notifUserMap = (HashMap)CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
				if(notifUserMap != null)
				{
					// The cache holds one map for all users, keyed by the Long user id. A miss for
					// one user queries only that user and writes the whole map back.
					notifJSON = (JSONObject)notifUserMap.get(userId);
				}
				else
				{
					notifUserMap = new HashMap();
				}
				
				if(notifJSON == null)
				{
					// Get data from database if cache returns null
					SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
					Join notifJoin = new Join("DynamicNotifications","UserNotifications",new String[]{"DYNAMICNOTIFICATIONID"},new String[]{"DYNAMICNOTIFICATIONID"},Join.LEFT_JOIN);
					sqImpl.addJoin(notifJoin);
					
					Column c = Column.getColumn("DynamicNotifications","DYNAMICNOTIFICATIONID");
					c = c.count();
					c.setColumnName("DYNAMICNOTIFICATIONID");
					c.setColumnAlias("DYNAMICNOTIFICATIONID");
					c.setTableAlias("DynamicNotifications");
					sqImpl.addSelectColumn(c);
					
					Criteria userCrit = new Criteria(Column.getColumn("UserNotifications","USERID"),userId,QueryConstants.EQUAL);
					Criteria ownerCrit = new Criteria(Column.getColumn("DynamicNotifications","OWNERID"),null,QueryConstants.EQUAL);
					ownerCrit = ownerCrit.or(new Criteria(Column.getColumn("DynamicNotifications","OWNERID"),userId,QueryConstants.NOT_EQUAL));
					userCrit = userCrit.and(ownerCrit);
					Criteria unreadCrit = new Criteria(Column.getColumn("UserNotifications","ISREAD"),false,QueryConstants.EQUAL);
					userCrit = userCrit.and(unreadCrit);
					
					// If a last view time exists, only count notifications after it
					Long lastAccessedTime = getUserViewTime(userId);
					if(lastAccessedTime != null)
					{
						Criteria timeCrit = new Criteria(Column.getColumn("DynamicNotifications","NOTIFY_TIME"),lastAccessedTime,QueryConstants.GREATER_THAN);
						userCrit = userCrit.and(timeCrit);
					}
					sqImpl.setCriteria(userCrit);
					
					DataObject dObject = DataAccess.get(sqImpl);
					Integer notificationCount = 0;
					if(dObject.containsTable("DynamicNotifications"))
					{
						Row row =  dObject.getFirstRow("DynamicNotifications");
						if(row != null && row.get("DYNAMICNOTIFICATIONID") != null)
						{
							notificationCount = (Integer)row.get("DYNAMICNOTIFICATIONID");
						}
					}
					notifJSON  = new JSONObject();
					notifJSON.put("notifCount", notificationCount);
					notifUserMap.put(userId, notifJSON);
					CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap,null);
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception when getting user notification count from cache ",new Object[]{userId});
		}		
		// This is null if the cache or query step throws, because the exception is only logged.
		return notifJSON;
	}
	
	public SelectQuery getSelectQueryforLockedAccount() throws Exception
	{		
		SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
		query.addSelectColumn(Column.getColumn("LockedAccountDetails","LOCK_ID"));
        query.addSelectColumn(Column.getColumn("LockedAccountDetails","ACCOUNT_ID"));
        query.addSelectColumn(Column.getColumn("LockedAccountDetails","IPADDRESS"));
        query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus","ACCOUNT_ID"));
        query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus","HOST"));
        query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus","UPDATEDTIME"));
        query.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
        query.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID"));
        query.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
        query.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
        Join badLoginObj = new Join("LockedAccountDetails","AaaAccBadLoginStatus",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN);
        Join accountObj = new Join("LockedAccountDetails","AaaAccount",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN);
        Join loginObj = new Join("AaaAccount","AaaLogin",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"}, Join.LEFT_JOIN);
        query.addJoin(badLoginObj);
        query.addJoin(accountObj);
        query.addJoin(loginObj);
		return query;
	}
	
	public JSONObject getLockedAccountDetails(Long moduleId,DataObject accountLockDO) throws Exception {
		int update_interval = new LoginUtil().getUnlockIntervalTime();
        Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails","LOCK_ID"),moduleId,QueryConstants.EQUAL);
        // The caller's DataObject must hold the LockedAccountDetails row for this LOCK_ID, and the
        // account and login rows it joins to. The bad-login row is matched on both account and the
        // lock's IP address.
        Row rowObj = accountLockDO.getRow("LockedAccountDetails",cri);
        Long accountId = (Long) rowObj.get("ACCOUNT_ID");
        String host = (String) rowObj.get("IPADDRESS");
        cri = new Criteria(Column.getColumn("AaaAccount","ACCOUNT_ID"),accountId,QueryConstants.EQUAL);     
    	Long loginId =(Long) accountLockDO.getValue("AaaAccount", "LOGIN_ID",cri);
        cri = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),loginId,QueryConstants.EQUAL);
        Long userID =(Long) accountLockDO.getValue("AaaLogin", "USER_ID",cri);
        String  lockedUserName =ServiceDeskUtil.getInstance().getUserName(userID);
        cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus","ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("AaaAccBadLoginStatus","HOST"),host,QueryConstants.EQUAL);
        Long updatedTime =(Long) accountLockDO.getValue("AaaAccBadLoginStatus", "UPDATEDTIME",cri);
        // The product is computed in int, which stays in range for intervals up to 35,791 minutes.
        Long intervalTime = System.currentTimeMillis()-((update_interval*60)*1000);
        JSONObject details = new JSONObject();
        // The account counts as locked while its last bad login at this host falls inside the
        // unlock interval. For example, with 30 minutes the window is 30*60*1000 = 1,800,000 ms
        // back from now.
        if(updatedTime != null && updatedTime>intervalTime){
        	details.put("is_account_locked",Boolean.TRUE);
        }else{
        	details.put("is_account_locked",Boolean.FALSE);
        }
        details.put("locked_username",lockedUserName );
        details.put("locked_ipaddress",host);
        return details;
	}

	private void setInitiatorTechNameAndMessage(Long moduleId,HashMap notifMap) throws Exception {

		// Looks up the initiator to pick the tech name and the message key
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserOpNotification"));
		sq.addSelectColumn(Column.getColumn("UserOpNotification","*"));
		Criteria cr = new Criteria(Column.getColumn("UserOpNotification","ERRORLOGID"),moduleId,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject userOpObj = MDHSettings.getInstance().getAllHelpdeskData(sq);
         if(userOpObj.containsTable("UserOpNotification"))
         {
        	 Row r = userOpObj.getFirstRow("UserOpNotification");
        	 Long initiator = null;
        	 // "message" carries two resource keys joined by a comma. Index 0 is used for other
        	 // viewers and index 1 when the current user is the initiator, so both parts must be
        	 // present.
        	 String[] message = ((String)notifMap.get("message")).split(",");
        	 if(r != null)
        	 {
        		// In UserOpNotification the MESSAGEID column holds the initiating user's id here.
        		// With no row or no id, notifMap is left as the caller filled it.
        		initiator = (Long)r.get("MESSAGEID");
        	 }
        	 if(initiator != null)
        	 {
        		notifMap.put("techName", ServiceDeskUtil.getInstance().getUserName(initiator));
        		if(SDPAPIUtil.getCurrentUser().equals(initiator))
        		{
        			notifMap.put("message",message[1]);
        		}
        		else
        		{
        			notifMap.put("message",message[0]);
        		}
        	 }
         }
	}
	
	public void getCountFromUserOpNotifyTable(Long moduleid,String notifyType,HashMap notifyMap) throws Exception
	{
		Long messageid = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UserOpNotification"));
        sqImpl.addSelectColumn(Column.getColumn("UserOpNotification","*"));
        Criteria crit = new Criteria(Column.getColumn("UserOpNotification","ERRORLOGID"),moduleid,QueryConstants.EQUAL);
        sqImpl.setCriteria(crit);
        DataObject adNotifyTable = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
        if (adNotifyTable.containsTable("UserOpNotification")) 
        {
            Row r = adNotifyTable.getFirstRow("UserOpNotification");
            if (r != null && r.get("MESSAGEID") != null)
            {
                messageid = (Long) r.get("MESSAGEID");
            }
            if(r != null && r.get("DOMAINID") != null)
            {
            	Long domainid = (Long)r.get("DOMAINID");
            	String domainName = ServiceDeskUtil.getInstance().getDomainName(domainid);
            	notifyMap.put("domainName", domainName);
            	// For these count types moduleId keeps its own value. For the rest, the domain id
            	// replaces it in the caller.
            	if(!"user-delete".equals(notifyType) && !"failed-user-count".equals(notifyType) && !"user-count".equals(notifyType) && !"domain-error".equals(notifyType)){
            		notifyMap.put("moduleId",domainid);
            	}

            }
            if("tech-count".equals(notifyType) && r != null && r.get("HELPDESKID") != null)
            {
            	notifyMap.put("helpdeskid",(Long)r.get("HELPDESKID"));
            }

            // This is put whenever the table is present, even as null. Callers check for null
            // before using it.
            notifyMap.put("messageid", messageid);
        }
	}
	
	
	public DataObject getNotificationAttributesDO() throws Exception
	{
		DataObject notifAttrDO = (DataObject)CacheUtil.getFromCache("NOTIF_ATTRIBUTES_DO");
		// An empty cached object is treated like a miss and reloaded from the table.
		if(notifAttrDO == null || notifAttrDO.isEmpty())
		{
			SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			sqlImpl.addSelectColumn(Column.getColumn("NotificationAttributes","*"));
			notifAttrDO = DataAccessUtil.getInstance().get(sqlImpl);
			ArrayList tbNames = new ArrayList(); 
			tbNames.add("NotificationAttributes");
			CacheUtil.addToCache("NOTIF_ATTRIBUTES_DO",notifAttrDO,tbNames);
		}
		return notifAttrDO;
	}

	public Long getUserViewTime(Long userId) throws Exception {
		// Notifications newer than the user's view time are counted as unread.

		Long viewTime = null;
		DataObject notifDO = getUserViewDO(userId);
		// Returns null when the user has never opened notifications. Then no time filter applies
		// to the unread count.
		if(!notifDO.isEmpty())
		{
			// This assumes at most one UserViewTime row per user. Only the first row is used.
			Row userRow =  notifDO.getRow("UserViewTime");
			viewTime = (Long)userRow.get("NOTIFICATIONTIME");
		}
		
		return viewTime;
	}
	
	public void updateUserViewTime(Long userId) throws Exception {
		DataObject notifDO=getUserViewDO(userId);
		Row userRow=null;
    	// The first view inserts a row. Later views overwrite the same row's time.
    	if(notifDO.isEmpty())
    	{
    		Row viewTimeRow = new Row("UserViewTime");
    		viewTimeRow.set("USERID", userId);
    		viewTimeRow.set("NOTIFICATIONTIME", System.currentTimeMillis());
    		notifDO.addRow(viewTimeRow);

    	}
    	else
    	{
    		userRow = notifDO.getRow("UserViewTime");
    		userRow.set("NOTIFICATIONTIME",System.currentTimeMillis());
    		notifDO.updateRow(userRow);
    	}
    	ResourcesUtil.getInstance().update(notifDO);
		
	}
	
	public void updateUserViewTime(Long userId,int isReadCount) throws Exception {
	
		// update cache		
		HashMap notifUserMap = (HashMap)CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
		// The cache is touched only when the map already exists. A user without an entry is set to
		// 0.
		if(notifUserMap != null)
		{
			JSONObject notifJSON = null;
			// -1 means every notification was marked read, so the count drops to 0.
			if(isReadCount == -1) // indicates mark all as read
			{
				notifJSON = new JSONObject();
				notifJSON.put("notifCount", new Integer(0));
			}
			else 
			{
				notifJSON = (JSONObject)notifUserMap.get(userId);
				if(notifJSON != null)
				{
					int notificationCount = notifJSON.getInt("notifCount");
					// Subtract the newly read notifications, but never go below zero. For example,
					// 5 cached with 2 read gives 3, while 5 cached with 7 read gives 0.
					if(isReadCount <= notificationCount)
					{
						notifJSON.put("notifCount", (notificationCount - isReadCount));
					}
					else
					{
						notifJSON.put("notifCount", new Integer(0));
					}
				}
				else
				{
					notifJSON = new JSONObject();
					notifJSON.put("notifCount", new Integer(0));
				}				
			}
			notifUserMap.put(userId, notifJSON);
			CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap,null);
		}
		

		// update view time
		DataObject notifDO=getUserViewDO(userId);
		Row userRow=null;
    	if(notifDO.isEmpty())
    	{
    		Row viewTimeRow = new Row("UserViewTime");
    		viewTimeRow.set("USERID", userId);
    		viewTimeRow.set("NOTIFICATIONTIME", System.currentTimeMillis());
    		notifDO.addRow(viewTimeRow);

    	}
    	else
    	{
    		userRow = notifDO.getRow("UserViewTime");
    		userRow.set("NOTIFICATIONTIME",System.currentTimeMillis());
    		notifDO.updateRow(userRow);
    	}
    	ResourcesUtil.getInstance().update(notifDO);
	}
	
	public SelectQueryImpl getNotificationSelectQuery() throws Exception
	{
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
		sqlImpl.addSelectColumn(Column.getColumn("DynamicNotifications","*"));
		sqlImpl.addSelectColumn(Column.getColumn("UserNotifications","*"));
		Join notifJoin = new Join("DynamicNotifications","UserNotifications",new String[]{"DYNAMICNOTIFICATIONID"},new String[]{"DYNAMICNOTIFICATIONID"},Join.LEFT_JOIN);
		sqlImpl.addJoin(notifJoin);
		return sqlImpl;
	}
	
	public DataObject getUserViewDO(Long userId) throws Exception
	{
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("UserViewTime"));
		sqlImpl.addSelectColumn(Column.getColumn("UserViewTime","*"));
		Criteria userCrit = new Criteria(Column.getColumn("UserViewTime","USERID"),userId,QueryConstants.EQUAL);
		sqlImpl.setCriteria(userCrit);
		return DataAccessUtil.getInstance().get(sqlImpl);
	}
	
	
	//  WEB NOTIFICATION  ///
	 
	public void markNotificationAsRead(Long dynamicNotifId, Long userID) throws Exception {
		SDPAPIUtil.invokeConvenienceOperation("user_notification",dynamicNotifId,"/api/v3/user_notifications/"+dynamicNotifId+"/_mark_as_read",
				EntityOperation.UPDATE,null,userID,"_mark_as_read",null, true, true, true, true, null, true);
	}
	

	public Row getRedirectUrlForNotification(String notifyType) throws Exception
	{
		DataObject notifAttrDO = getNotificationAttributesDO();
		return notifAttrDO.getRow("NotificationAttributes",new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"),notifyType,QueryConstants.EQUAL));
	}
	
	public boolean deleteNotifications(Long[] notificationIds,Long userId,SDPAPIForm apiForm) throws Exception{
        try {
	    		// All given ids are deleted with one criterion. The success status lists them, for
	    		// example "[11, 12]".
	    		Criteria crit = new Criteria(Column.getColumn("DynamicNotifications","DYNAMICNOTIFICATIONID"),notificationIds, QueryConstants.IN);
	    		ResourcesUtil.getInstance().delete(crit);
            List paramList = new ArrayList();
    		paramList.add(Arrays.toString(notificationIds));
            apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success","sdp.api.notification.delete.success",paramList));
            return true;
        }catch (Exception e) {
        	logger.log(Level.SEVERE,"Exception while deleting notifications. Message ---> ",new Object[]{e.getMessage()});
    		return false;
        }
	}

	public JSONObject getChatNotificationCount(Long userId) throws Exception
	{
		 JSONObject chatNotifJSON = null;
		 try{
			  // Check if the data exists in cache
	        HashMap chatNotifUserMap = (HashMap)CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
	        if(chatNotifUserMap != null)
			{
	        	chatNotifJSON = (JSONObject)chatNotifUserMap.get(userId);
			}
			else
			{
				chatNotifUserMap = new HashMap();
			}
			
			if(chatNotifJSON == null)
			{
			    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Chat_Notifications"));
			    sqImpl.addSelectColumn(Column.getColumn("Chat_Notifications", "*"));
				// Get data from database if cache returns null
				Criteria userCrit = new Criteria(Column.getColumn("Chat_Notifications","TO_USER"),userId,QueryConstants.EQUAL);
				sqImpl.setCriteria(userCrit);
				DataObject chatObj = DataAccessUtil.getInstance().get(sqImpl);
				Iterator chatItr = chatObj.getRows("Chat_Notifications");
				chatNotifJSON = new JSONObject();
                JSONArray chatArray = new JSONArray();
                int i = 0;
				while(chatItr.hasNext()){
					Row chatRow = (Row)chatItr.next();
					Long chatId = (Long)chatRow.get("CHATID");
					chatArray.put(chatId);
                    i++;
				}
				// The count always equals the number of chat ids collected, one per
				// Chat_Notifications row addressed to the user.
				chatNotifJSON.put("count", i);
                chatNotifJSON.put("chat_array", chatArray);
				chatNotifUserMap.put(userId, chatNotifJSON);
		        ArrayList list = new ArrayList(1);
                list.add("Chat_Notifications");
		        CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT", chatNotifUserMap,list);
			}
		    }
		    catch(Exception e)
			{
				e.printStackTrace();
				logger.log(Level.SEVERE,"Exception when getting user chat notification count from cache ",new Object[]{userId});
			}		
			return chatNotifJSON;
	}

	
	public JSONObject getDisplayMessage(String senderName,Long moduleId,String notifyType,Long userId) throws Exception {

	    // notifyType must exist in NotificationAttributes. The row lookup is not null-checked
	    // before MESSAGE_KEY is read.
	    DataObject notifAttrDO = TechnicianSpaceUtil.getInstance().getNotificationAttributesDO();
		JSONObject data = new JSONObject();
		Row notifAtrrRow = notifAttrDO.getRow("NotificationAttributes",new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"),notifyType,QueryConstants.EQUAL));
		String notificationMsg=(String)notifAtrrRow.get("MESSAGE_KEY");
		String techName=null;
		String domainName = null;
		Long messageid = null;
		JSONObject lockedAccountDetails = null;
		// This step must run before argsArr is filled, because it can replace moduleId with the
		// domain id. "domain-error" only takes the domain name from here.
		if("req-count".equals(notifyType)  || "tech-count".equals(notifyType) || "user-delete".equals(notifyType) || "user-count".equals(notifyType) || "failed-user-count".equals(notifyType) || "domain-error".equals(notifyType) || "user-count-with-failure".equals(notifyType))
		{
			HashMap notifMap = new HashMap();
			getCountFromUserOpNotifyTable(moduleId,notifyType,notifMap);
			if(notifMap.get("domainName") != null)
			{
				domainName = (String) notifMap.get("domainName");
			}
			if(notifMap.get("messageid") != null)
			{
				messageid = (Long) notifMap.get("messageid");
			}
			if(notifMap.get("moduleId") != null){
				moduleId = (Long) notifMap.get("moduleId");
			}
		}

		if("account-locked".equals(notifyType)) {
			SelectQuery query = getSelectQueryforLockedAccount();
			query.setCriteria(new Criteria(Column.getColumn("LockedAccountDetails","LOCK_ID"),moduleId, QueryConstants.EQUAL));
			DataObject accountLockDO = DataAccessUtil.getInstance().get(query);
			if(accountLockDO.containsTable("LockedAccountDetails")){
				lockedAccountDetails =getLockedAccountDetails(moduleId,accountLockDO);
			}

		}
		if("user-merge".equals(notifyType) || "site-association".equals(notifyType))
		{
			HashMap notifMap = new HashMap();
			if("user-merge".equals(notifyType)){
				notifMap.put("message", "sdp.notification.admin.usermerge,sdp.notification.admin.usermergeself");
			}else{
				notifMap.put("message", "sdp.notification.admin.site,sdp.notification.admin.site");
				notifMap.put("techName", senderName);
			}
			setInitiatorTechNameAndMessage(moduleId,notifMap);
			if(notifMap.get("techName") != null)
			{
				techName = (String) notifMap.get("techName");
			}
			if(notifMap.get("message") != null)
			{
				notificationMsg = (String) notifMap.get("message");
			}
		}
		// Up to three message arguments. Slots a branch does not fill stay null, and slot 0
		// defaults to the module id for any type not matched below.
		String[] argsArr = new String[3];
		argsArr[0] = String.valueOf(moduleId);
		if("account-locked".equals(notifyType)){
			if(lockedAccountDetails != null && lockedAccountDetails.has("locked_username"))
			{
				argsArr[0] =lockedAccountDetails.getString("locked_username");
			}
			if(lockedAccountDetails != null && lockedAccountDetails.has("locked_ipaddress"))
			{
				argsArr[1] =lockedAccountDetails.getString("locked_ipaddress");
			}
			if(lockedAccountDetails != null && lockedAccountDetails.has("is_account_locked"))
			{
				data.put("is_account_locked",lockedAccountDetails.get("is_account_locked").toString());
			}
		}else if("Announcement_ADD".equals(notifyType) || "Announcement_UPDATE".equals(notifyType))
		{
			argsArr[0] = senderName;
		}
		else if("dc-announcement-failure".equals(notifyType))
		{
			argsArr[0] = moduleId.toString();
		}
		else if("req-count".equals(notifyType)  || "tech-count".equals(notifyType) || "user-delete".equals(notifyType) || "user-count".equals(notifyType) || "failed-user-count".equals(notifyType) || "user-count-with-failure".equals(notifyType))
		{
			argsArr[0] = String.valueOf(messageid);
			if("tech-count".equals(notifyType) || "req-count".equals(notifyType)){
				data.put("domain_id",moduleId);
			}
			argsArr[1] = domainName;
		}
		else if("user-merge".equals(notifyType) || "site-association".equals(notifyType))
		{
			argsArr[0] = techName;
		}
		else if(notifyType.contains("comment") || notifyType.contains("mention"))
		{
			argsArr[0] = senderName;
			argsArr[1] = String.valueOf(moduleId);
		}
		else if("broadcast_message".equals(notifyType))
		{
			argsArr[0] = senderName;			
		}
		else if("domain-error".equals(notifyType))
		{
			argsArr[0] = domainName;
		}else if("integration-key-before-expiry".equals(notifyType) || "integration-key-after-expired".equals(notifyType))
		{
			JSONObject integKeyInfo = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(moduleId);
			if(integKeyInfo != null)
			{
				argsArr[0] = integKeyInfo.getString("name");
				argsArr[1] = ServiceDeskUtil.getTimeAsString(Long.valueOf(integKeyInfo.getJSONObject("validity").getLong("value")),integKeyInfo.getJSONObject("validity").getString("display_value"));
			}
		}else if("integration-key-assigned-role-delete".equals(notifyType))
		{
			JSONObject integKeyInfo = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(moduleId);
			if(integKeyInfo != null)
			{
				argsArr[0] = integKeyInfo.getString("name");
			}
		}else if("integration-key-reassign".equals(notifyType))
		{
			argsArr[0] = senderName;
		}else if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED && (("timesheet-submit".equals(notifyType))||("timesheet-recall".equals(notifyType))||("timesheet-approve".equals(notifyType))||("timesheet-reject".equals(notifyType)))){
			argsArr[0] = senderName;
		}else if("throttle-exceed".equals(notifyType)){
			argsArr[0] = senderName;
		}
		
		SDResourceBundle bnd = new SDResourceBundle(userId);

		// "zia" types, and throttle alerts whose sender is "-", use a key without arguments.
		// Everything else is formatted with argsArr.
		if(notifyType.startsWith("zia") || ("throttle-exceed".equals(notifyType) && "-".equals(senderName))){
			if(notifyType.startsWith("zia"))
			{
				data.put("display_message",bnd.getString(notificationMsg));
			}
			else
			{
				data.put("display_message",bnd.getString("sdp.admin.enable.throttle.exceeds.push.notification.nonlogin"));
			}
			
		}else{
			data.put("display_message",bnd.getString(notificationMsg,argsArr));
		}
		return data;

	}
	
	

	public static void addDynamicNotifEntries(ArrayList technicians,ArrayList loggedin_techs, EntityBeanObject entityObj, Long ownerId ,String type ,String module) throws Exception
	{
		try{
			DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
			Long createdTime = System.currentTimeMillis(); 
			Long moduleId = entityObj.getLong("id");
			Row notifyRow = getDynamicNotificationRow(moduleId , module,createdTime ,type ,ownerId);
			notifDO.addRow(notifyRow);
			// The type is replaced only after notifyRow is built. NOTIFY_TYPE keeps the parameter,
			// while the broadcast filtering below uses the entity's own type when it has one.
			type = entityObj.has("type")?entityObj.getString("type"):type;
			List<Row> rowsToDelete = new ArrayList<>();
            for(int i = 0, technicians_len = technicians.size(); i<technicians_len ; i++)
            {
				Long technicianId = (Long)technicians.get(i);
				// The owner never gets a user row. For a BROADCAST not sent to "all_technicians",
				// only technicians in loggedin_techs get one. loggedin_techs holds ids as strings,
				// hence toString.
				if(!(ownerId.equals(technicianId)) && !("BROADCAST".equals(module) && !"all_technicians".equals(type) && !loggedin_techs.contains(technicianId.toString())))
				{	
					// The user row takes its notification id from notifyRow, which is still
					// unsaved in the same data object, so both rows must stay in notifDO and be
					// added in the single add call below.
					Row users_notifyRow = getUserNotificationRow(notifyRow.get("DYNAMICNOTIFICATIONID"), technicianId, false);

					Boolean isRead = false;
					// Logged-in technicians are stored as already read. They are then dropped from
					// addedDO after the add, so the push and cache update below receive only the
					// others.
					if (loggedin_techs.contains(technicianId.toString())) {
						isRead = true;
						rowsToDelete.add(users_notifyRow);
					}

					users_notifyRow.set("ISREAD", isRead);
                    notifDO.addRow(users_notifyRow);
				}
            }
            
            DataObject addedDO =  ResourcesUtil.getInstance().add(notifDO);
            for (final Row userRow : rowsToDelete) {
				addedDO.deleteRow(userRow);
			}
			// A push goes out only when user rows were added. A BROADCAST pushes only when it
			// targets "all_technicians".
			if( !addedDO.isEmpty() && (addedDO.containsTable("UserNotifications") && ( !("BROADCAST".equals(module)) || "all_technicians".equals(type) )) ){
	        	NotificationActionInvoker.getInstance().pushNotification(addedDO);	        	
				if(addedDO.containsTable("DynamicNotifications"))NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
			}
		}
		catch(Exception e){	e.printStackTrace();}	
	}
	
	public JSONObject getEntityJSONforWebsocket(EntityBeanObject entityObject,String module) throws Exception 
	{
		JSONObject obj=new JSONObject();
		try
		{
			Long userid = ServiceDeskUtil.getInstance().getUserId();
			JSONObject timeObj = new JSONObject();
			timeObj.put("value",new Long(System.currentTimeMillis()));
			timeObj.put("display_value",ServiceDeskUtil.getTimeAsString(userid,new Long(System.currentTimeMillis()),"N/A"));
			obj.put("created_time",timeObj);
			JSONObject created_by = new JSONObject();
			created_by.put("id",userid);
			created_by.put("name",ServiceDeskUtil.getInstance().getUserName(userid));
			obj.put("user",created_by);

			// The portal is resolved from the entity id, not from the current thread.
			Long portalId = MDHSettings.getInstance().getHelpdeskId(entityObject.getLong("id"));
			obj.put("portalId",portalId);

			if("BROADCAST".equals(module))
			{
		        obj.put("message",entityObject.getString("message"));
		        obj.put("broadcast_id",entityObject.get("id").toString());
			}	
			else if("ANNOUNCEMENT".equals(module))
			{
		        obj.put("title",entityObject.getString("title"));
		        // Content is HTML-cleaned, then reduced to plain text trimmed to 400 characters.
		        obj.put("content",StringUtil.getInstance().getUnHTMLTrimmedString(StringUtil.getInstance().getCleanHTML(entityObject.getString("content")),400));
		        obj.put("id",entityObject.get("id").toString());
		        JSONObject resultObj=new JSONObject();
				resultObj.put("announcement",obj);
				return resultObj;
			}
		}
		catch(Exception e){e.printStackTrace();}
		return obj;
	}
	
	public static Row getDynamicNotificationRow(Long moduleId , String module,Long notifyTime ,String notifyType ,Long ownerId)
	{
		Row notifyRow = new Row("DynamicNotifications");
		notifyRow.set("MODULEID", moduleId);
		notifyRow.set("MODULE", module);
		notifyRow.set("NOTIFY_TIME", notifyTime);
		notifyRow.set("NOTIFY_TYPE", notifyType);
		notifyRow.set("OWNERID", ownerId);
		return notifyRow;
	}
	
	public static Row getUserNotificationRow( Object dynamicNotificationId , Long userId , boolean isRead )
	{
		Row users_notifyRow = new Row("UserNotifications");
		users_notifyRow.set("DYNAMICNOTIFICATIONID", dynamicNotificationId);
		users_notifyRow.set("USERID", userId);
		users_notifyRow.set("ISREAD", isRead);
		return users_notifyRow;
	}
	
	public Long getApprovalIdForUser(Long requestId) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), requestId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel","status_id"),getPOApprovalStatusID("Pending Approval"),QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails","STATUSID"),getPOApprovalStatusID("Pending Approval"),QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"),ServiceDeskUtil.getInstance().getUserId(),QueryConstants.EQUAL));

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		Join join1 = new Join("ApprovalDetails","ApprovalLevel",new String[]{"approval_level_id"},new String[]{"id"},Join.INNER_JOIN);
		Join join2 = new Join("ApprovalLevel","PR_ApprovalLevel",new String[]{"id"},new String[]{"LevelID"},Join.INNER_JOIN);
		sql.addJoin(join1);
		sql.addJoin(join2);
		sql.addSelectColumn(Column.getColumn("ApprovalDetails","*"));
		sql.setCriteria(crit);
		
		DataObject dataObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
		Long approvalId = null;
		ArrayList<Long> pendingApprovalIds = new ArrayList<Long>();
		ArrayList<Long> completedApprovalIds = new ArrayList<Long>();
		Long pendingApprovalStatusId = getPOApprovalStatusID("Pending Approval");
		Iterator iter = dataObj.getRows("ApprovalDetails");
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			Long approvalStatusId = (Long)row.get("STATUSID");
			approvalId = (Long)row.get("APPROVALID");
			if(pendingApprovalStatusId.equals(approvalStatusId)) {
				pendingApprovalIds.add(approvalId);
			}
			else {
				completedApprovalIds.add(approvalId);
			}
		}

		// A pending approval wins over a completed one. Among each kind the first row is taken,
		// and null is returned when there are none.
		if(pendingApprovalIds.isEmpty()) {
			if(!completedApprovalIds.isEmpty()) {
				approvalId = completedApprovalIds.get(0);
			}
		}else{
			approvalId = pendingApprovalIds.get(0);
		}
		return approvalId;
	}
	
	public Long getPOApprovalStatusID(String statusName) throws Exception
	{
		// A null name returns null. A name missing from ApprovalStatusDefinition fails at the row
		// read.
		if(statusName == null)
		{
			return null;
		}
		SelectQueryImpl approvalStatusSql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
		approvalStatusSql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));

		DataObject dObj = DataAccessUtil.getInstance().get(approvalStatusSql);
		Criteria cri = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"),statusName,QueryConstants.EQUAL);
		Row row = dObj.getRow("ApprovalStatusDefinition",cri);
		return (Long)row.get("STATUSID");
	}
	
	public int markAllModeuleIdRead(Long moduleId,String module)
	{
		try 
		{
			  Long userId = ServiceDeskUtil.getInstance().getUserId();
			  SelectQueryImpl sqlImpl = getNotificationSelectQuery();
			  Criteria userCrit = new Criteria(Column.getColumn("UserNotifications","USERID"),userId,QueryConstants.EQUAL);
			  Criteria ownerCrit = new Criteria(Column.getColumn("DynamicNotifications","OWNERID"),null,QueryConstants.EQUAL);
			  ownerCrit = ownerCrit.or(new Criteria(Column.getColumn("DynamicNotifications","OWNERID"),userId,QueryConstants.NOT_EQUAL));
			  Criteria moduleCrit =  new Criteria(Column.getColumn("DynamicNotifications","MODULE"),module,QueryConstants.EQUAL,false);
			  if("request".equals(module)){
				  // For the "request" module the match is also narrowed by the approval-related
				  // notify types.
				  Criteria notifyTypeCrit =  new Criteria(Column.getColumn("DynamicNotifications","NOTIFY_TYPE"),new String[]{"req-rejected","req-approved","req-approval"},QueryConstants.NOT_IN);
				  moduleCrit = moduleCrit.and(notifyTypeCrit);
			   }
			  Criteria moduleIdCrit =  new Criteria(Column.getColumn("DynamicNotifications","MODULEID"),moduleId,QueryConstants.EQUAL);
			  Criteria unreadCrit = new Criteria(Column.getColumn("UserNotifications","ISREAD"),false,QueryConstants.EQUAL);

			  userCrit = userCrit.and(ownerCrit).and(moduleIdCrit).and(moduleCrit).and(unreadCrit);
			  sqlImpl.setCriteria(userCrit);

			  DataObject notifDO = DataAccess.get(sqlImpl);
			  Iterator<Row> it;
			  int unread_marked_count = 0;
              // The cached count is read before marking. Only a positive cached count is adjusted
              // and pushed to the user's socket.
              int count = getNotificationCount(userId).getInt("notifCount");
              HashMap notifUserMap = (HashMap)CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
			  if(notifDO.containsTable("UserNotifications")) 
			  {
			    	it = notifDO.getRows("UserNotifications");
				    while (it.hasNext())
				    {
				    	Row row = it.next();
				        row.set("ISREAD", true);
				        notifDO.updateRow(row);
                        unread_marked_count++;
				     }
				     ResourcesUtil.getInstance().update(notifDO);
			  }
			if(count > 0)  //update notification count
			{
				int new_count = count - unread_marked_count;
				JSONObject notifJSON = (JSONObject)notifUserMap.get(userId);
				// The cached count is clamped at zero when more rows were marked than were cached.
				notifJSON.put("notifCount", (new_count > -1 ? new_count : 0));
				notifUserMap.put(userId, notifJSON);
				CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap,null);
                JSONObject notifObj = new JSONObject();
		        notifObj.put("COUNT", Integer.toString(notifJSON.getInt("notifCount")));
		        Message notifCountMessage = new Message(notifObj.toString(), 0L, "dynNotif", "DynamicNotifications", "notifCount", userId.toString());
		        NotificationServlet.sendUserMessage(userId.toString(),notifCountMessage);
		    }
			// Returns how many unread rows were marked for this module id. Any failure returns 0.
			return unread_marked_count;
               
		}
        catch(Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}
	
	public void updateUserNotificationCont(String userID,String operation)
	{
		try 
			{
                HashMap notifUserMap = (HashMap)CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
				if(notifUserMap != null && notifUserMap.get(Long.parseLong(userID)) != null)
				{
					JSONObject notifJSON = (JSONObject)notifUserMap.get(Long.parseLong(userID));

					if("inc".equals(operation)){
						// "inc" and "dec" keep the count at or above zero. Any other operation
						// leaves it as it is but still re-caches and pushes it.
						int notifCount = Math.max(0,(notifJSON.getInt("notifCount"))+1);
						notifJSON.put("notifCount",notifCount);
					}
					else if("dec".equals(operation)){
						int notifCount = Math.max(0,(notifJSON.getInt("notifCount"))-1);
						notifJSON.put("notifCount",notifCount);
					}
					
					notifUserMap.put(Long.parseLong(userID),notifJSON);
					CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap,null);

					 // The count is pushed only when Technician Space is enabled. The push also
					 // carries the user's do-not-disturb flag.
					 if(TechnicianSpaceUtil.getInstance().isTSEnabled())
					 {
							JSONObject is_dont_disturb_enabled = getUserDontDisturbOption(Long.valueOf(userID));
						    String dont_disturb = is_dont_disturb_enabled.get("is_enabled").toString();
                            JSONObject notifObj = new JSONObject();
					        notifObj.put("COUNT", Integer.toString(notifJSON.getInt("notifCount")));
							notifObj.put("is_dont_disturb_enabled",dont_disturb);
					        Message notifCountMessage = new Message(notifObj.toString(), 0L, "dynNotif", "DynamicNotifications", "notifCount", userID.toString());
                            NotificationServlet.sendUserMessage(userID.toString(),notifCountMessage);
					 }
				}

			} catch (Exception e) {
		    e.printStackTrace();
		}

	}

	public void addUsersNotification(String module, Long module_id, String module_type, Long operation_performer_id, ArrayList<Long> users_id,JSONObject additional_information) throws Exception
	{
		try
		{	
			DataObject notificationDo = ResourcesUtil.getInstance().constructDataObject();
			Long createdTime = System.currentTimeMillis();
			// Each recipient gets a separate DynamicNotifications row paired with its own user
			// row. All rows share the same NOTIFY_TIME.
			for(Long userId: users_id)
			{
				Row notificationRow = new Row("DynamicNotifications");
				Row userRow = new Row("UserNotifications");
				notificationRow.set("MODULEID", module_id);
				notificationRow.set("MODULE", module);
				notificationRow.set("NOTIFY_TIME", createdTime);
				notificationRow.set("NOTIFY_TYPE", module_type);
				notificationRow.set("OWNERID", operation_performer_id);
				userRow.set("DYNAMICNOTIFICATIONID", notificationRow.get("DYNAMICNOTIFICATIONID"));
				userRow.set("USERID", userId);
				userRow.set("ISREAD", false);                
				notificationDo.addRow(notificationRow);
				notificationDo.addRow(userRow);
			}
			ResourcesUtil.getInstance().add(notificationDo);
            // The cache update uses the object built here, not the result of the add.
            NotificationOperationHandler.getInstance().updateUserNotificationsCache(notificationDo, additional_information);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public JSONObject getUserDontDisturbOption(Long userId)
	{
		JSONObject is_dont_disturb_enabled = PersonalizationUtil.getInstance().getPersonalization("dont_disturb_controller",userId);
        // Without a stored personalization, do-not-disturb is reported as disabled.
        if(is_dont_disturb_enabled == null)
        {
            is_dont_disturb_enabled = new JSONObject();
            is_dont_disturb_enabled.put("is_enabled",false);
        }
        return is_dont_disturb_enabled;
	}

	public boolean isBellNotifEntityIDExist(String notifyType,Long moduleId) throws Exception
	{
		// WorkOrder is the default target. The checks below only override it for release, task,
		// problem and change notify types. Any failure in the lookup reports false.
		String tableName="WorkOrder";
		String columnName="WORKORDERID";
		if("release-notes-mention".equals(notifyType))
		{
			tableName = "ReleaseDetails";
			columnName = "RELEASEID";
		}
		if("task-assign".equals(notifyType) || "task-comment-mention".equals(notifyType) || "task-comment-reply".equals(notifyType))
		{
			tableName = "TaskDetails";
			columnName = "TASKID";
		}
		if("prob-note-mention".equals(notifyType))
		{
			tableName = "Problem";
			columnName = "PROBLEMID";
		}
		if("change-notes-mention".equals(notifyType))
		{
			tableName = "ChangeDetails";
			columnName = "CHANGEID";
		}
		boolean isEntityExist = false;
		Long currentHelpdeskId=MDHThreadLocal.getHelpdesk();
		try{
			// The entity may live in another portal, so the thread-local helpdesk is switched to
			// the portal that owns moduleId before the lookup.
			Long rangePortalId=MDHSettings.getInstance().getHelpdeskId(moduleId);
			MDHThreadLocal.setHelpdeskId(rangePortalId);
			Row row=DBUtilities.getInstance().getTheFirstRow(tableName,new Criteria(Column.getColumn(tableName,columnName),moduleId,QueryConstants.EQUAL));
			if(row!=null){
				isEntityExist = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Restore the caller's helpdesk even on failure. Otherwise this thread would keep
			// querying the entity's portal.
			MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
		}
		return isEntityExist;
	}

	public boolean isArchieveWororder(Long workorderId) throws Exception
	{
		boolean isArchieved= false;
		// A workorder counts as archived only when it has a row in Arc_WorkOrder.
		Row row = DBUtilities.getInstance().getTheFirstRow("Arc_WorkOrder",new Criteria(Column.getColumn("Arc_WorkOrder","WORKORDERID"),workorderId,QueryConstants.EQUAL));
		if(row!=null){
			isArchieved = true;
		}
		return isArchieved;
	}

	public void resetUserNotificationCount(Long userId) throws Exception
	{
		JSONObject countObj = getNotificationCount(userId);  //get unread notification count
		Integer notifCount = (Integer) countObj.get("notifCount");
		if(notifCount > 0)
		{
			updateUserViewTime(userId);
		}
		HashMap notifUserMap = (HashMap)CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
		JSONObject notifJSON = (JSONObject)notifUserMap.get(userId);
		notifJSON.put("notifCount", 0);
		notifUserMap.put(userId, notifJSON);
		CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap,null);
	}
}

/*
 * Runs as a scheduled task that uploads modified records to Zoho Analytics. executeTask first
 * loads the helpdesk context, either from the user object's Current_Helpdesk entry or from the
 * task's input DataObject, and then starts an upload through the shared DataSyncer unless one is
 * already running. Every failure type is turned into a localized user message plus an English log
 * message. stopSyncActivity then hands both to DataSyncer.stopUploadActivities, saying whether the
 * failed run was an initial upload or a regular one.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;

/**
 *	For invoking ZRmeintegUploadTool
 *
 */
public class ZRScheduleDataUploader implements Task{


	/**
	 * Static, yet the constructor assigns it again on every new instance; the factory returns the
	 * same cached handler each time.
	 */
	private static ZRMEFrameWorkHandler zrHandler=null;
	private DataSyncer dataSync = null;

	public ZRScheduleDataUploader() throws Exception  	 {
		zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		dataSync = DataSyncer.getInstance();
	}

	/*
	(non-Javadoc)
	* @see com.adventnet.taskengine.Task#executeTask(com.adventnet.taskengine.TaskContext)
	*/
	public void executeTask(TaskContext taskContext) {

		// May be null; it is still passed on unchanged to startUploadData and reInitiateSync.
		HashMap userObject=(HashMap)taskContext.getUserObject();
		String message = null;

		try {
			if(userObject != null && userObject.get("Current_Helpdesk") != null) {
				zrHandler.loadMDHDetails((Long)userObject.get("Current_Helpdesk"));
			}
			else {
			// Without a Current_Helpdesk entry, the helpdesk is resolved from the task's input
			// DataObject instead.
			Long helpDeskId = zrHandler.getHelpDeskIDForTask(taskContext.getTaskInputDO());
			zrHandler.loadMDHDetails(helpDeskId);
				// The cached database name is reset only on this path, not when Current_Helpdesk
				// is supplied.
				ConfigurationInterface.getInstance().resetZRDatabasename();
			}
			ZRLogger.log(Level.INFO,"Schedule zoho reports upload task called. Going to upload modified recoreds in reports.zoho.com",Thread.currentThread().getName());
			// The status comparison ignores case, so "RUNNING" also skips this run rather than
			// starting a second upload.
			if(!dataSync.getUploadStatus().equalsIgnoreCase("Running")) {
				try {
					dataSync.startUploadData(userObject);
				}
				catch (ServerException se) {
					// 7103: the workspace was not found, so the sync is started afresh
					if(se.getErrorCode() == 7103) {
						ZRLogger.log(Level.INFO, "ZR Database not Found Error... Reinitiating the sync ",se);
						dataSync.reInitiateSync(userObject);
					}
					else {
						// A rethrown ServerException leaves the inner try and is handled by the
						// outer ServerException catch, which reports invalid credentials.
						throw se;
					}
				}
			}
			else {
				ZRLogger.log(Level.INFO,"Already an upload has been initiated, so try again after some time");
			}

		} catch(ServerException se){
			try
			{
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.invalid.credentials", new Object[] {ZRMEHandlerConstant.report_server_product_name,ZRMEHandlerConstant.zr_email_label,ZRMEHandlerConstant.zr_atkey_label});
			}
			catch (Exception e)
			{
				ZRLogger.log(Level.INFO,"Exception in locale property key value ",e);
			}
			String errorMessage = "Exception in conneting analytics.zoho.com, may invalid zoho analytics credentials are configured, please check the root user email , Auth Token key and proxy details";
			ZRLogger.log(Level.INFO, errorMessage, se);
			this.stopSyncActivity(message, errorMessage);
		} catch(UnknownHostException uhe){
			try
			{
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.network.connection.error");
			}
			catch (Exception e)
			{
				ZRLogger.log(Level.INFO,"Exception in locale property key value ::: ",e);
			}
			String errorMessage = "There is a problem with your internet connection, please try again later.";
			ZRLogger.log(Level.INFO, errorMessage, uhe);
			this.stopSyncActivity(message, errorMessage);
		}
		catch(IntegrationException integEx){
			String errorMessage = null;
			// The exception carries a resource bundle key rather than text; the same key gives the
			// localized user message and the US-English log message.
			String keyForMessage = integEx.getErrorMessage();
			try
			{
				String productName = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk");
				String supportMailId = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild() ? "ae.robo.support.email" : "sdp.robo.support.email");
				// The product name and support mail fill the message's placeholders, and both
				// depend on whether this is an asset build.
				message = zrHandler.getResourceBuldleString(keyForMessage, new Object[]{productName,supportMailId});
				errorMessage = zrHandler.getUSResourceBuldleString(keyForMessage);
			}
			catch (Exception e)
			{
				ZRLogger.log(Level.INFO,"Exception in locale property key value ",e);
			}
			ZRLogger.log(Level.INFO, errorMessage, integEx);
			// If any bundle lookup failed, message and errorMessage may still be null here and are
			// passed on as they are.
			this.stopSyncActivity(message, errorMessage);

		} catch(Exception e) {
			String errorMessage = "Exception while invoking zoho analytics upload tool";
			try
			{
				message = zrHandler.getResourceBuldleString("sdp.admin.zreports.error.tool.invocation");
			}
			catch (Exception e1)
			{
				ZRLogger.log(Level.INFO,"Exception in locale property key value ",e1);
			}
			ZRLogger.log(Level.INFO,errorMessage,e);
			this.stopSyncActivity(message,errorMessage);
		}

		// Reached on every path, because no catch block rethrows.
		ZRLogger.log(Level.INFO,"Zoho reports upload tool schedule is completed.");
	}

	void stopSyncActivity(String userMessage, String errorMessage) {
		String uploadType = dataSync.getUploadType();
		// A null upload type, or any value other than "Regular" in any case, is treated as an
		// initial upload; for example "regular" gives false and null gives true.
		boolean isInitialDataUpload = Boolean.TRUE;
		if (uploadType != null && uploadType.equalsIgnoreCase("Regular"))
		{
			isInitialDataUpload = Boolean.FALSE;
		}
		try
		{
			dataSync.stopUploadActivities(isInitialDataUpload, userMessage, errorMessage);
		}
		catch (Exception e)	{
			// A failure while stopping is only logged, so executeTask never throws out to the
			// scheduler.
			ZRLogger.log(Level.INFO,"Exception in stopping schedules and sending error notificaiton to admin user", e);
		}
	}

	/*
	(non-Javadoc)
	* @see com.adventnet.taskengine.Task#stopTask()
	*/
	public void stopTask() {

	}

}

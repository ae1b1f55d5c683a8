/*
 * Serves AJAX POST requests for the reports integration by branching on the "action" request
 * parameter, and on "module" for one branch. The actions start an immediate upload, save upload or
 * retention schedules, check whether a reports database exists, manage the on-premise server's
 * auth token and accounts URL, and toggle a menu flag. doPost first fetches singleton helpers and
 * makes sure user credentials are loaded. It then writes a localized plain-text or JSON reply and
 * closes the writer. Most branches catch their own failures, log them, record a system error and
 * print a localized failure text; anything uncaught ends in the outer catch, which sets HTTP 500.
 */
package com.calvodex.zrmeinteg.client.servlet;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.Utilities;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p> ZRAJaxServlet handles all the AJAX related requests for Zoho REports Integration.
 *
 */
public class ZRAJaxServlet extends HttpServlet {

    /**
     * Every action goes through one if/else chain. The deleteZROPAtKey, getZROPUrl,
     * disableOauthAABanner and unmatched branches do not return early, so they reach the end of
     * the method; except for getZROPUrl with a URL given, they write no reply body.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        ConfigurationInterface zrConfigurator = null;
        IntegCommonUtil commonUtil = null;
        SyncOperations dataSync = null;
        Utilities uitility = null;
        try {
            zrConfigurator = ConfigurationInterface.getInstance();
            commonUtil = IntegCommonUtil.getInstance();
            uitility = Utilities.getInstance();
            dataSync = SyncOperations.getInstance();
        }catch (Exception e1) {
            ZRLogger.log(Level.INFO, "Exception initializing references ", e1);
        }

        try {
            String action = request.getParameter("action");
            String module = request.getParameter("module");
            // When getUserId returns -1, credentials are reloaded from the request. If that fails,
            // the session is invalidated and the method returns before any content type or body is
            // written.
            if (uitility.getUserId() == -1) {
                if (!uitility.reloadCredentials(request)) {
                    ZRLogger.log(Level.SEVERE, "AjaxFilter - unable to reload user credential - NOT proceeding further");
                    request.getSession().invalidate();
                    return;
                }
            }

            // Plain text in UTF-8 is the default reply format; only the advAnalyticPlus branch
            // switches to JSON.
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String message = null;

            if (action != null && action.trim().equals("zrUploadNow")) {
                boolean invoked = false;
                try
                {
                    // An instant sync starts only when the upload status is not "Running"
                    // (compared case-insensitively). The reply is then the literal "Running"
                    // followed by the localized result, for example "Running" plus the success or
                    // limit-reached text.
                    if(!dataSync.getUploadStatus().equalsIgnoreCase("Running"))  {
                        message=invokeInstantSyncRegularUpload(request);
                        message = "Running" + message;
                    }else{
                        message = uitility.getRequestSDBundle(request,"sdp.admin.zreports.uploadnow.already.running");
                    }
                    // invoked is set on both the started and the already-running paths, so the
                    // system error below is recorded only when one of the catch blocks ran.
                    invoked = true;
                }catch(ServerException se)
                {
                    message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.invalid.credentials");
                    String errorMessage="Exception in conneting analytics.zoho.com, may invalid zoho Analytics credentials are configured, please check the root user email , Auth Token key and proxy details";
                    ZRLogger.log(Level.INFO, errorMessage, se);
                }
                catch (UnknownHostException uhe)
                {
                    message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.network.connection.error");
                    String errorMessage="There is a problem with your internet connection, please try again later.";
                    ZRLogger.log(Level.INFO, errorMessage, uhe);
                }
                catch (IntegrationException integEx)
                {
                	// The exception carries a resource key. The user sees that key's localized
                	// text with the product name as argument 0; the asset or service desk name is
                	// picked by isAssetBuild. The log gets the US-English text of the same key.
                	String keyForMessage = integEx.getErrorMessage();
                	String productName = uitility.getRequestSDBundle(request, ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk");
                    message = uitility.getRequestSDBundle(request, keyForMessage, new Object[] {productName});
                    String errorMessage = uitility.getUSResourceBuldleString(keyForMessage);
                    ZRLogger.log(Level.INFO, errorMessage, integEx);
                }
                catch (Exception e)
                {
                    message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.error.tool.invocation");
                    ZRLogger.log(Level.INFO, "Exception while invoking zoho reports upload tool", e);
                }
                if (!invoked) {
                    uitility.populateSystemError("ZAnalytics","ZAnalytics_Integ","Exception in invoking regular sync");                
                }
                out.print(message);
                out.close();
                return;
            }
            else if (action != null && action.trim().equals("zrSaveScheduleInfo")) {
                try {
                    // Type "At" keeps everyDayTime unless it is "None". Type "Repeat" replaces
                    // time with everyDayHour, or with null for "None". For example, Repeat with
                    // hour 6 gives time "6", and At with time None gives null. Any other type
                    // keeps everyDayTime as sent.
                    String type = request.getParameter("everyDayType");
                    String time = request.getParameter("everyDayTime");
                    String hour = request.getParameter("everyDayHour");
                    if ("At".equalsIgnoreCase(type)) {
                        if ("None".equalsIgnoreCase(time)) {
                            time = null;
                        }
                    } else if ("Repeat".equalsIgnoreCase(type)) {
                        if ("None".equalsIgnoreCase(hour)) {
                            time = null;
                        } else {
                            time = hour;
                        }
                    }
                    ZRLogger.log(Level.INFO, "Storing ZR schedule info in Zoho reports configuraiton Table");
                    // The schedule is stored first and the upload is then rescheduled with the
                    // same values. The "saved" text is sent only for At or Repeat with a non-null
                    // time; every other combination gets the "disabled" text.
                    zrConfigurator.saveSchedule(type, time);
                    dataSync.scheduleTheUpload(type, time);
                    if (("Repeat".equalsIgnoreCase(type) || "At".equalsIgnoreCase(type)) && time != null) {
                        out.print(uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.saved.success"));
                    } else {
                        out.print(uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.disabled.success.messsage"));
                    }
                    out.close();
                    return;
                } catch (Exception e) {
                    ZRLogger.log(Level.INFO, "Exception in saving scheudle info ", e);
                    message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");
                    uitility.populateSystemError("ZAnalytics","ZAnalytics_Integ","Exception in saving scheudle info");                    
                    out.print(message);
                    out.close();
                    return;
                }
            }else if(action != null && action.trim().equals("zrSaveRetentionPolicy")){
                 try {
            	     // The month parameter is passed unparsed. Success and failure reuse the
            	     // schedule message keys.
            	     zrConfigurator.scheduleTheRetentionPolicy(request.getParameter("month"));
            	     out.print(uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.saved.success"));
                     out.close();
                } catch (Exception e) {
                     ZRLogger.log(Level.INFO, "Exception in saving retention policy  ", e);
                     message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");
                     uitility.populateSystemError("ZAnalytics","ZAnalytics_Integ","Exception in saving retention policy");                    
                     out.print(message);
                     out.close();
                     ZRLogger.log(Level.INFO, "Storing ZR rentention schedule info in Zoho reports configuraiton Table");
                     return;
            }
            }else if(action != null && action.trim().equals("isDBExists")){
                try {

                    String emailID = request.getParameter("emailID");
                    String atKey=request.getParameter("atKey");
                    String zrDatabaseName=request.getParameter("zrDBName");
                    String isKeyChange = request.getParameter("isKeyChange");
                    String isZROP = request.getParameter("isZROP");
                    String URL = "";
                    String accountsUrl = null;
                    // When isKeyChange is null or "false" (any case), the stored ATKey replaces
                    // the key sent in the request; any other value keeps the request's key.
                    if("false".equalsIgnoreCase(isKeyChange) || isKeyChange == null){
                        atKey = ConfigurationInterface.getConfigDetails("ATKey");
                    }
                    // Only the exact string "false" selects the grid path. There, clientGrid is
                    // 1-based, so clientGrid=1 reads element 0's serverUrl and accountsUrl.
                    // Otherwise accountsUrl stays null. The URL is then the stored one unless a
                    // key change sent a non-empty key, in which case the request's zropURL is
                    // used.
                    if("false".equals(isZROP)) {
                        JSONArray clientGrids = zrConfigurator.getClientGrids();
                        Integer gridIndex = Integer.parseInt(request.getParameter("clientGrid"));
                        URL = clientGrids.getJSONObject(gridIndex-1).getString("serverUrl");
                        accountsUrl = clientGrids.getJSONObject(gridIndex-1).getString("accountsUrl");
                    }else {
                        URL = "false".equalsIgnoreCase(isKeyChange) || isKeyChange == null || atKey == null || atKey.isEmpty() ? ConfigurationInterface.getConfigDetails("URL") : request.getParameter("zropURL");
                    }
                    boolean isExists = zrConfigurator.isZRDatabaseExists(emailID, atKey, isZROP, URL,accountsUrl,zrDatabaseName);
                    // The reply body is only "true" or "false".
                    out.print(Boolean.toString(isExists));
                    out.close();
                    return;

                }catch(Exception e)
                {
                    message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");
                    uitility.populateSystemError("ZAnalytics","ZAnalytics_Integ","Exception in checking the database name is already exists or not ");                    
                    ZRLogger.log(Level.INFO, "Exception in checking the database name is already exists or not ::: ", e);
                    out.print(message);
                    out.close();
                    return;
                }
            }
            else if(action != null && action.trim().equals("deleteZROPAtKey")){
                // Deletes the stored auth token for the given zropURL and writes no reply body.
                String URL = request.getParameter("zropURL");
                ZRConfigurator.getInstance().deleteAuthToken(URL);
            }else if(action != null && action.trim().equals("getZROPUrl")){
                String zropServerURL = request.getParameter("zropURL");
                if(zropServerURL != null){
                    // With no tracker ID, the customer ID sent is "0", giving a path such as
                    // "/ZROPUtility?ZROP_ACTION=getIAMURL&SDP_CUSTOMER_ID=0".
                    String customerId = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getMETrackerID();
                    if(customerId == null) {
                        customerId = "0";
                    }
                    String urlParam = null;
                    if(urlParam == null){
                        urlParam = "/ZROPUtility?ZROP_ACTION=getIAMURL&SDP_CUSTOMER_ID=";
                    }
                    Properties props = null;
                    try {
                        props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(zropServerURL), commonUtil.getPortFromURL(zropServerURL), urlParam+customerId);
                    }catch(SSLHandshakeException e) {
                        if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
                            throw e;
                        }
                        commonUtil.createSSLCertificate(request, zropServerURL);
                        props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(zropServerURL), commonUtil.getPortFromURL(zropServerURL), urlParam+customerId);
                    }
                    // Only the "message" property of the server's reply is written back, as the
                    // accounts URL.
                    String accountsUrl = props.getProperty("message");
                    out.print(accountsUrl);
                    out.close();
                }
            }else if(module != null && module.equals("advAnalyticPlus")){
                String category = "ADVANCEDANALYTICPLUS";
                String parameter="ADVANCED_ANALYTICS_MENU_TECH";
                String ismenuEnabled = "false";
                // enableMenu and disableMenu store the ADVANCED_ANALYTICS_MENU_TECH flag; any
                // other action only reads it. The reply always carries the value re-read after any
                // update, for example {"adv_analytics_menu":"true"}, sent as a JSON attachment.
                if(action.equals("enableMenu")){
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, "true");
                    ismenuEnabled = "true";
                }
                if(action.equals("disableMenu")){
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, "false");
                }
                ismenuEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);

                JSONObject respDetails = new JSONObject();
                respDetails.put("adv_analytics_menu", ismenuEnabled);
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=advAnalyticPlus.json" );
                out.print(respDetails);
                out.close();
                return;
            }else if(action != null && action.trim().equals("disableOauthAABanner")){
            	// Stores showOauthAABanner as "false" under Banner and writes no reply body.
            	ZRConfigurator.getInstance().updateZReportsConfigurationDetails("Banner", "showOauthAABanner", "false");
            }
        }catch(Exception e){
            // Anything a branch does not catch, including the rethrown handshake failure, ends
            // here with status 500 and no localized message.
            e.printStackTrace();
            ZRLogger.log(Level.INFO,"Exception in handling zrajaxservert ss::: ",e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        }
    }

    /**
     * Runs doInstantSync only while the instant-sync count limit is not reached, and returns the
     * localized success text. Otherwise it returns the limit-reached text without syncing.
     * Exceptions from the sync propagate to the zrUploadNow handler, which picks the message
     * shown.
     */
    String invokeInstantSyncRegularUpload(HttpServletRequest request) throws Exception
    {
        Utilities uitility = Utilities.getInstance();
        SyncOperations dataSync = SyncOperations.getInstance();
        boolean isReached = dataSync.isInstantSyncCountLimitReached();
        if(!isReached){
            dataSync.doInstantSync();
            return uitility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.success");
        }else{
            return uitility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.limit.reached");
        }
    }
}

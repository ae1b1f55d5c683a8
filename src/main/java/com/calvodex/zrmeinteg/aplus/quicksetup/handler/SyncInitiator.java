/*
 * Drives the analytics quick-setup integration with the A+ reports server, recording each step as
 * an attribute in the shared AplusQSUtil store so later calls and the UI can read progress.
 * getInstance must run first because it fills the static aplusQSUtil that every method uses.
 * initiate checks the server and prepackage lock, then logs in as admin and sets IsLoginDone.
 * invokeIntegration runs only after that flag is set: it fetches OAuth client credentials and
 * starts the data sync. isIntegrationEnabled then marks the setup a success once a positive
 * configuration database ID exists.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.client.action.ZRConfigurationDefAction;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

import sun.security.validator.ValidatorException;

public class SyncInitiator extends ZRConfigurationDefAction implements AplusQSConstants {
    /**
     * Resource bundle for user messages, loaded once when the singleton is first created.
     */
    static SDResourceBundle bnd = null;
    static SyncInitiator syncInitiator = null;
    /**
     * Shared by all instances and reassigned on every getInstance call; it is null until
     * getInstance has run.
     */
    static AplusQSUtil aplusQSUtil = null;

    public static SyncInitiator getInstance() throws Exception {
        if (syncInitiator == null) {
            syncInitiator = new SyncInitiator();
            bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
        }
        // Refreshed on each call, not only on first creation, so callers always work with
        // AplusQSUtil's current instance.
        aplusQSUtil = AplusQSUtil.getInstance();
        // The returned URL is discarded; any exception from the lookup reaches the caller of
        // getInstance.
        aplusQSUtil.getAPlusURL();
        return syncInitiator;
    }

    public void initiate(HttpServletRequest request) throws Exception {
        ZRLogger.log(Level.INFO, "[QSsync]- initiate() invoked at : {0}", System.currentTimeMillis());
        // Default failure text, written to APLUS_INTEG_MESSAGE first and replaced below for
        // connection or unknown failures.
        String errMsg = SyncInitiator.bnd.getString("qsetup.integ.failed") + " " + SyncInitiator.bnd.getString("qsetup.failed.internal.error") + "<br>" + AplusQSUtil.supportZipMsg;
        String productName = ServiceDeskUtil.getInstance().isAssetBuild() ? SyncInitiator.bnd.getString("ae.common.assetexplorer") : SyncInitiator.bnd.getString("sdp.common.servicedeskplus");
        try{
            // Sets isIntegInitiated and saves the JSON file right away, so the flag is stored even
            // if a later step fails.
            syncInitiator.setIsIntegInitiated(true);
            aplusQSUtil.addAplusAttribute("currentAction", "integ");
            aplusQSUtil.addAplusAttribute("syncInitiatedAt", System.currentTimeMillis());
            aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", AplusQSUtil.successMessage);

            String aplusAdminEmail = aplusQSUtil.getAplusAdminEmail();
            String reportsURL = aplusQSUtil.getAPlusURL();
            aplusQSUtil.addAplusAttribute("reportURL", reportsURL);
            // Both checks throw on failure, which skips the login and lands in the outer catch; a
            // successful reachability check also deletes the A+ executable.
            isAplusAccessible();
            isPrePackageLockRemoved();
            Properties loginProps = null;
            try{
                String language = "en";
                Locale localinfo = ResourcesUtil.getInstance().getLocale(request);
                String localInfoLang = localinfo.getLanguage();
                // Only a two-letter language code is passed on; an empty code or a three-letter
                // one such as "fil" falls back to "en".
                if(localInfoLang != null && !"".equals(localInfoLang) && localInfoLang.length()==2 )  {
                    language = localInfoLang;
                }
                String loginURL = "/aplusinit?task=loginAsAdmin&adminUsername="+URLEncoder.encode(ConfigurationInterface.getInstance().getPropertyValue("APLUS_ADMIN_USERNAME"), "UTF-8")+"&adminPwd="+URLEncoder.encode(ConfigurationInterface.getInstance().getPropertyValue("APLUS_ADMIN_PASSWORD"), "UTF-8")+"&adminEmail="+URLEncoder.encode(aplusAdminEmail, "UTF-8")+"&language="+language;
                try {
                    loginProps = IntegCommonUtil.getInstance().requestFromServer(IntegCommonUtil.getInstance().getHostNameFromURL(reportsURL),IntegCommonUtil.getInstance().getPortFromURL(reportsURL),loginURL);
                }
                catch (SSLHandshakeException e){
                    // Register the A+ server certificate for this module, unless one is registered already, and retry once
                    if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")){
                        // Rethrowing when a store already exists limits this to one registration
                        // and one retry; a failure of the retry also goes to the catch below.
                        throw e;
                    }
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("aplusInteg",IntegCommonUtil.getInstance().getHostNameFromURL(aplusQSUtil.getAPlusURL()),IntegCommonUtil.getInstance().getPortFromURL(aplusQSUtil.getAPlusURL()),true,aplusQSUtil.generateJSONForCustomTrustHistory());
                    loginProps = IntegCommonUtil.getInstance().requestFromServer(IntegCommonUtil.getInstance().getHostNameFromURL(reportsURL),IntegCommonUtil.getInstance().getPortFromURL(reportsURL),loginURL);
                }
                aplusQSUtil.addAplusAttribute("loginProps", loginProps);
                // Login succeeds only when the returned properties contain the text "success"; in
                // every other case IsLoginDone stays unset and invokeIntegration will refuse to
                // run.
                if(loginProps == null || (loginProps != null && !loginProps.toString().contains("success"))) {
                    throw new Exception("[QSsync]Err: Unable to login into aplus..");
                }else {
                    aplusQSUtil.addAplusAttribute("IsLoginDone", true);
                }
            }
            catch (Exception ex){
                ZRLogger.log(Level.SEVERE, "[QSsync]Err: err in getting loginProps due to ", ex);
                // A ConnectException is passed through unchanged so the outer catch can show the
                // "A+ down" message; any other login failure becomes a plain Exception and gets
                // the unknown-error message.
                throw ex instanceof ConnectException ? ex : new Exception("[QSsync]Error]Unable to create admin user in Aplus");
            }
        }
            catch (Exception e) {
                aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", errMsg);
                ZRLogger.log(Level.SEVERE, "[QSsync]Err:  *** aplusinstall data sync initiation failed due to...", e);
                if (e instanceof ConnectException) {
                    aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", bnd.getString("qsetup.aplus.down", new Object[] { AplusQSUtil.getAplusHomeDir(), "_blank", productName }));
                    return;
                }
                else if ((e instanceof ValidatorException)) {
                    ZRLogger.log(Level.SEVERE, "[QSsync]Err:  *** aplusinstall data sync initiation failed as bundled jre cacerts is incompatible. Message: ", e);
                    return;
                }

                String eMess = SyncInitiator.bnd.getString("qsetup.integ.failed") + " " + SyncInitiator.bnd.getString("qsetup.failed.unknown.excep") + " " + AplusQSUtil.supportZipMsg;
                aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", eMess);
            }
            finally {
                try{
                    // Runs on success, on every failure and after the early returns, so all
                    // attributes set above are saved; a save error is only logged.
                    aplusQSUtil.saveToJsonFile();
                }
                catch (Exception e){
                    ZRLogger.log(Level.SEVERE ,"[QSsync]Err: in saving to json due to ..",e);
                }
            }
    }

    private boolean isPrePackageLockRemoved() throws Exception{
            boolean isPrePackRemoved = false;
             try {
                // The lock file is looked for at <A+ home>/bin/prepackage.lock.
                String prepackFile = AplusQSUtil.getAplusHomeDir() + File.separator + "bin" + File.separator + "prepackage.lock";
                File f = new File(prepackFile);
                if(f.exists()){
                    aplusQSUtil.addAplusAttribute("isPrePackRemoved", false);
                    // Thrown on purpose so the catch below logs it and passes it to initiate,
                    // which stops before login.
                    throw new Exception("prepackage.lock not removed");
                }
                aplusQSUtil.addAplusAttribute("isPrePackRemoved", true);
            }
            catch (Exception e){
                ZRLogger.log(Level.SEVERE , "[QSsync]Err: isPrePackageLockRemoved *** check failed due to...", e);
                aplusQSUtil.addAplusAttribute("isPrePackRemoved", false);
                throw e;
            }
        return isPrePackRemoved;
    }

    public void invokeIntegration(HttpServletRequest request) throws Exception{
        try{
            // Login state from initiate gates this step; the thrown exception is caught below and
            // turned into the internal-error message.
            if(!aplusQSUtil.getBoolean("IsLoginDone")){
                throw new Exception("unable to proceed with integration as login to aplus is failed");
            }
            IntegCommonUtil commonUtil = IntegCommonUtil.getInstance();
            ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();
            // Marks the form for ZROP; this flag is set before the credentials are requested.
            zrConfigForm.setZROP(true);
            Properties props=null;
            // Asks the A+ server for OAuth client credentials, with the same one-time trust store
            // registration and retry as the login in initiate.
            String url = "/ZROPUtility?ZROP_ACTION=getClientCredentialsForQSetup";try{
                props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(aplusQSUtil.getAPlusURL()), commonUtil.getPortFromURL(aplusQSUtil.getAPlusURL()), url);
            }
            catch (SSLHandshakeException e){
                if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")){
                    throw e;
                }
                PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("aplusInteg", IntegCommonUtil.getInstance().getHostNameFromURL(aplusQSUtil.getAPlusURL()),IntegCommonUtil.getInstance().getPortFromURL(aplusQSUtil.getAPlusURL()), true ,aplusQSUtil.generateJSONForCustomTrustHistory());
                props = commonUtil.requestFromServer(commonUtil.getHostNameFromURL(aplusQSUtil.getAPlusURL()), commonUtil.getPortFromURL(aplusQSUtil.getAPlusURL()), url);
            }
            // If props is null, the resulting NullPointerException is caught below like any other
            // failure.
            String clientId = props.getProperty("clientId");
            String clientSecret = props.getProperty("clientSecret");

            zrConfigForm.setURL(aplusQSUtil.getAPlusURL());
            zrConfigForm.setRootUserEmailID(aplusQSUtil.getAplusAdminEmail());
            zrConfigForm.setClientID(clientId);
            zrConfigForm.setClientSecret(clientSecret);
            zrConfigForm.setOauth(true);
            zrConfigForm.setResetATKey(true);
            // The accounts endpoint is the A+ URL with "/iam" appended.
            zrConfigForm.setAccountsURL(aplusQSUtil.getAPlusURL()+"/iam");
            zrConfigForm.setTemplateEmailId(ZRMEHandlerConstant.ZROP_TPLT_EMAILID);

            String zrDataBaseName = "";
            if (ServiceDeskUtil.isMSPLicense()) {
                zrDataBaseName = ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS;
            } else if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                zrDataBaseName = "ME AssetExplorer Analytics";
            } else {
                // For example, a helpdesk named "IT Desk" with ID 5 gives the constant plus
                // "_IT_Desk_5"; spaces are replaced so the name has none.
                zrDataBaseName = ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS + "_" + zrHandler.getHelpDeskName(zrHandler.getCurrentHelpdeskID()).replace(" ", "_") + "_" + zrHandler.getCurrentHelpdeskID();
            }
            // Cut to at most 50 characters; a 60-character name keeps only its first 50.
            zrConfigForm.setZrDatabaseName(zrDataBaseName.substring(0, Math.min(zrDataBaseName.length(), 50)));

            int syncInterval = AplusQSUtil.syncInterval;
             try{
                String interval = aplusQSUtil.getString("syncInterval");
                // A missing, empty or non-positive value gives 1. A non-numeric value makes
                // parseInt throw, so the catch keeps the AplusQSUtil.syncInterval default.
                if (interval != null && !"".equals(interval) && Integer.parseInt(interval) > 0 ) {
                    syncInterval = Integer.parseInt(interval);
                }else{
                    syncInterval = 1;
                }
            }
             catch (Exception e){
                ZRLogger.log(Level.SEVERE, "[QSsync]Err: invokeIntegration-get interval::", e);
            }

            Calendar calendar = new GregorianCalendar();
            // Data is synced from this many years before now; an interval of 3 sets the start date
            // three years back from the current time.
            calendar.add(Calendar.YEAR, -syncInterval);
            long fromDate = calendar.getTimeInMillis();
            zrConfigForm.setFromDate(fromDate);
            // Set before initDataSync and IsZRInitCalled after it, so if initDataSync throws,
            // IsDataSyncAPICalled is true while IsZRInitCalled is missing.
            aplusQSUtil.addAplusAttribute("IsDataSyncAPICalled", true);
            this.initDataSync(zrConfigForm, request, "saveandsync",true);
            aplusQSUtil.addAplusAttribute("IsZRInitCalled",true);
        }
        catch (Exception ex){
            ZRLogger.log(Level.SEVERE, "[QSsync]Err: invokeIntegration:", ex);
            String errMsg = bnd.getString("qsetup.integ.failed") + " " + bnd.getString("qsetup.failed.internal.error") + "<br>" + AplusQSUtil.supportZipMsg;
            aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", errMsg);
        }
    }

    public void isIntegrationEnabled(){
        try{
            // Success needs both the flag from initiate and the data-sync call, so calling this
            // too early does nothing.
            if(aplusQSUtil.isIsIntegInitiated() && aplusQSUtil.getBoolean("IsDataSyncAPICalled")) {
                String dbID = aplusQSUtil.getDBIDZRConfigurationTable();
                aplusQSUtil.addAplusAttribute("APLUS_INTEG_DB_ID", dbID);
                // An empty ID or "0" leaves the setup unfinished, while "7" marks it a success and
                // moves currentAction to "access". A null or non-numeric ID makes parseInt throw,
                // and the exception is only logged.
                if (!"".equals(dbID) && Integer.parseInt(dbID) > 0) {
                    aplusQSUtil.addAplusAttribute("IS_QS_SUCCESS", true);
                    aplusQSUtil.addAplusAttribute("currentAction", "access");
                    aplusQSUtil.saveToJsonFile();
                    ZRLogger.log(Level.INFO, "[QSsync] APLUSQUICKSETUP IS SUCCESS!!!");
                }
            }
        }catch (Exception e){
            ZRLogger.log(Level.SEVERE, "[QSsync]Err: 3 isIntegrationEnabled due to ", e);
        }
    }

    private void removeAplusExe(){
        try{
            // A missing executablePath fails when the File is built and is logged at INFO only; a
            // failed delete never stops the caller.
            File file = new File(aplusQSUtil.getString("executablePath"));
            if(file.exists()){
                FileUtils.forceDelete(file);
            }
        }catch (Exception ex){
            ZRLogger.log(Level.INFO,"[QSsync]Err: unable to delete .");
        }
    }

    public boolean isAplusAccessible() throws Exception{
        try{
            // The response code is not used; only an exception counts, and it means the server
            // cannot be reached.
            AplusQSUtil.getInstance().getRequestResponseCode();
            // The executable is deleted only after the server has answered.
            removeAplusExe();
            return true;
        }
        catch (Exception e){
            ZRLogger.log(Level.SEVERE, "[QSsync]Err: in isAplusAccessible due to ", e);
            throw e;
        }
    }

    public void setIsIntegInitiated(boolean status) throws Exception{
        aplusQSUtil.addAplusAttribute("isIntegInitiated", status);
        // Saves on every call, unlike addAplusAttribute alone.
        aplusQSUtil.saveToJsonFile();
    }

    /**
     * Clears only the in-memory progress flags and does not save the JSON file; currentAction,
     * reportURL and the message attributes are kept.
     */
    public void removeIntegAttributes(){
        aplusQSUtil.removeAplusAttribute("integ_status");
        aplusQSUtil.removeAplusAttribute("isIntegInitiated");
        aplusQSUtil.removeAplusAttribute("IsDataSyncAPICalled");
        aplusQSUtil.removeAplusAttribute("syncInitiatedAt");
        aplusQSUtil.removeAplusAttribute("IsLoginDone");
        aplusQSUtil.removeAplusAttribute("IsZRInitCalled");
    }
}

/*
 * Runs the admin page for the report-server integration. execute refuses retired or expired
 * helpdesks and redirects while quick setup runs. For a POST with a mode it saves the settings and
 * may start a sync, removes the integration, or repopulates it, then reloads the stored settings
 * into a form and picks a forward. Instance fields hold the singletons and the pending
 * errorMessage; execute fills them through initVariables, and every helper that builds a message
 * needs that done first. Messages go into the request attributes operation_success,
 * operation_warning, operation_info and operation_failed, and a later message of the same kind
 * replaces an earlier one.
 */
package com.calvodex.zrmeinteg.client.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.Utilities;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class ZRConfigurationDefAction {

	private SyncOperations dataSyncher = null;
	private ZRMEFrameWorkHandler zrHandler = null;
	private ConfigurationInterface zrConfigurator = null;
	private Utilities utility=null;
	/**
	 * Set by the catch blocks of execute and initDataSync and cleared at the start of each
	 * execute; if it is non-null near the end of execute, the failure is stored again with an
	 * error code unless an upload is running.
	 */
	private String errorMessage = null;

	/**
	 * Order matters: license check, singleton setup, quick-setup redirect, mode handling, then
	 * reloading the stored configuration so the page shows saved values rather than posted ones.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String method = request.getMethod();
		// zrHandler is set before the license check because that check needs the current helpdesk
		// ID.
		zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(zrHandler.getCurrentHelpdeskID())) {
			return mapping.findForward("AuthError");
		}
		// This must run before the next line, since utility is null until initVariables assigns
		// it.
		initVariables();
		request.setAttribute("tabName", utility.getRequestSDBundle(request,"sdp.header.admin"));
		ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();
		String productName = utility.getRequestSDBundle(request,ServiceDeskUtil.getInstance().isAssetBuild()?"sdp.common.assetexplorer":"sdp.common.servicedesk");
		utility.getRequestSDBundle(request,ServiceDeskUtil.getInstance().isAssetBuild()?"ae.robo.support.email":"sdp.robo.support.email");
		try {
			// If the quick-setup check throws, the exception is only logged and the page continues
			// as if no quick setup were running.
			boolean isQSInProcess = AplusQSUtil.getInstance().isQuickSetupInProcess();
			if(isQSInProcess){
				return mapping.findForward("aplusQuickSetup");		    	
			}
		} catch (Exception e) {
			ZRLogger.log(Level.INFO,"Inside ZRConfigurationDefAction...................",e);
		}
		String mode = request.getParameter("mode");
		dataSyncher = SyncOperations.getInstance();
		zrConfigurator = ConfigurationInterface.getInstance();
		// Set to true for save-type modes so the configuration page is shown even when no root
		// e-mail is stored yet.
		boolean isZRConfigPageReq = Boolean.FALSE;
		boolean isZrop = Boolean.valueOf(request.getParameter("isZROP"));

		errorMessage = null;
		// Once an integration is configured, the stored on-premise flag replaces the isZROP
		// request parameter.
		if (zrConfigurator.getZRIntegrationStatus()) {// checking for key value exists
			isZrop = zrConfigurator.isZROP();
			zrConfigForm.setZROP(isZrop);
		}
		if (mode != null && "post".equalsIgnoreCase(method)) { // a POSTed mode is one of save, saveandsync, resync, removeall or repopulate

			// Every mutating mode is refused while the upload status is "Running"; the user gets a
			// failure message with no error code.
			if (!dataSyncher.getUploadStatus().equalsIgnoreCase("Running")) {
				if ("save".equalsIgnoreCase(mode) || "saveandsync".equalsIgnoreCase(mode) || "resync".equalsIgnoreCase(mode)) {
					isZRConfigPageReq= Boolean.TRUE;
					constructZRConfigFormWithZRConfigValues(request, zrConfigForm);
					// The OAuth flag is set only inside constructZRConfigFormWithZRConfigValues,
					// so the save is skipped and the page returns at once with OauthInitUri in the
					// request.
					if(zrConfigForm.isOauth()){
						request.setAttribute("ZRConfigForm", zrConfigForm);              
						return mapping.findForward("zrConfigPage");
					}
					// Failures here are not thrown; initDataSync records them in errorMessage or
					// the failure attribute, and execute goes on to reload the configuration.
					initDataSync(zrConfigForm, request, mode);
				} else if ("removeall".equalsIgnoreCase(mode)) { // remove the configuration details

					try {
						zrConfigurator.removeConfigurationDetails(request);
						String successMessage = utility.getRequestSDBundle(request,"sdp.admin.zreports.zrconfig.integ.removed.message" ,new Object[]{ZRMEHandlerConstant.report_server_product_name});
						addSuccessMessage(request, successMessage);
						// A successful removal returns to the home forward straight away, skipping
						// the configuration reload below.
						return mapping.findForward("zrConfigHome");
					} catch (IntegrationException ie) {
						String keyforMessage = ie.getErrorMessage();
						// The exception supplies the bundle key, and these four values fill that
						// message's placeholders in order.
						errorMessage = utility.getRequestSDBundle(request,keyforMessage,new Object[]{ZRMEHandlerConstant.report_server_product_name,ZRMEHandlerConstant.zr_email_label,ZRMEHandlerConstant.zr_atkey_label,productName});
						addFailureMessage(request, errorMessage, false);
						ZRLogger.log(Level.INFO, "Integration Exception while removing Analytics ::: ", ie);
					} catch (Exception e) {
						errorMessage = utility.getRequestSDBundle(request,"sdp.admin.zreprts.zreports.integ.remove.error.message",new Object[]{ZRMEHandlerConstant.report_server_product_name});
						addFailureMessage(request, errorMessage, true);
						ZRLogger.log(Level.INFO, "Exception in removing zoho reports configuration details", e);
					}
				} else if ("repopulate".equalsIgnoreCase(mode)) { // mode : repopulate dbID and sync

					try {
						// After a repopulate, execute falls through to the reload below, so the
						// page shows the refreshed state.
						zrConfigurator.repopulateZReportsandSync();
						String successMessage = utility.getRequestSDBundle(request,"sdp.admin.zreports.zrconfig.integ.repopulate.message",new Object[]{ZRMEHandlerConstant.report_server_product_name});
						addSuccessMessage(request, successMessage);
					} catch (Exception e) {
						errorMessage = utility.getRequestSDBundle(request,"sdp.admin.zreprts.zreports.integ.repopulate.error.message",new Object[]{ZRMEHandlerConstant.report_server_product_name});
						addFailureMessage(request, errorMessage, true);
						ZRLogger.log(Level.INFO, "Exception in Repopulating zoho reports configurations", e);
					}
				}
			} else {
				ZRLogger.log(Level.INFO, "Sync is already running, please try again after some time ");
				addFailureMessage(request, utility.getRequestSDBundle(request,"sdp.admin.zreports.uploadnow.already.running"), false);
			}
		}

		try {

			// This overwrites the form fields that came from the request with the stored values,
			// so what is displayed after a save is what was persisted.
			getAllConfigurationData(zrConfigForm);
		} catch (IntegrationException ie) {
			String keyforMessage = ie.getErrorMessage();
			errorMessage = utility.getRequestSDBundle(request,keyforMessage,new Object[]{ZRMEHandlerConstant.report_server_product_name,ZRMEHandlerConstant.zr_email_label,ZRMEHandlerConstant.zr_atkey_label,productName});
			addFailureMessage(request, errorMessage, false);
			ZRLogger.log(Level.INFO, "Exception in getting configuration data  ", ie);
		} catch (Exception e) {
			errorMessage = utility.getRequestSDBundle(request,"sdp.admin.zreports.display.configuration.failed",new Object[]{ZRMEHandlerConstant.report_server_product_name});
			addFailureMessage(request, errorMessage, true);
			ZRLogger.log(Level.INFO, "Exception in while displaying the ZR Configuration Details", e);
		}

		if ((errorMessage != null) && !dataSyncher.getUploadStatus().equalsIgnoreCase("Running")) {

			addFailureMessage(request, errorMessage, true);
		}
		String lastSyncStatus = dataSyncher.getLastSyncStatus();
		// The last-sync message is shown when no upload is running and either the current or the
		// last status is "Failed", or whenever the last status is "OAUTHSUCCESS", even during an
		// upload.
		if (((!dataSyncher.getUploadStatus().equalsIgnoreCase("Running")) && (dataSyncher.getUploadStatus().equalsIgnoreCase("Failed") || ("Failed".equalsIgnoreCase(lastSyncStatus))))||"OAUTHSUCCESS".equalsIgnoreCase(lastSyncStatus)) {

			String message = dataSyncher.getLastSyncStatusMessage();
			if ((message != null) && (!message.isEmpty())) {

				if (lastSyncStatus.equalsIgnoreCase("Failed")) {
					addFailureMessage(request, message, true);
				}else if(lastSyncStatus.equalsIgnoreCase("OAUTHSUCCESS")){
					addSuccessMessage(request, message);
					// Runs only after the OAuth success message has been added to the request, and
					// rewrites the status with a null second argument.
					DataSyncer.getInstance().updateSyncStatus("OAUTHSUCCESS", null);
				} 
			}
		}
		// The home forward is used only when no root e-mail is configured, showConfigPage is
		// absent and the request was not a save-type mode.
		if (((zrConfigForm.getRootUserEmailID() == null) && (request.getParameter("showConfigPage") == null)&&(!isZRConfigPageReq))) {
			return mapping.findForward("zrConfigHome");
		}		
		request.setAttribute("ZRConfigForm", zrConfigForm);
		return mapping.findForward("zrConfigPage");

	}

     /**
      * Fetches the utility, sync and configuration singletons; initDataSync calls it again for
      * on-premise or quick-setup saves.
      */
     void initVariables() throws Exception{
		utility = Utilities.getInstance();
		dataSyncher = SyncOperations.getInstance();
		zrConfigurator = ConfigurationInterface.getInstance();		
	}

	/**
	 * Copies the posted settings into the form and sets the URLs from the stored or posted
	 * on-premise choice. If an access-key change comes with client credentials, it also prepares
	 * the OAuth start URI and caches the form.
	 */
	void constructZRConfigFormWithZRConfigValues(HttpServletRequest request, ZRConfigurationDefForm zrConfigForm) throws Exception {

		if (request.getParameter("zropURL") != null) { // Cloud to OnPre from UI
			String zropURL = request.getParameter("zropURL");
			// Any URL with a colon passes, including one whose only colon follows the scheme. It
			// is rebuilt as https, the cleaned host and the parsed port; a URL with no colon is
			// not set at all.
			if (zropURL.contains(":")) {// check if already port included in URL
				int port = IntegCommonUtil.getInstance().getPortFromURL(zropURL);
				String host = IntegCommonUtil.getInstance().getHostNameFromURL(zropURL);
				host = SecurityUtil.getInstance().removeURLCharacters(host);
				zropURL = "https://"+host + ":" + port;
				zrConfigForm.setURL(zropURL);
			}
		}
		if(request.getParameter("isZROP") != null) {
			zrConfigForm.setZROP(Boolean.valueOf(request.getParameter("isZROP")));
		}
		if (request.getParameter("orgID") != null) {
			zrConfigForm.setOrgID(request.getParameter("orgID"));
		}
		
		// zrDbname takes precedence; zrDataBaseName is used only when zrDbname is absent.
		if (request.getParameter("zrDbname") != null) {

			zrConfigForm.setZrDatabaseName(request.getParameter("zrDbname"));
		} else if ((request.getParameter("zrDbname") == null) && (request.getParameter("zrDataBaseName") != null)) {

			zrConfigForm.setZrDatabaseName(request.getParameter("zrDataBaseName"));
		}
		
		String isSSOEnabledStr = request.getParameter("isSSOEnabled");
		
		if(isSSOEnabledStr != null) {
			zrConfigForm.setIsSSOEnabled(Boolean.valueOf(isSSOEnabledStr));
		}
		
		boolean isZrop;
		
		// This resolves the on-premise flag the same way execute does: the stored flag once
		// integrated, otherwise the posted one.
		if(zrConfigurator.getZRIntegrationStatus()) {
			isZrop = zrConfigurator.isZROP();
		}else {
			isZrop = Boolean.valueOf(request.getParameter("isZROP"));
		}
		
		
		// For on-premise, the port comes from the helpdesk web URL when it contains a colon, and
		// the request scheme is prefixed so that getHostNameFromURL receives a full URL.
		if(isZrop) { 
			String protocol = request.getScheme();
			String ssoURL = zrHandler.getSDWebURL();
			if (ssoURL.contains(":")) {// check if already port included in URL
				int port = IntegCommonUtil.getInstance().getPortFromURL(ssoURL);
				zrConfigForm.setPort(String.valueOf(port));
			}
			ssoURL = protocol+"://"+ssoURL;
			String host = IntegCommonUtil.getInstance().getHostNameFromURL(ssoURL);
			
			zrConfigForm.setProtocol(protocol);
			zrConfigForm.setHost(host);
		
		
		}
		String templateEmailId = ZRMEHandlerConstant.ZROP_TPLT_EMAILID;
		
		// For the cloud, clientGrid indexes the array of client grids; a missing or non-numeric
		// value makes parseInt throw, and execute does not catch that call.
		if(!isZrop) {
			JSONArray clientGrids = zrConfigurator.getClientGrids(true);
			Integer gridIndex = Integer.parseInt(request.getParameter("clientGrid"));
			templateEmailId = clientGrids.getJSONObject(gridIndex).getString("templateUserName");
			String serverUrl = clientGrids.getJSONObject(gridIndex).getString("serverUrl");
			String accountsUrl = clientGrids.getJSONObject(gridIndex).getString("accountsUrl");
			zrConfigForm.setURL(serverUrl);
			zrConfigForm.setAccountsURL(accountsUrl);
		}
		if(isZrop) {
			zrConfigForm.setAccountsURL(zrConfigForm.getURL()+"/iam"); 
		}
		zrConfigForm.setTemplateEmailId(templateEmailId);
		
		// rootUserEmailID takes precedence over emailID, and both pass through
		// removeOSCommandInjectionChars before being stored.
		if (request.getParameter("rootUserEmailID") != null) {

			zrConfigForm.setRootUserEmailID(zrHandler.removeOSCommandInjectionChars(request.getParameter("rootUserEmailID")));
		} else if ((request.getParameter("rootUserEmailID") == null) && (request.getParameter("emailID") != null)) {

			zrConfigForm.setRootUserEmailID(zrHandler.removeOSCommandInjectionChars(request.getParameter("emailID")));
		}

		// With isATKeyChange true, the key is taken and resetATKey is set even if the decrypted
		// key is empty.
		Boolean isATKeyChange = "true".equalsIgnoreCase(request.getParameter("isATKeyChange"));
		if(isATKeyChange || ((request.getParameter("rootUserATKey") != null) && (!(zrHandler.decryptPassword(request.getParameter("rootUserATKey"))).equals("")))) { // an already configured ATKEY arrives as an empty string; only a non-empty one is saved
			
			zrConfigForm.setRootUserATKey(zrHandler.decryptPassword(request.getParameter("rootUserATKey")));
			zrConfigForm.setResetATKey(Boolean.TRUE);
		}

		String fromDate = request.getParameter("fromDate");// Retrieve date
		String fromDateDisp = request.getParameter("fromDate_Display");
		// "From" in the display field means no date was chosen and fromDate is left alone; any
		// other value requires fromDate to parse as a long, or parseLong throws.
		if (!"From".equalsIgnoreCase(fromDateDisp)) {
			zrConfigForm.setFromDate(Long.parseLong(fromDate));	
		}

		String clientID = request.getParameter("clientID");

		// The OAuth branch needs both an access-key change and a client ID that decrypts to a
		// non-empty string.
		if((isATKeyChange) && (zrHandler.decryptPassword(clientID) != null && !zrHandler.decryptPassword(clientID).equals(""))){
			if (clientID != null) {
				zrConfigForm.setClientID(clientID);
			}	
			String clientSecret = request.getParameter("clientSecret");

			if (clientSecret != null) {
				zrConfigForm.setClientSecret(clientSecret);
				// Without clientSecret the OAuth flag stays false, so execute goes on to save
				// instead of returning for OAuth.
				zrConfigForm.setOauth(Boolean.TRUE);
			}
			String uri = "&mode="+ request.getParameter("mode");
			// The OAuth JSON is built while the form still holds the raw request values for client
			// ID and secret; the decrypted values replace them only afterwards, and the form is
			// cached with the decrypted values.
			String oauthinitURI = "/servlet/OauthServlet?module=aainteg" + uri + "&OauthJSON="+  URLEncoder.encode(zrHandler.generateOAUTHJson(zrConfigForm).toString(),"UTF-8");
			request.setAttribute("OauthInitUri", oauthinitURI);	
			zrConfigForm.setDataBaseID(zrConfigurator.getZRDataBaseID());

			zrConfigForm.setSyncDetails(dataSyncher.getDynamicValues());	

			zrConfigForm.setClientID(zrHandler.decryptPassword(clientID));
			zrConfigForm.setClientSecret(zrHandler.decryptPassword(clientSecret));
			ZRConfigurator.getInstance().setZrConfigFormCache(zrConfigForm);
			addWarningMessage(request, utility.getRequestSDBundle(request, "sdp.admin.zreports.configuration.saved.oauth"));
		}
	}

	/**
	 * This is the regular admin path, which always passes isQuickSetup as false.
	 */
	protected void initDataSync(ZRConfigurationDefForm zrConfigForm, HttpServletRequest request, String mode) throws Exception {
		initDataSync(zrConfigForm, request, mode, false);
	}

	/**
	 * Saves the form and, for saveandsync or resync, starts the initial sync from the form's
	 * fromDate. Exceptions are turned into localized messages here rather than passed to the
	 * caller.
	 */
	protected void initDataSync(ZRConfigurationDefForm zrConfigForm, HttpServletRequest request, String mode, boolean isQuickSetup) throws Exception {

		try {
			zrConfigurator = ConfigurationInterface.getInstance();
			boolean isZrop = zrConfigurator.getZRIntegrationStatus()?zrConfigurator.isZROP():Boolean.valueOf(request.getParameter("isZROP")).booleanValue();
			// For on-premise or quick-setup saves, the singletons are fetched again before saving.
			if (isZrop || isQuickSetup) {
				isZrop = true;
				initVariables();
			}
			zrConfigurator.saveConfigDetails(zrConfigForm, isQuickSetup, request);
			addSuccessMessage(request, utility.getRequestSDBundle(request, "sdp.admin.zreports.configuration.saved"));
			// The second success message replaces "configuration saved", because both use the same
			// request attribute.
			if (("saveandsync".equalsIgnoreCase(mode)) || ("resync".equalsIgnoreCase(mode))) {

				long fromDate = zrConfigForm.getFromDate();
				dataSyncher.doInitialSync(fromDate);
				addSuccessMessage(request, utility.getRequestSDBundle(request, "sdp.admin.zreports.configuration.saved.andinitiated.upload"));
			}
		} catch (IntegrationException ie) {
			// SSL handshake failures only set errorMessage here; execute later shows it with an
			// error code if no upload is running.
			if (ie.getErrorCode() == IntegrationException.SSL_HANDSHAKE_FAILED) {
				errorMessage = IntegCommonUtil.getInstance().contructSSLMessage(request);
			} else {
				String productName = utility.getRequestSDBundle(request, ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk");
				ZRLogger.log(Level.INFO, "IntegrationException in saving the zoho reports configuration details", ie);
				String keyforMessage = ie.getErrorMessage();
				errorMessage = utility.getRequestSDBundle(request, keyforMessage, new Object[] { ZRMEHandlerConstant.report_server_product_name, ZRMEHandlerConstant.zr_email_label, ZRMEHandlerConstant.zr_atkey_label, productName });
				addFailureMessage(request, errorMessage, false);
			}
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in saving the zoho reports configuration details", e);
			errorMessage = utility.getRequestSDBundle(request, "sdp.admin.zreports.configuration.notsaved", new Object[] { ZRMEHandlerConstant.report_server_product_name });
			addFailureMessage(request, errorMessage, true);
		}
	}

	/**
	 * Fills the form from the stored configuration. When integrated, it also refreshes user and
	 * license data and adds the live sync details.
	 */
	void getAllConfigurationData(ZRConfigurationDefForm zrConfigForm) throws Exception {

		HashMap zrConfigMap = zrConfigurator.getConfiguredValues();
		setZRConfiguredValues(zrConfigForm, zrConfigMap);
		zrConfigurator.resetZRDatabasename();
		if (zrConfigurator.getZRIntegrationStatus()) {
			zrConfigForm.setDataBaseID(zrConfigurator.getZRDataBaseID());
			zrConfigForm.setAplusVersion((String)zrConfigMap.get("APLUSVersion")); 
			// The refresh is skipped while an upload runs; the form then gets the ongoing upload
			// type instead.
			if (!("Running".equalsIgnoreCase(dataSyncher.getUploadStatus()))) {

				try {
					zrConfigurator.refreshUsersInfoAndLicenseDetails();
				} catch (ServerException se) {
					IntegrationException integEx = new IntegrationException(IntegrationException.INVALID_CREDENTIALS);
					ZRLogger.log(Level.INFO, "Server Exception in getting shared user and licence details ::: ", se);
					throw integEx;
				}catch(UnknownHostException uhe){
					ZRLogger.log(Level.INFO, "network connetion exception , hot is not reacheable ::: ", uhe);
				} catch(Exception e) {
					String message = "Exception in getting users info and license info from analyics";
					ZRLogger.log(Level.INFO, message, e);
					// Other failures are rethrown as a plain Exception, which execute reports as
					// "display failed" with an error code.
					throw new Exception(message);
				}
			} else {
				zrConfigForm.setUploadType(dataSyncher.getOnGoingUploadType());
			}
			Boolean isSSOEnabled = Boolean.valueOf((String)zrConfigMap.get("isSSOEnabled"));
			if(isSSOEnabled != null) {
				zrConfigForm.setIsSSOEnabled(isSSOEnabled);
			}
			if(zrConfigMap.get("orgId") != null) {
				zrConfigForm.setOrgID(zrConfigMap.get("orgId").toString());
			}
			zrConfigForm.setSyncStatus(dataSyncher.getUploadStatus());
			zrConfigForm.setSharedUsers(zrConfigurator.getZRUsersDetails());
			zrConfigForm.setSyncDetails(dataSyncher.getDynamicValues());
			zrConfigForm.setNextUploadTime(dataSyncher.getNextUploadTime());
			zrConfigForm.setInstanctSyncCount(dataSyncher.getInstantSyncCount());
		}
		// Runs whether or not the integration is configured, so the form always carries the
		// current upload status.
		zrConfigForm.setSyncStatus(dataSyncher.getUploadStatus());
	}

	/**
	 * Maps the stored configuration keys onto the form. Boolean.valueOf on an absent string gives
	 * false for the SSO and on-premise flags.
	 */
	void setZRConfiguredValues(ZRConfigurationDefForm zrConfigForm, HashMap zrConfigMap) throws Exception {
		Boolean isSSOEnabled = Boolean.valueOf((String)zrConfigMap.get("isSSOEnabled"));
		zrConfigForm.setIsSSOEnabled(isSSOEnabled);
		zrConfigForm.setDataBaseID((String) zrConfigMap.get("DBID"));
		zrConfigForm.setRootUserEmailID((String) zrConfigMap.get("EmailID"));
		zrConfigForm.setZrDatabaseName((String) zrConfigMap.get("ZRDatabaseName"));
		zrConfigForm.setURL((String) zrConfigMap.get("URL"));
		zrConfigForm.setAccountsURL((String) zrConfigMap.get("ACCOUNTSURL"));
		zrConfigForm.setZROP(Boolean.valueOf((String) zrConfigMap.get("ZROP")));
		// Only a non-empty stored key is set, so an empty string never reaches the form.
		if ((zrConfigMap.get("ATKey") != null) && (!(zrConfigMap.get("ATKey")).equals(""))) {
			zrConfigForm.setRootUserATKey((String) zrConfigMap.get("ATKey"));// only a non-empty ATKey is set in the form, so an empty string never overwrites the stored one
		}
		zrConfigForm.setAplusVersion((String) zrConfigMap.get("APLUSVersion"));
		String fromDate = (String) zrConfigMap.get("FromDate");
		zrConfigForm.setRetentionPolicyMonth((String) zrConfigMap.get("EveryMonth"));
		if (fromDate == null) {
			// -1 marks a configuration with no stored FromDate.
			zrConfigForm.setFromDate(-1l); // set -1 value
		} else {
			zrConfigForm.setFromDate(Long.parseLong(fromDate));
		}
		String dayType = (String) zrConfigMap.get("EveryDay");

		// An EveryDay value with "@" means a fixed time, and the text after "@" becomes the time,
		// for example "x@10:30" gives "10:30". Otherwise the second ":" token is the repeat hour,
		// for example "x:4" gives "4". A value with no second token makes nextElement throw.
		if ((dayType != null) && (!dayType.equalsIgnoreCase("None"))) {
			if (dayType.contains("@")) {
				zrConfigForm.setEveryDayType("At");

				StringTokenizer st = new StringTokenizer(dayType, "@");
				st.nextElement();
				zrConfigForm.setEveryDayTime((String) st.nextElement());
			} else {
				zrConfigForm.setEveryDayType("Repeat");
				StringTokenizer st = new StringTokenizer(dayType, ":");
				st.nextElement();
				zrConfigForm.setEveryDayHour((String) st.nextElement());
			}

		}
	}

	/**
	 * The message is prefixed with the sdp.success bundle text; if the lookup fails, the
	 * unprefixed message is stored.
	 */
	void addSuccessMessage(HttpServletRequest request, String message) {
		try {
			message = utility.getRequestSDBundle(request, "sdp.success") + message;
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in gettting message for property key ", e);
		}
		request.setAttribute("operation_success", message);
	}

	/**
	 * Works like addSuccessMessage, but uses the sdp.info prefix and the operation_info attribute.
	 */
	void addInfoMessage(HttpServletRequest request, String message) {
		try {
			message = utility.getRequestSDBundle(request, "sdp.info") + message;
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in getting message for property key ", e);
		}
		request.setAttribute("operation_info", message);
	}

	/**
	 * Stores the warning with no bundle prefix.
	 */
	void addWarningMessage(HttpServletRequest request, String message) {
		request.setAttribute("operation_warning", message);
	}

	/**
	 * When showErrorCode is set, the current time in milliseconds is formatted into the sdp.error
	 * pattern as argument 0 and appended after two breaks. The message is then prefixed with
	 * sdp.failure, stored and logged at SEVERE, so each call replaces the previous failure
	 * message.
	 */
	void addFailureMessage(HttpServletRequest request, String message, boolean showErrorCode) {
		if (showErrorCode) {
			long errCode = System.currentTimeMillis();
			try {
				message += ("<br><br> " + MessageFormat.format(utility.getRequestSDBundle(request, "sdp.error"), new Object[] { errCode }));
			} catch (Exception e) {
				ZRLogger.log(Level.INFO, "Exception in message formatting ", e);
			}

		}
		try {
			message = utility.getRequestSDBundle(request, "sdp.failure") + message;
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Excption in getting message for failure ", e);
		}
		request.setAttribute("operation_failed", message);
		ZRLogger.log(Level.SEVERE, message);
	}

}

/*
 * Builds ReportClient connections to the reports server and caches one per helpdesk ID so callers
 * share a configured client. Each builder creates a client from either an auth token or OAuth
 * client credentials and applies the framework's proxy settings when requested. It also installs
 * the "aplusInteg" socket factory when a custom trust store is configured and sets the report and
 * accounts server URLs. getReportClient builds the current helpdesk's client from stored
 * configuration on first use, and resetReportClient clears it so the next call rebuilds it. The
 * instant and logger builders return clients that are never cached.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * <p> ReportClientWrapper class wraps the reportclient to use only one's single--srvice across the framwework to connect with Zoho Reports server.
 *
 */
public class ReportClientWrapper {

    /**
     * Created lazily by getInstance, which also assigns zrHandler. Every instance method reads
     * zrHandler, so getInstance must have run before any of them are called.
     */
    private static ReportClientWrapper reportClientWrapper = null;
    private static ZRMEFrameWorkHandler zrHandler = null;

    /**
     * Maps helpdesk ID to that helpdesk's client. A null value counts as "not built yet".
     */
    private Map<Long, ReportClient> reportClient = null;

    public ReportClientWrapper() {
        reportClient = Collections.synchronizedMap(new HashMap<Long, ReportClient>());
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ReportClientWrapper getInstance() throws Exception
    {
        if (reportClientWrapper == null) {
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            reportClientWrapper = new ReportClientWrapper();
        }
        return reportClientWrapper;
    }

    /**
     *This method will initialize a reportClient while using AuthToken.
     * @param atKey
     * @param serverURL
     * @param accountsURL
     * @param useProxy
     */
    public ReportClient initializeReportClient(String atKey, String serverURL,String accountsURL,boolean useProxy) throws Exception {
        ReportClient reportClientTemp = new ReportClient(atKey);
        HashMap zrProxyDetails = zrHandler.getProxyDetails();
        ZRLogger.log(Level.INFO, "initializing report client useProxy ... {0}",useProxy);
        // The proxy is applied only when the handler returns details and useProxy is true. PORT is
        // stored as a string and parsed here, so a non-numeric value throws NumberFormatException
        // out of this method.
        if (zrProxyDetails != null && useProxy) {
            reportClientTemp.setProxy((String) zrProxyDetails.get("HOST"),Integer.parseInt((String) zrProxyDetails.get("PORT")),
            					(String) zrProxyDetails.get("USERNAME"), (String) zrProxyDetails.get("PASSWORD"),
                                        "BOTH");
        }
		if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
			reportClientTemp.setSslSocketFactory(PKIXPathUtil.getInstance().getLayeredSocketFactoryForModule("aplusInteg"));
		}
        reportClientTemp.setReportServerURL(serverURL);
        reportClientTemp.setIamServerURL(accountsURL);
        // The new client replaces any cached client for the current helpdesk.
        reportClient.put(zrHandler.getCurrentHelpdeskID(), reportClientTemp);
        return reportClientTemp;
    }

    /**
     * This method will initialize a reportclient while using OAuth.
     */
    public ReportClient initializeReportClient(String clientID, String clientSecret,String refreshToken,String serverURL,String accountsURL,boolean useProxy) throws Exception
    {
        // With a refresh token, the three-argument constructor is used. Without one, the
        // four-argument constructor is called with the fixed scope list.
        ReportClient reportClientTemp =  refreshToken != null ? new ReportClient(clientID, clientSecret, refreshToken): new ReportClient(clientID, clientSecret, refreshToken,"ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
        HashMap zrProxyDetails = zrHandler.getProxyDetails();
        ZRLogger.log(Level.INFO, "initializing report client useProxy ... {0}",useProxy);
        if(zrProxyDetails != null && useProxy)
        {
            reportClientTemp.setProxy( (String)zrProxyDetails.get("HOST"),Integer.parseInt((String)zrProxyDetails.get("PORT")),(String)zrProxyDetails.get("USERNAME"), (String)zrProxyDetails.get("PASSWORD"), "BOTH" );
        }
		if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
			reportClientTemp.setSslSocketFactory(PKIXPathUtil.getInstance().getLayeredSocketFactoryForModule("aplusInteg"));
		}
        reportClientTemp.setReportServerURL(serverURL);
        reportClientTemp.setIamServerURL(accountsURL);
        reportClient.put(zrHandler.getCurrentHelpdeskID(), reportClientTemp);
        return reportClientTemp;
    }

    /**
     * This method returns the cached reportClient of the current helpdesk, initializing it from the configured credentials if needed.
     */
    public ReportClient getReportClient() throws Exception
    {
        // A non-empty stored ATKey takes precedence. Only when it is null or empty are OAuth
        // credentials looked up by CredentialID.
        if (reportClient.get(zrHandler.getCurrentHelpdeskID()) == null) {
            boolean useProxy = Boolean.parseBoolean(ConfigurationInterface.getConfigDetails("USEPROXY"));
            String serverURL = ZRConfigurator.getInstance().getServerURL();
			String iamServerUrl = ZRConfigurator.getInstance().getAccountsURL();
            ConfigurationInterface.getInstance().isZROP();
            String userAtKey = ConfigurationInterface.getConfigDetails("ATKey");
            if(userAtKey!=null && !userAtKey.equals(""))
            {
                return initializeReportClient(userAtKey, serverURL,iamServerUrl,useProxy);
            }else
            {
                JSONObject credMap = null; 
                // The credential lookup is tried with true and retried with false only if it
                // throws NullPointerException. "refreshtoken" is passed only when present;
                // otherwise null, which selects the scoped constructor.
                try {
                	credMap=zrHandler.getZROauthCredentials(ConfigurationInterface.getConfigDetails("CredentialID"),true);
				} catch (NullPointerException ne) {
					credMap=zrHandler.getZROauthCredentials(ConfigurationInterface.getConfigDetails("CredentialID"),false);
				}
                return initializeReportClient(credMap.getString("clientid"), credMap.getString("clientsecret"),credMap.has("refreshtoken") ? credMap.getString("refreshtoken"): null,serverURL,iamServerUrl,useProxy);
            }
        }
        return reportClient.get(zrHandler.getCurrentHelpdeskID());
    }

    /**
     * This method clears the cached reportClient of the current helpdesk. This is to make sure that future getReportClient() will return reportClient with the new AtKey value..
     */
    public void resetReportClient() throws Exception{
        // Stores null rather than removing the key; getReportClient's null check treats both the
        // same way and rebuilds the client.
        reportClient.put(zrHandler.getCurrentHelpdeskID(), null);
    }

     ReportClient getReportClientOfLoggerDB(boolean useProxy) throws Exception
    {
        // Uses the separate ZRLog_ATKey and caches nothing. The proxy is applied only when the
        // details map is also non-empty, and no report or accounts URL is set here.
        String logAtKey = ConfigurationInterface.getConfigDetails("ZRLog_ATKey");
        HashMap logproxyDetails = zrHandler.getProxyDetails();
        ReportClient errorLogRC = new ReportClient(logAtKey);
		if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
			errorLogRC.setSslSocketFactory(PKIXPathUtil.getInstance().getLayeredSocketFactoryForModule("aplusInteg"));
		}
        if (logproxyDetails != null && !logproxyDetails.isEmpty() &&  useProxy) {

                errorLogRC.setProxy( (String)logproxyDetails.get("HOST"),Integer.parseInt((String)logproxyDetails.get("PORT")),
                        (String)logproxyDetails.get("USERNAME"), (String)logproxyDetails.get("PASSWORD"), "BOTH");
            }
         return errorLogRC;
   }
    
    /**
	 * This method always creates a new instance of reportclient for the given atKey instead of returning the cached one.
	 */
    public ReportClient getInstantReportClient(String atKey, String serverURL,String accountURL, boolean useProxy) throws Exception
    {
		// The client is never put into the per-helpdesk map, so the cached client is left as it
		// was.
		ReportClient client = new ReportClient(atKey);
		client.setReportServerURL(serverURL);
		client.setIamServerURL(accountURL);
		
		HashMap zrProxyDetails = zrHandler.getProxyDetails();
		if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
			client.setSslSocketFactory(PKIXPathUtil.getInstance().getLayeredSocketFactoryForModule("aplusInteg"));
		}
		if(zrProxyDetails != null && useProxy)
		{
			client.setProxy((String) zrProxyDetails.get("HOST"),Integer.parseInt((String) zrProxyDetails.get("PORT")), (String) zrProxyDetails.get("USERNAME"), (String) zrProxyDetails.get("PASSWORD"), "BOTH"  );
		}
		return client;
    }
    
    public ReportClient getInstantReportClient(String clientID, String clientSecret, String refreshToken, String serverURL,String accountURL, boolean useProxy) throws Exception {
		// Chooses the constructor the same way as the OAuth initializeReportClient: the scoped
		// constructor when refreshToken is null. The result is not cached.
		ReportClient client = refreshToken != null ? new ReportClient(clientID, clientSecret, refreshToken) : new ReportClient(clientID, clientSecret, refreshToken, "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
		client.setReportServerURL(serverURL);
		client.setIamServerURL(accountURL);
		HashMap zrProxyDetails = zrHandler.getProxyDetails();
		if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {
			client.setSslSocketFactory(PKIXPathUtil.getInstance().getLayeredSocketFactoryForModule("aplusInteg"));
		}
		if(zrProxyDetails != null && useProxy)
		{
			client.setProxy((String) zrProxyDetails.get("HOST"),Integer.parseInt((String) zrProxyDetails.get("PORT")), (String) zrProxyDetails.get("USERNAME"), (String) zrProxyDetails.get("PASSWORD"), "BOTH"  );
		}
		return client;
    }

}

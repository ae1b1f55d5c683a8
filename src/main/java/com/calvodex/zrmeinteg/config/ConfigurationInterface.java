package com.calvodex.zrmeinteg.config;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.w3c.dom.NodeList;

/**
 * To interact with ZRConfigurator
 * @see com.calvodex.zrmeinteg.config.ConfigurationInterface
 */
public class ConfigurationInterface {


	/**
	 * Set once in the constructor. Only getPropertyValue and the no-argument getClientGrids check
	 * it for null; every other method calls it directly.
	 */
	private ZRConfigurator zrConfigurator=null;
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static ConfigurationInterface configInterface=null;


	/**
	 * The constructor is public, so callers may also build their own instances. Each one takes the
	 * configurator from ZRConfigurator.getInstance, and any exception from that call propagates.
	 */
	public ConfigurationInterface() throws Exception  	 {
		zrConfigurator = ZRConfigurator.getInstance();
	}
	
	/**
	 * Creates instance of ConfigurationInterface
	 * @return ConfigurationInterface
	 * @throws Exception
	 */
	public static ConfigurationInterface getInstance() throws Exception {


		// The first call creates the instance and later calls return that same object. If the
		// constructor throws, the field stays null and the next call tries again.
		if(configInterface == null) {
			configInterface = new ConfigurationInterface();
		}

		return configInterface;
	}

	/**
	 * To save information's entered in the configuration page
	 * @param zrConfigForm - Instance of ZReports integration configuration page form
	 * @param isQuickSetup - True if user is doing quick setup alone, possible only during zoho analytics configuration
	 * @throws Exception
	 * @see com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm
	 */
	public void saveConfigDetails(ZRConfigurationDefForm zrConfigForm , boolean isQuickSetup, HttpServletRequest request) throws Exception {
		 zrConfigurator.saveConfigDetails(zrConfigForm, isQuickSetup, request);
	}

	/**
	 * To save zoho oauth tokens into database cache
	 * @param emailID - Root user email id of Zoho analytics integration
	 * @param oauthTokens - Oauth tokens entered in configuration page
	 * @throws Exception
	 */
	public void saveConfigDetailsCache(String emailID , OauthTokens oauthTokens ) throws Exception {
		 zrConfigurator.saveConfigDetailsCache(emailID , oauthTokens);
	}

	/**
	 * To fetch zoho anlaytics configuration information's
	 * @return HashMap - contains configuration informations
	 * @throws Exception
	 */
	public HashMap getConfiguredValues() throws Exception {
			// Static delegate that does not go through this instance's configurator.
			return ZRConfigurator.getZRConfiguredValues();
	}

	/**
	 * Return zoho analytics database name
	 * @return String - Return zoho anlaytics database name
	 * @throws Exception
	 */
	public String getZRDatabaseName() throws Exception {
		return zrConfigurator.getZRDatabaseName();
	}

	public String getAADBName()
	{
		return zrConfigurator.getAADBName();
	}

	public void resetZRDatabasename()
	{
		zrConfigurator.resetZRDatabaseName();
	}

	/**
	 * Connect to report server and provide the meta information of databases
	 * @param reportClient
	 * @return
	 * @throws Exception
	 */
	public NodeList getWorkspaceMetadata(ReportClient reportClient) throws Exception {
		return zrConfigurator.getWorkspaceMetadata(reportClient);
	}

	/**
	 * Used to configure proxy details on tool configuration file
	 * @param zrProxyConfig - HashMap contains proxy details
	 * @throws Exception
	 */
	public void updateProxyInUploadTool(HashMap zrProxyConfig) throws Exception {
		zrConfigurator.updateProxyInUploadTool(zrProxyConfig);
	}

	/**
	 * Return hashMap with details of mail ID's of users who are shared to current database
	 * @return HashMap - details of other user email id's
	 * @throws Exception
	 */
	public HashMap getZRUsersDetails() throws Exception {
		return  zrConfigurator.getZRSharedUsers();
	}

	/**
	 * Check database exists or not in zoho reports
	 * @param accountMailID
	 * @param atKey
	 * @param isZohoUser
	 * @param zrDatabaseName
	 * @return
	 */
	public boolean isZRDatabaseExists(String accountMailID , String atKey, String isZohoUser, String zropURL, String accountsUrl, String zrDatabaseName) {
		// The arguments are forwarded in the same order. Unlike most methods here, this one
		// declares no checked exception.
		return zrConfigurator.isDatabaseExists(accountMailID, atKey, isZohoUser, zropURL, accountsUrl, zrDatabaseName);
	}

	/**
	 * Used to update the server time zone in zrUploadTool properties file
	 * @throws Exception
	 */
	public void updateTimeZoneCodeInUploadTool() throws Exception {
		zrConfigurator.updateTimeZoneCodeInZRUploadTool();
	}

	/**
	 * Fetch the configutaed value from ZReports Integration configration  table
	 * @param paramname - column name needs to fetch
	 * @return
	 * @throws Exception
	 */
	public static String getConfigDetails(String paramname) throws Exception {
		// Static, so it can be used before or without getInstance.
		return ZRConfigurator.getZReportsConfigDetails(paramname);
	}

	/**
	 * Refresh the user details from servicedesk to reports database tables.
	 * @throws Exception
	 */
	public void refreshUsersInfoAndLicenseDetails() throws Exception {
		zrConfigurator.refreshUsersInfoAndLicenseDetails();
	}

	/**
	 * Is user is choose zoho analytics or not during configaration
	 * @return
	 * @throws Exception
	 */
	public boolean isZROP() throws Exception {
		return zrConfigurator.isZROP();
	}

	/**
	 * Check the integration is enabled or not
	 * @return
	 * @throws Exception
	 */
	public boolean getZRIntegrationStatus() throws Exception {
		return zrConfigurator.getZRIntegrationStatus();
	}

	public boolean enableZAInteg() throws Exception {
		return zrConfigurator.enableZAInteg();
	}

	/**
	 * Return zoho reports database id
	 * @return
	 * @throws Exception
	 */
	public String getZRDataBaseID() throws Exception {
		// Reads the "DBID" column through the same static lookup used by getConfigDetails.
		return ZRConfigurator.getZReportsConfigDetails("DBID");
	}

	/**
	 * Schedule the retention policy for month intervals
	 * @param month- time interval
	 * @throws Exception
	 */
	public void scheduleTheRetentionPolicy(String month) throws Exception {
		zrConfigurator.saveZRRetentionSchedule(month);
	}

	/**
	 * Save the scheduler as per the type of scheduler with schedule time sent
	 * @param typeOfSchedule - scheduler type task
	 * @param scheduleTime- The scheduler execution time
	 * @throws Exception
	 */
	public void saveSchedule(String typeOfSchedule , String scheduleTime)throws Exception{
		zrConfigurator.saveSchedule(typeOfSchedule , scheduleTime);
	}

	/**
	 * Delete the scheduler configured
	 * @param request
	 * @throws Exception
	 */
	public void removeConfigurationDetails(HttpServletRequest request) throws Exception {
		zrConfigurator.removeConfigurationDetails(request);
	}

	/**
	 * Return the property value which is there in the ZR util properties file
	 * @param property_name
	 * @return
	 */
	public String getPropertyValue(String property_name){
		// With no configurator this returns an empty string instead of null.
		if(zrConfigurator != null)
			return zrConfigurator.getPropertyValue(property_name);

		return "";
	}

	/**
	 * Returns the client id,client secret,refresh token details of the configured zoho analytics user in a JSON Array.
	 * @return JSON Array
	 */
	public JSONArray getClientGrids(){
		// The no-argument form always passes false and falls back to an empty array when the
		// configurator is null.
		if(zrConfigurator != null)
			return zrConfigurator.getClientGrids(Boolean.FALSE);

		return new JSONArray();
	}

	/**
	 * @param isConfig - passed on to the configurator when fetching the client details
	 * @return
	 */
	public JSONArray getClientGrids(boolean isConfig){
		// Unlike the no-argument form, this has no null guard on the configurator.
		return zrConfigurator.getClientGrids(isConfig);
	}

    /**
     * Return the ZR Client url
     * @return
     */
	public String getZohoAnalyticsClientURL(String zrOpURL){
	    return zrConfigurator.getZohoAnalyticsClientURL(zrOpURL);
    }

    public void repopulateZReportsandSync() throws Exception {
	    zrConfigurator.repopulateZReportsandSync();
    }

    public String getZROPIntegratedURL(){
	    return zrConfigurator.getZROPIntegratedURL();
    }

	public String getZropUrlByCache(){
	    return zrConfigurator.getZropUrlByCache();
    }

	public int getOPIntegHelpDesksCount(){
	    // Always passes true to the configurator's count.
	    return zrConfigurator.getIntegHelpDesksCount(true);
    }

    public String getToolParamsProperty(String propertyName){
	    // Same lookup as getPropertyValue, but without its null guard or empty-string fallback.
	    return zrConfigurator.getPropertyValue(propertyName);
    }

    public boolean isZROrgUser() throws Exception {
	    return zrConfigurator.isZROrgUser();
    }

    public void logoutZROPUser(long accountId) throws Exception{
	    zrConfigurator.logOutZROPUser(accountId);
    }

	public boolean isDisableSSO() throws Exception {
    	return zrConfigurator.isDisableSSO();
	}
}

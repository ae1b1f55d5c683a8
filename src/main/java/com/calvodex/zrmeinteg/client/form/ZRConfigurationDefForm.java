/*
 * Carries the analytics configuration page's values between the request and the page as plain
 * properties, with no logic of its own. Binding finds each value through its JavaBeans accessor,
 * so the accessor names, not the field names, are the property names. Apart from fromDate, every
 * field holds its Java default until set.
 */
package com.calvodex.zrmeinteg.client.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

/**
 * The configuration page of the advanced analytics integration: the analytics server, the account
 * and its credentials, the workspace, the upload schedule and what the page shows of the sync.
 */
public class ZRConfigurationDefForm extends ActionForm {

	private boolean zrop;
	private String url;
	private String accountsURL;
	private String rootUserEmailID;
	private String rootUserATKey;
	private boolean resetATKey;
	private String clientID;
	private String clientSecret;
	private boolean oauth;
	private String templateEmailId;
	private String zrDatabaseName;
	/**
	 * Starts at -1 rather than 0; readers see -1 until setFromDate runs.
	 */
	private long fromDate = -1;
	private String orgID;
	private boolean isSSOEnabled;
	private String protocol;
	private String host;
	/**
	 * The port is kept as text, as entered, not as a number.
	 */
	private String port;
	private String dataBaseID;
	/**
	 * A raw HashMap, as is sharedUsers: the form puts no type on keys or values, so readers must
	 * cast what they take out.
	 */
	private HashMap syncDetails;
	private String aplusVersion;
	private String uploadType;
	private String syncStatus;
	private HashMap sharedUsers;
	private String nextUploadTime;
	/**
	 * The accessors keep this spelling, so the bean property is instanctSyncCount.
	 */
	private int instanctSyncCount;
	/**
	 * Kept as text, so any numeric check happens wherever the value is read.
	 */
	private String retentionPolicyMonth;
	/**
	 * everyDayType, everyDayTime and everyDayHour are three separate strings; the form neither
	 * combines nor checks them.
	 */
	private String everyDayType;
	private String everyDayTime;
	private String everyDayHour;

	/**
	 * Because the name starts with two capitals, JavaBeans keeps it unchanged, so the property is
	 * ZROP rather than zROP; renaming these accessors renames the property the page binds to.
	 */
	public boolean isZROP() {
		return zrop;
	}

	public void setZROP(boolean zrop) {
		this.zrop = zrop;
	}

	/**
	 * Property URL for the same reason; a getter named getUrl would define url instead.
	 */
	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getAccountsURL() {
		return accountsURL;
	}

	public void setAccountsURL(String accountsURL) {
		this.accountsURL = accountsURL;
	}

	public String getRootUserEmailID() {
		return rootUserEmailID;
	}

	public void setRootUserEmailID(String rootUserEmailID) {
		this.rootUserEmailID = rootUserEmailID;
	}

	public String getRootUserATKey() {
		return rootUserATKey;
	}

	public void setRootUserATKey(String rootUserATKey) {
		this.rootUserATKey = rootUserATKey;
	}

	public boolean isResetATKey() {
		return resetATKey;
	}

	public void setResetATKey(boolean resetATKey) {
		this.resetATKey = resetATKey;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public boolean isOauth() {
		return oauth;
	}

	public void setOauth(boolean oauth) {
		this.oauth = oauth;
	}

	public String getTemplateEmailId() {
		return templateEmailId;
	}

	public void setTemplateEmailId(String templateEmailId) {
		this.templateEmailId = templateEmailId;
	}

	public String getZrDatabaseName() {
		return zrDatabaseName;
	}

	public void setZrDatabaseName(String zrDatabaseName) {
		this.zrDatabaseName = zrDatabaseName;
	}

	public long getFromDate() {
		return fromDate;
	}

	public void setFromDate(long fromDate) {
		this.fromDate = fromDate;
	}

	public String getOrgID() {
		return orgID;
	}

	public void setOrgID(String orgID) {
		this.orgID = orgID;
	}

	/**
	 * A get-prefixed boolean getter, so the property is isSSOEnabled; a plain isSSOEnabled() would
	 * instead define the property SSOEnabled.
	 */
	public boolean getIsSSOEnabled() {
		return isSSOEnabled;
	}

	public void setIsSSOEnabled(boolean isSSOEnabled) {
		this.isSSOEnabled = isSSOEnabled;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDataBaseID() {
		return dataBaseID;
	}

	public void setDataBaseID(String dataBaseID) {
		this.dataBaseID = dataBaseID;
	}

	public HashMap getSyncDetails() {
		return syncDetails;
	}

	public void setSyncDetails(HashMap syncDetails) {
		this.syncDetails = syncDetails;
	}

	public String getAplusVersion() {
		return aplusVersion;
	}

	public void setAplusVersion(String aplusVersion) {
		this.aplusVersion = aplusVersion;
	}

	public String getUploadType() {
		return uploadType;
	}

	public void setUploadType(String uploadType) {
		this.uploadType = uploadType;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public HashMap getSharedUsers() {
		return sharedUsers;
	}

	public void setSharedUsers(HashMap sharedUsers) {
		this.sharedUsers = sharedUsers;
	}

	public String getNextUploadTime() {
		return nextUploadTime;
	}

	public void setNextUploadTime(String nextUploadTime) {
		this.nextUploadTime = nextUploadTime;
	}

	public int getInstanctSyncCount() {
		return instanctSyncCount;
	}

	public void setInstanctSyncCount(int instanctSyncCount) {
		this.instanctSyncCount = instanctSyncCount;
	}

	public String getRetentionPolicyMonth() {
		return retentionPolicyMonth;
	}

	public void setRetentionPolicyMonth(String retentionPolicyMonth) {
		this.retentionPolicyMonth = retentionPolicyMonth;
	}

	public String getEveryDayType() {
		return everyDayType;
	}

	public void setEveryDayType(String everyDayType) {
		this.everyDayType = everyDayType;
	}

	public String getEveryDayTime() {
		return everyDayTime;
	}

	public void setEveryDayTime(String everyDayTime) {
		this.everyDayTime = everyDayTime;
	}

	public String getEveryDayHour() {
		return everyDayHour;
	}

	public void setEveryDayHour(String everyDayHour) {
		this.everyDayHour = everyDayHour;
	}
}

/*
 * Decides whether a technician on an upgraded setup should see the What's New product tour, serves
 * that tour's slides filtered by role, and records each user's last viewed slide. Per-build files
 * live under custom/ProductTour/WhatsNew/<build>: whats_new.json holds the slides and
 * UserProgress.json maps user IDs to a lastSlide value. Values that stay fixed while the server
 * runs, such as the migration check, the first build, the tour list and the latest version, are
 * kept in static fields shared by all callers. updateLastSlide rewrites the progress file and
 * clears the cached progress so isWhatsNewTourRequired reads it again.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhatsNewUtil {
	
	private static WhatsNewUtil instance = null;

	/**
	 * Set together with firstversion by checkForMigratedSetup: true when UpgradeHistory has any
	 * row.
	 */
	private static Boolean isMigratedSetup = null; /* Cached for further requests */
	/**
	 * Null until first checked, then true when the current build is in WHATS_NEW_VERSIONS.
	 */
	private static Boolean build_has_whatsnew = null;
	private static JSONObject whats_new_progressObj = null; /* Cached JSON to load only for first session */
	private static final String WHATSNEW_PATH = SDDataManager.getInstance().getRootDir()+ "custom"+File.separator +"ProductTour"+File.separator +"WhatsNew";
	private static final String CURRENT_BUILD_NUMBER = SDDataManager.getInstance().getBuildNumber();
	private static JSONArray tours_to_load = null;
	/**
	 * Build the setup was first upgraded from, or the current build when no upgrade is recorded.
	 */
	private static Long firstversion = null;
	private static String latest_version = null;
	
	private static final ArrayList<String> PROJECT_ROLES = new ArrayList<>(Arrays.asList("Project Admin","Project Manager","Team Leader","Team Member"));
	private static final ArrayList<String> WHATS_NEW_VERSIONS = new ArrayList<>(Arrays.asList("14700","14710","14810"));
	/* VERSIONS WITH WHATS NEW SHOULD BE LISTED WITH STRING FORMAT [BUILD NUMBER WHERE TOUR PUBLISHED]*/
	
	//static block
	static{
		// These appends leave the list unsorted. getWhatsNewLatestVersion sorts a copy, so this
		// order stays.
		if(ServiceDeskUtil.isMSPOrSCP()) { /* Add builds for MSP/SCP */
			// MSP licences get 14720 in addition to the 14730 and 14800 added for every MSP or SCP
			// setup.
			if(ServiceDeskUtil.isMSPLicense()) {
				WHATS_NEW_VERSIONS.add("14720");
			}
			WHATS_NEW_VERSIONS.add("14730");
			WHATS_NEW_VERSIONS.add("14800");
		}
	}
	// constructor
	private WhatsNewUtil() {
		
	}
	
	public static synchronized WhatsNewUtil getInstance() {
		if(instance == null) {
			instance = new WhatsNewUtil();
		}
		return instance;
	}
	
	//check req
	public Boolean isWhatsNewTourRequired(Long userID) throws Exception{
		Boolean isrequired = false;
		Boolean isMigrated = checkForMigratedSetup();
		if(!isMigrated){return false;}
		/* READ PROGRESS FILE FOR ONLY FIRST TIME AND THEN RETRIEVE FROM CACHE */
		if((build_has_whatsnew != null && build_has_whatsnew) || build_has_whatsnew == null ){
			JSONObject progressObj = whats_new_progressObj;
			// An empty progress object counts as not loaded, so until some user is recorded the
			// file is read again on every call.
			if(progressObj == null || progressObj.isEmpty()) {
				if(!WHATS_NEW_VERSIONS.isEmpty() && WHATS_NEW_VERSIONS.contains(CURRENT_BUILD_NUMBER)) {
					build_has_whatsnew = true;
					File progressJSON;
					String buildPath = WHATSNEW_PATH+File.separator+CURRENT_BUILD_NUMBER+File.separator;
					progressJSON = new File(buildPath+ "UserProgress.json" );
					if(progressJSON.exists()) {
						progressObj = CommonUtil.getInstance().readJSONFile(buildPath+ "UserProgress.json");
						whats_new_progressObj = progressObj;
					}else {
						// A missing file is created holding {}, so every user is then required.
						if(progressJSON.createNewFile()) {
							progressObj = new JSONObject();
							CommonUtil.getInstance().writeFile(buildPath+"UserProgress.json",String.valueOf(new JSONObject()),buildPath);
							whats_new_progressObj = progressObj;
						}
					}
				}else {
					build_has_whatsnew = false;
				}
			}
			// A user needs the tour when their ID is not a key of the progress object; for example
			// {"5": {...}} makes user 5 not required.
			if(progressObj != null && !progressObj.has(String.valueOf(userID))) {
				isrequired = true;
			}	
		}
		return isrequired;
	}
	
	public JSONArray getToursToDisplay() throws Exception {
		if(tours_to_load == null) {
			JSONArray tours = new JSONArray();
			// Also fills firstversion, which the loop below needs.
			if(!checkForMigratedSetup()){
				return tours;
			}
			Long current_build = Long.valueOf(CURRENT_BUILD_NUMBER);
			for(Object obj : WHATS_NEW_VERSIONS) {
				Long version = Long.valueOf((String) obj);
				 // Keeps builds newer than the first upgrade source and not newer than the running
				 // build; with firstversion 14700 and build 14810 on the base list, the tours are
				 // 14710 and 14810.
				 if(firstversion < version && (version <= current_build)) {
					 tours.put(String.valueOf(version));
				 }
			}
			// Cached for the life of the JVM, so later calls skip both the migration check and the
			// loop.
			tours_to_load = tours;
		}
		return tours_to_load;
		
	}
	
	private Boolean checkForMigratedSetup() throws Exception{
		if(isMigratedSetup == null || firstversion==null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
			sql.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
			sql.addSelectColumn(Column.getColumn("UpgradeHistory", "FROM"));
			// Ascending UPGRADEID with a one-row range selects the earliest upgrade, whose FROM
			// column is the build the setup started on.
			sql.setRange(new Range(0,1));
			sql.addSortColumn(new SortColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"),true));
			DataObject dobj = DataAccessUtil.getInstance().get(sql);
			isMigratedSetup = !dobj.isEmpty();
			// Without upgrade rows firstversion equals the current build, so no version can
			// satisfy firstversion < version <= current build.
			firstversion = dobj.isEmpty() ? Long.valueOf(CURRENT_BUILD_NUMBER):(Long) dobj.getFirstRow("UpgradeHistory").get("FROM");
		}
		return isMigratedSetup;
	}
	
	public JSONArray getRoleBasedSlides(JSONArray slides,Long userID) throws Exception {
		JSONArray tour = new JSONArray();
		Map portals = MDHSettings.getInstance().getAccessiblePortals(userID);
		// Asked once, so every group slide can test whether the user is an SDAdmin.
		Boolean isAdmin = checkForUserRolesinESM(new JSONArray("[\"SDAdmin\"]"),userID,"",portals,false);
		int sl_len = slides.length();
		for(int i=0;i<sl_len;i++) {
			JSONObject slide = slides.getJSONObject(i);
			String type = slide.optString("type");
			// Only group slides are copied into the result; slides of any other type are dropped.
			if("group".equals(type)) {
				JSONArray group = new JSONArray();
				JSONArray data = slide.getJSONArray("data");
				int dt_len = data.length();
				for(int j=0;j<dt_len;j++) {
					JSONObject groupslide = data.getJSONObject(j);
					// SDAdmin defaults to true; a slide marked false is hidden from SDAdmins even
					// when one of its roles matches, and a slide without roles is shown to
					// everyone else.
					Boolean sdAdmin = groupslide.optBoolean("SDAdmin",true);
					JSONArray roles = groupslide.has("roles") ? (JSONArray) groupslide.get("roles") : null;
					Boolean add = roles == null;
					String module = groupslide.optString("module","");
					if(roles != null) {
						add = checkForUserRolesinESM(roles,userID,module,portals,false);
					}
					if(!sdAdmin && isAdmin) {// SDAdmin shouldnt see it even if he has other roles
						add=false;
					}
					if(add) {
						group.put(groupslide);
					}
				}
				// The input slide is changed in place, its data replaced by the filtered group.
				slide.remove("data");
				slide.put("data", group);
				tour.put(slide);
			}
		}
		return tour;
	}
	
	public Boolean checkForUserRolesinESM(JSONArray roles,Long userID,String module,Map portals,Boolean checkforTech) {
		Boolean result = false;
		// Each accessible portal is made current in the thread local so role checks run in its
		// context; the finally block restores the caller's helpdesk even on an early return or an
		// exception.
		Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
		try {
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			for(Object helpdeskid : portals.keySet()) {
				MDHThreadLocal.setHelpdeskId((Long) helpdeskid);
				// With checkforTech, roles and module are ignored, so callers pass null roles;
				// being a technician in any portal gives true.
				if(!checkforTech) {
					for(Object role :roles) {
						// Roles only count in portals where the module is enabled, and the first
						// match returns true at once.
						if(sdUtil.isModuleEnabled(module)) {
							if("SDOrgAdmin".equals(role)) {
								result = MDHSettings.getInstance().isOrganizationAdmin();
							}else if(PROJECT_ROLES.contains(role) && sdUtil.isServiceDeskBuild()) {
								// Project roles are compared with the user's default project role
								// string from a bridge loaded by class name.
								AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
								result = (sdpBridge.getUserDefaultProjectRoleString(userID).equals(role)) ;
							}else {
								result = sdUtil.isUserContainsRole((String)role, userID);
							}
							if(result) {
								return result;
							}
						}
					}	
				}else {
					result = sdUtil.isTechnician();
					if(result){
						return result;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally {
			MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
		}
		return result;
	}
	
	/**
	 * Sorts a copy of WHATS_NEW_VERSIONS in descending string order, leaving the shared list as it
	 * is. String order equals numeric order only while all entries have the same length.
	 */
	public static String getWhatsNewLatestVersion() {
		if(latest_version == null) {
			ArrayList buildnumbers = new ArrayList<>(WHATS_NEW_VERSIONS);
			Collections.sort(buildnumbers,Collections.reverseOrder());
			// Computed once; with the base list this is "14810".
			latest_version = (String) buildnumbers.get(0);	
		}
		return latest_version;
	}
	
	public Boolean dropProgressCacheObj() {
		whats_new_progressObj=null;
		return true;
	}
	
	// Returns the role based slides of the given version along with the user's last viewed slide
	public JSONObject getWhatsNewTour(HttpSession session,String version) throws Exception{
		// Only for Techs
		if(!checkForMigratedSetup()) {
			// Non-upgraded setups get null.
			return null;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId= sdUtil.getUserId();
		// The technician check across all portals is stored in the session, so it runs once per
		// session.
		if(session.getAttribute("IS_USER_TECH_INANYPORTAL")== null) {
			Map portals = MDHSettings.getInstance().getAccessiblePortals(userId);
			session.setAttribute("IS_USER_TECH_INANYPORTAL",checkForUserRolesinESM(null,userId,"",portals,true));
		}
		
		Boolean isTech = (Boolean) session.getAttribute("IS_USER_TECH_INANYPORTAL");
		if(isTech && sdUtil.isServiceDeskBuild()) {
			CommonUtil cmUtil = CommonUtil.getInstance();
			String userID = String.valueOf(userId);
			String buildPath = SDDataManager.getInstance().getRootDir()+ "custom" +File.separator +"ProductTour"+File.separator +"WhatsNew"+File.separator + version+File.separator;
			File buildDir = new File(buildPath);
			// The path is read only for a listed version that has a directory; otherwise an empty
			// slide list is returned.
			if(!WHATS_NEW_VERSIONS.contains(version) || !buildDir.exists() || !buildDir.isDirectory()) {
				return new JSONObject().put("slides", new JSONArray());
			}
			JSONArray slides = cmUtil.readJSONArrayFile(buildPath+"whats_new.json");
			// "0" is the last slide for users with no progress entry.
			String lastSlide = "0";
			File file = new File(buildPath+ "UserProgress.json" );
			if(file.exists()) {
				JSONObject progress = cmUtil.readJSONFile(buildPath+ "UserProgress.json" );
				if(progress.has(userID)) {
					JSONObject json = progress.getJSONObject(userID);
					lastSlide = json.getString("lastSlide");
				}
			}
			JSONArray roleslides = getRoleBasedSlides(slides,Long.valueOf(userID));
			return new JSONObject().put("slides",roleslides).put("lastSlide", lastSlide);
		}
		return null;
	}
	
	/**
	 * Returns null for a non-upgraded setup or an unlisted version. Returns false for
	 * non-technicians, a missing directory or any exception. Synchronized, so that concurrent
	 * updates of the shared progress file do not overwrite each other's entries.
	 */
	public synchronized Boolean updateLastSlide(HttpSession session,String slideID,String version) {
		// Validate and update last slide id
		try {
			if(!checkForMigratedSetup()) {
				return null;
			}
			if(!WHATS_NEW_VERSIONS.contains(version)) {
				return null;
			}
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			CommonUtil cmUtil = CommonUtil.getInstance();
			Long userId= sdUtil.getUserId();
			if(session.getAttribute("IS_USER_TECH_INANYPORTAL")== null) {
				Map portals = MDHSettings.getInstance().getAccessiblePortals(userId);
				session.setAttribute("IS_USER_TECH_INANYPORTAL",checkForUserRolesinESM(null,userId,"",portals,true));
			}
			Boolean isTech = (Boolean) session.getAttribute("IS_USER_TECH_INANYPORTAL");
			if(isTech && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				
				String userID = String.valueOf(userId);
				// Traversal characters are stripped from the version before it becomes part of the
				// path.
				String version_path = SecurityUtil.getInstance().removeDirectoryTraversalChars(version);
				String buildPath = SDDataManager.getInstance().getRootDir()+ "custom" +File.separator +"ProductTour"+File.separator +"WhatsNew"+File.separator + version_path+File.separator;
				File buildDir = new File(buildPath);
				if(!buildDir.exists() || !buildDir.isDirectory()) {
					return false;
				}
				File file = new File(buildPath+ "UserProgress.json" );
				// A first write records the user at "0" rather than slideID; only users already in
				// the file get slideID stored.
				if(!file.exists()) {
					JSONObject userData = new JSONObject().put("lastSlide", "0");
					JSONObject data = new JSONObject().put(userID, userData);
					cmUtil.writeFile(buildPath+"UserProgress.json",String.valueOf(data),buildPath);
				}else{
					JSONObject progress = cmUtil.readJSONFile(buildPath+ "UserProgress.json" ); 
					if(progress.has(userID)) {
						JSONObject json = progress.getJSONObject(userID);
						json.put("lastSlide", slideID);
					}else {
						// A user new to an existing file is likewise added at "0".
						progress.put(userID,new JSONObject().put("lastSlide", "0") );
					}
					cmUtil.writeFile(buildPath+"UserProgress.json",String.valueOf(progress),buildPath);
					// Clears the cached progress so isWhatsNewTourRequired sees the rewritten
					// file.
					dropProgressCacheObj();
				}
			}else {
				return false;
			}
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}

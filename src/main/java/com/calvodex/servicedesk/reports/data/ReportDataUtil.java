/*
 * Reads report metadata tables through a shared cache and queries the folders and saved reports a
 * user may see. The three metadata getters all go through getTable, which fills the REPORT_META
 * cache the first time each table is used. Folder lookups build a criteria and hand it to
 * getFolderMap, which returns id-to-name maps in id order. createNewFolder runs that same lookup
 * to refuse duplicate names before it adds a row. Saved reports are queried directly and returned
 * as a list of column maps.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Report metadata (operators, their types, value types) and the report folders and saved reports
 * a user sees: a folder or report is seen by its owner and, when public, by everyone.
 */
public class ReportDataUtil {
	/**
	 * Created lazily by getInstance and shared by all callers.
	 */
	private static ReportDataUtil reportDataUtil = null;
	private final Logger logger = Logger.getLogger(ReportDataUtil.class.getName());

	private ReportDataUtil() {
	}

	public static synchronized ReportDataUtil getInstance() {
		if (reportDataUtil == null) {
			reportDataUtil = new ReportDataUtil();
		}
		return reportDataUtil;
	}

	/**
	 * Every row of the table, from the cache; the caller gets a copy it may change.
	 */
	private DataObject getTable(String tableName) throws Exception {
		DataObject dObj = (DataObject) CacheUtil.getFromCache("REPORT_META", tableName, true);
		if (dObj == null) {
			// The cast to Criteria selects the right get overload for a null argument.
			dObj = DataAccessUtil.getInstance().get(tableName, (Criteria) null);
			// The fetched object is cached before it is cloned, so the cache keeps the original
			// and later callers never see this caller's edits.
			CacheUtil.addToCache("REPORT_META", tableName, dObj, Collections.singletonList(tableName));
			dObj = (DataObject) dObj.clone();
		}
		return dObj;
	}

	/**
	 * All three metadata getters share getTable, so each table is fetched from the database only
	 * on a cache miss.
	 */
	public DataObject getReportCriterias() throws Exception {
		return getTable("ReportCriteria");
	}

	public DataObject getReportCriteriaTypes() throws Exception {
		return getTable("ReportCriteriaType");
	}

	public DataObject getReportDataTypes() throws Exception {
		return getTable("RDTDefinition");
	}

	/**
	 * Adds a public folder of the user and returns its id. A name that is empty or already taken
	 * by a folder the user sees is refused.
	 */
	public Long createNewFolder(String folderName, String folderDesc, Long userId) throws Exception {
		if (folderName == null || folderName.trim().isEmpty()) {
			throw new Exception("Folder name is empty");
		}
		// Compares the trimmed name exactly, case included, against owned and public folder names:
		// if a public folder Reports exists, Reports is refused but reports is accepted.
		if (getFolderNames(userId, true).containsValue(folderName.trim())) {
			throw new Exception("A folder named " + folderName.trim() + " already exists");
		}
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("Report_Folders");
		row.set("FOLDER_NAME", folderName.trim());
		row.set("DESCRIPTION", folderDesc);
		row.set("OWNERID", userId);
		// Folders made here are always public, so once one is added, its name is refused for every
		// user who creates a folder later.
		row.set("ISPUBLIC", Boolean.TRUE);
		dObj.addRow(row);
		DataAccessUtil.getInstance().add(dObj);
		logger.log(Level.INFO, "Report :: Folder {0} created by {1}", new Object[] { folderName, userId });
		// FOLDER_ID is read only after the add, the step that gives the new row its id.
		return (Long) row.get("FOLDER_ID");
	}

	/**
	 * Names of the given folders by id (as text); all folders for null.
	 */
	public HashMap getFolderNames(String[] folderIds) throws Exception {
		Criteria cri = null;
		if (folderIds != null) {
			ArrayList<Long> ids = new ArrayList<Long>();
			for (String id : folderIds) {
				// Null and non-numeric ids are dropped silently: {"3", "x", "12"} queries folders
				// 3 and 12.
				if (id != null && id.matches("\\d+")) {
					ids.add(Long.valueOf(id));
				}
			}
			cri = new Criteria(Column.getColumn("Report_Folders", "FOLDER_ID"), ids.toArray(), QueryConstants.IN);
		}
		return getFolderMap(cri);
	}

	public HashMap getFolderNames(Long folderId) throws Exception {
		// The map holds only the folder with that id, and is empty when none matches.
		return getFolderMap(new Criteria(Column.getColumn("Report_Folders", "FOLDER_ID"), folderId, QueryConstants.EQUAL));
	}

	/**
	 * Names of the folders the user owns, and with withPublic also the public ones, by id.
	 */
	public HashMap getFolderNames(Long userId, boolean withPublic) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("Report_Folders", "OWNERID"), userId, QueryConstants.EQUAL);
		if (withPublic) {
			// Either condition is enough: the user's own private folders and anyone's public
			// folders both match.
			cri = cri.or(new Criteria(Column.getColumn("Report_Folders", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
		}
		return getFolderMap(cri);
	}

	private HashMap getFolderMap(Criteria cri) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Report_Folders"));
		query.addSelectColumn(Column.getColumn("Report_Folders", "*"));
		query.setCriteria(cri);
		// The ascending id sort together with LinkedHashMap keeps the returned map in id order;
		// keys are ids as text, so callers look them up with strings.
		query.addSortColumn(new SortColumn("Report_Folders", "FOLDER_ID", true));
		HashMap<String, String> folders = new LinkedHashMap<String, String>();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("Report_Folders");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			folders.put(row.get("FOLDER_ID").toString(), (String) row.get("FOLDER_NAME"));
		}
		return folders;
	}

	/**
	 * The saved reports the user sees, oldest first: of one type and one folder when those are
	 * given. Each is a map of REPORTID, REPORTNAME, TITLE, DESCRIPTION, REPORT_TYPE, FOLDER_ID and
	 * OWNERID.
	 */
	public ArrayList getReportFolderDetails(String reportType, Long folderId, Long userId) throws Exception {
		// The visibility test is built first, and the type and folder filters are then and-ed onto
		// that whole or, giving (owner or public) and type and folder.
		Criteria cri = new Criteria(Column.getColumn("CustomReport_Details", "OWNERID"), userId, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("CustomReport_Details", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
		if (reportType != null) {
			cri = cri.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORT_TYPE"), reportType, QueryConstants.EQUAL));
		}
		if (folderId != null) {
			cri = cri.and(new Criteria(Column.getColumn("CustomReport_Details", "FOLDER_ID"), folderId, QueryConstants.EQUAL));
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
		query.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
		query.setCriteria(cri);
		query.addSortColumn(new SortColumn("CustomReport_Details", "REPORTID", true));
		ArrayList reports = new ArrayList();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("CustomReport_Details");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			HashMap<String, Object> report = new LinkedHashMap<String, Object>();
			// Each map is a LinkedHashMap filled in this fixed column order, so iteration follows
			// it; null columns are stored as null.
			for (String col : new String[] { "REPORTID", "REPORTNAME", "TITLE", "DESCRIPTION", "REPORT_TYPE", "FOLDER_ID", "OWNERID" }) {
				report.put(col, row.get(col));
			}
			reports.add(report);
		}
		return reports;
	}
}

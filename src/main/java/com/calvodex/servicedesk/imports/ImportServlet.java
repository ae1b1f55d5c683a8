/*
 * Serves an import wizard over HTTP: GET and POST both reach one dispatcher, which resolves an
 * ImportAgent for the requested module, checks that the caller may view the wizard, stores the
 * upload path and tab name as request attributes, and then branches on the submitaction parameter.
 * The branches forward to the upload pages, list sheet names or MPP custom-field aliases from an
 * uploaded temporary file, build the field-mapping page from file headers, run the import through
 * an internal API call, stream sample or results files, and read the ImportHistory table for a
 * summary or a paged history. Several branches delete the temporary upload directory once its
 * contents are read. Most failures forward back to the upload page with a message key or redirect
 * to the auth error page.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.mpxj.CustomField;
import net.sf.mpxj.MPXJException;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.mpp.MPPReader;
import net.sf.mpxj.reader.ProjectReader;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportServlet extends HttpServlet {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ImportServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doOperation(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doOperation(request, response);
    }

    /**
     * Parent details are read before the agent is asked for permission, because the permission
     * check, the upload path and later the import request path all depend on them. If
     * parentEntityId is not a number, parseLong throws; the outer catch then forwards to the
     * upload page with an error key. Any exception from resolving the agent or from its permission
     * check is treated as a denial and redirects to the auth error page.
     */
    private void doOperation(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String module = request.getParameter("module");
            String parentEntity = null;
            Long parentEntityId = null;
            // Both keys must be present; if only one is sent, both values stay null and the
            // request is handled as having no parent.
            Boolean isParentDetailsPresent = request.getParameterMap().containsKey("parentEntity") && request.getParameterMap().containsKey("parentEntityId");
            if (isParentDetailsPresent) {
                parentEntity = request.getParameter("parentEntity");
                parentEntityId = Long.parseLong(request.getParameter("parentEntityId"));
            }
            ImportAgent importAgent;
            try {
                importAgent = ImportUtil.getModuleInstance(module);
                if (!importAgent.isAllowedToViewImportWizard(module, parentEntity, parentEntityId)) {
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return;
                }
            } catch (Exception e) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }

            // The upload target is the module's URL; it is passed through the agent together with
            // the parent details to get the request path the page should post uploads to.
            String uploadTo = importAgent.getUrlToUploadFile(module);
            String uploadReqPath = importAgent.getReqPathForConvenienceOperation(uploadTo, parentEntity, parentEntityId, "upload");
            request.setAttribute("upload_to", uploadReqPath);

            SDResourceBundle bnd = new SDResourceBundle(request);
            request.setAttribute("tabName", importAgent.getModuleDisplayName(bnd));

            JSONObject inputData = new JSONObject();
            // Without input_data an empty object is used; malformed JSON throws and ends in the
            // outer catch.
            if (request.getParameter("input_data") != null) {
                inputData = new JSONObject(request.getParameter("input_data"));
            }
            // The same JSONObject is passed to the branch methods, so changes made by
            // performImport are also visible through the agent's inputFromClient.
            importAgent.inputFromClient = inputData;

            // A missing submitaction makes the switch on a null String throw a
            // NullPointerException, which the outer catch turns into the error page; a value with
            // no matching case writes nothing.
            switch (request.getParameter("submitaction")) {
                case "loadImportTab" ->
                    loadImportTab(request, response);
                case "getAdditionalFieldsFromMpp" ->
                    getAdditionalFieldsFromMpp(request, response);
                case "importMpp" ->
                    importMpp(request, response, inputData);
                case "getSheetDetails" ->
                    getSheetDetails(request, response, uploadTo);
                case "saveFileDetails" ->
                    loadMappingPage(request, response, inputData, uploadTo, module);
                case "import" ->
                    performImport(response, inputData, importAgent, parentEntity, parentEntityId);
                case "SampleXLSFile" ->
                    sendFileAsResponse(request, response, module, bnd, false, inputData);
                case "download_results_file" ->
                    sendFileAsResponse(request, response, module, bnd, true, inputData);
                case "import_summary" ->
                    getImportSummary(request, response, module);
                case "import_history" ->
                    getImportHistory(parentEntity, parentEntityId, inputData, module, response);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unexpected error has occurred.", ex);
            request.setAttribute("operation_failed", "sdp.admin.testmail.incoming.30");
            request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
        }
    }

    /**
     * A file_type of mpp selects the project import page; any other or missing value selects the
     * generic upload page.
     */
    private void loadImportTab(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (request.getParameter("file_type") != null && "mpp".equals(request.getParameter("file_type"))) {
            request.getRequestDispatcher("/project/ImportProject.jsp").forward(request, response);
        } else {
            request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
        }
    }

    /**
     * A sample_file_name in the entity's own config wins over the module-level one. For example,
     * with a null or empty entity, or an entity config without that key, the module config value
     * is used.
     */
    private String getSampleFileName(String module, String entityName) {
        if (entityName != null && !entityName.isEmpty()) {
            JSONObject entityConfig = ImportUtil.getInstance().getEntityConfig(module, entityName);
            if (entityConfig.has("sample_file_name")) {
                return entityConfig.optString("sample_file_name");
            }
        }
        return ImportUtil.getConfig(module, "sample_file_name").toString();
    }

    /**
     * The file is chosen in one of three ways: a results file under ImportResults, the fixed MPP
     * sample, or the module's sample spreadsheet. The module name and the client-supplied folder
     * and file names go through removeDirectoryTraversalChars before being joined into a path. A
     * missing file redirects to the auth error page. The operation label only feeds the file I/O
     * log written after a successful download.
     */
    private void sendFileAsResponse(HttpServletRequest request, HttpServletResponse response, String module, SDResourceBundle bnd, Boolean isResultsFile, JSONObject inputData) throws Exception {
        module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
        String operation = "import result";
        File file;
        if (isResultsFile) {
            // results_path comes from input_data; optString yields an empty string when it is
            // absent, which leaves the path with an empty folder segment.
            String folderName = SecurityUtil.getInstance().removeDirectoryTraversalChars(inputData.optString("results_path"));
            // A helpdesk value of -1 selects the esm_dir folder; otherwise the helpdesk id names
            // the folder, for example
            // server.dir/ImportResults/5/<module>/<results_path>/Results.xls for helpdesk 5.
            String instance = MDHThreadLocal.getHelpdesk() != -1 ? MDHThreadLocal.getHelpdesk().toString() : "esm_dir";
            String filePath = System.getProperty("server.dir") + File.separator + "ImportResults" + File.separator + instance
                    + File.separator + module + File.separator + folderName + File.separator + "Results.xls";
            file = new File(filePath);
        } else if (request.getParameter("file_type") != null && "mpp".equals(request.getParameter("file_type"))) {
            file = new File(System.getProperty("server.dir") + File.separator + "importmpp" + File.separator + "sampleProjectMpp.mpp");
            operation = "sample mpp file";
        } else {
            String sampleFileLocation = System.getProperty("server.dir") + File.separator + "import" + File.separator + module + File.separator;
            // Dynamic-entity modules have no folder of their own, so their samples are looked up
            // in the shared custom_module folder.
            if (ImportUtil.isDynamicEntity(module)) {
                sampleFileLocation = System.getProperty("server.dir") + File.separator + "import" + File.separator + "custom_module" + File.separator;
            }
            String entity = request.getParameter("entity");
            String fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(getSampleFileName(module, entity));
            file = new File(sampleFileLocation + fileName);
            operation = "sample xls/csv file";
        }
        InputStream resultsIs;
        try {
            resultsIs = new FileInputStream(file);
        } catch (FileNotFoundException io) {
            response.sendRedirect("/jsp/AuthError.jsp");
            return;
        }
        // The buffer is sized from the file length taken before reading, and the cast to int
        // bounds the size a single download can have.
        byte[] resBytes = new byte[(int) file.length()];
        int resOffset = 0;
        int resNumRead = 0;
        // The stream opened above is used as the try-with-resources resource, so it is closed
        // after the read loop even if a read throws.
        try (resultsIs) {
            // read may return fewer bytes than asked, so the offset advances by each count until
            // the buffer is full or read returns -1. For a 10-byte file read as 6 and then 4
            // bytes, the offset ends at 10 and the loop stops.
            while (resOffset < resBytes.length && (resNumRead = resultsIs.read(resBytes, resOffset, resBytes.length - resOffset)) >= 0) {
                resOffset += resNumRead;
            }
        }
        // The offset falls short only when the stream ended before the expected length; then the
        // file is only logged and the response body stays empty.
        if (resOffset < resBytes.length) {
            logger.log(Level.INFO, bnd.getString("sdp.request.import.adderror"), "File is too large to process");
        } else {
            response.setContentLength(resBytes.length);
            response.setHeader("Content-disposition", "attachment; filename=" + file.getName());
            response.setHeader("Pragma", "public");
            response.setHeader("Cache-Control", "max-age=0");
            OutputStream outi = response.getOutputStream();
            outi.write(resBytes);
            outi.close();
            // The download is logged with the request path, file details, user and client IP only
            // after the bytes have been written.
            SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(request),
                    file.getName(), file.length(), file.getParent(), ServiceDeskUtil.getInstance().getUserId(),
                    operation, SDPAPIUtil.getClientIP(request), false);
        }
    }

    /**
     * The client's module and entity keys are renamed to import_module and import_entity, and the
     * parent details are added before the import convenience operation runs as an ADD under the
     * current user. getString throws if entity or module is missing, which sends the request to
     * doOperation's error page. The result JSON of the internal request is written back as an
     * attachment.
     */
    private void performImport(HttpServletResponse response, JSONObject inputData, ImportAgent importAgent,
            String parentEntity, Long parentEntityId) throws Exception {
        String entityName = inputData.getString("entity");
        String module = inputData.getString("module");
        inputData.remove("module");
        inputData.remove("entity");
        inputData.put("import_module", module);
        inputData.put("import_entity", entityName);
        // With org.json, putting a null value removes the key, so these two keys are absent when
        // the request carried no parent details.
        inputData.put("parentEntity", parentEntity);
        inputData.put("parentEntityId", parentEntityId);

        String convenienceOperationName = "import";
        // The request path is built from the entity name rather than the module, so the
        // convenience operation is addressed to the entity being imported.
        String reqPath = importAgent.getReqPathForConvenienceOperation(entityName, parentEntity, parentEntityId, convenienceOperationName);
        APIRequest internalRequest = SDPAPIUtil.invokeConvenienceOperation(entityName, null, reqPath, EntityOperation.ADD, inputData,
                ServiceDeskUtil.getInstance().getUserId(), convenienceOperationName, null, true, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE);
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=xlsImportResult.json");
        response.getWriter().print(internalRequest.result.getResultJSON(EntityOperation.ADD).toString());
    }

    /**
     * Lists the sheets of an uploaded workbook after checking access to the attachment under the
     * upload target plus the _import suffix. A non-numeric attachment_id throws before the check
     * and ends in doOperation's catch. The temporary upload directory is deleted both when parsing
     * fails and after the sheet names are written.
     */
    private void getSheetDetails(HttpServletRequest request, HttpServletResponse response, String uploadTo) throws Exception {
        Long attachmentID = Long.valueOf(request.getParameter("attachment_id"));
        if (!ImportUtil.getInstance().hasAccessToAttachment(new String[]{attachmentID.toString()}, uploadTo + "_import")) {
            response.sendRedirect("/jsp/AuthError.jsp");
            return;
        }
        File file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentID, ServiceDeskUtil.getInstance().getUserId());
        Workbook workbook = null;
        // WorkbookFactory detects the format from the stream, so both old binary and newer XML
        // spreadsheets are accepted.
        try (InputStream sheetIs = new FileInputStream(file)) {
            workbook = WorkbookFactory.create(sheetIs);
        } catch (Exception e) {
            AttachmentAPIUtil.getInstance().deleteDirectoryContents(file.getParentFile());
            // Only the stream-format error from POI gets status 415; other parse failures return
            // with the default status and an empty body.
            if (e.getMessage().equals("Your InputStream was neither an OLE2 stream, nor an OOXML stream")) {
                response.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            }
            return;
        }
        JSONObject sheetNames = new JSONObject();
        // Keys are zero-based sheet indexes as strings; a workbook with two sheets gives
        // {"0":"Sheet1","1":"Sheet2"} when those are the sheet names.
        for (int i = 0; i < workbook.getNumberOfSheets(); ++i) {
            sheetNames.put(String.valueOf(i), workbook.getSheetName(i));
        }
        workbook.close();
        response.setContentType("application/json; charset=UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=sheetDetails.json");
        PrintWriter pout = response.getWriter();
        pout.print(new JSONObject().put("sheetDetails", sheetNames));
        pout.close();
        AttachmentAPIUtil.getInstance().deleteDirectoryContents(file.getParentFile());
    }

    /**
     * Parsing and import of the MPP file are done by ImportUtil's handleMppImport and its result
     * is written as JSON. An SDPAPIException is treated as an access failure and redirects; any
     * other exception forwards to the upload page with the no-file message key.
     */
    private void importMpp(HttpServletRequest request, HttpServletResponse response, JSONObject inputData) throws ServletException, IOException {
        try {
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=mppImportResults.json");
            PrintWriter pout = response.getWriter();
            pout.print(ImportUtil.getInstance().handleMppImport(inputData));
            pout.close();
        } catch (SDPAPIException e) {
            response.sendRedirect("/jsp/AuthError.jsp");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unexpected error has occurred.", ex);
            request.setAttribute("operation_failed", "sdp.import.error.nofile");
            request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
        }
    }

    /**
     * Collects the custom-field aliases from one or more uploaded MPP files named by the
     * comma-separated ids parameter. Access is checked for all ids together under
     * project_mpp_import before any file is opened; a denial returns 401 with a message key as
     * plain text. Files are processed in order, and the first failure stops the loop and returns
     * 500, or 415 when the reader's message is "Error reading file".
     */
    private void getAdditionalFieldsFromMpp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AttachmentAPIUtil.getInstance().getAuthenticationIDForHelpDesk();
        String attachmentIds = request.getParameter("ids");
        ArrayList<String> customHeaders = new ArrayList<>();
        // The ids stay strings in the array; getLong parses each, so a non-numeric id throws
        // inside the loop and takes the 500 path.
        JSONArray attIDArray = new JSONArray(attachmentIds.split(","));
        if (!ImportUtil.getInstance().hasAccessToAttachment(attachmentIds.split(","), "project_mpp_import")) {
            PrintWriter pout = response.getWriter();
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("text/plain");
            pout.print("sdp.common.operation.autherror");
            pout.close();
            return;
        }
        for (int i = 0; i < attIDArray.length(); i++) {
            try {
                Long attachmentId = attIDArray.getLong(i);
                File mppFile = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentId,
                        ServiceDeskUtil.getInstance().getUserId());
                ProjectReader reader = new MPPReader();
                try (InputStream mppIs = new FileInputStream(mppFile.getAbsolutePath())) {
                    // This first read parses the stream only to check that the file is readable as
                    // MPP; its result is discarded and getCustomFieldsHeader reads the file again.
                    reader.read(mppIs);
                }
                // The list is passed in and returned, so aliases from earlier files are kept and
                // later files only add new ones.
                customHeaders = getCustomFieldsHeader(mppFile, customHeaders);
                // Each file's temporary directory is deleted as soon as its aliases have been
                // collected.
                AttachmentAPIUtil.getInstance().deleteDirectoryContents(mppFile.getParentFile());
            } catch (Exception ex) {
                String messageKey = "sdp.vulnerability.error.unknownexception.msg";
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                if (ex.getMessage().equals("Error reading file")) {
                    messageKey = "sdp.import.error.filemismatch";
                    response.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
                }
                logger.log(Level.SEVERE, messageKey, ex);
                PrintWriter pout = response.getWriter();
                response.setContentType("text/plain");
                pout.print(messageKey);
                pout.close();
                return;
            }
        }
        JSONObject customHeaderJSON = new JSONObject();
        if (customHeaders != null) {
            // The aliases are emitted under keys "0", "1" and so on in first-seen order; for
            // example, aliases Cost Code and Phase give {"0":"Cost Code","1":"Phase"}.
            for (int j = 0; j < customHeaders.size(); j++) {
                customHeaderJSON.put(String.valueOf(j), customHeaders.get(j));
            }
        }
        PrintWriter pout = response.getWriter();
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=projectAdditionalFields.json");
        pout.print(customHeaderJSON);
        pout.close();
    }

    /**
     * Validates the uploaded file, records the choices the mapping page needs in a file_info
     * attribute, reads the file's headers and forwards to the agent's mapping URL. The nested
     * catches map ExcelException codes and an unmatched content-type message to specific message
     * keys. Failures before the inner try, such as a missing attachment id, take the outer catch
     * with the no-file key.
     */
    private void loadMappingPage(HttpServletRequest request, HttpServletResponse response, JSONObject inputData, String uploadTo, String module) throws ServletException, IOException {
        try {
            // optString gives an empty string when attachment_id is absent, and Long.valueOf then
            // throws into the outer catch.
            Long attachmentId = Long.valueOf(inputData.optString("attachment_id"));
            if (!ImportUtil.getInstance().hasAccessToAttachment(new String[]{attachmentId.toString()}, uploadTo + "_import")) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }
            try {
                String fileFormat = inputData.optString("file_format");
                // file_format must equal a FileType constant name exactly; otherwise valueOf
                // throws IllegalArgumentException, which the inner generic catch handles.
                ImportUtil.FileType fileType = ImportUtil.FileType.valueOf(fileFormat);
                File file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentId,
                        ServiceDeskUtil.getInstance().getUserId());

                JSONObject fileInfo = new JSONObject();
                String entityName = inputData.optString("entity");
                fileInfo.put("entity", entityName);
                fileInfo.put("module", module);
                fileInfo.put("file_format", fileFormat);
                // The client sends a one-based sheet number and the code stores it zero-based: "1"
                // becomes 0, "3" becomes 2, and the default "0" becomes -1.
                int sheetNo = Integer.parseInt(inputData.optString("sheet_no", "0")) - 1;
                fileInfo.put("sheet_no", sheetNo + "");
                fileInfo.put("attachment_id", attachmentId);
                fileInfo.put("import_action", inputData.optString("import_action"));
                request.setAttribute("file_info", fileInfo);
                
                ArrayList<String> entityList = new ArrayList<>();
                entityList.add(entityName);
                // The list starts with the chosen entity and ImportUtil returns it with any
                // entities that import together with it.
                entityList = ImportUtil.getInstance().getEntitiesToImportWith(entityList, entityName, module);
                request.setAttribute("entityList", entityList);

                request.setAttribute("headers", ImportUtil.getInstance().getHeadersFromFile(file, fileType, sheetNo));
                // The temporary directory is deleted only after the headers have been read, since
                // getHeadersFromFile needs the file.
                AttachmentAPIUtil.getInstance().deleteDirectoryContents(file.getParentFile());

                ImportAgent importAgent = ImportUtil.getModuleInstance(module);

                request.getRequestDispatcher(importAgent.getMappingUrl()).forward(request, response);
            } catch (ExcelException ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
                String errMsg = "sdp.vulnerability.error.unknownexception.msg";
                // Error code 5001 maps to the import-sheet message and 5002 to the file-mismatch
                // message; any other code keeps the generic one.
                if (ex.getErrorCode() == 5001) {
                    errMsg = "sdp.import.error.importsheet";
                } else if (ex.getErrorCode() == 5002) {
                    errMsg = "sdp.import.error.filemismatch";
                }
                request.setAttribute("operation_failed", errMsg);
                request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
            } catch (Exception e) {
                String messageKey = "sdp.vulnerability.error.unknownexception.msg";
                if (e.getMessage().equals("UNMATCHED_FILE_CONTENT_TYPE")) {
                    messageKey = "sdp.import.error.filemismatch";
                }
                logger.log(Level.SEVERE, messageKey, e);
                request.setAttribute("operation_failed", messageKey);
                request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unexpected error has occurred.", ex);
            request.setAttribute("operation_failed", "sdp.import.error.nofile");
            request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
        }
    }

    /**
     * Shows the latest non-MPP import of one entity, but only when that entity is among the keys
     * of the user's allowed entities for the module. Otherwise, or when the query fails, an empty
     * summary is forwarded to the summary page. A missing entity parameter makes the equals call
     * throw, which reaches doOperation's catch.
     */
    private void getImportSummary(HttpServletRequest request, HttpServletResponse response, String module) throws Exception {
        String entityName = request.getParameter("entity");
        JSONObject summary = new JSONObject();
        Boolean isAllowedToViewSummary = false;
        Iterator itr = ImportUtil.getInstance().userAllowedEntities(module).keySet().iterator();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            if (entityName.equals(key)) {
                isAllowedToViewSummary = true;
                break;
            }
        }
        if (isAllowedToViewSummary) {
            // The maximum IMPORTEDTIME is taken over the rows of this entity that are not .mpp
            // files, the same file name and entity criteria as the summary row below.
            SelectQueryImpl importMaxTime = new SelectQueryImpl(Table.getTable("ImportHistory"));
            // The maximum is used as a derived column, so the outer query compares each row's
            // IMPORTEDTIME with it inside one query.
            importMaxTime.addSelectColumn(Column.getColumn("ImportHistory", "IMPORTEDTIME").maximum());
            importMaxTime.setCriteria(new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", QueryConstants.NOT_ENDS_WITH).and(new Criteria(Column.getColumn("ImportHistory", "ENTITY"), entityName, QueryConstants.EQUAL)));
            DerivedColumn getMaxImportTime = new DerivedColumn("ImportHistory", importMaxTime);

            SelectQueryImpl importSummary = new SelectQueryImpl(Table.getTable("ImportHistory"));
            importSummary.addSelectColumn(Column.getColumn("ImportHistory", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ImportHistory", "IMPORTEDTIME"), getMaxImportTime, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", QueryConstants.NOT_ENDS_WITH));
            criteria = criteria.and(new Criteria(Column.getColumn("ImportHistory", "ENTITY"), entityName, QueryConstants.EQUAL));
            importSummary.setCriteria(criteria);

            DataObject dob;
            try {
                dob = DataAccessUtil.getInstance().get(importSummary);
                Iterator iter = dob.getRows("ImportHistory");
                // Each row overwrites summary, so if several rows share the maximum time, the last
                // one iterated is shown.
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    summary = getOutputJson(row, module);

                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unexpected error has occurred.", e);
            }
        }
        request.setAttribute("summary", summary);
        request.setAttribute("module", module);
        request.getRequestDispatcher("/import/ImportSummary.jsp").forward(request, response);
    }

    /**
     * Returns one page of import history as JSON with a view_more flag. list_info in input_data
     * supplies start_index (default 1) and row_count (default 25, capped at 100). One extra row is
     * fetched to tell whether more exist. MPP history is only served for the Projects module;
     * other history is limited to the user's allowed entities and, when given, to the parent
     * entity and id.
     */
    private void getImportHistory(String parentEntityName, Long parentEntityId, JSONObject inputData, String module, HttpServletResponse response) throws Exception {
        JSONArray historyArray = null;
        JSONObject importHistory = new JSONObject();
        JSONObject listInfoJson = inputData.optJSONObject("list_info");
        int start_index = (listInfoJson.has("start_index") && listInfoJson.get("start_index") != null) ? listInfoJson.getInt("start_index") : 1;
        // With the default start of 1, end_index is 25 and row_count works out to 25; the window
        // size does not depend on start_index.
        int end_index = start_index + 24;
        int row_count = (end_index - start_index) + 1;
        if (listInfoJson.has("row_count") && listInfoJson.get("row_count") != null) {
            // row_count may arrive as a string or a number, and both are turned into an int.
            row_count = (listInfoJson.get("row_count") instanceof String) ? Integer.parseInt((String) listInfoJson.get("row_count")) : (int) listInfoJson.getLong("row_count");
        }
        // The cap keeps a page to 100 rows; a request for 250 becomes 100 and the range asks for
        // 101.
        row_count = row_count > 100 ? 100 : row_count;
        // One row beyond row_count is requested so the loop below can detect a further page; with
        // the defaults this is Range(1, 26).
        Range range = new Range(start_index, row_count + 1);
        SelectQueryImpl historyQuery = new SelectQueryImpl(Table.getTable("ImportHistory"));
        // Rows are sorted on IMPORTID with the ascending flag set to false.
        historyQuery.addSortColumn(new SortColumn(Column.getColumn("ImportHistory", "IMPORTID"), false));
        String fileFormat = inputData.optString("file_format");

        response.setHeader("Content-Type", "application/json");
        response.setCharacterEncoding("UTF-8");
        if ("mpp".equalsIgnoreCase(fileFormat)) {
            // MPP history exists only for Projects, so any other module gets an empty JSON object.
            if (!"Projects".equals(module)) {
                response.getWriter().print(new JSONObject());
                return;
            }
            historyQuery.setCriteria(new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", QueryConstants.ENDS_WITH, false));
        } else {
            Criteria criteria = new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", QueryConstants.NOT_ENDS_WITH);
            Criteria moduleCriteria = new Criteria(Column.getColumn("ImportHistory", "ENTITY"), ImportUtil.getInstance().userAllowedEntities(module).keySet().toArray(), QueryConstants.IN);
            // For Projects, the non-MPP filter is combined with the allowed entities; for other
            // modules only the allowed-entities filter applies.
            if ("Projects".equals(module)) {
                criteria = criteria.and(moduleCriteria);
            } else {
                criteria = moduleCriteria;
            }
            if (parentEntityName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ImportHistory", "PARENTENTITY"), parentEntityName, QueryConstants.EQUAL));
            }
            if (parentEntityId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ImportHistory", "PARENTENTITYID"), parentEntityId, QueryConstants.EQUAL));
            }
            historyQuery.setCriteria(criteria);
        }

        // Under an MSP license, a user without view-all access to projects sees only rows they
        // imported; this applies to both the MPP and non-MPP branches.
        if (ServiceDeskUtil.isMSPLicense() && "Projects".equals(module) && (!MSPFactory.getMSPDeskUtil().checkAccessForViewAllProjects())) {
            historyQuery.setCriteria(historyQuery.getCriteria().and(new Criteria(Column.getColumn("ImportHistory", "IMPORTEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL)));
        }

        historyQuery.addSelectColumn(Column.getColumn("ImportHistory", "*"));
        historyQuery.setRange(range);
        String view_more = "disable";
        try {
            DataObject dob = DataAccessUtil.getInstance().get(historyQuery);
            int fetchedRowCount = 0;
            Iterator iter = dob.getRows("ImportHistory");
            historyArray = new JSONArray();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject outputJson = getOutputJson(row, module);
                if (outputJson != null) {
                    historyArray.put(outputJson);
                    // Collection stops once row_count entries are kept, which is 25 for the
                    // default. view_more is enabled only if a fetched row remains after that.
                    if ((++fetchedRowCount) == row_count) {
                        if (iter.hasNext()) {
                            view_more = "enable";
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error has occurred.", e);
        }
        importHistory.put("import_history", historyArray);
        importHistory.put("view_more", view_more);
        response.getWriter().print(importHistory);
    }

    /**
     * Turns one ImportHistory row into the JSON used by both the summary and the history. The
     * entity's display name comes from its import config, the importer's name from the IMPORTEDBY
     * user id, and the result from IMPORTSTATUS parsed as JSON. When the status names a project
     * id, the record is looked up through the entity's handler and flagged isDeleted if the search
     * finds nothing.
     */
    private JSONObject getOutputJson(Row row, String module) throws Exception {
        JSONObject outputJson = new JSONObject();
        String entityName = row.getString("ENTITY");
        String entityDisplayName = ImportUtil.getInstance().getEntityConfig(module, entityName).getString("display_name");
        outputJson.put("entity", entityName);
        outputJson.put("entityDisplayName", entityDisplayName);
        outputJson.put("imported_by", ServiceDeskUtil.getInstance().getUserName((Long) row.get("IMPORTEDBY")));
        outputJson.put("file_name", row.get("FILENAME"));
        outputJson.put("imported_time", row.get("IMPORTEDTIME"));
        JSONObject importStatus = new JSONObject(row.get("IMPORTSTATUS").toString());
        // optLong returns 0 when project_id is missing, so 0 is treated as no linked project.
        if (importStatus.optJSONObject("message") != null && importStatus.getJSONObject("message").optLong("project_id") != 0L) {
            Long projectId = importStatus.getJSONObject("message").optLong("project_id");
            JSONObject search = RuleParser.getCriteriaObject("id", projectId, QueryConstants.EQUAL);
            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
            try {
                APIHandler handler = Entity.getByName(entityName).getHandlerInstance();
                // Only handlers of type DefaultEntityHandler can search by rule; with any other
                // handler the status is returned without an isDeleted flag.
                if (handler instanceof DefaultEntityHandler) {
                    EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                    if (eob == null) {
                        importStatus.getJSONObject("message").put("isDeleted", true);
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage());
            }
        }
        outputJson.put("result", importStatus);
        return outputJson;
    }

    /**
     * Reads the MPP file and appends each non-null custom-field alias that is not already in the
     * list, then returns the same list. Duplicates within and across files are dropped, and
     * aliases keep their first-seen order.
     */
    private ArrayList<String> getCustomFieldsHeader(File uploadedFile, ArrayList customHeaders) throws MPXJException, FileNotFoundException {
        ProjectFile projectObj = new MPPReader().read(uploadedFile);
        for (CustomField field : projectObj.getCustomFields()) {
            String fieldName = field.getAlias();
            if (fieldName != null && !customHeaders.contains(fieldName)) {
                customHeaders.add(fieldName);
            }
        }
        return customHeaders;
    }
}

/*
 * Drives the import wizard end to end against an in-memory H2 database, with every request passing
 * through the security filter. The filter hands /api/v3/ paths to the v3 API servlet and
 * everything else to ImportServlet. A typical test builds a workbook with Apache POI and uploads
 * it as a multipart POST. It then takes the attachment_id from the JSON reply and feeds it back to
 * the wizard as input_data for sheet details, field mapping or import. Outcomes are read from
 * forwarded JSPs, request attributes, JSON bodies, downloaded result workbooks and direct SQL. All
 * tests share one database and one filter, and nothing here removes the rows a test adds.
 */
package com.calvodex.servicedesk.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityFilter;
import com.calvodex.sdpod.v3api.V3APIServlet;
import com.calvodex.servicedesk.filter.SdpSecurityProvider;
import com.calvodex.servicedesk.server.SDStartupListener;
import com.calvodex.servicedesk.test.ServletFakes;
import com.calvodex.servicedesk.test.ServletFakes.Req;
import com.calvodex.servicedesk.test.ServletFakes.Res;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import javax.servlet.FilterConfig;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The import wizard over HTTP: ImportServlet and the v3 upload and import operations behind the
 * security filter, with files made here.
 */
class ImportServletTest {

	/**
	 * Created once in boot; every request made through run passes through this same filter
	 * instance.
	 */
	private static SecurityFilter filter;
	/**
	 * One instance of each servlet is reused for every request that run dispatches.
	 */
	private static final ImportServlet WIZARD = new ImportServlet();
	private static final V3APIServlet API = new V3APIServlet();

	@BeforeAll
	static void boot() throws Exception {
		// Set before boot so startup connects to a named in-memory H2 database. DB_CLOSE_DELAY=-1
		// keeps it alive when its last connection closes, so rows written through one sql()
		// connection are still there for the next.
		System.setProperty("sd.db.url", "jdbc:h2:mem:imports;DB_CLOSE_DELAY=-1");
		// Starts the server's database and services before any filter or servlet call is made.
		SDStartupListener.boot();
		filter = new SecurityFilter();
		// The context has no init parameters; the filter's only parameter names
		// SdpSecurityProvider as its security provider.
		filter.init(ServletFakes.config(FilterConfig.class, ServletFakes.context(Map.of()), Map.of("security-provider", SdpSecurityProvider.class.getName())));
	}

	/**
	 * The chain lambda picks the target by URI prefix: /api/v3/vendors/upload reaches API and
	 * /ImportServlet reaches WIZARD. Status, body, bytes and headers land in the returned Res,
	 * while forwards, redirects-by-attribute and request attributes are read from req itself.
	 */
	private static Res run(Req req) throws Exception {
		Res res = new Res();
		filter.doFilter(req.request(), res.response(), (rq, rs) -> (req.uri.startsWith("/api/v3/") ? API : WIZARD).service(rq, rs));
		return res;
	}

	/**
	 * Basic credentials reuse the user name as the password. A null inputData leaves the
	 * input_data parameter absent rather than empty.
	 */
	private static Req wizard(String user, String module, String action, String inputData) {
		Req req = new Req("/ImportServlet").basic(user, user).param("module", module).param("submitaction", action);
		return inputData == null ? req : req.param("input_data", inputData);
	}

	/** POSTs one file to /api/v3/<path>/upload?for=<context>; the response. */
	private static Res upload(String user, String path, String context, String name, byte[] content) throws Exception {
		Req req = new Req("/api/v3/" + path + "/upload").basic(user, user).param("for", context);
		req.method = "POST";
		// The boundary XyZ declared here must match the delimiters written into the body below.
		req.contentType = "multipart/form-data; boundary=XyZ";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A single part named file carrying only a filename, with no part Content-Type, so the
		// server sees just the name and the bytes.
		body.writeBytes(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(content);
		// The closing delimiter is the boundary followed by two dashes, as multipart requires.
		body.writeBytes("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		req.body = body.toByteArray();
		return run(req);
	}

	private static String attachmentId(Res uploaded) {
		// Reads files[0].attachment_id from the upload reply; if the upload was refused and no
		// files array came back, getJSONArray throws.
		return new JSONObject(uploaded.body.toString()).getJSONArray("files").getJSONObject(0).getString("attachment_id");
	}

	/** A workbook whose first sheet is a note and whose second holds the rows. */
	private static byte[] workbook(boolean xlsx, String[]... rows) throws Exception {
		// xlsx selects XSSF (OOXML .xlsx) and false selects HSSF (legacy .xls).
		try (Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// The note sheet is created first, so the data always sits at sheet index 1.
			wb.createSheet("Notes").createRow(0).createCell(0).setCellValue("read me");
			Sheet sheet = wb.createSheet("Data");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					// Null cells are skipped, leaving a real gap rather than an empty string; this
					// is how blank titles and missing product columns are made.
					if (rows[r][c] != null) {
						row.createCell(c).setCellValue(rows[r][c]);
					}
				}
			}
			wb.write(out);
			return out.toByteArray();
		}
	}

	/**
	 * Anything not starting with SELECT runs as an update and returns 0. A SELECT returns the
	 * first column of its first row as a long, or -1 when there is no row. The check is
	 * case-sensitive, so a lowercase select would be run as an update.
	 */
	private static long sql(String query) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			if (!query.startsWith("SELECT")) {
				st.executeUpdate(query);
				return 0;
			}
			try (ResultSet rs = st.executeQuery(query)) {
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	private static String importInput(String module, String entity, String attachmentId, String format, String extra) {
		// Builds input_data by plain concatenation, always with sheet_no 1, the Data sheet of
		// workbook(). extra must be comma-separated JSON members with no trailing comma. Nothing
		// is escaped, so values must not contain quotes.
		return "{\"module\":\"" + module + "\",\"entity\":\"" + entity + "\",\"attachment_id\":\"" + attachmentId + "\",\"file_format\":\"" + format + "\",\"sheet_no\":\"1\"," + extra + "}";
	}

	@Test
	void wizardPagesSamplesAndAccess() throws Exception {
		// A technician's loadImportTab forwards to the file picker, with the upload target built
		// from the module.
		Req tab = wizard("technician", "Vendors", "loadImportTab", null);
		run(tab);
		assertEquals("/import/GetInputFile.jsp", tab.forwardedTo);
		assertEquals("vendors/upload?for=import", tab.attributes.get("upload_to"));
		assertEquals("Vendors", tab.attributes.get("tabName"));
		// file_type=mpp switches the Projects tab to the project-plan page.
		Req mppTab = wizard("technician", "Projects", "loadImportTab", null).param("file_type", "mpp");
		run(mppTab);
		assertEquals("/project/ImportProject.jsp", mppTab.forwardedTo);
		// A requester and an unknown module are both refused by a redirect to AuthError rather
		// than by an error status.
		assertEquals("/jsp/AuthError.jsp", run(wizard("requester", "Vendors", "loadImportTab", null)).redirect);
		assertEquals("/jsp/AuthError.jsp", run(wizard("technician", "NoSuchModule", "loadImportTab", null)).redirect);

		Res sample = run(wizard("technician", "Vendors", "SampleXLSFile", null));
		// The sample must parse as a workbook whose first cell holds some text.
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(sample.bytes.toByteArray()))) {
			assertTrue(wb.getSheetAt(0).getRow(0).cellIterator().next().getStringCellValue().length() > 0);
		}
		assertEquals("attachment; filename=VendorSample.xls", sample.headers.get("Content-disposition"));
	}

	@Test
	void sheetsMappingAndWrongFiles() throws Exception {
		String xlsx = attachmentId(upload("technician", "vendors", "import", "vendors.xlsx", workbook(true, new String[] { "Vendor", "Mail" }, new String[] { "Acme", "a@x" })));
		// Keys are zero-based sheet indexes: Notes at 0 and Data at 1.
		assertEquals("{\"sheetDetails\":{\"0\":\"Notes\",\"1\":\"Data\"}}", run(wizard("technician", "Vendors", "getSheetDetails", null).param("attachment_id", xlsx)).body.toString());

		// sheet_no is sent as 2 here, with products ticked and services not.
		String input = "{\"attachment_id\":\"" + xlsx + "\",\"entity\":\"vendor\",\"file_format\":\"xlsx\",\"sheet_no\":\"2\",\"checkBoxProduct\":true,\"checkBoxService\":false}";
		Req mapping = wizard("technician", "Vendors", "saveFileDetails", input);
		run(mapping);
		assertEquals("/import/VendorMapFields.jsp", mapping.forwardedTo);
		assertEquals("[Vendor, Mail]", mapping.attributes.get("headers").toString());
		// Ticking products extends the vendor entity with product and the vendor-product
		// association, in that order.
		assertEquals("[vendor, product, product_vendor_association]", mapping.attributes.get("entityList").toString());
		// The 2 sent comes back as 1, one less, which is the zero-based index of the Data sheet.
		assertEquals("1", ((JSONObject) mapping.attributes.get("file_info")).get("sheet_no"));

		// Each row swaps format and sheet. An .xlsx declared as xls is a mismatch, and sheet 9
		// does not exist in a two-sheet file.
		String[][] failures = { { "xls", "2", "sdp.import.error.filemismatch" }, { "xlsx", "9", "sdp.import.error.importsheet" } };
		for (String[] failure : failures) {
			Req failed = wizard("technician", "Vendors", "saveFileDetails", input.replace("\"xlsx\"", "\"" + failure[0] + "\"").replace("\"2\"", "\"" + failure[1] + "\""));
			run(failed);
			assertEquals(failure[2], failed.attributes.get("operation_failed"));
		}
		// Replacing false with true flips checkBoxService, the only false in input, so both boxes
		// end up ticked.
		Req bothTicked = wizard("technician", "Vendors", "saveFileDetails", input.replace("false", "true"));
		run(bothTicked);
		assertEquals("sdp.vulnerability.error.unknownexception.msg", bothTicked.attributes.get("operation_failed"), "4007 from the agent");

		// The upload itself accepts a .txt file for import; it is only refused once the wizard
		// tries to read it as a sheet.
		String text = attachmentId(upload("technician", "vendors", "import", "notes.txt", "not a sheet".getBytes(StandardCharsets.UTF_8)));
		Req notSheet = wizard("technician", "Vendors", "saveFileDetails", input.replace(xlsx, text));
		run(notSheet);
		assertEquals("sdp.import.error.filemismatch", notSheet.attributes.get("operation_failed"));
		// Sheet details of a non-sheet attachment answer 415 instead of setting operation_failed.
		assertEquals(415, run(wizard("technician", "Vendors", "getSheetDetails", null).param("attachment_id", text)).status);

		// The attachment was uploaded by the technician, so even the administrator is sent to
		// AuthError.
		assertEquals("/jsp/AuthError.jsp", run(wizard("administrator", "Vendors", "getSheetDetails", null).param("attachment_id", xlsx)).redirect, "another user's upload");
		// An .exe is refused at upload time, with HTTP 400 and 4401 as the v3 status code.
		Res exe = upload("technician", "vendors", "import", "tool.exe", "MZ".getBytes(StandardCharsets.UTF_8));
		assertEquals(400, exe.status);
		assertEquals(4401, new JSONObject(exe.body.toString()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}

	@Test
	void vendorImportResultsSummaryAndHistory() throws Exception {
		// Four rows cover several cases: Acme with two products, Globex with Router again, and
		// Initech with no product columns.
		String products = attachmentId(upload("technician", "vendors", "import", "products.xlsx", workbook(true, new String[] { "Vendor", "Mail", "Product", "Price" },
				new String[] { "Acme", "a@acme", "Router", "120" }, new String[] { "Acme", "a@acme", "Switch", "80" }, new String[] { "Globex", "g@globex", "Router", "110" },
				new String[] { "Initech", "i@initech", null, null })));
		String mappings = "\"mappings\":{\"vendor\":{\"name\":\"Vendor\",\"email_id\":\"Mail\"},\"product\":{\"name\":\"Product\"},\"product_vendor_association\":{\"price\":\"Price\"}}";
		Res imported = run(wizard("technician", "Vendors", "import", importInput("Vendors", "vendor", products, "xlsx", "\"import_action\":\"update\",\"checkBoxProduct\":true,\"checkBoxService\":false," + mappings)));
		JSONObject result = new JSONObject(imported.body.toString()).getJSONObject("result");
		assertEquals(0, result.getInt("failure_count"), result.toString());
		// Vendors Acme, Globex and Initech give 3, and products Router and Switch give 2 because
		// Router repeats. The associations Acme-Router, Acme-Switch and Globex-Router give 3, with
		// none for Initech. similar() ignores key order.
		assertTrue(new JSONObject("{\"product\":2,\"vendor\":3,\"product_vendor_association\":3}").similar(result.getJSONObject("added")), result.toString());
		// The text cell 120 is stored as a number on the Acme-Router link.
		assertEquals(120, sql("SELECT a.PRICE FROM ProductVendorAssociation a JOIN Vendor v ON v.VENDORID = a.VENDORID JOIN Product p ON p.PRODUCTID = a.PRODUCTID WHERE v.NAME = 'Acme' AND p.NAME = 'Router'"));

		// The results_path returned by the import is passed back to download the per-row results
		// workbook.
		Res results = run(wizard("technician", "Vendors", "download_results_file", "{\"results_path\":\"" + result.getString("results_path") + "\"}"));
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(results.bytes.toByteArray()))) {
			// Row 1 is the first data row; its status sits right after the four input columns, at
			// index 4.
			assertEquals("Success", wb.getSheetAt(0).getRow(1).getCell(4).getStringCellValue());
		}

		String services = attachmentId(upload("technician", "vendors", "import", "services.xls", workbook(false, new String[] { "Vendor", "Service" },
				new String[] { "Acme", "Support" }, new String[] { "Umbrella", "Hosting" })));
		String serviceMappings = "\"mappings\":{\"vendor\":{\"name\":\"Vendor\"},\"vendor_service\":{\"name\":\"Service\"}}";
		result = new JSONObject(run(wizard("technician", "Vendors", "import", importInput("Vendors", "vendor", services, "xls", "\"import_action\":\"add\",\"checkBoxProduct\":false,\"checkBoxService\":true," + serviceMappings))).body.toString()).getJSONObject("result");
		assertEquals(1, result.getInt("failure_count"), "Acme is there already and the action only adds");
		assertEquals(2, sql("SELECT COUNT(*) FROM VendorServiceAssociation"));

		// With no import_action and both boxes ticked, the whole import is refused with status
		// 4007 instead of failing row by row.
		JSONObject refused = new JSONObject(run(wizard("technician", "Vendors", "import", importInput("Vendors", "vendor", services, "xls", "\"checkBoxProduct\":true,\"checkBoxService\":true," + serviceMappings))).body.toString());
		assertEquals(4007, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));

		// a project imported after them: the vendor summary is still the last vendor import
		String later = attachmentId(upload("technician", "projects", "import", "later.xls", workbook(false, new String[] { "Title" }, new String[] { "Later" })));
		run(wizard("technician", "Projects", "import", importInput("Projects", "project", later, "xls", "\"mappings\":{\"project\":{\"title\":\"Title\"}}")));
		// The summary is asked per entity, so the later project import must not replace it.
		Req summary = wizard("technician", "Vendors", "import_summary", null).param("entity", "vendor");
		run(summary);
		assertEquals("services.xls", ((JSONObject) summary.attributes.get("summary")).get("file_name"));
		// pages of 2 from 1, 3, ...: full pages while more remain, every import once
		int listed = 0;
		// With row_count 2, start_index runs 1, 3, 5 and so on. The loop only ends when view_more
		// is disable, and every page before that must be full.
		for (int start = 1; ; start += 2) {
			JSONObject history = new JSONObject(run(wizard("technician", "Vendors", "import_history", "{\"list_info\":{\"row_count\":2,\"start_index\":" + start + "}}")).body.toString());
			listed += history.getJSONArray("import_history").length();
			if ("disable".equals(history.get("view_more"))) {
				break;
			}
			assertEquals(2, history.getJSONArray("import_history").length());
		}
		// The pages together must match the vendor rows in ImportHistory, so no entry is skipped
		// or listed twice across page borders.
		assertEquals(sql("SELECT COUNT(*) FROM ImportHistory WHERE ENTITY = 'vendor'"), listed);
		// Asking the Vendors module for mpp history gives an empty JSON object.
		assertEquals("{}", run(wizard("technician", "Vendors", "import_history", "{\"list_info\":{},\"file_format\":\"mpp\"}")).body.toString());
	}

	@Test
	void blankRowOfAProjectSheet() throws Exception {
		// The third data row has a note but no title.
		String file = attachmentId(upload("technician", "projects", "import", "projects.xls", workbook(false, new String[] { "Title", "Note" },
				new String[] { "Move", null }, new String[] { "Paint", null }, new String[] { null, "no title" }, new String[] { "Clean", null })));
		JSONObject result = new JSONObject(run(wizard("technician", "Projects", "import", importInput("Projects", "project", file, "xls", "\"mappings\":{\"project\":{\"title\":\"Title\"}}"))).body.toString()).getJSONObject("result");
		// Three titled rows are added and the untitled row fails on its own; Clean, which comes
		// after it, is still added.
		assertEquals("3 1 3", result.getInt("success_count") + " " + result.getInt("failure_count") + " " + result.getJSONObject("added").getInt("project"));
		Res results = run(wizard("technician", "Projects", "download_results_file", "{\"results_path\":\"" + result.getString("results_path") + "\"}"));
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(results.bytes.toByteArray()))) {
			// Row 3 of the results is the untitled row, counting the header as row 0; its note
			// stays in column 1 and the status Failed follows in column 2.
			assertEquals("no title Failed", wb.getSheetAt(0).getRow(3).getCell(1).getStringCellValue() + " " + wb.getSheetAt(0).getRow(3).getCell(2).getStringCellValue());
		}
	}

	@Test
	void udfOptionImport() throws Exception {
		// Custom fields are set up directly in SQL under custom_module. Colour is a pick list
		// whose options carry an extra string attribute hex, Note is a text field and Size is a
		// pick list.
		sql("INSERT INTO ColumnAliases (API_NAME, ADMINLABEL, FIELD_TYPE, CATEGORY_ID, OPTIONS_ATTRIBUTE_CONFIG) SELECT 'udf_colour', 'Colour', 'Pick List', CATEGORY_ID, '{\"hex\":{\"type\":\"string\"}}' FROM EntityCategories WHERE NAME = 'custom_module'");
		sql("INSERT INTO ColumnAliases (API_NAME, ADMINLABEL, FIELD_TYPE, CATEGORY_ID) SELECT 'udf_note', 'Note', 'Text', CATEGORY_ID FROM EntityCategories WHERE NAME = 'custom_module'");
		sql("INSERT INTO ColumnAliases (API_NAME, ADMINLABEL, FIELD_TYPE, CATEGORY_ID) SELECT 'udf_size', 'Size', 'Pick List', CATEGORY_ID FROM EntityCategories WHERE NAME = 'custom_module'");
		// Size gets Large and Colour gets Green, so the import can point at an existing option of
		// its own field and at one of another field.
		sql("INSERT INTO UDF_PickListValues (\"VALUE\", FIELD_ID) SELECT 'Large', COLUMNALIASESID FROM ColumnAliases WHERE API_NAME = 'udf_size'");
		sql("INSERT INTO UDF_PickListValues (\"VALUE\", FIELD_ID) SELECT 'Green', COLUMNALIASESID FROM ColumnAliases WHERE API_NAME = 'udf_colour'");
		// The ids come back as longs from sql and are turned into strings for URLs, cells and
		// later queries.
		String green = String.valueOf(sql("SELECT PICKLISTID FROM UDF_PickListValues WHERE \"VALUE\" = 'Green'"));
		String colour = String.valueOf(sql("SELECT COLUMNALIASESID FROM ColumnAliases WHERE API_NAME = 'udf_colour'"));
		String otherOption = String.valueOf(sql("SELECT PICKLISTID FROM UDF_PickListValues WHERE \"VALUE\" = 'Large'"));

		// Options are imported under a parent field, given by parentEntity and parentEntityId.
		Req tab = wizard("administrator", "UDFOptions", "loadImportTab", null).param("parentEntity", "udf_field").param("parentEntityId", colour);
		run(tab);
		// The upload target nests under the field id.
		assertEquals("udf_fields/" + colour + "/options/upload?for=import", tab.attributes.get("upload_to"));
		assertEquals("/jsp/AuthError.jsp", run(wizard("technician", "UDFOptions", "loadImportTab", null).param("parentEntity", "udf_field").param("parentEntityId", colour)).redirect, "not a role of the category");
		String note = String.valueOf(sql("SELECT COLUMNALIASESID FROM ColumnAliases WHERE API_NAME = 'udf_note'"));
		assertEquals("/jsp/AuthError.jsp", run(wizard("administrator", "UDFOptions", "loadImportTab", null).param("parentEntity", "udf_field").param("parentEntityId", note)).redirect, "no options for a text field");

		// Red has a hex and Blue has none. Stolen carries Size's Large id, Lime carries Green's
		// id, and the last row has no name.
		String file = attachmentId(upload("administrator", "udf_fields/" + colour + "/options", "import", "options.xls", workbook(false, new String[] { "Option", "Hex", "Id" },
				new String[] { "Red", "#f00", null }, new String[] { "Blue", null, null }, new String[] { "Stolen", "#000", otherOption }, new String[] { "Lime", "#0f0", green }, new String[] { null, "#fff", null })));
		Req imported = wizard("administrator", "UDFOptions", "import", importInput("UDFOptions", "udf_option", file, "xls", "\"import_action\":\"update\",\"mappings\":{\"udf_option\":{\"name\":\"Option\",\"hex\":\"Hex\",\"id\":\"Id\"}}"))
				.param("parentEntity", "udf_field").param("parentEntityId", colour);
		JSONObject result = new JSONObject(run(imported).body.toString()).getJSONObject("result");
		assertEquals(2, result.getInt("failure_count"), "the option of another field, the nameless row");
		// Red and Blue are added, and Lime updates Green in place. The two failures counted above
		// account for the other two rows.
		assertEquals("{\"udf_option\":2}{\"udf_option\":1}", result.get("added").toString() + result.get("updated"));
		// Colour then holds Lime, Red and Blue, three options.
		assertEquals(3, sql("SELECT COUNT(*) FROM UDF_PickListValues WHERE FIELD_ID = " + colour));
		assertEquals(1, sql("SELECT COUNT(*) FROM UDF_PickListValues WHERE PICKLISTID = " + green + " AND \"VALUE\" = 'Lime'"));
		// The mapped hex column is stored as a JSON object in ADDITIONAL_ATTRIBUTES.
		assertEquals(1, sql("SELECT COUNT(*) FROM UDF_PickListValues WHERE \"VALUE\" = 'Red' AND ADDITIONAL_ATTRIBUTES = '{\"hex\":\"#f00\"}'"));
		// Large keeps its value, so the Stolen row changed nothing in the other field.
		assertEquals(1, sql("SELECT COUNT(*) FROM UDF_PickListValues WHERE PICKLISTID = " + otherOption + " AND \"VALUE\" = 'Large'"));

		// Calls the v3 import operation directly for a field id that has no row; the reply carries
		// 4001.
		Req noField = new Req("/api/v3/udf_fields/999999/options/import").basic("administrator", "administrator").param("input_data", "{\"import_module\":\"UDFOptions\",\"attachment_id\":\"" + file + "\"}");
		noField.method = "POST";
		assertEquals(4001, new JSONObject(run(noField).body.toString()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), "no such field");
	}

	@Test
	void projectPlans() throws Exception {
		// The mpp sample is a real plan file and is reused below as the upload content.
		Res sample = run(wizard("technician", "Projects", "SampleXLSFile", null).param("file_type", "mpp"));
		assertEquals("attachment; filename=sampleProjectMpp.mpp", sample.headers.get("Content-disposition"));
		// Plans are uploaded for the mpp_import context, not import.
		String planId = attachmentId(upload("technician", "projects", "mpp_import", "sampleProjectMpp.mpp", sample.bytes.toByteArray()));
		// The next two uploads carry an .mpp name: one holds plain text and one holds an .xls
		// workbook.
		String textId = attachmentId(upload("technician", "projects", "mpp_import", "notes.mpp", "plain text".getBytes(StandardCharsets.UTF_8)));
		String xlsId = attachmentId(upload("technician", "projects", "mpp_import", "sheet.mpp", workbook(false, new String[] { "a" })));
		String vendorUpload = attachmentId(upload("technician", "vendors", "import", "v.xls", workbook(false, new String[] { "a" })));

		// The status codes tell the failures apart. An upload made for another module is 401,
		// bytes that are not a plan are 415, and a workbook named .mpp is 500.
		assertEquals(401, run(wizard("technician", "Projects", "getAdditionalFieldsFromMpp", null).param("ids", vendorUpload)).status);
		assertEquals(415, run(wizard("technician", "Projects", "getAdditionalFieldsFromMpp", null).param("ids", textId)).status);
		assertEquals(500, run(wizard("technician", "Projects", "getAdditionalFieldsFromMpp", null).param("ids", xlsId)).status);

		JSONObject imported = new JSONObject(run(wizard("technician", "Projects", "importMpp", "{\"attachment_id\":\"" + planId + "\"}")).body.toString());
		long projectId = imported.getJSONObject("message").getLong("project_id");
		// The sample plan holds three tasks, each ending after it starts, under a project titled
		// Sample Project with a start date.
		assertEquals(3, imported.getJSONObject("message").getInt("tasks_added"));
		assertEquals(projectId, sql("SELECT PROJECTID FROM Projects WHERE TITLE = 'Sample Project' AND SCHEDULEDSTART IS NOT NULL"));
		assertEquals(3, sql("SELECT COUNT(*) FROM ProjectTasks WHERE SCHEDULEDEND > SCHEDULEDSTART AND PROJECTID = " + projectId));
		// importMpp refuses the vendor upload with an AuthError redirect, not a status code.
		assertEquals("/jsp/AuthError.jsp", run(wizard("technician", "Projects", "importMpp", "{\"attachment_id\":\"" + vendorUpload + "\"}")).redirect);
		Req unreadable = wizard("technician", "Projects", "importMpp", "{\"attachment_id\":\"" + textId + "\"}");
		run(unreadable);
		// Text posing as a plan is reported as nofile through operation_failed.
		assertEquals("sdp.import.error.nofile", unreadable.attributes.get("operation_failed"));

		JSONObject history = new JSONObject(run(wizard("technician", "Projects", "import_history", "{\"list_info\":{},\"file_format\":\"mpp\"}")).body.toString());
		// The first entry of the mpp history is this import, and its stored result carries the new
		// project id.
		assertEquals(projectId, history.getJSONArray("import_history").getJSONObject(0).getJSONObject("result").getJSONObject("message").getLong("project_id"));
	}
}

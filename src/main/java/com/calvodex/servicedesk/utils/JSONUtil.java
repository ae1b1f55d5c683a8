/*
 * Passes record data to custom scripts through files. createJSONFile copies the record JSON, adds
 * its changes under DIFF_JSON, and writes the result to a uniquely named file under
 * integration/custom_scripts/json_files of the server root, returning the file's path. The two
 * static helpers empty a JSONArray in place and test whether text is a JSON array. getInstance
 * makes one shared instance on first use, and that instance keeps no state.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	private static Logger logger = Logger.getLogger(JSONUtil.class.getName());
	private static JSONUtil jsonUtil = null;

	public static synchronized JSONUtil getInstance() {
		if (jsonUtil == null) {
			jsonUtil = new JSONUtil();
		}
		return jsonUtil;
	}

	/**
	 * Writes the given JSON (with the changed fields under DIFF_JSON, when there are any) into a new file
	 * under integration/custom_scripts/json_files of the server home, for a script to read and to write
	 * its result into. Returns the file's path; the caller deletes the file.
	 */
	public String createJSONFile(String id, JSONObject json, JSONObject diffJson, HashMap additionalProps) throws Exception {
		File dir = new File(SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_scripts" + File.separator + "json_files");
		dir.mkdirs();
		// The copy made through toString leaves the caller's json untouched when DIFF_JSON is
		// added.
		JSONObject content = new JSONObject(json.toString());
		// A null or empty diff adds no key, so a script finds DIFF_JSON only when there are
		// changes.
		if (diffJson != null && diffJson.length() > 0) {
			content.put("DIFF_JSON", diffJson);
		}
		// createTempFile puts a unique number between prefix and suffix, e.g. 42_json_<n>.json for
		// id 42, so two calls for the same record get separate files.
		File jsonFile = File.createTempFile((id == null ? "entity" : id) + "_json_", ".json", dir);
		Files.write(jsonFile.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
		logger.log(Level.FINE, "JSON file created: {0}", jsonFile);
		return jsonFile.getAbsolutePath();
	}

	/**
	 * Removes every element of the array, in place.
	 */
	public static void clearJSONArray(JSONArray array) {
		// Removing from the last index down keeps the indexes still to be removed from shifting.
		for (int i = array.length() - 1; i >= 0; i--) {
			array.remove(i);
		}
	}

	/**
	 * True when the text is a JSON array ("[...]" that parses).
	 */
	public static boolean isJSONArrayString(String text) {
		// The prefix check rejects most non-array text without parsing; trim lets leading
		// whitespace through.
		if (text == null || !text.trim().startsWith("[")) {
			return false;
		}
		try {
			new JSONArray(text);
			return true;
		} catch (org.json.JSONException e) {
			return false;
		}
	}
}

/*
 * Resolves and reads files for custom scripts, and reads or writes JSON and text files at paths
 * the caller gives. Executor files always sit in integration/custom_scripts/executor_files under
 * the server root directory, while the other methods take whatever path is passed in. getInstance
 * makes one shared instance on first use, under the class lock. The instance keeps no state, so
 * its methods may be called in any order. Every read decodes the bytes as UTF-8, and IOException
 * always passes to the caller.
 */
package com.calvodex.servicedesk.utils;

/**
 * Common helpers of the product: file handling for scripts, tours and settings files.
 */
public class CommonUtil {
	/**
	 * Set on the first getInstance call; the synchronized method keeps two threads from each
	 * making one.
	 */
	private static CommonUtil instance = null;

	private CommonUtil() {
	}

	public static synchronized CommonUtil getInstance() {
		if (instance == null) {
			instance = new CommonUtil();
		}
		return instance;
	}

	/**
	 * Only builds the path from the root directory and the name; nothing here checks that the file
	 * is there.
	 */
	private java.io.File getExecutorFile(String fileName) {
		return new java.io.File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir() + "integration"
				+ java.io.File.separator + "custom_scripts" + java.io.File.separator + "executor_files", fileName);
	}

	/**
	 * Whether the executor file (holding the command of a custom script action) is in
	 * integration/custom_scripts/executor_files of the server home.
	 */
	public boolean isExecutorFileExist(String fileName) {
		// A null name gives false before any path is built; isFile is false both for a missing
		// file and for a folder of that name.
		return fileName != null && getExecutorFile(fileName).isFile();
	}

	public String getExecutorFileContent(String fileName) throws java.io.IOException {
		// A missing file fails with an IOException rather than giving null; isExecutorFileExist
		// tells beforehand whether the file is there.
		return new String(java.nio.file.Files.readAllBytes(getExecutorFile(fileName).toPath()), java.nio.charset.StandardCharsets.UTF_8);
	}

	public org.json.JSONObject readJSONFile(String filePath) throws java.io.IOException {
		// The whole file is read into memory and then parsed; text that is not one JSON object
		// throws the library's unchecked JSONException.
		return new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(filePath)), java.nio.charset.StandardCharsets.UTF_8));
	}

	public org.json.JSONArray readJSONArrayFile(String filePath) throws java.io.IOException {
		return new org.json.JSONArray(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(filePath)), java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * Writes content (UTF-8) to filePath, replacing the file; dirPath, its folder, is made when
	 * missing.
	 */
	public void writeFile(String filePath, String content, String dirPath) throws java.io.IOException {
		// createDirectories also makes missing parent folders and does nothing when the folder
		// exists; Files.write then creates the file or truncates an existing one.
		java.nio.file.Files.createDirectories(java.nio.file.Paths.get(dirPath));
		java.nio.file.Files.write(java.nio.file.Paths.get(filePath), content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
}

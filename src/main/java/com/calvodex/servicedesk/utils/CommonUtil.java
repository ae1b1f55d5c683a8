package com.calvodex.servicedesk.utils;

/**
 * Common helpers of the product: file handling for scripts, tours and settings files.
 */
public class CommonUtil {
	private static CommonUtil instance = null;

	private CommonUtil() {
	}

	public static synchronized CommonUtil getInstance() {
		if (instance == null) {
			instance = new CommonUtil();
		}
		return instance;
	}

	private java.io.File getExecutorFile(String fileName) {
		return new java.io.File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir() + "integration"
				+ java.io.File.separator + "custom_scripts" + java.io.File.separator + "executor_files", fileName);
	}

	/**
	 * Whether the executor file (holding the command of a custom script action) is in
	 * integration/custom_scripts/executor_files of the server home.
	 */
	public boolean isExecutorFileExist(String fileName) {
		return fileName != null && getExecutorFile(fileName).isFile();
	}

	public String getExecutorFileContent(String fileName) throws java.io.IOException {
		return new String(java.nio.file.Files.readAllBytes(getExecutorFile(fileName).toPath()), java.nio.charset.StandardCharsets.UTF_8);
	}
}

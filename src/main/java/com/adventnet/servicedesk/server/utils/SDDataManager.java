package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Folders of the server home, the directory named by the system property server.dir. Every
 * folder returned ends with the file separator.
 */
public class SDDataManager {
	private static SDDataManager instance = null;

	private SDDataManager() {
	}

	public static synchronized SDDataManager getInstance() {
		if (instance == null) {
			instance = new SDDataManager();
		}
		return instance;
	}

	public String getRootDir() {
		String home = System.getProperty("server.dir");
		if (home == null) {
			throw new IllegalStateException("System property server.dir is not set");
		}
		return home.endsWith(File.separator) ? home : home + File.separator;
	}

	public String getConfDir() {
		return getRootDir() + "conf" + File.separator;
	}

	public String getLogDir() {
		return getRootDir() + "logs" + File.separator;
	}
}

/*
 * Builds folder paths from the server.dir system property through one lazily created instance. The
 * conf and logs folders and the build number all derive from getRootDir, which reads the property
 * again on every call.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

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
		// The separator is added only when missing, so /opt/sd and /opt/sd/ both give /opt/sd/,
		// and getConfDir then gives /opt/sd/conf/.
		return home.endsWith(File.separator) ? home : home + File.separator;
	}

	public String getConfDir() {
		return getRootDir() + "conf" + File.separator;
	}

	public String getLogDir() {
		return getRootDir() + "logs" + File.separator;
	}

	/**
	 * The product's build number, the property buildnumber of conf/product.properties (such as
	 * 14810).
	 */
	public String getBuildNumber() {
		Properties product = new Properties();
		try (InputStream in = new FileInputStream(getConfDir() + "product.properties")) {
			// The file is read on every call; a missing buildnumber property returns null.
			product.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("conf/product.properties of the server home can't be read", e);
		}
		return product.getProperty("buildnumber");
	}
}

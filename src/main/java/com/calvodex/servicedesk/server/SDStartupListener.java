package com.calvodex.servicedesk.server;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Boots the service desk when the servlet container starts the web application: the server home
 * (system property server.dir) and what later parts of the program need at start. Tests call
 * {@link #boot()} the same way.
 */
public class SDStartupListener implements ServletContextListener {
	private static Logger logger = Logger.getLogger(SDStartupListener.class.getName());
	private static boolean booted = false;

	public static synchronized void boot() {
		if (booted) {
			return;
		}
		String home = System.getProperty("server.dir");
		if (home == null) {
			throw new IllegalStateException("System property server.dir is not set");
		}
		new File(home, "logs").mkdirs();
		booted = true;
		logger.info("Service desk booted from " + home);
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		boot();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}
}

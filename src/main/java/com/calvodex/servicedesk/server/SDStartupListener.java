/*
 * Runs the service desk's start-up. It checks the server home, creates the logs folder and copies
 * the running JVM's trust store into the home when it is absent. It then opens the database,
 * filling it on first boot, and installs the cache repository, starts the job scheduler and
 * registers the saved schedules, in that order. The static booted flag and the current database
 * URL decide whether a later call does anything. A failure before the schedules step throws
 * IllegalStateException and leaves booted false, so the next call runs the whole boot again.
 */
package com.calvodex.servicedesk.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.reports.action.ReportRequestScheduler;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.zrmeinteg.sync.SyncOperations;

/**
 * Boots the service desk when the servlet container starts the web application: the server home
 * (system property server.dir) and what later parts of the program need at start. Tests call
 * {@link #boot()} the same way. The database is the H2 file database server/db/servicedesk under
 * the server home, or the JDBC URL of the system property sd.db.url (tests use an in-memory one);
 * on first boot (no GlobalConfig table yet) the resources db/schema.sql and db/seed.sql fill it.
 * The saved report and analytics upload schedules are registered with the task scheduler again.
 */
public class SDStartupListener implements ServletContextListener {
	private static Logger logger = Logger.getLogger(SDStartupListener.class.getName());
	/**
	 * Set only at the end of a complete boot; boot is synchronized, so reads and writes of this
	 * flag happen under the class lock.
	 */
	private static boolean booted = false;

	public static synchronized void boot() {
		String home = System.getProperty("server.dir");
		if (home == null) {
			throw new IllegalStateException("System property server.dir is not set");
		}
		// Example: with server home H the default URL is
		// jdbc:h2:H/db/servicedesk;DB_CLOSE_DELAY=-1. DB_CLOSE_DELAY=-1 keeps H2 from closing the
		// database when its last connection closes.
		String dbUrl = System.getProperty("sd.db.url", "jdbc:h2:" + new File(home, "db" + File.separator + "servicedesk").getAbsolutePath() + ";DB_CLOSE_DELAY=-1");
		// A boot again is needed only when something has pointed the database elsewhere since.
		if (booted && dbUrl.equals(RelationalAPI.getInstance().getJdbcUrl())) {
			return;
		}
		new File(home, "logs").mkdirs();
		// The server home's bundled JRE trust store (jre/lib/security/cacerts), which the handshake
		// checks of PKIXPathUtil read, is the running JVM's own.
		File cacerts = new File(home, "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
		// An existing trust store is never overwritten, so certificates added to it survive later
		// boots.
		if (!cacerts.exists()) {
			cacerts.getParentFile().mkdirs();
			try {
				Files.copy(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"), cacerts.toPath());
			} catch (IOException e) {
				throw new IllegalStateException("The trust store " + cacerts + " could not be made", e);
			}
		}
		RelationalAPI.getInstance().initialize(dbUrl, "sa", "");
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement stmt = con.createStatement()) {
			boolean firstBoot;
			// The name is given in upper case because H2 stores unquoted table names that way.
			// When the table is missing, the database has never been filled.
			try (ResultSet rs = con.getMetaData().getTables(null, null, "GLOBALCONFIG", null)) {
				firstBoot = !rs.next();
			}
			if (firstBoot) {
				// The schema runs before the seed, so the tables exist before the seed rows go
				// into them.
				stmt.execute("RUNSCRIPT FROM 'classpath:/db/schema.sql' CHARSET 'UTF-8'");
				stmt.execute("RUNSCRIPT FROM 'classpath:/db/seed.sql' CHARSET 'UTF-8'");
				logger.info("Database created at " + dbUrl);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("The database " + dbUrl + " could not be opened", e);
		}
		CacheManager.setCacheRepository(new SDPCacheRepositoryImpl());
		JobScheduler.start();
		// A failure to register the schedules is only logged, so booted is still set. A later call
		// with the same database URL then returns early and does not retry them.
		try {
			ReportRequestScheduler.registerSchedules();
			SyncOperations.scheduleSavedUploads();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "The saved schedules could not be registered", e);
		}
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

// Stand-in for the maker's database access entry point: hands out JDBC connections to the configured database (H2 here).
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {

	private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private volatile String jdbcUrl;
	private volatile String user;
	private volatile String password;

	private RelationalAPI() {
	}

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	/** Points every later getConnection() at this database. */
	public synchronized void initialize(String jdbcUrl, String user, String password) {
		this.jdbcUrl = jdbcUrl;
		this.user = user;
		this.password = password;
		LOGGER.log(Level.INFO, "Database set to {0}", jdbcUrl);
	}

	/** A fresh connection to the configured database; the caller closes it. */
	public Connection getConnection() throws SQLException {
		String url = jdbcUrl;
		if (url == null) {
			throw new SQLException("RelationalAPI is not initialized");
		}
		return DriverManager.getConnection(url, user, password);
	}

	/** The URL given to initialize, or null before it. */
	public String getJdbcUrl() {
		return jdbcUrl;
	}
}

/*
 * Stand-in for the Db2 JDBC driver that Db2 Bind Package loads (com.informatica.jdbc.db2.DB2Driver). Not the real
 * driver: it registers itself with DriverManager, accepts only jdbc:informatica:db2://<host>:<port>;databaseName=<db>
 * and hands the connection on to the H2 TCP server at that host and port standing in for the Db2 host
 * (jdbc:h2:tcp://<host>:<port>/<db>;MODE=DB2) with the user and password given. Other URLs it refuses.
 */
package com.informatica.jdbc.db2;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Driver implements Driver {

	private static final Pattern URL = Pattern.compile("jdbc:informatica:db2://([^:;/]+):(\\d+);databaseName=([^;]+)");

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(String.valueOf(url));
		if (!m.matches()) {
			return null;
		}
		return DriverManager.getConnection("jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3)
				+ ";MODE=DB2", info);
	}

	public boolean acceptsURL(String url) {
		return url != null && URL.matcher(url).matches();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}

// Stand-in for the Oracle 9.2/10.2 driver API, for building and running the agent's Oracle wrappers; not Oracle's code.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Driver of the stand-in: accepts "jdbc:oracle:thin:@..." URLs and serves them from the JDBC URL
 * in system property oracle.standin.url (default an in-memory H2 database), handing back an
 * OracleConnection over that connection. The reported driver version comes from system property
 * oracle.standin.version ("10.2" by default, or e.g. "9.2"). Registers itself with DriverManager
 * when the class is loaded.
 */
public class OracleDriver implements Driver {
	static final String URL_PREFIX = "jdbc:oracle:thin:@";
	static final String DEFAULT_TARGET = "jdbc:h2:mem:oracle;DB_CLOSE_DELAY=-1";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** {major, minor} from oracle.standin.version; a missing minor part counts as 0. */
	static int[] version() {
		String[] p = System.getProperty("oracle.standin.version", "10.2").trim().split("\\.");
		return new int[] { Integer.parseInt(p[0]), p.length > 1 ? Integer.parseInt(p[1]) : 0 };
	}

	public boolean acceptsURL(String url) throws SQLException {
		return url != null && url.startsWith(URL_PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		String target = System.getProperty("oracle.standin.url", DEFAULT_TARGET);
		Connection conn = DriverManager.getConnection(target, info == null ? new Properties() : info);
		return new OracleConnection(conn, url);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return version()[0];
	}

	public int getMinorVersion() {
		return version()[1];
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}
}

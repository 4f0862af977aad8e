package com.quavilix.j2ee.agent.it;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.h2.jdbcx.JdbcDataSource;

import com.dalrimex.j2ee.agent.bcel.attach.PhysicalConnectionAttach;
import com.dalrimex.j2ee.agent.gw.DataSourceGW;
import com.dalrimex.j2ee.agent.gw.HookGW;

/**
 * A servlet for ServletMain that leaves its connections open: one from a JNDI DataSource, one
 * from DriverManager under a configured URL prefix, one under another, one of the Oracle stand-in. It makes the calls that
 * the agent weaves into the JDK and the driver on Java 8 and older (the boot jar's
 * InitialContext.lookup and DriverManager.getConnection, the driver connection's constructor),
 * which Java 17 doesn't let it weave.
 */
public class JdbcServlet extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response) {
		try {
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL("jdbc:h2:mem:jndi");
			physical(ds.getURL());
			((javax.sql.DataSource) DataSourceGW.wrapDataSource(ds, "java:comp/env/jdbc/example")).getConnection()
					.prepareStatement("select 1").executeQuery().next();
			HookGW.getConnection("jdbc:h2:mem:traced", physical("jdbc:h2:mem:traced"));
			HookGW.getConnection("jdbc:h2:mem:other", physical("jdbc:h2:mem:other"));
			Class.forName("oracle.jdbc.driver.OracleDriver");
			String oracle = "jdbc:oracle:thin:@db:1521:orcl";
			HookGW.getConnection(oracle, physical(oracle)).prepareStatement("select 1 from dual").executeQuery().next();
		} catch (SQLException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A driver connection, made known to the agent as one of its pool's live connections. */
	private static Connection physical(String url) throws SQLException {
		Connection physical = DriverManager.getConnection(url);
		PhysicalConnectionAttach.createLiveObject(100, "org.h2.jdbc.JdbcConnection.<init>", physical);
		return physical;
	}
}

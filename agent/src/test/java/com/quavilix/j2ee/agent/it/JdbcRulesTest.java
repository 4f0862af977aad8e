/*
 * Exercises the JDBC tracing rules in the test JVM itself: the wrappers DBTraceFactory hands out,
 * the bind string SqlUtil builds, the counters that TraceObject.traceEnd adds to a TraceObjects
 * request, which Oracle wrapper is picked, and the pool figures and leak count of
 * LiveConnectionTracer. Config.traceJdbcOracleConnectionWrappingEnable is a static flag shared
 * with every other test, so the Oracle test sets it and puts it back in finally.
 */
package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Hashtable;

import org.junit.Test;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.LiveConnectionObject;
import com.dalrimex.j2ee.agent.entity.TraceObject;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.jdbc.ConnectionTraceInterface;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.trace.LiveConnectionTracer;
import com.dalrimex.j2ee.agent.util.SqlUtil;
import com.quavilix.j2ee.agent.proxy.DBTraceFactory;

/**
 * The rules the JDBC jobs rest on, in this JVM: bind values as the trace takes them, the wrapper
 * chosen by driver and version, connection leaks and pool figures. The wrappers come from the
 * support jar packed in the agent, loaded as the agent loads them.
 */
public class JdbcRulesTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database for the life of the JVM, not just while a
	 * connection is open.
	 */
	static final String H2 = "jdbc:h2:mem:rules;DB_CLOSE_DELAY=-1";
	static final String WRAPPER = "com.dalrimex.j2ee.agent.jdbc.wrapper.";
	/**
	 * One tracer, built from this class's loader, wraps the connections of every test.
	 */
	static final ConnectionTraceInterface trace = DBTraceFactory.create(JdbcRulesTest.class.getClassLoader());

	static String binds(PreparedStatement ps) throws Exception {
		// getSqlBindValues is found by reflection on the statement's runtime class, as the
		// PreparedStatement interface lacks it.
		return SqlUtil.getSqlBindString((Hashtable) ps.getClass().getMethod("getSqlBindValues").invoke(ps));
	}

	@Test
	public void bindValuesComeInPositionOrderAndAreCutAt50Characters() throws Exception {
		String longText = "0123456789012345678901234567890123456789012345678901234567890";
		try (Connection c = trace.getConnection(DriverManager.getConnection(H2), null);
				PreparedStatement ps = c.prepareStatement("select ?, ?, ?")) {
			// Set out of order, yet expected in position order, each as ^^type=value; the SQL NULL
			// shows as null=null and the 61-character string is cut to its first 50.
			ps.setString(3, longText);
			ps.setInt(1, 7);
			ps.setNull(2, java.sql.Types.VARCHAR);
			assertEquals("^^int=7^^null=null^^String=" + longText.substring(0, 50),
					binds(ps));
			try (ResultSet rs = ps.executeQuery()) {
				assertEquals(WRAPPER + "ResultSetWrapper", rs.getClass().getName());
				assertTrue(rs.next());
				// The cut applies only to the trace: the query still returns all 61 characters.
				assertEquals(longText, rs.getString(3));
			}
			ps.clearParameters();
			// After clearParameters the bind string is null, not an empty string.
			assertEquals(null, binds(ps));
		}
	}

	@Test
	public void updatedRowsAndFetchesAreCountedInTheRequest() {
		TraceObjects request = new TraceObjects(2, "service");
		// Each TraceObject text is url, then bind values after "^^", then the SQL after "||"; the
		// last argument is the call's result.
		new TraceObject(13, "jdbc:h2:mem:x^^^^String=a||insert into item(name) values (?)").traceEnd(request, "executeUpdate", "1");
		new TraceObject(12, "jdbc:h2:mem:x!1-2^^||update item set name='b'").traceEnd(request, "executeUpdate", "3");
		new TraceObject(13, "jdbc:h2:mem:x^^||delete from item").traceEnd(request, null, "5");
		new TraceObject(16, "next").traceEnd(request, null, "true");
		new TraceObject(16, "next").traceEnd(request, null, "false");
		// Three SQL executions; the insert adds 1 row and the update 3, but the delete, ended with
		// no method name, adds none of its 5; both next calls add a select row, true or false,
		// giving 2.
		assertEquals(3, request.jdbcSqlExecutions);
		assertEquals(1, request.jdbcInsertRowCnt);
		assertEquals(3, request.jdbcUpdateRowCnt);
		assertEquals(0, request.jdbcDeleteRowCnt);
		assertEquals(2, request.jdbcSelectRowCnt);
	}

	@Test
	public void theOracleWrapperIsChosenByDriverVersionAndRunsOnTheStandIn() throws Exception {
		Class.forName("oracle.jdbc.driver.OracleDriver");
		// With wrapping on, the version picks the wrapper: 10.2 gives w102, 9.2 gives w920, and
		// 11.1 falls back to the generic ConnectionWrapper.
		Config.traceJdbcOracleConnectionWrappingEnable = true;
		try {
			assertEquals(WRAPPER + "oracle.w102.OracleConnectionWrapper", oracle("10.2"));
			assertEquals(WRAPPER + "oracle.w920.OracleConnectionWrapper", oracle("9.2"));
			assertEquals(WRAPPER + "ConnectionWrapper", oracle("11.1"));
			// the 10.2 callable statement wrapper hands its getters to the driver's statement
			System.setProperty("oracle.standin.version", "10.2");
			try (Connection c = trace.getConnection(DriverManager.getConnection("jdbc:oracle:thin:@db:1521:orcl"), "ora");
					CallableStatement cs = c.prepareCall("{? = call UPPER(?)}")) {
				assertEquals(WRAPPER + "oracle.w102.OracleCallableStatementWrapper", cs.getClass().getName());
				cs.registerOutParameter(1, Types.VARCHAR);
				cs.setString(2, "abc");
				cs.execute();
				// Reading the out parameter through the wrapper's character stream must give the
				// driver's result of UPPER('abc').
				assertEquals("ABC", new BufferedReader(cs.getCharacterStream(1)).readLine());
			}
		} finally {
			// Restored even on failure, so the default-off check below and the other tests see
			// wrapping off.
			Config.traceJdbcOracleConnectionWrappingEnable = false;
			System.clearProperty("oracle.standin.version");
		}
		// off by default: an Oracle connection gets the generic wrapper
		assertEquals(WRAPPER + "ConnectionWrapper", oracle("10.2"));
	}

	/** The class of the wrapper given to a stand-in connection of this driver version, after a query through it and its statement's close. */
	private static String oracle(String version) throws Exception {
		System.setProperty("oracle.standin.version", version);
		try (Connection c = trace.getConnection(DriverManager.getConnection("jdbc:oracle:thin:@db:1521:orcl"), "ora");
				PreparedStatement ps = c.prepareStatement("select ? from dual")) {
			ps.setString(1, version);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(version, rs.getString(1));
			}
			// Closed here, before try-with-resources closes it again, so that isClosed on the
			// wrapper is checked while the connection is still open.
			ps.close();
			assertTrue("statement closed on " + version, ps.isClosed());
			// Read inside the try, while the connection is still open.
			return c.getClass().getName();
		}
	}

	@Test
	public void aConnectionNotClosedInItsRequestIsALeakAndThePoolCountsItUsed() throws Exception {
		// Both physical connections share url and user, so they are registered as live connections
		// of one pool object, found by the first connection.
		Connection physical = DriverManager.getConnection(H2);
		String url = physical.getMetaData().getURL(), user = physical.getMetaData().getUserName();
		// what the woven driver connection does when it is made: one live connection of the pool
		LiveConnectionTracer.createLivePhysicalConnectionObject(url, user, "H2", "2", "2", physical);
		LiveConnectionObject pool = LiveConnectionTracer.getLiveConnectionObject(physical, url, user);
		Connection other = DriverManager.getConnection(H2);
		LiveConnectionTracer.createLivePhysicalConnectionObject(url, user, "H2", "2", "2", other);

		TraceObjects request = new TraceObjects(2, "service");
		// Binding the request to this thread makes getConnection count the wrapped connections
		// against it; the finally unbinds it even when an assert fails.
		TraceThread.setThreadTraceObjects(request);
		try {
			Connection closed = trace.getConnection(other, null);
			Connection leaked = trace.getConnection(physical, null);
			// Both wrapped connections count as live and in use; closing one wrapper lowers the
			// in-use count to 1.
			assertEquals(2, pool.countLive);
			assertEquals(2, pool.countUsed);
			closed.close();
			assertEquals(1, pool.countUsed);
			// Wrapping an already wrapped connection returns the same object rather than a second
			// wrapper.
			assertSame(leaked, trace.getConnection(leaked, null));
		} finally {
			TraceThread.clearThreadTraceObjects(request);
		}
		// Ended after unbinding: the connection still open is reported as the request's one leak.
		request.traceEnd();
		assertEquals(1, request.jdbcConnectionLeakCnt);
		// The other physical connection was closed through its wrapper; this one is closed here.
		physical.close();
	}
}

/*
 * Holds the names and JVM type descriptors that instrumentation uses to add a live-object field
 * and to insert calls into the attach helper classes, plus the list of JDBC physical connection
 * class names. getLiveObjectType compares a parsed class against that list to decide whether it
 * gets the JDBC connection live-object type or -1.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.Constants;

import org.apache.bcel.classfile.JavaClass;

/**
 * Instrumentation Constants Class
 */
public class InstConstants {

	// InstLiveObject Attach Class Field
	public static String LIVE_OBJECT_FIELD_NAME = "_quavilix_field";
	/**
	 * JVM field descriptor of java.lang.Object, the declared type of the added field.
	 */
	public static String LIVE_OBJECT_FIELD_SIG = "Ljava/lang/Object;";
	/**
	 * Slash-separated internal class name, the form bytecode instructions use to refer to a class.
	 */
	public static String LIVE_OBJECT_CALL_CLASS = "com/dalrimex/j2ee/agent/bcel/attach/PhysicalConnectionAttach";
	public static String LIVE_OBJECT_CALL_CREATE_METHOD = "createLiveObject";
	// createLiveObject(int type, String methodSig, Object liveObject)
	public static String LIVE_OBJECT_CALL_CREATE_SIG = "(ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";

	/**
	 * HttpServletAttach Class
	 */
	public static String ATTACH_HTTP_SERVLET_CLASS = "com/dalrimex/j2ee/agent/bcel/attach/HttpServletAttach.class";
	/**
	 * Method called on the servlet attach helper when servlet tracing begins.
	 */
	public static String ATTACH_HTTP_SERVLET_METHOD = "traceBeginServlet";

	/**
	 * PhysicalConnection Live Object attach
	 */
	public static String ATTACH_LIVE_PHYSICAL_CONNECTION_CLASS = "com/dalrimex/j2ee/agent/bcel/attach/PhysicalConnectionAttach.class";
	public static String ATTACH_LIVE_PHYSICAL_CONNECTION_CALL_METHID = "createLiveObject";
	/**
	 * Same descriptor as LIVE_OBJECT_CALL_CREATE_SIG: takes an int, a String and an Object and
	 * returns an Object.
	 */
	public static String ATTACH_LIVE_PHYSICAL_CONNECTION_CALL_METHID_SIG = "(ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";

	public static String ATTACH_LIVE_PHYSICAL_CONNECTION_CLOSE_BEGIN_CALL_METHOD = "closePhysicalConnectionBegin";

	// JDBC vendor PhysicalConnection classes
	public static String[] JDBC_PHYSICAL_CONNECTION_CLASS = new String[] {
			"oracle.jdbc.driver.OracleConnection",
			"oracle.jdbc.driver.PhysicalConnection",
			"com.ibm.as400.access.AS400JDBCConnection",
			"com.mysql.jdbc.Connection", "com.tmax.tibero.jdbc.TbConnection",
			"org.gjt.mm.mysql.Connection",
			"COM.ibm.db2.jdbc.app.DB2Connection",
			"COM.ibm.db2.jdbc.net.DB2Connection", "com.ibm.db2.jcc.a.l",
			"COM.ibm.db2os390.sqlj.jdbc.DB2SQLJConnection",
			"com.microsoft.jdbc.base.BaseConnection",
			"com.microsoft.sqlserver.jdbc.SQLServerConnection",
			"weblogic.jdbc.sqlserverbase.BaseConnection",
			"com.ibm.websphere.jdbc.base.BaseConnection",
			"com.merant.sequelink.jdbc.SequeLinkConnection",
			"com.ddtek.jdbc.slbase.BaseConnection",
			"net.sourceforge.jtds.jdbc.ConnectionJDBC2",
			"com.sybase.jdbc.SybConnection",
			"com.sybase.jdbc2.jdbc.SybConnection",
			"com.sybase.jdbc3.jdbc.SybConnection",
			"sun.jdbc.odbc.JdbcOdbcConnection",
			"com.ddtek.jdbc.base.BaseConnection",
			"com.ascential.rti.jdbc.base.BaseConnection",
			"org.postgresql.jdbc2.AbstractJdbc2Connection",
			"org.postgresql.jdbc2.Connection",
			"postgresql.jdbc2.Connection",
			"macromedia.jdbc.base.BaseConnection",
			"com.pointbase.net.netJDBCConnection",
			"org.apache.derby.client.net.NetConnection",
			"cubrid.jdbc.driver.CUBRIDConnection" };

	/**
	 * Matching is by exact dotted class name, so subclasses of a listed class are not matched.
	 * Interfaces and names under the excluded package prefix return -1 before the list is scanned.
	 */
	public static int getLiveObjectType(JavaClass javaClass) {
		String className = javaClass.getClassName();
		if (javaClass.isInterface()) {
			return -1;
		}
		// Connection POOL Process Skip
		if (className.startsWith("com.evermind.sql")) {
			return -1;
		}

		for (int i = 0; i < JDBC_PHYSICAL_CONNECTION_CLASS.length; i++) {
			if (JDBC_PHYSICAL_CONNECTION_CLASS[i].equals(className)) {
				// The first list entry is passed over when the class is abstract; no other entry
				// can match that name, so the result is -1.
				if (javaClass.getClassName().equals(
						"oracle.jdbc.driver.OracleConnection")
						&& javaClass.isAbstract()) {
					continue;
				}
				return Constants.LIVE_OBJECT_JDBC_CONN_TYPE;
			}
		}
		return -1;
	}

}

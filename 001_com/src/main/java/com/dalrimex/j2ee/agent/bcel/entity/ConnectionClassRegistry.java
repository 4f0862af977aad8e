/*
 * Shares string constants naming attach classes, their methods and JVM method descriptors, plus a
 * fixed list of concrete JDBC connection class names. classifyConnection checks a BCEL class
 * against that list and returns 100 on a match or -1 otherwise. Interfaces are never classified,
 * whatever their name.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import org.apache.bcel.classfile.JavaClass;

//인터페이스 지원 안함
public class ConnectionClassRegistry {

	public static String fieldSuffix = "_quavilix_field";
	public static String objectDescriptor = "Ljava/lang/Object;";
	
	/**
	 * Slash-separated internal class name without a .class suffix, unlike connectionAttachClass,
	 * which names the same class as a resource path.
	 */
	public static String liveTracerClass = "com/dalrimex/j2ee/agent/bcel/attach/PhysicalConnectionAttach"; 
	
	public static String createLiveObjectMethod = "createLiveObject";
	/**
	 * JVM descriptor of a method taking an int, a String and an Object and returning an Object.
	 */
	public static String createLiveObjectDescriptor ="(ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";
	
	//HttpServletAttach (servlet, filter)
	public static String servletAttachClass = "com/dalrimex/j2ee/agent/bcel/attach/HttpServletAttach.class"; 
	public static String traceBeginServletMethod = "traceBeginServlet";
	
	//Connection Attach(physical connection)
	public static String connectionAttachClass = "com/dalrimex/j2ee/agent/bcel/attach/PhysicalConnectionAttach.class"; 
	public static String createLiveObjectName = "createLiveObject";
	/**
	 * Same descriptor text as createLiveObjectDescriptor.
	 */
	public static String liveObjectDescriptor ="(ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;";
	public static String closeConnectionMethod = "closePhysicalConnectionBegin";
	
	/**
	 * Dot-separated names compared by exact equality, so a subclass of a listed class matches only
	 * if it is listed too.
	 */
	public static String [] connectionClassNames = new String[]{
		"oracle.jdbc.driver.OracleConnection",
		"oracle.jdbc.driver.PhysicalConnection",
		
		"com.ibm.as400.access.AS400JDBCConnection",
		"com.mysql.jdbc.Connection",
		"com.tmax.tibero.jdbc.TbConnection",
		"org.gjt.mm.mysql.Connection",		
		"COM.ibm.db2.jdbc.app.DB2Connection",
		"COM.ibm.db2.jdbc.net.DB2Connection",
		"com.ibm.db2.jcc.a.l",
		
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
		
		"cubrid.jdbc.driver.CUBRIDConnection"
		
	};	
	
	
	// Returns 100 for a known JDBC connection class, -1 otherwise
	public static int classifyConnection(JavaClass javaClass) {
		// Order matters: interfaces and the excluded package prefix return -1 before the list is
		// scanned.
		String className = javaClass.getClassName();
		
		//1. Interface Connection - excluded!!
		if(javaClass.isInterface()) return -1;
		
		// Any class under this prefix is rejected even when its full name would otherwise be
		// listed.
		if(className.startsWith("com.evermind.sql")) return -1;
		
		//3. Connection
		for (int i = 0; i < connectionClassNames.length; i++) {
			if(connectionClassNames[i].equals(className)){
				//Oracle	
				if(javaClass.getClassName().equals("oracle.jdbc.driver.OracleConnection")){
					// The first listed name counts only when the class is concrete; for an
					// abstract class, continue skips it, and since no later name is equal the
					// result is -1.
					if(javaClass.isAbstract()){
						continue; //abstract oracle connection
					}
				}
				return 100;
			}				
		}
		
		return -1;
	}
	
	
}

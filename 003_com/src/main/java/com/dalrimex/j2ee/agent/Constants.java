/*
 * Holds the agent's shared static values: protocol header names, packet and text delimiters,
 * numeric type codes with description tables indexed by those codes, shared date formats, and
 * names and JVM descriptors of logging and socket-delegation methods. It also holds two-part
 * JavaScript text for front-end timing. There is no behavior beyond static initialization:
 * JDK_INFO_BYTES and NOT_COLLECT_BYTES are computed when the class loads, while HOST_NAME and
 * HOST_NAME_BYTES start null. Several fields are public static but not final, so any code can
 * reassign them and every reader sees the change. The description arrays must stay in the same
 * order as their code constants.
 */
package com.dalrimex.j2ee.agent;

public class Constants {

	/**
	 * 65507 is the largest UDP payload over IPv4: 65535 total bytes minus the 20-byte IP header
	 * and the 8-byte UDP header. It is not final, so it can be changed at runtime.
	 */
	public static int UDP_MAX_PACKET = 65507;

	public final static int  COMMON_HEADER_LEN = 50;

	/**
	 * dateFormat separates milliseconds with a colon (HH:mm:ss:SSS), not a dot. dateFormat1 drops
	 * milliseconds, dateFormat2 keeps only the date, and dateFormat3 writes date and time with no
	 * separators except one underscore. Each uses the JVM's default locale and time zone.
	 */
	public static java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	public static java.text.SimpleDateFormat dateFormat1 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static java.text.SimpleDateFormat dateFormat2 = new java.text.SimpleDateFormat("yyyy-MM-dd");
	public static java.text.SimpleDateFormat dateFormat3 = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss");
	
	/**
	 * Like dateFormat3 but stops at minutes. Final fixes only the reference; the formatter
	 * object's settings can still be changed through it.
	 */
	public final static java.text.SimpleDateFormat DATE_FORMAT_YYYYMMDD_HHMM = new java.text.SimpleDateFormat("yyyyMMdd_HHmm");

	/**
	 * -1 marks an invalid key, and the other codes run from 1 to 7 with no gaps.
	 */
	public final static int KEY_INVALID = -1;
	public final static int KEY_PERMANENT = 1;
	public final static int KEY_TRIAL = 2;
	public final static int KEY_EXPIRED = 3;
	public final static int KEY_LITE = 4;
	public final static int KEY_CORE_OVER = 5;
	public final static int KEY_PROJECT = 6;
	public final static int KEY_MATE = 7;
	public static String UNIQUE_COOKIE_KEY = "quavilix_for_j2ee_uid";


	/**
	 * -1 means no Oracle version; the named versions use 1 to 3.
	 */
	public final static int ORACLE_NONE = -1; 
	
	public final static int ORACLE_9IR2 = 1;
	
	public final static int ORACLE_10GR2 = 2; 
	
	public final static int ORACLE_11GR1 = 3; 

	/**
	 * The class name is in dot form, while the method descriptors below use the JVM's slash form
	 * for class names (java/io/InputStream).
	 */
	public static String loggerClassName = "com.dalrimex.j2ee.agent.gw.TraceGW";

	/**
	 * JVM method descriptors. The input form takes an InputStream and an Object and returns an
	 * InputStream, and the output form does the same with OutputStream. A lookup by name and
	 * descriptor finds a method only if these match its parameter and return types exactly.
	 */
	public static String socketDelegatorGetInputStreamMethodSig = "(Ljava/io/InputStream;Ljava/lang/Object;)Ljava/io/InputStream;";
	public static String socketDelegatorGetOutputStreamMethodSig = "(Ljava/io/OutputStream;Ljava/lang/Object;)Ljava/io/OutputStream;";
	public static String socketDelegatorClassName = "com.dalrimex.j2ee.agent.gw.SocketDelegator";
	public static String socketDelegatorGetInputStreamMethodName ="getInputStreamDelegator";
	public static String socketDelegatorGetOutStreamMethodName ="getOutputStreamDelegator";

	public final static int COMMAND_HEADER_LEN = 24;

	/**
	 * These are plain string method names, so nothing ties them to a real method at compile time;
	 * renaming the method they refer to means editing the string too.
	 */
	public static String loggerlogMethodParamName = "traceMethodParam";

	public static String loggerlogBeginMethodName = "traceBegin";

	public static String loggerlogBeginServletMethodName = "traceBeginServlet";

	public static String loggerlogEndMethodName = "traceEnd";
	public static String loggerSetPreparedStatementBindValue = "setBindValue";

	public final static String HEADER_PROTOCOL_NAME_V25 = "J2EEAGT0_3.0C";

	public final static String HEADER_PROTOCOL_TYPE_AGENT_COMMAND = "CommandReceiver";
	public final static String HEADER_PROTOCOL_TYPE_AGENT_RESPONSE = "CommandResponse";
	public final static String HEADER_PROTOCOL_TYPE_COMMON = "J2EE_METRIC";
	public final static String HEADER_PROTOCOL_TYPE_STOP = "J2EE_STOP";
	public final static String HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE = "J2EE_ACTIVE";
	public final static String HEADER_PROTOCOL_TYPE_TRACE = "J2EE_TRACE";
	public final static String HEADER_PROTOCOL_TYPE_FEM_TRACE = "J2EE_FMETRACE";
	public final static String HEADER_PROTOCOL_TYPE_LEAK = "J2EE_LEAK";

	/**
	 * The six bytes spell $^||^$. Because this contains "||" (DELIMITER_RECORD), a scan for the
	 * record delimiter also matches inside a packet delimiter.
	 */
	public final static byte[] PACKET_DELIMETER = new byte[]{(byte)'$', (byte)'^', (byte)'|', (byte)'|', (byte)'^', (byte)'$'};

	/**
	 * Read once at class load from the java.version property and encoded with the platform default
	 * charset.
	 */
	public final static byte[] JDK_INFO_BYTES = System.getProperty("java.version").getBytes();
	
	/**
	 * Both start null, so code that reads them before they are assigned has to handle null.
	 */
	public static String HOST_NAME = null;
	
	public static byte[]  HOST_NAME_BYTES= null;

	/**
	 * Each delimiter is two characters. Since ^ and | are regex metacharacters, String.split needs
	 * them escaped; for example, split("\\^\\^") splits on fields.
	 */
	public final static String DELIMITER_FIELD = "^^";

	public final static String DELIMITER_RECORD = "||";

	/**
	 * Each value matches the second digit of the 1.x version, so JDK15 is 5 for 1.5.
	 */
	public final static int JDK13 = 3;
	public final static int JDK14 = 4;
	public final static int JDK15 = 5;

	/**
	 * 99 marks an unknown server, which leaves the range 6 to 98 unused.
	 */
	public final static int WAS_GUBUN_WEBLOGIC = 1;
	public final static int WAS_GUBUN_JEUS = 2;
	public final static int WAS_GUBUN_TOMCAT = 3;
	public final static int WAS_GUBUN_JBOSS = 4;
	public final static int WAS_GUBUN_OAS = 5;
	public final static int WAS_GUBUN_UNKNOWN = 99;

	public final static int REJECT_TYPE_NONE = 0;
	public final static int REJECT_TYPE_SLC = 1;
	public final static int REJECT_TYPE_SERVICE = 2;

	/**
	 * Codes 0 to 43 are contiguous and index TYPE_DESC directly. For example, TYPE_JPSQL is 13 and
	 * TYPE_DESC[13] is "JPSQL".
	 */
	public final static transient int TYPE_INFO = 0; 	
	public final static transient int TYPE_SERVLET = 1; 	
	public final static transient int TYPE_JSP = 2; 	
	public final static transient int TYPE_NONE_J2EE = 3;
	public final static transient int TYPE_JCONN = 4; 	
	public final static transient int TYPE_JPCONN = 5; 	
	public final static transient int TYPE_JCCLOSE = 6; 	
	public final static transient int TYPE_JPCLOSE = 7; 
	public final static transient int TYPE_JSTMT = 8; 	
	public final static transient int TYPE_JPSTMT = 9; 
	public final static transient int TYPE_JCSTMT = 10; 
	public final static transient int TYPE_JSCLOSE = 11; 
	public final static transient int TYPE_JSSQL = 12; 	
	public final static transient int TYPE_JPSQL = 13; 	
	public final static transient int TYPE_JCSQL = 14; 	
	public final static transient int TYPE_JRMOVE = 15; 
	public final static transient int TYPE_JRFETCH = 16; 	
	public final static transient int TYPE_JCCMT = 17; 
	public final static transient int TYPE_JCRBK = 18; 
	public final static transient int TYPE_JRCLOSE = 19; 
	public final static transient int TYPE_JTXN = 20; 
	public final static transient int TYPE_JTXNBGN = 21; 
	public final static transient int TYPE_JTXNCMT = 22; 
	public final static transient int TYPE_JTXNRBK = 23; 
	public final static transient int TYPE_SEJBCLNT = 24; 
	public final static transient int TYPE_EEJBCLNT = 25; 	
	public final static transient int TYPE_MEJBCLNT = 26; 
	public final static transient int TYPE_SEJBSVR = 27; 
	public final static transient int TYPE_EEJBSVR = 28; 
	public final static transient int TYPE_MEJBSVR = 29;
	public final static transient int TYPE_FOPEN = 30; 	
	public final static transient int TYPE_FCLOSE = 31; 	
	public final static transient int TYPE_SOPEN = 32; 	
	public final static transient int TYPE_SCLOSE = 33; 	 
	public final static transient int TYPE_FIO = 34; 
	public final static transient int TYPE_SIO = 35; 
	public final static transient int TYPE_NIO = 36; 
	public final static transient int TYPE_TUXEDO = 37; 
	public final static transient int TYPE_CICS = 38; 
	public final static transient int TYPE_TMAX = 39; 
	public final static transient int TYPE_SAP = 40; 
	public final static transient int TYPE_APC = 41; 
	public final static transient int TYPE_APC2 = 42; 
	public final static transient int TYPE_OTHER = 43; 
	/**
	 * 101 and 102 lie beyond TYPE_DESC's last index, 43, so TYPE_DESC[TYPE_JAUTOC] would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public final static transient int TYPE_JAUTOC = 101; 
	public final static transient int TYPE_SET_OPERATION = 102; 
	
	public final static transient int PROFILE_GUBUN_PACKAGE = 1;
	public final static transient int PROFILE_GUBUN_CLASS = 2;
	public final static transient int PROFILE_GUBUN_METHOD = 3;
	public final static transient int PROFILE_GUBUN_CLASS_FILTER_PATTERN = 4;

	public final static transient int SERVICE_REJECT_TYPE_NONE = 0;
	public final static transient int SERVICE_REJECT_TYPE_USER_AGENT_PATTERN = 1;
	public final static transient int SERVICE_REJECT_TYPE_USER_AGENT_NULL = 2;
	public final static transient int SERVICE_REJECT_TYPE_USER_AGENT_BLACKLIST = 3;
	public final static transient int SERVICE_REJECT_TYPE_APSESSION_ONLY = 4;
	public final static transient int SERVICE_REJECT_TYPE_PROXY_CONNECTION = 5;

	public final static transient int SLC_REJECT_TYPE_NONE = 0;
	public final static transient int SLC_REJECT_TYPE_ACTIVE = 1;
	public final static transient int SLC_REJECT_TYPE_URI = 2;

	/**
	 * Indexed by the SERVICE_REJECT_TYPE_* codes 0 to 5. For example,
	 * SERVICE_REJECT_TYPE_PROXY_CONNECTION (5) maps to "Proxy Connection", so any new code needs
	 * an entry at the matching position.
	 */
	public final static transient String[] SERVICE_REJECT_TYPE_DESC = new String[]{
			"NONE"
			,"User-Agent Pattern"
			,"User-Agent Null"
			,"User-Agent Blacklist"
			,"Ap Session Only"
			,"Proxy Connection"
	};

	/**
	 * There are 44 entries, one for each code from 0 to 43. Entry 3 reads "NJ2EE" rather than
	 * following the constant name TYPE_NONE_J2EE.
	 */
	public final static transient String[] TYPE_DESC = new String[]{
			"INFO" 			//0
			,"SERVLET" 		//1
			,"JSP" 			//2
			,"NJ2EE" 		//3
			,"JCONN" 		//4
			,"JPCONN" 		//5
			,"JCCLOSE" 		//6
			,"JPCLOSE" 		//7
			,"JSTMT" 		//8
			,"JPSTMT" 		//9
			,"JCSTMT" 		//10
			,"JSCLOSE" 		//11
			,"JSSQL" 		//12
			,"JPSQL" 		//13
			,"JCSQL" 		//14
			,"JRMOVE" 		//15
			,"JRFETCH" 		//16
			,"JCCMT" 		//17
			,"JCRBK" 		//18
			,"JRCLOSE" 		//19
			,"JTXN" 		//20
			,"JTXNBGN" 		//21
			,"JTXNCMT" 		//22
			,"JTXNRBK" 		//23
			,"SEJBCLNT" 	//24
			,"EEJBCLNT" 	//25
			,"MEJBCLNT" 	//26
			,"SEJBSVR" 		//27
			,"EEJBSVR" 		//28
			,"MEJBSVR" 		//29
			,"FOPEN" 		//30
			,"FCLOSE" 		//31
			,"SOPEN" 		//32
			,"SCLOSE" 		//33
			,"FIO" 			//34
			,"SIO" 			//35
			,"NIO" 			//36
			,"TUXEDO" 		//37
			,"CICS" 		//38
			,"TMAX" 		//39
			,"SAP" 			//40
			,"APC" 			//41
			,"APC2" 		//42
			,"OTHER" 		//43
	};
	/**
	 * 100 does not collide with any TYPE_* value, since those are 0 to 43, 101 and 102.
	 */
	public final static int LIVE_OBJECT_JDBC_CONN_TYPE = 100;

	public final static String UNKNOWN = "Unknown";
	public final static String NOT_COLLECT = "NotCollect";
	/**
	 * Encoded once at class load with the platform default charset. The array is shared, and final
	 * fixes only the reference, so any holder can change its contents.
	 */
	public final static byte[] NOT_COLLECT_BYTES = NOT_COLLECT.getBytes();
	
	
	/**
	 * Byte width of a Java int.
	 */
	public final static int INTERGER_SIZE = 4; 

	public final static int FEM_CONFIG_TYPE_ALL = 1;
	public final static int FEM_CONFIG_TYPE_PREFIX = 2;
	public final static int FEM_CONFIG_TYPE_POSTFIX = 3;

	public final static String QUAVILIX_FEM_SCRIPT_NAME = "QUAVILIX_FEM_SCRIPT";
	/**
	 * Matches the request header that the injected script sets ('QUAVILIX_FEM_DATA'), so server
	 * code that reads the header through this constant stays in step with the script text.
	 */
	public final static String QUAVILIX_FEM_DATA_NAME = "QUAVILIX_FEM_DATA";

	/**
	 * The page script is built as PRE + femId + POST (or POST_JEUS). PRE ends inside an open
	 * JavaScript string literal, and POST begins by closing it with a quote and a semicolon. The
	 * femId text is placed raw between the double quotes, so a quote or backslash in it would
	 * break the script.
	 */
	public final static String QUAVILIX_FEM_SCRIPT_PRE="<script type=\"text/javascript\">\n var quavilix_fem_result_page = \"quavilix_fem_result.jsp\";\n"+
	"var e_fem_module={\n"+
	"    urlPrefix:\"\",\n"+
	"    parameter:\"\",\n"+
	"    e_fem_complete : function(){\n"+
	"      window.setTimeout(function () {\n"+
	"        try{\n"+
	"          var femId = \"";

	/**
	 * setTimeout(...,0) runs after the load handlers finish, so timing.loadEventEnd is already set
	 * rather than 0. The header carries nine comma-separated fields: femId, domTime, renderTime,
	 * dnsLookup, reqTime, respTime, pageLoadTime, networkDelayTime, totalPageLoadTime. The result
	 * URL replaces the last path segment: /app/shop/list.do sends to
	 * /app/shop/quavilix_fem_result.jsp.
	 */
	public final static String QUAVILIX_FEM_SCRIPT_POST="\";\n"+
	"          e_fem_module.url = window.location.pathname;\n"+
	"          var timing = window.performance.timing;\n"+
	"          docStartTime = timing.navigationStart;\n"+
	"          var dnsLookup = timing.domainLookupEnd - timing.domainLookupStart;\n"+
	"          var reqTime = timing.responseStart - timing.connectStart;\n"+
	"          var respTime = timing.responseEnd - timing.responseStart;\n"+
	"          var domCompleteTime = timing.domComplete;\n"+
	"          var domTime = timing.domContentLoadedEventEnd - timing.domLoading;\n"+
	"          var renderTime = domCompleteTime - timing.domContentLoadedEventEnd;\n"+
	"          var pageLoadTime = timing.loadEventEnd - timing.responseEnd;\n"+
	"          var networkDelayTime = timing.responseEnd - timing.fetchStart;\n"+
	"          var totalPageLoadTime = timing.loadEventEnd - timing.navigationStart;\n"+
	"          e_fem_module.parameter =  femId + ','\n"+
	"                      + domTime + ',' + renderTime + ',' + dnsLookup\n"+
	"                      + ',' + reqTime + ',' + respTime +',' + pageLoadTime\n"+
	"                      + ',' + networkDelayTime +',' + totalPageLoadTime;\n"+
	"         //console.log(e_fem_module.parameter);\n"+
	"          e_fem_module.e_sendMeasureData();\n"+	
	"\n"+
	"        }catch(e){\n"+
	"        //  console.log(\"Cannot extract data{quavilix_front end module} : \" + e);\n"+
	"        }\n"+
	"      },0);\n"+
	"    },\n"+
	"    e_sendMeasureData :function(){\n"+	
	"      try {\n"+
	"           var idx=e_fem_module.url.lastIndexOf(\"/\");\n"+
	"           var uriPrefix=e_fem_module.url.substr(0,idx+1);\n"+
	"           var url = uriPrefix+quavilix_fem_result_page;\n"+
	"\n"+
	"        var axObj = new XMLHttpRequest();\n"+
	"        axObj.open('GET', url, true);\n"+
	"        axObj.setRequestHeader('QUAVILIX_FEM_DATA', e_fem_module.parameter );\n"+
	"        axObj.send();\n"+	
	"      } catch (e) {\n"+
	"        throw e;\n"+
	"          // console.log(\"Cannot extract data{quavilix front end module} : \" + e);\n"+
	"      }\n"+
	"    }\n"+
	"};\n"+
	"\n"+
	"if (window.addEventListener)\n"+
	"  window.addEventListener('load', e_fem_module.e_fem_complete, false);\n"+
	"else if (window.attachEvent)\n"+
	"  window.attachEvent('onload', e_fem_module.e_fem_complete);\n"+
	"</script>";
	
	/**
	 * Same as QUAVILIX_FEM_SCRIPT_POST, except the GET goes to the page's own path. So
	 * /app/shop/list.do receives its own measurements.
	 */
	public final static String QUAVILIX_FEM_SCRIPT_POST_JEUS="\";\n"+
	"          e_fem_module.url = window.location.pathname;\n"+
	"          var timing = window.performance.timing;\n"+
	"          docStartTime = timing.navigationStart;\n"+
	"          var dnsLookup = timing.domainLookupEnd - timing.domainLookupStart;\n"+
	"          var reqTime = timing.responseStart - timing.connectStart;\n"+
	"          var respTime = timing.responseEnd - timing.responseStart;\n"+
	"          var domCompleteTime = timing.domComplete;\n"+
	"          var domTime = timing.domContentLoadedEventEnd - timing.domLoading;\n"+
	"          var renderTime = domCompleteTime - timing.domContentLoadedEventEnd;\n"+
	"          var pageLoadTime = timing.loadEventEnd - timing.responseEnd;\n"+
	"          var networkDelayTime = timing.responseEnd - timing.fetchStart;\n"+
	"          var totalPageLoadTime = timing.loadEventEnd - timing.navigationStart;\n"+
	"          e_fem_module.parameter =  femId + ','\n"+
	"                      + domTime + ',' + renderTime + ',' + dnsLookup\n"+
	"                      + ',' + reqTime + ',' + respTime +',' + pageLoadTime\n"+
	"                      + ',' + networkDelayTime +',' + totalPageLoadTime;\n"+
	"         //console.log(e_fem_module.parameter);\n"+
	"          e_fem_module.e_sendMeasureData();\n"+	
	"\n"+
	"        }catch(e){\n"+
	"        //  console.log(\"Cannot extract data{quavilix_front end module} : \" + e);\n"+
	"        }\n"+
	"      },0);\n"+
	"    },\n"+
	"    e_sendMeasureData :function(){\n"+	
	"      try {\n"+
	"           var url = e_fem_module.url;\n"+
	"\n"+
	"        var axObj = new XMLHttpRequest();\n"+
	"        axObj.open('GET', url, true);\n"+
	"        axObj.setRequestHeader('QUAVILIX_FEM_DATA', e_fem_module.parameter );\n"+
	"        axObj.send();\n"+	
	"      } catch (e) {\n"+
	"        throw e;\n"+
	"          // console.log(\"Cannot extract data{quavilix front end module} : \" + e);\n"+
	"      }\n"+
	"    }\n"+
	"};\n"+
	"\n"+
	"if (window.addEventListener)\n"+
	"  window.addEventListener('load', e_fem_module.e_fem_complete, false);\n"+
	"else if (window.attachEvent)\n"+
	"  window.attachEvent('onload', e_fem_module.e_fem_complete);\n"+
	"</script>";
	
	public final static long HEADER_PROTOCOL_J2EE_TRANSACTION_PERF_V1 = 1;

}

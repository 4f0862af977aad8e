/*
 * Gathers the agent's shared constants. Wire-header widths and protocol-type names are each paired
 * with a byte array that getBytes() builds when the class loads. It also holds date formats and
 * integer code tables for key states, ORACLE_ levels, JDK levels, server kinds, reject reasons,
 * trace event types and profile scopes. Two description arrays are indexed by those codes. The
 * rest are JavaScript fragments for front-end page timing and the class names, method names and
 * JVM descriptors of tracing hooks. Several fields are non-final statics, so any code may reassign
 * them at run time, and HOST_NAME starts null.
 */
package com.dalrimex.j2ee.agent;

import java.text.SimpleDateFormat;

public class Constants
{
	/**
	 * Non-final, so it can be changed at run time. 65507 is 65535 minus the 8-byte UDP header and
	 * the 20-byte IPv4 header, the largest payload a single IPv4 UDP datagram can carry.
	 */
	public static int   UDP_MAX_PACKET              =  65507;

	public static final int COMMON_HEADER_LEN   = 50;
	
	public static final String HEADER_PROTOCOL_NAME_V25       = "Dalrimex_3.5";
	
	/**
	 * Prints milliseconds as three digits after a colon rather than a dot, 23 characters for a
	 * four-digit year. This field and the next three are non-final, so code can swap the shared
	 * instance at run time.
	 */
	public static SimpleDateFormat dateFormat   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	/**
	 * Second precision; its output is 19 characters for a four-digit year.
	 */
	public static SimpleDateFormat dateFormat1  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Date only, 10 characters, with no time fields.
	 */
	public static SimpleDateFormat dateFormat2  = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Uses the 24-hour HH field (00-23), as DATE_FORMAT_YYYYMMDD_HHMM does.
	 */
	public static SimpleDateFormat dateFormat3  = new SimpleDateFormat("yyyyMMdd_HHmmss");
	/**
	 * Minute-precision stamp with the underscore as its only separator, 13 characters for a
	 * four-digit year; final, unlike the dateFormat fields.
	 */
	public static final SimpleDateFormat DATE_FORMAT_YYYYMMDD_HHMM = new SimpleDateFormat("yyyyMMdd_HHmm");
	
	/**
	 * License-key state codes: -1 marks an invalid key and the other states run from 1 to 7 with
	 * no gaps, so no state uses 0.
	 */
	public static final int KEY_INVALID    = -1;
	public static final int KEY_PERMANENT  = 1;
	public static final int KEY_TRIAL      = 2;
	public static final int KEY_EXPIRED    = 3;
	public static final int KEY_LITE       = 4;
	public static final int KEY_CORE_OVER  = 5;
	public static final int KEY_PROJECT    = 6;
	public static final int KEY_MATE       = 7;

	/**
	 * ORACLE_NONE (-1) means no release; the codes 1 to 3 rise with the release named in each
	 * constant, so a plain < or > comparison orders them.
	 */
	public static final int ORACLE_NONE   = -1;
	public static final int ORACLE_9IR2   = 1;
	public static final int ORACLE_10GR2  = 2;
	public static final int ORACLE_11GR1  = 3;
	
	public static final int COMMAND_HEADER_LEN = 24;
	
	/**
	 * Built once at class load with getBytes(), which uses the platform default charset; the
	 * name's 12 ASCII characters give a 12-byte array, shorter than the 20-byte length below.
	 */
	public static final byte[] HEADER_PROTOCOL_NAME_VERSION_BYTES	= HEADER_PROTOCOL_NAME_V25.getBytes();
	/**	프로토콜 이름에 사용될 길이*/
	public static final int    HEADER_PROTOCOL_NAME_VERSION_LENGTH	= 20;  	
	/**
	 * Fifteen ASCII characters, so its byte form uses 15 of the 20 bytes set by
	 * HEADER_PROTOCOL_TYPE_AGENT_COMMAND_LENGTH.
	 */
	public static final String HEADER_PROTOCOL_TYPE_AGENT_COMMAND  = "CommandReceiver";
	public static final byte[] HEADER_PROTOCOL_TYPE_AGENT_COMMAND_BYTES 	= HEADER_PROTOCOL_TYPE_AGENT_COMMAND.getBytes();
	public static final int    HEADER_PROTOCOL_TYPE_AGENT_COMMAND_LENGTH	= 20;
	
	/**
	 * final fixes only the reference of each byte array in this group, not its contents; a write
	 * into one of these arrays changes it for every reader of the constant.
	 */
	public static final String HEADER_PROTOCOL_TYPE_COMMON    = "Common";
	public static final byte[] HEADER_PROTOCOL_TYPE_COMMON_BYTES = HEADER_PROTOCOL_TYPE_COMMON.getBytes();
	
	public static final String HEADER_PROTOCOL_TYPE_COMMON285  = "Common285";
	public static final byte[] HEADER_PROTOCOL_TYPE_COMMON285_BYTES = HEADER_PROTOCOL_TYPE_COMMON285.getBytes();
	
	public static final String HEADER_PROTOCOL_TYPE_STOP   = "Stop";
	public static final byte[] HEADER_PROTOCOL_TYPE_STOP_BYTES = HEADER_PROTOCOL_TYPE_STOP.getBytes();
	
	/**
	 * Covers the type names both above and below it; every one is plain ASCII of at most 15
	 * characters, so each byte form fits in these 20 bytes.
	 */
	public static final int    HEADER_PROTOCOL_TYPE_LENGTH = 20; 	
	
	/**
	 * The three ActiveService names differ only in their suffix; the two suffixed ones, at 15
	 * bytes, are the longest type names here.
	 */
	public static final String HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE = "ActiveService";
	public static final byte[] HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE_BYTES = HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE.getBytes();
	
	public static final String HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE36 = "ActiveService36";
	public static final byte[] HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE36_BYTES = HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE36.getBytes();
	
	public static final String HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE37 = "ActiveService37";
	public static final byte[] HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE37_BYTES = HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE37.getBytes();

	public static final String HEADER_PROTOCOL_TYPE_TRACE = "Trace";
	public static final byte[] HEADER_PROTOCOL_TYPE_TRACE_BYTES = HEADER_PROTOCOL_TYPE_TRACE.getBytes();
	
	public static final String HEADER_PROTOCOL_TYPE_TRACE36 = "Trace36";
	public static final byte[] HEADER_PROTOCOL_TYPE_TRACE36_BYTES = HEADER_PROTOCOL_TYPE_TRACE36.getBytes();
	
	public static final String HEADER_PROTOCOL_TYPE_TRACE285 = "Trace285";
	public static final byte[] HEADER_PROTOCOL_TYPE_TRACE285_BYTES = HEADER_PROTOCOL_TYPE_TRACE285.getBytes();
	
	public static final String HEADER_PROTOCOL_TYPE_TRACE287 = "Trace287";
	public static final byte[] HEADER_PROTOCOL_TYPE_TRACE287_BYTES = HEADER_PROTOCOL_TYPE_TRACE287.getBytes();
	
	public static final String HEADER_PROTOCOL_TYPE_FEM_TRACE = "FemTrace";
	public static final byte[] HEADER_PROTOCOL_TYPE_FEM_TRACE_BYTES = HEADER_PROTOCOL_TYPE_FEM_TRACE.getBytes();
	
	public static final String HEADER_PROTOCOL_TYPE_LEAK = "Leak";
	public static final byte[] HEADER_PROTOCOL_TYPE_LEAK_BYTES = HEADER_PROTOCOL_TYPE_LEAK.getBytes();
	
	public static final String HEADER_PROTOCOL_TYPE_TRACE37 = "Trace37";
	
	/**
	 * Read once from the java.version system property when the class loads; a later change to that
	 * property does not alter these bytes.
	 */
	public static final byte[] JDK_INFO_BYTES = System.getProperty("java.version").getBytes();
	/**
	 * Both start null, so code reading them must handle null until something assigns a value.
	 */
	public static String HOST_NAME			= null;
	public static byte[] HOST_NAME_BYTES	= null;
	
	/**
	 * Two-character delimiters. With String.split both need Pattern.quote or escaping, since ^ and
	 * | are regex metacharacters; unescaped, split("||") matches the empty string and splits
	 * between every character.
	 */
	public static final String DELIMITER_FIELD   = "^^";
	public static final String DELIMITER_RECORD  = "||";

	/**
	 * Each JDK code equals the minor digit of the 1.x release in its name, so JDK15 > JDK13
	 * follows release order.
	 */
	public static final int    JDK13 = 3;
	public static final int    JDK14 = 4;
	public static final int    JDK15 = 5;
	/**
	 * Server-kind codes run from 1 to 5, with 99 for an unknown server; the values 6 to 98 are
	 * unused.
	 */
	public static final int    WAS_GUBUN_WEBLOGIC = 1;
	public static final int    WAS_GUBUN_JEUS     = 2;
	public static final int    WAS_GUBUN_TOMCAT   = 3;
	public static final int    WAS_GUBUN_JBOSS   = 4;
	public static final int    WAS_GUBUN_OAS      = 5;
	public static final int    WAS_GUBUN_UNKNOWN  = 99;
	
	// reject-type
	public static final int REJECT_TYPE_NONE        = 0;
	/**
	 * The value 0 matches SERVICE_REJECT_TYPE_NONE and SLC_REJECT_TYPE_NONE, so 0 means no
	 * rejection in all three reject tables.
	 */
	public static final int REJECT_TYPE_SLC         = 1;
	public static final int REJECT_TYPE_SERVICE     = 2;
	
	/**
	 * Trace event codes 0 to 43 are contiguous and serve as indexes into TYPE_DESC, so TYPE_JPSQL
	 * (13) reads TYPE_DESC[13], "JPSQL"; a new code in this range needs a matching entry at the
	 * same array position.
	 */
	public final static transient int TYPE_INFO  = 0;
	public final static transient int TYPE_SERVLET  = 1;
	public final static transient int TYPE_JSP    = 2;
	public final static transient int TYPE_NONE_J2EE= 3;
	public final static transient int TYPE_JCONN    = 4;
	public final static transient int TYPE_JPCONN   = 5;
	public final static transient int TYPE_JCCLOSE  = 6;
	public final static transient int TYPE_JPCLOSE  = 7;
	public final static transient int TYPE_JSTMT    = 8;
	public final static transient int TYPE_JPSTMT   = 9;
	public final static transient int TYPE_JCSTMT   = 10;
	public final static transient int TYPE_JSCLOSE  = 11;
	public final static transient int TYPE_JSSQL    = 12;
	public final static transient int TYPE_JPSQL    = 13;
	public final static transient int TYPE_JCSQL    = 14;
	public final static transient int TYPE_JRMOVE   = 15;
	public final static transient int TYPE_JRFETCH  = 16;
	public final static transient int TYPE_JCCMT    = 17;
	public final static transient int TYPE_JCRBK    = 18;
	public final static transient int TYPE_JRCLOSE  = 19;
	public final static transient int TYPE_JTXN     = 20;
	public final static transient int TYPE_JTXNBGN  = 21;
	public final static transient int TYPE_JTXNCMT  = 22;
	public final static transient int TYPE_JTXNRBK  = 23;
	public final static transient int TYPE_SEJBCLNT = 24;
	public final static transient int TYPE_EEJBCLNT = 25;
	public final static transient int TYPE_MEJBCLNT = 26;
	public final static transient int TYPE_SEJBSVR = 27;
	public final static transient int TYPE_EEJBSVR = 28;
	public final static transient int TYPE_MEJBSVR = 29;
	public final static transient int TYPE_FOPEN    = 30;
	public final static transient int TYPE_FCLOSE   = 31;
	public final static transient int TYPE_SOPEN    = 32;
	public final static transient int TYPE_SCLOSE   = 33;
	public final static transient int TYPE_FIO      = 34;
	public final static transient int TYPE_SIO      = 35;
	public final static transient int TYPE_NIO      = 36;
	public final static transient int TYPE_TUXEDO   = 37;
	public final static transient int TYPE_CICS     = 38;
	public final static transient int TYPE_TMAX     = 39;
	public final static transient int TYPE_SAP      = 40;
	public final static transient int TYPE_APC      = 41;
	public final static transient int TYPE_APC2     = 42;
	public final static transient int TYPE_OTHER    = 43;
	/**
	 * 101 and 102 lie past TYPE_DESC's 44 entries, so using either one as an index there throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final static transient int TYPE_JAUTOC    = 101;
	public final static transient int TYPE_SET_OPERATION = 102;
	
	/**
	 * Profile scope codes 1 to 4: package, class and method, then a class-filter pattern.
	 */
	public final static transient int PROFILE_GUBUN_PACKAGE = 1;
	public final static transient int PROFILE_GUBUN_CLASS = 2;
	public final static transient int PROFILE_GUBUN_METHOD = 3;
	public final static transient int PROFILE_GUBUN_CLASS_FILTER_PATTERN = 4;

	/**
	 * Service reject reasons 0 to 5; each value is an index into SERVICE_REJECT_TYPE_DESC.
	 */
	public final static transient int SERVICE_REJECT_TYPE_NONE=0;
	public final static transient int SERVICE_REJECT_TYPE_USER_AGENT_PATTERN=1;
	public final static transient int SERVICE_REJECT_TYPE_USER_AGENT_NULL=2;
	public final static transient int SERVICE_REJECT_TYPE_USER_AGENT_BLACKLIST=3;
	public final static transient int SERVICE_REJECT_TYPE_APSESSION_ONLY=4;
	public final static transient int SERVICE_REJECT_TYPE_PROXY_CONNECTION=5;
	public final static transient int SLC_REJECT_TYPE_NONE=0;
	public final static transient int SLC_REJECT_TYPE_ACTIVE=1;
	public final static transient int SLC_REJECT_TYPE_URI=2;
	
	/**
	 * Six labels in code order, so SERVICE_REJECT_TYPE_APSESSION_ONLY (4) maps to "Ap Session
	 * Only"; a code outside 0 to 5 throws ArrayIndexOutOfBoundsException when used as an index.
	 */
	public final static transient String[] SERVICE_REJECT_TYPE_DESC =
	{
		"NONE",						//SERVICE_REJECT_TYPE_NONE=0;
		"User-Agent Pattern",		//SERVICE_REJECT_TYPE_USER_AGENT_PATTERN=1;
		"User-Agent Null",			//SERVICE_REJECT_TYPE_USER_AGENT_NULL=2;
		"User-Agent Blacklist",		//SERVICE_REJECT_TYPE_USER_AGENT_BLACKLIST=3;
		"Ap Session Only",			//SERVICE_REJECT_TYPE_APSESSION_ONLY=4
		"Proxy Connection",			//SERVICE_REJECT_TYPE_PROXY_CONNECTION=5
	};
	
	/**
	 * Holds 44 labels for codes 0 to 43 in code order. A label can differ from its constant name:
	 * TYPE_NONE_J2EE (3) reads "NJ2EE". The blank line after MEJBSVR (29) does not shift the
	 * indexes, so FOPEN stays at 30.
	 */
	public final static transient String[] TYPE_DESC =
	{
		"INFO",
		"SERVLET",
		"JSP",
		"NJ2EE",
		"JCONN",
		"JPCONN",
		"JCCLOSE",
		"JPCLOSE",
		"JSTMT",
		"JPSTMT",
		"JCSTMT",
		"JSCLOSE",
		"JSSQL",
		"JPSQL",
		"JCSQL",
		"JRMOVE",
		"JRFETCH",
		"JCCMT",
		"JCRBK",
		"JRCLOSE",
		"JTXN",
		"JTXNBGN",
		"JTXNCMT",
		"JTXNRBK",
		"SEJBCLNT",
		"EEJBCLNT",
		"MEJBCLNT",
		"SEJBSVR",
		"EEJBSVR",
		"MEJBSVR",

		"FOPEN",
		"FCLOSE",
		"SOPEN",
		"SCLOSE",
		"FIO",
		"SIO",
		"NIO",
		"TUXEDO",
		"CICS",
		"TMAX",
		"SAP",
		"APC",
		"APC2",
		"OTHER",
	};
	
	/**
	 * 100 lies outside every TYPE_ value (0 to 43, 101, 102), so it never equals a trace event
	 * code.
	 */
	public static final int LIVE_OBJECT_JDBC_CONN_TYPE = 100;
	
	/**
	 * Placeholder texts; only NOT_COLLECT also has a byte form.
	 */
	public final static String UNKNOWN             = "Unknown";
	public final static String NOT_COLLECT         = "NotCollect";
	public final static byte[] NOT_COLLECT_BYTES   = NOT_COLLECT.getBytes();
	
	/**
	 * Byte width of a Java int, which is 32 bits.
	 */
	public final static int INTERGER_SIZE = 4;
		
	// For Front End Monitoring
	public static final int FEM_CONFIG_TYPE_ALL = 1;
	/**
	 * Together with FEM_CONFIG_TYPE_ALL, these give front-end monitoring modes 1 to 3: all, prefix
	 * and postfix.
	 */
	public static final int FEM_CONFIG_TYPE_PREFIX = 2;
	public static final int FEM_CONFIG_TYPE_POSTFIX = 3;
	public static final String QUAVILIX_FEM_SCRIPT_NAME = "QUAVILIX_FEM_SCRIPT";
	/**
	 * Equals the request header name that both script tails set. Its value is the id, then
	 * domTime, renderTime, dnsLookup, reqTime, respTime, pageLoadTime, networkDelayTime and
	 * totalPageLoadTime, each a millisecond difference. For example, responseStart 120 and
	 * responseEnd 180 give respTime 60.
	 */
	public static final String QUAVILIX_FEM_DATA_NAME = "QUAVILIX_FEM_DATA";
	/**
	 * Opening half of the injected script: it starts a script element, names the result page and
	 * e_fem_module, and stops inside the femId string literal. A full script is this text, then
	 * the id, then one of the two tails, whose first characters close that literal. The id goes in
	 * unescaped, so it must not hold a double quote, backslash or line break. The tails measure
	 * inside a zero-delay timeout after the load event, so loadEventEnd, zero while load handlers
	 * run, has its value. Any error, including one rethrown by e_sendMeasureData, is caught there
	 * and dropped.
	 */
	public static final String QUAVILIX_FEM_SCRIPT_PRE =	
					"<script type=\"text/javascript\">\n"+
					" var quavilix_fem_result_page = \"quavilix_fem_result.jsp\";\n"+
					"var e_fem_module={\n"+
					"    urlPrefix:\"\",\n"+
					"    parameter:\"\",\n"+
					"    e_fem_complete : function(){\n"+
					"      window.setTimeout(function () {\n"+
					"        try{\n"+
                    "          var femId = \"";
	
	/**
	 * Builds a comma-separated list of the id and eight timing values. It sends them in the
	 * QUAVILIX_FEM_DATA header on a GET to the result page in the current page's directory. For
	 * example, pathname /app/shop/list.jsp sends to /app/shop/ followed by that page name.
	 */
	public static final String QUAVILIX_FEM_SCRIPT_POST= 
            "\";\n"+
                    "          e_fem_module.url = window.location.pathname;\n"+
                    "          var timing = window.performance.timing;\n"+    
                    "          docStartTime = timing.navigationStart;\n" +
                    "          var dnsLookup = timing.domainLookupEnd - timing.domainLookupStart;\n" +
                    "          var reqTime = timing.responseStart - timing.connectStart;\n" +
                    "          var respTime = timing.responseEnd - timing.responseStart;\n" +
                    "          var domCompleteTime = timing.domComplete;\n"+
                    "          var domTime = timing.domContentLoadedEventEnd - timing.domLoading;\n" +
                    "          var renderTime = domCompleteTime - timing.domContentLoadedEventEnd;\n" +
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
                    "    e_sendMeasureData :function(){\n" +
                    "      try {\n" +
                    "           var idx=e_fem_module.url.lastIndexOf(\"/\");\n"+
            "           var uriPrefix=e_fem_module.url.substr(0,idx+1);\n"+
            "           var url = uriPrefix+quavilix_fem_result_page;\n"+
            "\n" +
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
                    "if (window.addEventListener)\n" +
                    "  window.addEventListener('load', e_fem_module.e_fem_complete, false);\n"+
                    "else if (window.attachEvent)\n"+
                    "  window.attachEvent('onload', e_fem_module.e_fem_complete);\n"+
                    "</script>" ;


	/**
	 * Same as QUAVILIX_FEM_SCRIPT_POST, except the GET goes to window.location.pathname itself
	 * rather than to the result page.
	 */
	public static final String QUAVILIX_FEM_SCRIPT_POST_JEUS= 
                  "\";\n"+
            "          e_fem_module.url = window.location.pathname;\n"+
            "          var timing = window.performance.timing;\n"+    
            "          docStartTime = timing.navigationStart;\n" +
            "          var dnsLookup = timing.domainLookupEnd - timing.domainLookupStart;\n" +
            "          var reqTime = timing.responseStart - timing.connectStart;\n" +
            "          var respTime = timing.responseEnd - timing.responseStart;\n" +
            "          var domCompleteTime = timing.domComplete;\n"+
            "          var domTime = timing.domContentLoadedEventEnd - timing.domLoading;\n" +
            "          var renderTime = domCompleteTime - timing.domContentLoadedEventEnd;\n" +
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
            "    e_sendMeasureData :function(){\n" +
            "      try {\n" +
            "           var url = e_fem_module.url;\n"+
            "\n" +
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
            "if (window.addEventListener)\n" +
            "  window.addEventListener('load', e_fem_module.e_fem_complete, false);\n"+
            "else if (window.attachEvent)\n"+
            "  window.attachEvent('onload', e_fem_module.e_fem_complete);\n"+
            "</script>" ;

	/**
	 * Non-final like the hook names below, so code can replace it at run time.
	 */
	public static String UNIQUE_COOKIE_KEY = "quavilix_for_j2ee_uid";

	
	/**
	 * Written with dots; a class file names the same class in internal form with slashes instead,
	 * the form the descriptors below use for their types.
	 */
	public static String loggerClassName					= "com.dalrimex.j2ee.agent.gw.TraceGW";
	/**
	 * JVM method descriptors: both take a stream and an Object; the first returns an InputStream,
	 * the second an OutputStream. If one stops matching the hook method it names, a lookup by name
	 * and descriptor finds no method.
	 */
	public static String socketDelegatorGetInputStreamMethodSig = "(Ljava/io/InputStream;Ljava/lang/Object;)Ljava/io/InputStream;";
	public static String socketDelegatorGetOutputStreamMethodSig = "(Ljava/io/OutputStream;Ljava/lang/Object;)Ljava/io/OutputStream;";
	public static String socketDelegatorClassName					= "com.dalrimex.j2ee.agent.gw.SocketDelegator";
	/**
	 * Paired with the descriptors above: getInputStreamDelegator goes with the InputStream
	 * descriptor and getOutputStreamDelegator with the OutputStream one.
	 */
	public static String socketDelegatorGetInputStreamMethodName 	= "getInputStreamDelegator";
	public static String socketDelegatorGetOutStreamMethodName      = "getOutputStreamDelegator";
	/**
	 * Method names on the tracing class named by loggerClassName; unlike the stream hooks, no
	 * descriptors are kept for these.
	 */
	public static String loggerlogMethodParamName 					= "traceMethodParam";
	public static String loggerlogBeginMethodName 					= "traceBegin";
	public static String loggerlogBeginServletMethodName = "traceBeginServlet";
	public static String loggerlogEndMethodName						= "traceEnd";
	public static String loggerSetPreparedStatementBindValue 		= "setBindValue";
	
	/**
	 * Version number of the transaction performance header format, held as a long.
	 */
	public static final long HEADER_PROTOCOL_J2EE_TRANSACTION_PERF_V1 = 1;
	
}

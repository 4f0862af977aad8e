/*
 * Holds the agent's settings as static fields that the rest of the agent reads directly, and fills
 * them from a properties file found through JVM system properties. loadConfig runs first: it
 * derives the home, log and config paths, sets the JDK and OS flags, and loads the file into
 * configProperty. It then calls loadAgentInfo, reloadServerConfig and loadAgentLogLevel in that
 * order. reloadConfig rereads the file and repeats only those three calls. Each typed getter is
 * passed the field's current value as its default, so a key missing from the file keeps the
 * earlier value, and after startup a differing value is logged as "Config Changed". The two save
 * methods rewrite the file through a backup and a temp file and then reread it, and license
 * results are kept both in licenseMap and in licCode and licLiteCode.
 */
package com.dalrimex.j2ee.agent.config;

import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.Apc2MethodConfig;
import com.dalrimex.j2ee.agent.bcel.entity.ApcClassConfig;
import com.dalrimex.j2ee.agent.bcel.entity.DaemonTxGroup;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileManager;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonMethodConfig;
import com.dalrimex.j2ee.agent.config.entity.FemUriConfig;
import com.dalrimex.j2ee.agent.core.AgentCore;
import com.dalrimex.j2ee.agent.entity.LicenseStatus;
import com.dalrimex.j2ee.agent.entity.SlcConfig;
import com.dalrimex.j2ee.agent.lic.L;
import com.dalrimex.j2ee.agent.lic.L26;
import com.dalrimex.j2ee.agent.log.Level;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.AgentModeUtil;
import com.dalrimex.j2ee.agent.util.DateUtil;
import com.dalrimex.j2ee.agent.util.LicenseMode;
import com.dalrimex.j2ee.agent.util.MacAddressUtil;
import com.dalrimex.j2ee.agent.util.ManifestReader;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static and callers use the class without creating instances. A field's
 * initializer stays in force until a load finds the matching key, because every getter receives
 * the field itself as its fallback.
 */
public class Config { 
	
	
	/**
	 * Set from the java.version system property in loadConfig and left empty until then; the JDK
	 * flags below are derived from its prefix.
	 */
	public static String jdkVer = "";
	/**
	 * setOsName always sets exactly one of isWindow and isUnix to true.
	 */
	public static boolean isWindow = false;
	public static boolean isUnix   = false;
	/**
	 * loadConfig sets at most one of these by matching the version prefixes 1.3 to 1.8. A version
	 * string that starts with none of them leaves every JDK flag false.
	 */
	public static boolean isJDK3 = false;
	public static boolean isJDK4 = false;
	public static boolean isJDK5 = false;
	public static boolean isJDK6 = false;
	public static boolean isJDK7 = false;
	public static boolean isJDK8 = false;
	
	/**
	 * These group flags are set together with the single flags. For example, "1.6.0_45" sets
	 * isJDK6, isJDK678, isJDK56 and isJDK5678, and leaves isJDK345 and isJDK78 false.
	 */
	public static boolean isJDK34 = false;   //jdk13 or jdk14
	public static boolean isJDK345 = false;  //jdk13 or jdk14 or jdk15
	public static boolean isJDK56 = false;   //jdk15 or jdk16
	public static boolean isJDK78 = false;   //jdk17 or jdk18
	public static boolean isJDK5678 = false; //jdk15~jdk18
	public static boolean isJDK678 = false;  //jdk16  or jdk17 or jdk18
	
	/**
	 * setJdkType sets exactly one of these, and only a VM type string that starts with "IBM"
	 * counts as IBM.
	 */
	public static boolean isHotSpot = false;
	public static boolean isIBM = false;

	/**
	 * Filled by loadAgentLogLevel from log.level, upper-cased, with Level.OFF passed as the
	 * fallback.
	 */
	public static Level LogLevel = Level.OFF; 
	public static boolean isConsoleOutPut = false;
	public static String jdbcDriverVersion = null;
	public static String	homeDir = null;
	/**
	 * Holds only the bare file name until loadConfig replaces it with the full path of the jdk134
	 * or jdk156 jar under the home dir. Its manifest is then read for the build time, release type
	 * and revision shown in the start banner.
	 */
	public static String	agentLibJarFileName = "quavilix_agent.jar";
	public static String	logDir = null;
	/**
	 * Built as <home>/config/<confFileName>, and left null when either system property is missing.
	 */
	public static String	configFile = null;
	public static String  confFileName = null;
	/**
	 * Reassigned on every load; the File wraps configFile and is opened for reading in loadConfig
	 * and reloadConfig.
	 */
	public static File  configFileProperty = null;
	
	/**
	 * Every property getter reads from this object, so it must be loaded before loadAgentInfo,
	 * reloadServerConfig or loadAgentLogLevel runs. reloadConfig swaps in a new Properties only
	 * after the file has been opened.
	 */
	public static Properties configProperty;
	/**
	 * The server address and TCP ports are first read while AgentCore.initializing is set. After
	 * that they change only through the comparison in reloadServerConfig, which also triggers
	 * AgentCore.reloadConfig.
	 */
	public static String	serverIP = "";
	public static int serverUdpCommPort = 7701;
	public static int serverUdpTracePort = 7702;
	public static int serverTcpCommPort = 7701;
	public static int serverTcpTracePort = 7702;
	/**
	 * Chooses the transport, because isTcpSendEnable returns this flag and isUdpSendEnable returns
	 * its negation.
	 */
	public static boolean serverTcpPortEnable = true;

	/**
	 * isValidLicense accepts only the codes 1, 2 and 6, so this default of 3 counts as not valid
	 * until a license load stores a status.
	 */
	public static int licCode   = 3;
	/**
	 * isLiteVersion reports a lite edition only when this code is 4 and the full license code is
	 * not valid.
	 */
	public static int licLiteCode   = 3;
	
	
	/**
	 * Starts as the local host address and can be overridden by agent_info.ip.
	 */
	public static String agentIp       = null;				//Agent IP
	/**
	 * Taken from agent_info.id, or derived in loadAgentInfo and written back to the config file
	 * when that key is empty.
	 */
	public static String agentId       = null;				//Agent ID
	public static String wasHostName   = null;
	public static String wasMacAddress   = null;
	
	public static String prevAgentName = "";

	
	/**
	 * loadConfig replaces this default with the config file name up to its first dot. getAgentName
	 * strips a trailing "*" form down to three characters.
	 */
	private static String agentName     = "WL01"; 	//Agent Name
	/**
	 * The text ID that StringUtil.getTextId gives for "<hostname>-<mac>", computed on each
	 * loadAgentInfo.
	 */
	private static String systemId	  = "";		  //WAS Network Info 
	
	public static String agentNamePrefix = null;
	public static int agentPort = -1;
	public static int agentPortSeq = -1;
	public static String agentPortPrefix = null;
	
	/**
	 * loadAgentInfo copies each key into its previous* field before rereading it. The license
	 * loaders compare the two and call the license code again only when the key has changed.
	 */
	private static String licenseKey = null;
	private static String liteLicenseKey = null;
	private static String previousLicenseKey = null;
	private static String previousLiteLicenseKey = null;
	
	/**
	 * Holds exactly two LicenseStatus entries under "license" and "licenseLite" once loadLicenses
	 * has run, and is empty before that. The getters below treat a missing entry as unknown.
	 */
	private static Map licenseMap = new ConcurrentHashMap();
	
	/**
	 * Default used when agent_info.file.encoding is absent or blank.
	 */
	public static String fileEncoding = "KSC5601";
	

	/**
	 * Cleared when the home or config system property is missing, when AgentModeUtil reports the
	 * JVM as unsupported, or when loadConfig fails. The agent.enable key is also read into it on
	 * every load.
	 */
	private static boolean agentEnabled = true;
	/**
	 * Written only by loadLicense, the branch used when LicenseMode is not enabled.
	 */
	private static boolean licenseValid    = true;
	

	public static boolean traceEnable = true;
	public static boolean traceJdbcDebugEnable = false;
	public static boolean traceJdbcDebugStackTraceEnable = false;
	public static boolean traceJdbcEnable = true;
	public static boolean traceJdbcDatasource = true;
	public static boolean traceJdbcDatasourceCache = true;
	public static boolean traceJdbcApplicationInfo = false;
	/**
	 * loadAgentInfo accepts only 1 or 2 here and resets any other value to 1.
	 */
	public static int traceJdbcApplicationInfoType = 1;
	public static boolean traceJdbcConnLeakEnable = false;
	public static boolean traceJdbcConnLeakAutoClose = false;
	/**
	 * Null when trace.jdbc.drivermanager.poolname.prefixes is absent or has no tokens; otherwise
	 * it holds one trimmed prefix per comma-separated token.
	 */
	public static String[] jdbcDriverManagerPoolNamePrefixes = null;
	
	
	/**
	 * The driver patch flag is combined with each wrapping flag below in the
	 * isOracleJdbc*TraceEnable methods, so turning it off disables all four Oracle checks.
	 */
	public static boolean traceJdbcOracleDriverPatchEnable = true;
	public static boolean traceJdbcOracleConnectionWrappingEnable = false;
	public static boolean traceJdbcOraclePreparedStatementWrappingEnable = false;
	public static boolean traceJdbcOracleCallableStatementWrappingEnable = false;
	public static boolean traceJdbcOracleStatementWrappingEnable = false;
	
	public static boolean traceJdbcConnectionWrappingEnable = true;
	public static boolean traceJdbcPreparedStatementWrappingEnable = true;
	public static boolean traceJdbcCallableStatementWrappingEnable = true;
	public static boolean traceJdbcStatementWrappingEnable = false;
	
	public static boolean traceJdbcResultsetWrappingEnable = true;
	public static boolean traceJdbcStatementCloseEnable = false;
	public static boolean traceJdbcResultCloseEnable = false;
	public static boolean traceCalcCpuTimeEnable = true;
	
	public static boolean traceSocketIOEnable = true;
	public static boolean traceFileIOEnable = true;
	public static boolean traceSocketIOJDBCEnable = true;
	public static boolean traceCollectUserAgent = true;
	public static boolean traceCookie = true;
	public static boolean traceContentType = true;
	
	public static boolean connLeakTrace = true;
	public static boolean stmtLeakTrace = true;
	public static boolean uncommitTxnTrace = true;
	public static int maxTraceLen = 200;
	public static int traceCollectLen = 100;
	public static int traceTruncThreslhold = 10;	
	
	
	public static boolean apcTraceEnable = true;
	
	public static boolean exceptionTrace = true;
	/**
	 * Exact exception class names that isExceptionTrace skips; null when the key is missing.
	 */
	public static List exceptionIgnore	= null;
	public static boolean nioTrace = true;
	public static boolean nioListTrace = false;

	public static boolean fioTrace = true;
	public static boolean fioListTrace = false;
	
	
	/**
	 * Null rather than an empty array when trace.ignore.url has no entries.
	 */
	public static String[] ignoreUrl = null;
	
	public static String ipHeaderKey;
	public static int requestParameterTruncateValueLen = 150;
	
	
	
	public static boolean traceMethodParameterValue = true;
	public static boolean traceMethodReturnValue = true;
	public static int traceMethodTruncateValueLen = 50;

	
	
	public static boolean serviceDump = false;
	public static boolean serviceDumpThread = false;
	public static	int serviceDumpLimit = 100;
	public static	int serviceDumpInterval = 60;
	
	public static boolean slcOn = false;
	public static int slcType = 1;
	public static String slcMessage = "System is busy, connect later";
	public static String slcRedirectUrl = "/busy.html";
	public static int slcServiceLimit = 100;
	
	
	public static boolean slcUriOn = false;
	/**
	 * Maps each URI to its SlcConfig limit. A load replaces the whole map, and sets it to null
	 * when service.slc.uri.names is missing, so readers cannot rely on the initial empty HashMap.
	 */
	public static Map slcUri = new HashMap();  //uri, SlcConfig
	
	
	public static int  _removeActiveServiceDuration = -1;
	
	/**
	 * Both lists come from getListProperty, so either one becomes null when its key is absent, and
	 * the initial ArrayList does not survive the first load.
	 */
	public static List apcPrefix = null;
	public static boolean apcWebappClasses = false;
	public static List apcFilterClassesPattens  = new  ArrayList();
	/**
	 * Class name to ApcClassConfig; null when no instrument.apc.parameter.captureN entry parsed.
	 */
	public static Map hmApc2ClassConfig = null; //classname, ApcClassConfig
	
	/**
	 * Each loadAgentInfo passes it the new properties and calls scheduleRefresh; start is called
	 * only when the webapp-classes flag flips.
	 */
	public static DynamicProfileManager dynamicProfileManager = new DynamicProfileManager(false);
	/**
	 * loadConfig turns this off on JDK 1.3 and 1.4, and on JDK 1.5 when the VM is IBM.
	 */
	public static boolean isDynamicProfilingSupport = true;
	public static boolean _dynamicProfileModeEnable = true;
	public static boolean dynamicProfileEnable = true;
 
	
	/**
	 * Class name to DaemonTxGroup. It stays null until a load finds at least one entry, and an
	 * empty later load leaves the earlier map in place.
	 */
	public static HashMap hmJavaDaemonStartTxConfig = null; //classname, DaemonTxGroup
	public static boolean isJavaDaemonStartTxConfigInterface = false;
	
	
	public static boolean accessLogEnable = false;
	public static String accessLogDir = null;
	public static boolean performanceLogEnable = false;
	public static String performanceLogDir = null;
	
	public static boolean loadingClassListEnable = false;
	public static List loadingClassIgnorePattens  = new  ArrayList();	
	public static String loadingClassListDir = null;	
	
	public static boolean loggingRequestHeaderInfoEnable = false;

	
	public static boolean instClassDumpEnable = false;
	public static String instClassDumpDir = null;

	
	public static String[] httpPostRequestKeys = null;	
	public static String[] httpGetRequestKeys = null;	
	
	/**
	 * Set to null at startup when no front-end URI pattern is configured; otherwise it holds the
	 * last pattern set that differed from its predecessor.
	 */
	public static FemUriConfig femUriConfig = null;    
	public static boolean femCallbackSameUri = false;    
	

	
	public static boolean femInjectionEnable = false;

	public static boolean isWasPredictEnable = true;
	/**
	 * Seconds; getWasPredictCheckTime converts to milliseconds.
	 */
	public static int wasPredictCheckTime = 300;  
	public static boolean wasjmxPerformanceTrace = true;
	public static boolean wasjmxMemoryTrace = true;
	public static boolean wasjmxOSTrace = true;
	public static boolean wasjmxClassLoaderTrace = true;
	public static boolean wasjmxThreadTrace = true;
	public static boolean wasBackEndServiceTrace = true;
	public static boolean wasDatabaseinformationTrace = false;	
	public static boolean sysPropertiesLogWrite = false;
	
	public static boolean isTimeBaseLockDectect = false;	
	
	/**
	 * In the shown code these two flags only choose which source the startup log names as read
	 * first.
	 */
	public static boolean readAgentHomeJVM = true;
	public static boolean readAgentConfigJVM = true;
	
	
	public static boolean islockMonitorEnable = false;
	public static boolean isLockMonitorThreadDumpEnable = false;
	public static int LockMonitorThreadDumpInterval = 120;
	/**
	 * Seconds; getLockIntervalTime converts to milliseconds, and a reload may only lower it.
	 */
	private static int lockIntervalSeconds = 60;

	public static String ejbSessionClassInterfaceName = null;
	public static List ejbSessionClassNamePatterns = null;
	public static List ejbSessionClassMethodNames = null;
	public static List ejbSessionClassMethodNameFilters = null;
	
	public static boolean wasjmxCpuUsageCalcEnable = false;
	
	public static boolean isUdpSendCompressEnable = false;
	public static boolean isCompressFastSpeedEnable = true;
	public static List udpSendOtherIpsList = null;

	
	public static boolean isActiveNameClipping = true;
	/**
	 * loadAgentInfo raises any configured value below 10 to 10.
	 */
	public static int activeNameClippingNameLenth = 50;
	public static boolean isRequstWaitTimeEnable = false;
	public static boolean isTraceStackRebuild = false;
	public static boolean _isDebugActiveServiceSendInfo = false;
	public static boolean _isDebugActiveServiceManageInfo = false;
	public static boolean _isTraceThreadSyncMapEnable = false;
	public static boolean _isActiveCountCheckEnable = false;
	public static boolean _isDebugActiveThreadControl = false;
	
	
	private static String agentKeyPrefix = null;
	
	
	public static boolean isTraceSession = true;
	public static String traceCookieName = "JSESSIONID";	
	
	
	
	/**
	 * Set from outside through setMateStart. loadLicenses consults it when it stores a full or
	 * lite license status.
	 */
	private static boolean mateStart = false;
	
	
	
	public static boolean _debugLiveGetConnection = false;	
	public static boolean _debugLiveReturnConnection = false;
	public static boolean _debugSLC = false;
	
	
	private static List postTraceList = null;
	/**
	 * Null instead of an empty list, so a user-ID header lookup can test for null alone.
	 */
	public static List traceUserIdReqestHeaderNameList = null;
	
	public static boolean userAgentRejectPatternEnable = false;
	/**
	 * The reject message, redirect URL and log path are turned from blank strings into null after
	 * each load.
	 */
	public static List userAgentRejectPatterns = null;
	public static int userAgentRejectType = 1;
	public static String userAgentRejectMessage = "System is busy, connect later";
	public static String userAgentRejectRedirectUrl = "/busy.html";
	public static boolean userAgentRejectLogEnable = false;
	public static boolean userAgentNullRejectEnable = false;
	
	public static String userAgentRejectLogPath = null;
	public static boolean serviceSessionRejectApSessionOnlyEnable = false;
	public static boolean serviceProxyConnectionRejectEnable = false;
	
	public static boolean serviceUserAgentBlacklistRejectEnable = false;
	
	public static boolean isTraceJdbcWrapperClassAutoAttach = true;
	
	public static boolean commonTcpNodelayEnable = false;
	public static int commonTcpTimeout = 30;
	
	/**
	 * Keyed by StringUtil.getTextId of a user-agent string; isUserAgentBlacklist only checks
	 * whether a key is present.
	 */
	public static Map hmBlackList = new HashMap();
	
	
	
	/**
	 * The SecuLogic server address and ports are compared on each reload, and a difference
	 * triggers AgentCore.reloadSecuLogicConfig.
	 */
	public static boolean secuLogicAgentEnable = false;
	public static int secuLogicServerTcpCommPort = 7721;
	public static int secuLogicServerTcpTxPort = 7722;
	public static String secuLogicServerIp = "127.0.0.1";
	public static boolean secuLogicServerTcpCompressEnable = false;
	
	
	public static boolean traceApiCallEnable = false;	
	public static boolean traceSpringReqAnnotationsEnable = false;
	public static boolean traceSpringDBEnable = false;

	
	/**
	 * The argument is converted with StringUtil.getTextId before the lookup, so callers pass the
	 * raw user-agent text. Any exception during conversion or lookup yields false, as a missing
	 * key does.
	 */
	public static boolean isUserAgentBlacklist(String s)
	{
		try{
			
			String tId = StringUtil.getTextId(s);
			
			if( hmBlackList.get(tId) != null)
				return true;
			
		}catch(Exception e){
			
		}
		
		return false;
	}
	
	/**
	 * Reads the home dir and config file name from the system properties, preferring the quavilix_
	 * names over the dalrimex_ ones. Without both, the agent is disabled.
	 */
	public static void loadConfig() { 
		// The order of steps is fixed: paths and agentName come first, then the JDK and OS flags,
		// then the properties load, and only then loadAgentInfo, reloadServerConfig and
		// loadAgentLogLevel, which all read configProperty. Any exception reaching the outer catch
		// prints a message and disables the agent. When a system property is missing, configFile
		// stays null and creating the File from it throws, which ends in that same catch.
		FileInputStream    fis = null;
		
		try {
			
			homeDir =System.getProperty("quavilix_home"); 
			if (homeDir == null) homeDir = System.getProperty("dalrimex_home"); 
			
			confFileName =System.getProperty("quavilix_config"); 
			if (confFileName == null) confFileName = System.getProperty("dalrimex_config"); 
			
			if (homeDir != null && confFileName != null) {
				// agent properties
				
	            if ( Util.isJDK134() ) { 
	            	// Util.isJDK134 chooses which agent jar's manifest is read later for the build
	            	// details in the start banner.
	            	agentLibJarFileName =    homeDir + File.separator + "quavilix_agent_jdk134.jar";
                }else{
                	agentLibJarFileName =    homeDir + File.separator + "quavilix_agent_jdk156.jar";
                }
				
				configFile  = homeDir + File.separator + "config"+File.separator + confFileName;
				logDir = homeDir + File.separator + "log";
				
				// The name is cut at the first dot, so "WL01.conf" gives the agent name "WL01". A
				// name with no dot makes indexOf return -1, and substring then throws, which
				// disables the agent through the outer catch.
				int pos = confFileName.indexOf(".");
				agentName = confFileName.substring(0, pos);

				// ConfigFileReader loads the file before createLogDirs builds the directory tree
				// under <home>/log.
				ConfigFileReader reader = new ConfigFileReader(configFile);
				reader.load();
				createLogDirs();
			} else {
				//agent is disabled
				agentEnabled = false;
			}

			
			jdkVer = System.getProperty("java.version");
			// An unsupported JVM only clears agentEnabled here; the rest of loading still runs,
			// and the log banner is skipped.
			if (!AgentModeUtil.isSupported()) {
				System.out.println("Not Support J2EE Agent //" + jdkVer);
				agentEnabled = false;
			}

			// Any exception from the version parsing or the OS and VM lookups is swallowed, so a
			// failure here leaves the flags at their defaults without disabling the agent.
			try {
				if (jdkVer.startsWith("1.3")) {
					isJDK3 = true;
					isJDK34 = true;
					isJDK345 = true;
				}else if (jdkVer.startsWith("1.4")) {
					isJDK4 = true;
					isJDK34 = true;
					isJDK345 = true;
				}else if (jdkVer.startsWith("1.5")) {
					isJDK345 = true;
					isJDK5 = true;
					isJDK56 = true;
					isJDK5678 = true;
				}else if (jdkVer.startsWith("1.6")) {
					isJDK6 = true;
					isJDK678 = true;
					isJDK56 = true;
					isJDK5678 = true;
				}else if ( jdkVer.startsWith("1.7")) {
					isJDK7 = true;
					isJDK78 = true;
					isJDK678 = true;
					isJDK5678 = true;
				}else if ( jdkVer.startsWith("1.8")) {
					isJDK8 = true;
					isJDK78 = true;
					isJDK678 = true;
					isJDK5678 = true;
				}
				
				setOsName(Util.getSystemProperties("os.name", "Unknown"));
				setJdkType(Util.getVMType());
				
				// The dynamic profiling flag depends on isIBM, so setJdkType has to run before
				// these checks.
				if (isJDK34)
				{
					isDynamicProfilingSupport = false;
				}
				
				if(isJDK5 && isIBM)
				{
					isDynamicProfilingSupport = false;
				}
			
			} catch (Exception e) {
				
			}
			// service properties file
			configFileProperty = new File(configFile);   
			fis = new FileInputStream(configFileProperty);   
		    configProperty= new Properties();   
			
		    // configProperty is loaded even when the agent is disabled by an unsupported JVM, so
		    // every field below still gets its configured value.
		    configProperty.load(fis); 
		    if(agentEnabled){
		    	 // The manifest values are optional, and each missing one drops its part from the
		    	 // banner. For example, with no revision entry the "Revision (...)" part is left
		    	 // out.
		    	 Map map  = ManifestReader.read(agentLibJarFileName);  
		    	 Object obj = map.get("buildTime");
		    	 Object release = map.get("releaseType");
		    	 Object revision = map.get("revision");

		    	 Logger.logTitle("Starting Quavilix for J2EE agent, Ver "+AgentInfo.version+ (release==null?"":", Release State (" + release+")")   + (obj==null?"":", Build Time (" +DateUtil.convert(obj.toString(), "yyyyMMdd_HHmm", "yyyy-MM-dd HH:mm") + ")") + (revision==null?"":", Revision ("+revision+")" ),2);
		       
		    	 
		    	 // A release type of "beta" in any letter case appends "_BETA" to
		    	 // AgentInfo.version, which later license messages include.
		    	 if(release != null && release.toString().toLowerCase().equals("beta")) {
		    		 AgentInfo.version = AgentInfo.version + "_"+ "BETA";
		    	 }
		    }
		    
		   if(readAgentHomeJVM == false)
		    {
		    	Logger.info("Read Config  Agent Home First : Elevsior Mate Filter");
		    }
		    else
		    {
		    	Logger.info("Read Config  Agent Home First : System Properties ");
		    }
		   
		   if(readAgentConfigJVM == false)
		    {
		    	Logger.info("Read Config  Agent Config First : Elevsior Mate Filter");
		    }
		    else
		    {
		    	Logger.info("Read Config  Agent Config First : System Properties ");
		    }
			
			// These three calls run in the same order in reloadConfig; loadAgentInfo must come
			// first because it resets the previous license keys and logs the config sections.
			loadAgentInfo();
			reloadServerConfig();
			loadAgentLogLevel();
			 
	
			// The banner lists only the UDP ports even when TCP sending is enabled.
			if (agentEnabled) {
				Logger.logTitle("Setting agent info", 1); 
				Logger.info("Agent config file : "+configFile);
				Logger.info("Genaral Setting");
				Logger.info("Agent Name : "+agentName);
				Logger.info("Agent  ID : "+agentId);
				Logger.info("System ID : "+getSystemID());
				
					Logger.info("Server IP : "+Config.serverIP);
					Logger.info(" Server common port : "+Config.serverUdpCommPort);
					Logger.info("Server Trace port : "+Config.serverUdpTracePort);
				Logger.info("Log file : "+getAgentLogFileName());		    
			}
		    
		} catch (Exception e) {
			// After any failure here the agent is disabled, even if part of the settings has
			// already been read.
			e.printStackTrace();
			System.err.println("[Quavilix for J2EE] configuration file( "+configFile+" ) can't be read");
			System.err.println("[Quavilix for J2EE] agent is disabled");
			agentEnabled = false; 

		} finally {
			if (fis != null) {  
				try {
					fis.close();
				} catch (Exception ig) {
				}
			}
		}
	}
	
	
	
	public static void loadAgentLogLevel() { 
		// The value is upper-cased before lookup, so "debug" and "DEBUG" give the same level, and
		// a name Level.toLevel does not know falls back to Level.OFF.
		LogLevel =  Level.toLevel( getStringProperty("log.level", "off").toUpperCase(), Level.OFF); 
		isConsoleOutPut =  getBooleanProperty("log.console.enable", isConsoleOutPut); 
	}
	
	public static String getAgentName() {
		// A name ending in "*" is shortened to its first three characters, so "ABC*" gives "ABC".
		// Such a name needs at least three characters before the "*" or substring throws.
		if( agentName.endsWith("*")){
			return agentName.substring(0, 3);
		}
		return agentName;
	}
	
	/**
	 * Returns the stored name as it is, including any trailing "*".
	 */
	public static String getAgentNameDirect() {
		return agentName;
	}
	
	public static void setAgentName(String name) {
		agentName = name;
	}
 
	/**
	 * If the file cannot be opened, the exception is thrown before configProperty is replaced, so
	 * the previous properties and fields stay as they were and only an error is logged.
	 */
	public static void reloadConfig(){
		Logger.logTitle("Reloading config", 1);
		FileInputStream    fis = null;
		
		try {
			configFileProperty = new File(configFile);   
			fis = new FileInputStream(configFileProperty);   
		    configProperty= new Properties();
		    configProperty.load(fis); 
			
			loadAgentInfo();
			reloadServerConfig();
			loadAgentLogLevel();
		} catch (Exception e) {
			Logger.error("reloadConfig : "+e.getMessage());
		} finally {
			if (fis != null) {  
				try {
					fis.close();
				} catch (Exception ig) {
				}
			}
		}
		
		
	}
	
	
	/**
	 * Run after loadAgentInfo on every load. It compares the configured server and TCP settings
	 * with the fields and calls AgentCore.reloadConfig only when something differs.
	 */
	private static void reloadServerConfig(){
		
		if (AgentCore.initializing) Logger.logTitle("Loading server config", 1);
		
		// During startup the fields are first set from the file. The comparison below then finds
		// every value equal, so AgentCore.reloadConfig is not called while the agent is still
		// starting.
		if(  AgentCore.initializing  ) {
			serverTcpCommPort = getIntPropertyOrDefault("server_info.tcp.port.common", serverTcpCommPort);
			serverTcpTracePort = getIntPropertyOrDefault("server_info.tcp.port.trace", serverTcpTracePort);
			serverIP = getStringProperty("server_info.ip", serverIP);
		}

		// These cur* values are read with the current fields as defaults, so a key removed from
		// the file compares equal and is never counted as a change.
		String curServerIP =  getStringProperty("server_info.ip", serverIP);  
		serverTcpPortEnable = getBooleanProperty("agent.tcp.send.enable", serverTcpPortEnable);
		
		
		int curServerTcpCommPort = getIntPropertyOrDefault("server_info.tcp.port.common", serverTcpCommPort);
		int curServerTcpTracePort =	getIntPropertyOrDefault("server_info.tcp.port.trace", serverTcpTracePort); 
		
		boolean curUseCommonTcpNodelay =	getBooleanProperty("agent.common.tcp.nodelay.enable", commonTcpNodelayEnable); 
		int curCommonTcpTimeout =	getIntPropertyOrDefault("agent.common.tcp.timeout", commonTcpTimeout);
		
		
		// The expression first means "unchanged" and is negated on the next line. For example, if
		// only the trace port moves from 7702 to 7712, the conjunction is false, isChanged becomes
		// true, and all five fields are copied before the reload.
		boolean isChanged = curServerIP.equals(serverIP) &&
		serverTcpCommPort == curServerTcpCommPort  && 
		serverTcpTracePort == curServerTcpTracePort &&
		commonTcpNodelayEnable == curUseCommonTcpNodelay &&
		commonTcpTimeout == curCommonTcpTimeout;
		isChanged = ! isChanged;
		
		if( isChanged )
		{
			serverIP = curServerIP;
			serverTcpCommPort = curServerTcpCommPort; 
			serverTcpTracePort = curServerTcpTracePort; 
			commonTcpNodelayEnable = curUseCommonTcpNodelay;
			commonTcpTimeout = curCommonTcpTimeout;
			AgentCore.reloadConfig();
		}
		
		// Enable and compress are applied at once; only the address and the two SecuLogic ports
		// take part in the change check below.
		secuLogicAgentEnable = getBooleanProperty("seculogic.agent.enable", secuLogicAgentEnable);
		
		int seculogicServerTcpCommPort = getIntPropertyOrDefault("seculogic.server.tcp.common.port", secuLogicServerTcpCommPort);
		int seculogicServerTcpTxPort =	getIntPropertyOrDefault("seculogic.server.tcp.tx.port", secuLogicServerTcpTxPort); 
		String curServerLogicIP =  getStringProperty("seculogic.server.ip", secuLogicServerIp);
		
		secuLogicServerTcpCompressEnable = getBooleanProperty("seculogic.server.tcp.compress.enable", secuLogicServerTcpCompressEnable);
		
		
		isChanged = curServerLogicIP.equals(secuLogicServerIp) &&
		secuLogicServerTcpCommPort == seculogicServerTcpCommPort  && 
		secuLogicServerTcpTxPort == seculogicServerTcpTxPort;

		isChanged = ! isChanged;
		
		// A change in IP, common port or tx port copies the new values and asks AgentCore to
		// reconnect through reloadSecuLogicConfig.
		if( isChanged )
		{
			secuLogicServerIp = curServerLogicIP;
			secuLogicServerTcpCommPort = seculogicServerTcpCommPort; 
			secuLogicServerTcpTxPort = seculogicServerTcpTxPort; 
			commonTcpTimeout = curCommonTcpTimeout;
			AgentCore.reloadSecuLogicConfig();
		}
         
	}
	
	/**
	 * Reads nearly every trace, service, instrument, logging and license setting from
	 * configProperty. Any exception escaping the inner handlers is logged once, and every setting
	 * after the failing one keeps its old value.
	 */
	public static void loadAgentInfo() {
		String tmp = null;
		int pos = 0;
		// Saving the current keys first lets loadLicenses and loadLicense skip the license code
		// when the key in the file has not changed.
		previousLicenseKey = licenseKey;
		previousLiteLicenseKey = liteLicenseKey;
		
		int chk  = 0;
		int chk1 = 0;
		
		try {
			
			if  (AgentCore.initializing) Logger.logTitle("Loading agent config", 1);
			
			// A failed host or MAC lookup only logs; the fields keep their previous values, which
			// are null on the first call.
			try{
				agentIp = InetAddress.getLocalHost().getHostAddress();   
				wasHostName = InetAddress.getLocalHost().getHostName();   
				wasMacAddress = MacAddressUtil.getMacAddress( NetworkInterface.getByInetAddress( InetAddress.getLocalHost()));
			    
			}catch(Exception e){
				
				Logger.warn("WAS HostName Lookup Failed...");
				Logger.error(Util.excpetionToStacktraceString(e));
			}
			agentIp = getStringProperty("agent_info.ip", agentIp);

			// systemId depends only on host name and MAC. The derived agentId also appends
			// agentName, so two agents on one host with different config file names get different
			// IDs.
			String naMingId = wasHostName+"-"+wasMacAddress;
			
			systemId = StringUtil.getTextId(naMingId);
			
			String confAgentID = getStringProperty("agent_info.id", "");
			// An empty agent_info.id makes the agent derive an ID and write it back through
			// saveAgentIdConfig, so later loads read it from the file. Outside startup that save
			// rereads the file at once, and the nested loadAgentInfo then takes the else branch
			// and does not save again.
			if( StringUtil.isEmpty(confAgentID)){
				agentId =  StringUtil.getTextId(naMingId+"-"+agentName);
				saveAgentIdConfig();
			}else{
				agentId = confAgentID;
			}
			
			
			// getRawProperty returns null when the key is missing, so deleting agent.license from
			// the file makes the key null rather than keeping the old one.
			licenseKey = getRawProperty("agent.license", licenseKey);
			liteLicenseKey = getRawProperty("agent.lite.license", liteLicenseKey);
			
			
			fileEncoding = getStringProperty("agent_info.file.encoding", fileEncoding);
			 
			
		    // This key can switch agentEnabled either way, including back to true.
		    agentEnabled = getBooleanProperty("agent.enable", agentEnabled);
			_removeActiveServiceDuration = getIntPropertyOrDefault("_remove.active.service.duration.sec", _removeActiveServiceDuration);
			_isDebugActiveServiceSendInfo = getBooleanProperty("_debug.active.service.send.info", _isDebugActiveServiceSendInfo);
			_isDebugActiveServiceManageInfo = getBooleanProperty("_debug.active.service.manage.info", _isDebugActiveServiceManageInfo);
			_isDebugActiveThreadControl = getBooleanProperty("_debug.active.control.send.info", _isDebugActiveThreadControl);
			_isTraceThreadSyncMapEnable = getBooleanProperty("trace.thread.sync.map.enable", _isTraceThreadSyncMapEnable);
			_isActiveCountCheckEnable = getBooleanProperty("_debug.active.service.send.pause", _isActiveCountCheckEnable);
			
			_debugLiveGetConnection = getBooleanProperty("_debug.jdbc.live.connection.info", _debugLiveGetConnection);
			_debugLiveReturnConnection = getBooleanProperty("_debug.jdbc.live.return.info", _debugLiveReturnConnection);
			_debugSLC	= getBooleanProperty("_debug.slc.info", _debugSLC);
		
			
			// agent trace properties

			if  (AgentCore.initializing) Logger.logTitle("Loading trace config", 1);
			
			
			traceEnable = getBooleanProperty("trace.enable", traceEnable); 
			traceJdbcDebugEnable = getBooleanProperty("trace.jdbc.debug.enable", traceJdbcDebugEnable);  
			traceJdbcDebugStackTraceEnable = getBooleanProperty("trace.jdbc.debug.stacktrace.enable", traceJdbcDebugStackTraceEnable);
			traceJdbcEnable = getBooleanProperty("trace.jdbc.enable", traceJdbcEnable);                
			
			isTraceJdbcWrapperClassAutoAttach = getBooleanProperty("trace.jdbc.wrapper.class.auto.attach.enable", isTraceJdbcWrapperClassAutoAttach);
			
			traceJdbcDatasource = getBooleanProperty("trace.jdbc.datasource.enable", traceJdbcDatasource);    
			traceJdbcDatasourceCache = getBooleanProperty("trace.jdbc.datasource.cache.enable", traceJdbcDatasourceCache);     
			traceJdbcApplicationInfo = getBooleanProperty("trace.jdbc.application.info", traceJdbcApplicationInfo); 		
			traceJdbcApplicationInfoType = getIntPropertyOrDefault("trace.jdbc.application.info.type", traceJdbcApplicationInfoType);
			if(traceJdbcApplicationInfoType != 1 && traceJdbcApplicationInfoType != 2)
				traceJdbcApplicationInfoType = 1;			                 
			traceJdbcConnLeakEnable = getBooleanProperty("trace.jdbc.connection.leak.trace", traceJdbcConnLeakEnable);        
			traceJdbcConnLeakAutoClose = getBooleanProperty("trace.jdbc.connection.leak.auto.close", traceJdbcConnLeakAutoClose);        
			
			
			traceJdbcOracleDriverPatchEnable = getBooleanProperty("_trace.jdbc.oracle.driver.patch.enable", traceJdbcOracleDriverPatchEnable);
			traceJdbcOracleConnectionWrappingEnable = getBooleanProperty("trace.jdbc.oracle.connection.enable", traceJdbcOracleConnectionWrappingEnable);
			traceJdbcOraclePreparedStatementWrappingEnable = getBooleanProperty("trace.jdbc.oracle.preparedstatement.enable", traceJdbcOraclePreparedStatementWrappingEnable);
			traceJdbcOracleCallableStatementWrappingEnable = getBooleanProperty("trace.jdbc.oracle.callablestatement.enable", traceJdbcOracleCallableStatementWrappingEnable);
			traceJdbcOracleStatementWrappingEnable = getBooleanProperty("trace.jdbc.oracle.statement.enable", traceJdbcOracleStatementWrappingEnable);
			traceCalcCpuTimeEnable = getBooleanProperty("trace.jmx.cputime.enable", traceCalcCpuTimeEnable);    
			
			// Turned into an array so that readers need no List access; null means no prefix is
			// configured.
			List jdbcDriverManagerPoolNames  = getListProperty("trace.jdbc.drivermanager.poolname.prefixes", ",");
            if ( jdbcDriverManagerPoolNames!= null && jdbcDriverManagerPoolNames.size() > 0 ) {
				
    			jdbcDriverManagerPoolNamePrefixes = new String[jdbcDriverManagerPoolNames.size()];
    			for ( int i=0; i  < jdbcDriverManagerPoolNames.size(); i++){
    				jdbcDriverManagerPoolNamePrefixes[i]  = (String)jdbcDriverManagerPoolNames.get(i);
    			}

			}else{
				jdbcDriverManagerPoolNamePrefixes = null;
			}
			
			
			traceJdbcConnectionWrappingEnable = getBooleanProperty("trace.jdbc.connection.enable", traceJdbcConnectionWrappingEnable);
			traceJdbcPreparedStatementWrappingEnable = getBooleanProperty("trace.jdbc.preparedstatement.enable", traceJdbcPreparedStatementWrappingEnable);
			traceJdbcCallableStatementWrappingEnable = getBooleanProperty("trace.jdbc.callablestatement.enable", traceJdbcCallableStatementWrappingEnable);
			traceJdbcStatementWrappingEnable = getBooleanProperty("trace.jdbc.statement.enable", traceJdbcStatementWrappingEnable);
			
			traceJdbcResultsetWrappingEnable =			getBooleanProperty("trace.jdbc.resultset.enable", traceJdbcResultsetWrappingEnable);
			traceJdbcStatementCloseEnable = getBooleanProperty("trace.jdbc.statement.close.enable", traceJdbcStatementCloseEnable);
			traceJdbcResultCloseEnable = getBooleanProperty("trace.jdbc.resultset.close.enable", traceJdbcResultCloseEnable);

			traceSocketIOEnable = getBooleanProperty("trace.io.socket.enable", traceSocketIOEnable);  
			traceSocketIOJDBCEnable = getBooleanProperty("trace.io.socket.jdbc.enable", traceSocketIOJDBCEnable);
			traceFileIOEnable = getBooleanProperty("trace.io.file.enable", traceFileIOEnable);        
									
			
			// Kept private and exposed through getPostTraceList; null when the key is absent.
			postTraceList = getListProperty("trace.method.param.names", ",");
			
			
			
			traceUserIdReqestHeaderNameList = getListProperty("trace.user.id.request.header.keys", ",");
			
			// getListProperty can return an empty list for a value made only of commas such as
			// ",,", because StringTokenizer skips empty tokens. That case is turned into null
			// here.
			if(traceUserIdReqestHeaderNameList != null && traceUserIdReqestHeaderNameList.size() ==0 )
				traceUserIdReqestHeaderNameList = null;
			
			connLeakTrace = getBooleanProperty("trace.leak.connection.enable", connLeakTrace);    
			stmtLeakTrace = getBooleanProperty("trace.leak.statement.enable", stmtLeakTrace);     
			uncommitTxnTrace = getBooleanProperty("trace.tx.uncommit.enable", uncommitTxnTrace);   
			maxTraceLen = getIntPropertyOrDefault("trace.max.length", maxTraceLen);
			traceCollectLen = getIntPropertyOrDefault("trace.collect.length", traceCollectLen);
			traceTruncThreslhold = getIntPropertyOrDefault("trace.truncate.threshold", traceTruncThreslhold);
			traceCollectUserAgent = getBooleanProperty("trace.collect.user.agent.enable", traceCollectUserAgent);      
			traceCookie = getBooleanProperty("trace.collect.cookie.enable", traceCookie);           
			traceContentType = getBooleanProperty("trace.collect.content.type.enable", traceContentType); 
			
			
			apcTraceEnable = getBooleanProperty("trace.apc.enable", apcTraceEnable);
			exceptionTrace = getBooleanProperty("trace.exception.enable", exceptionTrace); 
			exceptionIgnore = getListProperty("trace.exception.ignore", ",");
			
			fioTrace = getBooleanProperty("trace.fio.enable", fioTrace);  
			fioListTrace = getBooleanProperty("trace.fio.list.enable", fioListTrace);
			
			nioTrace = getBooleanProperty("trace.nio.enable", nioTrace);
			nioListTrace = getBooleanProperty("trace.nio.list.enable", nioListTrace); 
			
			isTraceSession = getBooleanProperty("trace.session.enable", isTraceSession);
			traceCookieName = getStringProperty("trace.session.cookie.name", traceCookieName);
			
			// Converted from the list to an array in the same way as the pool prefixes; an absent
			// key or a list with no tokens leaves ignoreUrl null.
			List lIgnoreUrl = getListProperty("trace.ignore.url", ",");
			if (lIgnoreUrl != null && lIgnoreUrl.size() > 0) { 
				ignoreUrl = new String[lIgnoreUrl.size()];
				for (int i=0; i < lIgnoreUrl.size(); i++){
					ignoreUrl[i]  = (String)lIgnoreUrl.get(i);
				}
			}else ignoreUrl = null;

			ipHeaderKey = getStringProperty("trace.key.ip.header", ipHeaderKey);         
			requestParameterTruncateValueLen = getIntPropertyOrDefault("trace.truncate.querystring.length", requestParameterTruncateValueLen);
			
			// agent apc properties
			if (AgentCore.initializing) Logger.logTitle("Loading APC config", 1);
			
			

			traceMethodParameterValue = getBooleanProperty("trace.capture.method.parameter.value.enable", traceMethodParameterValue);
			traceMethodReturnValue = getBooleanProperty("trace.capture.method.return.value.enable", traceMethodReturnValue);
			traceMethodTruncateValueLen = getIntPropertyOrDefault("trace.capture.method.truncate.value_len", traceMethodTruncateValueLen);
			

			if (AgentCore.initializing) Logger.logTitle("Loading Spring,ApiCall Relation APC config", 1);
			traceApiCallEnable = getBooleanProperty("trace.api.call.enable", traceApiCallEnable);      
			traceSpringReqAnnotationsEnable = getBooleanProperty("trace.spring.request.annotation.enable", traceSpringReqAnnotationsEnable);
			traceSpringDBEnable = getBooleanProperty("trace.spring.db.config.enable", traceSpringDBEnable);
			
			// agent service properties
			if (AgentCore.initializing) Logger.logTitle("Loading service config", 1);
			serviceDump = getBooleanProperty("service.dump.enable", serviceDump);
			serviceDumpThread = getBooleanProperty("service.dump.thread.enable", serviceDumpThread);
			serviceDumpLimit = getIntPropertyOrDefault("service.dump.limit", serviceDumpLimit);
			serviceDumpInterval = getIntPropertyOrDefault("service.dump.interval", serviceDumpInterval);
			
			
			slcOn = getBooleanProperty("service.slc.enable", slcOn);
			slcType = getIntPropertyOrDefault("service.slc.type", slcType);
			slcMessage  = getStringProperty("service.slc.redirect.message", slcMessage);
			slcRedirectUrl   = getStringProperty("service.slc.redirect.url", slcRedirectUrl);
			
			slcServiceLimit   = getIntPropertyOrDefault("service.slc.active.service.limit", slcServiceLimit);
			
			 slcUriOn    =  getBooleanProperty("service.slc.uri.enable", slcUriOn);
			 
			try{
				// Each entry has the form "uri:limit". For example, "/order.do:50,/list.do:20"
				// gives two SlcConfig entries with limits 50 and 20. A token without ":" or with a
				// non-numeric limit throws, the inner catch swallows it, and slcUri keeps its
				// previous map because the new one is assigned only after the loop.
				List slcUriStrings  = getListProperty("service.slc.uri.names", ",");
				if (slcUriStrings != null && slcUriStrings.size() > 0) {
					Map hmSlcConfig = new HashMap();
					for(int i=0 ; i < slcUriStrings.size(); i++){
						String line = (String)slcUriStrings.get(i);
						StringTokenizer st1 = new StringTokenizer(line,":");
						String cUri =  st1.nextToken();
						int limit = Integer.parseInt(st1.nextToken());
						hmSlcConfig.put(cUri, new SlcConfig(cUri, limit));
					}
					slcUri   = hmSlcConfig;
				}else slcUri = null;
				
			}catch(Exception e){}
 
			
			userAgentRejectPatternEnable = getBooleanProperty("service.user.agent.reject.pattern.enable", userAgentRejectPatternEnable);
			userAgentRejectType = getIntPropertyOrDefault("service.user.agent.reject.type", userAgentRejectType);
			userAgentRejectMessage  = getStringProperty("service.user.agent.reject.message", userAgentRejectMessage);
			
			// Blank values become null here, and the same is done for the redirect URL and the log
			// path below.
			if(userAgentRejectMessage !=  null && userAgentRejectMessage.equals(""))
			{
				userAgentRejectMessage = null;
			}
			
			userAgentRejectRedirectUrl   = getStringProperty("service.user.agent.reject.url", userAgentRejectRedirectUrl);
			if(userAgentRejectRedirectUrl !=  null && userAgentRejectRedirectUrl.equals(""))
			{
				userAgentRejectRedirectUrl = null;
			}
			
			userAgentRejectPatterns  = getListProperty("service.user.agent.reject.patterns", ",");
			userAgentNullRejectEnable = getBooleanProperty("service.user.agent.reject.null.enable", userAgentNullRejectEnable);
			
			userAgentRejectLogEnable = getBooleanProperty("service.user.agent.reject.log.enable", userAgentRejectLogEnable);
			userAgentRejectLogPath    =  getStringProperty("service.user.agent.reject.log.path", userAgentRejectLogPath);
			
			if(userAgentRejectLogPath !=  null && userAgentRejectLogPath.equals(""))
			{
				userAgentRejectLogPath = null;
			}
			
			serviceSessionRejectApSessionOnlyEnable = getBooleanProperty("service.session.reject.apsession.only.enable", serviceSessionRejectApSessionOnlyEnable);
			serviceProxyConnectionRejectEnable = getBooleanProperty("service.proxy-connection.reject.enable", serviceProxyConnectionRejectEnable);
			serviceUserAgentBlacklistRejectEnable = getBooleanProperty("service.user.agent.reject.blacklist.enable", serviceUserAgentBlacklistRejectEnable);
	    	
			
			
        	// start instrument properties
			if (AgentCore.initializing) Logger.logTitle("Loading instruments config", 1); 
			
		    // A change of this flag in either direction assigns it and starts
		    // dynamicProfileManager. The later lines assign the same value read from the same key.
		    boolean tmpApcWebappClasses = getBooleanProperty("instrument.apc.webapps.classes.enable", apcWebappClasses);
		    
		    if(apcWebappClasses != tmpApcWebappClasses){ 
		    	apcWebappClasses = tmpApcWebappClasses;
		    	dynamicProfileManager.start();
		    }
		    
		    apcWebappClasses = tmpApcWebappClasses;
		   
		   
		    apcWebappClasses = getBooleanProperty("instrument.apc.webapps.classes.enable", apcWebappClasses);
		    

			apcPrefix  = getListProperty("instrument.apc.prefix.classes", ",");
			apcFilterClassesPattens  = getListProperty("instrument.apc.filter.classes.pattens", ",");
			// The manager receives the whole properties object on every load. scheduleRefresh is
			// called after the two profile flags below have been read.
			dynamicProfileManager.reloadConfig(configProperty);  
			_dynamicProfileModeEnable = getBooleanProperty("_instrument.dynamic.profile.mode.enable", _dynamicProfileModeEnable);
			dynamicProfileEnable = getBooleanProperty("instrument.dynamic.profile.enable", dynamicProfileEnable);
			dynamicProfileManager.scheduleRefresh();
			
			
			if (AgentCore.initializing) Logger.logTitle("Loading EJB config", 1); 
			
			ejbSessionClassInterfaceName = getStringProperty("instrument.ejb.session.class.interface.name", ejbSessionClassInterfaceName);
			ejbSessionClassNamePatterns  = getListProperty("instrument.ejb.session.class.name.patterns", ",");
			ejbSessionClassMethodNames  = getListProperty("instrument.ejb.session.class.method.names", ",");
			ejbSessionClassMethodNameFilters  = getListProperty("instrument.ejb.session.class.method.names.filters.patterns", ",");
			

			
			if (AgentCore.initializing) Logger.logTitle("Loading instruments apc parameter capture config", 1);			
			Map tmpHmApc2ClassConfig = new HashMap();
			String propStr = null;
			Apc2MethodConfig conf = null;
			ApcClassConfig classConf = null;
			// Keys run from instrument.apc.parameter.capture1 to capture99 and stop at the first
			// missing or empty number. For example, capture1, capture2 and capture4 read only the
			// first two. Entries whose parse fails are skipped, and entries for the same class
			// name are collected into one ApcClassConfig.
			for (int i=1; i < 100; i++) {
				propStr = configProperty.getProperty("instrument.apc.parameter.capture"+i);
				if (  StringUtil.isEmpty(propStr)) break;
				conf = new Apc2MethodConfig();
				if (conf.parse(propStr)) {
					classConf = (ApcClassConfig)tmpHmApc2ClassConfig.get(conf.getClassName());
					if (classConf == null) {
						classConf = new ApcClassConfig(conf.getClassName());
						tmpHmApc2ClassConfig.put(classConf.getClassName(), classConf);
					}
					classConf.addConfig(conf);
				}
			}
			// The map is built aside and then published in one assignment, and it is published as
			// null when empty so readers can test for null alone.
			if( tmpHmApc2ClassConfig.size() ==0 ) 
			{ 
				hmApc2ClassConfig = null;
			}
			else
			{
				hmApc2ClassConfig = tmpHmApc2ClassConfig;
			}
			
			
			
			femInjectionEnable = getBooleanProperty("trace.frontend.inject.enable", femInjectionEnable);
			femCallbackSameUri = getBooleanProperty("trace.frontend.callback.same.uri.enable", false);
			FemUriConfig tmpFemUriConfig = new FemUriConfig();
			String strMonitoringUri  = null;
			// This loop reads up to pattern100, one more than the other numbered loops, and also
			// stops at the first gap.
			for (int i=1; i <= 100; i++) {
				strMonitoringUri = configProperty.getProperty("trace.frontend.monitoring.uri.pattern"+i);
				if (  StringUtil.isEmpty(strMonitoringUri)) break;
				tmpFemUriConfig.addFemUriConfig(strMonitoringUri);
			}
			
			
			boolean isChangedFemUriConfig = false;
			
			// At startup any non-empty pattern set is installed, and an empty one sets
			// femUriConfig to null. On later loads the new set is installed when none existed and
			// it has patterns, or when isConfigMatch reports a difference from the current set.
			if (AgentCore.initializing ) {
				
				if(AgentCore.initializing )	Logger.logTitle("Loading front-end monitoring config", 1);
				
				if(tmpFemUriConfig.getConfigSize()  == 0 )
				{
					femUriConfig = null;
				}				
				else	isChangedFemUriConfig = true;
			}
			else{
				if(femUriConfig   == null)
				{
					if (tmpFemUriConfig.getConfigSize()  > 0) isChangedFemUriConfig = true;
				}
				else
				{
					if(femUriConfig.isConfigMatch(tmpFemUriConfig) == false)
					{
						isChangedFemUriConfig = true;
					}
					
				}
				
			}
			
			
			
			if( isChangedFemUriConfig) 
			{
				if(! AgentCore.initializing )	Logger.logTitle("Reloading front-end monitoring config", 1);
				femUriConfig = tmpFemUriConfig;
				femUriConfig.loggingInfo();
	
			}			
			
			
			if (AgentCore.initializing) Logger.logTitle("Loading instruments java daemon start tx config", 1);			
			HashMap  m_javaDaemonStartTxConfig = new HashMap();
			JavaDaemonMethodConfig conf1 = null;
			DaemonTxGroup classConf1 = null;
			// Uses the same numbering and stop rule as the APC capture loop, with keys from
			// instrument.java.daemon.tx.start.class.method.1 to .99. Each raw entry is logged
			// before parsing.
			for (int i=1; i < 100; i++) {
				propStr = configProperty.getProperty("instrument.java.daemon.tx.start.class.method."+i);
				if (  StringUtil.isEmpty(propStr)) break;
				
				Logger.info(propStr);
				
				conf1 = new JavaDaemonMethodConfig();
				if (conf1.parse(propStr)) {
					classConf1 = (DaemonTxGroup)m_javaDaemonStartTxConfig.get(conf1.getClassName());
					if (classConf1 == null) {
						classConf1 = new DaemonTxGroup(conf1.getClassName());
						m_javaDaemonStartTxConfig.put(classConf1.getClassName(), classConf1);
					}
					classConf1.addConfig(conf1);
				}
			} 
			// an empty result keeps the previously loaded daemon tx config
			if( m_javaDaemonStartTxConfig.size() > 0 ) 
			{
				hmJavaDaemonStartTxConfig = m_javaDaemonStartTxConfig;
			}
			
			
      		// log properties    
			if (AgentCore.initializing) Logger.logTitle("Loading logging config", 1);   
			
			accessLogEnable = getBooleanProperty("logging.accesslog.enable", accessLogEnable);
			performanceLogEnable = getBooleanProperty("logging.performancelog.enable", performanceLogEnable);
			
			loadingClassListEnable = getBooleanProperty("logging.loading.class.list.enable", loadingClassListEnable);
			loadingClassIgnorePattens  = getListProperty("logging.loading.class.list.ignore.pattens", ",");
			
			instClassDumpEnable = getBooleanProperty("logging.instrument.dump.class.enable", instClassDumpEnable);
			loggingRequestHeaderInfoEnable = getBooleanProperty("logging.request.header.information.enable", loggingRequestHeaderInfoEnable);
			
			// LicenseMode chooses between the two-key status tracking in loadLicenses and the
			// single-key check in loadLicense. Both rely on the previous keys saved at the top of
			// this method.
			if( LicenseMode.isEnabled())
			{
				loadLicenses();
			}
			else 
			{
				loadLicense();
			}
			
			
		
			wasjmxPerformanceTrace  = getBooleanProperty("was.jmx.enable",wasjmxPerformanceTrace);
			wasjmxCpuUsageCalcEnable = getBooleanProperty("was.jmx.cputime.enable", wasjmxCpuUsageCalcEnable);
			
			
			wasjmxMemoryTrace  = getBooleanProperty("was.jmx.memory.enable",wasjmxMemoryTrace);
			wasjmxOSTrace      =  getBooleanProperty("was.jmx.os.enable",wasjmxOSTrace);
			wasjmxClassLoaderTrace   = getBooleanProperty("was.jmx.classloader.enable", wasjmxClassLoaderTrace);
			wasjmxThreadTrace  = getBooleanProperty("was.jmx.thread.enable",wasjmxThreadTrace);
			isWasPredictEnable =getBooleanProperty("was.predict.enable", isWasPredictEnable);
			// getIntProperty does not catch a non-numeric value. A value such as "5m" throws, and
			// the exception ends this method in its outer catch, skipping every setting after it.
			wasPredictCheckTime =getIntProperty("was.predict.time", wasPredictCheckTime);
			wasDatabaseinformationTrace  = getBooleanProperty("was.predict.database.enable",wasDatabaseinformationTrace);
			wasBackEndServiceTrace =getBooleanProperty("was.predict.backend.enable", wasBackEndServiceTrace);
			sysPropertiesLogWrite = getBooleanProperty("was.predict.system.env", sysPropertiesLogWrite);
			
			
			islockMonitorEnable = getBooleanProperty("lock.monitor.enable", islockMonitorEnable);
		
			// getIntProperty is used here as well, so a non-numeric interval also ends the load at
			// this point.
			int tmpLockIntervalSeconds = getIntProperty("lock.monitor.interval", lockIntervalSeconds);
			
			// the interval is only ever shortened
			if(  lockIntervalSeconds > tmpLockIntervalSeconds)
			{
				lockIntervalSeconds = tmpLockIntervalSeconds;
			}
			
			isLockMonitorThreadDumpEnable = getBooleanProperty("lock.monitor.dump.thread.enable", isLockMonitorThreadDumpEnable);
			LockMonitorThreadDumpInterval = getIntPropertyOrDefault("lock.monitor.dump.interval", LockMonitorThreadDumpInterval);
			
			udpSendOtherIpsList  = getListProperty("udp.send.compress.ips", ",");
			isUdpSendCompressEnable = getBooleanProperty("udp.send.compress.enable", isUdpSendCompressEnable);
			isCompressFastSpeedEnable = getBooleanProperty("udp.send.compress.fastspeed", isCompressFastSpeedEnable);
			 
			
			
			isActiveNameClipping  = getBooleanProperty("active.name.clipping.enable", isActiveNameClipping);
			activeNameClippingNameLenth = getIntPropertyOrDefault("active.name.clipping.length", activeNameClippingNameLenth);
			// With a configured length of 4 the field becomes 10; values of 10 or more are kept.
			if(activeNameClippingNameLenth < 10) activeNameClippingNameLenth  = 10;
			
		} catch (Exception e) {
			Logger.error("loadAgentInfo Error: "+ Util.excpetionToStacktraceString(e));
		}
	}
	
	
	/**
	 * Creates the two status entries on first use and then updates each one only when its key is
	 * null or differs from the key of the previous load. Reloading with the same keys leaves both
	 * entries and both codes unchanged.
	 */
	private static void loadLicenses()
	{			
		int currentStatus = -1;
		String message = null;
		
		// Runs once, because the entries are never removed; the getters and isLicenseVaild depend
		// on both keys being present afterwards.
		if ( licenseMap.size() == 0 ){
			LicenseStatus liStatus = new LicenseStatus();			
			LicenseStatus liteliStatus = new LicenseStatus();
			

			licenseMap.put("license", liStatus);
			licenseMap.put("licenseLite", liteliStatus);
			
			
		}

		// A missing full key clears the stored status and sets licCode to -1 on every load, with
		// no change check.
		if (licenseKey == null) {				
			message      = "Quavilix for J2EE V" + AgentInfo.version + " : License Key is Null";
			Logger.info(message, false);
			Object obj = licenseMap.get("license");
			if ( obj != null)
			{
				LicenseStatus liStatus  = (LicenseStatus)obj;
				liStatus.setMessage(null);
				liStatus.setName(null);
				liStatus.setStatusCode(-1);
				Config.licCode = -1;		
			
			}
		}  
		else {
			
			boolean reLoad = false;
			// A first load, where the previous key is null, always calls the license code; after
			// that it is called only when the key text changes.
			if (previousLicenseKey == null) {
				reLoad = true;		
			} else if (!licenseKey.equals(previousLicenseKey)) {
				reLoad = true;
			}

			  
			
			if (reLoad) {

				// The returned status is stored in the entry and in licCode, and then forced to -1
				// by the rule below.
				currentStatus = L26.loadLic(licenseKey, "J2EE");
				
				Object obj = licenseMap.get("license");
				if( obj != null ) 
				{
					
					LicenseStatus liStatus  = (LicenseStatus)obj;
					liStatus.setMessage(L26.getLicenseKeyMessage());
					liStatus.setName(licenseKey);
					liStatus.setStatusCode(currentStatus);
					licCode = currentStatus;
					// a mate start always marks the full license invalid
					if(isMateStart() || liStatus.isStatusError())
					{
						liStatus.setStatusCode(-1);
						liStatus.setMessage("License key is invalid"); 
						licCode = -1;
					}				
					
				}
								

				if (currentStatus != -1 && currentStatus != 3) {	
					message      = "Quavilix for J2EE V" + AgentInfo.version + " : "+ L26.getLicenseKeyMessage();
				} else {
					message      = "Quavilix for J2EE V" + AgentInfo.version + " : "+ L26.getLicenseKeyMessage();
				}
				Logger.info(message,true);
			}
			

		}
		
		//Lite Version

		if (liteLicenseKey == null) {
			// A missing lite key is handled like a missing full key: the lite status is cleared
			// and licLiteCode becomes -1.
			message      = "Quavilix for J2EE V" + AgentInfo.version + " : License Key is Null";
			
			Logger.info("Lite License Info :"+message, false);           		   
			Object obj = licenseMap.get("licenseLite");
			if ( obj != null)
			{
				LicenseStatus liStatus  = (LicenseStatus)obj;
				liStatus.setMessage(null);
				liStatus.setName(null);
				liStatus.setStatusCode(-1);
				Config.licLiteCode = -1;
				
			}
		} else {
			
			// The same change rule as for the full key decides whether the lite key is evaluated
			// again.
			boolean reLoad = false;
			if (previousLiteLicenseKey == null) {
				reLoad = true;
			} else if (!liteLicenseKey.equals(previousLiteLicenseKey)) {
				reLoad = true;
			}

			 
			if (reLoad) {
				currentStatus = L26.loadLic(liteLicenseKey, "J2EE");
				
				Object obj = licenseMap.get("licenseLite");
				if( obj != null ) 
				{
					LicenseStatus liStatus  = (LicenseStatus)obj;
					liStatus.setName(liteLicenseKey);
					liStatus.setStatusCode(currentStatus);
					licLiteCode = currentStatus;
					if(liStatus.isStatusError())
					{
						if( isMateStart()) 
						{
							liStatus.setStatusCode(7);
						}
						liStatus.setMessage("License key is Lite Edition");
						Config.licLiteCode = 4;
					}			
					else
					{
						liStatus.setStatusCode(-1);
						liStatus.setMessage("License key is invalid"); 
						Config.licLiteCode = -1;
					}
				}
				
				if (currentStatus != -1 && currentStatus != 3 && currentStatus != 1 && currentStatus != 2) {
					if (currentStatus == 4 || currentStatus == 7) {
						message      = "Quavilix for J2EE Lite License  V" + AgentInfo.version + " : "+ "License key is Lite Edition";	
					}
				} else {
					message      = "Quavilix for J2EE Lite License  V" + AgentInfo.version + " : "+ "License key is invalid";
				}
				Logger.info(message, true);
			}
			

		}
	}
	
	
	/**
	 * Used when LicenseMode is off. It tracks validity in licenseValid and licCode only, and never
	 * touches licenseMap.
	 */
	private static void loadLicense()
	{
		int currentStatus = -1;
		String message = null;
		// A null key marks the license invalid on every load, not only when it changes.
		if (licenseKey == null) {
			licenseValid = false; 
			message      = "Quavilix for J2EE V" + AgentInfo.version + " : License Key is Null";
			Logger.info(message, true);
		} else {
			boolean reLoad = false;
			if (previousLicenseKey == null) {
				reLoad = true;
			} else if (!licenseKey.equals(previousLicenseKey)) {
				reLoad = true;
			}

			if (reLoad) {
				currentStatus = L.loadLic(licenseKey);    
				licCode = currentStatus;
				// Only the statuses -1 and 3 mark the license invalid here; every other status
				// returned by L.loadLic is treated as valid.
				if (currentStatus != -1 && currentStatus != 3) {
					licenseValid = true;    
					message      = "Quavilix for J2EE V" + AgentInfo.version + " : "+ L.getLicenseKeyMessage();
				} else {
					message      = "Quavilix for J2EE V" + AgentInfo.version + " : "+ L.getLicenseKeyMessage();
					licenseValid = false;  
				}
	            Logger.info(message, true);
			}
			
		}
	}
	
	
	private static String getStringProperty(String key, String defaultValue) {
		String value = configProperty.getProperty(key);
		if (StringUtil.isEmpty(value)) value = defaultValue;
		if (AgentCore.initializing) {
			Logger.info(key+" : "+value);
		} else { 
			if (value != null && !value.equals(defaultValue)) {  
				Logger.info("Config Changed > "+key+" : "+value+" [ Old Value = "+defaultValue+" ]");
			}
		}
		return StringUtil.isEmpty(value)? value:value.trim();
	}
	
	
	/**
	 * Unlike getStringProperty, the value is not trimmed and the default is never returned; a
	 * missing key yields null and the default is used only in the log line.
	 */
	private static String getRawProperty(String key, String defaultValue) {
		String value = configProperty.getProperty(key);

		if (AgentCore.initializing) {
			Logger.info(key+" : "+value);
		} else { 
			// Outside startup a missing key is always logged as a change, even when the old value
			// was also null.
			if (value == null) {
				Logger.info("Config Changed > "+key+" : "+value+" [ Old Value = "+defaultValue+" ]");
			}else if (value != null && !value.equals(defaultValue)) {  
				Logger.info("Config Changed > "+key+" : "+value+" [ Old Value = "+defaultValue+" ]");
			}
		}
		return value;
	}
	
	
	/**
	 * A blank value returns the default. Any other value must parse as an int after trimming, or
	 * the NumberFormatException goes to the caller.
	 */
	private static int getIntProperty(String key, int defaultValue) {
		String strValue = configProperty.getProperty(key);
		int value;
		if (StringUtil.isEmpty(strValue)) {
			value = defaultValue;
		} else {
			value = Integer.parseInt(strValue.trim());		
		}

		if (AgentCore.initializing) {
			Logger.info(key+" : "+value);
		} else { 
			if (value != defaultValue) {
				Logger.info("Config Changed > "+key+" : "+value+" [ Old Value = "+defaultValue+" ]");
			}
		}
		return value;
	}
	
	
	
	/**
	 * A missing key falls back to the default through getProperty, and a blank value returns the
	 * default. A non-numeric value such as "abc" is swallowed and yields the default.
	 */
	private static int getIntPropertyOrDefault(String key, int defaultValue) { 
		int value = defaultValue;
		// The default is passed as text to getProperty, so a missing key parses back to the same
		// number and is not logged as a change.
		String strValue = configProperty.getProperty(key, Integer.toString(defaultValue)).trim();
		if (StringUtil.isEmpty(strValue)) return defaultValue;
		try {
			value = Integer.parseInt(strValue);
		} catch (Exception e) {}

		if (AgentCore.initializing) {
			Logger.info(key+" : "+strValue); 
		} else {
			if (value != defaultValue) {
				Logger.info("Config Changed > "+key+" : "+strValue+" [ Old Value = "+defaultValue+" ]");
			}
		}
		return value;
	}


	private static boolean getBooleanProperty(String key, boolean defaulValue) {
		// A missing key becomes the default's text. Only "true" in any letter case gives true, so
		// "yes" or "1" reads as false.
		String strValue = configProperty.getProperty(key, String.valueOf(defaulValue)).trim();
		boolean value = strValue.toLowerCase().equals("true");
		
		// A key present with a blank value returns the default without logging.
		if (StringUtil.isEmpty(strValue)) return defaulValue;

		if (AgentCore.initializing) {
			Logger.info(key+" : "+value);		
		} else {
			if (value != defaulValue) {
				Logger.info("Config Changed > "+key+" : "+value+" [ Old Value = "+defaulValue+" ]");
			}
		}

		return value;
	}
	
	
	/**
	 * Returns null for a missing or empty value; otherwise it splits on any of the characters in
	 * str and trims each token. For example, "a, b ,c" gives ["a", "b", "c"], while ",," gives an
	 * empty list rather than null.
	 */
	private static List getListProperty(String key, String str) {
		String value = configProperty.getProperty(key);
		
		if (StringUtil.isEmpty(value)) return null;

		List values = new ArrayList();
		if (value != null) {
			if (AgentCore.initializing) {
				Logger.info(key+" : "+value);
			}
			StringTokenizer st = new StringTokenizer(value, str);
			while(st.hasMoreTokens()) {
				values.add(st.nextToken().trim());
			}
		}
		return values;
	}
	
	/**
	 * Writes only agent_info.id and asks for the key to be appended when the file lacks it, so a
	 * first start without the key still persists the generated ID.
	 */
	public static void saveAgentIdConfig() {
		Properties prop01 = new Properties();
		prop01.put("agent_info.id", agentId);
		saveConfigProperties(prop01, true);
	}

	/**
	 * Public callers get addMissing false, so any given key that the file does not already contain
	 * is not written.
	 */
	public static boolean saveConfigProperties(Properties config) {
		return saveConfigProperties(config, false);
	}
	
	
	
	/**
	 * Rewrites the config file in place. It first makes a timestamped backup, then copies the file
	 * line by line to a temp file. Any non-comment line whose key is one of the given keys is
	 * replaced by "key=value". Keys absent from the file are appended at the end only when
	 * addMissing is set.
	 */
	private static boolean saveConfigProperties(Properties config, boolean addMissing) {
		// The backup name appends a timestamp in Constants.dateFormat3; the temp name appends the
		// current milliseconds.
		final String  bakFileName	=configFile+"_"+Constants.dateFormat3.format(new Date(System.currentTimeMillis()));
		final String  tmpFileName	=configFile+"_tmp_"+System.currentTimeMillis();

		BufferedReader bIn = null;
		BufferedWriter bOut = null;
		ArrayList      keys = new ArrayList();
		ArrayList      written = new ArrayList();
		
		String line = null;
		Enumeration propertyNames = null;
		
		propertyNames =  config.keys();
		while(propertyNames.hasMoreElements()) {
			keys.add((String)propertyNames.nextElement());
		}
		
		try{
			// The backup copy is made before reading, so a failure later in the method leaves the
			// original and its copy in place.
			Util.copyFile(configFile,bakFileName);
			bIn = new BufferedReader(new FileReader(configFile));
			bOut = new BufferedWriter(new FileWriter(tmpFileName));
			
			while ((line = bIn.readLine()) != null) {
					
				// Comment lines are copied unchanged, so a key that appears only after "#" is
				// never replaced.
				if(!line.startsWith("#")){
					// For a line such as "agent_info.id = old" the key is "agent_info.id" and the
					// whole line becomes "agent_info.id=<new>". A line without "=" is compared as
					// a whole and untrimmed.
					int tempIdx = line.indexOf("=");
					String key, lineKey;
					if(tempIdx>=0){
						lineKey = line.substring(0,tempIdx).trim();
					} else{
						lineKey = line;
					}
					// Each line is checked against every given key. A key that appears on several
					// lines is replaced on each of them and recorded once per match.
					for(int i=0; i<keys.size();i++){
						key = (String)keys.get(i);
						if(lineKey.equals(key)){
							line = key+"="+config.getProperty(key);
							written.add(key);
						}	
					}					
				}
				bOut.write(line+"\n");
			}
			// Only keys that matched no line are appended, each as "key=value", after the last
			// copied line.
			for(int i=0; addMissing && i<keys.size();i++){
				String missingKey = (String)keys.get(i);
				if(!written.contains(missingKey)){
					bOut.write(missingKey+"="+config.getProperty(missingKey)+"\n");
				}
			}
			bIn.close();
			bOut.close();
			
			// The original is deleted before the temp file is renamed onto its path; the return
			// values of delete and renameTo are not checked.
			new File(configFile).delete();
			new File(tmpFileName).renameTo(new File(configFile));	
			// During startup the caller is still inside loadAgentInfo, so the reread is left to
			// that ongoing load and happens only outside startup.
			if (!AgentCore.initializing) {
				reloadConfig();  
			}
			return true;
		} catch(Exception e) {
			Logger.error("saveConfigProperties error : "+e.getMessage());
			return false;
		} finally {
			closeQuietly(bIn, bOut);
		}
	}
	
	/**
	 * Replaces a block that begins with a "# GroupKey:<key>" line. The marker line is kept, the
	 * lines after it that start with key are dropped, and the new entries are written just before
	 * the first line that does not, or at the end of the file. The file is always reloaded afterwards, even during
	 * initialization.
	 */
	public static boolean saveConfigGroupProperties(String key, ArrayList configs) {
		final String  bakFileName	=configFile+"_"+Constants.dateFormat3.format(new Date(System.currentTimeMillis()));
		final String  tmpFileName	=configFile+"_tmp_"+System.currentTimeMillis();
		
		BufferedReader bIn = null;
		BufferedWriter bOut = null;
		String line = null;
		boolean inGroup = false;
		boolean miss = false;
		
		try{
			Util.copyFile(configFile,bakFileName);
			bIn = new BufferedReader(new FileReader(configFile));
			bOut = new BufferedWriter(new FileWriter(tmpFileName));
			
			while ((line = bIn.readLine()) != null) {
				// Inside a group, every line that starts with the key is dropped. The first line
				// that does not start with it ends the group and asks for the new entries to be
				// written ahead of it.
				if(inGroup ){
					if( line.startsWith(key) ){
						continue;
					} else{
						inGroup = false;
						miss = true;
					}
				}
				
				// The entries go before the line that ended the group. For example, with key
				// "apc", the lines "# GroupKey:apc", "apc.1=x", "apc.2=y", "other=z" become the
				// marker, then the new entries, then "other=z".
				if(miss){
					miss = false;
					Properties props;
					for(int i=0; i<configs.size();i++){
						props = (Properties)configs.get(i);
						
						// Each Properties object in configs becomes one block of text from
						// Util.propertiesToString, followed by a newline.
						final String strProperties = Util.propertiesToString(props,"" ) ;
						
						bOut.write(strProperties+"\n");
					}
				}
				
				if(line.startsWith("# GroupKey:"+key)){
					inGroup = true;
				}
				
				bOut.write(line+"\n");
			}
			// A group that runs to the end of the file never meets a non-matching line, so its
			// entries are written here instead.
			if(inGroup){
				for(int i=0; i<configs.size();i++){
					bOut.write(Util.propertiesToString((Properties)configs.get(i),"" )+"\n");
				}
			}
			bIn.close();
			bOut.close();
			
			new File(configFile).delete();
			new File(tmpFileName).renameTo(new File(configFile));
			reloadConfig();
			return true;
		} catch(Exception e) {
			Logger.error("saveConfigProperties error : "+e.getMessage());
			return false;
		} finally {
			closeQuietly(bIn, bOut);
		}
	}

	/** Closes a save's reader and writer, whichever are open; a close error is ignored. */
	private static void closeQuietly(BufferedReader bIn, BufferedWriter bOut) {
		if (bIn != null) {
			try {
				bIn.close();
			} catch (Exception ig) {
			}
		}
		if (bOut != null) {
			try {
				bOut.close();
			} catch (Exception ig) {
			}
		}
	}
	
	
    public static boolean isAgentEnabled() {
    	
    	return agentEnabled;
    }
    
    /**
     * Only the status codes 1, 2 and 6 count as a valid full license.
     */
    public static boolean isValidLicense() {
    	
    	    if(licCode == 1 || licCode == 2 || licCode == 6)
    		return true;
    	    else return false;
    			
    }
    
    /**
     * A valid full license always hides the lite edition, so this is true only when the full code
     * is not valid and licLiteCode is 4.
     */
    public static boolean isLiteVersion()
    {
    	if(isValidLicense())	return false;
    	
    	return licLiteCode == 4;
    	
    	
    }
    
    
    
	public static String getLogDir() {
		return logDir;
	}
    
	
	public static String getAgentSupportJarFileName() {
		if( isJDK345 )
		{
			return homeDir + File.separator + "quavilix_agent_support345.jar";	
		}
		else
			if ( isJDK6){
				return homeDir + File.separator + "quavilix_agent_support6.jar";			
			}
			else
			{
				if( isJDK78)
				{
					return homeDir + File.separator + "quavilix_agent_support7.jar";	
				}
			}
		
		return homeDir  + File.separator + "performance";
	}
	
	/**
	 * All log subdirectories hang off logDir, which loadConfig sets to <home>/log; before that
	 * they start with "null".
	 */
	public static String getPerformanceLogDir() {
		return getLogDir()+File.separator+"performance";
	}
	
	public static String getRequestHeaderLogDir() {
		return getLogDir()+File.separator+"request";
	}
	
	public static String getAccessLogDir() {
		return getLogDir()+File.separator+"access";
	}
	
	
	
	public static String getRejectLogDir() {
		return getLogDir()+File.separator+"reject";
	}
	
	public static String getAgentLogDir() {
		return getLogDir()+File.separator+"agent";
	}
	
	public static String getDumpDir() {
		return getLogDir()+File.separator+"dump";
	}
	
	public static String getLoadingClassDir() {
		return getLogDir()+File.separator+"class";
	}
		
	
	/**
	 * Yields <log>/agent/<agentName>_yyyyMMdd_HHmmss.log using the current time, so each call can
	 * return a different name.
	 */
	public static String getAgentLogFileName() {				
		SimpleDateFormat	formatter4	=	new	SimpleDateFormat("yyyyMMdd_HHmmss");
		
		return	getAgentLogDir() + File.separator + agentName+"_"+formatter4.format(Calendar.getInstance().getTime())+".log";
	}
	
	
	/**
	 * The caller owns the returned stream and must close it. On any error, such as a missing dump
	 * directory, it returns null after logging.
	 */
	public static PrintStream getServiceDumpStream(boolean isThread){

		try{
			FileOutputStream fos = new FileOutputStream(getDumpFileName(isThread));
			
			return new PrintStream(fos);

		}catch(Exception e){
			
			Logger.error("can't create dump file : "+e.getMessage());
		}
		return null;
	
	}
	
	
	
	/**
	 * Yields <log>/dump/<yyyyMMdd_HHmmss>_<agentName>_thread.dmp, or _service.dmp when isThread is
	 * false. Two calls within the same second give the same name.
	 */
	public static String getDumpFileName(boolean isThread){
		
		SimpleDateFormat	formatter4	=	new	SimpleDateFormat("yyyyMMdd_HHmmss");
		
		return	getDumpDir()+File.separator  
		+formatter4.format(new Date(System.currentTimeMillis()))
		+"_"+agentName+(isThread?"_thread":"_service")+".dmp";
	}
	
	/**
	 * Like getServiceDumpStream: the caller owns the stream, and null comes back when the file
	 * cannot be created.
	 */
	public static PrintStream getAutoDumpStream(boolean isDeadlock){

		try{
			FileOutputStream fos = new FileOutputStream(getAutoDumpFileName(isDeadlock));
			
			return new PrintStream(fos);

		}catch(Exception e){
			
			Logger.error("can't create dump file : "+e.getMessage());
		}
		return null;
	
	}
	
	
	
	/**
	 * Yields _deadlock.dmp or _synclock.dmp in the dump directory with the same timestamp and
	 * agent name pattern.
	 */
	public static String getAutoDumpFileName(boolean isDeadlock){
		
		SimpleDateFormat	formatter4	=	new	SimpleDateFormat("yyyyMMdd_HHmmss");
		
		return	getDumpDir()+File.separator  
		+formatter4.format(new Date(System.currentTimeMillis()))
		+"_"+agentName+(isDeadlock?"_deadlock":"_synclock")+".dmp";
	}
	
	
	/**
	 * A trace switched off returns false for every name. Otherwise a name is skipped only when it
	 * equals an ignore entry exactly, including case.
	 */
	public static boolean isExceptionTrace(String ex_name)
	{
		
		if( exceptionTrace == false) return false; 
		
		if ( (exceptionIgnore != null) && (exceptionIgnore.size() > 0)){
			List e = null;
			for (int i=0; i < exceptionIgnore.size(); i++) {
				if ( ex_name.equals((String)exceptionIgnore.get(i))) return false; 
			}
			return true;
		} else {
			return true;
		}												

	}
	
	
	public static boolean isJDBCDebug()
	{
		
		// JDBC debug needs all three switches, so turning off trace.enable alone disables it.
		if( traceEnable && traceJdbcEnable && traceJdbcDebugEnable  ) return true; 
	    
		return false;
		
	}
	
	
	/**
	 * Uses mkdir, which creates one level only, so the log dir must come before its subdirectories
	 * and patchset before upload and backup. A failed mkdir returns false without an exception,
	 * and any exception is swallowed.
	 */
	private static void createLogDirs(){
		
		File dir = null;
		String path  = null;
		
		try{
			path = getLogDir();
			dir = new File(path);
			if( ! dir.exists())
			{
				dir.mkdir();	
			}
			 
			path = getAgentLogDir();
			dir = new File(path);
			
			if( ! dir.exists())
			{
				dir.mkdir();	
			}
			
			
			accessLogDir = getAccessLogDir();
			dir = new File(accessLogDir);
			
			if( ! dir.exists())
			{
				dir.mkdir();	
			}
			
			
			path = getRejectLogDir();
			dir = new File(path);
			
			if( ! dir.exists())
			{
				dir.mkdir();	
			}		
			
			
			
			performanceLogDir = getPerformanceLogDir();
			dir = new File(performanceLogDir);
			
			if( ! dir.exists())
			{
				dir.mkdir();	
			}		
			
			File file = new File(getRequestHeaderLogDir());
			if( ! file.exists())
			{
				file.mkdir();	
			}		
			
			
			
			// The instrumented-class dump dir and the loading-class list dir are the same "class"
			// directory.
			instClassDumpDir = getLoadingClassDir();
			dir = new File(instClassDumpDir);
			
			if( ! dir.exists())
			{
				dir.mkdir();	
			}		

			loadingClassListDir =  getLoadingClassDir();
			dir = new File(loadingClassListDir);
			
			if( ! dir.exists())
			{
				dir.mkdir();	
			}
			
			
			File dumpFile = new File(getDumpDir());
			if( ! dumpFile.exists())
			{
				dumpFile.mkdir();	
			}		

			// The patchset directories live under the home dir, not under the log dir.
			File patchSetFile = new File(getPatchSetDir());
			if( ! patchSetFile.exists())
			{
				patchSetFile.mkdir();	
			}	
			
			
			
			File patchSetLogFile = new File(getPatchSetUploadDir());
			if( ! patchSetLogFile.exists())
			{
				patchSetLogFile.mkdir();	
			}	
			
			File patchSetbackupLogFile = new File(getPatchBackUPDir());
			if( ! patchSetbackupLogFile.exists())
			{
				patchSetbackupLogFile.mkdir();	
			}	
			
			
		}catch(Exception e){
			
		}
	}
	
	public static String getPatchSetDir(){
		return homeDir+File.separator+"patchset";
		
	}
	
	public static String getPatchSetUploadDir(){
		return homeDir+File.separator+"patchset"+File.separator+"upload";
	}
	
	public static String getPatchBackUPDir(){
		return homeDir+File.separator+"patchset"+File.separator+"backup";
	}
	
	
	
	private static int defaultCode(String licenseKey, String domainString) 
	{
		return 1;
	}
	
	/**
	 * Each Oracle check requires both the driver patch switch and its own wrapping switch.
	 */
	public static boolean isOracleJdbcConnectionTraceEnable()
	{		
		if( traceJdbcOracleDriverPatchEnable 
				&& traceJdbcOracleConnectionWrappingEnable) return true; 
		return false;
	}	

                                
	public static boolean isOracleJdbcPreparedStatementTraceEnable()
	{		
		if( traceJdbcOracleDriverPatchEnable 
				&& traceJdbcOraclePreparedStatementWrappingEnable ) return true; 
		
		return false;
	}	
	
	public static boolean isOracleJdbcCallableStatementTraceEnable()
	{		
		if( traceJdbcOracleDriverPatchEnable 
				&& traceJdbcOracleCallableStatementWrappingEnable ) return true; 
		
		return false;
	}	
	
	public static boolean isOracleJdbcStatementTraceEnable()
	{		
		if( (traceJdbcOracleDriverPatchEnable 
				&& traceJdbcOracleStatementWrappingEnable )){
			
			return true; 
		}
		
		
		return false;
	}	
	
	
	
	/**
	 * Builds a four-line text of the JDK version, log dir, agent IP and server IP, each as "name
	 * :value".
	 */
	public static String toValue()
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		pw.print("jdkVer :");
		pw.println(Config.jdkVer);
		
		pw.print("logDir :");
		pw.println(Config.logDir);
		
		pw.print("agentIp :");
		pw.println(Config.agentIp);
		
		pw.print("serverIP :");
		pw.println(Config.serverIP);
		
		return sw.toString();
	}
	
	/**
	 * Converts seconds to milliseconds in int arithmetic before widening. For example, 300 gives
	 * 300000; values above 2147483 seconds do not fit an int once multiplied.
	 */
	public static long getWasPredictCheckTime()
	{
		return wasPredictCheckTime * 1000;
	}
	
	/**
	 * Any name not starting with "Windows", such as "Linux" or "Mac OS X", is treated as Unix.
	 */
	public static void setOsName(String osName) {
		if (osName.startsWith("Windows")) {
			isWindow = true;
			isUnix = false;
		}else {
			isWindow = false;
			isUnix = true;
		}
		
	}
	
	/**
	 * Any VM type not starting with "IBM" is treated as HotSpot.
	 */
	public static void setJdkType(String jdkType) {
		if (jdkType.startsWith("IBM")) {
			isHotSpot = false;
			isIBM = true;
		}else {
			isHotSpot = true;
			isIBM = false;
		}
	}
		
	
	/**
	 * The same int-based conversion as getWasPredictCheckTime: the default of 60 gives 60000.
	 */
	public static long getLockIntervalTime()
	{
		return lockIntervalSeconds * 1000;
	}
	
	/**
	 * Joins the two statuses as "<full>||<lite>". Before loadLicenses has filled the map, it
	 * returns the fixed Unknown text for both parts.
	 */
	public static String getLicenseToString()
	{
		
			   	Object obj = licenseMap.get("license");
				Object obj2 = licenseMap.get("licenseLite");
				 
				if( obj == null || obj2 == null)
				{
					return "Unknown^-1^Unknown||Unknown^-1^Unknown";
				}
				
				String back = obj.toString()+"||"+obj2.toString();
			
		return back;
		
	}
	
	
	
	/**
	 * Returns null until loadLicenses has run.
	 */
	public static LicenseStatus getLicenseObj()
	{
		Object obj =  licenseMap.get("license");
		 
		return (LicenseStatus)obj;
	}
	
	public static LicenseStatus getLicenseLiteObj()
	{
		Object obj =  licenseMap.get("licenseLite");
		return (LicenseStatus)obj;
	}
	
	public static void setMateStart(boolean flag)
	{
		mateStart = flag;
	}
	


	public static boolean isMateStart()
	{
		return mateStart;
	}


	public static List getPostTraceList() {
		return postTraceList;
	}	
	
	
	public static boolean isTcpSendEnable()
	{
		return  serverTcpPortEnable;
	}
	
	/**
	 * Always the opposite of isTcpSendEnable, so exactly one transport is reported as enabled.
	 */
	public static boolean isUdpSendEnable()
	{
		return  !serverTcpPortEnable;
	}
	
	/**
	 * True when either the full or the lite status reports a valid license. It is false when both
	 * are invalid or when the map has no entries.
	 */
	public static boolean isLicenseVaild(){
		
		LicenseStatus liStatus = (LicenseStatus) licenseMap.get("license");
		LicenseStatus litelicenseStatus = (LicenseStatus)licenseMap.get("licenseLite");
		
		boolean full = false;
		boolean lite = false;

		
		if(liStatus != null)
		{
			full = liStatus.isLicenseValid();
		}
		
		if(litelicenseStatus != null)
		{
			lite =litelicenseStatus.isLicenseValid();
		}
		 
		if( full == false && lite == false)
		{
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Does nothing for an empty full key. Otherwise it evaluates the key again and, for the
	 * statuses 2, 6 and 3, compares L26.getExipreDay with the current time in milliseconds.
	 */
	public static void licenseExpireChk()
	{
		if( StringUtil.isEmpty(licenseKey))
			return;

		int currentStatus = L26.loadLic(licenseKey, "J2EE");
		
		Object obj = licenseMap.get("license");
	
		// Both conditions must hold, and the full entry must exist. Only the stored status changes
		// to 3 and its message is replaced; licCode is left as it was.
		if (obj != null &&
			(currentStatus == 2 || 
					currentStatus == 6 ||
					currentStatus == 3
			)&&			
					
			(L26.getExipreDay() < System.currentTimeMillis()))
		{
		
			String message      = "agent.license=Quavilix for J2EE V" + AgentInfo.version + " : "+ L26.getExpireMessage();
			Logger.info(message);
			
			LicenseStatus liStatus  = (LicenseStatus)obj;
	
			liStatus.setMessage(L26.getExpireMessage());
			liStatus.setName(licenseKey);
			liStatus.setStatusCode(3);  		
	
		}
	}
	
	public static String getSystemID() {
		return systemId;
	}
	
}

/*
 * Holds the agent's whole configuration in static fields, filled from a properties file whose
 * location comes from JVM system properties. loadConfig runs at start: it resolves the home and
 * config paths, creates the log directories, sets the JDK, OS and VM flags, reads the file,
 * resolves the agent name and port, and then calls loadAgentInfo, loadServerConfig and
 * loadAgentLogLevel in that order. reloadConfig rereads the same file and repeats only those three
 * loaders, and both save methods end by calling reloadConfig. The load helpers all read the shared
 * configProperty and, for most scalar settings, take the field's current value as the default, so
 * a key left out of the file keeps the present setting across reloads. While
 * AgentManager.initializing is set they log every value, and afterwards only values that differ.
 * License state is kept in licCode, licLiteCode and the licenseEntities map, which the query
 * methods at the end read.
 */
package com.dalrimex.j2ee.agent.config;

import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.Apc2MethodConfig;
import com.dalrimex.j2ee.agent.bcel.entity.ConfigGroup;
import com.dalrimex.j2ee.agent.bcel.entity.ConfigGroup2;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileManager;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonMethodConfig;
import com.dalrimex.j2ee.agent.config.entity.FemUriConfig;
import com.dalrimex.j2ee.agent.core.AgentManager;
import com.dalrimex.j2ee.agent.entity.SlcConfig;
import com.dalrimex.j2ee.agent.entity.ValidationResult;
import com.dalrimex.j2ee.agent.lic.L;
import com.dalrimex.j2ee.agent.lic.L26;
import com.dalrimex.j2ee.agent.log.Level;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.AgentVersion;
import com.dalrimex.j2ee.agent.util.BuildInfo;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.TimeUtil;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Every member is static, so each setting is process-wide and read directly by other classes;
 * apart from licenseEntities no field is synchronized or volatile.
 */
public class Config {

	/**
	 * Set from the java.version system property in loadConfig; the version flags below are derived
	 * from its prefix.
	 */
	public static String jdkVer = "";
	public static boolean isWindow = false;
	public static boolean isUnix = false;
	public static boolean isJDK3 = false;
	public static boolean isJDK4 = false;
	public static boolean isJDK5 = false;
	public static boolean isJDK6 = false;
	public static boolean isJDK7 = false;
	public static boolean isJDK8 = false;
	/**
	 * Group flags cover several versions: isJDK34 is set for 1.3 and 1.4, isJDK345 for 1.3 to 1.5,
	 * isJDK56 for 1.5 and 1.6, isJDK78 for 1.7 and 1.8, isJDK5678 for 1.5 to 1.8, and isJDK678 for
	 * 1.6 to 1.8. A version string that starts with none of "1.3" to "1.8" leaves every flag
	 * false.
	 */
	public static boolean isJDK34 = false;
	public static boolean isJDK345 = false;
	public static boolean isJDK56 = false; // 1.5, 1.6
	public static boolean isJDK78 = false;
	public static boolean isJDK5678 = false;
	public static boolean isJDK678 = false;

	/**
	 * Set by setJdkType from Util.getVMType; after loadConfig exactly one of isHotSpot and isIBM
	 * is true.
	 */
	public static boolean isHotSpot = false;
	public static boolean isIBM = false;
	/**
	 * Written by loadAgentLogLevel, which falls back to OFF when log.level is missing or is not a
	 * level name that Level.toLevel recognises.
	 */
	public static Level LogLevel = Level.OFF;
	public static boolean isConsoleOutPut = false;

	public static String jdbcDriverVersion = null;

	// --------------------------------------------------
	// agent homedir, config, getLogDir(), (properties 경로)
	// --------------------------------------------------
	public static String homeDir = null;
	/**
	 * Replaced by a full path under homeDir in loadConfig once both system properties are present;
	 * this path is where the manifest build information is read from.
	 */
	public static String agentLibJarFileName = "quavilix_agent.jar"; // default
																		// value
	public static String logDir = null;
	/**
	 * Built as homeDir/config/confFileName; it stays null when either system property is missing,
	 * so the later new File(configFile) in loadConfig throws and its catch block disables the
	 * agent.
	 */
	public static String configFile = null;
	public static String confFileName = null;

	public static File configFileProperty = null;
	/**
	 * Replaced as a whole on every load and reload; each load helper reads it, so it must be set
	 * before any of them is called.
	 */
	public static Properties configProperty;

	// --------------------------------------------------
	// server ip, ports(통신용 tcp, udp)
	// --------------------------------------------------
	public static String serverIP = "";
	/**
	 * The load methods read only the TCP ports from the file; loadConfig's startup log prints
	 * these UDP values.
	 */
	public static int serverUdpCommPort = 7701;
	public static int serverUdpTracePort = 7702;
	public static int serverTcpCommPort = 7701;
	public static int serverTcpTracePort = 7702;
	/**
	 * Chooses the transport: isTcpSendEnable returns this flag and isUdpSendEnable returns its
	 * negation, so exactly one of them is true.
	 */
	public static boolean serverTcpPortEnable = true;

	// --------------------------------------------------
	// license codes
	// --------------------------------------------------
	public static int licCode = 3;
	/**
	 * isLiteVersion is true only when the main license is not valid and this code equals 4.
	 */
	public static int licLiteCode = 3;

	// --------------------------------------------------
	// agent ip, name, port
	// --------------------------------------------------
	public static String agentIp = null; // default =null
	/**
	 * Bytes of the local host address, set only in loadConfig; it stays null if the lookup fails,
	 * and an agent_info.ip value changes agentIp but not these bytes.
	 */
	public static byte[] AGENT_IP = null; // default=null
	/**
	 * Refreshed from agentName in both loadConfig and loadAgentInfo whenever the name is read.
	 */
	public static byte[] AGENT_NAME = "WL01".getBytes(); // default=WL01
	public static String prevAgentName = ""; // default=""
	/**
	 * May still end with '*' as written in the file; getAgentName strips that suffix and
	 * getAgentNameDirect returns the name unchanged.
	 */
	private static String agentName = "WL01"; // default=WL01
	/**
	 * agentNamePrefix, agentPortPrefix and agentPortSeq hold values only in the '*' naming mode;
	 * loadAgentInfo branches on whether they are null.
	 */
	public static String agentNamePrefix = null;
	/**
	 * Stays -1 until loadAgentInfo reads agent_info.port, so the first load always differs and
	 * starts the client listener.
	 */
	public static int agentPort = -1; // default -1
	public static int agentPortSeq = -1; // default -1
	public static String agentPortPrefix = null;

	// --------------------------------------------------
	// license keys
	// --------------------------------------------------
	private static String agentLicense = null;
	private static String agentLiteLicense = null;

	/**
	 * Snapshots taken at the start of each loadAgentInfo run, so the apply methods validate a key
	 * again only when it differs from the previous load.
	 */
	private static String lastAgentLicense = null;
	private static String lastAgentLiteLicense = null;
	/**
	 * Holds the ValidationResult entries under "license" and "licenseLite", created on the first
	 * applyLicense call; the map is synchronized but its entries are changed in place.
	 */
	private static Map licenseEntities = Collections
			.synchronizedMap(new HashMap());

	public static String fileEncoding = "KSC5601";

	// --------------------------------------------------
	// boolean variables(기본 옵션 관련)
	// --------------------------------------------------
	private static boolean agentEnabled = true;
	/**
	 * Written only by applyLegacyLicense.
	 */
	private static boolean licenseValid = true;

	// --------------------------------------------------
	// trace config
	// --------------------------------------------------
	public static boolean traceEnable = true;

	public static boolean traceJdbcDebugEnable = false;
	public static boolean traceJdbcDebugStackTraceEnable = false;

	public static boolean traceJdbcEnable = true;
	public static boolean traceJdbcDatasource = true;
	public static boolean traceJdbcDatasourceCache = true;
	public static boolean traceJdbcApplicationInfo = false;
	public static int traceJdbcApplicationInfoType = 1;
	public static boolean traceJdbcConnLeakEnable = false;
	public static boolean traceJdbcConnLeakAutoClose = false;
	/**
	 * Null when the prefix list key is missing or empty; otherwise it is an array copy of the
	 * trimmed list.
	 */
	public static String[] jdbcDriverManagerPoolNamePrefixes = null;

	/**
	 * Each isOracleJdbc...TraceEnable method needs this flag and the matching per-type flag below
	 * it to both be true.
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
	 * Exception class names compared exactly by isExceptionTrace; null means no exception is
	 * ignored.
	 */
	public static ArrayList exceptionIgnore = null;

	public static boolean nioTrace = true;
	public static boolean nioListTrace = false;
	public static boolean fioTrace = true;
	public static boolean fioListTrace = false;

	/**
	 * Null when trace.ignore.url is missing or empty, otherwise the trimmed comma-separated
	 * entries.
	 */
	public static String[] ignoreUrl = null;
	public static String ipHeaderKey;// ip header를 가져와야할때;

	public static int requestParameterTruncateValueLen = 150;

	public static boolean traceMethodParameterValue = true;
	public static boolean traceMethodReturnValue = true;
	public static int traceMethodTruncateValueLen = 50;

	// --------------------------------------------------
	// dump
	// --------------------------------------------------
	public static boolean serviceDump = false;
	public static boolean serviceDumpThread = false;
	public static int serviceDumpLimit = 100;
	public static int serviceDumpInterval = 60;

	// --------------------------------------------------
	// SLC
	// --------------------------------------------------
	public static boolean slcOn = false;
	public static int slcType = 1;
	public static String slcMessage = "System is busy, connect later";
	public static String slcRedirectUrl = "/busy.html";
	public static int slcServiceLimit = 100;
	public static boolean slcUriOn = false;
	/**
	 * Maps a URI to its SlcConfig; loadAgentInfo sets it to null when service.slc.uri.names is
	 * absent, and a malformed entry keeps the previous map.
	 */
	public static HashMap slcUri = new HashMap();

	public static int _removeActiveServiceDuration = -1;

	// --------------------------------------------------
	// APC(세부적인 클래스 지정 계측)
	// --------------------------------------------------
	public static ArrayList apcPrefix = null;
	public static boolean apcWebappClasses = false;
	public static ArrayList apcFilterClassesPattens = new ArrayList();
	/**
	 * Maps class name to ConfigGroup2 from the numbered parameter capture keys; it is null when no
	 * entry parses.
	 */
	public static HashMap hmApc2ClassConfig = null;

	/**
	 * The single shared manager; loadAgentInfo passes it the whole property set and asks it to
	 * retransform or reschedule when relevant settings change.
	 */
	public static DynamicProfileManager dynamicProfileManager = new DynamicProfileManager(
			false);

	/**
	 * Cleared in loadConfig for 1.3 and 1.4 VMs, and for 1.5 when isIBM is set.
	 */
	public static boolean isDynamicProfilingSupport = true;
	public static boolean _dynamicProfileModeEnable = true;

	public static boolean dynamicProfileEnable = true;

	/**
	 * Maps class name to ConfigGroup; unlike the parameter capture map, a reload that finds no
	 * entries keeps the previous value.
	 */
	public static HashMap hmJavaDaemonStartTxConfig = null;
	public static boolean isJavaDaemonStartTxConfigInterface = false;

	public static boolean accessLogEnable = false;
	public static String accessLogDir = null;

	public static boolean performanceLogEnable = false;
	public static String performanceLogDir = null;

	public static boolean loadingClassListEnable = false;
	public static ArrayList loadingClassIgnorePattens = new ArrayList();
	public static String loadingClassListDir = null;

	public static boolean loggingRequestHeaderInfoEnable = false;
	public static boolean instClassDumpEnable = false;

	public static String instClassDumpDir = null;

	public static String[] httpPostRequestKeys = null;
	public static String[] httpGetRequestKeys = null;

	public static HashMap hmIgnoreAddress = new HashMap();
	public static HashMap hmMonAddress = new HashMap();

	// fem injection uri list;
	public static FemUriConfig femUriConfig = null;

	public static boolean femCallbackSameUri = false;

	public static boolean femInjectionEnable = false;

	public static boolean isWasPredictEnable = true;// 사용을 true, default
	/**
	 * Seconds; getWasPredictCheckTime returns the value in milliseconds.
	 */
	public static int wasPredictCheckTime = 300;// 초단위

	public static boolean wasjmxPerformanceTrace = true;

	public static boolean wasjmxMemoryTrace = true;
	public static boolean wasjmxOSTrace = true;
	public static boolean wasjmxClassLoaderTrace = true;
	public static boolean wasjmxThreadTrace = true;
	public static boolean wasBackEndServiceTrace = true;
	public static boolean wasDatabaseinformationTrace = false;
	public static boolean sysPropertiesLogWrite = false;

	public static boolean isTimeBaseLockDectect = false;
	public static boolean readAgentHomeJVM = true;
	public static boolean readAgentConfigJVM = true;

	// ----------------------------------------------
	// lock monitor
	// ----------------------------------------------
	public static boolean islockMonitorEnable = false;
	public static boolean isLockMonitorThreadDumpEnable = false;
	public static int LockMonitorThreadDumpInterval = 120;
	/**
	 * loadAgentInfo can only lower this value: it adopts lock.monitor.interval only when the
	 * configured value is smaller.
	 */
	private static int lockIntervalSec = 60;
	// ----------------------------------------------
	// ejb session bean
	// ----------------------------------------------
	public static String ejbSessionClassInterfaceName = null;
	public static ArrayList ejbSessionClassNamePatterns = null;
	public static ArrayList ejbSessionClassMethodNames = null;
	public static ArrayList ejbSessionClassMethodNameFilters = null;

	public static boolean wasjmxCpuUsageCalcEnable = false;

	public static boolean isUdpSendCompressEnable = false;
	public static boolean isCompressFastSpeedEnable = true;
	public static ArrayList udpSendOtherIpsList = null;

	public static boolean isActiveNameClipping = true;
	/**
	 * loadAgentInfo raises any configured value below 10 up to 10.
	 */
	public static int activeNameClippingNameLenth = 50;

	public static boolean isRequstWaitTimeEnable = false;

	public static boolean isTraceStackRebuild = false;
	public static boolean _isDebugActiveServiceSendInfo = false;
	public static boolean _isDebugActiveServiceManageInfo = false;
	public static boolean _isTraceThreadSyncMapEnable = false;
	public static boolean _isActiveCountCheckEnable = false;
	public static boolean _isDebugActiveThreadControl = false;
	// --------------------------------------------------
	// trace session, jsession id cookie name
	// --------------------------------------------------
	private static String unusedName = null;
	public static boolean isTraceSession = true;
	public static String traceCookieName = "JSESSIONID";

	/**
	 * Set through setMateStart; applyLicense consults it when it sets both license statuses.
	 */
	private static boolean mateStart = false;

	public static boolean _debugLiveGetConnection = false;
	public static boolean _debugLiveReturnConnection = false;
	public static boolean _debugSLC = false;

	private static ArrayList postTraceList = null;

	/**
	 * Null when the key is missing or yields no tokens.
	 */
	public static ArrayList traceUserIdReqestHeaderNameList = null;

	public static boolean userAgentRejectPatternEnable = false;
	public static ArrayList userAgentRejectPatterns = null;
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
	 * isUserAgentBlacklist looks keys up by the StringUtil.getTextId value of a user agent string.
	 */
	public static HashMap hmBlackList = new HashMap();

	public static String secuLogicSiteCode = "site-code";
	public static String secuLogicSiteName = "site-name";

	public static boolean secuLogicSendEnable = false;
	/**
	 * A change of secuLogicIp or either of these ports reconnects through
	 * AgentManager.reconnectSecuLogic; the site name and code apply without a reconnect.
	 */
	public static int secuLogicTcpCommPort = 7721;
	public static int secuLogicTcpTxPort = 7722;
	public static String secuLogicIp = "127.0.0.1";

	/**
	 * Any exception while computing the id or looking it up yields false, the same as a miss.
	 */
	public static boolean isUserAgentBlacklist(String userAgent) {
		try {
			String userAgentId = StringUtil.getTextId(userAgent);
			Object object = hmBlackList.get(userAgentId);
			if (object != null) {
				return true;
			}

			return false;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * The JDK detection runs even when the agent has been disabled for missing properties, so the
	 * version flags are set in every case; a failure at any later step disables the agent.
	 */
	public static void loadConfig() {
		FileInputStream fis = null;

		try {
			// ----------------------------------------------------------------------------------
			// quavilix_home property check
			// ----------------------------------------------------------------------------------
			homeDir = System.getProperty("quavilix_home");

			if (null == homeDir) {
				homeDir = System.getProperty("dalrimex_home");
			}
			// ----------------------------------------------------------------------------------
			// quavilix_config property check
			// ----------------------------------------------------------------------------------
			confFileName = System.getProperty("quavilix_config");

			if (null == confFileName) {
				confFileName = System.getProperty("dalrimex_config");
			}

			// A missing home or config name disables the agent but does not return; configFile
			// stays null, and the file read below then throws into the outer catch.
			if (homeDir == null || confFileName == null) {
				agentEnabled = false;
			} else {
				// Util.isJDK134 picks which agent jar's manifest gives the build information
				// logged further down.
				if (Util.isJDK134()) {
					agentLibJarFileName = homeDir + File.separator
							+ "quavilix_agent_jdk134.jar";
				} else {
					agentLibJarFileName = homeDir + File.separator
							+ "quavilix_agent_jdk156.jar";
				}

				configFile = homeDir + File.separator + "config"
						+ File.separator + confFileName;

				logDir = homeDir + File.separator + "log";

				// Printed to standard output because the Logger level has not been loaded yet at
				// this point.
				System.out.println(configFile);
				ConfigFile cf = new ConfigFile(configFile);
				cf.load();

				// Needs logDir, which is set just above; createLogDirs creates each directory one
				// level at a time.
				createLogDirs();
			}

			jdkVer = System.getProperty("java.version");

			try {
				// For example "1.8.0_291" sets isJDK8, isJDK78, isJDK678 and isJDK5678; "1.5.0"
				// sets isJDK5, isJDK345, isJDK56 and isJDK5678.
				if (jdkVer.startsWith("1.3")) {
					isJDK3 = true;
					isJDK34 = true;
					isJDK345 = true;
				} else {
					if (jdkVer.startsWith("1.4")) {
						isJDK4 = true;
						isJDK34 = true;
						isJDK345 = true;
					} else {
						if (jdkVer.startsWith("1.5")) {
							isJDK345 = true;
							isJDK5 = true;
							isJDK56 = true;
							isJDK5678 = true;
						} else {

							if (jdkVer.startsWith("1.6")) {
								isJDK6 = true;
								isJDK678 = true;
								isJDK56 = true;
								isJDK5678 = true;
							} else {

								if (jdkVer.startsWith("1.7")) {
									isJDK7 = true;
									isJDK78 = true;
									isJDK678 = true;
									isJDK5678 = true;
								} else {
									if (jdkVer.startsWith("1.8")) {
										isJDK8 = true;
										isJDK78 = true;
										isJDK678 = true;
										isJDK5678 = true;
									}
								}
							}
						}
					}
				}
				// The "Unknown" fallback does not start with "Windows", so setOsName then marks
				// the host as Unix.
				String os_name = Util.getSystemProperties("os.name", "Unknown");
				setOsName(os_name);

				String jdk_type = Util.getVMType();
				setJdkType(jdk_type);

				if (isJDK34)
					isDynamicProfilingSupport = false;
				else {
					if (isJDK5 && isIBM)
						isDynamicProfilingSupport = false;
				}

			} catch (Exception ex) {
			}

			// Reads the config file into configProperty, which every later loader uses; the stream
			// is closed in the finally block.
			configFileProperty = new File(configFile);
			fis = new FileInputStream(configFileProperty);
			configProperty = new Properties();
			configProperty.load(fis);

			// Read without trimming; if agent_info.name is missing, agentName is null, the
			// endsWith call throws and the outer catch disables the agent.
			agentName = configProperty.getProperty("agent_info.name");

			// ----------------------------------------------------------------------------------
			// agent name ending in '*': pick a free port sequence and derive
			// the agent name and port from it
			// ----------------------------------------------------------------------------------
			if (agentName.endsWith("*") && agentName.length() == 4) {
				agentNamePrefix = agentName.substring(0, 3);

				String portStr = loadTrimmedString("agent_info.port", "7701");

				// With a port that is not four characters long, agentPortPrefix stays null and
				// agentName keeps its '*', so getAgentName returns only the first three
				// characters.
				if (portStr.length() == 4) {
					agentPortPrefix = portStr.substring(0, 3);

					agentPortSeq = findFreePortSeq(agentNamePrefix,
							agentPortPrefix);
					agentPort = Integer.parseInt(agentPortPrefix
							+ agentPortSeq);

					agentName = agentNamePrefix + agentPortSeq;
				}
			} else {
				agentNamePrefix = null;
				agentPortPrefix = null;
				agentPortSeq = -1;
			}

			AGENT_NAME = agentName.getBytes();

			try {
				// Failure is ignored, leaving agentIp and AGENT_IP at their earlier values;
				// loadAgentInfo may later replace agentIp from agent_info.ip.
				agentIp = InetAddress.getLocalHost().getHostAddress();
				AGENT_IP = agentIp.getBytes();
			} catch (Exception e) {
			}

			// ----------------------------------------------------------------------------------
			if (agentEnabled) {
				// Agent jar-file manifest info
				Map buildInfos = BuildInfo
						.readManifestInfo(agentLibJarFileName);
				// Each part of the startup title is left out when its manifest value is null; for
				// example a build time of "20200101_1200" is shown as "2020-01-01 12:00".
				Object buildTime = buildInfos.get("buildTime");
				Object releaseType = buildInfos.get("releaseType");
				Object revision = buildInfos.get("revision");

				Logger
						.logTitle(
								"Starting "
										+ "Quavilix for J2EE agent"
										+ ", Ver "
										+ AgentInfo.VERSION
										+ (releaseType == null ? ""
												: (", Release State ("
														+ releaseType + ")"))
										+ (buildTime == null ? ""
												: (", Build Time ("
														+ TimeUtil
																.reformatDate(
																		buildTime
																				.toString(),
																		"yyyyMMdd_HHmm",
																		"yyyy-MM-dd HH:mm")
														+ ")"))
										+ (revision == null ? ""
												: (", Revision (" + revision + ")")),
								2);

				// The suffix is appended only here, once per loadConfig call, for a release type
				// equal to "beta" in any letter case.
				if (releaseType != null
						&& releaseType.toString().toLowerCase().equals("beta")) {
					AgentInfo.VERSION += "_BETA";
				}
			}

			// Only reports the two flags; neither is reassigned in this class, so both messages
			// show their defaults.
			if (!readAgentHomeJVM) {
				Logger.info("Read Config  Agent Home First : Elevsior Mate Filter");
			} else {
				Logger.info("Read Config  Agent Home First : System Properties ");
			}

			if (!readAgentConfigJVM) {
				Logger.info("Read Config  Agent Config First : Elevsior Mate Filter");
			} else {
				Logger.info("Read Config  Agent Config First : System Properties ");
			}

			// ----------------------------------------------------------------------------------

			loadAgentInfo();

			loadServerConfig();

			loadAgentLogLevel();

			// Prints the UDP port fields, not the TCP ones that loadServerConfig reads from the
			// file.
			if (agentEnabled) {
				Logger.logTitle("Setting agent info", 1);

				Logger.info("Agent config file : " + configFile);
				Logger.info("Genaral Setting");
				Logger.info("Agent Name : " + agentName);
				Logger.info("Server IP : " + serverIP);
				Logger.info(" Server common port : " + serverUdpCommPort);
				Logger.info("Server Trace port : " + serverUdpTracePort);
				Logger.info("Log file : " + getAgentLogFileName());
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.err
					.println("[Quavilix for J2EE] configuration file( "
							+ configFile
							+ " ) can't be read");
			System.err.println("[Quavilix for J2EE] agent is disabled");
			agentEnabled = false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	public static void loadAgentLogLevel() {
		// The value is upper-cased first, so "debug" and "DEBUG" give the same level; an unknown
		// name gives OFF.
		LogLevel = Level.toLevel(loadTrimmedString("log.level", "off")
				.toUpperCase(), Level.OFF);

		// Uses the current isConsoleOutPut as its default, so removing the key on reload keeps the
		// earlier setting.
		isConsoleOutPut = loadBoolean("log.console.enable", isConsoleOutPut);
	}

	/**
	 * A name ending in '*' returns its first three characters, for example "WL0*" gives "WL0".
	 */
	public static String getAgentName() {
		if (agentName.endsWith("*"))
			return agentName.substring(0, 3);

		return agentName;
	}

	public static String getAgentNameDirect() {
		return agentName;
	}

	/**
	 * Changes only agentName; AGENT_NAME keeps the old bytes until the next loadAgentInfo.
	 */
	public static void setAgentName(String agentNames) {
		agentName = agentNames;
	}

	/**
	 * Unlike loadConfig, it does not redo version detection or the '*' name resolution, and a
	 * failure is only logged, so agentEnabled keeps its value and any fields already updated stay
	 * changed.
	 */
	public static void reloadConfig() {
		FileInputStream fis = null;

		Logger.logTitle("Reloading config", 1);
		try {
			configFileProperty = new File(configFile);
			fis = new FileInputStream(configFileProperty);
			configProperty = new Properties();
			configProperty.load(fis);

			loadAgentInfo();

			loadServerConfig();

			loadAgentLogLevel();

		} catch (Exception e) {
			Logger.error("reloadConfig : " + e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Reads every connection setting first and applies them together, so a single differing value
	 * triggers one reconnect; for example changing only agent.common.tcp.timeout from 30 to 60
	 * still calls reconnectSenders.
	 */
	private static void loadServerConfig() {
		if (AgentManager.initializing)
			Logger.logTitle("Loading server config", 1);

		String ip = loadTrimmedString("server_info.ip", serverIP);
		// Applied directly and not part of the change check, so switching transport alone triggers
		// no reconnect here.
		serverTcpPortEnable = loadBoolean("agent.tcp.send.enable",
				serverTcpPortEnable);

		int commPort = loadInt("server_info.tcp.port.common", serverTcpCommPort);
		int tracePort = loadInt("server_info.tcp.port.trace", serverTcpTracePort);
		boolean nodelay = loadBoolean("agent.common.tcp.nodelay.enable",
				commonTcpNodelayEnable);
		int timeout = loadInt("agent.common.tcp.timeout", commonTcpTimeout);

		boolean changed = !(ip.equals(serverIP)
				&& (serverTcpCommPort == commPort)
				&& (serverTcpTracePort == tracePort)
				&& (commonTcpNodelayEnable == nodelay) && (commonTcpTimeout == timeout));
		if (changed) {
			serverIP = ip;
			serverTcpCommPort = commPort;
			serverTcpTracePort = tracePort;
			commonTcpNodelayEnable = nodelay;
			commonTcpTimeout = timeout;

			AgentManager.reconnectSenders();
		}

		secuLogicSendEnable = loadBoolean("seculogic.send.enable",
				secuLogicSendEnable);

		int seculogicPort = loadInt("seculogic.tcp.common.port",
				secuLogicTcpCommPort);
		int seclogicTxPort = loadInt("seculogic.tcp.tx.port", secuLogicTcpTxPort);

		String security_ip = loadTrimmedString("seculogic.ip", secuLogicIp);

		// Compared separately from the main server settings, so a change here reconnects only
		// through reconnectSecuLogic; it also stores the timeout read above into commonTcpTimeout.
		boolean is_changed = !(security_ip.equals(secuLogicIp)
				&& (secuLogicTcpCommPort == seculogicPort) && (secuLogicTcpTxPort == seclogicTxPort));

		if (is_changed) {
			secuLogicIp = security_ip;
			secuLogicTcpCommPort = seculogicPort;
			secuLogicTcpTxPort = seclogicTxPort;
			commonTcpTimeout = timeout;
			AgentManager.reconnectSecuLogic();
		}

		secuLogicSiteName = loadTrimmedString("seculogic.site.name",
				secuLogicSiteName);
		secuLogicSiteCode = loadTrimmedString("seculogic.site.code",
				secuLogicSiteCode);

	}

	/**
	 * Everything runs inside one try, so an exception stops the remaining settings while the ones
	 * already assigned keep their new values; the license snapshot is taken first so the apply
	 * methods can compare the old and new keys.
	 */
	public static void loadAgentInfo() {
		lastAgentLicense = agentLicense;
		lastAgentLiteLicense = agentLiteLicense;

		try {
			if (AgentManager.initializing)
				Logger.logTitle("Loading agent config", 1);

			// In the '*' mode agentName was derived from the free port sequence, so it is not read
			// from the file again.
			if (agentPortPrefix == null)
				agentName = loadTrimmedString("agent_info.name", agentName);

			agentIp = loadTrimmedString("agent_info.ip", agentIp);

			AGENT_NAME = agentName.getBytes();

			// In the '*' mode only a change of the first three port digits restarts the listener,
			// and the sequence is kept; for example 7701 changed to 8801 with sequence 3 gives
			// port 8803.
			if (agentNamePrefix != null) {
				String portStr = loadTrimmedString("agent_info.port", "7701");

				if (portStr.length() == 4) {
					String prefix = portStr.substring(0, 3);

					if (!agentPortPrefix.equals(prefix)) {
						agentPortPrefix = prefix;
						agentPort = Integer
								.parseInt(prefix + agentPortSeq);

						AgentManager.restartClientListener(agentPort);
					}
				}
			} else {
				// Outside the '*' mode any port difference restarts the listener; at start
				// agentPort is -1, so the configured port always triggers a start.
				int ap = loadInt("agent_info.port", agentPort);
				if (ap != agentPort) {
					agentPort = ap;

					AgentManager.restartClientListener(agentPort);
				}
			}

			// loadRawString returns the value from the file, not the given default, so deleting
			// the key sets the license to null.
			agentLicense = loadRawString("agent.license", agentLicense);
			agentLiteLicense = loadRawString("agent.lite.license",
					agentLiteLicense);

			fileEncoding = loadTrimmedString("agent_info.file.encoding",
					fileEncoding);

			agentEnabled = loadBoolean("agent.enable", agentEnabled);

			_removeActiveServiceDuration = loadInt(
					"_remove.active.service.duration.sec",
					_removeActiveServiceDuration);

			_isDebugActiveServiceSendInfo = loadBoolean(
					"_debug.active.service.send.info",
					_isDebugActiveServiceSendInfo);

			_isDebugActiveServiceManageInfo = loadBoolean(
					"_debug.active.service.manage.info",
					_isDebugActiveServiceManageInfo);

			_isDebugActiveThreadControl = loadBoolean(
					"_debug.active.control.send.info",
					_isDebugActiveThreadControl);

			_isTraceThreadSyncMapEnable = loadBoolean(
					"trace.thread.sync.map.enable",
					_isTraceThreadSyncMapEnable);

			_isActiveCountCheckEnable = loadBoolean(
					"_debug.active.service.send.pause",
					_isActiveCountCheckEnable);

			_debugLiveGetConnection = loadBoolean(
					"_debug.jdbc.live.connection.info",
					_debugLiveGetConnection);

			_debugLiveReturnConnection = loadBoolean(
					"_debug.jdbc.live.return.info",
					_debugLiveReturnConnection);

			_debugSLC = loadBoolean("_debug.slc.info", _debugSLC);

			// trace
			if (AgentManager.initializing)
				Logger.logTitle("Loading trace config", 1);

			traceEnable = loadBoolean("trace.enable", traceEnable);

			traceJdbcDebugEnable = loadBoolean("trace.jdbc.debug.enable",
					traceJdbcDebugEnable);

			traceJdbcDebugStackTraceEnable = loadBoolean(
					"trace.jdbc.debug.stacktrace.enable",
					traceJdbcDebugStackTraceEnable);

			traceJdbcEnable = loadBoolean("trace.jdbc.enable", traceJdbcEnable);
			isTraceJdbcWrapperClassAutoAttach = loadBoolean(
					"trace.jdbc.wrapper.class.auto.attach.enable",
					isTraceJdbcWrapperClassAutoAttach);

			traceJdbcDatasource = loadBoolean("trace.jdbc.datasource.enable",
					traceJdbcDatasource);

			traceJdbcDatasourceCache = loadBoolean(
					"trace.jdbc.datasource.cache.enable",
					traceJdbcDatasourceCache);

			traceJdbcApplicationInfo = loadBoolean(
					"trace.jdbc.application.info", traceJdbcApplicationInfo);

			traceJdbcApplicationInfoType = loadInt(
					"trace.jdbc.application.info.type",
					traceJdbcApplicationInfoType);

			// Only 1 and 2 are accepted; any other value, for example 3 or 0, is reset to 1.
			if ((traceJdbcApplicationInfoType != 1)
					&& (traceJdbcApplicationInfoType != 2))
				traceJdbcApplicationInfoType = 1;

			traceJdbcConnLeakEnable = loadBoolean(
					"trace.jdbc.connection.leak.trace",
					traceJdbcConnLeakEnable);

			traceJdbcConnLeakAutoClose = loadBoolean(
					"trace.jdbc.connection.leak.auto.close",
					traceJdbcConnLeakAutoClose);

			traceJdbcOracleDriverPatchEnable = loadBoolean(
					"_trace.jdbc.oracle.driver.patch.enable",
					traceJdbcOracleDriverPatchEnable);
			traceJdbcOracleConnectionWrappingEnable = loadBoolean(
					"trace.jdbc.oracle.connection.enable",
					traceJdbcOracleConnectionWrappingEnable);
			traceJdbcOraclePreparedStatementWrappingEnable = loadBoolean(
					"trace.jdbc.oracle.preparedstatement.enable",
					traceJdbcOraclePreparedStatementWrappingEnable);
			traceJdbcOracleCallableStatementWrappingEnable = loadBoolean(
					"trace.jdbc.oracle.callablestatement.enable",
					traceJdbcOracleCallableStatementWrappingEnable);
			traceJdbcOracleStatementWrappingEnable = loadBoolean(
					"trace.jdbc.oracle.statement.enable",
					traceJdbcOracleStatementWrappingEnable);
			traceCalcCpuTimeEnable = loadBoolean("trace.jmx.cputime.enable",
					traceCalcCpuTimeEnable);

			// Copied into an array because the prefixes are kept as String[]; a missing or empty
			// key sets the array to null.
			ArrayList jdbcDriverPoolNameList = loadList(
					"trace.jdbc.drivermanager.poolname.prefixes", ",");

			if ((jdbcDriverPoolNameList != null)
					&& (jdbcDriverPoolNameList.size() > 0)) {
				jdbcDriverManagerPoolNamePrefixes = new String[jdbcDriverPoolNameList
						.size()];

				for (int i = 0; i < jdbcDriverPoolNameList.size(); i++) {
					jdbcDriverManagerPoolNamePrefixes[i] = ((String) jdbcDriverPoolNameList
							.get(i));
				}
			} else {
				jdbcDriverManagerPoolNamePrefixes = null;
			}

			traceJdbcConnectionWrappingEnable = loadBoolean(
					"trace.jdbc.connection.enable",
					traceJdbcConnectionWrappingEnable);

			traceJdbcPreparedStatementWrappingEnable = loadBoolean(
					"trace.jdbc.preparedstatement.enable",
					traceJdbcPreparedStatementWrappingEnable);

			traceJdbcCallableStatementWrappingEnable = loadBoolean(
					"trace.jdbc.callablestatement.enable",
					traceJdbcCallableStatementWrappingEnable);

			traceJdbcStatementWrappingEnable = loadBoolean(
					"trace.jdbc.statement.enable",
					traceJdbcStatementWrappingEnable);

			traceJdbcResultsetWrappingEnable = loadBoolean(
					"trace.jdbc.resultset.enable",
					traceJdbcResultsetWrappingEnable);

			traceJdbcStatementCloseEnable = loadBoolean(
					"trace.jdbc.statement.close.enable",
					traceJdbcStatementCloseEnable);

			traceJdbcResultCloseEnable = loadBoolean(
					"trace.jdbc.resultset.close.enable",
					traceJdbcResultCloseEnable);

			traceSocketIOEnable = loadBoolean("trace.io.socket.enable",
					traceSocketIOEnable);

			traceSocketIOJDBCEnable = loadBoolean("trace.io.socket.jdbc.enable",
					traceSocketIOJDBCEnable);

			traceFileIOEnable = loadBoolean("trace.io.file.enable",
					traceFileIOEnable);

			// Replaced on every load, so removing the key clears the list to null.
			postTraceList = loadList("trace.method.param.names", ",");

			// ----------------------------------------------------------
			// user id tracing
			// ----------------------------------------------------------
			traceUserIdReqestHeaderNameList = loadList(
					"trace.user.id.request.header.keys", ",");

			if ((traceUserIdReqestHeaderNameList == null)
					|| (traceUserIdReqestHeaderNameList.size() == 0)) {
				traceUserIdReqestHeaderNameList = null;
			}

			connLeakTrace = loadBoolean("trace.leak.connection.enable",
					connLeakTrace);

			stmtLeakTrace = loadBoolean("trace.leak.statement.enable",
					stmtLeakTrace);

			uncommitTxnTrace = loadBoolean("trace.tx.uncommit.enable",
					uncommitTxnTrace);

			maxTraceLen = loadInt("trace.max.length", maxTraceLen);

			traceCollectLen = loadInt("trace.collect.length", traceCollectLen);

			traceTruncThreslhold = loadInt("trace.truncate.threshold",
					traceTruncThreslhold);

			traceCollectUserAgent = loadBoolean(
					"trace.collect.user.agent.enable", traceCollectUserAgent);

			traceCookie = loadBoolean("trace.collect.cookie.enable", traceCookie);

			traceContentType = loadBoolean("trace.collect.content.type.enable",
					traceContentType);

			apcTraceEnable = loadBoolean("trace.apc.enable", apcTraceEnable);

			exceptionTrace = loadBoolean("trace.exception.enable",
					exceptionTrace);

			// Replaced on every load; isExceptionTrace compares names in this list exactly.
			exceptionIgnore = loadList("trace.exception.ignore", ",");

			fioTrace = loadBoolean("trace.fio.enable", fioTrace);

			fioListTrace = loadBoolean("trace.fio.list.enable", fioListTrace);

			nioTrace = loadBoolean("trace.nio.enable", nioTrace);

			nioListTrace = loadBoolean("trace.nio.list.enable", nioListTrace);

			isTraceSession = loadBoolean("trace.session.enable", isTraceSession);

			traceCookieName = loadTrimmedString("trace.session.cookie.name",
					traceCookieName);

			// trace ignoreUrl
			ArrayList trace_list = loadList("trace.ignore.url", ",");
			if ((trace_list == null) || (trace_list.size() <= 0)) {
				ignoreUrl = null;
			} else {
				ignoreUrl = new String[trace_list.size()];

				for (int i = 0; i < trace_list.size(); i++) {
					ignoreUrl[i] = ((String) trace_list.get(i));
				}
			}

			ipHeaderKey = loadTrimmedString("trace.key.ip.header", ipHeaderKey);
			requestParameterTruncateValueLen = loadInt(
					"trace.truncate.querystring.length",
					requestParameterTruncateValueLen);

			if (AgentManager.initializing)
				Logger.logTitle("Loading APC config", 1);
			// capture
			traceMethodParameterValue = loadBoolean(
					"trace.capture.method.parameter.value.enable",
					traceMethodParameterValue);

			traceMethodReturnValue = loadBoolean(
					"trace.capture.method.return.value.enable",
					traceMethodReturnValue);

			traceMethodTruncateValueLen = loadInt(
					"trace.capture.method.truncate.value_len",
					traceMethodTruncateValueLen);

			if (AgentManager.initializing)
				Logger.logTitle("Loading service config", 1);

			// dump
			serviceDump = loadBoolean("service.dump.enable", serviceDump);

			serviceDumpThread = loadBoolean("service.dump.thread.enable",
					serviceDumpThread);

			serviceDumpLimit = loadInt("service.dump.limit", serviceDumpLimit);

			serviceDumpInterval = loadInt("service.dump.interval",
					serviceDumpInterval);

			// slc , reject 쪽까지
			slcOn = loadBoolean("service.slc.enable", slcOn);
			slcType = loadInt("service.slc.type", slcType);
			slcMessage = loadTrimmedString("service.slc.redirect.message",
					slcMessage);

			slcRedirectUrl = loadTrimmedString("service.slc.redirect.url",
					slcRedirectUrl);
			slcServiceLimit = loadInt("service.slc.active.service.limit",
					slcServiceLimit);
			slcUriOn = loadBoolean("service.slc.uri.enable", slcUriOn);
			// Each entry has the form name:limit, for example "/order.do:20" maps "/order.do" to
			// SlcConfig("/order.do", 20); an entry without ':' or with a non-numeric limit throws,
			// the map is never assigned and the previous slcUri stays.
			try {
				ArrayList slc_list = loadList("service.slc.uri.names", ",");
				if ((slc_list == null) || (slc_list.size() <= 0)) {
					slcUri = null;
				} else {
					HashMap slcMap = new HashMap();
					for (int i = 0; i < slc_list.size(); i++) {
						String temp = (String) slc_list.get(i);
						StringTokenizer tk = new StringTokenizer(temp, ":");

						String key = tk.nextToken();

						int value = Integer.parseInt(tk.nextToken());
						slcMap.put(key, new SlcConfig(key, value));
					}
					slcUri = slcMap;

				}
			} catch (Exception ignore) {
			}
			// SLC reject

			userAgentRejectPatternEnable = loadBoolean(
					"service.user.agent.reject.pattern.enable",
					userAgentRejectPatternEnable);

			userAgentRejectType = loadInt("service.user.agent.reject.type",
					userAgentRejectType);

			userAgentRejectMessage = loadTrimmedString(
					"service.user.agent.reject.message", userAgentRejectMessage);

			// A message that is empty after trimming is stored as null; the redirect URL and log
			// path below follow the same rule.
			if ((userAgentRejectMessage != null)
					&& (userAgentRejectMessage.equals(""))) {
				userAgentRejectMessage = null;
			}

			userAgentRejectRedirectUrl = loadTrimmedString(
					"service.user.agent.reject.url", userAgentRejectRedirectUrl);

			if ((userAgentRejectRedirectUrl != null)
					&& (userAgentRejectRedirectUrl.equals(""))) {
				userAgentRejectRedirectUrl = null;
			}

			userAgentRejectPatterns = loadList(
					"service.user.agent.reject.patterns", ",");

			userAgentNullRejectEnable = loadBoolean(
					"service.user.agent.reject.null.enable",
					userAgentNullRejectEnable);

			userAgentRejectLogEnable = loadBoolean(
					"service.user.agent.reject.log.enable",
					userAgentRejectLogEnable);

			userAgentRejectLogPath = loadTrimmedString(
					"service.user.agent.reject.log.path", userAgentRejectLogPath);

			serviceSessionRejectApSessionOnlyEnable = loadBoolean(
					"service.session.reject.apsession.only.enable",
					serviceSessionRejectApSessionOnlyEnable);

			serviceProxyConnectionRejectEnable = loadBoolean(
					"service.proxy-connection.reject.enable",
					serviceProxyConnectionRejectEnable);

			serviceUserAgentBlacklistRejectEnable = loadBoolean(
					"service.user.agent.reject.blacklist.enable",
					serviceUserAgentBlacklistRejectEnable);

			if ((userAgentRejectLogPath != null)
					&& (userAgentRejectLogPath.equals(""))) {
				userAgentRejectLogPath = null;
			}

			if (AgentManager.initializing)
				Logger.logTitle("Loading instruments config", 1);
			// pattern's
			boolean changeValueBool = loadBoolean(
					"instrument.apc.webapps.classes.enable", apcWebappClasses);

			if (apcWebappClasses != changeValueBool) {
				apcWebappClasses = changeValueBool;

				dynamicProfileManager.scheduleRetransform();
			}

			apcWebappClasses = changeValueBool;
			apcWebappClasses = loadBoolean(
					"instrument.apc.webapps.classes.enable", apcWebappClasses);
			apcPrefix = loadList("instrument.apc.prefix.classes", ",");
			apcFilterClassesPattens = loadList(
					"instrument.apc.filter.classes.pattens", ",");
			// The manager reads its own keys from the whole property set, and rescheduleIfChanged
			// runs only after both dynamic profile flags are loaded.
			dynamicProfileManager.loadConfig(configProperty);

			_dynamicProfileModeEnable = loadBoolean(
					"_instrument.dynamic.profile.mode.enable",
					_dynamicProfileModeEnable);

			dynamicProfileEnable = loadBoolean(
					"instrument.dynamic.profile.enable", dynamicProfileEnable);

			dynamicProfileManager.rescheduleIfChanged();

			if (AgentManager.initializing)
				Logger.logTitle("Loading EJB config", 1);

			ejbSessionClassInterfaceName = loadTrimmedString(
					"instrument.ejb.session.class.interface.name",
					ejbSessionClassInterfaceName);

			ejbSessionClassNamePatterns = loadList(
					"instrument.ejb.session.class.name.patterns", ",");

			ejbSessionClassMethodNames = loadList(
					"instrument.ejb.session.class.method.names", ",");

			ejbSessionClassMethodNameFilters = loadList(
					"instrument.ejb.session.class.method.names.filters.patterns",
					",");

			// apc parameter capture config, grouped by class name
			if (AgentManager.initializing)
				Logger.logTitle(
						"Loading instruments apc parameter capture config",
						1);
			// Numbered keys are read from 1 to 99 and reading stops at the first missing one; for
			// example keys 1, 2 and 4 load only 1 and 2. An entry that fails parseConfig is
			// skipped without stopping the loop, and entries are grouped by class name.
			HashMap hmTemp = new HashMap();

			String value = null;

			Apc2MethodConfig config = null;
			ConfigGroup2 entry = null;

			for (int i = 1; i < 100; i++) {
				value = configProperty
						.getProperty("instrument.apc.parameter.capture" + i);

				if (StringUtil.isEmpty(value)) {
					break;
				}

				config = new Apc2MethodConfig();

				if (config.parseConfig(value)) {
					entry = (ConfigGroup2) hmTemp.get(config.getClassName());

					if (entry == null) {
						entry = new ConfigGroup2(config.getClassName());

						hmTemp.put(entry.getName(), entry);
					}

					entry.add(config);
				}
			}

			// Null rather than an empty map when nothing parsed, unlike the daemon configuration
			// below, which keeps its earlier value.
			if (hmTemp.size() == 0) {
				hmApc2ClassConfig = null;
			} else {
				hmApc2ClassConfig = hmTemp;
			}
			// front-end monitoring injection config
			femInjectionEnable = loadBoolean("trace.frontend.inject.enable",
					femInjectionEnable);

			// Defaults to false on every load instead of the current value, so removing the key
			// turns it off.
			femCallbackSameUri = loadBoolean(
					"trace.frontend.callback.same.uri.enable", false);

			FemUriConfig tempConfig = new FemUriConfig();
			String uriPatName = null;
			// Patterns 1 to 100 are read until the first missing key and collected into a new
			// FemUriConfig before it is compared with the current one.
			for (int i = 1; i <= 100; i++) {
				uriPatName = configProperty
						.getProperty("trace.frontend.monitoring.uri.pattern" + i);

				if (StringUtil.isEmpty(uriPatName)) {
					break;
				}
				tempConfig.addFemUriConfig(uriPatName);
			}

			// At start, no patterns set femUriConfig to null and any patterns replace it; on
			// reload, the new set replaces the old one when it was null and the new one is
			// non-empty, or when isConfigMatch reports a difference.
			boolean isNotify = false;
			if (AgentManager.initializing) {
				if (AgentManager.initializing)
					Logger.logTitle("Loading front-end monitoring config",
							1);
				if (tempConfig.getConfigSize() == 0) {
					femUriConfig = null;
				} else {
					isNotify = true;
				}
			} else {
				if (femUriConfig == null) {
					if (tempConfig.getConfigSize() > 0) {
						isNotify = true;
					}
				} else {
					if (!femUriConfig.isConfigMatch(tempConfig)) {
						isNotify = true;
					}
				}
			}

			if (isNotify) {
				if (!AgentManager.initializing) {
					Logger.logTitle("Reloading front-end monitoring config",
							1);
				}
				femUriConfig = tempConfig;
				femUriConfig.loggingInfo();
			}
			if (AgentManager.initializing)
				Logger.logTitle(
						"Loading instruments java daemon start tx config",
						1);

			hmTemp = new HashMap();
			value = null;
			JavaDaemonMethodConfig methodConfig = null;
			ConfigGroup java_daemon_entry = null;

			// Same numbered scheme as the parameter capture keys, but with a dot before the
			// number, for example instrument.java.daemon.tx.start.class.method.1; each raw value
			// is logged before it is parsed.
			for (int i = 1; i < 100; i++) {
				value = configProperty
						.getProperty("instrument.java.daemon.tx.start.class.method."
								+ i);

				if (StringUtil.isEmpty(value)) {
					break;
				}

				Logger.info(value);

				methodConfig = new JavaDaemonMethodConfig();

				if (methodConfig.parseConfig(value)) {
					java_daemon_entry = (ConfigGroup) hmTemp.get(methodConfig
							.getClassName());

					if (java_daemon_entry == null) {
						java_daemon_entry = new ConfigGroup(methodConfig
								.getClassName());

						hmTemp.put(java_daemon_entry.getName(),
								java_daemon_entry);
					}

					java_daemon_entry.addEntry(methodConfig);
				}
			}

			// an empty configuration keeps the previous one
			if (hmTemp.size() > 0) {
				hmJavaDaemonStartTxConfig = hmTemp;
			}

			if (AgentManager.initializing)
				Logger.logTitle("Loading logging config", 1);

			accessLogEnable = loadBoolean("logging.accesslog.enable",
					accessLogEnable);

			performanceLogEnable = loadBoolean(
					"logging.performancelog.enable", performanceLogEnable);

			loadingClassListEnable = loadBoolean(
					"logging.loading.class.list.enable", loadingClassListEnable);

			loadingClassIgnorePattens = loadList(
					"logging.loading.class.list.ignore.pattens", ",");

			instClassDumpEnable = loadBoolean(
					"logging.instrument.dump.class.enable", instClassDumpEnable);

			loggingRequestHeaderInfoEnable = loadBoolean(
					"logging.request.header.information.enable",
					loggingRequestHeaderInfoEnable);

			// AgentVersion selects the validation route: applyLicense fills licenseEntities and
			// the two codes, while applyLegacyLicense sets only licCode and licenseValid.
			if (AgentVersion.isVersionAtLeast26()) {
				applyLicense();
			} else {
				applyLegacyLicense();
			}

			wasjmxPerformanceTrace = loadBoolean("was.jmx.enable",
					wasjmxPerformanceTrace);
			wasjmxCpuUsageCalcEnable = loadBoolean("was.jmx.cputime.enable",
					wasjmxCpuUsageCalcEnable);

			wasjmxMemoryTrace = loadBoolean("was.jmx.memory.enable",
					wasjmxMemoryTrace);
			wasjmxOSTrace = loadBoolean("was.jmx.os.enable", wasjmxOSTrace);
			wasjmxClassLoaderTrace = loadBoolean("was.jmx.classloader.enable",
					wasjmxClassLoaderTrace);

			wasjmxThreadTrace = loadBoolean("was.jmx.thread.enable",
					wasjmxThreadTrace);

			isWasPredictEnable = loadBoolean("was.predict.enable",
					isWasPredictEnable);
			// loadIntRequired does not catch parse errors, so a non-numeric value ends
			// loadAgentInfo here and skips every later setting.
			wasPredictCheckTime = loadIntRequired("was.predict.time",
					wasPredictCheckTime);

			wasDatabaseinformationTrace = loadBoolean(
					"was.predict.database.enable", wasDatabaseinformationTrace);
			wasBackEndServiceTrace = loadBoolean("was.predict.backend.enable",
					wasBackEndServiceTrace);

			sysPropertiesLogWrite = loadBoolean("was.predict.system.env",
					sysPropertiesLogWrite);

			islockMonitorEnable = loadBoolean("lock.monitor.enable",
					islockMonitorEnable);
			// Example: with the current 60, a configured 30 lowers the interval to 30, while a
			// configured 120 leaves it at 60.
			int lockMonitorTime = loadIntRequired("lock.monitor.interval",
					lockIntervalSec);

			if (lockIntervalSec > lockMonitorTime)
				lockIntervalSec = lockMonitorTime;

			isLockMonitorThreadDumpEnable = loadBoolean(
					"lock.monitor.dump.thread.enable",
					isLockMonitorThreadDumpEnable);

			LockMonitorThreadDumpInterval = loadInt(
					"lock.monitor.dump.interval", LockMonitorThreadDumpInterval);

			udpSendOtherIpsList = loadList("udp.send.compress.ips", ",");

			isUdpSendCompressEnable = loadBoolean("udp.send.compress.enable",
					isUdpSendCompressEnable);

			isCompressFastSpeedEnable = loadBoolean(
					"udp.send.compress.fastspeed", isCompressFastSpeedEnable);

			isActiveNameClipping = loadBoolean("active.name.clipping.enable",
					isActiveNameClipping);
			// Values below 10, including 0 and negatives, become 10.
			activeNameClippingNameLenth = loadInt(
					"active.name.clipping.length", activeNameClippingNameLenth);

			if (activeNameClippingNameLenth < 10)
				activeNameClippingNameLenth = 10;

		} catch (Exception e) {
			// Logs the full stack trace, and the settings applied before the failure remain in
			// effect.
			Logger.error("loadAgentInfo Error: "
					+ Util.excpetionToStacktraceString(e));
		}
	}

	/**
	 * The two ValidationResult entries are created once and then changed in place; each key is
	 * checked again only when it is null or differs from the previous load's key, so an unchanged
	 * key keeps its earlier status.
	 */
	private static void applyLicense() {
		if (licenseEntities.size() == 0) {
			ValidationResult validationResult = new ValidationResult();
			ValidationResult liteValidationResult = new ValidationResult();

			licenseEntities.put("license", validationResult);
			licenseEntities.put("licenseLite", liteValidationResult);
		}

		String loggingMessage = null;

		// A missing main key sets the entry's status and licCode to -1 and clears its message and
		// info.
		if (agentLicense == null) {
			loggingMessage = "Quavilix for J2EE V" + AgentInfo.VERSION
					+ " : " + "License Key is Null";

			Logger.info(loggingMessage, false);

			Object object = licenseEntities.get("license");

			if (object != null) {
				ValidationResult validationResult = (ValidationResult) object;

				validationResult.setMessage(null);
				validationResult.setInfo(null);
				validationResult.setStatus(-1);
				licCode = -1;
			}

			// ---------------------------------------------------------------------------
		} else if ((lastAgentLicense == null)
				|| (!agentLicense.equals(lastAgentLicense))) {
			// The code returned by L26.loadLic is stored as the status and licCode, then replaced
			// by -1 with an invalid message when mateStart is set or the result reports itself
			// inactive.
			int license_code = L26.loadLic(agentLicense, "J2EE");

			Object object = licenseEntities.get("license");

			if (object != null) {
				ValidationResult validationResult = (ValidationResult) object;

				validationResult.setMessage(L26.getLicenseKeyMessage());
				validationResult.setInfo(agentLicense);
				validationResult.setStatus(license_code);
				licCode = license_code;

				if ((isMateStart()) || (validationResult.isInactive()))
				{
					validationResult.setStatus(-1);
					validationResult.setMessage("License key is invalid");
					licCode = -1;
				}
			}

			// ---------------------------------------------------------------------------
			if ((license_code == -1) || (license_code == 3)) {
				loggingMessage = "Quavilix for J2EE V" + AgentInfo.VERSION
						+ " : " + L26.getLicenseKeyMessage();
			} else {
				loggingMessage = "Quavilix for J2EE V" + AgentInfo.VERSION
						+ " : " + L26.getLicenseKeyMessage();
			}

			Logger.info(loggingMessage, true);
		}

		// A missing lite key sets the lite entry and licLiteCode to -1 in the same way as the main
		// key.
		if (agentLiteLicense == null) {
			loggingMessage = "Quavilix for J2EE V"
					+ AgentInfo.VERSION
					+ " : "
					+ "License Key is Null";

			Logger.info("Lite License Info :" + loggingMessage, false);

			Object object = licenseEntities.get("licenseLite");

			if (object != null) {
				ValidationResult validationResult = (ValidationResult) object;

				validationResult.setMessage(null);
				validationResult.setInfo(null);
				validationResult.setStatus(-1);
				licLiteCode = -1;
			}
			// ---------------------------------------------------------------------------
		} else if ((lastAgentLiteLicense == null)
				|| (!agentLiteLicense.equals(lastAgentLiteLicense))) {
			int license_lite_code = L26.loadLic(agentLiteLicense,
					"J2EE");

			Object object = licenseEntities.get("licenseLite");

			if (object != null) {
				ValidationResult validationResult = (ValidationResult) object;

				validationResult.setInfo(agentLiteLicense);
				validationResult.setStatus(license_lite_code);
				licLiteCode = license_lite_code;

				// For the lite key an inactive result is the accepted case: it becomes "Lite
				// Edition" with licLiteCode 4, and status 7 when mateStart is set; any other
				// result becomes -1.
				if (validationResult.isInactive()) {
					if (isMateStart()) {
						validationResult.setStatus(7);
					}

					validationResult.setMessage("License key is Lite Edition");
					licLiteCode = 4;
				} else {
					validationResult.setStatus(-1);
					validationResult.setMessage("License key is invalid");
					licLiteCode = -1;
				}
			}
			// ---------------------------------------------------------------------------

			if ((license_lite_code == -1) || (license_lite_code == 3)
					|| (license_lite_code == 1) || (license_lite_code == 2)) {
				loggingMessage = "Quavilix for J2EE Lite License  V" + AgentInfo.VERSION
						+ " : " + "License key is invalid";
			} else if ((license_lite_code == 4) || (license_lite_code == 7)) {
				loggingMessage = "Quavilix for J2EE Lite License  V" + AgentInfo.VERSION
						+ " : " + "License key is Lite Edition";
			}

			Logger.info(loggingMessage, true);
		}
	}

	/**
	 * licCode comes from L.loadLic; codes -1 and 3 clear licenseValid and every other code sets
	 * it, and an unchanged key leaves both as they were.
	 */
	private static void applyLegacyLicense() {
		String loggingMessage = null;

		if (agentLicense == null) {
			licenseValid = false;
			loggingMessage = "Quavilix for J2EE V" + AgentInfo.VERSION
					+ " : " + "License Key is Null";

			Logger.info(loggingMessage, true);
		} else if ((lastAgentLicense == null)
				|| (!agentLicense.equals(lastAgentLicense))) {
			licCode = L.loadLic(agentLicense);

			if ((licCode == -1) || (licCode == 3)) {
				loggingMessage = "Quavilix for J2EE V" + AgentInfo.VERSION
						+ " : " + L.getLicenseKeyMessage();

				Logger.info(loggingMessage, true);

				licenseValid = false;
			} else {
				licenseValid = true;
				loggingMessage = "Quavilix for J2EE V" + AgentInfo.VERSION
						+ " : " + L.getLicenseKeyMessage();

				Logger.info(loggingMessage, true);
			}
		}
	}

	private static String loadTrimmedString(String name, String defaultValue) {
		String value = configProperty.getProperty(name);

		if (StringUtil.isEmpty(value)) {
			value = defaultValue;
		}

		if (AgentManager.initializing)
			Logger.info(name + " : " + value);
		else if ((value != null) && (!value.equals(defaultValue))) {
			Logger.info("Config Changed > " + name + " : " + value
					+ " [ Old Value = " + defaultValue + " ]");
		}

		return (StringUtil.isEmpty(value)) ? value : value.trim();
	}

	// returns the raw property value; the given value is only used for logging
	private static String loadRawString(String name, String defaultValue) {
		// During a reload a missing key is logged as a change even when the license was already
		// null.
		String value = configProperty.getProperty(name);

		if (AgentManager.initializing)
			Logger.info(name + " : " + value);
		else if (value == null) {
			Logger.info("Config Changed > " + name + " : " + value
					+ " [ Old Value = " + defaultValue + " ]");
		} else if ((value != null) && (!value.equals(defaultValue))) {
			Logger.info("Config Changed > " + name + " : " + value
					+ " [ Old Value = " + defaultValue + " ]");
		}

		return value;
	}

	/**
	 * An empty or missing value gives the default, but a non-numeric value throws
	 * NumberFormatException to the caller, unlike loadInt.
	 */
	private static int loadIntRequired(String name, int defaultValue) {
		String value = configProperty.getProperty(name);

		int intValue = 0;

		if (StringUtil.isEmpty(value)) {
			intValue = defaultValue;
		} else {
			value = value.trim();
			intValue = Integer.parseInt(value);
		}

		if (AgentManager.initializing)
			Logger.info(name + " : " + intValue);
		else if (intValue != defaultValue) {
			Logger.info("Config Changed > " + name + " : " + intValue
					+ " [ Old Value = " + defaultValue + " ]");
		}

		return intValue;
	}

	/**
	 * A missing key, or a value that does not parse such as "abc", yields the default.
	 */
	private static int loadInt(String name, int defaultValue) {
		// The default passed to getProperty is the default's own text, so a missing key parses
		// back to the same number and logs no change.
		String value = configProperty.getProperty(name,
				Integer.toString(defaultValue));

		value = value.trim();

		int intValue = defaultValue;

		if (StringUtil.isEmpty(value)) {
			return defaultValue;
		}

		try {
			// A failed parse keeps intValue at the default, so "abc" behaves like a missing key,
			// apart from the value logged during initialisation.
			intValue = Integer.parseInt(value);
		} catch (Exception ignore) {
		}

		if (AgentManager.initializing)
			Logger.info(name + " : " + value);
		else if (intValue != defaultValue) {
			Logger.info("Config Changed > " + name + " : " + value
					+ " [ Old Value = " + defaultValue + " ]");
		}

		return intValue;
	}

	/**
	 * Only "true", ignoring case and surrounding spaces, gives true; any other text such as "yes"
	 * or "1" gives false, and an empty value gives the default.
	 */
	private static boolean loadBoolean(String name, boolean defaultValue) {
		String value = configProperty.getProperty(name, String
				.valueOf(defaultValue));

		value = value.trim();

		boolean boolValue = value.toLowerCase().equals("true");

		if (StringUtil.isEmpty(value)) {
			return defaultValue;
		}

		if (AgentManager.initializing)
			Logger.info(name + " : " + boolValue);
		else if (boolValue != defaultValue) {
			Logger.info("Config Changed > " + name + " : " + boolValue
					+ " [ Old Value = " + defaultValue + " ]");
		}

		return boolValue;
	}

	/**
	 * Returns null for a missing or empty value, otherwise a new list of trimmed tokens;
	 * StringTokenizer skips empty fields, so "a,,b" gives [a, b], while "a, ,b" gives [a, "", b].
	 */
	private static ArrayList loadList(String name, String token) {
		String value = configProperty.getProperty(name);

		if (StringUtil.isEmpty(value)) {
			return null;
		}

		ArrayList list = new ArrayList();

		if (value != null) {
			if (AgentManager.initializing)
				Logger.info(name + " : " + value);

			StringTokenizer st = new StringTokenizer(value, token);

			while (st.hasMoreTokens()) {
				list.add(st.nextToken().trim());
			}
		}

		return list;
	}

	/**
	 * Copies the file to a timestamped backup, rewrites it line by line into a temp file, replaces
	 * the original and reloads. Keys that do not already appear in the file are not added, and the
	 * method returns true after reloadConfig even if that reload logs an error.
	 */
	public static boolean saveConfigProperties(Properties resConfigProperties) {
		String backupConfigFile = configFile
				+ "_"
				+ Constants.dateFormat3.format(new Date(System
						.currentTimeMillis()));
		String tmpConfigFile = configFile + "_tmp_"
				+ System.currentTimeMillis();

		BufferedReader br = null;
		BufferedWriter bw = null;
		String line = null;
		String lineKey = null;

		ArrayList alKeys = new ArrayList();
		Enumeration enumeration = null;
		String tmpKey = null;

		enumeration = resConfigProperties.keys();

		while (enumeration.hasMoreElements()) {
			tmpKey = (String) enumeration.nextElement();
			alKeys.add(tmpKey);
		}

		try {
			Util.copyFile(configFile, backupConfigFile);

			br = new BufferedReader(new FileReader(configFile));
			bw = new BufferedWriter(new FileWriter(tmpConfigFile));

			while ((line = br.readLine()) != null) {
				// Only lines whose first character is '#' are copied untouched; an indented
				// comment is treated as a key line.
				if (!line.startsWith("#")) {
					// The key is the trimmed text before the first '=', and a line without '=' is
					// compared as a whole; for example "trace.enable = false" with
					// trace.enable=true in the map becomes "trace.enable=true".
					int equalIndex = line.indexOf("=");
					if (equalIndex >= 0) {
						lineKey = line.substring(0, equalIndex).trim();
					} else {
						lineKey = line;
					}

					// A line is replaced when its key equals a given key.
					for (int i = 0; i < alKeys.size(); i++) {
						tmpKey = (String) alKeys.get(i);

						if (lineKey.equals(tmpKey)) {
							line = tmpKey + "="
									+ resConfigProperties.getProperty(tmpKey);
						}
					}

				}

				// Every line is written with "\n" whatever the platform's separator.
				bw.write(line + "\n");
			}

			br.close();
			bw.close();

			// The original must be deleted first because File.renameTo may fail when the target
			// exists on some platforms.
			new File(configFile).delete();
			new File(tmpConfigFile).renameTo(new File(configFile));

			reloadConfig();

			return true;
		} catch (Exception e) {
			Logger.error("saveConfigProperties error : "
					+ e.getMessage());
		} finally {
			closeQuietly(br, bw);
		}

		return false;
	}

	/**
	 * Finds the marker line "# GroupKey:" followed by groupKey, keeps it, drops the lines right
	 * after it that start with groupKey, and writes each Properties in the list in their place; if
	 * no marker exists the file is rewritten unchanged.
	 */
	public static boolean saveConfigGroupProperties(String groupKey,
													ArrayList alConfigProperties) {
		String backupConfigFile = configFile
				+ "_"
				+ Constants.dateFormat3.format(new Date(System
						.currentTimeMillis()));
		String tmpConfigFile = configFile + "_tmp_"
				+ System.currentTimeMillis();

		BufferedReader br = null;
		BufferedWriter bw = null;
		String line = null;
		String relValue = null;

		boolean findKey = false;
		boolean alreadyWriteConfig = false;

		try {
			Util.copyFile(configFile, backupConfigFile);

			br = new BufferedReader(new FileReader(configFile));
			bw = new BufferedWriter(new FileWriter(tmpConfigFile));

			while ((line = br.readLine()) != null) {
				// Lines after the marker that start with groupKey are skipped; the first line that
				// does not start with it ends the group and is written after the new block.
				if (findKey) {
					if (line.startsWith(groupKey)) {
						continue;
					}

					findKey = false;

					alreadyWriteConfig = true;
				}

				// Example: marker, "apc.a=1", "apc.b=2", "" becomes marker, the new entries, "".
				if (alreadyWriteConfig) {
					alreadyWriteConfig = false;

					for (int i = 0; i < alConfigProperties.size(); i++) {

						relValue = Util.propertiesToString(
								(Properties) alConfigProperties.get(i), "");
						bw.write(relValue + "\n");
					}
				}

				if (line.startsWith("# GroupKey:" + groupKey)) {
					findKey = true;
				}

				bw.write(line + "\n");
			}

			// findKey still set at end of file means the group ran to the last line, so the new
			// block is appended at the end.
			if (findKey) {
				for (int i = 0; i < alConfigProperties.size(); i++) {
					relValue = Util.propertiesToString(
							(Properties) alConfigProperties.get(i), "");
					bw.write(relValue + "\n");
				}
			}

			br.close();
			bw.close();

			new File(configFile).delete();
			new File(tmpConfigFile).renameTo(new File(configFile));

			reloadConfig();
			return true;
		} catch (Exception e) {
			Logger
					.error("saveConfigProperties error : "
							+ e.getMessage());
		} finally {
			closeQuietly(br, bw);
		}

		return false;
	}

	/** Closes a save's reader and writer, whichever are open; a close error is ignored. */
	private static void closeQuietly(BufferedReader br, BufferedWriter bw) {
		if (br != null) {
			try {
				br.close();
			} catch (Exception ignore) {
			}
		}
		if (bw != null) {
			try {
				bw.close();
			} catch (Exception ignore) {
			}
		}
	}

	public static boolean isAgentEnabled() {
		return agentEnabled;
	}

	/**
	 * Only codes 1, 2 and 6 count as valid; -1, 3 and any other value do not.
	 */
	public static boolean isValidLicense() {
		return ((licCode == 1) || (licCode == 2) || (licCode == 6));
	}

	/**
	 * The Lite edition applies only as a fallback when the main license is not valid.
	 */
	public static boolean isLiteVersion() {
		return !isValidLicense() ? licLiteCode == 4 : false;
	}

	public static String getLogDir() {
		return logDir;
	}

	/**
	 * Chosen by the version flags in this order; a version that set none of them, such as one not
	 * starting with "1.", gets homeDir followed by "performance".
	 */
	public static String getAgentSupportJarFileName() {
		String agentSupportJarFileName = null;
		if (isJDK345) {
			agentSupportJarFileName = homeDir + File.separator
					+ "quavilix_agent_support345.jar";
		} else if (isJDK6) {
			agentSupportJarFileName = homeDir + File.separator
					+ "quavilix_agent_support6.jar";
		} else if (isJDK78) {
			agentSupportJarFileName = homeDir + File.separator
					+ "quavilix_agent_support7.jar";
		} else {
			agentSupportJarFileName = homeDir + File.separator + "performance";
		}

		return agentSupportJarFileName;
	}

	public static String getPerformanceLogDir() {
		return getLogDir() + File.separator + "performance";
	}

	public static String getRequestHeaderLogDir() {
		return getLogDir() + File.separator + "request";
	}

	public static String getAccessLogDir() {
		return getLogDir() + File.separator + "access";
	}

	public static String getRejectLogDir() {
		return getLogDir() + File.separator + "reject";
	}

	public static String getAgentLogDir() {
		return getLogDir() + File.separator + "agent";
	}

	public static String getDumpDir() {
		return getLogDir() + File.separator + "dump";
	}

	public static String getLoadingClassDir() {
		return getLogDir() + File.separator + "class";
	}

	/**
	 * The name has the form agentName_yyyyMMdd_HHmmss.log under log/agent and uses agentName as
	 * stored, so a '*' suffix stays in it.
	 */
	public static String getAgentLogFileName() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");

		return getAgentLogDir() + File.separator + agentName + "_"
				+ df.format(Calendar.getInstance().getTime()) + ".log";
	}

	/**
	 * Returns null when the file cannot be created; each call opens a new file, and the caller
	 * owns and must close the stream.
	 */
	public static PrintStream getServiceDumpStream(boolean is_thread) {
		try {
			FileOutputStream fos = new FileOutputStream(getDumpFileName(is_thread));
			return new PrintStream(fos);
		} catch (Exception e) {
			Logger.error("can't create dump file : "
					+ e.getMessage());
		}

		return null;
	}

	/**
	 * The name has the form yyyyMMdd_HHmmss_agentName_thread.dmp or _service.dmp, so two dumps in
	 * the same second share one name and the second overwrites the first.
	 */
	public static String getDumpFileName(boolean is_thread) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");

		return getDumpDir() + File.separator
				+ df.format(new Date(System.currentTimeMillis())) + "_"
				+ agentName + ((is_thread) ? "_thread" : "_service") + ".dmp";
	}

	public static PrintStream getAutoDumpStream(boolean is_thread) {
		try {
			FileOutputStream fos = new FileOutputStream(
					getAutoDumpFileName(is_thread));
			return new PrintStream(fos);
		} catch (Exception e) {
			Logger.error("can't create dump file : "
					+ e.getMessage());
		}

		return null;
	}

	/**
	 * true selects the "_deadlock" suffix and false selects "_synclock", in the same timestamped
	 * pattern as getDumpFileName.
	 */
	public static String getAutoDumpFileName(boolean is_thread_dump) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");

		return getDumpDir()
				+ File.separator
				+ df.format(new Date(System.currentTimeMillis()))
				+ "_"
				+ agentName
				+ ((is_thread_dump) ? "_deadlock" : "_synclock")
				+ ".dmp";
	}

	/**
	 * Names are compared exactly and case-sensitively, so ignoring "java.io.IOException" does not
	 * ignore its subclasses.
	 */
	public static boolean isExceptionTrace(String exceptionName) {
		if (!exceptionTrace) {
			return false;
		}

		if ((exceptionIgnore == null) || (exceptionIgnore.size() <= 0)) {
			return true;
		}

		for (int i = 0; i < exceptionIgnore.size(); i++) {
			if (exceptionName.equals((String) exceptionIgnore.get(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * JDBC debug needs the global trace switch, JDBC tracing and the debug flag all to be on.
	 */
	public static boolean isJDBCDebug() {
		return (traceEnable) && (traceJdbcEnable) && (traceJdbcDebugEnable);
	}

	/**
	 * File.mkdir creates one level only, so the order matters: log before its subdirectories and
	 * patchset before upload and backup. Any exception stops the remaining directories silently,
	 * and accessLogDir, performanceLogDir, instClassDumpDir and loadingClassListDir are set as a
	 * side effect.
	 */
	private static void createLogDirs() {
		String logDirPath;
		File logDirFile;
		File accessLogDirFile;
		String rejectLogDirPath;
		File rejectLogDirFile;

		File performanceLogDirFile;

		String requestHeaderLogDirPath;
		File requestHeaderLogDirFile;
		File instClassDumpDirFile;

		File classListDirFile;

		String dumpDirPath;
		File dumpDirFile;

		String patchSetDirPath;
		File patchSetDirFile;

		String patchSetUploadDirPath;
		File patchSetUploadDirFile;

		String patchBackupDirPath;
		File patchBackupDirFile;

		try {
			logDirPath = getLogDir();
			logDirFile = new File(logDirPath);

			if (!logDirFile.exists()) {
				logDirFile.mkdir();
			}

			logDirPath = getAgentLogDir();
			logDirFile = new File(logDirPath);

			if (!logDirFile.exists()) {
				logDirFile.mkdir();
			}

			accessLogDir = getAccessLogDir();
			accessLogDirFile = new File(accessLogDir);

			if (!accessLogDirFile.exists()) {
				accessLogDirFile.mkdir();
			}

			rejectLogDirPath = getRejectLogDir();
			rejectLogDirFile = new File(rejectLogDirPath);

			if (!rejectLogDirFile.exists()) {
				rejectLogDirFile.mkdir();
			}

			performanceLogDir = getPerformanceLogDir();
			performanceLogDirFile = new File(performanceLogDir);

			if (!performanceLogDirFile.exists()) {
				performanceLogDirFile.mkdir();
			}

			requestHeaderLogDirPath = getRequestHeaderLogDir();
			requestHeaderLogDirFile = new File(requestHeaderLogDirPath);

			if (!requestHeaderLogDirFile.exists()) {
				requestHeaderLogDirFile.mkdir();
			}

			// Both the instrumented class dump and the loading class list use the same "class"
			// directory.
			instClassDumpDir = getLoadingClassDir();
			instClassDumpDirFile = new File(instClassDumpDir);

			if (!instClassDumpDirFile.exists()) {
				instClassDumpDirFile.mkdir();
			}

			loadingClassListDir = getLoadingClassDir();
			classListDirFile = new File(loadingClassListDir);

			if (!classListDirFile.exists()) {
				classListDirFile.mkdir();
			}

			dumpDirPath = getDumpDir();
			dumpDirFile = new File(dumpDirPath);

			if (!dumpDirFile.exists()) {
				dumpDirFile.mkdir();
			}

			patchSetDirPath = getPatchSetDir();
			patchSetDirFile = new File(patchSetDirPath);

			if (!patchSetDirFile.exists()) {
				patchSetDirFile.mkdir();
			}

			patchSetUploadDirPath = getPatchSetUploadDir();
			patchSetUploadDirFile = new File(patchSetUploadDirPath);

			if (!patchSetUploadDirFile.exists()) {
				patchSetUploadDirFile.mkdir();
			}

			patchBackupDirPath = getPatchBackUPDir();
			patchBackupDirFile = new File(patchBackupDirPath);

			if (!patchBackupDirFile.exists()) {
				patchBackupDirFile.mkdir();
			}

		} catch (Exception ignore) {
		}
	}

	/**
	 * The patch directories sit under homeDir, not under the log directory.
	 */
	public static String getPatchSetDir() {
		return homeDir + File.separator + "patchset";
	}

	public static String getPatchSetUploadDir() {
		return homeDir + File.separator + "patchset" + File.separator + "upload";
	}

	public static String getPatchBackUPDir() {
		return homeDir + File.separator + "patchset" + File.separator + "backup";
	}

	/**
	 * Sleeps a random 0 to 4999 ms, then passes the port prefix plus "0" as the base port, for
	 * example 7700 for "770", with sequences 1 to 9; it returns the first sequence that
	 * startClientListener accepts, and 1 when all fail or an exception occurs.
	 */
	private static int findFreePortSeq(String agentNamePreffix, String agentPortPreffix) {
		String trialPortName = agentPortPreffix + "0";

		// random delay so that instances starting together do not race for the same port
		try {
			Thread.sleep(new Random().nextInt(5000));
		} catch (Exception ignore) {
		}

		try {
			int testPort = Integer.parseInt(trialPortName);
			for (int i = 1; i < 10; i++) {
				if (AgentManager.startClientListener(agentNamePreffix, testPort,
						i)) {
					return i;
				}
			}

			return 1;
		} catch (Exception e) {
		}

		return 1;
	}

	/**
	 * Each of these checks needs both the driver patch flag and the flag for that wrapper type.
	 */
	public static boolean isOracleJdbcConnectionTraceEnable() {
		return (traceJdbcOracleDriverPatchEnable)
				&& (traceJdbcOracleConnectionWrappingEnable);
	}

	public static boolean isOracleJdbcPreparedStatementTraceEnable() {
		return (traceJdbcOracleDriverPatchEnable)
				&& (traceJdbcOraclePreparedStatementWrappingEnable);
	}

	public static boolean isOracleJdbcCallableStatementTraceEnable() {
		return (traceJdbcOracleDriverPatchEnable)
				&& (traceJdbcOracleCallableStatementWrappingEnable);
	}

	public static boolean isOracleJdbcStatementTraceEnable() {
		if ((traceJdbcOracleDriverPatchEnable)
				&& (traceJdbcOracleStatementWrappingEnable)) {
			return true;
		}

		return false;
	}

	/**
	 * Reports only jdkVer, logDir, agentIp and serverIP, one "name :value" line each.
	 */
	public static String toValue() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		pw.print("jdkVer :");
		pw.println(jdkVer);

		pw.print("logDir :");
		pw.println(logDir);

		pw.print("agentIp :");
		pw.println(agentIp);

		pw.print("serverIP :");
		pw.println(serverIP);

		return sw.toString();
	}

	public static long getWasPredictCheckTime() {
		// Converts seconds to milliseconds, for example 300 gives 300000; the product is computed
		// as int before widening to long.
		return wasPredictCheckTime * 1000;
	}

	/**
	 * Any OS name not starting with "Windows", including "Unknown", is treated as Unix.
	 */
	public static void setOsName(String str) {
		if (str.startsWith("Windows")) {
			isWindow = true;
			isUnix = false;
		} else {
			isWindow = false;
			isUnix = true;
		}
	}

	/**
	 * Any VM type not starting with "IBM" sets isHotSpot.
	 */
	public static void setJdkType(String str) {
		if (str.startsWith("IBM")) {
			isHotSpot = false;
			isIBM = true;
		} else {
			isHotSpot = true;
			isIBM = false;
		}
	}

	public static long getLockIntervalTime() {
		return lockIntervalSec * 1000;
	}

	/**
	 * Joins the two entries' toString values with "||"; the fixed fallback is returned until
	 * applyLicense has created both entries.
	 */
	public static String getLicenseToString() {
		Object object = licenseEntities.get("license");
		Object object2 = licenseEntities.get("licenseLite");

		if ((object != null) && (object2 != null)) {
			return object.toString() + "||" + object2.toString();
		}

		return "Unknown^-1^Unknown||Unknown^-1^Unknown";
	}

	public static void setMateStart(boolean value) {
		mateStart = value;
	}

	public static boolean isMateStart() {
		return mateStart;
	}

	public static ArrayList getPostTraceList() {
		return postTraceList;
	}

	public static boolean isTcpSendEnable() {
		return serverTcpPortEnable;
	}

	public static boolean isUdpSendEnable() {
		return !serverTcpPortEnable;
	}

	/**
	 * True when either entry reports usable; it stays false on the legacy route, which never fills
	 * licenseEntities.
	 */
	public static boolean isLicenseVaild() {
		boolean normalBo = false;
		boolean liteBo = false;
		Object object = licenseEntities.get("license");
		Object object2 = licenseEntities.get("licenseLite");

		if (object != null)
			normalBo = ((ValidationResult) object).isUsable();
		if (object2 != null)
			liteBo = ((ValidationResult) object2).isUsable();

		if ((normalBo) || (liteBo))
			return true;

		return false;
	}

	/**
	 * Validates the current key again with L26; for codes 2, 6 or 3, an expiry time earlier than
	 * now sets the main entry to status 3 with the expiry message, while licCode is left
	 * unchanged.
	 */
	public static void licenseExpireChk() {
		if (StringUtil.isEmpty(agentLicense)) {
			return;
		}

		int license_code = L26.loadLic(agentLicense, "J2EE");

		Object object = licenseEntities.get("license");

		if ((object != null) && ((license_code == 2) || (license_code == 6) || (license_code == 3))) {
			boolean isExpire = L26.getExipreDay() < System.currentTimeMillis();

			if (isExpire) {
				Logger.info("agent.license=Quavilix for J2EE V"
						+ AgentInfo.VERSION + " : "
						+ L26.getExpireMessage());

				ValidationResult validationResult = (ValidationResult) object;

				validationResult.setMessage(L26.getExpireMessage());
				validationResult.setInfo(agentLicense);
				validationResult.setStatus(3);
			}
		}
	}
}

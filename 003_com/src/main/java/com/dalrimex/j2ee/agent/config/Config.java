/*
 * Holds the agent's whole configuration as static fields and fills them from a properties file
 * located through JVM system properties. loadConfig runs at startup: it resolves the home
 * directory and config file name, sets JDK, OS and VM flags, loads the file into configProperty,
 * then calls loadAgentInfo, loadServerInfo and loadAgentLogLevel in that order; reloadConfig
 * repeats only the file load and those three calls. Each key is read through getConfigString,
 * getConfigValue, getConfigBoolean, getConfigInteger, getConfigLicenseString or
 * getConfigToArrayList, and most callers pass the field's current value as the default, so a
 * missing key keeps the old value and a changed one is logged on reload. saveConfigProperties and
 * saveConfigGroupProperties rewrite the file through a backup copy and a temp file, then reload.
 * License state lives in licCode, licLiteCode and the two LicenseInfo entries of mapLicense.
 */
package com.dalrimex.j2ee.agent.config;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.Version;
import com.dalrimex.j2ee.agent.bcel.entity.Apc2ClassConfig;
import com.dalrimex.j2ee.agent.bcel.entity.Apc2MethodConfig;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileManager;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonClassConfig;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonMethodConfig;
import com.dalrimex.j2ee.agent.config.entity.FemUriConfig;
import com.dalrimex.j2ee.agent.entity.LicenseInfo;
import com.dalrimex.j2ee.agent.entity.SlcConfig;
import com.dalrimex.j2ee.agent.lic.L;
import com.dalrimex.j2ee.agent.lic.L26;
import com.dalrimex.j2ee.agent.log.Level;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.util.AgentVersionChecker;
import com.dalrimex.j2ee.agent.util.FileUtil;
import com.dalrimex.j2ee.agent.util.JavaChecker;
import com.dalrimex.j2ee.agent.util.ManifestRead;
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
 * Every member is static, so the loaders overwrite one process-wide set of values in place and
 * every caller reads the same fields.
 */
public class Config {
    
    // JDK 
    public static String jdkVer="";
    /**
     * Written only by setOsName, which always sets one of isWindow and isUnix to true and the
     * other to false.
     */
    public static boolean isWindow=false;
    public static boolean isUnix =false;
    
    /**
     * loadConfig sets at most one of these single-version flags, picked from the prefix of
     * java.version.
     */
    public static boolean isJDK3=false;
    public static boolean isJDK4=false;
    public static boolean isJDK5=false;
    public static boolean isJDK6=false;
    public static boolean isJDK7=false;
    public static boolean isJDK8=false;
    
    /**
     * Group flags are set together with the single-version flags. For example, "1.6.0_45" sets
     * isJDK6, isJDK678, isJDK56 and isJDK5678, and leaves the 3-4 and 7-8 groups false.
     */
    public static boolean isJDK34=false;
    public static boolean isJDK345=false;
    public static boolean isJDK56=false;
    public static boolean isJDK78=false;
    public static boolean isJDK5678=false;
    public static boolean isJDK678=false;
    /**
     * Written by setJdkType, which always sets one of isHotSpot and isIBM to true and the other to
     * false.
     */
    public static boolean isHotSpot=false;
    public static boolean isIBM=false;

    // log level
    public static Level LogLevel=Level.OFF;
    /**
     * Overwritten from log.console.enable by loadAgentLogLevel on every load and reload.
     */
    public static boolean isConsoleOutPut=false;
    
    // jdbc driver
    public static String jdbcDriverVersion=null;
    
    // Path
    // Agent HomeDir
    public static String homeDir=null;
    /**
     * Holds only a bare jar name until loadConfig replaces it with a full path under the home
     * directory. The manifest banner is read from that path.
     */
    public static String agentLibJarFileName="quavilix_agent.jar";
    
    /**
     * Set to <home>/log by loadConfig. Stays null when the home property is missing, and every
     * getter built on getLogDir then produces paths that start with "null".
     */
    public static String logDir=null;
    // config
    public static String configFile=null;
    /**
     * Only a file name, not a path. Its text before the first dot becomes agentName, and
     * configFile is <home>/config/<this name>.
     */
    public static String confFileName=null;
    public static File configFileProperty = null;
    /**
     * Stays null until the first load. Every getConfig* helper dereferences it, so they can only
     * run after loadConfig has loaded the file.
     */
    public static Properties configProperty=null;
    
    // Server
    public static String serverIP = "";
    public static int serverUdpCommPort = 7701;
    public static int serverUdpTracePort = 7702;
    
    public static int serverTcpCommPort = 7701;
    public static int serverTcpTracePort = 7702;
    /**
     * Chooses the transport: isTcpSendEnable returns this flag and isUdpSendEnable returns its
     * negation, so exactly one of them reports true.
     */
    public static boolean serverTcpPortEnable = true;
    
    // LIC
    public static int licCode=3;
    /**
     * Starts at 3, like licCode. With these starting values isValidLicense (codes 1, 2, 6) and
     * isLiteVersion (lite code 4) both answer false until a license check runs.
     */
    public static int licLiteCode=3;
    
    // Agent
    public static String   agentIp=null;
    /**
     * Recomputed on every loadAgentInfo from the host name, MAC text and agentName, so a rename or
     * a network change alters it at the next load.
     */
    public static String   agentID = null;
    public static String   wasHostName;
    /**
     * Upper-case hex with no separators. It is empty when no interface matches the local address,
     * and it keeps its previous value when the lookup throws.
     */
    public static String   wasMacAddress;
    public static String   prevAgentName = "";
    /**
     * Used only if loadConfig cannot derive a name from the config file name. A trailing "*" is
     * kept here but cut by getAgentName.
     */
    private static String  agentName="WL01";
    
    private static String  systemID="";
    public static String   agentNamePrefix=null;
    public static int    agentPort=-1;
    public static int    agentPortSeq=-1;
    public static String agentPortPrefix=null;
    /**
     * Raw value of agent.license, untrimmed and with no default. It becomes null when the key is
     * removed from the file.
     */
    private static String   license=null;
    private static String   litelicense=null;
    /**
     * Snapshots of the keys taken at the start of each loadAgentInfo. The license checks compare
     * against them and reload a key only when its text changed.
     */
    private static String   privLicense=null;
    private static String   privLiteLicense=null;
    /**
     * Filled by licCheck26 on its first run with one entry under "license" and one under
     * "licenseLite". Until then the license getters return null, and getLicenseToString returns
     * its "Unknown" text.
     */
    private static Map<String,LicenseInfo> mapLicense = new ConcurrentHashMap<String, LicenseInfo>(); 
    // File Encoding // Default Korean ( KSC5601 )
    public static String fileEncoding = "KSC5601";
    
    
    // Agent Enable
    private static boolean agentEnable=true;
    private static boolean validLicense=true;
    
    // Trace Enable
    public static boolean traceEnable = true;
    public static boolean traceJdbcDebugEnable=false;
    public static boolean traceJdbcDebugStackTraceEnable=false;
    public static boolean traceJdbcEnable=true;
    public static boolean traceJdbcDatasource = true;
    public static boolean traceJdbcDatasourceCache = true;
    public static boolean traceJdbcApplicationInfo = false;
    /**
     * Only 1 or 2 survive loadAgentInfo; any other configured number is reset to 1.
     */
    public static int     traceJdbcApplicationInfoType  = 1;
    public static boolean traceJdbcConnLeakEnable = false;
    public static boolean traceJdbcConnLeakAutoClose = false;
    /**
     * Null when the key is missing or empty. Otherwise it holds the trimmed comma-separated
     * prefixes in file order.
     */
    public static String[] jdbcDriverManagerPoolNamePrefixes = null;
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
    public static boolean traceSocketIOEnable =true;
    public static boolean traceFileIOEnable =true;
    public static boolean traceSocketIOJDBCEnable =true;
    
    public static boolean traceCollectUserAgent = true;
    public static boolean traceCookie = true;
    public static boolean traceContentType = true;
    
    public static boolean connLeakTrace = true;
    public static boolean stmtLeakTrace = true;
    public static boolean uncommitTxnTrace = true;
    
    public static int  maxTraceLen = 200;
    public static int  traceCollectLen = 100;
    public static int  traceTruncThreslhold = 10;
    
    public static boolean apcTraceEnable = true;
    
    public static boolean exceptionTrace = true;
    /**
     * Holds exact class names that isExceptionTrace compares with equals. It is null when the key
     * is missing.
     */
    public static List<String> exceptionIgnore = null;
    
    public static boolean nioTrace = true;
    public static boolean nioListTrace = false;
    public static boolean fioTrace = true;
    public static boolean fioListTrace = false;
    
    /**
     * Null when trace.ignore.url is absent or empty. An empty array is never stored.
     */
    public static String[] ignoreUrl=null;
    public static String ipHeaderKey  ;
    public static int      requestParameterTruncateValueLen = 150;
    
    public static boolean traceMethodParameterValue = true;
    public static boolean traceMethodReturnValue = true;
    public static int     traceMethodTruncateValueLen = 50;
    
    // Service Dump
    public static boolean serviceDump = false;
    public static boolean serviceDumpThread = false;
    public static int     serviceDumpLimit = 100;
    public static int     serviceDumpInterval = 60;
    
    // Service SLC
    public static boolean slcOn = false;
    public static int     slcType = 1;
    public static String slcMessage = "System is busy, connect later";
    public static String slcRedirectUrl = "/busy.html";
    public static int     slcServiceLimit = 100;
        
    public static boolean slcUriOn = false;
    /**
     * Maps a URI to its SlcConfig limit. Each load replaces the whole map, and it becomes null
     * when service.slc.uri.names is absent.
     */
    public static Map<String, SlcConfig> slcUri = new HashMap();
    
    public static int _removeActiveServiceDuration = -1;
    
    // APC
    public static List<String> apcPrefix = null;
    public static boolean apcWebappClasses = false;
    public static List<String> apcFilterClassesPattens = new ArrayList();
    /**
     * Maps a class name to the Apc2ClassConfig that collects every parsed capture entry for that
     * class. It is null rather than an empty map when no entry parses.
     */
    public static Map<String,Apc2ClassConfig> hmApc2ClassConfig = null;

    /**
     * The same manager instance is reused across reloads. loadAgentInfo hands it configProperty
     * and asks it to redefine loaded classes on every load.
     */
    public static DynamicProfileManager dynamicProfileManager =  new DynamicProfileManager(false);
    
    public static boolean           isDynamicProfilingSupport = true;    
    public static boolean           _dynamicProfileModeEnable = true;
    public static boolean           dynamicProfileEnable = true;
    
    // Java Daemon
    public static HashMap hmJavaDaemonStartTxConfig =null;
    public static boolean isJavaDaemonStartTxConfigInterface = false;
    
    // Logging
    public static boolean accessLogEnable = false;
    public static String accessLogDir = null;
    public static boolean performanceLogEnable = false;
    public static String performanceLogDir = null;
    public static boolean loadingClassListEnable = false;
    public static List<String> loadingClassIgnorePattens = new ArrayList();
    public static String loadingClassListDir =null;
    public static boolean loggingRequestHeaderInfoEnable = false;
    public static boolean instClassDumpEnable = false;
    public static String instClassDumpDir = null;
    
    public static String[] httpPostRequestKeys = null;
    public static String[] httpGetRequestKeys = null;
    
    public static FemUriConfig femUriConfig = null;
    public static boolean femCallbackSameUri = false;
    public static boolean femInjectionEnable=false;
    
    // jmx
    public static boolean  isWasPredictEnable = true;
    /**
     * Held in seconds; getWasPredictCheckTime returns it in milliseconds.
     */
    public static int      wasPredictCheckTime = 300;
    public static boolean  wasjmxPerformanceTrace = true;
    public static boolean  wasjmxMemoryTrace = true;
    public static boolean  wasjmxOSTrace = true;
    public static boolean  wasjmxClassLoaderTrace = true;
    public static boolean  wasjmxThreadTrace = true; 
    public static boolean  wasBackEndServiceTrace = true;
    public static boolean  wasDatabaseinformationTrace = false;
    public static boolean  sysPropertiesLogWrite = false;  
    
    public static boolean  isTimeBaseLockDectect =false;

    public static boolean readAgentHomeJVM = true;
    public static boolean readAgentConfigJVM = true;
    
    // lock monitoring
    public static boolean islockMonitorEnable = false;  
    public static boolean isLockMonitorThreadDumpEnable =false;    
    public static int LockMonitorThreadDumpInterval = 120;
    /**
     * Held in seconds. loadAgentInfo lets a configured value replace it only when that value is
     * smaller.
     */
    private static int lockIntervalTime =60;
    
    // ejb session
    public static String ejbSessionClassInterfaceName = null;
    public static List<String> ejbSessionClassNamePatterns = null;
    public static List<String> ejbSessionClassMethodNames = null;
    public static List<String> ejbSessionClassMethodNameFilters = null;    
    
    // was jmx cpu usage
    public static boolean  wasjmxCpuUsageCalcEnable = false;
    // UDP send compression
    public static boolean isUdpSendCompressEnable = false;
    public static boolean isCompressFastSpeedEnable = true;
    public static List<String> udpSendOtherIpsList = null;
    
    // Active Service Name Clipping
    public static boolean isActiveNameClipping =true;
    /**
     * loadAgentInfo raises any configured value below 10 to 10.
     */
    public static int     activeNameClippingNameLenth = 50 ;
    
    public static boolean isRequstWaitTimeEnable = false;
    
    // Trace Stack Rebuild
    public static boolean isTraceStackRebuild=false;
    
    // Debug Mode
    public static boolean _isDebugActiveServiceSendInfo = false;
    public static boolean _isDebugActiveServiceManageInfo = false;
    public static boolean _isTraceThreadSyncMapEnable  = false;
    public static boolean _isActiveCountCheckEnable = false;
    public static boolean _isDebugActiveThreadControl = false;  
    
    private static String licenseToStr = null;
    
    public static boolean isTraceSession = true;
    public static String traceCookieName = "JSESSIONID";
    /**
     * Set through setMateStart. When true, licCheck26 marks the full license invalid and gives a
     * lite-edition key status 7.
     */
    private static boolean isMateStart=false;
    
    public static boolean _debugLiveGetConnection = false;
    public static boolean _debugLiveReturnConnection = false;
    
    public static boolean _debugSLC = false;
    
    /**
     * Exposed through getPostTraceList. It is null when trace.method.param.names is missing or
     * empty.
     */
    private static List<String> tracePostNameList =null;
    /**
     * An empty list is normalized to null, so readers only need a null check.
     */
    public static List<String> traceUserIdReqestHeaderNameList =null;

    // userAgent Reject
    public static boolean userAgentRejectPatternEnable=false;
    public static List<String> userAgentRejectPatterns = null;
    public static int                    userAgentRejectType = 1; 
    public static String                 userAgentRejectMessage = "System is busy, connect later";
    public static String                 userAgentRejectRedirectUrl = "/busy.html";
    public static boolean            userAgentRejectLogEnable = false;
    public static boolean            userAgentNullRejectEnable = false;      
    public static String                  userAgentRejectLogPath = null; 
    
    public static boolean serviceSessionRejectApSessionOnlyEnable = false;
    public static boolean serviceProxyConnectionRejectEnable = false;
    public static boolean serviceUserAgentBlacklistRejectEnable = false;
    
    public static boolean isTraceJdbcWrapperClassAutoAttach = true;
    
    public static boolean commonTcpNodelayEnable = false;
    public static int     commonTcpTimeout = 30;
    
    /**
     * Keys are the ids that StringUtil.getTextId produces from user-agent strings;
     * isUserAgentBlacklist looks up the same kind of id.
     */
    public static Map<String,String>hmBlackList = new HashMap();
    
    public static String secuLogicSiteCode = "site-code";
    public static String secuLogicSiteName = "site-name";
    public static boolean secuLogicSendEnable = false;
    public static int secuLogicTcpCommPort = 7721;
    public static int secuLogicTcpTxPort = 7722;
    public static String secuLogicIp = "127.0.0.1";
    // read by the 002 SecuLogic packets; no key sets it, so they go uncompressed
    public static boolean secuLogicServerTcpCompressEnable = false;
    

    public static boolean traceApiCallEnable=false;    
    public static boolean traceSpringReqAnnotationsEnable=false;
    public static boolean traceSpringDBEnable=false;

    /**
     * Computes the id of the given user agent and reports whether hmBlackList has a non-null entry
     * for it. Any exception raised while computing the id or doing the lookup is swallowed, and
     * the answer is then false.
     */
    public static boolean isUserAgentBlacklist(String userAgent) {
    	try {
    		String hashCode = StringUtil.getTextId(userAgent);
    		if(hmBlackList.get(hashCode) !=null) return true;
    	}catch(Exception e) {}
    	return false; 
    }
    
    
    /**
     * Entry point at startup; configFile, homeDir and the first configProperty come only from
     * here. A failure anywhere ends in the outer catch, which prints to stderr and leaves the
     * agent disabled. Such failures include a missing home or config property, an unreadable file,
     * or a config name without a dot.
     */
    public static void loadConfig() {
        
        FileInputStream in = null;
        try{
            // The first property name is tried before the fallback name, both for the home
            // directory and for the config name.
            homeDir = System.getProperty("quavilix_home");
            if(homeDir==null) {
                homeDir = System.getProperty("dalrimex_home");
            }
            
            confFileName = System.getProperty("quavilix_config");
            if(confFileName==null) {
                confFileName = System.getProperty("dalrimex_config");
            }
            // If either property is missing, the agent is disabled and configFile stays null. The
            // later new File(configFile) then throws NullPointerException, which sends control to
            // the catch below.
            if(homeDir==null || confFileName==null) {
                agentEnable=false;
            }else{
                // JDK 1.3 and 1.4 use the jdk134 jar, and every other version uses the jdk156 jar.
                // ManifestRead later reads the banner from the path chosen here.
                if(Util.isJDK134()) {
                    agentLibJarFileName = homeDir+File.separator+"quavilix_agent_jdk134.jar";                   
                }else{
                    agentLibJarFileName = homeDir+File.separator+"quavilix_agent_jdk156.jar";
                }
                configFile = homeDir + File.separator + "config" + File.separator + confFileName;
                logDir= homeDir+File.separator+"log";
                
                // The name is the text before the first dot: "WL01.properties" gives "WL01" and
                // "a.b.conf" gives "a". With no dot, indexOf returns -1, substring throws, and the
                // outer catch disables the agent.
                int extension=confFileName.indexOf(".");
                agentName = confFileName.substring(0, extension);
                
                // Update Config File
                new UpdateConfig(configFile).updateConfig();
                
                // The directories are created only when both properties were found. The log tree
                // therefore exists before any log file name is handed out.
                checkDir();
            }
            
            jdkVer = System.getProperty("java.version");
            // Below Java 1.6 the agent is disabled, but loading continues, so the flags and
            // properties are still filled in.
            if(!JavaChecker.isMoreThanJava16()) {
            	System.out.println("Not Support J2EE Agent //"+jdkVer);
            	agentEnable = false;
            }
            try{
                // Flags come from the version prefix; a version after 1.8, such as "11.0.2", gets the
                // 1.8 flags. 1.5 sets both isJDK345 and isJDK5678.
                if(jdkVer.startsWith("1.3")){
                    isJDK3=true;
                    isJDK34=true;
                    isJDK345=true;
                }else if(jdkVer.startsWith("1.4")){
                    isJDK4=true;
                    isJDK34=true;                    
                    isJDK345=true;
                }else if(jdkVer.startsWith("1.5")){
                    isJDK345=true;
                    isJDK5=true;
                    isJDK56=true;
                    isJDK5678=true;
                }else if(jdkVer.startsWith("1.6")){
                    isJDK6=true;
                    isJDK678=true;
                    isJDK56=true;
                    isJDK5678=true;
                }else if(jdkVer.startsWith("1.7")){
                    isJDK7=true;
                    isJDK78=true;
                    isJDK678 = true;
                    isJDK5678=true;
                }else if(jdkVer.startsWith("1.8") || JavaChecker.isMoreThanJava18()){
                    isJDK8=true;
                    isJDK78=true;
                    isJDK678=true;
                    isJDK5678=true;
                }
                
                // OS and VM vendor are set after the version flags, because the IBM test below
                // needs isIBM. For example, IBM 1.5 turns dynamic profiling off.
                Config.setOsName(Util.getSystemProperties( "os.name","Unknown"));
                Config.setJdkType(Util.getVMType());  
                // Dynamic profiling is off for JDK 1.3 and 1.4, and for IBM VMs on 1.5; every
                // other combination keeps the default true.
                if(isJDK34) {
                    isDynamicProfilingSupport=false;
                }                
                if(isJDK5 && isIBM) {
                    isDynamicProfilingSupport=false;
                }
            }catch(Exception e){
            }
            
            // Requires configFile to be set. It is null only when loadConfig could not resolve the
            // two properties.
            configFileProperty = new File(configFile);
            in = new FileInputStream(configFileProperty);
            configProperty = new Properties();
            // Properties.load reads key=value text in ISO 8859-1. The fresh object replaces
            // configProperty before any loader reads it.
            configProperty.load(in);

            
            // version display
            if(agentEnable) {
                // Each manifest attribute is optional, and a missing one simply drops its part
                // from the banner. buildTime is converted from yyyyMMdd_HHmm to yyyy-MM-dd HH:mm.
                Map maniFestMap = ManifestRead.readManifest ( Config.agentLibJarFileName );
                Object buildTime = maniFestMap.get ( "buildTime"  );
                Object releaseType = maniFestMap.get ( "releaseType" );
                Object revision = maniFestMap.get ( "revision" );
                
                             
                Logger.logTitle( "Starting Quavilix for J2EE agent" 
                        +  ", Ver " + Version.version 
                        +(releaseType==null ? "" :  ", Release State ("+releaseType+")" )
                        + (buildTime==null ? "" : ", Build Time (" + TimeUtil.convertDate( buildTime.toString () ,
                                "yyyyMMdd_HHmm", "yyyy-MM-dd HH:mm" ) + ")"  )
                        + (revision == null ? "" : ", Revision ("+revision+")" ), 2 );
               
                // A releaseType of "beta", in any letter case, appends "_BETA" to Version.version,
                // so every later message built from the version carries the suffix. reloadConfig
                // does not repeat this step.
                if(releaseType!=null){
                    String release = releaseType.toString().toLowerCase();
                    if(release.equals("beta")) {
                        Version.version = Version.version +"_BETA";
                    }
                }
               
                
            }
            
            // Here the two flags only choose which log text is written.
            if(!readAgentHomeJVM){
                Logger.info("Read Config  Agent Home First : Elevsior Mate Filter");
            }else {
                Logger.info("Read Config  Agent Home First : System Properties ");
            }
            
            if(!readAgentConfigJVM) {
                Logger.info("Read Config  Agent Config First : Elevsior Mate Filter");
            }else {
                Logger.info("Read Config  Agent Config First : System Properties ");
            }
            // loadAgentInfo runs first because it sets agentName-based ids, license state and the
            // trace flags. loadServerInfo may then reconnect, and the log level is applied last.
            loadAgentInfo();
            loadServerInfo();
            loadAgentLogLevel();
            if(agentEnable) {
                Logger.logTitle("Setting agent info", 1);
                Logger.info("Agent config file : "+configFile);
                Logger.info("Genaral Setting");
                Logger.info("Agent Name : "+agentName);
                // Agent ID
                Logger.info("Agent  ID : "+agentID);
                Logger.info("System ID : "+systemID);
                Logger.info("Server IP : "+serverIP);
                Logger.info(" Server common port : "+serverUdpCommPort);
                Logger.info("Server Trace port : "+serverUdpTracePort);
                // getAgentLogFileName stamps the current time on every call, so the name printed
                // here matches a file only if the logger built its name in the same second.
                Logger.info("Log file : "+getAgentLogFileName());
            }
           
        }catch(Exception e){
            e.printStackTrace();
            System.err.println("[Quavilix for J2EE] configuration file( "+configFile+" ) can't be read");
            System.err.println("[Quavilix for J2EE] agent is disabled");
            // Any failure in the steps above leaves the agent disabled; the finally block still
            // closes the stream.
            agentEnable = false;
        }finally{
            if(in!=null) {
                try{
                    in.close();
                    in=null;
                }catch(Exception ex){}
            }
        }
    }
    
    /**
     * A missing key reads as "off". The text is upper-cased, so "debug" is passed as "DEBUG", and
     * Level.OFF is passed as the fallback for text Level does not recognize.
     */
    public static void loadAgentLogLevel() {
        String result =getConfigString("log.level", "off");
        LogLevel = Level.toLevel(result.toUpperCase(),Level.OFF);
        isConsoleOutPut = getConfigBoolean("log.console.enable", isConsoleOutPut);
    }
    
    /**
     * A name ending in "*" is cut to its first three characters: "WL01*" gives "WL0". The name
     * needs at least three characters, or substring throws; names without "*" are returned
     * unchanged.
     */
    public static String getAgentName(){
        if(agentName.endsWith("*")) {
            return agentName.substring(0, 3);
        }else {
            return agentName;
        }
    }
    
    /**
     * Returns the stored name as it is, including any trailing "*".
     */
    public static String getAgentNameDirect() {
        return agentName;
    }
    
    /**
     * agentID and the log and dump file names read agentName when they are built. A new name
     * therefore changes agentID only at the next loadAgentInfo, but it affects file names built
     * after this call.
     */
    public static void setAgentName(String newAgentName) {
        agentName = newAgentName;
    }

    /**
     * Re-reads the same configFile that loadConfig resolved. Paths, JDK flags and the manifest
     * banner are not recomputed. If the file cannot be opened, every field keeps its value. If
     * Properties.load fails, configProperty has already been replaced but no loader runs.
     */
    public static void reloadConfig(){
        FileInputStream in = null;
        Logger.logTitle("Reloading config", 1);
        try{
                        
            configFileProperty = new File(configFile);
            in = new FileInputStream(configFileProperty);
            configProperty = new Properties();
            configProperty.load(in);   
            loadAgentInfo();
            loadServerInfo();
            
            loadAgentLogLevel();
        }catch(Exception e){
            Logger.error("reloadConfig : " + e.getMessage());
        }finally{
            if(in!=null)
                try{
                    in.close();
                    in=null;
                }catch(Exception ex){}
        }
    }
    
    /**
     * Reads the main server address, ports and TCP options, plus the second endpoint's address and
     * ports. A connection is rebuilt only when one of the values it uses changed.
     */
    private static void loadServerInfo() {
        if(MainServer.isBoot) {
            Logger.logTitle("Loading server config", 1);    
        }
            
        if(MainServer.isBoot) {
            // At boot the address and ports are written into the fields first, so the comparison
            // below sees no change for them. At boot only nodelay or timeout values that differ
            // from their defaults then trigger tcpReconnect.
            serverTcpCommPort = getConfigValue("server_info.tcp.port.common",    serverTcpCommPort);
            serverTcpTracePort = getConfigValue("server_info.tcp.port.trace",    serverTcpTracePort);
            serverIP            = getConfigString("server_info.ip",                   serverIP);       
        }
        
        String newServerIP = getConfigString("server_info.ip",                       serverIP);
        // The transport choice is read on every call without change detection and never causes a
        // reconnect.
        serverTcpPortEnable =  getConfigBoolean("agent.tcp.send.enable",          serverTcpPortEnable );
        int newServerTcpCommPort     = getConfigValue("server_info.tcp.port.common",    serverTcpCommPort);
        int newServerTcpTracePort      = getConfigValue("server_info.tcp.port.trace",    serverTcpTracePort);
                
        boolean newCommonTcpNodelayEnable = getConfigBoolean("agent.common.tcp.nodelay.enable", commonTcpNodelayEnable);
        int       newCommonTcpTimeout = getConfigValue("agent.common.tcp.timeout", commonTcpTimeout);
    
        // For example, changing server_info.tcp.port.common from 7701 to 7801 on reload makes
        // isTcp true. All five fields are updated before tcpReconnect, so the reconnect sees the
        // new values.
        boolean isTcp =  !newServerIP.equals(serverIP)
        || serverTcpCommPort != newServerTcpCommPort
        || serverTcpTracePort != newServerTcpTracePort
        || commonTcpNodelayEnable != newCommonTcpNodelayEnable
        || commonTcpTimeout != newCommonTcpTimeout;
            
        if (isTcp)
        {    
            serverIP = newServerIP;
            serverTcpCommPort     =newServerTcpCommPort;
            serverTcpTracePort     = newServerTcpTracePort; 
            commonTcpNodelayEnable = newCommonTcpNodelayEnable;
            commonTcpTimeout = newCommonTcpTimeout;
            MainServer.tcpReconnect();
        }
        
       secuLogicSendEnable = getConfigBoolean("seculogic.send.enable", secuLogicSendEnable);
       int newSecuLogicTcpCommPort = getConfigValue("seculogic.tcp.common.port", secuLogicTcpCommPort);
       int newSecuLogicTcpTxPort = getConfigValue("seculogic.tcp.tx.port", secuLogicTcpTxPort);
       String newSecuLogicIp = getConfigString("seculogic.ip", secuLogicIp);            
            
       boolean isSecuTcp =  !newSecuLogicIp.equals(secuLogicIp)
                                              || secuLogicTcpCommPort != newSecuLogicTcpCommPort
                                              || secuLogicTcpTxPort != newSecuLogicTcpTxPort;
            
        // The fields are assigned before the reconnect call, so the new connection is built with
        // the new address and ports.
        if (isSecuTcp)
        {
            secuLogicIp=newSecuLogicIp;
            secuLogicTcpCommPort = newSecuLogicTcpCommPort;
            secuLogicTcpTxPort =  newSecuLogicTcpTxPort;
            commonTcpTimeout = newCommonTcpTimeout;
            
            MainServer.secuLogicTcpReconnect();                 
        }
    
        // The site name and code are plain values; changing them never triggers a reconnect.
        secuLogicSiteName = getConfigString("seculogic.site.name", secuLogicSiteName);
        secuLogicSiteCode= getConfigString("seculogic.site.code", secuLogicSiteCode);
    }

    /**
     * Reads nearly every key from configProperty in one try block. An exception stops at the
     * failing key: keys before it are already applied and keys after it keep their old values.
     * That includes the license check and the JMX, lock and compression settings near the end.
     */
    public static  void loadAgentInfo(){
        List alValue = null; 
        String  tmpStr = null;
        boolean tmpBoolean = false;
        
        // The snapshot is taken before the license keys are read again, so licCheck and licCheck26
        // can tell a changed key from an unchanged one.
        privLicense=license;
        privLiteLicense=litelicense;        
        int newAgentPort=0;
        boolean configChanged = false;
      
        try{        
        	 
        	 if(MainServer.isBoot) {
                 Logger.logTitle("Loading agent config", 1);
             }
        	 
        	 try {
        		 // Host name and address are looked up again on every load and reload.
        		 agentIp = InetAddress.getLocalHost().getHostAddress();
        		 wasHostName =  InetAddress.getLocalHost().getHostName();
        		 NetworkInterface net = NetworkInterface.getByInetAddress( InetAddress.getLocalHost() );
        		 String readMacAddress = "";
        		 if(net!=null) {
        			byte[] hardwareAddress = net.getHardwareAddress();
        			// Each byte becomes two upper-case hex digits: bytes 0x00, 0x1A, 0xFF give
        			// "001AFF". getHardwareAddress may return null, and iterating over null throws
        			// here; the catch then logs a warning and wasMacAddress keeps its previous
        			// value.
        			for (byte mac : hardwareAddress) {
        				readMacAddress+=String.format("%02X", mac);
        			}
        		 }
        		 wasMacAddress = readMacAddress;
        	 }catch(Exception e){
            	 Logger.warn("WAS HostName Lookup Failed...");
                 Logger.error( Util.excpetionToStacktraceString( e  ));
             }
        	 
        	 // agent_info.ip overrides the detected address; without the key the detected address
        	 // stays.
        	 agentIp = getConfigString("agent_info.ip", agentIp);
             // Agent ID = host name + MAC address + agent name, System ID = host name + MAC address
        	 agentID = StringUtil.getTextId( wasHostName+"-"+wasMacAddress+"-"+agentName);
        	 systemID= StringUtil.getTextId( wasHostName+"-"+wasMacAddress);
        	 
        	 // The license keys go through getConfigLicenseString, so they are never trimmed and
        	 // fall back to null rather than to the previous key.
        	 license      =       getConfigLicenseString("agent.license",     license);
        	 litelicense  =       getConfigLicenseString("agent.lite.license",     litelicense);
             fileEncoding       =  getConfigString("agent_info.file.encoding",    fileEncoding);
             
             // Read on every reload, so agent.enable can switch the agent off or back on without a
             // restart.
             agentEnable      = getConfigBoolean("agent.enable",            agentEnable);
             _removeActiveServiceDuration = getConfigValue(  "_remove.active.service.duration.sec",    _removeActiveServiceDuration);
             _isDebugActiveServiceSendInfo = getConfigBoolean(  "_debug.active.service.send.info",    _isDebugActiveServiceSendInfo);             
             _isDebugActiveServiceManageInfo = getConfigBoolean(  "_debug.active.service.manage.info",    _isDebugActiveServiceManageInfo);
             _isDebugActiveThreadControl = getConfigBoolean(  "_debug.active.control.send.info",    _isDebugActiveThreadControl);
             _isTraceThreadSyncMapEnable = getConfigBoolean(  "trace.thread.sync.map.enable",    _isTraceThreadSyncMapEnable);             
             _isActiveCountCheckEnable = getConfigBoolean(  "_debug.active.service.send.pause",    _isActiveCountCheckEnable);
             _debugLiveGetConnection = getConfigBoolean(  "_debug.jdbc.live.connection.info",    _debugLiveGetConnection);
             _debugLiveReturnConnection = getConfigBoolean(  "_debug.jdbc.live.return.info",    _debugLiveReturnConnection);
             _debugSLC  = getConfigBoolean(  "_debug.slc.info",    _debugSLC);         
             // trace
             if(MainServer.isBoot) {
                 Logger.logTitle("Loading trace config", 1);
             }
             
             traceEnable   = getConfigBoolean("trace.enable",traceEnable);
             traceJdbcDebugEnable  = getConfigBoolean("trace.jdbc.debug.enable",traceJdbcDebugEnable);
             traceJdbcDebugStackTraceEnable  = getConfigBoolean("trace.jdbc.debug.stacktrace.enable",traceJdbcDebugStackTraceEnable);
             traceJdbcEnable = getConfigBoolean("trace.jdbc.enable",traceJdbcEnable);
             isTraceJdbcWrapperClassAutoAttach = getConfigBoolean("trace.jdbc.wrapper.class.auto.attach.enable",isTraceJdbcWrapperClassAutoAttach);
             traceJdbcDatasource  = getConfigBoolean("trace.jdbc.datasource.enable",traceJdbcDatasource);            
             traceJdbcDatasourceCache  = getConfigBoolean("trace.jdbc.datasource.cache.enable",traceJdbcDatasourceCache);                        
             traceJdbcApplicationInfo =  getConfigBoolean("trace.jdbc.application.info",traceJdbcApplicationInfo);
             traceJdbcApplicationInfoType   = getConfigValue("trace.jdbc.application.info.type",traceJdbcApplicationInfoType);  
             
             // For example, a configured 3 or 0 is reset to 1.
             if( !(  traceJdbcApplicationInfoType==1 || traceJdbcApplicationInfoType==2 ))             
                 traceJdbcApplicationInfoType = 1;
                          
             traceJdbcConnLeakEnable   = getConfigBoolean("trace.jdbc.connection.leak.trace",traceJdbcConnLeakEnable);
             traceJdbcConnLeakAutoClose   = getConfigBoolean("trace.jdbc.connection.leak.auto.close",traceJdbcConnLeakAutoClose);
             traceJdbcOracleDriverPatchEnable   = getConfigBoolean("_trace.jdbc.oracle.driver.patch.enable",traceJdbcOracleDriverPatchEnable);
             traceJdbcOracleConnectionWrappingEnable    = getConfigBoolean("trace.jdbc.oracle.connection.enable",traceJdbcOracleConnectionWrappingEnable);
             traceJdbcOraclePreparedStatementWrappingEnable = getConfigBoolean("trace.jdbc.oracle.preparedstatement.enable",traceJdbcOraclePreparedStatementWrappingEnable);
             traceJdbcOracleCallableStatementWrappingEnable = getConfigBoolean("trace.jdbc.oracle.callablestatement.enable",traceJdbcOracleCallableStatementWrappingEnable);
             traceJdbcOracleStatementWrappingEnable = getConfigBoolean("trace.jdbc.oracle.statement.enable",traceJdbcOracleStatementWrappingEnable);             
             traceCalcCpuTimeEnable =   getConfigBoolean("trace.jmx.cputime.enable",traceCalcCpuTimeEnable);           
                                                            
             // "poolA, poolB" gives {"poolA","poolB"}. An absent or empty key yields null instead
             // of an empty array.
             alValue= getConfigToArrayList("trace.jdbc.drivermanager.poolname.prefixes",  ","); 
             if(alValue!=null && alValue.size()>0) {
                 jdbcDriverManagerPoolNamePrefixes = new String[alValue.size()];
                 for(int i=0 ;i <alValue.size(); i++) {
                     jdbcDriverManagerPoolNamePrefixes[i]= (String)alValue.get(i);
                 }
             }else {
                 jdbcDriverManagerPoolNamePrefixes = null;
             }
             
             traceJdbcConnectionWrappingEnable = getConfigBoolean("trace.jdbc.connection.enable",traceJdbcConnectionWrappingEnable);
             traceJdbcPreparedStatementWrappingEnable = getConfigBoolean("trace.jdbc.preparedstatement.enable",traceJdbcPreparedStatementWrappingEnable);
             traceJdbcCallableStatementWrappingEnable = getConfigBoolean("trace.jdbc.callablestatement.enable",traceJdbcCallableStatementWrappingEnable);
             traceJdbcStatementWrappingEnable = getConfigBoolean("trace.jdbc.statement.enable",traceJdbcStatementWrappingEnable);
             traceJdbcResultsetWrappingEnable = getConfigBoolean("trace.jdbc.resultset.enable",traceJdbcResultsetWrappingEnable);
             traceJdbcStatementCloseEnable = getConfigBoolean("trace.jdbc.statement.close.enable",traceJdbcStatementCloseEnable);
             traceJdbcResultCloseEnable = getConfigBoolean("trace.jdbc.resultset.close.enable",traceJdbcResultCloseEnable);
             
             
             traceSocketIOEnable   = getConfigBoolean("trace.io.socket.enable",traceSocketIOEnable);
             traceSocketIOJDBCEnable   = getConfigBoolean("trace.io.socket.jdbc.enable",traceSocketIOJDBCEnable);             
             traceFileIOEnable   = getConfigBoolean("trace.io.file.enable",traceFileIOEnable);
             
             tracePostNameList =   getConfigToArrayList( "trace.method.param.names",  ",");
             traceUserIdReqestHeaderNameList =   getConfigToArrayList( "trace.user.id.request.header.keys",  ",");
             // An empty list cannot come from getConfigToArrayList for a non-blank value made only
             // of commas, but both cases are folded to null here.
             if(traceUserIdReqestHeaderNameList==null || traceUserIdReqestHeaderNameList.size()==0){
                 traceUserIdReqestHeaderNameList=null;
             }
             
             connLeakTrace =   getConfigBoolean("trace.leak.connection.enable",connLeakTrace);
             stmtLeakTrace =   getConfigBoolean("trace.leak.statement.enable",stmtLeakTrace);
             uncommitTxnTrace = getConfigBoolean("trace.tx.uncommit.enable",uncommitTxnTrace);
             
             maxTraceLen = getConfigValue("trace.max.length", maxTraceLen);
             traceCollectLen = getConfigValue("trace.collect.length", traceCollectLen);
             traceTruncThreslhold = getConfigValue("trace.truncate.threshold", traceTruncThreslhold);
             
             traceCollectUserAgent = getConfigBoolean("trace.collect.user.agent.enable",traceCollectUserAgent);
             traceCookie = getConfigBoolean("trace.collect.cookie.enable",traceCookie);
             traceContentType = getConfigBoolean("trace.collect.content.type.enable",traceContentType);
             
             apcTraceEnable = getConfigBoolean("trace.apc.enable",apcTraceEnable);
             
             
             exceptionTrace  = getConfigBoolean("trace.exception.enable",exceptionTrace);
             exceptionIgnore  = getConfigToArrayList("trace.exception.ignore",  ",");
             
             fioTrace = getConfigBoolean("trace.fio.enable",fioTrace);
             fioListTrace = getConfigBoolean("trace.fio.list.enable",fioListTrace);             
             
             nioTrace = getConfigBoolean("trace.nio.enable",nioTrace);
             nioListTrace = getConfigBoolean("trace.nio.list.enable",nioListTrace);             
             
             isTraceSession = getConfigBoolean("trace.session.enable",isTraceSession);
             traceCookieName = getConfigString("trace.session.cookie.name",traceCookieName);
             
             // ignore URI
             alValue= getConfigToArrayList("trace.ignore.url",  ","); 
             // Same conversion as the pool-name prefixes: the trimmed entries go into an array, or
             // null when there are none.
             if(alValue!=null && alValue.size()>0) {
                 ignoreUrl = new String[alValue.size()];
                 for(int i=0 ;i <alValue.size(); i++) {
                     ignoreUrl[i]= (String)alValue.get(i);
                 }
             }else {
                 ignoreUrl = null;
             } 
             
             ipHeaderKey = getConfigString("trace.key.ip.header", ipHeaderKey);
             
             requestParameterTruncateValueLen = getConfigValue("trace.truncate.querystring.length", requestParameterTruncateValueLen);             
            
             if(MainServer.isBoot) {      
                 Logger.logTitle("Loading APC config", 1);
             }
             
             traceMethodParameterValue= getConfigBoolean("trace.capture.method.parameter.value.enable",traceMethodParameterValue);
             traceMethodReturnValue= getConfigBoolean("trace.capture.method.return.value.enable",traceMethodReturnValue);
             traceMethodTruncateValueLen  = getConfigValue("trace.capture.method.truncate.value_len", traceMethodTruncateValueLen);
             
             // API CALL Relation APC
             if(MainServer.isBoot) {      
                 Logger.logTitle("Loading Spring,ApiCall Relation APC config", 1);
             }
             traceApiCallEnable = getConfigBoolean("trace.api.call.enable",traceApiCallEnable);
             traceSpringReqAnnotationsEnable = getConfigBoolean("trace.spring.request.annotation.enable",traceSpringReqAnnotationsEnable);
             traceSpringDBEnable = getConfigBoolean("trace.spring.db.config.enable",traceSpringDBEnable);
             
             // service dump                                          
             if(MainServer.isBoot) {      
                 Logger.logTitle("Loading service config", 1);
             }
             
             serviceDump   = getConfigBoolean("service.dump.enable",serviceDump);
             serviceDumpThread   = getConfigBoolean("service.dump.thread.enable",serviceDumpThread);
             serviceDumpLimit   = getConfigValue("service.dump.limit",   serviceDumpLimit);
             serviceDumpInterval = getConfigValue("service.dump.interval",serviceDumpInterval);
             
             // service slc
             slcOn = getConfigBoolean("service.slc.enable", slcOn);
             slcType = getConfigValue("service.slc.type", slcType);
             slcMessage= getConfigString("service.slc.redirect.message", slcMessage);
             slcRedirectUrl= getConfigString("service.slc.redirect.url", slcRedirectUrl);
             slcServiceLimit= getConfigValue("service.slc.active.service.limit", slcServiceLimit);
                          
             slcUriOn = getConfigBoolean("service.slc.uri.enable", slcUriOn); 
                
             
             // Each record is url:limit, for example "/order.do:30,/pay.do:10" gives two entries
             // with limits 30 and 10. A record without a colon or with a non-numeric limit throws
             // inside the loop. The catch then leaves the previous slcUri untouched, because the
             // new map is assigned only after the whole loop succeeds.
             try{
                 alValue = getConfigToArrayList("service.slc.uri.names", ",");
                 if(alValue!=null && alValue.size()>0){       
                     Map<String, SlcConfig>  newHmSlcUri = new HashMap();
                     for(int i=0;i<alValue.size();i++){
                         String record = (String)alValue.get(i); 
                         StringTokenizer st = new StringTokenizer(record,":");
                         String url = st.nextToken();
                         int limit = Integer.parseInt(st.nextToken());
                         newHmSlcUri.put(url, new SlcConfig(url, limit)) ;
                     }
                     slcUri = newHmSlcUri;
                 }else{
                     // When the key is absent the map becomes null, not empty.
                     slcUri = null;
                 }
             } catch(Exception e){
             }
             
             userAgentRejectPatternEnable=getConfigBoolean("service.user.agent.reject.pattern.enable", userAgentRejectPatternEnable);
             userAgentRejectType =      getConfigValue("service.user.agent.reject.type", userAgentRejectType);
             userAgentRejectMessage =      getConfigString("service.user.agent.reject.message", userAgentRejectMessage);
             // An empty string here is stored as null, so the reject code only needs a null check
             // to see whether a message is set; the same applies to the URL and log path below.
             if(userAgentRejectMessage!=null && userAgentRejectMessage.equals("")) {
                 userAgentRejectMessage = null;
             }
             userAgentRejectRedirectUrl  = getConfigString("service.user.agent.reject.url", userAgentRejectRedirectUrl);
             if(userAgentRejectRedirectUrl!=null && userAgentRejectRedirectUrl.equals("")) {
                 userAgentRejectRedirectUrl = null;
             }
             
             userAgentRejectPatterns  = getConfigToArrayList("service.user.agent.reject.patterns",  ",");
             
             userAgentNullRejectEnable = getConfigBoolean("service.user.agent.reject.null.enable", userAgentNullRejectEnable);
             userAgentRejectLogEnable=getConfigBoolean("service.user.agent.reject.log.enable", userAgentRejectLogEnable);
             userAgentRejectLogPath   =      getConfigString("service.user.agent.reject.log.path", userAgentRejectLogPath);
             if(userAgentRejectLogPath!=null && userAgentRejectLogPath.equals("")) {
                 userAgentRejectLogPath = null;
             }
             
             serviceSessionRejectApSessionOnlyEnable = getConfigBoolean("service.session.reject.apsession.only.enable", serviceSessionRejectApSessionOnlyEnable);
             serviceProxyConnectionRejectEnable = getConfigBoolean("service.proxy-connection.reject.enable", serviceProxyConnectionRejectEnable);
             serviceUserAgentBlacklistRejectEnable = getConfigBoolean("service.user.agent.reject.blacklist.enable", serviceUserAgentBlacklistRejectEnable);
             
             //  Instrument Info
             if(MainServer.isBoot) {
                 Logger.logTitle("Loading instruments config", 1);
             }
           
         
            // web apps
            tmpBoolean = getConfigBoolean("instrument.apc.webapps.classes.enable",apcWebappClasses);
            // redefineLoadedWebAppClass runs only when the flag flips. The field is set first, so
            // anything that reads it during redefinition sees the new value; on an unchanged value
            // no classes are redefined.
            if (apcWebappClasses != tmpBoolean )
            {
                apcWebappClasses = tmpBoolean;
                dynamicProfileManager.redefineLoadedWebAppClass();
            }
            apcWebappClasses = tmpBoolean;
            apcWebappClasses=getConfigBoolean("instrument.apc.webapps.classes.enable",apcWebappClasses);
            
            
            // apc
            apcPrefix = getConfigToArrayList("instrument.apc.prefix.classes", ",");
            // Both lists are null when their keys are absent, rather than keeping the initial
            // empty list.
            apcFilterClassesPattens =getConfigToArrayList("instrument.apc.filter.classes.pattens" ,",") ;
            // The manager receives the whole Properties object. redefineLoadedClass runs after the
            // two dynamic profile flags are read, and it runs on every load, boot included.
            dynamicProfileManager.parseConfig(configProperty);
            _dynamicProfileModeEnable=getConfigBoolean("_instrument.dynamic.profile.mode.enable",_dynamicProfileModeEnable);
            dynamicProfileEnable = getConfigBoolean("instrument.dynamic.profile.enable",dynamicProfileEnable);
            
                        
            dynamicProfileManager.redefineLoadedClass();    
            
            // EJB
            if(MainServer.isBoot) {  
                 Logger.logTitle("Loading EJB config", 1);     
            }
            
            ejbSessionClassInterfaceName  =getConfigString("instrument.ejb.session.class.interface.name",ejbSessionClassInterfaceName);
            ejbSessionClassNamePatterns = getConfigToArrayList("instrument.ejb.session.class.name.patterns", ",");
            ejbSessionClassMethodNames = getConfigToArrayList("instrument.ejb.session.class.method.names" ,",");
            ejbSessionClassMethodNameFilters = getConfigToArrayList("instrument.ejb.session.class.method.names.filters.patterns",",");
            
            if(MainServer.isBoot) {      
                Logger.logTitle("Loading instruments apc parameter capture config", 1);  
            }
             
           Map<String, Apc2ClassConfig> newHmApc2ClassConfig = new HashMap();
           Apc2ClassConfig  apc2ClassConfig = null;
           Apc2MethodConfig apc2MethodConfig = null;
           
            // Reads instrument.apc.parameter.capture1 through capture99 and stops at the first
            // missing or empty number. For example, keys 1, 2 and 4 load only 1 and 2. Entries
            // whose parseConfig returns false are skipped, and entries for the same class name are
            // added to one Apc2ClassConfig.
            for(int i=1; i<100; i++) {
                tmpStr= configProperty.getProperty( "instrument.apc.parameter.capture" + i);
                if(StringUtil.isEmpty(tmpStr)) {
                    break;
                }
                apc2MethodConfig= new Apc2MethodConfig();
                if(apc2MethodConfig.parseConfig(tmpStr)) {
                    apc2ClassConfig  = newHmApc2ClassConfig.get( apc2MethodConfig.getClassName()  );
                    if( apc2ClassConfig  ==null  ) {
                        apc2ClassConfig = new Apc2ClassConfig(apc2MethodConfig.getClassName());                        
                        newHmApc2ClassConfig.put(apc2ClassConfig.getClassName(), apc2ClassConfig);                        
                    }
                    apc2ClassConfig.addMethod(apc2MethodConfig);
                }
            }
            // Publishing null for no entries lets readers skip the map with a single null check.
            if(newHmApc2ClassConfig.size()==0) {
                hmApc2ClassConfig =null;                
            }else {
                hmApc2ClassConfig = newHmApc2ClassConfig;
            }
                    
            femInjectionEnable= getConfigBoolean("trace.frontend.inject.enable",femInjectionEnable);
            // The default is the literal false, not the current value, so removing this key resets
            // the flag on the next reload.
            femCallbackSameUri = getConfigBoolean("trace.frontend.callback.same.uri.enable",false);
            FemUriConfig newFemUriConfig = new FemUriConfig();
            // Reads the monitoring URI patterns numbered 1 through 100 inclusive and stops at the
            // first missing or empty number.
            for(int i=1; i <=100 ;i++) {
                tmpStr  = configProperty.getProperty( "trace.frontend.monitoring.uri.pattern" + i);
                if(StringUtil.isEmpty(tmpStr)){
                    break;
                }
                newFemUriConfig.addFemUriConfig(tmpStr);
            }
            
            configChanged=false;
            // At boot a non-empty set is always taken and an empty one sets femUriConfig to null.
            // On reload the set is taken when none was held and the new one is non-empty, or when
            // isConfigMatch reports a difference.
            if(MainServer.isBoot) {
                if(MainServer.isBoot) {
                    Logger.logTitle("Loading front-end monitoring config", 1);
                }
                if(newFemUriConfig.getConfigSize()==0) {
                    femUriConfig=null;
                }else {
                    configChanged=true;
                }
             }else {
                 if(femUriConfig==null) {
                     if( newFemUriConfig.getConfigSize() > 0 ) {
                         configChanged=true;
                     }
                 }else {
                     if(!femUriConfig.isConfigMatch(newFemUriConfig)) {
                         configChanged=true;
                     }
                 }
             }
                        
             // An unchanged configuration keeps the existing FemUriConfig object. Only a
             // replacement is logged through loggingInfo.
             if(configChanged ) {
                 if(!MainServer.isBoot) {
                     Logger.logTitle("Reloading front-end monitoring config", 1);
                 }
                 femUriConfig = newFemUriConfig;
                 femUriConfig.loggingInfo();
             }
            
             if(MainServer.isBoot) {
                 Logger.logTitle("Loading instruments java daemon start tx config", 1);  
             }
                
            
            HashMap newHmJavaDaemonStartTxConfig =new HashMap();
            JavaDaemonClassConfig javaDaemonClassConfig = null;
            JavaDaemonMethodConfig javaDaemonMethodConfig = null;
                        
            // Daemon start entries are numbered 1 through 99 and stop at the first gap. Each raw
            // entry is logged before parsing, and entries for the same class are grouped under one
            // JavaDaemonClassConfig.
            for(int i=1;i<100;i++){
                tmpStr = configProperty.getProperty("instrument.java.daemon.tx.start.class.method."+ i);
                if(StringUtil.isEmpty(tmpStr)) break;
                Logger.info(tmpStr);
                javaDaemonMethodConfig = new JavaDaemonMethodConfig();
                if(javaDaemonMethodConfig.parseConfig(tmpStr)){
                    javaDaemonClassConfig = (JavaDaemonClassConfig)newHmJavaDaemonStartTxConfig.get(javaDaemonMethodConfig.getClassName());
                    if(javaDaemonClassConfig==null){ 
                        javaDaemonClassConfig = new JavaDaemonClassConfig(javaDaemonMethodConfig.getClassName()) ;
                        newHmJavaDaemonStartTxConfig.put(javaDaemonClassConfig.getClassName(), javaDaemonClassConfig);
                    }
                    javaDaemonClassConfig.addMethod(javaDaemonMethodConfig) ;
                }
            }
            
            if(newHmJavaDaemonStartTxConfig.size()==0) {
                hmJavaDaemonStartTxConfig = null;
            }else {
                hmJavaDaemonStartTxConfig = newHmJavaDaemonStartTxConfig;
            }
            
            if(MainServer.isBoot) {  
                Logger.logTitle("Loading logging config", 1);
            }
            
            accessLogEnable = getConfigBoolean("logging.accesslog.enable",accessLogEnable);
            performanceLogEnable = getConfigBoolean("logging.performancelog.enable",performanceLogEnable);
            loadingClassListEnable = getConfigBoolean("logging.loading.class.list.enable",loadingClassListEnable);
            // Null when the key is absent, replacing the initial empty list.
            loadingClassIgnorePattens =  getConfigToArrayList("logging.loading.class.list.ignore.pattens", ",");
            instClassDumpEnable= getConfigBoolean("logging.instrument.dump.class.enable" ,instClassDumpEnable);
            loggingRequestHeaderInfoEnable= getConfigBoolean("logging.request.header.information.enable",loggingRequestHeaderInfoEnable);
            
            // AgentVersionChecker chooses the license path: licCheck26 keeps per-key LicenseInfo
            // objects, and licCheck only sets licCode and validLicense.
            if(AgentVersionChecker.isMoreThan26()) {
                 licCheck26();
            }else{
                 licCheck();
            }
            
            // WAS  JMX Info
            wasjmxPerformanceTrace = getConfigBoolean("was.jmx.enable",wasjmxPerformanceTrace);
            wasjmxCpuUsageCalcEnable = getConfigBoolean("was.jmx.cputime.enable",wasjmxCpuUsageCalcEnable);
            wasjmxMemoryTrace = getConfigBoolean("was.jmx.memory.enable",wasjmxMemoryTrace);
            wasjmxOSTrace = getConfigBoolean("was.jmx.os.enable",wasjmxOSTrace);
            wasjmxClassLoaderTrace  = getConfigBoolean("was.jmx.classloader.enable",wasjmxClassLoaderTrace);
            wasjmxThreadTrace = getConfigBoolean("was.jmx.thread.enable",wasjmxThreadTrace);            
            isWasPredictEnable = getConfigBoolean("was.predict.enable",isWasPredictEnable);
            // getConfigInteger does not catch a parse error. A non-numeric was.predict.time
            // therefore throws and ends loadAgentInfo at its catch, leaving the later settings
            // unread.
            wasPredictCheckTime = getConfigInteger("was.predict.time",wasPredictCheckTime);
           
            wasDatabaseinformationTrace = getConfigBoolean("was.predict.database.enable", wasDatabaseinformationTrace);
            wasBackEndServiceTrace = getConfigBoolean("was.predict.backend.enable", wasBackEndServiceTrace);
            sysPropertiesLogWrite = getConfigBoolean("was.predict.system.env", sysPropertiesLogWrite);
                        
            // lock monitoring
            islockMonitorEnable = getConfigBoolean("lock.monitor.enable",islockMonitorEnable);
            // Only a smaller value replaces the interval: with 60 held, a configured 30 gives 30,
            // and a later 90 keeps 30. A non-numeric value throws, as with was.predict.time.
            int newLockIntervalTime = getConfigInteger("lock.monitor.interval",lockIntervalTime);
            if(lockIntervalTime>newLockIntervalTime) lockIntervalTime =newLockIntervalTime;
            isLockMonitorThreadDumpEnable = getConfigBoolean("lock.monitor.dump.thread.enable",isLockMonitorThreadDumpEnable);
            LockMonitorThreadDumpInterval = getConfigValue("lock.monitor.dump.interval",LockMonitorThreadDumpInterval);
            
            udpSendOtherIpsList = getConfigToArrayList("udp.send.compress.ips", ",");
            isUdpSendCompressEnable = getConfigBoolean("udp.send.compress.enable", isUdpSendCompressEnable);
            isCompressFastSpeedEnable = getConfigBoolean("udp.send.compress.fastspeed", isCompressFastSpeedEnable);
            
            isActiveNameClipping  = getConfigBoolean("active.name.clipping.enable", isActiveNameClipping);
            activeNameClippingNameLenth  = getConfigValue("active.name.clipping.length", activeNameClippingNameLenth);
            // For example, a configured 5 becomes 10, while 0 and negative values also become 10.
            if(activeNameClippingNameLenth<10) {
            	activeNameClippingNameLenth  =10;
            }
            
        } catch (Exception e) {
        	Logger.error("loadAgentInfo Error: " + Util.excpetionToStacktraceString(e));
        }
    }
    
    
    /**
     * Loads the full and lite keys and records the result in mapLicense, licCode and licLiteCode.
     * Each key is loaded only when it differs from the snapshot taken at the start of
     * loadAgentInfo, so a reload with the same keys leaves the license state as it was.
     */
    private static void licCheck26() {        
        // The two entries are created once and then updated in place, so references returned by
        // getLicenseObj stay current across reloads.
        if (mapLicense.size() == 0) {

            LicenseInfo  licenseLegall = new LicenseInfo();
            LicenseInfo licenseLite = new LicenseInfo();
            mapLicense.put("license", licenseLegall);
            mapLicense.put("licenseLite", licenseLite);
        }

        String msg = null;

        // A missing full key clears the stored key and message and sets status and licCode to -1,
        // so isValidLicense becomes false.
        if (license == null) {
        	msg = "Quavilix for J2EE V" + Version.version + " : License Key is Null";		
            Logger.info(msg, false);
			Object object = mapLicense.get("license");
        	if (object != null) {
        		LicenseInfo licenseLegall = (LicenseInfo) object;
        		licenseLegall.setLicenseKeyMsg(null);
        		licenseLegall.setLicenseKey(null);
        		licenseLegall.setLicenseStatusCode(-1);
        		licCode = -1;
        	}
        } else if (privLicense == null || !license.equals(privLicense)) {
            int licenseCode = L26.loadLic(license, "J2EE");
			Object object = mapLicense.get("license");
            if (object != null) {
            	LicenseInfo licenseLegall = (LicenseInfo) object;
                licenseLegall.setLicenseKeyMsg(L26.getLicenseKeyMessage());
           	    licenseLegall.setLicenseKey(license);
           	    licenseLegall.setLicenseStatusCode(licenseCode);
           	    licCode = licenseCode;

           	// Under mate start, or when the loaded full key reports itself as lite, the status and
           	// licCode are forced to -1 with an invalid-key message, whatever L26 returned.
           	if (isMateStart()||  (licenseLegall.isLiteVersion() )  ) {
           	        licenseLegall.setLicenseStatusCode(-1);
           	        licenseLegall.setLicenseKeyMsg( "License key is invalid");
           	        licCode = -1;
           	    }
            }

            
                  if ((licenseCode == -1 || licenseCode == 3)) {            	
                     msg = "Quavilix for J2EE V" + Version.version + " : " + L26.getLicenseKeyMessage();
                } else {
                	 msg = "Quavilix for J2EE V" + Version.version + " : " + L26.getLicenseKeyMessage();
                }
                Logger.info(msg, true);           
        }
        
        
        // A missing lite key clears its entry and sets licLiteCode to -1, so isLiteVersion becomes
        // false.
        if (litelicense == null) {            
            msg = "Quavilix for J2EE V" + Version.version + " : License Key is Null";
            Logger.info("Lite License Info :" + msg, false);
			Object object = mapLicense.get("licenseLite");
        	if (object != null) {
        		LicenseInfo licenseLite = (LicenseInfo) object;
        		licenseLite.setLicenseKeyMsg(null);
        		licenseLite.setLicenseKey(null);
        		licenseLite.setLicenseStatusCode(-1);
        		licLiteCode = -1;
        	}
        } else if ((privLiteLicense == null || !litelicense.equals(privLiteLicense))) {

            int licenseCode = L26.loadLic(litelicense, "J2EE");
			Object object = mapLicense.get("licenseLite");
            if (object != null) {
            	LicenseInfo licenseLite = (LicenseInfo) object;
            	licenseLite.setLicenseKey(litelicense);
            	licenseLite.setLicenseStatusCode(licenseCode);
            	licLiteCode = licenseCode;
            	
				// A lite-edition key gives licLiteCode 4, and its stored status becomes 7 under
				// mate start. Any other key loaded here is marked -1 as invalid.
				if (licenseLite.isLiteVersion()) {
					if (isMateStart()  ) {
	           			     licenseLite.setLicenseStatusCode(7);
	           		}
					licenseLite.setLicenseKeyMsg( "License key is Lite Edition");
					licLiteCode = 4;
            	} else {
            		licenseLite.setLicenseStatusCode(-1);
            		licenseLite.setLicenseKeyMsg( "License key is invalid");
        	        licLiteCode = -1;	     
				}
            }

            
			// The message follows the raw L26 code: -1, 3, 1 and 2 log the invalid text, and 4 and
			// 7 log the lite-edition text.
			if ((licenseCode == -1 || licenseCode == 3 || licenseCode == 1 || licenseCode == 2)) {					
            	msg = "Quavilix for J2EE Lite License  V" + Version.version + " : " + "License key is invalid";
            } else if (licenseCode == 4 || licenseCode == 7) {              
            	msg = "Quavilix for J2EE Lite License  V" + Version.version + " : " + "License key is Lite Edition";
            } 
            Logger.info(msg, true);
        }
    }
    
    // license check
    private static void licCheck(){
        String msg = null;
        if (license==null){
            validLicense = false;
            msg = "Quavilix for J2EE V"+ Version.version + " : License Key is Null";
            Logger.info(msg, true); 
        } 
        else if (privLicense==null || !license.equals(privLicense) ) {
            licCode = L.loadLic(license);

            if(licCode==-1 || licCode==3){
                msg = "Quavilix for J2EE V"+ Version.version + " : " + L.getLicenseKeyMessage() ;
                Logger.info(msg, true); 
                validLicense = false;
            }else{
                validLicense = true;
                msg = "Quavilix for J2EE V"+ Version.version + " : " +L.getLicenseKeyMessage();
                Logger.info(msg, true);                
            }
        }
  }
    
  /**
   * A missing or empty value falls back to the default. At boot every key is logged; on reload a
   * line is logged only when the result differs from the default, which callers set to the current
   * value.
   */
  private static String getConfigString(String sKey, String sDefaultVal){
      String sValue = configProperty.getProperty(sKey);
      if(StringUtil.isEmpty(sValue)){
          sValue= sDefaultVal;
      }
      if(MainServer.isBoot) {
          Logger.info(sKey + " : "+sValue );
      }else {
          if(sValue!=null){
              if(!sValue.equals(sDefaultVal)) {
                  Logger.info("Config Changed > " + sKey + " : "+sValue + " [ Old Value = " + sDefaultVal+" ]" );
              }
          }          
      }
      // A non-empty result is trimmed: "  host " gives "host". An empty result is returned as it
      // is.
      return StringUtil.isEmpty(sValue) ? sValue : sValue.trim();
  }
  
  /**
   * Unlike getConfigString, there is no fallback and no trimming. A missing key returns null even
   * when a key was loaded before, and the default is used only for the change message.
   */
  private static String getConfigLicenseString(String sKey, String sDefaultVal){
      String sValue = configProperty.getProperty(sKey);
      if(MainServer.isBoot) {
          Logger.info(sKey + " : "+sValue );
      }else {
          if(sValue==null){
              Logger.info("Config Changed > " + sKey + " : "+sValue + " [ Old Value = " + sDefaultVal+" ]" );
          }else{
              if(!sValue.equals(sDefaultVal)) {
                  Logger.info("Config Changed > " + sKey + " : "+sValue + " [ Old Value = " + sDefaultVal+" ]" );
              }
          }
      }
      return sValue;
  }
  
  /**
   * Unlike getConfigValue, a non-numeric value is not caught. Integer.parseInt throws
   * NumberFormatException to the caller. An empty value returns the default.
   */
  private static int getConfigInteger(String sKey, int iDefaultVal){
      String sValue = configProperty.getProperty(sKey);
      int iValue=0;
      if(StringUtil.isEmpty(sValue)){
          iValue= iDefaultVal;
      }else {
          iValue=Integer.parseInt(sValue.trim());
      }
      
      if(MainServer.isBoot) {
          Logger.info(sKey + " : "+iValue );
      }else {
          if(iValue!=iDefaultVal) {
              Logger.info("Config Changed > " + sKey + " : "+iValue + " [ Old Value = " + iDefaultVal+" ]" );
          }
      }
      return iValue;
  }
  
  /**
   * A missing key falls back to the default through getProperty, and a blank value returns the
   * default. A value that is present but not numeric yields the default: "abc" keeps it.
   * Because callers pass the current field as the default, the reload message appears only when
   * the parsed number differs from it.
   */
  private static int getConfigValue(String sKey, int iDefaultVal){
      String sValue = configProperty.getProperty(sKey,Integer.toString(iDefaultVal)).trim();
      int iValue =iDefaultVal;
      if(StringUtil.isEmpty(sValue)){
          return iDefaultVal;
      }
      try{
           iValue = Integer.parseInt(sValue);
      }catch(Exception e){}
      
      if(MainServer.isBoot) {
          Logger.info(sKey + " : "+sValue );
      }else {
          if(iValue!=iDefaultVal) {
               Logger.info("Config Changed > " + sKey + " : "+sValue + " [ Old Value = " + iDefaultVal+" ]" );
          }
      }
      return   iValue;
  }
  
  /**
   * Only "true", in any letter case and after trimming, gives true: " TRUE " is true, while "yes"
   * or "1" are false. A missing key yields the default through getProperty, and a blank value
   * returns the default before any logging.
   */
  private static boolean getConfigBoolean(String sKey, boolean bDefaultValue){
      String sValue = configProperty.getProperty(sKey, String.valueOf(bDefaultValue) ).trim();
      boolean bValue = sValue.toLowerCase().equals("true");
      if(StringUtil.isEmpty(sValue)){
          return bDefaultValue;
      }
      
      if(MainServer.isBoot) {
          Logger.info(sKey + " : "+ bValue  );
      }else {
          if(bValue!=bDefaultValue) {
              Logger.info("Config Changed > " + sKey + " : "+bValue + " [ Old Value = " + bDefaultValue+" ]" );
          }
      }
      return bValue;
  }
  
  /**
   * Splits on any of the delimiter characters and trims each token. StringTokenizer skips empty
   * tokens, so "a, b,,c" gives [a, b, c]. It returns null, not an empty list, when the value is
   * missing or empty, and it logs the raw value only at boot.
   */
  private static List<String> getConfigToArrayList(String sKey,String sDelemeter) {
      String sValue = configProperty.getProperty(sKey); 
      if(StringUtil.isEmpty(sValue)) {
        return null;
      }
      List<String> alValue = new ArrayList<String>();      
      if(sValue != null){       
          if(MainServer.isBoot) {
              Logger.info(sKey + " : "+sValue );
          }
          StringTokenizer st = new StringTokenizer(sValue, sDelemeter);
          while(st.hasMoreTokens())  alValue.add(st.nextToken().trim());          
          return alValue;
      }
     return alValue;
  }
    
    /**
     * Rewrites the values of the given keys in place and keeps every other line. The original is
     * first copied to a timestamped backup, the result is written to a temp file, the temp file
     * replaces configFile, and then reloadConfig applies the change. It returns false when any
     * step fails.
     */
    public static boolean saveConfigProperties(Properties editProps){
        String backupConfigFileName = configFile + "_" + Constants.dateFormat3.format(new java.util.Date(System.currentTimeMillis()));
        String tmpFileName = configFile + "_tmp_" + System.currentTimeMillis();        
        BufferedReader br = null;
    BufferedWriter bw = null;
        String lineStr = null;
        String lineStr2 = null;
        ArrayList alKeys = new ArrayList();
        String currKey = null;
        int pos = 0;
        
        // The keys are collected once, so each file line is compared against the same list.
        Enumeration en = editProps.keys();
        for(;en.hasMoreElements();){         
            String key = (String)en.nextElement();           
            alKeys.add(key);
        }         
        try{
            // The backup is made before the file is read. If a later step fails, the old content
            // still exists under configFile_<dateFormat3 stamp>.
            Util.copyFile(configFile, backupConfigFileName);
            br = new BufferedReader(new FileReader(configFile));
            bw = new BufferedWriter(new FileWriter(tmpFileName));
            while( (lineStr = br.readLine()) != null){
                // Comment lines are copied unchanged, even when they hold text that looks like a
                // key.
                if(!lineStr.startsWith("#")){
                    pos = lineStr.indexOf("=");
                    if(pos >= 0) lineStr2 = lineStr.substring(0, pos).trim();
                    else lineStr2 = lineStr;
                    for(int i=0; i<alKeys.size();i++){
                        currKey = (String)alKeys.get(i);
                        // The key is the text before the first "=", trimmed, or the whole line
                        // when there is none. For example, "trace.enable = true" edited to false
                        // is written as "trace.enable=false". Every matching line is rewritten,
                        // and edited keys that appear on no line are not added.
                        if(lineStr2.equals(currKey)){
                            lineStr = currKey+"="+editProps.getProperty(currKey);
                        }
                    }
                }
                // Each line is written with "\n", whatever line ending the file had before.
                bw.write(lineStr+"\n");
            }
            br.close();
            bw.close();
            // Reloading happens only after a successful replace, so the fields always reflect the
            // file now on disk.
            if(!replaceConfigFile(configFile, tmpFileName, backupConfigFileName)) return false;
            reloadConfig();
        }catch(Exception e){
            Logger.error("saveConfigProperties error : " + e.getMessage());
            FileUtil.close(br);
            FileUtil.close(bw);
            return false;
        }
        return true;
    }
    
  
    /**
     * Puts the written temp file in the place of fileName, by delete-then-rename, so between the
     * two steps no file exists under that name. False, logged, when either step fails.
     */
    static boolean replaceConfigFile(String fileName, String tmpFileName, String backupConfigFileName){
        if(!new File(fileName).delete()){
            // The temp file is removed when the original cannot be deleted, so a failed save
            // leaves the original as it was.
            new File(tmpFileName).delete();
            Logger.error("replaceConfigFile error : cannot delete " + fileName);
            return false;
        }
        if(!new File(tmpFileName).renameTo(new File(fileName))){
            // After a failed rename, the new content is still in the temp file and the old content
            // in the backup, both named in the error message.
            Logger.error("replaceConfigFile error : cannot rename " + tmpFileName + " to " + fileName + ", backup : " + backupConfigFileName);
            return false;
        }
        return true;
    }

  /**
   * Replaces one group of lines that follows a header comment "# GroupKey:<groupKey>". For
   * example, header, "apc.1=x", "apc.2=y", "other=z" with groupKey "apc" becomes header, the new
   * lines, "other=z". It uses the same backup, temp-file, replace and reload steps as
   * saveConfigProperties.
   */
  public static boolean saveConfigGroupProperties(String groupKey, ArrayList alEditProperties){
      String backupConfigFileName = configFile + "_" + Constants.dateFormat3.format(new java.util.Date(System.currentTimeMillis()));
      String tmpFileName = configFile + "_tmp_" + System.currentTimeMillis();        
      BufferedReader br = null;
    BufferedWriter bw = null;
      String lineStr = null;
      boolean startLine = false;
      boolean endLine = false;
      Properties properties = null;
              
      try{
          Util.copyFile(configFile, backupConfigFileName);
          br = new BufferedReader(new FileReader(configFile));
          bw = new BufferedWriter(new FileWriter(tmpFileName));
          
          while( (lineStr = br.readLine()) != null){  
              // While inside the group, every line starting with groupKey is dropped. The first
              // line that does not start with it ends the group and triggers the insertion below.
              if(startLine){   
                  if(lineStr.startsWith(groupKey)) {
                      continue;
                  } else {
                      startLine = false;
                      endLine = true;
                  }
              }
              // The new lines go before that first non-group line. Each Properties in the list is
              // written as one line built by Util.propertiesToString.
              if(endLine){
                  endLine =false;
                  String newLineStr;
                  for(int i=0;i<alEditProperties.size();i++) {
                      properties = (Properties)alEditProperties.get(i);
                      newLineStr = Util.propertiesToString(properties, "");
                      bw.write(newLineStr +"\n");
                  }
              }
              // The header test runs after the skip test, so the header line itself is always
              // written and it opens the group for the following lines.
              if(lineStr.startsWith("# GroupKey:"+groupKey)){
                  startLine = true;
              }
              bw.write(lineStr+"\n");            
          }
          // A group that runs to the end of the file was never closed by a non-group line, so the
          // new lines are appended at the end.
          if(startLine){
              for(int i=0;i<alEditProperties.size();i++) {
                  properties = (Properties)alEditProperties.get(i);
                  bw.write(Util.propertiesToString(properties, "") +"\n");
              }
          }
          br.close();
          bw.close();
          if(!replaceConfigFile(configFile, tmpFileName, backupConfigFileName)) return false;
          reloadConfig();
      }catch(Exception e){
          Logger.error("saveConfigProperties error : " + e.getMessage());
          FileUtil.close(br);
          FileUtil.close(bw);
          return false;
      }
      return true;
  } 
  
    
    public static boolean isAgentEnabled(){
        return agentEnable;
    }
        
    /**
     * Only licCode values 1, 2 and 6 count as valid. The initial 3 and the -1 set for missing or
     * rejected keys do not.
     */
    public static boolean isValidLicense(){       
        if(licCode==1 || licCode==2 || licCode==6){         
            return true;
        }else{           
            return false;
        }
    }

    /**
     * True only when the full license is not valid and the lite check left licLiteCode at 4.
     */
    public static boolean isLiteVersion() {
        if(isValidLicense()) {
            return false;
        }
        else {
            if(licLiteCode==4) {
                return true;
            }
        }
        return false;
    }
        
    public static String getLogDir(){
        return logDir;
    }
    
    /**
     * The order of the tests matters: JDK 1.5 sets isJDK345, so it gets the 345 jar, 1.6 gets the
     * 6 jar, and 1.7 and later get the 7 jar.
     */
    public static String getAgentSupportJarFileName() {        
        if( Config.isJDK345 ) {           
            return homeDir+File.separator+"quavilix_agent_support345.jar";
        }else if( Config.isJDK6 ) {
            return homeDir+File.separator+"quavilix_agent_support6.jar";
        }else if(Config.isJDK78) {
            return homeDir+File.separator+"quavilix_agent_support7.jar";
        }else {
            return homeDir+File.separator+"performance";
        }        
    }
    
    public static String getPerformanceLogDir() {
        return getLogDir() + File.separator +"performance";
    }
    
    public static String getRequestHeaderLogDir() {
        return getLogDir() + File.separator +"request";
    }
    
    public static String getAccessLogDir() {
        return getLogDir() + File.separator +"access";
    }
    
    public static String getRejectLogDir() {
        return getLogDir() + File.separator +"reject";
    }
    
    public static String getAgentLogDir(){        
        return getLogDir()+ File.separator+"agent";
    }
    
    public static String getDumpDir(){
        return getLogDir()+File.separator+"dump";
    }
    
    public static String getLoadingClassDir() {
         return getLogDir() + File.separator +"class";
    }
        
    /**
     * Each call formats the current time. For agent WL01 it yields
     * <log>/agent/WL01_yyyyMMdd_HHmmss.log, so two calls in different seconds return different
     * names.
     */
    public static String getAgentLogFileName(){
        SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return getAgentLogDir() + File.separator + agentName+"_" + fileDate.format(Calendar.getInstance().getTime())+".log";
    }
    
    /* Service Dump */
    public static PrintStream getServiceDumpStream(boolean threadDump){
        PrintStream ps = null;
        try{
            FileOutputStream fos = new FileOutputStream(getDumpFileName(threadDump));
            ps = new PrintStream(fos);
        }catch(Exception e){
            Logger.error("can't create dump file : " + e.getMessage());
            ps = null;
        }
        return ps;
    }
    
    /* Service Dump */
    public static String getDumpFileName(boolean threadDump){
        // For agent WL01 and threadDump true, the name is
        // <log>/dump/yyyyMMdd_HHmmss_WL01_thread.dmp; with false the suffix is _service.
        SimpleDateFormat ldFormat  = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return getDumpDir() + File.separator + ldFormat.format(new Date(System.currentTimeMillis())) + "_" + agentName + (threadDump ? "_thread" : "_service") + ".dmp";
    }
    
    /* AutoLockDump */
    public static PrintStream getAutoDumpStream(boolean isDeadlock){
        // Same contract as getServiceDumpStream: the caller owns and closes the stream and gets
        // null on failure.
        PrintStream ps = null;
        try{
            FileOutputStream fos = new FileOutputStream( getAutoDumpFileName(isDeadlock) );
            ps = new PrintStream(fos); 
        }catch(Exception e){
            Logger.error("can't create dump file : " + e.getMessage());
            ps = null;
        }
        return ps;
    }
    
    /* AutoLockDump Dump */
    public static String getAutoDumpFileName(boolean isDeadlock){
        SimpleDateFormat ldFormat  = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The suffix tells the two lock cases apart: _deadlock for true, _synclock for false.
        return getDumpDir() + File.separator +  ldFormat.format(new Date(System.currentTimeMillis())) + "_" + agentName + (isDeadlock ? "_deadlock" : "_synclock") + ".dmp";
    }
        
    /**
     * False when exception tracing is off. Otherwise it is false only for a name equal to an entry
     * in exceptionIgnore; matching is exact, so ignoring java.io.IOException does not cover its
     * subclasses. With a non-empty ignore list the name must not be null.
     */
    public static boolean isExceptionTrace(String excpetionClassName) {
    	if(!Config.exceptionTrace)  return false;	    
        if(Config.exceptionIgnore!=null && Config.exceptionIgnore.size()>0) {
            String ignoreName = null;
            for(int i=0; i< Config.exceptionIgnore.size(); i++) {
                ignoreName = Config.exceptionIgnore.get(i);
                if(excpetionClassName.equals(ignoreName)){
                    return false;
                }                
            }
            return true;
        }else {
            return true;
        }
    }
        
    /**
     * True only when general tracing, JDBC tracing and JDBC debug are all enabled.
     */
    public static boolean isJDBCDebug() {    
        if(traceEnable && traceJdbcEnable && traceJdbcDebugEnable) return true;
        else return false;
    }
    
    /**
     * Creates the log, dump and patch directories if they do not exist.
     */
    private static void checkDir() {
        // File.mkdir creates one level only, so each parent is created before its children: log
        // before log/agent, and patchset before upload and backup. Any exception is swallowed, and
        // a directory that cannot be created is left missing without notice.
        File file = null;
        String fileName =null;
        try {
            fileName = getLogDir();
            file = new File(fileName);
            if(!file.exists()) file.mkdir();
            
            fileName = getAgentLogDir();            
            file = new File(fileName);
            if(!file.exists()) file.mkdir();
            
                
            // accessLogDir and performanceLogDir are assigned here as a side effect, so they stay
            // null when loadConfig skipped checkDir.
            accessLogDir = getAccessLogDir();
            file = new File(accessLogDir);
            if(!file.exists()) file.mkdir();
            
            fileName = getRejectLogDir();
            file = new File(fileName);
            if(!file.exists()) file.mkdir();
            
            performanceLogDir = getPerformanceLogDir();
            file = new File(performanceLogDir);
            if(!file.exists()) file.mkdir();
            
            // request
            fileName = getRequestHeaderLogDir();
            file = new File(fileName);
            if(!file.exists()) file.mkdir();
            
            // instClassDumpDir and loadingClassListDir both point to the same class directory, so
            // the second mkdir finds it present.
            instClassDumpDir = getLoadingClassDir();
            file = new File(instClassDumpDir);
            if(!file.exists()) file.mkdir();
            
            loadingClassListDir = getLoadingClassDir();
            file = new File(loadingClassListDir);
            if(!file.exists()) file.mkdir();
            
            
            file = new File(getDumpDir());
            if(!file.exists()) file.mkdir();

            // patch
            file = new File(getPatchSetDir());
            if(!file.exists()) file.mkdir();
            
            file = new File(getPatchSetUploadDir());
            if(!file.exists()) file.mkdir();
            
            file = new File(getPatchBackUPDir());
            if(!file.exists()) file.mkdir();
                            
        }catch(Exception e) { 
        	
        }
    }
    
    public static  String getPatchSetDir(){
        return homeDir+File.separator+"patchset";
    }
    
    public static  String getPatchSetUploadDir(){
        return homeDir+File.separator+"patchset"+File.separator+"upload";
    }
    
    public static  String getPatchBackUPDir(){
        return homeDir+File.separator+"patchset"+File.separator+"backup";
    }
    
	private static int getAgentPortSeq( String agentNamePrefix, String  portPrefix  ) {
        return 1;
    } 
    
    /**
     * Each of the four driver-specific wrapping checks needs the driver patch flag as well as its
     * own wrapping flag; turning off the patch flag disables all four.
     */
    public static boolean isOracleJdbcConnectionTraceEnable() {
        if(traceJdbcOracleDriverPatchEnable && traceJdbcOracleConnectionWrappingEnable) return true;
        else return false;     
    }
    
    public static boolean isOracleJdbcPreparedStatementTraceEnable() {
        if(traceJdbcOracleDriverPatchEnable && traceJdbcOraclePreparedStatementWrappingEnable) return true;
        else return false;
    }
    
    public static boolean isOracleJdbcCallableStatementTraceEnable() {
        if(traceJdbcOracleDriverPatchEnable && traceJdbcOracleCallableStatementWrappingEnable) return true;
        else return false;        
    }
    
    public static boolean isOracleJdbcStatementTraceEnable() {
        if(traceJdbcOracleDriverPatchEnable && traceJdbcOracleStatementWrappingEnable) return true;
        else return false;        
    }
    
    
    /**
     * Builds a short text with jdkVer, logDir, agentIp and serverIP, one "name :value" line each,
     * in that order.
     */
    public static String toValue() {
        StringWriter writer =new StringWriter(); 
        PrintWriter buffer =new PrintWriter(writer);
        buffer.print("jdkVer :");
        buffer.println(jdkVer);
        
        buffer.print("logDir :");
        buffer.println(logDir);
        
        buffer.print("agentIp :");
        buffer.println(agentIp);
        
        buffer.print("serverIP :");
        buffer.println(serverIP);
        return writer.toString();
    }
            
    public static long getWasPredictCheckTime() {
        // The multiplication is done in int before widening, so 300 seconds gives 300000. Values
        // above 2147483 seconds overflow.
        return wasPredictCheckTime * 1000;
    }
        
    public static void setOsName( String inOsName) {
        // Any OS name not starting with "Windows" counts as Unix, for example "Linux" or "Mac OS
        // X".
        if(inOsName.startsWith("Windows")) {
            isWindow=true;
            isUnix=false;
        }else{
            isWindow=false;
            isUnix=true;
        }
    }
    
        
    public static void setJdkType( String inType) {
        // A VM type starting with "IBM" sets isIBM. Every other type counts as HotSpot.
        if(inType.startsWith("IBM")) {
            isHotSpot=false;
            isIBM=true;
        }else{
            isHotSpot=true;
            isIBM=false;
        }
    }
    
    public static long getLockIntervalTime() {
        // Converts seconds to milliseconds in int arithmetic, so 60 gives 60000.
        return lockIntervalTime*1000;
    }
    
    /**
     * Joins the toString text of the full and lite entries with "||". Before licCheck26 has
     * created the entries, it returns a fixed Unknown pair in the same layout.
     */
    public static String getLicenseToString() {
        Object licenseObj = mapLicense.get("license");
        Object licenseLiteObj = mapLicense.get("licenseLite");
        if(licenseObj==null || licenseLiteObj ==null ) {
            return "Unknown^-1^Unknown||Unknown^-1^Unknown";
        }else {
             return licenseObj.toString()+"||"+licenseLiteObj.toString();
        }
    }
    
    /**
     * Null until licCheck26 has run once, and the same goes for getLicenseLiteObj.
     */
    public static LicenseInfo getLicenseObj() {
        return mapLicense.get("license");
    }
    
    public static LicenseInfo getLicenseLiteObj() {
        return mapLicense.get("licenseLite");
    }
    
    public static void setMateStart(boolean mateStart) {
        isMateStart=mateStart;
    }
    
    public static boolean isMateStart() {
        return isMateStart;
    }
    
    public static List<String> getPostTraceList(){
        return tracePostNameList;
    }
    
    public static boolean isTcpSendEnable()
    {
        return serverTcpPortEnable;
    }
    
    public static boolean isUdpSendEnable()
    {
        // Always the opposite of isTcpSendEnable, so exactly one transport reports enabled.
        return !serverTcpPortEnable;
    }

    /**
     * True when either the full or the lite entry reports itself valid. When licCheck26 has not
     * yet created the entries, both results stay false and the method returns false.
     */
    public static boolean isLicenseVaild() {
    	boolean resultLicense = false;
    	boolean resultLiteLicense = false;
	   LicenseInfo licenseInfo = mapLicense.get("license");
	   LicenseInfo licenseLiteInfo = mapLicense.get("licenseLite");
	   if(licenseInfo!=null) {
	       resultLicense  = licenseInfo.isLicenseValid();
	   }
	
	   if(licenseLiteInfo!=null) {
	       resultLiteLicense  = licenseLiteInfo.isLicenseValid();
	   }
	
	   if ( !(resultLicense || resultLiteLicense ) )  {    
          return false;
	   }else {
          return true;
	   }
    }
    
    /**
     * Loads the current full key again and checks expiry only for codes 2, 6 and 3. If the expiry
     * time is before now, the full entry gets status 3 and the expiry message. licCode itself is
     * not changed here, and an empty key returns at once.
     */
    public static void licenseExpireChk() {   
      
        if(StringUtil.isEmpty(license) ) return;
        
        int licenseCode = L26.loadLic(license, "J2EE");
        LicenseInfo licenseLegall = mapLicense.get("license");
        if (licenseLegall != null ) {
             if (  (licenseCode == 2 ||licenseCode == 6 || licenseCode == 3 )  ) {
                 long expireTime = L26.getExipreDay();
                 long  nowTime = System.currentTimeMillis();
                 boolean  isExpire = expireTime < nowTime;
                 if(isExpire) {
                        Logger.info("agent.license=Quavilix for J2EE V" + Version.version + " : " + L26.getExpireMessage());
                        licenseLegall.setLicenseKeyMsg(L26.getExpireMessage());
                        licenseLegall.setLicenseKey(Config.license);                    
                        licenseLegall.setLicenseStatusCode(3);
                 }
             }
         }
    }
    
    
    /**
     * Set by loadAgentInfo from the host name and MAC text only, so it stays the same across
     * agents on the same host. It is an empty string before the first load.
     */
    public static String getSystemID() {
        return systemID;
    }
    
}

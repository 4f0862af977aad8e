/*
 * A daemon monitoring loop wakes every 100 ms and, about every 5 seconds, builds a binary status
 * packet with PacketWriter and hands it to AgentCore.commonSender. It sends a stop packet while
 * the agent is disabled and a metric packet otherwise. Both begin with the same identity sections:
 * the common header, WAS info and web info. A metric packet adds performance, resource and
 * connection-pool sections plus optional JMX trace data only when the license is valid. The public
 * static counters and the Resource counters are read into each metric packet and then reset to
 * zero. The nested holders WasInfo, JdkInfo and WebInfo supply the environment values.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.core.AgentCore;
import com.dalrimex.j2ee.agent.memory.ProfilerHub;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.LicenseStatus;
import com.dalrimex.j2ee.agent.entity.LiveConnectionObject;
import com.dalrimex.j2ee.agent.command.AgentLogFileTailerCommand;
import com.dalrimex.j2ee.agent.memory.jmx.PerformanceTraceWriter;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.log.ProtocolLogFileChecker;
import com.dalrimex.j2ee.agent.predict.WasPredict;
import com.dalrimex.j2ee.agent.trace.LiveConnectionTracer;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.codec.Sleeper;
import com.dalrimex.j2ee.codec.PacketWriter;
import com.dalrimex.j2ee.net.Packet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The class extends Packet but builds its bytes through its own build methods and the inherited
 * buildPacket, and runs itself on a private daemon thread.
 */
public class CommonMonitorThread extends Packet implements Runnable {
    /**
     * A packet is due once this many milliseconds have passed since the last check.
     */
    private final int reportIntervalMillis = 5 * 1000;
    private boolean running = true;
    /**
     * This is the start of the current rate window. writePerformanceStats divides the counts by
     * the seconds since this time and then moves it to the send time.
     */
    private long lastReportTime = System.currentTimeMillis();
    public static int cpuCnt = 0;
    /**
     * These counters are set to zero in writePerformanceStats only, so while the license is
     * invalid they keep accumulating across packets.
     */
    public static int cntArrival = 0; // Servlet, SocketListener 요청 누적 건수
    public static int cntProcess = 0; // Servlet, SocketListener 응답 누적 건수
    public static int cntFail = 0; // Servlet, SocketListener 장애 누적 건수
    public static int cntSlcReject = 0; // SocketListener Reject 누적 건수
    public static int cntServiceReject = 0; // Service(트랜잭션) Reject 누적 건수
    public static int cntNewApSession = 0; // Application Session 신규 생성 누적 건수
    public static int cntNewQuavilixSession = 0; // 모니터링용 Session 신규 생성 누적 건수
    public static int cntWebArrival = 0; // WEB 요청 누적 건수
    public static int cntWebProcess = 0; // WEB 응답 누적 건수
    public static long timeTotalResponse = 0; // 응답 시간 합.

    private static long unusedStartTime = 0;

    /**
     * The field initializer runs before the constructor body, so the thread already exists when
     * the constructor names it.
     */
    private final Thread monitorThread = new Thread(this);

    /**
     * As a daemon thread it does not keep the JVM alive at shutdown.
     */
    public CommonMonitorThread(String threadName) {
        this.monitorThread.setName(threadName);
        this.monitorThread.setDaemon(true);
    }

    /**
     * This starts the owned thread. Per Thread.start, a second call throws
     * IllegalThreadStateException.
     */
    public void start() {
        this.monitorThread.start();
    }

    /**
     * Each 100 ms tick retries deferred connection-object creation. At most once per
     * reportIntervalMillis it sends either a stop or a metric packet. Any Throwable is logged so
     * that the loop keeps running.
     */
    public void run() {
        // This flag is local, so the one-time predict initialization happens at most once per run
        // of this thread.
        boolean wasPredictChecked = false;
        long now = System.currentTimeMillis();
        long initialTime = now;
        long lastCheckTime = now;
        while (running) {
            try {
                Sleeper.sleep(100);
                try {
                    // This runs on every tick, not only on report ticks. Its exceptions are
                    // ignored so that they never block reporting.
                    LiveConnectionTracer.createLivePhysicalConnectionObjectLater();
                } catch (Exception e) {}
                now = System.currentTimeMillis();
                // For example, with lastCheckTime at 10000 a tick at 14900 is skipped and one at
                // 15000 proceeds. The 100 ms sleeps stretch the real period slightly past 5 s.
                if (now - lastCheckTime < reportIntervalMillis) { // about every 5 seconds
                    continue;
                }
                lastCheckTime = now;
                // While the agent is disabled, a stop packet goes out on each report tick. The
                // predict initialization, the lock counts and the metric packet are all skipped.
                if (!Config.isAgentEnabled()) {
                    sendStopProtocol();
                    continue;
                }
                try {
                    // The check fires on the first report tick once uptime since WasInfo.bootTime
                    // reaches the configured check time. With 300000 ms, that is no sooner than
                    // five minutes after agent start.
                    if (!wasPredictChecked && Config.isWasPredictEnable
                            && System.currentTimeMillis() - WasInfo.bootTime >= Config.getWasPredictCheckTime()) {
                        WasPredict.getIntance().initWasInfo();
                        if (Config.isJDK5678) {
                            ProfilerHub.getInstance().initialize();
                        }
                        wasPredictChecked = true;
                    }
                    AgentLogFileTailerCommand.stopIdleTailers();
                    // Without a lock monitor, the WasInfo lock counts keep whatever they held,
                    // which is -1 at class initialization.
                    if (AgentCore.lockMonitor != null) {
                        WasInfo.deadlockCnt = AgentCore.lockMonitor.getDeadLockCnt();
                        WasInfo.synclockCnt = AgentCore.lockMonitor.getSyncLockCnt();
                    }
                    // monitor 정보 전송.
                    try {
                        // The inner catch lets a failed send be logged and still reach the pause
                        // below.
                        sendCommonProtocol();
                    } catch (Exception e) {
                        Logger.error(Util.excpetionToStacktraceString(e));
                    }
                    Sleeper.sleep(100); // 전송 후 잠시 대기
                } catch (Exception e) {
                    Logger.error(Util.excpetionToStacktraceString(e));
                }
            } catch (Throwable t) {
                Logger.error(Util.excpetionToStacktraceString(t));
            }
        }
    }

    private void sendStopProtocol() {
        byte[] packet = buildStopPacket();
        AgentCore.commonSender.send(packet);
    }

    /**
     * This is public, so a packet can also be sent outside the loop. A call like that also resets
     * the counters and the rate window.
     */
    public void sendCommonProtocol() {
        byte[] packet = buildMetricPacket();
        AgentCore.commonSender.send(packet);
    }

    /**
     * The stop packet holds only the three identity sections, under the type J2EE_STOP. Any
     * exception is logged and yields null.
     */
    private byte[] buildStopPacket() {
        try {
            PacketWriter writer = new PacketWriter();
            writeCommonHeader(writer);
            writeWasInfo(writer);
            writeWebInfo(writer);
            return buildPacket(Config.agentId, "J2EEAGT0_3.0C", "J2EE_STOP", writer.toByteArray());
        } catch (Exception e) {
            Logger.error("CommonMonitorThread.toStopProtocol Error : " + Util.excpetionToStacktraceString(e));
            return null;
        }
    }

    /**
     * The order of write calls defines the packet layout, so reordering or inserting a write
     * shifts every later field. Without a valid license the packet ends after the web info and the
     * counters are not reset.
     */
    private byte[] buildMetricPacket() {
        try {
            PacketWriter writer = new PacketWriter();
            writeCommonHeader(writer);
            writeWasInfo(writer);
            writeWebInfo(writer);
            if (Config.isLicenseVaild()) {
                writePerformanceStats(writer);
                writeResourceStats(writer);
                writeConnectionPools(writer);

                if (Console.isDebug()) {
                    Logger.debug(Config.toValue());
                    Logger.debug(WasInfo.toValue());
                    Logger.debug(WebInfo.toValue());
                }
                // This boolean precedes the optional trace data, so the packet itself tells
                // whether trace fields follow.
                writer.write(Config.wasjmxPerformanceTrace);
                if (Config.wasjmxPerformanceTrace) {
                    PerformanceTraceWriter.write(writer);
                }
            }
            return buildPacket(Config.agentId, "J2EEAGT0_3.0C", "J2EE_METRIC", writer.toByteArray());
        } catch (Exception e) {
            Logger.error("CommonMonitorThread.toCommonProtocol Error : " + Util.excpetionToStacktraceString(e));
            return null;
        }
    }

    /**
     * The header carries identity strings, a fixed float 3.0, the two ports widened to long, and
     * the name, status code and message of both license objects. Both license objects must be
     * non-null; otherwise the NullPointerException is caught by the build method, which returns
     * null.
     */
    private void writeCommonHeader(PacketWriter writer) throws IOException {
        int datalen = 0;
        LicenseStatus licenseObj = Config.getLicenseObj();
        LicenseStatus licenseLiteObj = Config.getLicenseLiteObj();

        writer
                .write(Config.getSystemID())
                .write(Config.getAgentName())
                .write(Config.agentIp)
                .write(AgentInfo.version)
                .write(3.0F)
                .write((long) Config.serverTcpTracePort)
                .write((long) Config.serverTcpCommPort)
                .write(licenseObj.getName())
                .write((long) licenseObj.getStatusCode())
                .write(licenseObj.getMessage())
                .write(licenseLiteObj.getName())
                .write((long) licenseLiteObj.getStatusCode())
                .write(licenseLiteObj.getMessage())
                .write(Config.homeDir)
                .write(Config.logDir);
    }

    /**
     * The section is a pool count followed by one nested PacketWriter per pool, holding url, user
     * name, relation info and live and used counts. The order follows HashMap iteration and is not
     * stable.
     */
    @SuppressWarnings("unchecked")
    private void writeConnectionPools(PacketWriter writer) throws IOException {
        int datalen = 0;
        int cntRequesters = 0;
        int cntConns = 0;
        int cntUsedConns = 0;
        // The shallow clone gives a private map to iterate, so later changes to the tracer's map
        // do not affect this loop. The LiveConnectionObject entries themselves are still shared.
        HashMap<String, LiveConnectionObject> connectionPools =
                (HashMap<String, LiveConnectionObject>) LiveConnectionTracer.getConnectionPools().clone();
        Iterator<LiveConnectionObject> values = connectionPools.values().iterator();
        datalen = connectionPools.size();
        if (Console.isDebug()) {
            Logger.debug(">> JDBC ");
        }
        writer.write((long) datalen);
        while (values.hasNext()) {
            LiveConnectionObject liveConnectionObj = (LiveConnectionObject) values.next();
            cntConns = liveConnectionObj.countLive;
            cntUsedConns = liveConnectionObj.countUsed;
            // The used count is clamped to the live count. For example, live 8 and used 10 are
            // sent as 8 and 8.
            if (cntConns < cntUsedConns) {
                cntUsedConns = cntConns;
            }
            // [url(value), username(name), relationinfo(address), countLive(value), countused(value)]
            writer.write(new PacketWriter()
                    .write(liveConnectionObj.url)
                    .write(liveConnectionObj.userName)
                    .write(liveConnectionObj.getRelationInfo())
                    .write((long) cntConns)
                    .write((long) cntUsedConns), true);
            if (Console.isDebug()) {
                Logger.debug("url :" + liveConnectionObj.url + "\n  connCountLive : " + cntConns);
                StringBuffer sb = new StringBuffer();
                if (liveConnectionObj.url.indexOf(",") > -1) {
                    sb.append(liveConnectionObj.url.replace(",", "")).append(",");
                } else {
                    sb.append(liveConnectionObj.url).append(",");
                }
                sb.append(StringUtil.isEmpty(liveConnectionObj.userName)?"NONE":liveConnectionObj.userName).append(",");
                sb.append(liveConnectionObj.getRelationInfo()).append(",");
                sb.append(cntConns).append(",");
                sb.append(cntUsedConns);
            }
        }
    }

    /**
     * Memory values are divided by 1024 twice, so they are in mebibytes. For example, 536870912
     * bytes gives 512. totalMemory is the heap currently committed, not the maximum heap size.
     */
    private void writeResourceStats(PacketWriter writer) throws IOException {
        int datalen = 0;
        StringBuffer sb = new StringBuffer();
        long maxMemVal = Runtime.getRuntime().totalMemory();
        long memUsed = maxMemVal - Runtime.getRuntime().freeMemory();
        int maxMemKbyte = (int) (maxMemVal / 1024 / 1024);
        int usedMemKbyte = (int) (memUsed / 1024 / 1024);

        writer.write((long) maxMemKbyte)
                .write((long) usedMemKbyte)
                .write((long) Resource.ioNetowrkRead)
                .write((long) Resource.ioNetowrkWrite)
                .write((long) Resource.ioDiskRead)
                .write((long) Resource.ioDiskWrite);

        if (Console.isDebug()) {
            Logger.debug(">> Resource ");
            sb.append(maxMemKbyte).append(",");
            sb.append(usedMemKbyte).append(",");
            sb.append(Resource.ioNetowrkRead).append(",");
            sb.append(Resource.ioNetowrkWrite).append(",");
            sb.append(Resource.ioDiskRead).append(",");
            sb.append(Resource.ioDiskWrite);
            Logger.debug(sb.toString());
        }
        // Clearing after writing makes each packet carry only the I/O accumulated since the
        // previous metric packet.
        Resource.clear();
    }


    /**
     * Rates come from counts divided by the whole elapsed seconds. For example, 37 requests over
     * 5200 ms gives 37 / 5.0 = 7.4, which rounds to 7. Under one second the divisor is 0.0f, so
     * Math.round yields 0 for a zero count (NaN) and Integer.MAX_VALUE for a positive one
     * (Infinity).
     */
    private void writePerformanceStats(PacketWriter writer) throws IOException {
        Object wrapper = null;
        int count = 0;
        long now = System.currentTimeMillis();
        // whole seconds elapsed since the last report
        float elapsedSec = (now - lastReportTime) / 1000;
        long maxMemVal = Runtime.getRuntime().totalMemory();
        long memUsed = maxMemVal - Runtime.getRuntime().freeMemory();
        // The counters are copied into locals before they are reset, so the packet and the
        // performance log report the same numbers.
        int failCount = cntFail;
        int requestCount = cntArrival;
        int requestsPerSec = Math.round(requestCount / elapsedSec); // Servlet, SocketListener 요청 초당 건수
        int transactionsPerSec = Math.round(cntProcess / elapsedSec); // Servlet, SocketListener 응답 초당 건수

        // The transaction and web-commit fields repeat the two per-second rates. The remaining
        // counts are fixed at 0 here and are sent as zero.
        int cntTransaction = requestsPerSec;
        int cntWebCommit = transactionsPerSec;
        int cntWebRollback = 0;
        int cntJdbcCommit = 0;
        int cntJdbcRollback = 0;
        int cntServiceCommit = 0;
        int cntServiceRollback = 0;
        int cntServiceFail = 0;
        int cntWebException = 0;
        int cntWebFail = 0;
        int cntOtherFail = 0;
        int maxMemKbyte = (int) (maxMemVal / 1024 / 1024);
        int usedMemKbyte = (int) (memUsed / 1024 / 1024);
        // For example, 300 MB used of 512 MB committed gives 58 percent. The cast truncates rather
        // than rounds.
        int maxMemPer = (int) (((float) usedMemKbyte / (float) maxMemKbyte) * 100);

        // These are twenty-one longs in fixed order. Changing the order or the count alters the
        // layout that follows the identity sections.
        writer
                .write((long) WasInfo.deadlockCnt)
                .write((long) WasInfo.synclockCnt)
                .write((long) cntTransaction)
                .write((long) cntWebCommit)
                .write((long) cntWebRollback)
                .write((long) requestsPerSec)
                .write((long) transactionsPerSec)
                .write((long) requestCount)
                .write((long) failCount)
                .write((long) cntSlcReject)
                .write((long) cntServiceReject)
                .write((long) cntNewApSession)
                .write((long) cntNewQuavilixSession)
                .write((long) cntJdbcCommit)
                .write((long) cntJdbcRollback)
                .write((long) cntServiceCommit)
                .write((long) cntServiceRollback)
                .write((long) cntServiceFail)
                .write((long) cntWebException)
                .write((long) cntWebFail)
                .write((long) cntOtherFail);

        /* =========================
         * reset statics.
         * =========================
         */
        cntNewQuavilixSession = cntNewApSession = cntServiceReject = cntSlcReject = 0;
        // timeTotalResponse and the web counters are reset with the rest.
        cntWebProcess = cntWebArrival = cntProcess = cntArrival = cntFail = 0;
        timeTotalResponse = 0;
        // The next rate window starts at the same instant used for this packet.
        lastReportTime = now; // reset such interval..

        // The performance log gets one comma-separated line per metric packet: date, host,
        // instance, the same counts and rates, memory figures, and total live and used pool
        // connections with their percentage.
        if (Config.performanceLogEnable) {
            StringBuffer performanceLog = new StringBuffer();
            int connCountLive = 0;
            int connCountUsed = 0;
            int maxConnPer = 0;
            int usedDBConnPer = 0;
            int cntConns = 0;
            int cntUsedConns = 0;
            // Pools are cloned and clamped exactly as in writeConnectionPools, but here they are
            // summed across all pools.
            HashMap<String, LiveConnectionObject> connectionPools =
                    (HashMap<String, LiveConnectionObject>) LiveConnectionTracer.getConnectionPools().clone();
            Iterator<LiveConnectionObject> values = connectionPools.values().iterator();
            while (values.hasNext()) {
                LiveConnectionObject liveConnectionObj = (LiveConnectionObject) values.next();
                cntConns = liveConnectionObj.countLive;
                cntUsedConns = liveConnectionObj.countUsed;;
                if (cntConns < cntUsedConns) {
                    cntUsedConns = cntConns;
                }
                connCountLive += cntConns;
                connCountUsed += cntUsedConns;
            }

            // java.sql.Date extends java.util.Date, so the shared formatter accepts it.
            performanceLog.append(Constants.dateFormat.format(new Date(now))).append(",");// Date
            performanceLog.append(Constants.HOST_NAME).append(","); // Host
            performanceLog.append(Config.getAgentNameDirect()).append(","); // Instance
            performanceLog.append(requestCount).append(",");
            performanceLog.append(failCount).append(",");
            performanceLog.append(requestsPerSec).append(",");
            performanceLog.append(transactionsPerSec).append(",");
            performanceLog.append(cntJdbcCommit).append(",");
            performanceLog.append(cntJdbcRollback).append(",");
            performanceLog.append(cntServiceCommit).append(",");
            performanceLog.append(cntServiceRollback).append(",");
            performanceLog.append(cntServiceFail).append(",");
            performanceLog.append(cntWebException).append(",");
            performanceLog.append(cntWebFail).append(",");
            performanceLog.append(cntOtherFail).append(",");
            performanceLog.append(maxMemKbyte).append(",");
            performanceLog.append(usedMemKbyte).append(",");
            performanceLog.append(maxMemPer).append(",");
            performanceLog.append(connCountLive).append(",");
            performanceLog.append(connCountUsed).append(",");
            // For example, 6 used of 20 live gives 30. With no pools, 0/0 is NaN, which the int
            // cast turns into 0.
            performanceLog.append((int)(((float)connCountUsed / (float)connCountLive) * 100));

            ProtocolLogFileChecker.getInstance().write(performanceLog.toString());
        }
    }

    /**
     * Only the domain names and the web server IPs of WebInfo go into packets.
     */
    private void writeWebInfo(PacketWriter writer) throws IOException {
        int datalen = 0;
        writer
                .write(WebInfo.domainNames)
                .write(WebInfo.webServerIps);
    }

    /**
     * There are twenty-four fields. bootTime is written as a long and the two thread maxima are
     * widened to long; the rest are strings, in the order shown.
     */
    private void writeWasInfo(PacketWriter writer) throws IOException {
        int datalen = 0;
        StringBuffer _one = new StringBuffer();
        writer
                .write(WasInfo.hostName)
                .write(WasInfo.osName)
                .write(WasInfo.osVersion)
                .write(WasInfo.osArch)
                .write(WasInfo.userName)
                .write(JdkInfo.type)
                .write(JdkInfo.home)
                .write(JdkInfo.version)
                .write(WasInfo.containerName)
                .write(WasInfo.bootTime)
                .write(WasInfo.productName)
                .write(WasInfo.productVersion)
                .write(WasInfo.homeDir)
                .write(WasInfo.logDir)
                .write((long) WasInfo.threadMaxCnt)
                .write((long) WasInfo.webThreadMaxCnt)
                .write(WasInfo.backendServerIps)
                .write(WasInfo.backendHostnames)
                .write(WasInfo.gcModes)
                .write(WasInfo.isGcLog)
                .write(WasInfo.gcLogDir)
                .write(WasInfo.isSingalHeapDump)
                .write(WasInfo.isHeapDumpOnOutOfMemoy)
                .write(WasInfo.heapDumpDir);
    }

    /**
     * Returns null. This class produces its bytes through buildStopPacket and buildMetricPacket
     * instead.
     */
    @Override
    public byte[] toPacket() throws IOException {
        return null;
    }

    /**
     * The final fields are read once at class initialization from system properties, with
     * "Unknown" as the fallback. The mutable fields hold "Unknown" or -1 until something assigns
     * them.
     */
    public static final class WasInfo {
        /**
         * isJEUS returns true only when this equals 2, so the default of 99 answers false.
         */
        public static int wasGubun = 99;
        public static final String hostName = Constants.HOST_NAME;
        public static final String userName = Util.getSystemProperties("user.name", "Unknown");
        public static final String osName = Util.getSystemProperties("os.name", "Unknown");
        public static final String osVersion = Util.getSystemProperties("os.version", "Unknown");
        public static final String osArch = Util.getSystemProperties("os.arch", "Unknown");
        public static String containerName = "Unknown";
        /**
         * This is copied once from AgentCore.startTime. Both the predict check and
         * LockMonitorThread measure uptime from it.
         */
        public static final long bootTime = AgentCore.startTime;
        public static int listenPort = -1;
        public static String productName = "Unknown";
        public static String productVersion = "Unknown";
        public static String homeDir = "Unknown";
        public static String logDir = "Unknown";
        public static int threadMaxCnt = -1;
        public static int webThreadMaxCnt = -1;
        public static String backendServerIps = "Unknown";
        public static String backendHostnames = "Unknown";

        public static String gcModes = "Unknown";
        public static String isGcLog = "Unknown";
        public static String gcLogDir = "Unknown";
        public static String isSingalHeapDump = "Unknown";
        public static String isHeapDumpOnOutOfMemoy = "Unknown";
        public static String heapDumpDir = "Unknown";
        public static int deadlockCnt = -1;
        public static int synclockCnt = -1;
        public static int ajPPort = -1;

        public static boolean isJEUS() {
            if (wasGubun == 2) {
                return true;
            }
            return false;
        }

        /**
         * The output has one "name :value" line per listed field, built through a PrintWriter over
         * a StringWriter. It is used for debug logging in buildMetricPacket.
         */
        public static String toValue() {
            StringWriter str = new StringWriter();
            PrintWriter print = new PrintWriter(str);
            print.print("userName :");
            print.println(userName);
            print.print("hostName :");
            print.println(hostName);
            print.print("containerName :");
            print.println(containerName);
            print.print("listenPort :");
            print.println(listenPort);
            print.print("productName :");
            print.println(productName);
            print.print("productVersion :");
            print.println(productVersion);
            print.print("homeDir :");
            print.println(homeDir);
            print.print("logDir :");
            print.println(logDir);
            print.print("threadMaxCnt :");
            print.println(threadMaxCnt);
            print.print("webThreadMaxCnt :");
            print.println(webThreadMaxCnt);
            print.print("backendServerIps :");
            print.println(backendServerIps);
            print.print("BackendHostnames :");
            print.println(backendHostnames);
            print.print("gcModes :");
            print.println(gcModes);
            print.print("isGcLog :");
            print.println(isGcLog);
            print.print("gcLogDir :");
            print.println(gcLogDir);
            print.print("isSingalHeapDump :");
            print.println(isSingalHeapDump);
            print.print("isHeapDumpOnOutOfMemoy :");
            print.println(isHeapDumpOnOutOfMemoy);
            print.print("heapDumpDir :");
            print.println(heapDumpDir);
            print.print("deadlockCnt :");
            print.println(deadlockCnt);
            return str.toString();
        }
    }

    /**
     * Each value is read once, when the class is first used.
     */
    public static final class JdkInfo {
        public static final String type = Util.getVMType();
        public static final String home = Util.getSystemProperties("java.home", "Unknown");
        public static final String version = Util.getSystemProperties("java.version", "Unknown");
        public static final String runDir = Util.getSystemProperties("user.dir", "Unknown");
    }

    /**
     * The AJP fields appear only in toValue. Packets carry domainNames and webServerIps.
     */
    public static final class WebInfo {
        public static boolean isAjpWebserverUsed = false;
        public static String ajpPort = "Unknown";
        public static String ajpWebServerIP = "Unknown";
        public static String domainNames = "Unknown";
        public static String webServerIps = "Unknown";
        public static String webServerHostNames = "Unknown";
        public static int webConnectorThreadMax = -1;

        public static void setAjpWebserverUsed(boolean isAjpWebserverUsed) {
            WebInfo.isAjpWebserverUsed = isAjpWebserverUsed;
        }

        public static boolean isAjp() {
            return isAjpWebserverUsed;
        }

        public static String toValue() {
            StringWriter str = new StringWriter();
            PrintWriter print = new PrintWriter(str);
            print.print("isAjpWebserverUsed :");
            print.println(isAjpWebserverUsed);
            print.print("ajpPort :");
            print.println(ajpPort);
            print.print("ajpWebServerIP :");
            print.println(ajpWebServerIP);
            print.print("domainNames :");
            print.println(domainNames);
            print.print("webServerIps :");
            print.println(webServerIps);
            print.print("webServerHostNames :");
            print.println(webServerHostNames);
            return str.toString();
        }
    }

    /**
     * These I/O counters accumulate between metric packets and are cleared by writeResourceStats
     * right after they are sent.
     */
    public static final class Resource {
        public static int ioNetowrkRead = 0;
        public static int ioNetowrkWrite = 0;
        public static int ioDiskRead = 0;
        public static int ioDiskWrite = 0;

        public static void clear() {
            ioDiskWrite = 0;
            ioDiskRead = 0;
            ioNetowrkWrite = 0;
            ioNetowrkRead = 0;
        }
    }
}

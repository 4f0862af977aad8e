/*
 * Runs a daemon thread that, every five seconds, builds a status packet for the agent and hands it
 * to AgentManager.commonTcpSender. It sends a full common packet while the agent is enabled and a
 * stop packet otherwise. The common packet is a header plus the agent name, followed by
 * length-prefixed, comma-joined text sections for agent, server, web, performance, resource and
 * JDBC data, plus optional JMX, management and JVM byte blocks. Counters held in static fields of
 * the outer class and of the nested Resource class are read while a packet is built and zeroed
 * right after, so each report covers only the period since the one before. executeThreadDump
 * reuses the active-service builder to write service and thread dumps, and the nested classes hold
 * JDK, web, resource and server facts as static fields.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.command.AgentLogTailerCommand;
import com.dalrimex.j2ee.agent.core.AgentManager;
import com.dalrimex.j2ee.agent.hook.JmxPacketBuilder;
import com.dalrimex.j2ee.agent.jvm.GcInfo;
import com.dalrimex.j2ee.agent.jvm2.JvmMonitor;
import com.dalrimex.j2ee.agent.management.ManagementInfoExtension;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.LiveConnectionObject;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.lic.L;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.log.PerformanceLog;
import com.dalrimex.j2ee.agent.predict.WasPredict;
import com.dalrimex.j2ee.agent.trace.LiveConnectionTracer;
import com.dalrimex.j2ee.agent.util.AgentVersion;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.JavaVersion;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.ThreadDump;
import com.dalrimex.j2ee.agent.util.ThreadDumps;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.protocol.SleepUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;

public class CommonMonitorThread extends Thread {

    /**
     * Milliseconds between reports. The loop ticks about every 100 ms, so a report goes out on the
     * first tick at least 5000 ms after the previous one; with ticks at 4980 ms and 5085 ms, the
     * send happens at 5085.
     */
    private final int interval = 5000;
    private boolean running = true;
    /**
     * Start of the current counting window. writePerformanceInfo divides the counts by the whole
     * seconds since this time, then moves it to the report time.
     */
    private long lastResetTime = System.currentTimeMillis();

    public static int cpuCnt = 0;
    /**
     * These counters are static, so they are one set shared by every instance and every caller.
     * writePerformanceInfo reports the arrival, fail, reject and session counts, then zeroes them
     * together with the web counts and timeTotalResponse.
     */
    public static int cntArrival = 0;
    public static int cntProcess = 0;
    public static int cntFail = 0;
    public static int cntSlcReject = 0;
    public static int cntServiceReject = 0;
    public static int cntNewApSession = 0;
    public static int cntNewQuavilixSession = 0;
    public static int cntWebArrival = 0;
    public static int cntWebProcess = 0;
    public static long timeTotalResponse = 0;




    /**
     * setDaemon has to run before start, because Thread throws IllegalThreadStateException on a
     * started thread. As a daemon, this thread does not keep the JVM from exiting.
     */
    public CommonMonitorThread(String name) {
        super(name);
        this.setDaemon(true);
    }

    @Override
    public void run() {
        // Makes the one-time predict initialization below run at most once for the life of this
        // thread.
        boolean isWasInfoCatched = false;
        long intervalTime = System.currentTimeMillis();
        long lastTransactionToServer = intervalTime;
        while (running) {
        	
            try {
                // The 100 ms pause sets the tick rate. The interval check below decides which
                // ticks actually send something.
                SleepUtil.sleep(100L);
                
                // Deferred live connection objects are created on every tick, not only on report
                // ticks. Any exception is dropped so the tick carries on.
                try {
                	LiveConnectionTracer.createLivePhysicalConnectionObjectLater();
                } catch (Exception e) {
                }
                long currentTime = System.currentTimeMillis();

                if (currentTime - intervalTime >= interval) {
                    // intervalTime is reset before the work starts, so a slow send does not push
                    // the next report back. If a send takes 2 s, the next report still comes about
                    // 5 s after this one began.
                    intervalTime = currentTime;
                    if (Config.isAgentEnabled()) {

                    	try {
                    		// Fires once the predict feature is enabled and at least
                    		// getWasPredictCheckTime() milliseconds have passed since
                    		// WasInfo.bootTime. If initWasInfo throws, the flag stays false and
                    		// the attempt repeats on the next report.
                    		if (!isWasInfoCatched && Config.isWasPredictEnable && System.currentTimeMillis() - WasInfo.bootTime >= Config.getWasPredictCheckTime()) {
                    			WasPredict.getIntance().initWasInfo();
                    			if (Config.isJDK5678)
                    				GcInfo.getInstance().logGcConfig();
                    			isWasInfoCatched  = true;
                    		}
                            
                    		AgentLogTailerCommand.stopIfIdle();
                    		
                            // Copies the lock counts into WasInfo right before the packet is
                            // built, so writeWasInfo sends current values. Without a lock monitor
                            // thread, the fields keep their previous values, which start at -1.
                            if (AgentManager.lockMonitorThread != null) {
                            	WasInfo.deadlockCnt = AgentManager.lockMonitorThread.getDeadLockCnt();
                            	WasInfo.synclockCnt = AgentManager.lockMonitorThread.getSyncLockCnt();
                            }
                            // A failed build or send is logged here, so the 100 ms pause after it
                            // still runs.
                            try {
                                sendCommonProtocol();
                            } catch (Exception e) {
                                String s = Util.excpetionToStacktraceString(e);
                                Logger.error(s);
                            }
                            SleepUtil.sleep(100L);
                        } catch (Exception e) {
                        	Logger.error(Util.excpetionToStacktraceString(e));
                        }
                    } else {
                        // While the agent is disabled, a stop packet goes out once per report
                        // period instead of the common packet.
                        sendStopProtocol();
                    }
                }
            } catch (Throwable e) {
                ByteArrayOutputStream b = null;
                String msg = null;
                b = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(b));
                msg = b.toString();
                try {
                    b.close();
                }catch(IOException ex){
                    Logger.error(msg);
                }
                Logger.error(msg);
            }

        }
    }


    /**
     * buildStopProtocol returns null if building fails, and that value is passed to send
     * unchanged.
     */
    private void sendStopProtocol() {
        AgentManager.commonTcpSender.send(buildStopProtocol());
    }

    /**
     * Public, so a caller can force an immediate report on its own thread. Doing so also zeroes
     * the performance and Resource counters, which shortens the counting window of the loop's next
     * report.
     */
    public void sendCommonProtocol() {
    	AgentManager.commonTcpSender.send(buildCommonProtocol());
    }

    /**
     * Walks the active trace objects to build the active-service packet and, when conditions
     * allow, writes service and thread dumps. When threadDump is true, dumping is forced and no
     * packet content is written, so the returned array is empty. Returns null only if the active
     * map cannot be read.
     */
    private byte[] buildActiveServiceProtocol(boolean threadDump){
        PrintStream dumpStream = null;
        PrintStream threadDumpStream = null;
        byte[] rtn = null;
        int cnt = 0;
        boolean serviceDump = false;
        boolean threadDumpFlag = false;

        long nowTime = 0L;
        String outStr = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TraceObjects info = null;

        if(Config._isDebugActiveServiceSendInfo)
            Logger.debug(">> toActiveServiceProtocol start");

        int activeServiceCnt = 0;
        Iterator it = null;
        try{
            // If the active map cannot be fetched, the method returns null at once. No dump stream
            // has been opened yet, so there is nothing to close.
            HashMap activeServices = (HashMap) TraceThread.getActiveTraceObjects();
            it = activeServices.values().iterator();
            activeServiceCnt = activeServices.size();
        }catch(Exception e){
            if(Config._isDebugActiveServiceSendInfo)
                Logger.debug(">> toActiveServiceProtocol Exception msg=" + e.getMessage()+", return null");
            Logger.error(">> toActiveServiceProtocol Exception msg=" + Util.excpetionToStacktraceString(e), false);
            return null;
        }

        if(Config._isDebugActiveServiceSendInfo)
            Logger.debug(">> toActiveServiceProtocol activeServiceCnt=" +  activeServiceCnt);

        // Lite version skips all dumping. The condition parses as (limit reached &&
        // isServiceDumpTime()) || threadDump, so the dump timestamp only advances when the active
        // count reaches serviceDumpLimit.
        if(!Config.isLiteVersion()) {
            if ( Config.serviceDumpLimit <= activeServiceCnt && isServiceDumpTime() || threadDump){
                // The service dump starts with the system properties and a header. Each trace
                // object then writes its own entry into the stream in the loop below.
                if (Config.serviceDump) {
                    dumpStream =  Config.getServiceDumpStream(false);
                    if (dumpStream != null) {
                        Util.printSystemProperties(dumpStream);
                        dumpStream.println();
                        dumpStream.print(">>> Service Dump List");
                        dumpStream.println(" ( Active Threads = "+activeServiceCnt+" )");
                    }
                }

                if (Config.serviceDumpThread){
                    // When isJDK5678 is set, the thread dump is written right away, by ThreadDump
                    // when isJDK678 is set and by ThreadDumps otherwise. In any other case
                    // threadDumpFlag defers the work to a file header plus a dumpStack mark on
                    // each trace object.
                    if (Config.isJDK5678) {
                    	threadDumpStream = Config.getServiceDumpStream(true);
                    	if (threadDumpStream != null) {
                    		Util.printSystemProperties(threadDumpStream);
                    		threadDumpStream.println();
                    		threadDumpStream.print(">>> Thread Dump List");
                    		threadDumpStream.println(" ( Active Threads = "+activeServiceCnt+" )");
                    		if (Config.isJDK678) {
                    			ThreadDump.dumpAllThreads(threadDumpStream);
                    		} else {
                    			ThreadDumps.dumpAllThreads(threadDumpStream);
                    		}
                    	}
                    } else {
                        threadDumpFlag = true;
                    }

                }
             }
        }

     try{
            // The header and the active count are written only for the packet. In dump mode baos
            // stays empty.
            if (!threadDump) {
                ByteUtil.writePadded(baos,Constants.HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE36_BYTES,20);
                baos.write(Config.AGENT_NAME);
                ByteUtil.writeInt(baos,activeServiceCnt);
                if(Config._isDebugActiveServiceSendInfo)
                    Logger.debug(">> toActiveServiceProtocol  header write baos size ="+baos.size());
            }
            if (threadDumpFlag ) {

                // The dump file name is stored in a static field of TraceObjects, where the marked
                // objects can find it.
                TraceObjects.dumpStackFileName = Config.getDumpFileName(true);
                Logger.writeThreadDump(TraceObjects.dumpStackFileName, Util.getSystemProperties());
                Logger.writeThreadDump(TraceObjects.dumpStackFileName, "\n");
                Logger.writeThreadDump(TraceObjects.dumpStackFileName, ">>> Stack Dump List : "+ Constants.dateFormat.format(new Date(System.currentTimeMillis())));
                Logger.writeThreadDump(TraceObjects.dumpStackFileName," ( Active Threads = "+activeServiceCnt+" )"+"\n");
            }
            StringBuffer activeServiceBuf = new StringBuffer();
            while(it.hasNext()) {
                info = (TraceObjects)it.next();
                // Null map values are skipped and do not advance cnt, which numbers the entries in
                // the service dump.
                if (info == null) {
                    continue;
                } else {
                    cnt++;
                    info.getElapsedTime();

                    if (threadDumpFlag ) info.dumpStack = true;
                    if(Config.serviceDump && dumpStream != null ){
                        info.serviceDump(dumpStream, cnt);
                    }

                    if ( !threadDump ) {
                        // A service whose toDelimeter(true) returns null is left out of the
                        // packet, but it has already been written to the service dump.
                        outStr = info.toDelimeter(true);
                        if (outStr == null) {
                            continue;
                        }
                        activeServiceBuf.append(outStr);
                        cnt++;
                        if( Config._isDebugActiveServiceSendInfo)
                            Logger.debug(">> toActiveServiceProtocol  cnt["+cnt+"] , isActiveNameClipping="+Config.isActiveNameClipping+",  elapsedTimeSec="+info.getElapsedTime());
                    }
                }
            }
             // The body is written as a length followed by the text only when at least one service
             // produced text. With none, the packet ends right after the active count.
             if (activeServiceBuf.length() > 0) {
                ByteUtil.writeInt(baos,activeServiceBuf.length());
                ByteUtil.writePadded(baos,activeServiceBuf.toString().getBytes(),activeServiceBuf.length());
             }
        } catch (Exception e) {
            String s = Util.excpetionToStacktraceString(e);
            Logger.error("toActiveServiceProtocol error : " + s, false);
        }finally {
            // The result is taken from baos even after an exception, so a partly written packet
            // can be returned. Each close sits in its own try, so one failure does not skip the
            // others.
            rtn = baos.toByteArray();
            try {
                if(threadDumpStream != null)
                    threadDumpStream.close();
            }catch(Exception ex){}
            try {
                if(dumpStream != null)
                    dumpStream.close();
            }catch(Exception ex){}

            try {if(baos != null) baos.close();} catch(Exception ex){}
        }

        return rtn;

    }



    /**
     * Passing true forces the dump branch regardless of the limit and the dump interval, and the
     * returned bytes are discarded. In the lite version this produces no dump at all.
     */
    public void executeThreadDump(){
        try {
            buildActiveServiceProtocol(true);
        }catch (Exception e) {
            Logger.error("executeThreadDump "+Util.excpetionToStacktraceString(e));
        }
    }


    /**
     * Static, so all instances share one dump schedule. A value of 0 means no service dump has
     * been taken yet.
     */
    private static long lastServiceDumpTime = 0;

    /**
     * The first call returns true and records the time. After that it returns true only when more
     * than serviceDumpInterval seconds have passed, then moves the timestamp forward.
     */
    private boolean isServiceDumpTime(){
        long now = System.currentTimeMillis();
        if (lastServiceDumpTime == 0) {
            lastServiceDumpTime = now;
            return true;
        } else if ((int)(now -lastServiceDumpTime) >  Config.serviceDumpInterval*1000) {
            lastServiceDumpTime = now;
            return true;
        }
        return false;
    }


    /**
     * The stop packet is the header, the agent name and the agent-info section. Returns null if
     * any write throws.
     */
    private byte[] buildStopProtocol() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] rtn = null;

        try {
            ByteUtil.writePadded(baos, Constants.HEADER_PROTOCOL_TYPE_STOP_BYTES, 20);
            baos.write(Config.AGENT_NAME);
            writeAgentInfo(baos);
            rtn = baos.toByteArray();
        } catch (Exception e) {
            String s = Util.excpetionToStacktraceString(e);
            Logger.error("CommonMonitorThread.toStopProtocol Error : " + s);
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                String s = Util.excpetionToStacktraceString(e);
                Logger.error("CommonMonitorThread.toStopProtocol Close Error : " + s);
            }
        }
        return rtn;
    }


    /**
     * Sections are written in a fixed order: header, agent name, agent info, then server, web,
     * performance, resource and JDBC. Returns null if any write throws.
     */
    private byte[] buildCommonProtocol() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] rtn = null;

        try {
            ByteUtil.writePadded(baos,Constants.HEADER_PROTOCOL_TYPE_COMMON285_BYTES,20);
            baos.write(Config.AGENT_NAME);
            writeAgentInfo(baos);
            // With an invalid license, only the header, the agent name and the agent info are
            // sent.
            if (Config.isLicenseVaild()) {
                writeWasInfo(baos);
                writeWebInfo(baos);
                writePerformanceInfo(baos);
                writeResourceInfo(baos);
                writeJdbcInfo(baos);
                if (Console.isDebug()) {
                    Logger.debug(Config.toValue());
                    Logger.debug(WasInfo.toValue());
                    Logger.debug(WebInfo.toValue());
                }

                // Each byte block is appended as returned, with no length prefix added here. Each
                // one depends only on its own flag, so more than one block is added when several
                // flags are true.
                if (Config.wasjmxPerformanceTrace) {
                    if (Config.isJDK5) {
                        byte[] jmxByte = JmxPacketBuilder.buildPacket();
                        baos.write(jmxByte);
                    }

                    if (Config.isJDK6) {
                        byte[] managementPacket = ManagementInfoExtension.getManagementInfo();
                        baos.write(managementPacket);
                    }
                    if (JavaVersion.isAtLeast17()) {
                        byte[] jvmBytes = JvmMonitor.getJvmInfo();
                        baos.write(jvmBytes);
                    }
                }
            }
            rtn = baos.toByteArray();

        } catch (Exception e) {
            String s = Util.excpetionToStacktraceString(e);
            Logger.error("CommonMonitorThread.toCommonProtocol Error : " + s);
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                String s = Util.excpetionToStacktraceString(e);
                Logger.error("CommonMonitorThread.toCommonProtocol Close Error : " + s);
            }
        }
        return rtn;
    }

    /**
     * Writes the agent's IP, port, version, the two server UDP ports, the license string, home and
     * log directories, comma-joined and prefixed with the character count of the text.
     */
    private void writeAgentInfo(ByteArrayOutputStream dos) throws IOException {
        int bodyLength = 0;

        StringBuffer buffer = new StringBuffer();
        buffer.append(Config.agentIp).append(",");
        buffer.append(Config.agentPort).append(",");
        buffer.append(AgentInfo.VERSION).append(",");
        buffer.append(Config.serverUdpCommPort).append(",");
        buffer.append(Config.serverUdpTracePort).append(",");
        // The license text comes from Config when AgentVersion.isVersionAtLeast26() holds, and
        // from L otherwise.
        if (AgentVersion.isVersionAtLeast26()) {
            buffer.append(Config.getLicenseToString()).append(",");
        } else {
            buffer.append(L.getLicenseToString()).append(",");
        }
        buffer.append(Config.homeDir).append(",");
        buffer.append(Config.logDir);

        bodyLength = buffer.length();
        ByteUtil.writeInt(dos, bodyLength);
        ByteUtil.writePadded(dos, buffer.toString().getBytes(), bodyLength);
        if (Console.isDebug()) {
            Logger.debug(">>AgentInfo");
            Logger.debug(buffer.toString());
        }
    }

    /**
     * per pool: url, userName, relationInfo, countLive, countUsed
     */
    private void writeJdbcInfo(ByteArrayOutputStream dos) throws IOException {
        int bodyLength = 0;
        int count = 0;
        String username;
        int maxCount = 0;

        // The loop walks a shallow copy of the pool map, so pools added or removed meanwhile do
        // not disturb it. The LiveConnectionObject values themselves are still shared.
        HashMap map = (HashMap) LiveConnectionTracer.getConnectionPools().clone();
        Iterator iter = map.values().iterator();
        LiveConnectionObject object = null;

        StringBuffer buffer = null;
        // The number of pool records is written first, and each record follows as a
        // length-prefixed string.
        ByteUtil.writeInt(dos, map.size());
        if (Console.isDebug()) {
            Logger.debug(">> JDBC ");
        }
        while (iter.hasNext()) {
            object = (LiveConnectionObject) iter.next();
            buffer = new StringBuffer();
            // Commas are removed from the URL because the fields are comma-joined; for example,
            // "a,b" becomes "ab".
            if (object.url.indexOf(",") > -1) {
                buffer.append(object.url.replace(",", "")).append(",");
            } else {
                buffer.append(object.url).append(",");
            }
            username = object.userName;
            // A user name that StringUtil.isEmpty reports as empty is sent as "NONE", so the field
            // is never blank.
            if (StringUtil.isEmpty(username)) {
                username = "NONE";
            }

            buffer.append(username).append(",");
            buffer.append(object.getRelationInfo()).append(",");
            count = object.countLive;
            maxCount = object.countUsed;
            // The used count is capped at the live count: live 10 and used 12 sends 10 and 10,
            // while live 10 and used 4 sends 10 and 4.
            if (count < maxCount) {
                maxCount = count;
            }
            buffer.append(count).append(",");
            buffer.append(maxCount);

            bodyLength = buffer.length();
            ByteUtil.writeInt(dos, bodyLength);
            ByteUtil.writePadded(dos, buffer.toString().getBytes(), bodyLength);
            if (Console.isDebug()) {
                Logger.debug("url :" + object.url + "\n  connCountLive : " + count);
            }
        }
    }

    /**
     * Sends the heap size and heap use in MB, then the four Resource I/O counters, as one
     * length-prefixed text section.
     */
    private void writeResourceInfo(ByteArrayOutputStream dos) throws IOException {
        int bodyLength = 0;

        StringBuffer buffer = new StringBuffer();
        // totalMemory is the heap the JVM has reserved so far, and used is reserved minus free.
        // Integer division floors to whole MB, so 300 MB plus 700 KB reports 300.
        long maxMemoryBytes = Runtime.getRuntime().totalMemory();
        long usedMemoryBytes = maxMemoryBytes - Runtime.getRuntime().freeMemory();
        int maxMemoryMb = (int) (maxMemoryBytes / 1024 / 1024);
        int usedMemoryMb = (int) (usedMemoryBytes / 1024 / 1024);
        buffer.append(maxMemoryMb).append(",");
        buffer.append(usedMemoryMb).append(",");
        buffer.append(Resource.ioNetowrkRead).append(",");
        buffer.append(Resource.ioNetowrkWrite).append(",");
        buffer.append(Resource.ioDiskRead).append(",");
        buffer.append(Resource.ioDiskWrite);

        // Resource counters are zeroed right after they are read, so the next report counts only
        // new I/O.
        Resource.clear();
        bodyLength = buffer.length();
        ByteUtil.writeInt(dos, bodyLength);
        ByteUtil.writePadded(dos, buffer.toString().getBytes(), bodyLength);
        if (Console.isDebug()) {
            Logger.debug(">> Resource ");
            Logger.debug(buffer.toString());
        }
    }

    /**
     * Builds the 22-field performance section from the shared counters, zeroes them and restarts
     * the window. When enabled, it also appends a line to the performance log.
     */
    private void writePerformanceInfo(ByteArrayOutputStream dos) throws IOException {
        int bodyLength = 0;

        long currentTime = System.currentTimeMillis();
        // whole seconds since the last reset
        float elapsedTime = (currentTime - this.lastResetTime) / 1000L;

        long maxMemoryBytes = Runtime.getRuntime().totalMemory();
        long usedMemoryBytes = maxMemoryBytes - Runtime.getRuntime().freeMemory();

        // bodyMemoryMax holds arrivals per second and ebodyMemoryAvg holds processed per second.
        // With 5 whole seconds elapsed, 12 arrivals round from 2.4 to 2, and 13 processed round
        // from 2.6 to 3.
        int bodyMaxCnt = CommonMonitorThread.cntFail;
        int bodyAvgCnt = CommonMonitorThread.cntArrival;
        int bodyMemoryMax = Math.round(bodyAvgCnt / elapsedTime);
        int ebodyMemoryAvg = Math.round(cntProcess / elapsedTime);
        int fullGcCnt = 0;

        int bodyCpuMax = 0;
        int bodyCpuAvg = 0;

        int bodyHeapSizeMax = 0;
        int bodyHeapSizeAvg = 0;
        int bodyActiveServiceCnt = 0;
        int bodyActiveServiceMax = 0;
        int bodyActiveServiceAvg = 0;
        int bodyResponseTimeMax = 0;

        int maxMemoryMb = (int) (maxMemoryBytes / 1024 / 1024);
        int usedMemoryMb = (int) (usedMemoryBytes / 1024 / 1024);

        StringBuffer buffer = new StringBuffer();
        // Field order: the two rates, 0, the two rates again, the arrival and fail counts, two
        // reject counts, two session counts, then eleven fields set to 0 in this method.
        buffer.append(bodyMemoryMax).append(",");
        buffer.append(ebodyMemoryAvg).append(",");
        buffer.append(fullGcCnt).append(",");
        buffer.append(bodyMemoryMax).append(",");
        buffer.append(ebodyMemoryAvg).append(",");
        buffer.append(bodyAvgCnt).append(",");
        buffer.append(bodyMaxCnt).append(",");
        buffer.append(cntSlcReject).append(",");
        buffer.append(cntServiceReject).append(",");
        buffer.append(cntNewApSession).append(",");
        buffer.append(cntNewQuavilixSession).append(",");
        buffer.append(bodyCpuMax).append(",");
        buffer.append(bodyCpuAvg).append(",");
        buffer.append(bodyHeapSizeMax).append(",");
        buffer.append(bodyHeapSizeAvg).append(",");
        buffer.append(bodyActiveServiceCnt).append(",");
        buffer.append(bodyActiveServiceMax).append(",");
        buffer.append(bodyActiveServiceAvg).append(",");
        buffer.append(bodyResponseTimeMax).append(",");
        buffer.append(0).append(",");
        buffer.append(0).append(",");
        buffer.append(0);


        // The counts were already copied into locals and the buffer, so zeroing them here does not
        // change this report. The fields are static, even though they are reached through this.
        this.cntNewQuavilixSession = 0;
        this.cntNewApSession = 0;
        this.cntServiceReject = 0;
        this.cntSlcReject = 0;

        this.cntWebProcess = 0;
        this.cntWebArrival = 0;
        this.cntProcess = 0;
        this.cntArrival = 0;
        this.cntFail = 0;
        this.timeTotalResponse = 0;

        // The next window starts at this report's time, so rates are measured from one report to
        // the next.
        this.lastResetTime = currentTime;

        bodyLength = buffer.length();
        ByteUtil.writeInt(dos, bodyLength);
        ByteUtil.writePadded(dos, buffer.toString().getBytes(), bodyLength);

        int countLiveTotal = 0;
        int countUsed = 0;
        int count = 0;
        int maxCount = 0;

        // Pool totals are taken from a fresh copy, with each pool's used count capped at its live
        // count as in writeJdbcInfo.
        HashMap map = (HashMap) LiveConnectionTracer.getConnectionPools().clone();
        Iterator iter = map.values().iterator();
        LiveConnectionObject object = null;

        while (iter.hasNext()) {
            object = (LiveConnectionObject) iter.next();
            count = object.countLive;
            maxCount = object.countUsed;
            if (count < maxCount) {
                maxCount = count;
            }
            countLiveTotal += count;
            countUsed += maxCount;
        }

        // Date, host, agent, counts, rates, the zero fields, heap MB, heap percent, pool totals
        // and pool percent are written as one comma-separated log line.
        if(Config.performanceLogEnable) {
            StringBuffer recordbuffer = new StringBuffer();
            recordbuffer.append(Constants.dateFormat.format(new Date(currentTime))).append(",");
            recordbuffer.append(Constants.HOST_NAME).append(",");
            recordbuffer.append(Config.getAgentNameDirect()).append(",");
            recordbuffer.append(bodyAvgCnt).append(",");
            recordbuffer.append(bodyMaxCnt).append(",");
            recordbuffer.append(bodyMemoryMax).append(",");
            recordbuffer.append(ebodyMemoryAvg).append(",");
            recordbuffer.append(bodyCpuMax).append(",");
            recordbuffer.append(bodyCpuAvg).append(",");
            recordbuffer.append(bodyHeapSizeMax).append(",");
            recordbuffer.append(bodyHeapSizeAvg).append(",");
            recordbuffer.append(bodyActiveServiceCnt).append(",");
            recordbuffer.append(bodyActiveServiceMax).append(",");
            recordbuffer.append(bodyActiveServiceAvg).append(",");
            recordbuffer.append(bodyResponseTimeMax).append(",");
            recordbuffer.append(maxMemoryMb).append(",");
            recordbuffer.append(usedMemoryMb).append(",");
            // Heap percent is truncated: 300 used of 1024 MB gives 29. If a divisor is 0, the
            // result is NaN or infinite and the int cast turns it into 0 or Integer.MAX_VALUE, for
            // example 0 for a JVM with no pools.
            recordbuffer.append((int) ((float) usedMemoryMb / (float) maxMemoryMb * 100f)).append(",");  //Heap Memory Usage %
            recordbuffer.append(countLiveTotal).append(",");
            recordbuffer.append(countUsed).append(",");
            recordbuffer.append((int) ((float) countUsed / (float) countLiveTotal * 100f));   //Connection Pool Usage %
            PerformanceLog.getInstance().writeLine(recordbuffer.toString());
        }
    }

    /**
     * Sends the domain names, web server IPs and host names as one length-prefixed, comma-joined
     * section.
     */
    private void writeWebInfo(ByteArrayOutputStream baos) throws IOException {
        int len = 0;

        StringBuffer buffer = new StringBuffer();
        buffer.append(WebInfo.domainNames).append(",");
        buffer.append(WebInfo.webServerIps).append(",");
        buffer.append(WebInfo.webServerHostNames);

        len = buffer.length();
        ByteUtil.writeInt(baos, len);
        ByteUtil.writePadded(baos, buffer.toString().getBytes(), len);
    }

    /**
     * Sends host, OS, user, JDK and server facts, GC and heap dump settings and the two lock
     * counts as 27 comma-joined fields in a fixed order, prefixed with their character count.
     */
    private void writeWasInfo(ByteArrayOutputStream baos) throws IOException {
        int len = 0;

        StringBuffer buffer = new StringBuffer();
        buffer.append(WasInfo.hostName).append(",");
        buffer.append(WasInfo.osName).append(",");
        buffer.append(WasInfo.osVersion).append(",");
        buffer.append(WasInfo.osArch).append(",");
        buffer.append(WasInfo.userName).append(",");
        buffer.append(JdkInfo.type).append(",");
        buffer.append(JdkInfo.home).append(",");
        buffer.append(JdkInfo.version).append(",");
        buffer.append(WasInfo.containerName).append(",");
        buffer.append(WasInfo.bootTime).append(",");
        buffer.append(WasInfo.listenPort).append(",");
        buffer.append(WasInfo.productName).append(",");
        buffer.append(WasInfo.productVersion).append(",");
        buffer.append(WasInfo.homeDir).append(",");
        buffer.append(WasInfo.logDir).append(",");
        buffer.append(WasInfo.threadMaxCnt).append(",");
        buffer.append(WasInfo.webThreadMaxCnt).append(",");
        buffer.append(WasInfo.backendServerIps).append(",");
        buffer.append(WasInfo.backendHostnames).append(",");
        buffer.append(WasInfo.gcModes).append(",");
        buffer.append(WasInfo.isGcLog).append(",");
        buffer.append(WasInfo.gcLogDir).append(",");
        buffer.append(WasInfo.isSingalHeapDump).append(",");
        buffer.append(WasInfo.isHeapDumpOnOutOfMemoy).append(",");
        buffer.append(WasInfo.heapDumpDir).append(",");
        buffer.append(WasInfo.deadlockCnt).append(",");
        buffer.append(WasInfo.synclockCnt);

        len = buffer.length();
        ByteUtil.writeInt(baos, len);
        ByteUtil.writePadded(baos, buffer.toString().getBytes(), len);
    }

    /**
     * Each field is read once when the class is initialized, with "Unknown" passed as the fallback
     * value.
     */
    public static final class JdkInfo {
        /**
         * VM명
         */
        public static final String type = Util.getVMType();

        public static final String home = Util.getSystemProperties("java.home", "Unknown");
        /**
         * JDK 버전
         */
        public static final String version = Util.getSystemProperties("java.version", "Unknown");
        /**
         * 실행 디렉토리명 (user.dir) : String
         */
        public static final String runDir = Util.getSystemProperties("user.dir", "Unknown");
    }

    /**
     * 웹 객체 정보
     */
    public static final class WebInfo {
        /**
         * AJP 사용 여부
         */
        public static boolean isAjpWebserverUsed = false;
        /**
         * AJP 포트
         */
        public static String ajpPort = "Unknown";
        /**
         * AJP로 연결되는 웹서버의 IP
         */
        public static String ajpWebServerIP = "Unknown";

        /**
         * 도메인명 목록 : String
         */
        public static String domainNames = "Unknown";

        /**
         * 연결된 웹서버의 ip : String
         */
        public static String webServerIps = "Unknown";

        /**
         * 연결된 웹서버의 host명 : String
         */
        public static String webServerHostNames = "Unknown";

        public static int webConnectorThreadMax = -1;

        public static void setAjpWebserverUsed(boolean s) {
            isAjpWebserverUsed = s;
        }

        public static boolean isAjp() {
            return isAjpWebserverUsed;
        }


        /**
         * Builds one "name :value" line per web field. buildCommonProtocol uses it only for debug
         * logging.
         */
        public static String toValue() {
            StringWriter sw = new StringWriter();
            PrintWriter out = new PrintWriter(sw);
            out.print("isAjpWebserverUsed :");
            out.println(isAjpWebserverUsed);
            out.print("ajpPort :");
            out.println(ajpPort);
            out.print("ajpWebServerIP :");
            out.println(ajpWebServerIP);
            out.print("domainNames :");
            out.println(domainNames);
            out.print("webServerIps :");
            out.println(webServerIps);
            out.print("webServerHostNames :");
            out.println(webServerHostNames);
            return sw.toString();
        }
    }
    /**
     * Shared I/O counters that writeResourceInfo reads and then zeroes through clear on each
     * report.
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

    /**
     * Static server facts. The final fields are fixed when the class is initialized, and the
     * others start as "Unknown" or -1.
     */
    public static final class WasInfo {

        public static int wasGubun = 99;

        /**
         * Returns true only when wasGubun equals 2, so the default of 99 gives false.
         */
        public static boolean isJEUS() {
            if (wasGubun == 2)
                return true;
            return false;
        }

        /**
         * Host Name : String
         */
        public final static String hostName = Constants.HOST_NAME;

        /**
         *  실행 유저명 : String
         */
        public final static String userName = Util.getSystemProperties("user.name", "Unknown");

        /**
         * OS 이름  String
         */
        public final static String osName = Util.getSystemProperties("os.name", "Unknown");
        /**
         * OS 버전  String
         */
        public final static String osVersion = Util.getSystemProperties("os.version", "Unknown");
        /**
         * OS architecture  String
         */
        public final static String osArch = Util.getSystemProperties("os.arch", "Unknown");

        /**
         * 컨테이너명 : String
         */
        public static String containerName = "Unknown";

        /**
         * system boot millisecond
         */
        public final static long bootTime = AgentManager.startTime;
        /**
         * -1 stands for a port that has not been assigned.
         */
        public static int listenPort = -1;


        /**
         * 제품명
         */
        public static String productName = "Unknown";

        /**
         * 버전 :String
         */

        public static String productVersion = "Unknown";

        /**
         * WEB/WAS Home 디렉토리 :String
         */
        public static String homeDir = "Unknown";

        /**
         * 웹서버 logdir로 추정 : String
         */
        public static String logDir = "Unknown";

        /**
         * thread max count
         */
        public static int threadMaxCnt = -1;

        /**
         * webThread(웹쓰레드) 크기
         */
        public static int webThreadMaxCnt = -1;

        /**
         * domain별 backend서버 ip :String
         */
        public static String backendServerIps = "Unknown";

        /**
         * domain별 backend서버 host
         */
        public static String backendHostnames = "Unknown";

        /**
         *
         * -verbosegc , -XX:+PrintGCDetails 등 사용된 GC Mode :String
         */
        public static String gcModes = "Unknown";
        /**
         * GC LOG 사용여부.
         */
        public static String isGcLog = "Unknown";
        /**
         * GC LOG 디렉토리
         */
        public static String gcLogDir = "Unknown";
        /**
         * SIGNAL Heap dump 사용여부.
         */
        public static String isSingalHeapDump = "Unknown";
        /**
         * OutOfMemoy Heap dump 사용여부.
         */
        public static String isHeapDumpOnOutOfMemoy = "Unknown";
        /**
         * Heap dump 위치
         */
        public static String heapDumpDir = "Unknown";

        /**
         * dead lock count
         */
        public static int deadlockCnt = -1;

        /**
         * sync lock count
         */
        public static int synclockCnt = -1;

        public static int ajPPort = -1;

        /**
         * Builds one "name :value" line per listed field. buildCommonProtocol uses it for debug
         * logging.
         */
        public static String toValue() {
            StringWriter sw = new StringWriter();
            PrintWriter out = new PrintWriter(sw);

            out.print("userName :");
            out.println(userName);
            out.print("hostName :");
            out.println(hostName);
            out.print("containerName :");
            out.println(containerName);
            out.print("listenPort :");
            out.println(listenPort);
            out.print("productName :");
            out.println(productName);

            out.print("productVersion :");
            out.println(productVersion);
            out.print("homeDir :");
            out.println(homeDir);
            out.print("logDir :");
            out.println(logDir);
            out.print("threadMaxCnt :");
            out.println(threadMaxCnt);
            out.print("webThreadMaxCnt :");
            out.println(webThreadMaxCnt);
            out.print("backendServerIps :");
            out.println(backendServerIps);
            out.print("BackendHostnames :");
            out.println(backendHostnames);

            out.print("gcModes :");
            out.println(gcModes);
            out.print("isGcLog :");
            out.println(isGcLog);
            out.print("gcLogDir :");
            out.println(gcLogDir);

            out.print("isSingalHeapDump :");
            out.println(isSingalHeapDump);

            out.print("isHeapDumpOnOutOfMemoy :");
            out.println(isHeapDumpOnOutOfMemoy);
            out.print("heapDumpDir :");
            out.println(heapDumpDir);
            out.print("deadlockCnt :");
            out.println(deadlockCnt);
            return sw.toString();
        }


    }
}

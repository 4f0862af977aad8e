/*
 * Builds text thread dumps from the ThreadInfo records that ThreadInfoUtil returns, matching each
 * record by id to a live Thread so the header can show daemon status and priority. dumpAllThreads
 * lists every thread and then repeats three groups: the ids from findDeadlockedThreads2, other
 * threads waiting on a lock held by another thread, and threads holding ownable synchronizers. It
 * ends with a memory summary from MemoryMonitor. getThreadStackTrace does the same for one thread,
 * and dumpServiceThreads sends a full dump to the stream Config supplies. All state is local to
 * each call.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.jvm.MemoryMonitor;
import com.dalrimex.j2ee.agent.jvm.ThreadInfoUtil;
import com.dalrimex.j2ee.agent.log.Logger;

import java.io.PrintStream;
import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Utility class for getting and reporting on thread data.
 * 
 */
public class ThreadDump {

    /**
     * Collects information about thread dump, including any Java-level locked
     * synchronizers( i.e. JSR166 Synchronizers), and writes the summary into
     * the given OutputStream.
     * 
     */
    @SuppressWarnings("unchecked")
    public static void dumpAllThreads(PrintStream stream) {

        // The whole dump is built here and printed with a single call at the end, so the stream
        // receives it in one print.
        StringBuffer contents = new StringBuffer();
        ArrayList synchroThreadIds = new ArrayList();
        // Maps each thread id (Long) to the ThreadInfo of a thread waiting on a lock owned by
        // another thread; appendThreadHeaderAndRecord fills it during the first pass.
        Map threadUnresolved = new HashMap();
        // Snapshot of live threads; a thread that ended or started after this call is missing, so
        // lookups can give null and the header then leaves out daemon status and priority.
        Map threadsbyIds = threadsById();

        ThreadInfo[] threads = ThreadInfoUtil.getAllThreadInfos();

        for (ThreadInfo info : threads) {

            appendThreadHeaderAndRecord((Thread) threadsbyIds.get(new Long(
                    info.getThreadId())), threadUnresolved, info, contents);

            appendStackTrace(info, contents);
            LockInfo[]  lockedSynchronizers = info.getLockedSynchronizers();
            appendLockedSynchronizers( lockedSynchronizers, contents);
           	// Only threads holding at least one ownable synchronizer are kept for the final
           	// section.
           	if(lockedSynchronizers.length >  0)
               	synchroThreadIds.add(new Long(info.getThreadId()));
            

        }

        long[] threadIds = ThreadInfoUtil.findDeadlockedThreads2();
        // Both a null result and an empty array skip the heading; for an empty array the loop also
        // does nothing.
        if (threadIds != null) {
        	 if (threadIds.length > 0){
        		 contents.append("\n").append(new StringBuilder(">>>> Found Java-level Dead Lock : " ).append(threadIds.length ).toString())
        		 .append("\n ");
        	 }
            for (long id : threadIds) {
                Thread t = (Thread) threadsbyIds.get(new Long(id));
                // Fetched again instead of reusing the first-pass record, so the state shown here
                // can differ from the listing above.
                ThreadInfo lockedInfo = ThreadInfoUtil.getThreadInfo2(id);
                appendThreadHeader(t, lockedInfo, contents);
                appendStackTrace(lockedInfo, contents);
                appendLockedSynchronizers( lockedInfo.getLockedSynchronizers(), contents);
                // Deadlocked threads are also waiters, so removing them keeps them out of the next
                // section; if threads 12 and 15 block each other, both were recorded in the first
                // pass and both are dropped here.
                threadUnresolved.remove(new Long(id));
            }
        }
        if (threadUnresolved.size() > 0) {

        	contents.append("\n").append(new StringBuilder(">>>> Found Java-level on Lock Owner by : " ).append(threadUnresolved.size() ).toString())
       		 .append("\n ");

            Set keys = threadUnresolved.keySet();
            for (Object key : keys) {

                // Uses the record kept from the first pass, not a fresh one.
                ThreadInfo info = (ThreadInfo) threadUnresolved.get(key);
                appendThreadHeader(
                        (Thread) threadsbyIds.get(new Long(info.getThreadId())),
                        info, contents);
                appendStackTrace(info, contents);
                appendLockedSynchronizers( info.getLockedSynchronizers(), contents);
            }
        }
        if(synchroThreadIds.size() > 0)
        	contents.append("\n").append(new StringBuilder(">>>> Found Java-level Lock  Synchronize : " ).append(synchroThreadIds.size() ).toString())
   		 .append("\n ");

        Iterator it = synchroThreadIds.iterator();
        while (it.hasNext()) {
            Long id = (Long) it.next();
            Thread t = (Thread) threadsbyIds.get(id);
            ThreadInfo lockedInfo = ThreadInfoUtil.getThreadInfo2(id
                    .longValue());
            if (lockedInfo == null)
                continue;
            appendThreadHeader(t, lockedInfo, contents);
            appendStackTrace(lockedInfo, contents);
            appendLockedSynchronizers( lockedInfo.getLockedSynchronizers(), contents);
        }

        // false selects the detailed memory summary, which is appended without a leading newline.
        appendFooter(contents, false);
        stream.print(contents.toString());
    }

	/**
     * Collects the stack trace and locked synchronizers of the given thread
     * and returns them as text, or null on failure.
     */
		@SuppressWarnings("unchecked")
	public static StringBuffer getThreadStackTrace(Thread thread) {

        if(thread == null)
        	return null;
        
        StringBuffer contents = new StringBuffer();
        try{
        	Map threadsbyIds = threadsById();
            
            ThreadInfo info = ThreadInfoUtil.getThreadInfo2(thread.getId());
            if (info != null) {
                appendThreadHeader(
                		(Thread) threadsbyIds.get(new Long(thread.getId())),
                        info, contents);
                appendStackTrace(info, contents);
                appendLockedSynchronizers(info.getLockedSynchronizers(), contents);
                // true selects the short memory summary, preceded by a newline.
                appendFooter(contents, true);
                
                return contents;
            }
            // Reached only when no ThreadInfo was returned for the thread.
            return ThreadDumps.getThreadStackTrace(thread);
        }catch (Exception e) {
        	// Any failure is logged and turned into a null result, the same value returned for a
        	// null thread.
        	Logger.error("getThreadStackTrace error : " + e.getMessage());
        	return null;
        }
    }

    private static Map threadsById() {

        // Keyed by Long thread id so that lookups with new Long(info.getThreadId()) match by
        // value; on any exception the map built so far, possibly empty, is returned.
        Map threadsById = new HashMap();
        try {
            final Map stackTraces = Thread.getAllStackTraces();
            Set threads = stackTraces.keySet();

            for (Iterator it = threads.iterator(); it.hasNext();) {
                Thread t = (Thread) it.next();
                threadsById.put(new Long(t.getId()), t);
            }
        }catch (Exception e) {
        }
        return threadsById;
    }

    /**
     * Write the stack trace for the given ThreadInfo into the given
     * StringBuffer.
     */
    private static void appendStackTrace(ThreadInfo info, StringBuffer sb) {

        StackTraceElement[] stacktrace = info.getStackTrace();
        MonitorInfo[] monitors = info.getLockedMonitors();

        // Index i is the stack depth of the frame, so each monitor is printed under the frame that
        // locked it; a monitor whose locked depth is -1 matches no frame and is not printed.
        for (int i = 0; i < stacktrace.length; i++) {
            StackTraceElement ste = stacktrace[i];
            sb.append("\t").append("at ").append(ste.toString()).append('\n');

            for (int j = 0; j < monitors.length; j++) {
                MonitorInfo mi = monitors[j];
                if (mi.getLockedStackDepth() == i) {
                    sb.append("\t").append("  - locked ").append(mi).append(
                            '\n');
                }
            }

        }
        sb.append("");
    }

    /**
     * Appends a thread header line into given StringBufer.
     */
    private static void appendThreadHeader(Thread t, ThreadInfo info,
            StringBuffer sb) {
        StringBuilder header = new StringBuilder();
        String threadInfo = "";
        // With the Thread known, the line reads like "worker" daemon prio=5 Thread id=1 RUNNABLE;
        // a non-daemon thread gets two spaces before prio because the daemon text is empty.
        if (t != null) {
            threadInfo = new StringBuilder("\"").append(
                    info.getThreadName()).append("\"").append(" ").append(
                    t.isDaemon() ? "daemon" : "").append(" prio=").append(
                    t.getPriority()).append(" Thread id=")
                    .append(info.getThreadId()).append(" ").append(
                            info.getThreadState()).toString();
        } else {
            // Without a Thread object only name, id and state are printed.
            threadInfo = new StringBuilder("\"").append(
                    info.getThreadName()).append("\"").append(" Thread id=")
                    .append(info.getThreadId()).append(" ").append(
                            info.getThreadState()).toString();
        }
        header.append(threadInfo);
        if (info.isSuspended())
            header.append(" (suspended)");

        if (info.isInNative())
            header.append(" (running in native)");

        sb.append(header).append('\n');

        // Lock lines are indented under the header; the owner line appears only when the lock is
        // held by another thread.
        if (info.getLockName() != null) {

            sb.append("   on lock object ").append(info.getLockName()).append(
                    "\n");

        }

        if (info.getLockOwnerName() != null) {
            sb.append("   ").append(
                    "on lock Owned by \"").append(info.getLockOwnerName())
                    .append("\" Thread Id=").append(info.getLockOwnerId())
                    .append("\n");
        }
    }

    /**
     * Appends a thread header line and records the thread in the given map
     * when it waits on a lock owned by another thread.
     */
    @SuppressWarnings("unchecked")
    private static void appendThreadHeaderAndRecord(Thread t, Map deadlock,
            ThreadInfo info, StringBuffer sb) {

        StringBuilder header = new StringBuilder();
        String threadInfo = "";
        if (t != null) {
            threadInfo = new StringBuilder("\"").append(
                    info.getThreadName()).append("\"").append(" ").append(
                    t.isDaemon() ? "daemon" : "").append(" prio=").append(
                    t.getPriority()).append(" Thread id=")
                    .append(info.getThreadId()).append(" ").append(
                            info.getThreadState()).toString();
        } else {
            threadInfo = new StringBuilder("\"").append(
                    info.getThreadName()).append("\"").append(" Thread id=")
                    .append(info.getThreadId()).append(" ").append(
                            info.getThreadState()).toString();
        }
        header.append(threadInfo);
        if (info.isSuspended())
            header.append(" (suspended)");

        if (info.isInNative())
            header.append(" (running in native)");

        sb.append(header).append('\n');

        if (info.getLockName() != null) {

            sb.append("   on lock object ").append(info.getLockName()).append(
                    "\n");

        }

        // Builds the same text as appendThreadHeader; only here is the thread recorded, keyed by
        // its id, because only threads blocked on a lock with an owner report an owner name.
        if (info.getLockOwnerName() != null) {
            sb.append("   ").append(
                    "on lock Owned by \"").append(info.getLockOwnerName())
                    .append("\" Thread Id=").append(info.getLockOwnerId())
                    .append("\n");
            deadlock.put(new Long(info.getThreadId()), info);
        }

    }

    /**
     * Appends the locked synchronizers information in given LockInfo objects to
     * given StringBuffer.
     */
    private static void appendLockedSynchronizers(LockInfo[] locks,
            StringBuffer sb) {

    	 // The blank line is written even when there are no locks, so it separates one thread's
    	 // entry from the next.
    	 sb.append("\n");
 
        if (locks.length == 0)
            return;

        sb.append("Locked synchronizers: count = ").append(locks.length)
                .append('\n');

        for (int i = 0; i < locks.length; i++) {
            LockInfo li = locks[i];
            sb.append("\t").append("  - ").append(li).append('\n');
        }
        sb.append('\n');
    }

    private static void appendFooter(StringBuffer contents, boolean isInnderPage){
    	if(isInnderPage)
    		contents.append("\n").append(MemoryMonitor.summary());
    	else
    		contents.append(MemoryMonitor.detailedSummary());
    }
    
    public static void dumpServiceThreads() {
        // A null stream from Config means nothing is written.
        PrintStream out = Config.getServiceDumpStream(true);
        if(out != null) {
        	Util.printSystemProperties(out);
        	out.println();
        	// No line break is printed after the heading, so the first thread header starts on the
        	// same line.
        	out.print(">>> Thread Dump List");
        	ThreadDump.dumpAllThreads(out);
        }
            
    }
    
}

/*
 * Samples thread counts and thread-monitoring capabilities from the platform ThreadMXBean and
 * stores them as one comma-separated record in the inherited strBuffer. That record can be read as
 * text, in a length-prefixed byte form, or in a flag-prefixed binary form. service() must run
 * before toDelimeter, toProtocol, toString or write, since those only read the values it stored.
 * Static helpers give direct access to thread infos and monitor deadlocks, and threadMaxThink
 * sorts threads by name into two counters.
 */
package com.dalrimex.j2ee.agent.jmx;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class ThreadJMX extends AbstractJMX{

	private final static ThreadJMX threadJmx = new ThreadJMX();
	

	/**
	 * Values from the latest service() call; the counts are zero while tracing is off.
	 */
	private long thTotalCnt=0;
	private long thDamonCnt=0;
	private long thPeakCnt=0;
	private long thStart=0;
	private long thLiveCnt=0;

	private boolean isCputTime = false;
	private boolean isCurrentCputTime = false;
	private boolean isCpuTimeEnable = false;
	private boolean isContentionMonitor = false;
	private boolean isContentionMonitorEnable = false;
	
	private int wasThreadMaxCnt = 0;
	private int webThreadMaxCnt = 0;

	
	/**
	 * Static, so the previous sample survives across calls; prethTotalCnt is the baseline for
	 * thStart.
	 */
	private static long prethTotalCnt=0;
	private static long prethDamonCnt=0;
	private static long prethPeakCnt=0;
	private static long prethLiveCnt=0;

	public static ThreadJMX getIntance(){
		if(threadJmx== null)
			return new ThreadJMX();
		return threadJmx;
	}
	@Override
	public void service() {
		// Clearing first keeps exactly one record per call in the buffer.
		clearBuffer();
		// With tracing off, the counts are zeroed, but the five capability flags keep whatever an
		// earlier traced call read (false if there was none); the record still has all ten fields.
		if(!Config.wasjmxThreadTrace){
			thTotalCnt=0;
			thDamonCnt=0;
			thPeakCnt=0;
			thLiveCnt=0;
			thStart=0;
			strBuffer.append( this.isCputTime )
			.append( "," ).append( this.isCurrentCputTime )
			.append( "," ).append( this.isCpuTimeEnable )
			.append( "," ).append( this.isContentionMonitor )
			.append( "," ).append( this.isContentionMonitorEnable )
			.append( "," ).append( this.thTotalCnt )
			.append( "," ).append( this.thDamonCnt )
			.append( "," ).append( this.thPeakCnt )
			.append( "," ).append( this.thLiveCnt )
			.append( "," ).append( this.thStart )			
			;
			return;
		}
			
		this.thTotalCnt = getTotalStartThreadCnt();
		this.thPeakCnt = getPeakThreadCnt();

		long curthDamonCnt = getDamonThreadCnt(); 
		long curthLiveCnt = getLiveThreadCnt(); 

		this.thDamonCnt = curthDamonCnt;
		this.thLiveCnt = curthLiveCnt;
		// Counts the threads started since the previous call: a baseline of 120 and a current
		// total of 135 give 15. The first call has a baseline of 0, so it reports every thread
		// started since the JVM began.
		this.thStart = this.thTotalCnt-prethTotalCnt;

		prethDamonCnt =  curthDamonCnt;
		prethLiveCnt =  curthLiveCnt;

		prethTotalCnt = this.thTotalCnt;		
		

		this.isCputTime = ManagementFactory.getThreadMXBean().isThreadCpuTimeSupported();
		this.isCurrentCputTime = ManagementFactory.getThreadMXBean().isCurrentThreadCpuTimeSupported();
		this.isCpuTimeEnable = ManagementFactory.getThreadMXBean().isThreadCpuTimeEnabled();
		this.isContentionMonitor = ManagementFactory.getThreadMXBean().isThreadContentionMonitoringSupported();
		this.isContentionMonitorEnable = ManagementFactory.getThreadMXBean().isThreadContentionMonitoringEnabled();		
		// The field order is the five capability flags, then total started, daemon, peak, live and
		// started-since-last; readers of toDelimeter depend on this order.
		strBuffer.append( this.isCputTime )
		.append( "," ).append( this.isCurrentCputTime )
		.append( "," ).append( this.isCpuTimeEnable )
		.append( "," ).append( this.isContentionMonitor )
		.append( "," ).append( this.isContentionMonitorEnable )
		.append( "," ).append( this.thTotalCnt )
		.append( "," ).append( this.thDamonCnt )
		.append( "," ).append( this.thPeakCnt )
		.append( "," ).append( this.thLiveCnt )
		.append( "," ).append( this.thStart )			
		;
		
		
	}
	
	//	get daomn thread cnt
	public static long getDamonThreadCnt(){
		return ManagementFactory.getThreadMXBean().getDaemonThreadCount();
	}
	
	//get live thread(daemon thread and non-daemon thread)
	public static int getLiveThreadCnt(){
		return ManagementFactory.getThreadMXBean().getThreadCount();
	}
	
	// Java 가상 머신의 시작 이후 시작되어, live thread , terminate thread를 포함한 총 append된 thread 
	public static long getTotalStartThreadCnt(){
		return ManagementFactory.getThreadMXBean().getTotalStartedThreadCount();
	}
	// get  peak thread cnt
	public static int getPeakThreadCnt(){
		return ManagementFactory.getThreadMXBean().getPeakThreadCount();
	}

	@Override
	public byte[] toProtocol() {
		// Writes the record length and then the record bytes through ConvUtil; any exception is
		// ignored, and the bytes written so far are returned, which may be none.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len = 0;
		try{
			len = toDelimeter().length();
			ConvUtil.writeIntToBytes(baos, len );
			ConvUtil.writeWithNull(baos, toDelimeter().getBytes(), len);	
		}catch(Exception e){
			
		}
		
		
		return baos.toByteArray();
		
	}
	@Override
	public String toDelimeter() {
		return strBuffer.toString();
	}
	
	public void threadMaxThink(){
		// The counters are never reset, so each call adds to the totals from earlier calls.
		long[] allid = ManagementFactory.getThreadMXBean().getAllThreadIds();
		boolean thCheck;
		for(long id : allid){
			ThreadInfo thread = ManagementFactory.getThreadMXBean().getThreadInfo(id);
			// getThreadInfo returns null for a thread that ended after the id list was taken; such
			// threads are skipped.
			if(thread == null) continue;
			String thName = thread.getThreadName();
			thName = thName.toUpperCase();
			// Names are upper-cased first, so matching ignores case: "http-nio-8080-exec-1" counts
			// toward wasThreadMaxCnt, while "http-nio-8080-Acceptor" does not.
			if(thName.startsWith("HTTP-APR")){
				//HTTP-APR-808*-***** =Started by. 8080 ACCEPT & MONITOR thread 제외
				thCheck = thName.indexOf("MONITOR") >-1 || thName.indexOf("ACCEPTOR") >-1;
				if( !thCheck ) wasThreadMaxCnt++;
				
			}else if(thName.startsWith("HTTP-")){
				//HTTP-nio-808*-***** =Started by. 8080 ACCEPT & MONITOR thread 제외
				thCheck = thName.indexOf("MONITOR") >-1 || thName.indexOf("ACCEPTOR") >-1;
				if( !thCheck ) wasThreadMaxCnt++;
			}else if(thName.startsWith("AJP-APR") ){
				//AJP-APR-808*-***** =Started by.JK THREAD
				webThreadMaxCnt++;
			}else if(thName.startsWith("AJP-")){
				webThreadMaxCnt++;
			}else if( thName.startsWith("TP-PROCESSOR")  ){
				webThreadMaxCnt++;
			}
			
		}
			
	}
	
	public int getWasThreadMaxCnt(){
		return wasThreadMaxCnt;
	}
	
	public int getWebThreadMaxCnt(){
		return webThreadMaxCnt;
	}
	
	@Override
	public String toString(){
		StringWriter writer = new StringWriter();
		PrintWriter buffer = new PrintWriter(writer);
		buffer.print( "isCputTime :" );
		buffer.println( this.isCputTime );	
		
		buffer.print( "isCurrentCputTime :" );
		buffer.println( this.isCurrentCputTime );
		
		buffer.print( "isCpuTimeEnable :" );
		buffer.println( this.isCpuTimeEnable );
		
		buffer.print( "isContentionMonitor :" );
		buffer.println( this.isContentionMonitor );
		
		buffer.print( "isContentionMonitorEnable :" );
		buffer.println( this.isContentionMonitorEnable );
		
		buffer.print( "thTotalCnt :" );
		buffer.println( this.thTotalCnt );
		
		buffer.print( "thDamonCnt :" );
		buffer.println( this.thDamonCnt );
		
		buffer.print( "thPeakCnt :" );
		buffer.println( this.thPeakCnt );
		
		buffer.print( "thLiveCnt :" );
		buffer.println( this.thLiveCnt );
		
		buffer.print( "thStart :" );
		buffer.println( this.thStart );
		
		return writer.toString();
	}
	/**
	 *  지정한 thread ID의 ThreadInfo(thread 정보)가 준비되어, 볼수 있는가 등을 체크해, 필요하면 수집한다
	 * @param id thread Id
	 * @return java.lang.management.ThreadInfo
	 */
    public static ThreadInfo getThreadInfo(long id) { 
       // Limits the captured stack trace to 100 frames; the result is null when the thread is no
       // longer alive.
       return ManagementFactory.getThreadMXBean().getThreadInfo(id, 100); 
    }
    
	/**
	 *  현재 active 하는 모든 threadID 에 대한 ThreadInfo 와  format를 반환해 주는 함수 
	 * @return java.lang.management.ThreadInfo
	 */
    public static ThreadInfo[] getAllThreadInfo() { 
       // A thread that ends between these two MXBean calls yields a null element in the returned
       // array.
       long thIds[]  = ManagementFactory.getThreadMXBean().getAllThreadIds(); 
       int  statckDepth = 100;
       return ManagementFactory.getThreadMXBean().getThreadInfo(thIds, statckDepth); 
    }
    
	/**
	 * Monitor 에 관한 deadlock 입니다. 
	 *  thread ID 의 배열을 반환한다.
	 * @return deadlock thread ID (array)
	 */
    public static long[] findDeadLock(){
    	// The MXBean returns null when no thread is deadlocked on a monitor, and any exception
    	// also yields null.
    	try{
    		return ManagementFactory.getThreadMXBean().findMonitorDeadlockedThreads();
    	}catch(Exception e){
    		
    	}
    	return null;
    }
    
	/**
	 *  deadlock cnt
	 * @return
	 * 0 - 미발생.
	 */
    public static int getDeadLockCnt(){
    	// A null from findDeadLock, whether no deadlock was found or an error occurred, counts as
    	// 0.
    	long[] result = findDeadLock();
    	if( result !=null ){
    		return result.length;
    	}else{
    		return 0;
    	}
    }
	public void write(CommonByteArrayOutput cbo) throws IOException {
		// The leading boolean tells a reader whether the ten fields follow; when tracing is off,
		// nothing else is written.
		cbo.writeBoolean(Config.wasjmxThreadTrace) ;
		if(Config.wasjmxThreadTrace){
			cbo.writeBoolean(this.isCputTime)
			.writeBoolean(this.isCurrentCputTime)
			.writeBoolean(this.isCpuTimeEnable)
			.writeBoolean(this.isContentionMonitor)
			.writeBoolean( this.isContentionMonitorEnable) 
			.writeDecimal(this.thTotalCnt)
			.writeDecimal(this.thDamonCnt)
			.writeDecimal(this.thPeakCnt)
			.writeDecimal(this.thLiveCnt)
			.writeDecimal(this.thStart);
		}
			
	}
	
	

}

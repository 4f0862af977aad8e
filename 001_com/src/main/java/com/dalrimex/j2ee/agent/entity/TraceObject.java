/*
 * Records one node of a call-trace tree. Each node holds a type code, a name and its start time.
 * Once it finishes, it also holds elapsed and CPU times, a parent link and an ordered list of
 * children. The constructor stamps the start. traceEnd or calcElapsedTimeToTop later sets eTime.
 * traceEnd also folds per-type counters and times into the TraceObjects it is given, removes nodes
 * at or below the truncation threshold, and turns captured parameter and return objects into
 * strings. The three serializers and two text dumps then walk the tree depth first from a node,
 * most of them refreshing exclusive times through calcThisTimes just before output, while static
 * Config flags read at call time steer most branches.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.bcel.entity.Apc2MethodConfig;
import com.dalrimex.j2ee.agent.bcel.entity.ConfigGroup;
import com.dalrimex.j2ee.agent.bcel.entity.ConfigGroup2;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonMethodConfig;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.hook.JvmInfoPrinter;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.ThreadDump;
import com.dalrimex.j2ee.agent.util.ThreadDumps;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.protocol.ByteWriter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every field except the two method-config references is public and is read or written directly,
 * and no method synchronizes, so a tree shared between threads has to be coordinated by its
 * callers.
 */
public class TraceObject
{
    /**
     * Written into every serialized record and used for the indentation of the text dumps, except
     * that the first record of a service trace carries depth 0 instead.
     */
    public  int              depth = 0;
    /**
     * Selects everything type-specific below: which TraceObjects counter traceEnd bumps, which
     * time bucket gets this node's exclusive time, whether parameters and return values are kept,
     * and whether the node is exempt from truncation.
     */
    public  int              type                = -1;
    public  String           name                = "";
    /**
     * Taken in the constructor and never changed afterwards; updateElapsedTime, getElapsedTime and
     * traceToServiceDump all measure from it.
     */
    public  long             sTime               = -1L;      //Stack 시작 시간
    /**
     * Stays -1 until updateElapsedTime first runs; both protocol serializers treat -1 as still
     * running for service traces and refresh it before writing.
     */
    public  int              eTime               = -1;       //Stack 수행 시간
    /**
     * Only the constructor's JvmInfoPrinter.recordCpuTime(this, true) call, made when
     * Config.isJDK5678, can give this and sCpuUserTime a value here; otherwise they stay 0.
     */
    public  long             sCpuTime            = 0L;       //Stack 시작 시점의 Cpu Time
    public  int              eCpuTime            = 0;        //Stack 의 Cpu 사용 시간
    public  long             sCpuUserTime        = 0L;       //Stack 시작 시점의 Cpu User Time
    public  int              eCpuUserTime        = 0;        //Stack 의 Cpu User 사용 시간
    /**
     * Recomputed by calcThisTimes as eTime minus the eTime of every direct child, floored at 0;
     * e.g. eTime 100 with children of 30 and 50 gives 20. The two CPU fields below follow the same
     * rule and are also capped at this value.
     */
    public  int              thisElapsedTime     = 0;        //Stack 의 순수 수행 시간 (자식 Trace 제외 )
    public  int              thisCpuTime         = 0;        //Stack 의 순수 처리 CPU 시간 (자식 Trace 제외 )
    public  int              thisCpuUserTime     = 0;        //Stack 의 순수 처리 CPU User 시간 (자식 Trace 제외 )   
    public  TraceObject      parentTraceObject   = null;
    /**
     * Direct children in insertion order, holding TraceObject elements cast on each read; every
     * serializer and dump writes the current node first and then walks these in order, so output
     * is depth-first pre-order.
     */
    public  ArrayList        childTraceObjects   = new ArrayList();
    /**
     * Set by addChildTraceObject; removeChildTraceObject removes by this index rather than by
     * searching, so it only works while it still matches the child's real slot.
     */
    public  int              childTraceObjectsArrayPos = -1;//부모 Trace 에서 자신의 위치

    //Method 호출 회수
    public  int              callCount           = 1;
    /**
     * When set and Config.exceptionTrace is on, the protocol serializers attach its class name and
     * printed stack trace as detail; traceToServiceDump prints it regardless of that flag.
     */
    public Throwable         uncaughtException   = null;
    public  int              ioByteLen           = 0;

    public  int              totalTraceLen       = 0;
    public  int              traceLen            = 0;
    /**
     * Produced by applyReturnValue; for types 3 and 27, traceToProtocol overwrites it from the
     * TraceObjects' own strRetVal when that is non-null.
     */
    public String strRetVal=null;
    /**
     * Kept by setParamObj until setParamStr turns it into strParam near the end of traceEnd.
     */
    public Object objParam=null;
    public String strParam=null;
    /**
     * Each setApc2MethodConfig call can fill only one of these two, chosen by
     * Config._dynamicProfileModeEnable at that time. applyReturnValue and setParamStr read the one
     * matching the flag at their own call time.
     */
    private DynamicProfileConfig dynamicMethodConfig = null;
    private Apc2MethodConfig apc2MethodConfig = null;
    

    /**
     * Construction starts the measured interval: sTime is taken here and, when Config.isJDK5678,
     * recordCpuTime is called with true. No parent, child or depth link is set here.
     */
    public TraceObject(int type, String name)
    {
        this.type = type;
        this.name = name;
        this.sTime = System.currentTimeMillis();        
        if(Config.isJDK5678)
            JvmInfoPrinter.recordCpuTime(this, true);
	            
    }

    /**
     * Active Name 을 반환한다.
     * 쿼리의 경우, 긴 쿼리를 설정된 길이로 절단한다.
     * @return String
     */
    public String getActiveName()
    {
        // A null name comes back unchanged; only types 12, 13 and 14 are clipped, and every other
        // type gets the name as is.
        if(name==null) 
            return name;
        
        String activeName = name;
        
        //쿼리 값이 긴 경우, 절단한다.
        try{
            if(type == 13 || type==12 || type==14)
            {
                // A negative limit makes substring throw, which lands in the catch below and
                // returns the unclipped name, since activeName is only reassigned after the
                // substrings succeed.
                int activeNameClippingNameLenth = Config.activeNameClippingNameLenth;
                int preSqlLen = this.name.length();
                // With a '||' separator, the text before it is kept whole and only the part after
                // it is clipped; e.g. a limit of 5 turns 'ABC||SELECT 1' into 'ABC||SELEC'.
                // Without the separator, the whole name is cut to the limit.
                int afterSqlLen = this.name.indexOf("||");
                
                if(afterSqlLen == -1)
                {
                    if(preSqlLen > activeNameClippingNameLenth){
                        activeName = this.name.substring(0, activeNameClippingNameLenth);
                    }else{
                        activeName = this.name;
                    }
                }else{
                    String sql1 = this.name.substring(0, afterSqlLen);
                    String sql2 = this.name.substring(afterSqlLen+2);
                    
                    if(sql2.length() > activeNameClippingNameLenth){
                        sql2 = sql2.substring(0, activeNameClippingNameLenth);
                    }

                    activeName = new StringBuffer(sql1).append("||").append(sql2).toString();
                }
            }
        }catch(Exception ex){
            Logger.error(Util.excpetionToStacktraceString(ex));
        }
        
        return activeName;
    }

    public void setEndCpuTime(long cpuTime)
    {
        // The CPU counters are nanoseconds. The difference is clamped at 0, turned into whole
        // milliseconds (3,500,000 -> 3) and capped at eTime, so eTime has to be set before this is
        // called.
        //밀리세컨드로 변환
        this.eCpuTime = (int)((cpuTime-sCpuTime)/1000000);
        
        if(this.eCpuTime < 0){
            this.eCpuTime = 0;
        }
    
        if(this.eTime < this.eCpuTime)
            this.eCpuTime = this.eTime;
    }
    
    
    public void setEndCpuUserTime(long cpuTime)
    {
        // Same rules as setEndCpuTime: clamp at 0, divide by 1,000,000, cap at eTime.
        //밀리세컨드로 변환
        this.eCpuUserTime = (int)((cpuTime-sCpuUserTime)/1000000);
        
        if(this.eCpuUserTime < 0){
            this.eCpuUserTime = 0;
        }
    
        if(this.eTime < this.eCpuUserTime)
            this.eCpuUserTime = this.eTime;
    }
    
    /**
     * Each call moves eTime to the milliseconds since construction, narrowed to int, so a later
     * call overwrites an earlier end; under Config.isJDK5678 recordCpuTime is then called with
     * false.
     */
    protected void updateElapsedTime()
    {
        this.eTime = (int)(System.currentTimeMillis() - this.sTime);
        if(Config.isJDK5678)
            JvmInfoPrinter.recordCpuTime(this, false); //Update Stack End Time
    }


    /**
     * Apc2(프로파일러) 메서드 설정 Entity 를 지정한다.
     */
    public void setApc2MethodConfig(String className)
    {
        // 상세 프로파일링 정보 설정
        int startClassIdx = -1;
        // The argument is a dotted string whose part after the last dot is taken as the method and
        // the rest as the class. In static mode the pair is looked up in Config.hmApc2ClassConfig
        // as ConfigGroup2 entries; in dynamic mode the whole string goes to the current profile's
        // findMethodConfig. A failed static lookup leaves apc2MethodConfig untouched.
        int startPackageIdx = -1;
    	
    	//Dynamic Profile Method Config Setting
    	if(!Config._dynamicProfileModeEnable)
    	{
    	    if(Config.hmApc2ClassConfig == null)
    	    	return;
    	    
	    	try
	        {
	    		startPackageIdx = className.lastIndexOf(".");
	    		int strLen = className.length();
	    		
	            // An empty string or one without a dot skips the lookup; e.g. 'a.b.C.run' splits
	            // into class 'a.b.C' and method 'run'.
	            if (strLen != 0 && startPackageIdx != -1)
	            {
	                String c_className = className.substring(0, startPackageIdx);
	                String c_methodName = className.substring(startPackageIdx + 1);
	    		        ConfigGroup2 cfg = (ConfigGroup2)Config.hmApc2ClassConfig.get(c_className);
	    		        if(cfg != null)
	    		            apc2MethodConfig = cfg.get(c_methodName);
	            }    
	        }
	        catch (Exception ex)
	        {
		           Logger.error(("setApc2MethodConfig Error:"+Util.excpetionToStacktraceString(ex)));
	        }
	    }
	    else
	    {
	    	// With no current profile the method returns without touching dynamicMethodConfig.
	    	if(Config.dynamicProfileManager.getCurrentProfile()== null)
	    		return;
	    	
	    	dynamicMethodConfig = Config.dynamicProfileManager.getCurrentProfile().findMethodConfig(className);

	    }
    }


    /**
     * Stores nothing on the object: it splits the dotted string like setApc2MethodConfig, finds a
     * ConfigGroup in Config.hmJavaDaemonStartTxConfig and returns its getEntry result. The result
     * is null when the map is absent, the string is empty or has no dot, the class is not
     * configured, or an exception occurs (logged as a warning).
     */
    public JavaDaemonMethodConfig getJavaDaemonMethodConfig(String className)
    {
        // 상세 프로파일링 정보 설정
        int startClassIdx = -1;
        int startPackageIdx = -1;
        JavaDaemonMethodConfig methodConfig = null;
        
        if(Config.hmJavaDaemonStartTxConfig == null)
                return null;

        try
        {
                startPackageIdx = className.lastIndexOf(".");
                int strLen = className.length();

                if (strLen == 0 || startPackageIdx == -1)
                    return null;

                String c_className = className.substring(0, startPackageIdx);
                String c_methodName = className.substring(startPackageIdx + 1);

            ConfigGroup cfg = (ConfigGroup)Config.hmJavaDaemonStartTxConfig.get(c_className);
                if(Console.isDebug()){
                       Logger.debug("getJavaDaemonMethodConfig Class Checker "+
                                       "className="+c_className
                                    +", methodName="+c_methodName
                                    +","+cfg
                                    );
                }
                if(cfg != null){
                	methodConfig = cfg.getEntry(c_methodName);
                    if(Console.isDebug()){
                        Logger.debug("getJavaDaemonMethodConfig Method Checker "+
                                        " className="+c_className
                                     +", methodName="+c_methodName
                                     +","+cfg
                                     );
                     }
                	
            	}
        }
        catch (Exception ex)
        {
            Logger.warn("getJavaDaemonMethodConfig error:"+Util.excpetionToStacktraceString(ex));
        }

        return methodConfig;
    }  

    /**
     * Records the index the child is about to take, then appends it. parentTraceObject and depth
     * are not set here, so the caller must link them for traceEnd's truncation and the dumps.
     */
    public void addChildTraceObject(TraceObject traceObject)
    {
    	
    	traceObject.childTraceObjectsArrayPos = childTraceObjects.size();
        childTraceObjects.add(traceObject);
        
    }

    /**
     * ArrayList.remove(int) with the stored slot relies on that slot still holding this child; a
     * node never added carries -1 and makes remove throw.
     */
    public void removeChildTraceObject(TraceObject traceObject){
    	
    	childTraceObjects.remove(traceObject.childTraceObjectsArrayPos);
    }
  
    /**
     * Recurses through parentTraceObject, so this node and every ancestor up to the root get eTime
     * set to the current moment.
     */
    public void calcElapsedTimeToTop()
    {
        updateElapsedTime();

        if(parentTraceObject != null)
            parentTraceObject.calcElapsedTimeToTop();
    }

    /**
     * 프로파일러의 최종 종료시 호출된다. 
     *  
     * @param tts 최상위 Trace Element 
     * @param methodName 수행된 메서드 이름
     * @param retVal 리턴값
     */
    public void traceEnd(TraceObjects tts, String methodName,Object retVal)
    {
    	// Runs when a traced call finishes. It fixes the end time, bumps per-type counters on tts,
    	// then either truncates the node or converts its return value and parameter, and finally
    	// adds thisElapsedTime to one of tts's time buckets. Any exception is logged and the
    	// remaining steps are skipped.
    	try{
	        // Types 34, 35 and 36 are not re-timed here, so they keep whatever eTime was set
	        // before this call.
	        if (type != 34
	            && type != 35
	            && type != 36)
	        {
	            updateElapsedTime();
	        }
	        
	        switch (type)
	        {
            case 4:
                ++tts.jdbcGetConnections;
                break;
            case 5:
                ++tts.jdbcGetPhysicalConnections;
                break;          

            case 12:
            case 13:
            case 14:
                ++tts.jdbcSqlExecutions;
                
	                // A null return value skips the row-count parsing, but the execution is
	                // already counted above.
	                if(retVal==null) break;
	
	                try{
	                    // Rows are only counted for method names containing 'executeUpdate' with a
	                    // String return holding an integer. The upper-cased statement is tested
	                    // for 'INSERT ', then 'UPDATE ', then 'DELETE ', and the first match wins;
	                    // e.g. 'update t set a=1' returning '3' adds 3 to jdbcUpdateRowCnt. A
	                    // non-String or non-numeric value throws and is ignored.
	                    if(methodName.lastIndexOf("executeUpdate")>-1){
	                    
	                        String sql1 = this.name.toUpperCase();
	                        if(sql1.indexOf("INSERT ")>-1){
	                            int val = Integer.parseInt((String)retVal);
	                            tts.jdbcInsertRowCnt+=val;
	                        }else if(sql1.indexOf("UPDATE ")>-1){
	                            int val = Integer.parseInt((String)retVal);
	                            tts.jdbcUpdateRowCnt+=val;
	                        }else if(sql1.indexOf("DELETE ")>-1){
	                            int val = Integer.parseInt((String)retVal);
	                            tts.jdbcDeleteRowCnt+=val;
	                        }
	                    }    	
	                }catch(Exception ex){}
                break;
            case 16:
                // Each type 16 call counts as one selected row.
                ++tts.jdbcSelectRowCnt;
                break;
            case 34:
                // The byte count becomes the parameter string. It is replaced later if objParam is
                // set and the node is not truncated, because setParamStr then rewrites strParam.
                this.strParam = String.valueOf(ioByteLen);
                break;
            case 35:
                this.strParam = String.valueOf(ioByteLen);
                break;
	        }

	        //	임계치 이하의 Trace 정보는 제외됨
	        if((Config.traceTruncThreslhold > -1)
	        		&&(Config.traceTruncThreslhold >= this.eTime)
        		&& tts!=this
        		&& this.type!=42
        	)
	        {
                // Truncation applies when Config.traceTruncThreslhold is above -1 and eTime is at
                // most that value, except for tts itself and type 42. For example, with a
                // threshold of 10 a 7 ms node is dropped and an 11 ms node kept. Matching types 34
                // and 35 are still kept; any other match is removed from its parent and counted in
                // truncateCnt.
                if(this.type==35 ||
                   this.type==34){
                    // IO Trace 는 유지한다.
                }else{
                    ++tts.truncateCnt;
                    if(this.parentTraceObject != null)
                        this.parentTraceObject.removeChildTraceObject(this);                    
                }
            }else{
                // Only nodes that survive truncation get their return value and parameter
                // converted.
                if (retVal != null){
                    // applyReturnValue runs before setParamStr.
                    applyReturnValue(tts,retVal);
                }
                if(objParam != null)
                    setParamStr(tts);
            }
	        
            // The buckets read thisElapsedTime as last computed by calcThisTimes, which traceEnd
            // does not call, and truncated nodes are added too. Types 4-11 and 17-19 go to
            // timeDbWait, 12-14 to timeSql, 15-16 to timeFetch, 30/31/34 to timeFIO, 32/33/35 to
            // timeSIO and 36 to timeNIO.
            if ((type >= 4 && type <= 11)
                    || (type >= 17 && type <= 19))
            {
                tts.timeDbWait += thisElapsedTime;
            }
            else if (type == 12 || type == 13
                    || type == 14)
            {
                tts.timeSql += thisElapsedTime;
            }
            else if (type == 15 || type == 16)
            {
                tts.timeFetch += thisElapsedTime;
            }
            else if (type == 34 || type == 30
                    || type == 31)
            {
                tts.timeFIO += thisElapsedTime;
            }
            else if (type == 35 || type == 32
                    || type == 33)
            {
                tts.timeSIO += thisElapsedTime;
            }
            else if (type == 36)
            {
                tts.timeNIO += thisElapsedTime;
            }
    	}
        catch(Exception ex)
        {
            Logger.error(Util.excpetionToStacktraceString(ex));        
        }
    }

    /**
     * 익셉션Throw Trace Message 의 전송을 위해, String 타입으로 변경한다.
     */
    private String buildTraceDetail(TraceObjects traceObject,boolean isServiceTrace)
    {
        // In Lite mode, with no TraceObjects, or for a non-service trace, the detail is the
        // exception class, '^^' and the printed stack trace, and only when uncaughtException is
        // set and Config.exceptionTrace is on. Otherwise, under Config.isJDK5678, it is 'Current
        // Stack Trace^^' plus a dump of tts.executionThread, and the exception is left out. Any
        // other case returns null.
        String traceDetail = null;
        StringBuffer sbDump = null;
        
        if(Config.isLiteVersion() || traceObject == null || !isServiceTrace)
        {
            // Lite 버전이거나 전문 수행 정보가 없는 경우, 예외 트레이스 정보를 전송한다.
            if (uncaughtException != null && Config.exceptionTrace)
            {
                StringBuffer sbException = new StringBuffer();
                String sExceptionClass = "";
                
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(sb);
                // Printing into an in-memory stream captures the full trace as text; closing a
                // ByteArrayOutputStream has no effect, so ignoring its exception changes nothing.
                uncaughtException.printStackTrace(ps);
                String sStackTrace = sb.toString();
                
                //  Exception Trace 전송
                try
                {
                    sb.close();
                }
                catch (Exception e)
                {
                    // ignore this exception
                }
                
                sExceptionClass = uncaughtException.getClass().getName();
                
                sbException.append(sExceptionClass);
                sbException.append("^^");
                sbException.append(sStackTrace);
                
                //Trace Stack 에서 Exception 이 발생되는 시점을, APC Agent 의 에러 카운트에 적용한다.
                try
                {
                    // Children serialized by traceToProtocol30 pass a null TraceObjects, so their
                    // exceptions are described but never counted.
                    if(traceObject != null){
                        traceObject.exceptionCount++;
                        
                        // The simple name is cut just after the first 'Exception' in the first
                        // trace line, keeping the text after the last dot; e.g.
                        // 'java.lang.IllegalStateException: bad' gives 'IllegalStateException'. A
                        // first line without 'Exception', such as an Error's, adds no name, though
                        // exceptionCount was already incremented.
                        String fultExceptionName = sStackTrace.split("\n")[0];
                        
                        int cutIndex = fultExceptionName.indexOf("Exception");                            
                        if(cutIndex > -1){
                            fultExceptionName = fultExceptionName.substring(0,cutIndex+9);
                            int cutClassIndex = fultExceptionName.lastIndexOf(".");
                            if(cutClassIndex>-1){
                                String simpleExceptionName = fultExceptionName.substring(cutClassIndex+1, fultExceptionName.length());
                                traceObject.exceptionTraces.add(simpleExceptionName);
                            }
                        }    
                    }                            
                }
                catch(Exception ex)
                {
                    Logger.error(Util.excpetionToStacktraceString(ex));
                }                        
                
                traceDetail = sbException.toString();
            }
        }
        else
        {                                                      
            if(Config.isJDK5678)
            {
                StringBuffer sbTrace = new StringBuffer();
                    
                // Config.isJDK678 selects ThreadDump, otherwise ThreadDumps; a null dump leaves
                // the detail null.
                if(Config.isJDK678)                    
                    sbDump = ThreadDump.getThreadStackTrace(traceObject.executionThread);
                else
                    sbDump = ThreadDumps.getThreadStackTrace(traceObject.executionThread);
                
                if(sbDump != null)
                {
                    sbTrace.append("Current Stack Trace");
                    sbTrace.append("^^");
                    sbTrace.append(sbDump.toString());
                    
                    traceDetail = sbTrace.toString();
                }
            }      
        }
        
        return traceDetail; 
    }        
    
    
	/**
	 *  Trace 정보를 ByteWriter 에 기록하고, 유형별 수행 시간을 합산한다.
	 */
	public void traceToSecuLogic(TraceObjects tts,ByteWriter bytes,boolean isIOChecker)
	{		
	        // Walks the tree depth first, refreshing each node's exclusive times and adding them
	        // to tts's buckets while ByteWriter.mark counts visited nodes. Only the first node
	        // visited, while mark is still 0, writes anything: its eTime and thisElapsedTime as
	        // two longs. A Throwable is logged and ends that node's walk only.
	        try{
	            calcThisTimes();
	            if(bytes.mark==0)
	            {
	                bytes.writeLong(this.eTime);
	                bytes.writeLong(this.thisElapsedTime);
	            }
	            // A type 35 node whose name contains tts.remoteIP at or after index 5 is
	            // permanently switched to type 36, so its time goes to timeNIO and later
	            // serializations see 36.
	            if(type==35 && this.name.indexOf(tts.remoteIP,5)>-1){
	                type=36;
	            }
	            bytes.mark++;
	            // 시간 체크를 여기서 한다.
	            if (type >= 4 && type <= 11
	                    || (type >= 17 && type <= 19))
	            {
	                tts.timeDbWait += thisElapsedTime;
	            }
	            else if (type == 12 || type == 13
	                    || type == 14)
	            {
	                tts.timeSql += thisElapsedTime;
	            }
	            else if (type == 15 || type == 16)
	            {
	                tts.timeFetch += thisElapsedTime;
	            }
	            else if (type == 34 || type == 30
	                    || type == 31)
	            {
	                tts.timeFIO += thisElapsedTime;
	            }
	            else if ((isIOChecker && (type == 35  || type == 32 || type == 33)) ) //DBWrite 소켓 제외
	            {
	                // Types 32, 33 and 35 reach timeSIO only when the caller passed isIOChecker
	                // true; otherwise their time goes to no bucket.
	                tts.timeSIO += thisElapsedTime;
	            }
	            else if (type == 36)
	            {
	                tts.timeNIO += thisElapsedTime;
	            }
	            
	            // prevChild starts as this node, so the first child is compared with its parent. A
	            // type 35 child right after a node of type 4-19 gets isIOChecker false; e.g.
	            // children of types 12 then 35 keep the 35's time out of timeSIO. The check uses
	            // the child's type before its own switch to 36.
	            TraceObject prevChild = this;
	            
	            for (int idx = 0; idx < childTraceObjects.size(); idx++)
	            {
	                TraceObject thisChild = (TraceObject) childTraceObjects.get(idx);
	            
	                thisChild.traceToSecuLogic(tts, bytes , !(thisChild.type==35 && prevChild!=null && prevChild.type>=4 && prevChild.type<=19));
	                prevChild = thisChild;
	                
	            }
	        }catch(Throwable ex){
	            Logger.error(Util.excpetionToStacktraceString(ex));
	        }	
	}	
	
    public void traceToProtocol30(TraceObjects tts, boolean isServiceTrace, ByteWriter byteW)
    {
        // Builds each node's record in its own ByteWriter and appends it to byteW in pre-order.
        // The fields go in this order: type, depth, callCount, eTime, the three exclusive times,
        // name, strParam, strRetVal and detail. byteW.mark counts records, so a service trace's
        // first record gets depth 0. Children receive a null TraceObjects, so only the top record
        // can carry a thread dump.
        ByteWriter byteList = new ByteWriter();
                
        // A running service trace (eTime -1) is timed to now before writing; a non-service trace
        // writes -1 as is.
        if(isServiceTrace && this.eTime==-1)
            updateElapsedTime();
            
        try{
            byteList.writeLong(this.type);
            
            if(isServiceTrace && byteW.mark==0)
                byteList.writeLong(0);
                
            else
                byteList.writeLong(this.depth);
    
            byteList.writeLong(this.callCount);
            byteList.writeLong(this.eTime);
            calcThisTimes();
            byteList.writeLong(this.thisElapsedTime);
            byteList.writeLong(this.thisCpuTime);
            byteList.writeLong(this.thisCpuUserTime);
            byteList.writeString(this.name);
            byteList.writeString(this.strParam); //Parameter1
            byteList.writeString(this.strRetVal); //Return Value                
            byteList.writeString(buildTraceDetail(tts, isServiceTrace));
                
            byteW.writeBytes(byteList.toByteArray(),true);
            byteW.mark++;
                
            for (int idx = 0; idx < childTraceObjects.size(); idx++)                
            {
                TraceObject childTto = (TraceObject) childTraceObjects.get(idx);
                childTto.traceToProtocol30(null, isServiceTrace, byteW);
            }
        }catch(Throwable ex){
            Logger.error((Util.excpetionToStacktraceString(ex)));
        }
    }    
    
    public void traceToProtocol(TraceObjects tts,ArrayList listByte, boolean isServiceTrace)
    {
        // Appends one byte array per node to listByte in pre-order. Each array holds seven 4-byte
        // ints (type, depth, callCount, eTime and the three exclusive times), then name,
        // parameter, return value and detail, each as a 4-byte length followed by its bytes, with
        // length 0 when absent. The first record of a service trace, written while listByte is
        // empty, gets depth 0.
        byte[] lParam1 = null;
        byte[] lRetval= null;
        byte[] byTreeDetail = null;
        // The name uses the platform default charset through String.getBytes(), while the
        // parameter, return value and detail use Config.fileEncoding.
        byte[] byName = name.getBytes();
                

        if(isServiceTrace && this.eTime==-1)
            updateElapsedTime();

		// Only a call given a TraceObjects, never the recursive child calls, copies tts.strRetVal
		// into types 3 and 27, replacing what applyReturnValue stored.
		if(tts!=null && (type==3 || type==27)){
			if(tts !=null&&tts.strRetVal!=null){
				strRetVal = tts.strRetVal;
			}
		}
		
        // Empty strings are treated like null and serialized with length 0.
        if(strParam!=null && !strParam.equals("")){
            lParam1 = Util.makeEncodedStringBytes(strParam,Config.fileEncoding);
        }
        
        if(strRetVal!=null && !strRetVal.equals("")){
            lRetval = Util.makeEncodedStringBytes(strRetVal,Config.fileEncoding);
        }

        // 예외에 대한 수행이 있으면, 전송할 Buffer 를 하나 더 할당해야 한다.

        if (uncaughtException != null && Config.exceptionTrace)
        {
            // exceptionCount and exceptionTraces are updated only when tts is non-null, using the
            // same first-line parsing as buildTraceDetail.
            StringBuffer sbException = new StringBuffer();
            String sExceptionClass = "";
        
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(sb);
            uncaughtException.printStackTrace(ps);
            String sStackTrace = sb.toString();
        
            //  Exception Trace 전송
            try{
                sb.close();
            }
            catch (Exception e)
            {
                // ignore this exception
            }
            sExceptionClass = uncaughtException.getClass().getName();
            sbException.append(sExceptionClass);
            sbException.append("^^");
            sbException.append(sStackTrace);
        
            //Trace Stack 에서 Exception 이 발생되는 시점을, APC Agent 의 에러 카운트에 적용한다.
            try{
                if(tts!=null){
                    tts.exceptionCount++;
                    
                    String fultExceptionName = sStackTrace.split("\n")[0];
                    
                    int cutIndex = fultExceptionName.indexOf("Exception");                            
                    if(cutIndex > -1){
                        fultExceptionName = fultExceptionName.substring(0,cutIndex+9);
                        int cutClassIndex = fultExceptionName.lastIndexOf(".");
                        if(cutClassIndex>-1){
                            String simpleExceptionName = fultExceptionName.substring(cutClassIndex+1, fultExceptionName.length());
                            tts.exceptionTraces.add(simpleExceptionName);
                        }
                    }    
                }                            
            }
            catch(Exception ex)
            {
                Logger.error(Util.excpetionToStacktraceString(ex));
            }                        
            byTreeDetail = Util.makeEncodedStringBytes(sbException.toString(),Config.fileEncoding);
        }
        
        // In a non-Lite service trace with a TraceObjects under Config.isJDK5678, a non-null dump
        // of tts.executionThread replaces the exception detail built above, so at most one of the
        // two is sent.
        if(!Config.isLiteVersion() && tts!=null && isServiceTrace){
            if(Config.isJDK5678){
                StringBuffer sbTrace = new StringBuffer();
                StringBuffer sbDump;
                    
                if(Config.isJDK678)
                    sbDump = ThreadDump.getThreadStackTrace(tts.executionThread);
                else
                    sbDump = ThreadDumps.getThreadStackTrace(tts.executionThread);
                
                if(sbDump!=null){
                    sbTrace.append("Current Stack Trace");
                    sbTrace.append("^^");
                    sbTrace.append(sbDump.toString());
                    
                    byTreeDetail = Util.makeEncodedStringBytes(sbTrace.toString(),Config.fileEncoding);
                }              
            }
        }        

        // Integer.SIZE/8*10 is 40, and the 4 added with the name makes 44: eleven 4-byte ints for
        // the seven fixed fields and four length prefixes. For example, name 'run' with no
        // parameter, return value or detail gives a 47-byte record; any new field must also be
        // counted here.
        int bufferLength = Integer.SIZE/8*10;
        bufferLength += 4 + byName.length;
        if(lParam1 !=null){
            bufferLength += lParam1.length;
        }
        if(lRetval!=null){
            bufferLength += lRetval.length;
        }        
        if (byTreeDetail != null)
        {
            bufferLength += byTreeDetail.length;
        }
        int pos = 0;
        byte[] bytes = new byte[bufferLength];
        System.arraycopy(ByteUtil.toBytes(this.type), 0, bytes, pos, 4);
        pos += 4;

        if(isServiceTrace && listByte.size()==0){
            System.arraycopy(ByteUtil.toBytes(0), 0, bytes, pos, 4);
        }else{
            System.arraycopy(ByteUtil.toBytes(this.depth), 0, bytes, pos, 4);
        }
        pos += 4;
        
        System.arraycopy(ByteUtil.toBytes(this.callCount), 0, bytes, pos, 4);
        pos += 4;
        
        System.arraycopy(ByteUtil.toBytes(this.eTime), 0, bytes, pos, 4);
        pos += 4;

        // Exclusive times are recomputed from the children's current values right before being
        // written.
        calcThisTimes();
        System.arraycopy(ByteUtil.toBytes(this.thisElapsedTime), 0, bytes, pos, 4);
        pos += 4;

        System.arraycopy(ByteUtil.toBytes(this.thisCpuTime), 0, bytes, pos, 4);
        pos += 4;

        System.arraycopy(ByteUtil.toBytes(this.thisCpuUserTime), 0, bytes, pos, 4);
        pos += 4;
        
        System.arraycopy(ByteUtil.toBytes(byName.length), 0, bytes, pos, 4);
        pos += 4;

        System.arraycopy(byName, 0, bytes, pos, byName.length);
        pos += byName.length;

        if(lParam1 !=null){
            System.arraycopy(ByteUtil.toBytes(lParam1.length), 0, bytes, pos, 4);
            pos += 4;
            
            System.arraycopy(lParam1, 0, bytes, pos, lParam1.length);
            pos += lParam1.length;
        }else{
            System.arraycopy(ByteUtil.toBytes(0), 0, bytes, pos, 4);
            pos += 4;            
        }
        if(lRetval!=null){
            System.arraycopy(ByteUtil.toBytes(lRetval.length), 0, bytes, pos, 4);
            pos += 4;
            
            System.arraycopy(lRetval, 0, bytes, pos, lRetval.length);
            pos += lRetval.length;
        }else{
            System.arraycopy(ByteUtil.toBytes(0), 0, bytes, pos, 4);
            pos += 4;            
        }
        
        if (byTreeDetail != null)
        {
            System.arraycopy(ByteUtil.toBytes(byTreeDetail.length), 0, bytes, pos, 4);
            pos += 4;            
            System.arraycopy(byTreeDetail, 0, bytes, pos, byTreeDetail.length);
            pos += byTreeDetail.length;
        }
        else
        {
            System.arraycopy(ByteUtil.toBytes(0), 0, bytes, pos, 4);
            pos += 4;            
        }
        
        // The record is added before the children are visited, and children get a null
        // TraceObjects, so only the top call can touch tts.
        listByte.add(bytes);
        	
        if(childTraceObjects.size()>0){
            TraceObject childTto = null;        
            for (int idx = 0; idx < childTraceObjects.size(); idx++)
            {
                childTto = (TraceObject) childTraceObjects.get(idx);
                childTto.traceToProtocol(null, listByte, isServiceTrace);
            }
        }
    }


    public void traceToServiceDump(PrintStream ps, Counter counter)
    {
        // Prints one entry per node in pre-order: a running number from counter, elapsed
        // milliseconds, depth indentation and the name, then optional parameter/return and
        // exception lines indented beneath. '#,###,###' groups digits, e.g. 1234567 prints as
        // 1,234,567.
        DecimalFormat df = new DecimalFormat("#,###,###");
        String sDepth = Util.getWhiteSpaceDepth(depth);
        String sTrace = null;
        
        counter.increment();
        ps.print(Util.getPad(df.format(counter.getCount()), 4));
        
        // Uses the live clock, so even a finished node shows time up to the dump rather than its
        // recorded eTime.
        long elapsedTime = System.currentTimeMillis() - sTime;
        ps.print(Util.getPad(df.format(elapsedTime), 9));
        ps.print(new StringBuffer(" ").append(sDepth).toString());
        ps.print(name);
        
        //Printing Param , Return Value
        if (strParam!= null && !strParam.equals("") && type!=2) //parameter trace 아닌 경우에 모두 출력
        {
            // Type 2 never prints its parameter; when both exist they share one line as
            // 'Param1[...]   Ret[...]'.
            sTrace = new StringBuffer("Param1[").append(strParam).append("]").toString();
        }
        if (strRetVal != null && !strRetVal.equals(""))
        {
            if(sTrace == null)
                sTrace = new StringBuffer("Ret[").append(strRetVal).append("]").toString();
            else
                 sTrace = new StringBuffer(sTrace).append("   Ret[").append(strRetVal).append("]").toString();
        }
        if(sTrace != null)
        {
            ps.print("\n");
            ps.print(sDepth);
            ps.print("                     ");
            ps.print(sTrace);
        }
        
        //Exception Return
        if (uncaughtException!= null)
        {
            // Printed whenever set, without checking Config.exceptionTrace, as the class name
            // followed by the full printed stack trace.
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            PrintStream ps2 = new PrintStream(sb);
            uncaughtException.printStackTrace(ps2);
            String exception = sb.toString();
            
            try{
                sb.close();                
            }catch(Exception ex){
                //Ignore this exception
            }
                
            ps.print("\n");
            ps.print(sDepth);
            ps.print("                     ");
            ps.print("Exception[");
            ps.println(uncaughtException.getClass().getName());
            
            ps.println(exception);
            
        }
            ps.println();
        if (childTraceObjects.size() > 0)
        {
            TraceObject temp = null;
            for (int i = 0; i < childTraceObjects.size(); i++)
            {
                temp = (TraceObject)childTraceObjects.get(i);
                temp.traceToServiceDump(ps, counter);
            }
        }    
    }

    // method call stack to String
    public StringBuffer traceToStringBuffer()
    {
        // Each line is '[depth][eTime] ', indentation, name and optional ' Param1=' and ' Ret='
        // parts, with children appended recursively; a node never timed shows -1, e.g. '[1][-1]
        // ...'.
        StringBuffer sb = new StringBuffer();
        
        sb.append("[").append(depth).append("]");
        sb.append("[").append(this.eTime).append("] ");
        sb.append(Util.getWhiteSpaceDepth(this.depth));
        sb.append(name);
        if(strParam!=null && !strParam.equals(""))
            sb.append(" Param1=").append(strParam);
        if(strRetVal!=null && !strRetVal.equals(""))
            sb.append(" Ret=").append(strRetVal);
        sb.append("\n");
        
        if (childTraceObjects.size() > 0)
        {
            TraceObject temp = null;
            for (int i = 0; i < childTraceObjects.size(); i++)
            {
                temp = (TraceObject)childTraceObjects.get(i);
                sb.append(temp.traceToStringBuffer());
            }
        }
        return sb;
    }
    
    
    
    public int getElapsedTime()
    {
        // Live milliseconds since construction, independent of eTime; a negative difference, as a
        // backward clock change can give, is reported as 0.
        int elapsedTime = (int)(System.currentTimeMillis() - sTime);
        
        if (elapsedTime > -1)
            return elapsedTime;
        else
            return 0;
    }
    
    private void calcThisTimes()
    {
        // Only direct children are subtracted, since each child's eTime already contains its own
        // descendants. Results are floored at 0 and CPU times capped at the exclusive elapsed
        // time; e.g. eTime 100 and eCpuTime 60 with children of 30/10 and 50/20 give
        // thisElapsedTime 20, and thisCpuTime 30 capped to 20.
        int childTimesCpuUser = 0;
        int childTimesCpu = 0;
        int childTimes = 0;
        TraceObject childTo = null;
                                
        if (childTraceObjects.size() > 0){            
            for (int i = 0; i < childTraceObjects.size(); i++)
            {
                childTo = (TraceObject) childTraceObjects.get(i);
                childTimesCpuUser += childTo.eCpuUserTime;
                childTimesCpu += childTo.eCpuTime;
                childTimes += childTo.eTime;
            }
        }
        this.thisElapsedTime = this.eTime - childTimes;
        this.thisCpuTime = this.eCpuTime - childTimesCpu;
        this.thisCpuUserTime = this.eCpuUserTime - childTimesCpuUser;
        
        if (this.thisElapsedTime < 0){
            this.thisElapsedTime = 0;
        }
        
        if (this.thisCpuTime < 0){
            this.thisCpuTime = 0;            
        }
        if (this.thisCpuTime > this.thisElapsedTime){
            this.thisCpuTime = this.thisElapsedTime;  
        }
        
        if (this.thisCpuUserTime < 0){
            this.thisCpuUserTime = 0;            
        }        
        if (this.thisCpuUserTime > this.thisElapsedTime)
            this.thisCpuUserTime = this.thisElapsedTime;              
    }
    
    public String getParameterString()
    {
        return strParam;
    }
    
    public String makeParamRetString(Object retObj){
        String retStr=null;
        
        // Null gives null, a String is returned as is, and any other non-collection becomes only
        // its class name through Util.getClassNameOnly, so object contents are never included.
        if(retObj == null)
            return null;
                
            try {
	            // A Collection becomes its class name, '[', its first element's class name, ',',
	            // its size and ']'. An empty collection, or an ArrayList or Vector whose first
	            // element is null, leaves the element part built from an empty string. Any
	            // exception is printed and leaves retStr as it stood.
	            if(retObj instanceof Collection){
	                Collection retCol = (Collection)retObj;
	                String selectTargetObject = "";
	                int colSize = retCol.size();
	                if(colSize>0){
	                    if(retObj instanceof ArrayList){
	                        Object checkObj = ((ArrayList)retObj).get(0);
	                        if(checkObj!=null){
	                            selectTargetObject = checkObj.getClass().getName();
	                        }
	                    }else if(retObj instanceof Vector){
	                        Object checkObj = ((Vector)retObj).get(0);
	                        if(checkObj!=null){
	                            selectTargetObject = checkObj.getClass().getName();
	                        }
	                    }else if(retObj instanceof Hashtable){
	                    	Object checkObj = ((Hashtable)retObj).elements().nextElement();
	                        if(checkObj!=null){
	                            selectTargetObject = checkObj.getClass().getName();
	                        }
	                    }else{
	                        selectTargetObject = retCol.toArray()[0].getClass().getName();
	                    }
	                }
	                retStr = new StringBuffer(Util.getClassNameOnly(retObj.getClass().getName())).append("[").append(Util.getClassNameOnly(selectTargetObject)).append(",").append(colSize).append("]").toString();
	            }else if(retObj instanceof String){
	                retStr = (String)retObj;
	            }else{
	                retStr = Util.getClassNameOnly(retObj.getClass().getName());
	            }
	            
	            //Connection 취득 이외의 값이 길다면, 절단한다.
	            if(type!=4 && 
	                type!=5)
	            {
	                // Except for types 4 and 5, text longer than
	                // Config.traceMethodTruncateValueLen is cut to that length and '...' appended;
	                // e.g. a limit of 10 turns 'abcdefghijklmno' into 'abcdefghij...'. Parameters
	                // pass through here too.
	                if (Config.traceMethodTruncateValueLen < retStr.length())
	                    retStr = new StringBuffer(retStr.substring(0,Config.traceMethodTruncateValueLen)).append("...").toString();
	            }
            }
            catch(Exception e_pms){
            	e_pms.printStackTrace();
            }
        return retStr;
    }
    
    private void applyReturnValue(TraceObjects tts,Object retObj)
    {
        // With Config.traceMethodReturnValue off, only types 4 to 7 keep a return value. Otherwise
        // a non-empty converted value may be added to the URI or used as the user id, as the
        // current mode's method config says.
        if(retObj==null){
            return;
        }

        //만일 Config 값이 전체 값 미 취득이면, 트레이스 값중에서 성능 정보를 취득하려는 값에 대해서만 리턴 값을 전달한다.
        if(!Config.traceMethodReturnValue 
        	&& (type < 4 || type > 7)){
            this.strRetVal=null;
            return;
        }
        
        strRetVal = makeParamRetString(retObj);
        if(Config._dynamicProfileModeEnable)
        {
        	if(dynamicMethodConfig != null){
		        if(strRetVal!=null && !strRetVal.equals(""))
		        {
		            if(dynamicMethodConfig.isUriCaptureReturn())
		            {
		                tts.addApc2ParameterToURI(strRetVal);    		                
		            }
		            if(dynamicMethodConfig.isUserIdCaptureReturn())
		            {
		                tts.setUserId(strRetVal);
		            }
		        }
            }        	
        }
        else
        {
	        if(apc2MethodConfig!=null && strRetVal!=null && !strRetVal.equals("")){
	            if(apc2MethodConfig.isAttachUri())
	            {
	                tts.addApc2ParameterToURI(strRetVal);    		                
	            }
	            if(apc2MethodConfig.isUserIdReCapture())
	            {
	                tts.setUserId(strRetVal);
	            }
	        }
        }
    }

    public String getRetValStr()
    {
        return strRetVal;
    }    
    
    public Object getParam(){
        return this.objParam;
    }
    
    public void setParamObj(Object objParam)
    {
        // Type 9 ignores parameters entirely. With Config.traceMethodParameterValue off, only
        // types 30, 31, 34, 35 and 4-7 keep the object; others clear strParam but leave any
        // earlier objParam.
        if (this.type == 9)
            return;

        if (!Config.traceMethodParameterValue
            && type != 30
            && type != 31
            && type != 34
            && type != 35
            && (type < 4 || type > 7))
        {
            
            this.strParam = null;
            return;
        }
        this.objParam = objParam;
    }

    public void setParamStr(TraceObjects tts)
    {
        // After conversion, a matching method config may add the value to the URI or set it as
        // user id, both without prefix. strParam is then prefixed with the capture position and
        // ':', e.g. position 2 and 'abc' give '2:abc'.
        if(this.objParam==null)
            return;
        
        strParam = makeParamRetString(this.objParam);
        if(strParam == null || strParam.equals(""))
            return;
        
    	//Apc2URI 기능에 활용
		try{
            if(Config._dynamicProfileModeEnable)
            { 
                if(dynamicMethodConfig != null){
                    if(dynamicMethodConfig.isUriCaptureParam()){
                        tts.addApc2ParameterToURI(strParam);
                    }
                    if(dynamicMethodConfig.isUserIdCaptureParam()){
                        tts.setUserId(strParam);
                    }
                    
                    strParam = new StringBuffer().append(dynamicMethodConfig.capturePosition).append(":").append(strParam).toString();
                }    
            }
            else
            {
                if(apc2MethodConfig != null){
                    if(apc2MethodConfig.isAttachUri()){
                        tts.addApc2ParameterToURI(strParam);
                    }
                    if(apc2MethodConfig.isUserIdPrompt()){
                        tts.setUserId(strParam);
                    }
                    
                    strParam = new StringBuffer().append(apc2MethodConfig.getCapturePosition()).append(":").append(strParam).toString();
                }
            }
		}catch(Exception ex){
			// Errors from the URI or user-id calls are logged; strParam keeps whatever value it
			// had reached, prefixed or not.
			Logger.error(new StringBuffer()
					.append("APC2 URI Attach Error:")					
					.append(Util.excpetionToStacktraceString(ex))
					.toString());
		}
    }

}

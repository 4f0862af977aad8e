/*
 * Collects the running JVM's garbage-collector and heap-dump settings and publishes them to
 * CommonMonitorThread.WasInfo. service() first scans the JVM input arguments into gcPolicyMap and
 * the GC-log and dump-path fields. It then reads environment variables, which can only switch dump
 * flags on or change the dump directory. Last, it derives the reported GC mode and the Y/N flags.
 * Config.isHotSpot and Config.isIBM choose which half of the fields is filled and read, and no
 * field is ever reset, so repeated service() calls only add to what earlier calls found.
 */
package com.dalrimex.j2ee.agent.jmx;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.jmx.entity.HotSpotJVMOption;
import com.dalrimex.j2ee.agent.jmx.entity.IBMJVMOption;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RunTimeJMX extends AbstractJMX {

	private final static RunTimeJMX runtimeJmx = new RunTimeJMX();

	/**
	 * IBM dump flags and paths, filled by setJVMOption and setIBMHeapDumpOption; "Unknown" marks a
	 * path that was never found.
	 */
	private boolean ibmHeapDump1 = false;
	private boolean ibmHeapDump2 = false;
	private boolean ibmHeapDumpOutofMemory = false;
	private String ibmHeapDumpDir = "Unknown";
	private String ibmGcDir = "Unknown";
	private String ibmGcFilePath = "Unknown";
	/**
	 * Becomes true once any JVM argument contains the GC-logging option of the running JVM kind,
	 * and is published as isGcLog.
	 */
	private boolean GcConfig = false;
	
	
	/**
	 * HotSpot counterparts: a JVM argument or an environment value of "1" can turn a flag on, and
	 * getGcMode can turn hotSpotHeapDumpOnOutOfMemory off again.
	 */
	private boolean hotSpotHeapDump = false;
	private boolean hotSpotHeapDumpOnly = false; 
	private boolean hotSpotHeapDumpOnOutOfMemory = false;
	private boolean hotSpotHeapDumpOnCtrBreak = false;
	private String hotSpotHeapDumpDir = "Unknown";
	private String hotSpotGcDir = "Unknown";
	private String hotSpotGcFilePath = "Unknown";
	
	/**
	 * Maps each option that was seen to the policy name reported for it, so a flag repeated on the
	 * command line is counted once; for IBM, key and value are both the policy text taken from the
	 * argument.
	 */
	private Map<String, String> gcPolicyMap = new HashMap<String, String>();
	
	
	private RunTimeJMX(){
		
	}
	/**
	 * Returns the instance built at class initialization, so all callers share the same fields and
	 * gcPolicyMap.
	 */
	public static RunTimeJMX getIntance(){
		if(runtimeJmx == null)
			return new RunTimeJMX();
		return runtimeJmx;
	}
	
	@Override
	public void service() {
		// setJVMOption must run before the heap-dump options, because setHotSpotHeapDumpOption
		// falls back to user.dir only when no HeapDumpPath argument has already set
		// hotSpotHeapDumpDir.
		setJVMOption();
		setEnvVariable();
		
		if(Config.isIBM){
			setIBMHeapDumpOption();
		}else{
			setHotSpotHeapDumpOption();
		}
		
		// This is logged before getGcMode runs, so the dump can still show
		// hotSpotHeapDumpOnOutOfMemory as true when a CMS option clears it just after.
		Logger.info( this.toString() );
		
		// WasInfo 에 GC / heap dump 정보를 넣는다
		CommonMonitorThread.WasInfo.gcModes = getGcMode();
		
		// File.getParent returns null for a bare file name such as "gc.log", so the GC fields are
		// published only when the log path had a directory part.
		if(getGcDir()!=null){
			CommonMonitorThread.WasInfo.isGcLog = GcConfig?"Y":"N";
			CommonMonitorThread.WasInfo.gcLogDir = getGcDir();
		}
		CommonMonitorThread.WasInfo.isSingalHeapDump = isSingalHeapDump()?"Y":"N";
		CommonMonitorThread.WasInfo.isHeapDumpOnOutOfMemoy = isHeapDumpOutOfMemory()?"Y":"N";
		
		if(getHeapDumpDir()!=null){
			CommonMonitorThread.WasInfo.heapDumpDir = getHeapDumpDir();
		}
	}
	/**
	 * HotSpot is checked first; when neither Config flag is set, the answer is false.
	 */
	private boolean isHeapDumpOutOfMemory(){
		if(Config.isHotSpot){
			if(hotSpotHeapDumpOnOutOfMemory){
				return true;
			}else{
				return false;
			}
		}
		if(Config.isIBM){
			if(ibmHeapDumpOutofMemory){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	/**
	 * True for HotSpot when any of its three signal-style dump flags is on, true for IBM when
	 * either dump flag is on, and false otherwise.
	 */
	private boolean isSingalHeapDump(){
		if(Config.isHotSpot){
			if(hotSpotHeapDump|| hotSpotHeapDumpOnly || hotSpotHeapDumpOnCtrBreak){
				return true;
			}else{
				return false;
			}
		}
		if(Config.isIBM){
			if(ibmHeapDump1 || ibmHeapDump2){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	// 설정된 GC 정책 이름을 반환한다. 설정이 없으면 JVM 종류별 기본값을 사용한다.
	private String getGcMode(){
		String result = "NONE";
		
		// Once options were found, the result starts empty instead of "NONE". HotSpot joins the
		// values in HashMap key order with "|" before every value but the first; UseParNewGC plus
		// UseConcMarkSweepGC give "ParNewGC|ConcMarkSweepGC" or the reverse. IBM keeps only the
		// value of the last key iterated.
		if(gcPolicyMap.size() >0){
			result = "";
			Set<String> keys = gcPolicyMap.keySet();
			int index=0;
			int total = keys.size();
	
			for(String key : keys){
				// Clearing the flag here changes state that isHeapDumpOutOfMemory reads, so
				// calling this method has a side effect.
				if(key.equals("UseConcMarkSweepGC")){
					hotSpotHeapDumpOnOutOfMemory = false; //CMS GC가 있을경우 outofmemory case 없음 
				}
				if(Config.isIBM){
					result = gcPolicyMap.get(key); 	
				}
				if(Config.isHotSpot){
					if(index > 0 && index <= total-1 ){
						result += "|";	
					}
					result += gcPolicyMap.get(key);
				}
				
				index++;
			}
			return result;
			
		}
		// With no option seen, IBM reports "gencon" when Config.isJDK78 is set and "optthruput"
		// otherwise, while HotSpot needs Config.isJDK5678 to pick by core count; in every other
		// case the result stays "NONE".
		if(gcPolicyMap.size() == 0){
			if(Config.isIBM){
				if(Config.isJDK78)
					result = "gencon";
				else
					result = "optthruput";
	
			}
			if(Config.isHotSpot && Config.isJDK5678){
				// cpu 코어가 2개 이상일때는 parallelGC
				// cpu 코어가 1개이하 일때는 serialGc
				int cpuCnt = OperationSystemJMX.getIntance().getCpuCnt(); 
				if(cpuCnt>=2)
					result = "ParallelGC";
				else // uniProcessor
					result = "SerialGC";
				
			}
		}
		return result;
	}
	private void setHotSpotHeapDumpOption(){
		// 환경 변수 값이 "1" 이면 해당 heap dump 옵션을 적용한다
		try{
			String isBinaryHeapDump = System.getenv( HotSpotJVMOption.EnvJavaBinaryHeapDump.toString() );
			String isHeapDump = System.getenv(  HotSpotJVMOption.EnvJavaHeapDump.toString());
			String isHeapDumpOnly = System.getenv(  HotSpotJVMOption.EnvJavaHeapDumpOnly.toString());
			
			
			// Only the exact string "1" counts, and these lines never clear a flag, so any other
			// value leaves what the JVM arguments set.
			if( isBinaryHeapDump!=null && isBinaryHeapDump.equals("1")) hotSpotHeapDumpOnCtrBreak =true;
			if( isHeapDump !=null && isHeapDump .equals("1")) hotSpotHeapDump = true;
			if( isHeapDumpOnly!=null && isHeapDumpOnly.equals("1")) hotSpotHeapDumpOnly = true;
			// A directory taken from a HeapDumpPath argument wins; user.dir is used only while the
			// field still holds "Unknown".
			if(hotSpotHeapDumpOnCtrBreak ){
					if(hotSpotHeapDumpDir.equals("Unknown")){
						hotSpotHeapDumpDir = Util.getSystemProperties("user.dir", "Unknown");
					}
				}
		}catch(Exception e){
			Logger.error("setHotSpotHeapDumpOption:" + e.getMessage());
		}
	}

	
	private void setIBMHeapDumpOption(){
		// 환경 변수로 heap dump 옵션을 읽는다. dump 디렉토리가 없으면 user.dir 을 사용한다
		try{
			String isheapDump1 = System.getenv( IBMJVMOption.EnvHeapDump1.toString() );
			String isheapDump2 = System.getenv(  IBMJVMOption.EnvHeapDump2.toString());
			String isheapDumpOutofMemory = System.getenv(  IBMJVMOption.EnvHeapDumpOutOfMemory.toString());
			String heapDumpDir = System.getenv(  IBMJVMOption.EnvHeapDumpDir.toString());
			
			// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
			// value, such as "1", sets the flag to false.
			if(isheapDump1 !=null)ibmHeapDump1 = Boolean.parseBoolean(isheapDump1.toLowerCase());
			if(isheapDump2 !=null)ibmHeapDump2 = Boolean.parseBoolean(isheapDump2.toLowerCase());
			if(isheapDumpOutofMemory !=null)ibmHeapDumpOutofMemory = Boolean.parseBoolean(isheapDumpOutofMemory);
			// Unlike the HotSpot path, a directory from the environment always replaces the field,
			// and without one the field is always reset to user.dir.
			if(heapDumpDir !=null) ibmHeapDumpDir = heapDumpDir;
			else{
				ibmHeapDumpDir = Util.getSystemProperties("user.dir", "Unknown");
			}
		}catch(Exception e){
			Logger.error("setIBMHeapDumpOption:" + e.getMessage());
		}
	}
	
	private void setEnvVariable(){
		// Only the variable names are logged, one per line in brackets; their values are not
		// written.
		Map<String, String> envMap = getSystemEnv();
		Set<String> keys = envMap.keySet();			
		Iterator<String> iter =keys.iterator();
		StringBuffer sbEnv = new StringBuffer();
		while(iter.hasNext()){
			String key = iter.next();
			sbEnv.append("[" + key +"]").append("\n");
		}
		Logger.info( ">>> OS Environment Parameter ");
		Logger.info( sbEnv.toString());
		
	}
	
	private void setJVMOption(){
		// Each argument is matched by substring containment, so an option name embedded in a
		// longer argument also matches.
		List<String> inputArgument = getInputArguments();
		Iterator<String> iter =inputArgument.iterator();
		
		StringBuffer sbinput = new StringBuffer();
		
		while(iter.hasNext()){
			String value = iter.next();
			sbinput.append(value).append("\n");
			
			if(Config.isHotSpot){
				
				// One argument can match several options, and each match adds its own map entry.
				boolean btemp = getStringToBoolean( value, HotSpotJVMOption.UseSerialGC.toString());
				if(btemp) gcPolicyMap.put("UseSerialGC", "SerialGC");
				
				btemp = getStringToBoolean( value, HotSpotJVMOption.UseParallelGC.toString());
				if(btemp) gcPolicyMap.put("UseParallelGC", "ParallelGC");
				
				btemp = getStringToBoolean( value, HotSpotJVMOption.UseParNewGC.toString());
				if(btemp) gcPolicyMap.put("UseParNewGC", "ParNewGC");
				
				btemp = getStringToBoolean( value, HotSpotJVMOption.UseParallelOldGC.toString());
				if(btemp) gcPolicyMap.put("UseParallelOldGC", "ParallelCompactingGC");				
				btemp = getStringToBoolean( value, HotSpotJVMOption.UseConcMarkSweepGC.toString());
				if(btemp) gcPolicyMap.put("UseConcMarkSweepGC", "ConcMarkSweepGC");
				
				btemp = getStringToBoolean( value, HotSpotJVMOption.IncGC.toString());
				if(btemp) gcPolicyMap.put("IncGc", "IncrementGC");				
				
				btemp = getStringToBoolean( value, HotSpotJVMOption.UseG1.toString());
				if(btemp) gcPolicyMap.put("UseG1GC", "G1GC");
				//jvm arg heapDumpPath 
				String temp = getStringTovalue(value, HotSpotJVMOption.HeapDumpPath.toString());
				if(temp !=null ) hotSpotHeapDumpDir = temp;
				
				// Either GC-log path option sets both the directory (the path's parent) and the
				// full path, and a later argument overwrites an earlier one.
				temp = getStringTovalue(value, HotSpotJVMOption.SunGcFilePath.toString());
				if(temp !=null ){
					hotSpotGcDir =   (new File(temp)).getParent();				
					hotSpotGcFilePath =  temp;
				}
				
				temp = getStringTovalue(value, HotSpotJVMOption.HpGcFilePath.toString());
				if(temp !=null ){
					hotSpotGcDir =  (new File(temp)).getParent();				
					hotSpotGcFilePath =  temp;
				}
				// These flags only turn on: once an argument matches, later arguments cannot clear
				// them.
				if(!GcConfig) 
					GcConfig = getStringToBoolean(value, HotSpotJVMOption.GCConfig.toString());
				if(!hotSpotHeapDump) 
					hotSpotHeapDump = getStringToBoolean(value, HotSpotJVMOption.HeapDump.toString());
				if(!hotSpotHeapDumpOnly) 
					hotSpotHeapDumpOnly = getStringToBoolean(value, HotSpotJVMOption.HeapDumpOnly.toString());
				if(!hotSpotHeapDumpOnOutOfMemory) 
					hotSpotHeapDumpOnOutOfMemory = getStringToBoolean(value, HotSpotJVMOption.HeapDumpOnOutOfmemoryError.toString());
				if(!hotSpotHeapDumpOnCtrBreak) 
					hotSpotHeapDumpOnCtrBreak = getStringToBoolean(value, HotSpotJVMOption.HeapDumpOnCtrBreak.toString());
			}
			
			if(Config.isIBM){
				// The policy text after the separator is both key and value, so two different
				// policies give two entries, of which getGcMode reports only one.
				String temp = getStringTovalue(value, IBMJVMOption.GcPolicy.toString());
				if(temp !=null ) gcPolicyMap.put(temp, temp);
				temp = getStringTovalue(value, IBMJVMOption.GcFilePath.toString());
				if( temp!=null ){
					ibmGcDir =  (new File(temp)).getParent();				
					ibmGcFilePath =  temp;
				}
				
				if(!GcConfig) GcConfig = getStringToBoolean(value, IBMJVMOption.GCConfig.toString());
				
			}
		}
		Logger.info( ">>> JVM Input Parameters");
		Logger.info( sbinput.toString());
	}
	/**
	 * A plain substring test: type need not start the argument or end at a delimiter.
	 */
	private boolean getStringToBoolean(String value, String type){
		if(value.indexOf(type) >-1){
			//found type 
			return true;
		}
		return false;
	}
	
	private  String getStringTovalue(String value, String type){
		String result = null;
		// The value is taken after the first ':' or '=' in the whole argument, not after type. '='
		// takes precedence, and every '=' is removed from the rest. Example:
		// "-Xopt:/a/b.log" gives "/a/b.log", and "-XX:Opt=/d" gives "/d". Returns null when type
		// is absent or neither separator occurs.
		int pos = value.indexOf(type);
		if ( pos >-1){
			int length = value.length();
			
			int posComma = value.indexOf(":");
			if( posComma >-1 ) {
				result = value.substring(posComma + 1, length);
			}
			
			int posEqaul = value.indexOf("=");
			if( posEqaul>-1 ){
				result = value.substring(posEqaul, length);
				result = Util.replace(result, "=", "");
			}
			
		}
		return result;
	}
	
	 /**
    * 자바 커맨드 뒤에 붙는 실행시 사용된 인수들을 포함하고 있는 JVM 의 입력 인수의 문자열을
    * 돌려준다. 이 메소드는 main메소드에 전달된 인수들은 읽어 들이지 않음
    * 
    * @return 모니터되어진 JVM 의 입력 인 수의 문자열
    */
   public List<String> getInputArguments() {
       return ManagementFactory.getRuntimeMXBean().getInputArguments();
   }
   
   /**
    * 상속된 환경을 변경하지 않고, 자신이 환경을 시스템의 현재 가상 머신의 복귀, 정수 값을 소유하는 스트링 맵을 반환 환경의 맵은, 시스템에 의해 의존한다.
    * 지정한 환경 변수는 액세스 할 수 있도록 하기 때문에, 반환된 Map 의 변경은, 다른 맵이나 장래 같은 프로세스 제작의 내용에는 일절 영향을 주지 않는다.
    */
   public Map<String, String> getSystemEnv(){
	   return System.getenv();
   }
   @Override
   public byte[] toProtocol() {
      //RUN-TIME JMX는 Protocol을 제공하지 않는다.
      return null;
   }
	@Override
	public String toDelimeter() {
		// RunTimeJMX itself never writes to strBuffer, so this returns whatever the base class
		// holds there.
		return strBuffer.toString();
	}
	
	@Override
	public String toString(){
		// Prints every field on its own line, then one line per gcPolicyMap entry in map order;
		// service() logs the result.
		StringWriter writer = new StringWriter();
		PrintWriter buffer = new PrintWriter(writer);
		buffer.print( "ibmHeapDump1 :" );
		buffer.println( ibmHeapDump1 );	
		
		buffer.print( "ibmHeapDump2 :" );
		buffer.println( ibmHeapDump2 );
		
		buffer.print( "ibmHeapDumpOutofMemory :" );
		buffer.println( ibmHeapDumpOutofMemory );
		
		buffer.print( "ibmHeapDumpDir :" );
		buffer.println( ibmHeapDumpDir );
		
		buffer.print( "ibmGcDir :" );
		buffer.println( ibmGcDir );
		
		buffer.print( "ibmGcFilePath :" );
		buffer.println( ibmGcFilePath );
		
		buffer.print( "hotSpotHeapDump :" );
		buffer.println( hotSpotHeapDump );
		
		buffer.print( "hotSpotHeapDumpOnly :" );
		buffer.println( hotSpotHeapDumpOnly );
		
		buffer.print( "hotSpotHeapDumpOnOutOfMemory :" );
		buffer.println( hotSpotHeapDumpOnOutOfMemory );
		
		buffer.print( "hotSpotHeapDumpOnCtrBreak :" );
		buffer.println( hotSpotHeapDumpOnCtrBreak );
		
		buffer.print( "hotSpotHeapDumpDir :" );
		buffer.println( hotSpotHeapDumpDir );
		
		buffer.print( "hotSpotGcDir :" );
		buffer.println( hotSpotGcDir );
		
		buffer.print( "hotSpotGcFilePath :" );
		buffer.println( hotSpotGcFilePath );
		
		Set<String> keys = gcPolicyMap.keySet();
		for(String key : keys){
			buffer.print( "gcPolicyMap[" );
			buffer.print( key );
			buffer.print("] : ");
			buffer.println( gcPolicyMap.get(key) );
		}
		
		return writer.toString();
	}
	/**
	 * Any JVM that is not HotSpot, not only IBM, gets the IBM value.
	 */
	public String getHeapDumpDir(){
		if(Config.isHotSpot){
			return hotSpotHeapDumpDir;
		}
		return ibmHeapDumpDir;
	}
	
	/**
	 * Same choice as getHeapDumpDir; the value can be null when the GC-log path had no parent
	 * directory.
	 */
	public String getGcDir(){
		if(Config.isHotSpot){
			return hotSpotGcDir;
		}
		return ibmGcDir;
	}
	
	/**
	 * Returns the first input argument that starts with inPattern, or "" when none does. For
	 * example, "-Xmx" over ["-Xms512m","-Xmx1g"] gives "-Xmx1g", and the flag stops any later
	 * match from replacing it.
	 */
	public String searchArgument(String inPattern){
		List<String> inputArg = getInputArguments();
		boolean scucess = false;
		String result ="";
		for(String value : inputArg){
			if( !scucess ){
				scucess = value.startsWith(inPattern);
				if(scucess ) result =value;
			}
			
		}
		return result;
	}
}

/*
 * Collects the JVM's class-loading counts from the platform ClassLoadingMXBean through one shared
 * instance. service() must run first: it clears the inherited buffer and writes the total loaded,
 * currently loaded and unloaded counts as comma-separated text, or three zeros when
 * Config.wasjmxClassLoaderTrace is off. toDelimeter(), toProtocol() and toString() then read that
 * buffer or the cached fields. write() sends the flag and adds the counts only when tracing is
 * enabled.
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

public class ClassLoaderJMX extends AbstractJMX{
    
    /**
     * Eagerly created singleton returned by getIntance(); every caller shares its buffer and
     * counters.
     */
    private static final ClassLoaderJMX clsJmx = new ClassLoaderJMX(); 
    
    private long loadTotal = 0l;
    private long unLoadCnt = 0l;
    private long LoadCnt = 0l;

    private ClassLoaderJMX(){}
    
    public static ClassLoaderJMX getIntance(){
        if(clsJmx == null)
            return new ClassLoaderJMX();
        return clsJmx;
    }

    public void service() {
        clearBuffer();
        // Resetting the fields keeps toString() from showing stale counts after tracing is turned
        // off; the text becomes "0,0,0".
        if(!Config.wasjmxClassLoaderTrace){
            loadTotal = 0;
            LoadCnt = 0;
            unLoadCnt = 0;
            strBuffer.append(loadTotal).append(",");
            strBuffer.append(LoadCnt).append(",");
            strBuffer.append(unLoadCnt);
            return;
        }
        loadTotal = getClassTotalLoad();
        LoadCnt = getClassLoadCnt();
        unLoadCnt = getClassUnLoadCnt();
        strBuffer.append(loadTotal).append(",");        
        strBuffer.append(LoadCnt).append(",");
        strBuffer.append(unLoadCnt);
    }
    
    public long getClassTotalLoad(){
        return ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount();
    }
   
    public long getClassUnLoadCnt(){
        return ManagementFactory.getClassLoadingMXBean().getUnloadedClassCount();
    }
    
    public long getClassLoadCnt(){
    	return ManagementFactory.getClassLoadingMXBean().getLoadedClassCount();
    }

  	/**
  	 * Frames the buffered text as an int length followed by its bytes; on an exception the trace
  	 * is printed and whatever was already written is returned.
  	 */
  	public byte[] toProtocol() {
  	    ByteArrayOutputStream baos = new ByteArrayOutputStream();

  	    int len = 0;
  	    
  	    try {
    		len = toDelimeter().length();    		
    		ConvUtil.writeIntToBytes(baos, len);
    		ConvUtil.writeWithNull(baos, toDelimeter().getBytes(), len);

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        
    	return baos.toByteArray();
  	}

  	@Override
  	public String toDelimeter() {
  		return strBuffer.toString();
  	}

  	@Override
  	public String toString() {
  		StringWriter writer = new StringWriter();
  		PrintWriter buffer = new PrintWriter(writer);
  		buffer.print("loadTotal :");
  		buffer.println(loadTotal);
  		buffer.print("LoadCnt :");
  		buffer.println(LoadCnt);
  		buffer.print("unLoadCnt :");
  		buffer.println(unLoadCnt);
  		return writer.toString();
  	}
  	
	public void write(CommonByteArrayOutput cbo) throws IOException{
		cbo.writeBoolean(Config.wasjmxClassLoaderTrace);
		if(Config.wasjmxClassLoaderTrace){			
			cbo.writeDecimal(loadTotal)
					 .writeDecimal(LoadCnt)
					 .writeDecimal(unLoadCnt);
		} 		
	}
}

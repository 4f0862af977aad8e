/*
 * Refreshes the system, class-loading, thread and memory statistics singletons and concatenates
 * their byte forms into one array. That fixed order sets the layout of the result. When debug
 * output is on, it also logs each singleton's text form and the total byte count.
 */
package com.dalrimex.j2ee.agent.hook;

import com.dalrimex.j2ee.agent.jvm.ClassLoadingStats;
import com.dalrimex.j2ee.agent.jvm.MemoryMonitor;
import com.dalrimex.j2ee.agent.jvm.SystemStats;
import com.dalrimex.j2ee.agent.jvm.ThreadStats;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * JMX 데이터를 수집하여 agent로 보내기위한 메세지를 생성한다.
 * 
 */
public class JmxPacketBuilder {

	/*
	 * @return byte array
	 */		
	public static byte[] buildPacket() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Each update runs just before its own toBytes. If any step throws, the error is logged
		// and the bytes written so far, possibly none, are still returned.
		try {	
			SystemStats.getInstance().update();
			baos.write(SystemStats.getInstance().toBytes());

			ClassLoadingStats.getInstance().update();
			baos.write(ClassLoadingStats.getInstance().toBytes());
			
			ThreadStats.getInstance().update();
			baos.write(ThreadStats.getInstance().toBytes());
			
			MemoryMonitor.getInstance().update();
			baos.write(MemoryMonitor.getInstance().toBytes());		
		} catch (Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
		if(Console.isDebug()){
			Logger.debug("-> OperationSystem");
			Logger.debug(SystemStats.getInstance().toString());
	
			Logger.debug("-> Memory Info");
			Logger.debug(MemoryMonitor.getInstance().toString());
	
			Logger.debug("-> ClassLoader Info");
			Logger.debug(ClassLoadingStats.getInstance().toString());
	
			Logger.debug("-> Thread Info");
			Logger.debug(ThreadStats.getInstance().toString());			
			
			Logger.debug("-> JMX Packet Total Size "+baos.size());
		}
		return baos.toByteArray();
	}
}

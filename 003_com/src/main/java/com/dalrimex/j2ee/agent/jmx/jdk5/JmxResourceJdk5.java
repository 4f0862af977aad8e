/*
 * Gathers operating system, class loader, thread and memory readings from four singleton
 * collectors and encodes them in that fixed order. Each collector is refreshed with service()
 * before its data is encoded. The encoding goes either into a caller's CommonByteArrayOutput or
 * into a new byte array that is also logged at debug level.
 */
package com.dalrimex.j2ee.agent.jmx.jdk5;

import com.dalrimex.j2ee.agent.jmx.ClassLoaderJMX;
import com.dalrimex.j2ee.agent.jmx.MemoryJMX;
import com.dalrimex.j2ee.agent.jmx.OperationSystemJMX;
import com.dalrimex.j2ee.agent.jmx.ThreadJMX;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class JmxResourceJdk5 {
	public static void toProtocol(CommonByteArrayOutput cbo) throws IOException {
		OperationSystemJMX.getIntance().service();
		ClassLoaderJMX.getIntance().service();
		ThreadJMX.getIntance().service();
		MemoryJMX.getIntance().service();
		
		// Encoding starts only after all four collectors have been refreshed, and the order of
		// these calls sets the order of sections in the output.
		OperationSystemJMX.getIntance().write(cbo);
		ClassLoaderJMX.getIntance().write(cbo);
		ThreadJMX.getIntance().write(cbo);
		MemoryJMX.getIntance().write(cbo);
	}
	
	/**
	 * Refreshes and encodes one collector at a time. Any exception is logged rather than thrown,
	 * and the bytes gathered before it are still returned, so a failing collector yields a shorter
	 * array.
	 */
	public static byte [] toProtocol() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try { 
			OperationSystemJMX.getIntance().service();
			baos.write(OperationSystemJMX.getIntance().toProtocol());
			ClassLoaderJMX.getIntance().service();
			baos.write(ClassLoaderJMX.getIntance().toProtocol());
			ThreadJMX.getIntance().service();
			baos.write(ThreadJMX.getIntance().toProtocol());
			MemoryJMX.getIntance().service();
			baos.write(MemoryJMX.getIntance().toProtocol());
					
		} catch(Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
		
		// The debug dump lists memory before class loader, which differs from the order of the
		// encoded bytes.
		Logger.debug("-> OperationSystem");
		Logger.debug(OperationSystemJMX.getIntance().toString());
		Logger.debug("-> Memory Info");
		Logger.debug(MemoryJMX.getIntance().toString());
		Logger.debug("-> ClassLoader Info");
		Logger.debug(ClassLoaderJMX.getIntance().toString());
		Logger.debug("-> Thread Info");
		Logger.debug(ThreadJMX.getIntance().toString());
		Logger.debug("-> JMX Packet Total Size " + baos.size());
		
		return baos.toByteArray();
	}
}

/*
 * Samples the JVM's class-loading counters from the platform ClassLoadingMXBean and keeps them in
 * three fields. Each update clears the inherited buffer and rewrites it as
 * "total,loaded,unloaded". toBytes and getContent read that text, while writeTo writes the fields
 * in binary form. When Config.wasjmxClassLoaderTrace is off, update stores zeros instead of
 * readings, so update must run before the output methods for them to show current values.
 */
package com.dalrimex.j2ee.agent.memory;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;

public class ClassLoadingMonitor extends MonitorBase {

	/**
	 * Created eagerly when the class initializes, so getInstance hands out this one shared object.
	 */
	private static final ClassLoadingMonitor instance = new ClassLoadingMonitor();

	private long loadedTotal = 0;

	private long unloadedCount = 0;

	private long loadedCount = 0;

	private ClassLoadingMonitor() {

	}

	public static ClassLoadingMonitor getInstance() {
		if (instance == null) {
			return new ClassLoadingMonitor();
		} else {
			return instance;
		}
	}

	@Override
	public void update() {
		// Clearing first stops each update from appending onto the previous line; with tracing on,
		// 9000 total, 8800 loaded and 200 unloaded give "9000,8800,200".
		super.reset();
		if (!Config.wasjmxClassLoaderTrace) {
			this.loadedTotal = 0;
			this.loadedCount = 0;
			this.unloadedCount = 0;

			buffer.append(this.loadedTotal).append(",");

			buffer.append(this.loadedCount).append(",");

			buffer.append(this.unloadedCount);

			return;
		}
		this.loadedTotal = getTotalLoadedClassCount2();
		this.loadedCount = getLoadedClassCount2();
		this.unloadedCount = getUnloadedClassCount2();

		buffer.append(this.loadedTotal).append(",");

		buffer.append(this.loadedCount).append(",");

		buffer.append(this.unloadedCount);

	}

	public long getTotalLoadedClassCount2() {
		return java.lang.management.ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount();
	}

	public long getUnloadedClassCount2() {
		return java.lang.management.ManagementFactory.getClassLoadingMXBean().getUnloadedClassCount();
	}

	public long getLoadedClassCount2() {
		return java.lang.management.ManagementFactory.getClassLoadingMXBean().getLoadedClassCount();
	}

	@Override
	public byte[] toBytes() {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The length prefix counts characters, which equals the byte count because the content
			// is ASCII digits and commas. On any exception the trace is printed and whatever bytes
			// were already written are returned.
			int size = getContent().length();
			// length
			ConvUtil.writeIntToBytes(baos, size);
			// content
			ConvUtil.writeWithNull(baos, this.getContent().getBytes(), size);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return baos.toByteArray();

	}

	@Override
	public String getContent() {
		return buffer.toString();
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.print("loadTotal :");
		pw.println(this.loadedTotal);
		pw.print("LoadCnt :");
		pw.println(this.loadedCount);
		pw.print("unLoadCnt :");
		pw.println(this.unloadedCount);
		return sw.toString();
	}

	public void writeTo(CommonByteArrayOutput pw) throws IOException {
		// The flag goes first so a reader knows whether three numbers follow; when it is false
		// nothing else is written.
		pw.writeBoolean(Config.wasjmxClassLoaderTrace);
		if(Config.wasjmxClassLoaderTrace) {
			pw.writeDecimal(this.loadedTotal).writeDecimal(this.loadedCount).writeDecimal(this.unloadedCount);	
		}		
	}

}

/*
 * Samples the JVM's class-loading counters from the platform ClassLoadingMXBean into a
 * comma-separated text of total loaded, currently loaded and unloaded counts. update must run
 * first: it clears the inherited buffer and refills it, and getText, toBytes and toString then
 * read that buffer or the fields it set. When the class-loader trace flag in Config is off, all
 * three counts are zeroed, so the text becomes "0,0,0".
 */
package com.dalrimex.j2ee.agent.jvm;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;

public class ClassLoadingStats extends AbstractStats
{

	private final static ClassLoadingStats INSTANCE = new ClassLoadingStats();
	private long loadTotal = 0;
	private long unloadedCount = 0;
	private long loadedCount = 0;

	private ClassLoadingStats(){
		super();
	}

	public static ClassLoadingStats getInstance(){
		if(INSTANCE == null){
			return new ClassLoadingStats();
		}
		return INSTANCE;
	}

	@Override
	public void update(){
		// Clearing first keeps a repeated update from appending after the previous sample.
		this.resetBuffer();
		if(!Config.wasjmxClassLoaderTrace){
			loadTotal = 0;
			loadedCount = 0;
			unloadedCount = 0;

			buffer.append(loadTotal).append(",");
			buffer.append(loadedCount).append(",");
			buffer.append(unloadedCount);
			return;
		}
		// The order of these reads fixes the field order of the text, e.g. "1200,1150,50" for 1200
		// loaded in total, 1150 still loaded and 50 unloaded.
		loadTotal = this.getTotalLoadedClassCount4();
		loadedCount = this.getLoadedClassCount2();
		unloadedCount = this.getUnloadedClassCount4();

		buffer.append(loadTotal).append(",");
		buffer.append(loadedCount).append(",");
		buffer.append(unloadedCount);
	}

	/**
	 * get Total loaded class count
	 * 
	 * @return totalLoadedClassCount long
	 */
	public long getTotalLoadedClassCount4(){
		return ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount();
	}

	/**
	 * get unloaded class count
	 * 
	 * @return unloadedClassCount
	 */
	public long getUnloadedClassCount4(){
		return ManagementFactory.getClassLoadingMXBean().getUnloadedClassCount();
	}

	/**
	 * get loaded class count
	 * 
	 * @return loadedClassCnt long
	 */
	public long getLoadedClassCount2(){
		return ManagementFactory.getClassLoadingMXBean().getLoadedClassCount();
	}

	@Override
	public byte[] toBytes(){
		int len = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The prefix counts chars, while writePadded gets default-charset bytes; the two agree
			// for the digits and commas that update writes.
			len = this.getText().length();
			ByteUtil.writeInt(out, len);
			ByteUtil.writePadded(out, this.getText().getBytes(), len);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * returns the serialized text buffer
	 * 
	 * @return str String
	 */
	@Override
	public String getText(){
		return this.buffer.toString();
	}

	@Override
	public String toString(){
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);

		writer.print("loadTotal :");
		writer.println(this.loadTotal);
		writer.print("LoadCnt :");
		writer.println(this.loadedCount);
		writer.print("unLoadCnt :");
		writer.println(this.unloadedCount);

		return out.toString();
	}
}

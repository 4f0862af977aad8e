package com.dalrimex.diagnostics;

public class CpuLoadMonitor extends Thread {
	private final long sleepMillis;
	private final long threadId;
	private int iterations;
	private float cpuLoad;
	private static long totalTime;
	private static double sampleRate;
	private class CpuLoadSample {
		public long sampleCount;
		public long sleepCount;
		public long startTime;
		public long endTime;
		public long elapsedTime;
	}
	/**
	 * Construct the load monitor.
	 * 
	 * @param sleepMillis pause between CPU bursts
	 */
	public CpuLoadMonitor(long sleepMillis) {
		super("Test Cpu Load monitor");
		this.sleepMillis = sleepMillis;
		// Read once here, so it is the id this thread object was given at construction.
		this.threadId = this.getId();
	}
	
	/**
	 * Burn CPU, then sleep, until the thread is interrupted.
	 */
	public void run() {
		// Interruption is checked before each burst and during the sleep, so the thread stops
		// after at most one more burst.
		while (true) {
			if (isInterrupted()) {
				break;
			}
			burnCpu();
			try {
				sleep(sleepMillis);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Burn some CPU cycles.
	 */
	private void burnCpu() {
		for (int i = 0; i < 10000000; i++) {
			// The argument is outside [-1, 1], so each call returns NaN.
			Math.acos(1E07);
		}
	}
}

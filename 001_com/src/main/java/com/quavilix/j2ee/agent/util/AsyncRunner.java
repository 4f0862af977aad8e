package com.quavilix.j2ee.agent.util;

import com.quavilix.j2ee.agent.JavaAgent;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.util.queue.DataQueue;

import java.lang.instrument.ClassDefinition;

/**
 * One daemon worker that runs queued jobs off the caller's thread: Runnables (the dynamic profile
 * retransform) and classes whose transformation was put off at first load, which are redefined
 * here so the transformer sees them again as a redefinition.
 */
public class AsyncRunner extends Thread {

	private static AsyncRunner instance = null;

	private DataQueue queue = new DataQueue("[QUEUE: AsyncRunner]");

	public static synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.start();
		}
		return instance;
	}

	private AsyncRunner() {
		super(Util.makeThreadName("Async Runner"));
		setDaemon(true);
	}

	public void add(Runnable job) {
		queue.put(job);
	}

	public void add(final ClassLoader loader, final String className, final byte[] classfileBuffer) {
		queue.put(new Runnable() {
			public void run() {
				try {
					Class clazz = Class.forName(className.replace('/', '.'), false, loader);
					JavaAgent.getInstrumentation().redefineClasses(new ClassDefinition(clazz, classfileBuffer));
				} catch (Throwable t) {
					Logger.warn("AsyncRunner redefine " + className + " fail=" + t);
				}
			}
		});
	}

	public void run() {
		while (true) {
			try {
				Runnable job = (Runnable) queue.pop();
				if (job != null) {
					job.run();
				}
			} catch (Throwable t) {
				Logger.error(Util.excpetionToStacktraceString(t));
			}
		}
	}
}

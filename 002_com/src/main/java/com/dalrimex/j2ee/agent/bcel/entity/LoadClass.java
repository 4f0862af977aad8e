/*
 * Holds data about one loaded class: its name, caller, load time, sizes, load count and injection
 * flag. The class file location is found lazily through getResource and then cached, and
 * isWebAppClass decides from that location whether the class counts as a web-application class.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach;

import java.net.URL;

public class LoadClass {
	private String className = null;
	private String callerClassName = null;
	private String fileName = null;
	private boolean injection = false;
	private boolean hasFlag = false;
	private long objSize = 0;
	private int size = 0;
	private int instSize = 0;
	public int loadingCount = 0;
	private long loadingTime;

	public long getLoadingTime() {
		return loadingTime;
	}

	public void setLoadingTime(long loadingTime) {
		this.loadingTime = loadingTime;
	}

	public LoadClass(String className, String callerClassName) {
		this.className = className;
		this.callerClassName = callerClassName;
		this.loadingTime = System.currentTimeMillis();
	}
	/**
	 * The boolean argument is never read; this constructor differs from the other only in setting
	 * hasFlag to true.
	 */
	public LoadClass(String className, String callerClassName,boolean okFalg) {
		this.className = className;
		this.callerClassName = callerClassName;
		this.loadingTime = System.currentTimeMillis();
		hasFlag = true;
	}

	public String getCallerClassName() {
		return callerClassName;
	}

	public void setCallerClassName(String callerClassName) {
		this.callerClassName = callerClassName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isInjection() {
		return injection;
	}

	public void setInjection(boolean injected) {
		this.injection = injected;
	}

	/**
	 * A class counts as a web-application class only if the location ends in "class", has no "?"
	 * or "!", does not start with "file" and has no ".jar". A location containing "!" is therefore
	 * rejected, and so is "not found".
	 */
	public boolean isWebAppClass() {
		String fname = getFileName();
		if (fname == null || fname.indexOf('?') != -1
				|| fname.indexOf('!') != -1 || !fname.endsWith("class")) {
			return false;
		}
		if (fname.startsWith("file")) {
			return false;
		}
		if (fname.indexOf(".jar") != -1) {
			return false;
		}
		return true;
	}

	public String getFileName() {
		// "not found" is cached like a real path, but a null from an exception is not, so that
		// lookup is retried on the next call.
		if (null == fileName) {
			fileName = getLoadClassPath(className);
		}
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getInstSize() {
		return instSize;
	}

	public void setInstSize(int instSize) {
		this.instSize = instSize;
	}

	public long getObjSize() {
		return objSize;
	}

	public void setObjSize(long objSize) {
		this.objSize = objSize;
	}

	public String getLoadClassPath(String className) {
		try {
			Object loadedObj;
			// Uses the servlet trace context's class when one is set, so the lookup goes through
			// that class's loader instead of the agent's.
			if (HttpServletAttach.servletTraceContext != null) {
				loadedObj = HttpServletAttach.servletTraceContext;
			} else {
				loadedObj = this;
			}
			// The leading slash makes the resource name absolute; for example, "a.b.C" becomes
			// "/a/b/C.class".
			String classNameLocation = "/"
					+ className.replace('.', '/') + ".class";
			URL url = null;
			url = loadedObj.getClass().getResource(classNameLocation);
			if (url == null) {
				return "not found";
			} else {
				return url.getFile();
			}
		} catch (Exception e1) {
			return null;
		}
	}
}

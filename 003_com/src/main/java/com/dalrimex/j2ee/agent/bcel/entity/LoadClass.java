/*
 * Records a single class-loading event: class name, caller class, timestamp taken at construction
 * and size figures. It lazily resolves where the class file was loaded from through a resource
 * lookup and caches that path. isWebAppClass judges from the shape of that path whether the class
 * came from a plain class file rather than a jar or file URL.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach;

import java.net.URL;

/**
 * 클래스 로딩시 로딩되는 요청
 * 
 */
public class LoadClass {
	private String className = null;
	private String callerClassName = null;
	private String fileName = null;
	private boolean injection = false;
	private boolean isDemo = false;
	private long loadingTime;

	private long objSize = 0;

	private int size = 0;
	private int instSize = 0;
	public int loadingCount = 0;

	/**
	 * The loading time is the moment this object is built, not when the class finished loading.
	 */
	public LoadClass(String className, String callerClassName) {
		this.className = className;
		this.callerClassName = callerClassName;
		this.loadingTime = System.currentTimeMillis();

	}

	public LoadClass(String className, String callerClassName, boolean isDemo) {
		this.className = className;
		this.callerClassName = callerClassName;
		this.loadingTime = System.currentTimeMillis();
		this.isDemo = true;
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

	public void setInjection(boolean injection) {
		this.injection = injection;
	}

	public long getLoadingTime() {
		return loadingTime;
	}

	public void setLoadingTime(long loadingTime) {
		this.loadingTime = loadingTime;
	}

	/**
	 * loading class가 web application class로 부터 loading되는지 판별한다. fileName에서 설정된 URL
	 * format에 따라 판별로직이 수정되어야 할 수 있다.
	 * 
	 * example> file:/UMS6.jar/com/quavilix/sample/jdwp/JuitTest.class
	 */
	public boolean isWebAppClass() {
		// True only for a path ending in "class" that has no '?' or '!', does not start with
		// "file" and has no ".jar"; "/app/WEB-INF/classes/a/B.class" passes, while "not found"
		// fails because it does not end in "class".
		String fileName = getFileName();
		if (fileName == null)
			return false;

		if (fileName.indexOf('?') == -1 && fileName.indexOf('!') == -1 && fileName.endsWith("class")
				&& !fileName.startsWith("file") && fileName.indexOf(".jar") == -1) {
			return true;
		}
		return false;
	}

	/**
	 * The lookup runs once and its result is cached, including "not found"; a null result from a
	 * failed lookup is not cached, so it is retried on the next call.
	 */
	public String getFileName() {
		if (fileName == null) {
			fileName = this.getLoadClassPath(className);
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

	/**
	 * Resolves "/a/b/C.class" for "a.b.C" through the class of the stored servlet object when one
	 * is set, otherwise through this class, and returns URL.getFile(). For a jar URL that is
	 * "file:...jar!/a/b/C.class", which isWebAppClass rejects. A missing resource gives "not
	 * found" and any exception gives null.
	 */
	public String getLoadClassPath(String className) {
		try {
			Object obj = null;
			if (HttpServletAttach.servletObject != null) {
				obj = HttpServletAttach.servletObject;
			} else {
				obj = this;
			}
			String newClassName = new StringBuilder("/").append(className.replace('.', '/')).append(".class")
					.toString();

			URL classUrl = null;
			classUrl = obj.getClass().getResource(newClassName);
			if (classUrl == null) {
				return "not found";
			} else {
				return classUrl.getFile();
			}
		} catch (Exception e) {
		}
		return null;
	}
}

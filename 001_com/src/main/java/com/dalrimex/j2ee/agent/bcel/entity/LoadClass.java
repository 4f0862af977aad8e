/*
 * Holds what is known about one loaded class: its name, caller, load time, sizes and injection
 * flag. Its file location is looked up once through a classpath resource lookup and then cached.
 * isWebAppClass uses that location to classify the class when the class was not already flagged as
 * a web-application class.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach;

import java.net.URL;

public class LoadClass
{
	private long loadingTime;
	private String className = null;
	private String callerClassName = null;
	private String fileName = null;
	private boolean injection = false;
	private boolean webAppClass = false;
	private long objSize =0;
	private int size =0;
	private int instSize =0;
	/**
	 * Public and not changed anywhere in this class.
	 */
	public int loadingCount=0;

	
	
	/**
	 * The load time is the wall-clock time at construction.
	 */
	public LoadClass(String className, String callerClassName) 
	{
		this.className = className;
		this.callerClassName = callerClassName;
		this.loadingTime = System.currentTimeMillis();
	}

	public LoadClass(String className, String callerClassName,boolean webAppClass) 
	{
		this.className = className;
		this.callerClassName = callerClassName;
		this.loadingTime = System.currentTimeMillis();
		this.webAppClass = webAppClass;
	}

	public String getCallerClassName() 
	{
		return callerClassName;
	}

	public void setCallerClassName(String callerClassName) 
	{
		this.callerClassName = callerClassName;
	}

	public String getClassName() 
	{
		return className;
	}

	public void setClassName(String className) 
	{
		this.className = className;
	}

	public boolean isInjection() 
	{
		return injection;
	}

	public void setInjection(boolean injection) 
	{
		this.injection = injection;
	}

	public long getLoadingTime() 
	{
		return loadingTime;
	}

	public void setLoadingTime(long loadingTime) 
	{
		this.loadingTime = loadingTime;
	}

	/**
	 * "/app/WEB-INF/classes/a/B.class" passes. "jar:file:/x.jar!/a/B.class" fails on '!', and the
	 * lookup result "not found" fails because it does not end in "class".
	 */
	public boolean isWebAppClass()
	{
		if(webAppClass)
			return true;

		String fileName = getFileName();
		if(fileName==null)
			return false;

		int questionMarkIdx =fileName.indexOf('?'); //File name may have query parameter
		int exclIdx =fileName.indexOf('!'); //File name may point inside a jar file
		if(questionMarkIdx!=-1 || exclIdx!=-1)
		{
			return false;
		}
		if(!fileName.endsWith("class") || fileName.startsWith("file") || fileName.indexOf(".jar")!=-1)
		{
			return false;
		}

		return true;
	}

	/**
	 * "not found" is cached like a real path, but a null result from an exception is not cached,
	 * so a later call repeats the lookup.
	 */
	public String getFileName() 
	{
		if(fileName==null)
		{
			fileName = getLoadClassPath(className);
		}
		return fileName;
	}

	public void setFileName(String fileName) 
	{
		this.fileName = fileName;
	}

	public int getSize() 
	{
		return size;
	}

	public void setSize(int size) 
	{
		this.size = size;
	}

	public int getInstSize() 
	{
		return instSize;
	}

	public void setInstSize(int instSize) 
	{
		this.instSize = instSize;
	}

	public long getObjSize() 
	{
		return objSize;
	}

	public void setObjSize(long objSize) 
	{
		this.objSize = objSize;
	}


	/**
	 * Resolves through the class of HttpServletAttach.traceAgent when that is set, otherwise
	 * through this class. The leading slash makes the name absolute, so "a.b.C" becomes
	 * "/a/b/C.class". URL.getFile returns the path with any query part.
	 */
	public String getLoadClassPath(String classname)
	{
		try
		{
			Object obj = null;
			if (HttpServletAttach.traceAgent!=null)
			{
				obj = HttpServletAttach.traceAgent;
			}
			else
			{
				obj = this; 
			}
			String resName = "/"+classname.replace('.', '/')+".class";
			URL url=null;

			url = obj.getClass().getResource(resName);
			if(url == null)
				return "not found";
			else
				return url.getFile();
		}
		catch(Exception e1 )
		{
			return null;
		}
	}
	
    
}

/*
 * Turns one colon-separated configuration line into a target class and method, a capture position,
 * an attach-URI flag and a user-id capture mode, and exposes them through getters. The getters
 * hold their defaults or partial values unless parseConfig returned true.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.log.Logger;

import java.util.StringTokenizer;

/**
 * Method capture configuration parsed from a colon-separated line.
 */
public class Apc2MethodConfig
{
	private String methodName = null;
	private String className = null;
	private String classMethodName = null;
	private int capturePosition = 1;
	private boolean attachUri = false;	
	private String userIdCaptureType="F";
	
	/**
	 * "a.B:run:2:t:R" gives className a.B, methodName run, position 2, attachUri true
	 * (case-insensitive), classMethodName a.B.run and mode R. StringTokenizer skips empty fields,
	 * so "a::2:T" has three tokens and is rejected. A bad number or a null line is caught and
	 * returns false, and fields set before the failure keep their values.
	 */
	public boolean parseConfig(String methodInfo)
	{
		try
		{
			/***********************************
			*className:methodName:capture position:attachURI:userIdCaptureType
			*************************************/
			StringTokenizer st = new StringTokenizer(methodInfo.trim(),":");
			if(st.countTokens()<4)
			{
				Logger.warn("Apc2MethodConfig is not vaild  :"+methodInfo
				+"\nUsage :className:methodName:capture position:Attach URI(T/F):UserId(F/P/R)");
				return false;
			}
			className = st.nextToken();
			methodName = st.nextToken();
			capturePosition = Integer.parseInt(st.nextToken());					
			attachUri = st.nextToken().toUpperCase().equals("T")?true:false;
			
			classMethodName = className+"."+methodName;
			if(st.hasMoreTokens()) userIdCaptureType=st.nextToken();
			
			Logger.info("Apc2MethodConfig parseConfig ");
			Logger.info ("->className="+className);
			Logger.info ("->methodName="+methodName);
			Logger.info ("->capturePosition="+capturePosition);
			Logger.info ("->attachURI="+attachUri);
			Logger.info ("->userIdCaptureType="+userIdCaptureType);

						
		}
		catch(Exception e)
		{
			Logger.error("Loading config error : "+methodInfo+" : "+e.getMessage()); 
			return false;
		}
		return true;	
	}
	public int getCapturePosition()
	{
		return capturePosition;
	}
	public String getClassName()
	{
		return className;
	}
	
	//R:re-captured, F:not captured, P:prompt, (else) captured and not re-capture
	public String getUserIdCaptureType()
	{
		return userIdCaptureType;
	}
	
	/**
	 * Only the exact string "F" means not captured, so "f" or any unknown letter counts as
	 * captured.
	 */
	public boolean isUserIdCaptured()
	{
		if(userIdCaptureType.equals("F")) return false;
		else return true;
	}
	
	public boolean isUserIdReCapture()
	{
		if(userIdCaptureType.equals("R")) return true;
		else return false;
	}
	public boolean isUserIdPrompt()
	{
		if(userIdCaptureType.equals("P")) return true;
		else return false;
	}

	public boolean isAttachUri()
	{
		return attachUri;
	}
		
	public String getMethodName()
	{
		return methodName;
	}
	public String getClassMethodName()
	{
		return classMethodName;
	}
											
}

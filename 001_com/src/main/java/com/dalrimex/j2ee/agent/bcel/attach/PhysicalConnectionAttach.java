/*
 * Hooks run from instrumented JDBC code around a physical database connection. One marks the start
 * of a physical close, and the other builds a live-connection record for a connection. Both read
 * URL and user from DatabaseMetaData only while the connection is open, and both log any
 * exception. The close hook then returns -1, and the create hook returns null or a record with
 * empty fields.
 */
package com.dalrimex.j2ee.agent.bcel.attach;

import com.dalrimex.j2ee.agent.entity.PrefixedKey;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.trace.LiveConnectionTracer;
import com.dalrimex.j2ee.agent.util.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class  PhysicalConnectionAttach
{    
	/**
	 * Returns the trace id from TraceGW.traceBegin, or -1 when tag is null or anything throws. The
	 * instance name is "url^user": url "jdbc:x" with user "scott" gives "jdbc:x^scott", and it is
	 * empty when no URL was found.
	 */
	public static int closePhysicalConnectionBegin(Object agent,int type,Object obj,Object tag,String className,String methodName,
		String methodSignature,int captureURI)
	{
		int tid=-1;
		String instName = "";
		String url=null,user=null;
		if(tag==null)
			return -1;
		try
		{
			// type 7: closing a physical connection; the traced object is the connection itself
			if(type==7 && agent instanceof Connection)
			{
				java.sql.Connection conn = (java.sql.Connection)agent;
				DatabaseMetaData dbmd=null;
				try
				{		
					// A closed connection or a metadata SQLException leaves url null, so the tag
					// fallback below decides the name.
					if(!conn.isClosed())
					{
						dbmd = conn.getMetaData();
						url = dbmd.getURL();
						user = dbmd.getUserName();
					}
				}
				catch(java.sql.SQLException e)
				{
					Logger.error(Util.excpetionToStacktraceString(e));
				}
			}
			
			// Also the only source of url and user when type is not 7 or agent is not a
			// Connection.
			if(url==null && tag instanceof PrefixedKey)
			{
				PrefixedKey pk = (PrefixedKey)tag;
				url = pk.prefix;
				user = pk.suffix;
			}


			if(url==null)
				instName  = "";
			else
				instName  = url+"^"+user;
			
			tid=TraceGW.traceBegin(agent,type,instName,className,methodName,methodSignature,-1);   
			// Runs after traceBegin and may receive null url and user when neither source supplied
			// them.
			LiveConnectionTracer.close(url,user);	
			return tid;
		}
		catch(Exception e)
		{
			Logger.error(Util.excpetionToStacktraceString(e));	
			return -1;
		}	
	}

	
	
	/**
	 * Returns null unless type is 100 and obj is a Connection. A closed connection, or a failure
	 * getting metadata, still yields a record whose fields are all null. An open connection whose
	 * URL stays null yields null instead.
	 */
	public static Object createLiveObject(int type,String className,Object obj)
	{
		// type 100: creating the live physical connection object
		if(type!=100 || !(obj instanceof Connection))
		{
			return null;
		}
		else
		{
			try
			{
				String url=null,user=null,driverVersion=null,productName=null,productVersion=null;
				java.sql.Connection conn = (java.sql.Connection)obj;
				DatabaseMetaData dbmd=null;
				try
				{
					if(conn.isClosed())
					{
						return LiveConnectionTracer.createLivePhysicalConnectionObject(url,user,productName,driverVersion,productVersion,conn);
					}	
					dbmd = conn.getMetaData();
				}
				catch(java.sql.SQLException e)
				{
					return LiveConnectionTracer.createLivePhysicalConnectionObject(url,user,productName,driverVersion,productVersion,conn);
				}

				if(dbmd!=null)
				{
					// The getters run in order, so a failure keeps the values read before it. If
					// getUserName throws, url stays null and the method returns null.
					try
					{
						user = dbmd.getUserName();
						url = dbmd.getURL();
						driverVersion = dbmd.getDriverVersion();
						productName = dbmd.getDatabaseProductName();
						productVersion = dbmd.getDatabaseProductVersion();
					}	
					catch(java.sql.SQLException e)
					{
						Logger.error(Util.excpetionToStacktraceString(e));
					}	
				}
	
			
				if(url==null)
					return null;

				return LiveConnectionTracer.createLivePhysicalConnectionObject(url,user,productName,driverVersion,productVersion,conn);
			}
			catch(Exception e)
			{
				Logger.error(Util.excpetionToStacktraceString(e));	
				return null;
			}
		}
	}

	
}

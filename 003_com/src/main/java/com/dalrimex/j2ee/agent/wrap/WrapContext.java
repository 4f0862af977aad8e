/*
 * Wraps a JNDI Context and forwards every operation unchanged to the context it was built with.
 * The one exception is lookup by String: a non-null result is passed, with the lookup name, to
 * DataSourceGW.wrapDataSource, and that result is returned. Lookups by Name and by link return the
 * raw object. When JDBC debug is on, the constructor and the String lookup log their arguments,
 * and can also log a stack trace that shows the caller.
 */
package com.dalrimex.j2ee.agent.wrap;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.gw.DataSourceGW;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class WrapContext implements Context {

	/**
	 * The delegate behind every method; it is set once in the constructor and dereferenced on each
	 * call, so a null context fails on first use.
	 */
	Context orgCtx = null;

	/**
	 * The name argument only appears in the debug log line; it is not stored.
	 */
	public WrapContext(Context ctx, String name) {
		if (Config.isJDBCDebug()) {
			Logger.debug("WrapContext.lookup Context=" + ctx+", name="+name);

			// The new Exception is never thrown; its stack trace is logged to show which caller
			// created or used the wrapper.
			if (Config.traceJdbcDebugStackTraceEnable) {
				// trace stack
				Logger.debug(Util.excpetionToStacktraceString(new Exception()));
			}
		}
		this.orgCtx = ctx;
	}

	public Object addToEnvironment(String propName, Object propVal)
			throws NamingException {
		return orgCtx.addToEnvironment(propName, propVal);
	}

	public void bind(Name name, Object obj) throws NamingException {
		orgCtx.bind(name, obj);
	}

	public void bind(String name, Object obj) throws NamingException {
		orgCtx.bind(name, obj);
	}

	public void close() throws NamingException {
		orgCtx.close();
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		return orgCtx.composeName(name, prefix);
	}

	public String composeName(String name, String prefix)
			throws NamingException {
		return orgCtx.composeName(name, prefix);
	}

	public Context createSubcontext(Name name) throws NamingException {
		return orgCtx.createSubcontext(name);
	}

	public Context createSubcontext(String name) throws NamingException {
		return orgCtx.createSubcontext(name);
	}

	public void destroySubcontext(Name name) throws NamingException {
		orgCtx.destroySubcontext(name);
	}

	public void destroySubcontext(String name) throws NamingException {
		orgCtx.destroySubcontext(name);
	}

	public Hashtable getEnvironment() throws NamingException {
		return orgCtx.getEnvironment();
	}

	public String getNameInNamespace() throws NamingException {
		return orgCtx.getNameInNamespace();
	}

	public NameParser getNameParser(Name name) throws NamingException {
		return orgCtx.getNameParser(name);
	}

	public NameParser getNameParser(String name) throws NamingException {
		return orgCtx.getNameParser(name);
	}

	public NamingEnumeration list(Name name) throws NamingException {
		return orgCtx.list(name);
	}

	public NamingEnumeration list(String name) throws NamingException {
		return orgCtx.list(name);
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		return orgCtx.listBindings(name);
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		return orgCtx.listBindings(name);
	}

	/**
	 * Unlike the String overload, this returns the looked-up object without passing it to
	 * DataSourceGW.
	 */
	public Object lookup(Name name) throws NamingException {
		return orgCtx.lookup(name);
	}

	public Object lookup(String name) throws NamingException {
		Object lookupObj = orgCtx.lookup(name);
		if (Config.isJDBCDebug()) {
			Logger.debug("WrapContext.lookup name="+name+", lookupObj="+lookupObj);
			if (Config.traceJdbcDebugStackTraceEnable) {
				// trace stack
				Logger.debug(Util.excpetionToStacktraceString(new Exception()));
			}
		}
		// A null result is returned as is, so wrapDataSource only ever receives non-null objects.
		if (lookupObj == null)
			return lookupObj;
		return DataSourceGW.wrapDataSource(lookupObj, name);
	}

	/**
	 * Link lookups also bypass the wrapping step.
	 */
	public Object lookupLink(Name name) throws NamingException {
		return orgCtx.lookupLink(name);
	}

	public Object lookupLink(String name) throws NamingException {
		return orgCtx.lookupLink(name);
	}

	public void rebind(Name name, Object obj) throws NamingException {
		orgCtx.rebind(name, obj);
	}

	public void rebind(String name, Object obj) throws NamingException {
		orgCtx.rebind(name, obj);
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return orgCtx.removeFromEnvironment(propName);
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		orgCtx.rename(oldName, newName);
	}

	public void rename(String oldName, String newName) throws NamingException {
		orgCtx.rename(oldName, newName);
	}

	public void unbind(Name name) throws NamingException {
		orgCtx.unbind(name);
	}

	public void unbind(String name) throws NamingException {
		orgCtx.unbind(name);
	}

}

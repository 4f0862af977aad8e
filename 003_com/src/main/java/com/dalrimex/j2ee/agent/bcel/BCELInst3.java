/*
 * Decides, for one class being loaded, whether to rewrite its bytecode with BCEL, and returns
 * either the original bytes or instrumented ones. instrumentClass first records the class in a
 * registry shared by every instance. It then runs a fixed series of name, interface and
 * profile-config checks, and most matching branches call instClass and return at once. instClass
 * parses the bytes, keeps the class generator, constant pool and method array in fields, and
 * passes each selected method to instMethod, which patches that shared generator through
 * InstProcessor. dumpInstClass marks the registry entry as injected when the byte length changed,
 * and can log the change and write the new class file.
 */
package com.dalrimex.j2ee.agent.bcel;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfigItem;
import com.dalrimex.j2ee.agent.bcel.entity.InstConstants;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.bcel.fetch.ConnectionHookWeaver;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.FileUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

public class BCELInst3 {

	/**
	 * Every LoadClass created so far, in order of first load. Entries are only added while holding
	 * the hmLoadingClass lock.
	 */
	public static ArrayList loadingClassList = new ArrayList();

	/**
	 * Maps class name to its LoadClass. It is keyed by name alone, so one name loaded by two
	 * loaders shares one entry and keeps the loader name recorded first.
	 */
	public static HashMap hmLoadingClass = new HashMap();

	/**
	 * Set by instClass and rebuilt whenever copyMethod yields a new class. instMethod reads it, so
	 * instMethod must only run after instClass has set it; each patch accumulates here.
	 */
	private ClassGen cg;

	private ConstantPoolGen cpg;

	/**
	 * Method array read from the same JavaClass that cg was built from, so indexes and contents
	 * match what InstProcessor patches.
	 */
	private Method[] allMethods;

	private String timeStamp = null;

	private String className = null;

	private boolean retransform = false;

	private java.lang.ClassLoader caller = null;

	/**
	 * Stays empty when no loader is given; it is written into the class list, the dump log and the
	 * injection messages.
	 */
	private String classLoaderClassName = "";

	private boolean isJDK78 = false;

	private byte[] byteStream = null;

	/**
	 * Stays -1 when no bytes are given. dumpInstClass compares output length with it to decide
	 * whether the class changed; for example, 1200 bytes in and 1200 bytes out counts as
	 * unchanged.
	 */
	private int orgClassLength = -1;

	/**
	 * Only stores the inputs and derives the loader class name and original length; no parsing
	 * happens until instrumentClass.
	 */
	public BCELInst3(String timeStamp, boolean retransform, java.lang.ClassLoader caller, String className,
			byte[] byteStream, boolean isJDK78) {
		this.timeStamp = timeStamp;
		this.retransform = retransform;
		this.caller = caller;
		this.className = className;
		this.byteStream = byteStream;
		this.isJDK78 = isJDK78;

		if (caller != null) {
			classLoaderClassName = caller.getClass().getName();
		}
		if (byteStream != null) {
			orgClassLength = byteStream.length;
		}
	}

	/**
	 * Returns the incoming bytes whenever nothing matches or anything throws. Most matching
	 * branches return at once, but the live-object patch and the OracleConnection constructor
	 * patch fall through, so later branches work on their output.
	 */
	public byte[] instrumentClass() {
		int type = -1;
		String newClassName = null;
		LoadClass loadClass = null;

		try {
			String upperCase = className.toUpperCase();
			// The check ignores case, so "FooStub" becomes "FOOSTUB" and is returned before it is
			// registered or parsed.
			if (upperCase.endsWith("STUB") || upperCase.endsWith("SKEL")) {
				return byteStream;
			}

			if (Config.loadingClassListEnable) {
				this.dumpDynamicLoadClassList();
			}

			// bFind only decides whether the class is recorded in the registry; an ignored class
			// can still be instrumented by the checks below.
			boolean bFind = false;
			if (Config.loadingClassIgnorePattens != null && Config.loadingClassIgnorePattens.size() > 0) {
				String tmp = null;
				int idx = -1;
				for (int i = 0; i < Config.loadingClassIgnorePattens.size(); i++) {
					tmp = Config.loadingClassIgnorePattens.get(i);
					idx = this.className.indexOf(tmp);
					if (idx > -1) {
						bFind = true;
					}
				}
			}

			// Classes loaded with no caller loader are never recorded, so loadClass stays null for
			// them and dumpInstClass skips the registry update.
			if (!bFind && this.caller != null) {
				boolean isNewClass = false;
				// The lookup and the insert happen under one lock, so two threads loading the same
				// name create only one entry.
				synchronized (hmLoadingClass) {
					loadClass = (LoadClass) hmLoadingClass.get(this.className);
					if (loadClass == null) {
						loadClass = new LoadClass(this.className, this.classLoaderClassName);
						loadingClassList.add(loadClass);
						hmLoadingClass.put(this.className, loadClass);
						isNewClass = true;
					}
				}
				// The resource lookup runs only the first time a name is seen; for example,
				// "a.b.C" is looked up as "/a/b/C.class". Lookup failures are ignored and leave
				// the file name unset.
				if (isNewClass) {

					// look up the class file location through the loader
					newClassName = "/" + this.className.replace('.', '/') + ".class";
					URL url = null;
					try {
						url = this.caller.getResource(newClassName);
						if (url != null) {
							loadClass.setFileName(url.getFile());
						}
					} catch (Exception ignore) {
					}
				}
				// Each load resets the entry to not injected, with both sizes set to the incoming
				// length; dumpInstClass raises them later if the bytes change.
				loadClass.loadingCount++;
				loadClass.setInjection(false);
				loadClass.setSize(this.byteStream.length);
				loadClass.setInstSize(this.byteStream.length);
			}

			// Names containing "_oracle_" are registered but never parsed or patched.
			if (this.className.indexOf("_oracle_") > -1) {
				return byteStream;
			}

			JavaClass javaClass = null;
			try {
				javaClass = InstUtil.createByteCodeToJavaClass(this.className, byteStream);
			} catch (Exception e) {
				Logger.warn("InstUtil.createByteCodeToJavaClass Error className=" + this.className + ",msg="
						+ e.getMessage());
			}

			if (javaClass == null) {
				return byteStream;
			}

			// Known JSP base classes and the Struts dispatcher get the JSP hook. If instClass
			// throws, the exception is swallowed and the class continues through the later checks.
			if (className.equals("weblogic.servlet.jsp.JspBase") || className.equals("jeus.servlet.jsp.HttpJspBase")
					|| className.equals("com.ibm.ws.webcontainer.jsp.runtime.HttpJspBase")
					|| className.equals("com.ibm.ws.jsp.runtime.HttpJspBase")
					|| className.equals("com.sun.jsp.runtime.HttpJspBase")
					|| className.equals("org.apache.jasper.runtime.HttpJspBase")
					|| className.equals("oracle.jsp.runtimev2.JspServlet")
					|| className.equals("com.caucho.jsp.JavaPage")
					|| className.equals("com.caucho.jsp.Page")
					|| className.equals("org.apache.struts2.dispatcher.Dispatcher")
					|| className.equals("jrun.jsp.runtime.HttpJSPServlet")
					|| className.equals("org.gjt.jsp.JSPServlet")) {
				try {
					byteStream = this.instClass(this.className, byteStream, Constants.TYPE_JSP, false, null, null);
					dumpInstClass(Constants.TYPE_JSP, loadClass, byteStream, null);
					return byteStream;
				} catch (Exception ignore) {
				}
			}

			if (className.equals("javax.servlet.http.HttpServlet")) {
				try {
					byteStream = this.instClass(this.className, byteStream, Constants.TYPE_SERVLET, false, null, null);
					dumpInstClass(Constants.TYPE_SERVLET, loadClass, byteStream, null);
					return byteStream;
				} catch (Exception ignore) {
				}
			}

			// The three statement classes are patched and returned only if public. A concrete
			// OracleConnection gains an empty constructor and is reparsed, so the live-object
			// check below sees the new bytes.
			if (Config.traceJdbcOracleDriverPatchEnable) {
				if (javaClass.isPublic()
						&& (className.equals("oracle.jdbc.driver.OracleStatement")
								|| className.equals("oracle.jdbc.driver.OraclePreparedStatement") || className
									.equals("oracle.jdbc.driver.OracleCallableStatement"))) {
					byteStream = InstUtil.patchOracleDriverMethod(javaClass);
					dumpInstClass(Constants.TYPE_JSTMT, loadClass, byteStream, null);
					return byteStream;
				} else if (className.equals("oracle.jdbc.driver.OracleConnection")) {
					if (!javaClass.isAbstract()) {
						byteStream = InstUtil.addEmptyConstructor(javaClass);
						javaClass = InstUtil.createByteCodeToJavaClass(this.className, byteStream);
					}
				}
			}

			// LiveObject Metrics
			type = InstConstants.getLiveObjectType(javaClass);
			// The live-object patch does not return; its output becomes the input for the
			// connection and later branches.
			if (type != -1) {
				byteStream = InstUtil.patchLiveObject(javaClass, type);
				dumpInstClass(type, loadClass, byteStream, null);
			}

			// A class that is a JDBC connection live object also gets its close method hooked, and
			// only this step returns.
			if (type == Constants.LIVE_OBJECT_JDBC_CONN_TYPE) {
				try {
					byteStream = this.instClass(this.className, byteStream, Constants.TYPE_JPCONN, false, null, null);
					dumpInstClass(type, loadClass, byteStream, null);
					return byteStream;
				} catch (Exception ignore) {
				}
			}

			// For the WebLogic pool driver and the DBCP data source, ConnectionHookWeaver runs
			// first on the current bytes, and its output then gets the connection hooks.
			if (this.className.equals("java.sql.DriverManager") || this.className.equals("weblogic.jdbc.pool.Driver")
					|| this.className.equals("org.apache.commons.dbcp.PoolingDataSource")) {
				try {
					// do patch...
					if (this.className.equals("weblogic.jdbc.pool.Driver")
							|| this.className.equals("org.apache.commons.dbcp.PoolingDataSource")) {
						JavaClass javaClassTmp = InstUtil.createByteCodeToJavaClass(this.className, this.byteStream);
						byteStream = new ConnectionHookWeaver(this.className, javaClassTmp).instrument();
					}
					byteStream = this.instClass(this.className, byteStream, Constants.TYPE_JCONN, false, null, null);
					dumpInstClass(Constants.TYPE_JCONN, loadClass, byteStream, null);
					return byteStream;
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
			}

			// Socket is patched for connect and close but has no dumpInstClass call, so its
			// registry entry is not marked as injected.
			if (this.className.equals("java.net.Socket")) {
				try {
					byteStream = this.instClass(this.className, byteStream, Constants.TYPE_SOPEN, false, null, null);
					return byteStream;
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
			}

			if (className.equals("oracle.jdbc.driver.OracleResultSetImpl")) {
				try {
					byteStream = this.instClass(this.className, byteStream, Constants.TYPE_JRFETCH, false, null, null);
					dumpInstClass(Constants.TYPE_JRFETCH, loadClass, byteStream, null);
					return byteStream;
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
			}

			// With a pattern list, a class is a candidate when its name contains any pattern;
			// without one, every class is a candidate except names starting with "$" or
			// "weblogic". A candidate is then patched only if it directly implements the
			// configured interface name.
			if (Config.ejbSessionClassInterfaceName != null) {
				boolean isInst = false;
				String configClassName = null;

				try {
					if (Config.ejbSessionClassNamePatterns != null) {
						for (int i = 0; i < Config.ejbSessionClassNamePatterns.size(); i++) {
							configClassName = Config.ejbSessionClassNamePatterns.get(i);
							if (this.className.indexOf(configClassName) > -1) {
								isInst = true;
								break;
							}
						}
					} else {
						isInst = true;
						if (this.className.startsWith("$") || this.className.startsWith("weblogic")) {
							isInst = false;
						}
					}

					if (isInst) {
						String interfaceName[] = javaClass.getInterfaceNames();
						for (int i = 0; i < interfaceName.length; i++) {
							if (interfaceName[i].equals(Config.ejbSessionClassInterfaceName)) {
								byteStream = this.instClass(this.className, byteStream, Constants.TYPE_SEJBSVR, false, null, null);
								dumpInstClass(Constants.TYPE_SEJBSVR, loadClass, byteStream, null);
								return byteStream;
							}
						}
					}
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
			}

			DynamicProfileConfig dynamicProfileConfig = Config.dynamicProfileManager.getDynamicProfileConfig();
			// Non-J2EE profile entries are checked before web-app profiling; the matched item's
			// interface flag is passed on to instClass.
			if (dynamicProfileConfig != null && dynamicProfileConfig.includeNJ2EE) {
				DynamicProfileConfigItem dpci = dynamicProfileConfig.matchNJ2EE(javaClass);
				if (dpci != null) {
					byteStream = this.instClass(this.className, byteStream, Constants.TYPE_NONE_J2EE, dpci.isInterface, dpci, null);
					dumpInstClass(Constants.TYPE_NONE_J2EE, loadClass, byteStream, dpci);
					return byteStream;
				}
			}

			int apcType = -1;
			DynamicProfileConfigItem dpci = null;
			DynamicProfileConfigItem dpciFilter = null;

			// Web-app classes default to TYPE_APC when that option is on, and a dynamic profile
			// match below overrides this with the item's own type.
			if (loadClass != null && Config.apcWebappClasses && loadClass.isWebAppClass()) {
				apcType = Constants.TYPE_APC;
			}

			dynamicProfileConfig = Config.dynamicProfileManager.getDynamicProfileConfig();
			if (dynamicProfileConfig != null) {
				dpci = dynamicProfileConfig.match(this.className, javaClass);
				if (dpci != null) {
					apcType = dpci.type;
				}
			}

			// a matching filter entry that is not an include disables instrumentation
			if (apcType > -1 && apcType != Constants.TYPE_APC2 && apcType != Constants.TYPE_NONE_J2EE) {
				// A filter entry whose gubun is the method kind is kept and passed to instClass,
				// where it excludes single methods instead of the whole class.
				DynamicProfileConfig dynamicProfileFilterConfig = Config.dynamicProfileManager
						.getDynamicProfileFilterConfig();
				if (dynamicProfileFilterConfig != null) {
					dpciFilter = dynamicProfileFilterConfig.match(this.className, javaClass);
					if (dpciFilter != null && dpciFilter.gubun != Constants.PROFILE_GUBUN_METHOD) {
						apcType = -1;
					}
				}
			}

			// inner classes are skipped for web application profiling
			if (this.className.indexOf("$") > 0 && apcType == Constants.TYPE_APC) {
				return byteStream;
			}

			if (apcType > -1) {
				try {
					byteStream = this.instClass(this.className, byteStream, apcType, false, dpci, dpciFilter);
					dumpInstClass(apcType, loadClass, byteStream, dpci);
					return byteStream;
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
			}

		} catch (Exception e) {
			// Any unexpected failure returns byteStream as it stands at that point, which may
			// already hold earlier patches.
			Logger.warn(e.getMessage());
		}
		return byteStream;
	}

	/**
	 * Reparses the given bytes and returns them unchanged for interfaces or when no method is
	 * selected. Each instMethod call returns the whole class from cg, so the last returned array
	 * carries every patch made in this call.
	 */
	public byte[] instClass(String className, byte[] byteStream, int type, boolean isInterface,
			DynamicProfileConfigItem dynamicProfileConfigItem, DynamicProfileConfigItem dynamicProfileConfigFilterItem) {
		JavaClass javaClass = null;
		JavaClass newJavaClass = null;
		Method method = null;
		boolean instMethod = false;
		int jdbcType = -1;

		int soType = -1;

		String methodName = null;

		try {
			javaClass = InstUtil.createByteCodeToJavaClass(className, byteStream);

			if (!javaClass.isClass() && javaClass.isInterface()) {
				return byteStream;
			}

			// These fields must be set before any instMethod call, because instMethod patches and
			// serializes cg rather than the JavaClass argument.
			cg = new ClassGen(javaClass);
			cpg = cg.getConstantPool();
			allMethods = javaClass.getMethods();

			switch (type) {
			case Constants.TYPE_SERVLET:
			case Constants.TYPE_JSP:
				// copyMethod adds a helper method from another class. When it returns a new class,
				// cg, cpg and allMethods are rebuilt, so the patch targets the class that holds
				// the copy. When it returns null, the class is left unpatched, since the begin call
				// targets that copy.
				newJavaClass = InstUtil.copyMethod(javaClass, InstConstants.ATTACH_HTTP_SERVLET_CLASS,
						InstConstants.ATTACH_HTTP_SERVLET_METHOD);

				if (newJavaClass != null) {
					javaClass = newJavaClass;

					cg = new ClassGen(javaClass);
					cpg = cg.getConstantPool();
					allMethods = javaClass.getMethods();
				} else {
					break;
				}

				// Only the first public method whose name matches is patched, because each branch
				// breaks; for example, only one "service" overload is hooked.
				for (int i = 0; i < allMethods.length; i++) {
					method = allMethods[i];

					if (method == null) {
						continue;
					}

					if (!method.isPublic()) {
						continue;
					}

					if (method.getName().equals("service")) {
						byteStream = this.instMethod(javaClass, method, type);
						break;
					} else if (className.equals("org.apache.struts2.dispatcher.Dispatcher")
							&& method.getName().equals("serviceAction")) {
						byteStream = this.instMethod(javaClass, method, type);
						break;
					} else if (className.equals("com.caucho.jsp.Page") && method.getName().equals("pageservice")) {
						byteStream = this.instMethod(javaClass, method, type);
						break;
					}
				}
				break;
			case Constants.TYPE_NONE_J2EE:
			case Constants.TYPE_APC2:
				if (Config.dynamicProfileManager.getDynamicProfileConfig() == null) {
					break;
				}

				if (dynamicProfileConfigItem == null) {
					break;
				}

				// Every method the item matches is patched, and its configured parameter capture
				// position is passed on instead of the default 1.
				for (int i = 0; i < allMethods.length; i++) {
					method = allMethods[i];
					methodName = method.getName();

					if (dynamicProfileConfigItem.matchMethod(className, method) == false) {
						continue;
					}

					Logger.info(dynamicProfileConfigItem.toInjectionMethodMsg(this.retransform, className, method,
							this.classLoaderClassName));
					byteStream = this.instMethod(javaClass, method, type,
							dynamicProfileConfigItem.parameterCapturePosition);
				}
				break;
			case Constants.TYPE_JCONN:
				try {
					// Three exact signatures are hooked: getConnection(String, Properties,
					// ClassLoader), connect(String, Properties), and the no-argument getConnection
					// of a data source.
					for (int i = 0; i < allMethods.length; i++) {
						method = allMethods[i];
						methodName = method.getName();

						if (methodName.equals("getConnection")) {
							if (method.getSignature().equals("(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/ClassLoader;)Ljava/sql/Connection;")) {
								byteStream = this.instMethod(javaClass, method, type);
							}
						}

						if (methodName.equals("connect")) {
							if (method.getSignature().equals("(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;")) {
								byteStream = this.instMethod(javaClass, method, type);
							}
						}

						// for commons dbcp
						if (methodName.equals("getConnection")) {
							if (method.getSignature().equals("()Ljava/sql/Connection;")) {
								byteStream = this.instMethod(javaClass, method, type);
							}
						}
					}
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
				break;
			case Constants.TYPE_JPCONN:
				try {
					// An abstract OracleConnection is left untouched, and the close hook needs the
					// copied helper method, so a null copy also stops here.
					if (javaClass.isAbstract() && className.equals("oracle.jdbc.driver.OracleConnection")) {
						break;
					}

					newJavaClass = InstUtil.copyMethod(javaClass,
							InstConstants.ATTACH_LIVE_PHYSICAL_CONNECTION_CLASS,
							InstConstants.ATTACH_LIVE_PHYSICAL_CONNECTION_CLOSE_BEGIN_CALL_METHOD);

					if (newJavaClass != null) {
						javaClass = newJavaClass;

						cg = new ClassGen(javaClass);
						cpg = cg.getConstantPool();
						allMethods = javaClass.getMethods();
					} else {
						break;
					}

					jdbcType = -1;
					for (int i = 0; i < allMethods.length; i++) {
						jdbcType = -1;
						method = allMethods[i];
						methodName = method.getName();

						// Only the no-argument void close is hooked, and it is tagged as a
						// physical close rather than with the case's own type.
						if (methodName.equals("close") && method.getSignature().equals("()V")) {
							jdbcType = Constants.TYPE_JPCLOSE;
						}

						if (jdbcType > -1) {
							byteStream = this.instMethod(javaClass, method, jdbcType);
						}
					}
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
				break;
			case Constants.TYPE_JRFETCH:
				try {
					// Matching uses names only, so every overload of next, close and the
					// cursor-move methods is hooked, each under its own type.
					for (int i = 0; i < allMethods.length; i++) {
						method = allMethods[i];
						methodName = method.getName();

						if (methodName.equals("next")) {
							byteStream = this.instMethod(javaClass, method, Constants.TYPE_JRFETCH);
						} else if (methodName.equals("close")) {
							byteStream = this.instMethod(javaClass, method, Constants.TYPE_JRCLOSE);
						} else if (methodName.equals("first") || methodName.equals("last")
								|| methodName.equals("absolute") || methodName.equals("relative")
								|| methodName.equals("previous")) {
							byteStream = this.instMethod(javaClass, method, Constants.TYPE_JRMOVE);
						}
					}
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
				break;
			case Constants.TYPE_SEJBSVR:
				List aLejbSessionClassMethodNames = Config.ejbSessionClassMethodNames;
				List aLejbSessionClassMethodNameFilters = Config.ejbSessionClassMethodNameFilters;
				String configMethodName = null;
				String configMethodFilterPattern = null;
				boolean isInst = false;

				// For example, with no name list, "ejbCreate" and "setSessionContext" are skipped
				// while "findOrder" is a candidate; a filter substring such as "Order" would then
				// exclude it.
				for (int i = 0; i < allMethods.length; i++) {
					method = allMethods[i];
					methodName = method.getName();
					isInst = false;

					if (aLejbSessionClassMethodNames != null) {
						for (int j = 0; j < aLejbSessionClassMethodNames.size(); j++) {
							configMethodName = (String) aLejbSessionClassMethodNames.get(j);
							if (methodName.equals(configMethodName)) {
								isInst = true;
								break;
							}
						}
					} else {
						isInst = true;
						if (methodName.startsWith("ejb") || methodName.equals("setSessionContext")) {
							isInst = false;
						}
					}

					if (isInst && aLejbSessionClassMethodNameFilters != null) {
						for (int j = 0; j < aLejbSessionClassMethodNameFilters.size(); j++) {
							configMethodFilterPattern = (String) aLejbSessionClassMethodNameFilters.get(j);
							if (methodName.indexOf(configMethodFilterPattern) > -1) {
								isInst = false;
								break;
							}
						}
					}

					if (method != null && isInst) {
						byteStream = this.instMethod(javaClass, method, type);
					}
				}
				break;
			case Constants.TYPE_SOPEN:
				try {
					// Only connect(SocketAddress, int) is hooked for open, while every close
					// overload is hooked.
					for (int i = 0; i < allMethods.length; i++) {
						soType = -1;
						method = allMethods[i];
						methodName = method.getName();

						if (methodName.equals("connect")
								&& method.getSignature().equals("(Ljava/net/SocketAddress;I)V")) {
							soType = Constants.TYPE_SOPEN;
						} else if (methodName.equals("close")) {
							soType = Constants.TYPE_SCLOSE;
						}

						if (soType > -1) {
							byteStream = this.instMethod(javaClass, method, soType);
						}
					}
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
				break;
			case Constants.TYPE_APC:
				instMethod = false;
				for (int i = 0; i < allMethods.length; i++) {
					method = allMethods[i];
					methodName = method.getName();
					instMethod = false;

					if (method == null) {
						continue;
					}

					// Constructors, static initializers and any methods named values or valueOf
					// are never profiled in this mode.
					if (method.getName().equals("<init>") || method.getName().equals("<clinit>")
							|| methodName.equals("values") || methodName.equals("valueOf")) {
						continue;
					}

					// Without a profile item, only public methods are profiled.
					if (dynamicProfileConfigItem == null) {
						if (method.isPublic()) {
							instMethod = true;
						} else {
							continue;
						}
					} else {
						// restrict to public or protected methods when configured
						if (dynamicProfileConfigItem.isAllMethod() == false
								&& ((dynamicProfileConfigItem.isPublicMethod() && method.isPublic() == false)
								|| (dynamicProfileConfigItem.isProtectedMethod() && method.isPublic() == false && method
										.isProtected() == false))) {
							continue;
						}

						if (dynamicProfileConfigItem.methodName == null) {
							instMethod = true;
						} else {
							if (dynamicProfileConfigItem.matchMethod(className, method)) {
								instMethod = true;
							}
						}
					}

					if (instMethod) {
						Logger.debug("DynamicProfile START >mehtod=" + className + method.getName()
								+ ", dynamicProfileConfigItem=" + dynamicProfileConfigItem);

						// A method-level filter item excludes exactly the methods it matches;
						// without one, every selected method is patched.
						if (dynamicProfileConfigFilterItem == null) {
							byteStream = this.instMethod(javaClass, method, type);
						} else if (dynamicProfileConfigFilterItem.matchMethod(className, method) == false) {
							byteStream = this.instMethod(javaClass, method, type);
						}
					}
				}
				break;
			default:
				break;
			}

		} catch (Exception e) {
			// Failures are logged with the stack trace and return the bytes produced so far, which
			// may contain some patches.
			Logger.error(Util.excpetionToStacktraceString(e));
		}

		return byteStream;
	}

	/**
	 * Builds simple type names from the argument list; for example, (java.lang.String, int[])
	 * gives "(String,int[])", since the package part before the last dot is removed.
	 */
	private String makeParamSignatureString(MethodGen mg) {
		StringBuffer sbParam = new StringBuffer();
		int idx = 0;
		Type[] argType = mg.getArgumentTypes();
		String tmp = null;

		sbParam.append("(");
		for (int i = 0; i < argType.length; i++) {
			tmp = Utility.signatureToString(argType[i].getSignature());
			idx = tmp.lastIndexOf(".");
			if (idx > -1) {
				tmp = tmp.substring(idx + 1);
			}
			sbParam.append(tmp);
			if (i < argType.length - 1) {
				sbParam.append(",");
			}
		}
		sbParam.append(")");

		return sbParam.toString();
	}

	/**
	 * Rejects methods that must not be patched: constructors except for physical-connection hooks,
	 * methods without bytecode, and those flagged volatile, a bit that on methods marks bridge
	 * methods.
	 */
	private boolean isValidInstrumentMethod(int type, Method method) {
		String methodName = null;
		methodName = method.getName();

		// constructors are only instrumented for physical connections
		if (methodName.equals("<init>")) {
			if (type != Constants.TYPE_JPCONN) {
				return false;
			}
		}

		if (method.isAbstract() || method.isNative() || method.isVolatile()) {
			return false;
		}

		// stub method skip
		if (method.getName().indexOf("Stub") >= 0) {
			return false;
		}

		// skip methods with very large bytecode
		Code codeMethod = method.getCode();
		int codeSize = codeMethod.getCode().length;
		if (codeSize >= 50 * 1024) {
			return false;
		}

		return true;
	}

	/**
	 * Uses capture position 1 for every caller that does not pass one.
	 */
	private byte[] instMethod(JavaClass javaClass, Method method, int type) {
		return this.instMethod(javaClass, method, type, 1);
	}

	/**
	 * Starts from the current cg bytes, so a rejected method or a failed patch still returns the
	 * class with earlier patches. It is null only if that first serialization throws.
	 */
	private byte[] instMethod(JavaClass javaClass, Method method, int type, int captureParameterPos) {
		byte[] instByteStream = null;

		try {
			instByteStream = this.cg.getJavaClass().getBytes();

			if (this.isValidInstrumentMethod(type, method) == false) {
				return instByteStream;
			}

			InstProcessor instHandler = new InstProcessor(this.cg, this.cpg, javaClass, method, type,
					captureParameterPos);

			// The returned class is serialized for the caller, while the patch itself stays in the
			// shared cg for later calls.
			javaClass = instHandler.patchMethod();

			instByteStream = javaClass.getBytes();
		} catch (Exception e) {
			Logger.warn(e.getMessage());
		}
		return instByteStream;
	}

	/**
	 * Appends one "className,loaderClassName" line per load to a file named by timestamp and agent
	 * name. Tracing of the current thread is turned off during the write and set back to true
	 * afterwards, even after an error.
	 */
	private void dumpDynamicLoadClassList() {
		FileOutputStream fo = null;
		String fileName = null;
		TraceObjects tos = null;

		try {
			// suspend tracing of this thread while writing the list
			tos = TraceThread.getThreadTraceObjects();
			if (tos != null) {
				tos.traceEnable = false;
			}

			if (Config.loadingClassListEnable) {
				fileName = Config.loadingClassListDir + File.separator + this.timeStamp + "_load_classes_"
						+ Config.getAgentName() + ".txt";
				// The file is opened in append mode, so lines from every load add up in the same
				// file.
				fo = new FileOutputStream(fileName, true);
				fo.write((this.className + "," + this.classLoaderClassName + "\n").getBytes());
				fo.close();
			}
		} catch (Exception e) {
			Logger.warn(e.getMessage());
		} catch (Error e) {
			Logger.error(e.getMessage());
		} finally {
			FileUtil.close(fo);
		}

		if (tos != null) {
			tos.traceEnable = true;
		}
	}

	/**
	 * Dumps only when the byte length changed.
	 */
	private void dumpInstClass(int type, LoadClass loadClass, byte[] byteStream, DynamicProfileConfigItem dpci) {
		this.dumpInstClass(type, loadClass, byteStream, false, dpci);
	}

	/**
	 * Length is the only test of change, so a patch that keeps the same size counts as unchanged
	 * and is neither marked nor dumped unless alwaysDump is set.
	 */
	private void dumpInstClass(int type, LoadClass loadClass, byte[] byteStream, boolean alwaysDump,
			DynamicProfileConfigItem dpci) {

		TraceObjects tos = null;
		FileOutputStream fo = null;
		String fileName = null;

		if (alwaysDump == false && this.orgClassLength == byteStream.length) {
			return;
		}

		if (loadClass != null && this.orgClassLength != byteStream.length) {
			loadClass.setInjection(true);
			loadClass.setInstSize(byteStream.length);
		}

		if (Config.instClassDumpEnable == false) {
			return;
		}

		try {
			if (Config.instClassDumpEnable) {

				// This thread's tracing is paused while the agent writes its own dump files, and
				// set back to true at the end.
				tos = TraceThread.getThreadTraceObjects();
				if (tos != null) {
					tos.traceEnable = false;
				}

				fileName = Config.instClassDumpDir + File.separator + Config.getAgentName() + "_" + this.timeStamp
						+ "_inst_classes" + ".txt";
				fo = new FileOutputStream(fileName, true);

				if (dpci == null) {
					// If building the log line throws, for example when type has no TYPE_DESC
					// entry, the error is ignored and the class file is still written.
					try {
						fo.write((Constants.dateFormat1.format(new Date(System.currentTimeMillis()))
								+ (retransform ? ", Retransform, " : ", Transform, ")
								+ "type=" + Constants.TYPE_DESC[type] + ", className=" + className
								+ ",N/A, caller=" + classLoaderClassName + "\n").getBytes());
					} catch (Exception ignore) {
					}
				} else {
					fo.write((Constants.dateFormat1.format(new Date(System.currentTimeMillis()))
							+ (retransform ? ", Retransform, " : ", Transform, ")
							+ dpci.toInjectionClassMsg(className, classLoaderClassName) + "\n").getBytes());
				}

				fo.close();
				// The dotted name becomes a path under the dump directory; for example, "a.b.C" is
				// written as "a/b/C" with ".class".
				FileUtil.writeByteCode(Config.instClassDumpDir, className.replaceAll("\\.", "/"), byteStream, ".class");
			}
		} catch (Exception e) {
			Logger.warn(e.getMessage());
		} finally {
			FileUtil.close(fo);
		}

		if (tos != null) {
			tos.traceEnable = true;
		}
	}
}

/*
 * Decides, for a class given with its name, loader and bytes, whether and how to rewrite its
 * bytecode with BCEL, and returns either the input bytes or the rewritten ones. instrument()
 * records the load in the shared static list and map, then checks fixed class names, the
 * connection registry, EJB settings and dynamic profile configs in a fixed order to pick an
 * integer type code. It hands that code to instrumentClass(), which rebuilds the ClassGen state
 * and calls instrumentMethod() for each chosen method. MethodInstrumenter rewrites one method at a
 * time on the shared classGen. recordInstrumentation() marks the LoadClass as injected when the
 * size changed, and can also append a dump line and write the class file.
 */
package com.dalrimex.j2ee.agent.bcel;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.ConfigSet;
import com.dalrimex.j2ee.agent.bcel.entity.ConnectionClassRegistry;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.bcel.fetch.ConnectionHookWeaver;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.FileOps;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

public class ClassInstrumenter {
	
	/**
	 * Every LoadClass created, in load order; shared by all instances and only added to here,
	 * alongside loadClassMap, which indexes the same objects by class name.
	 */
	public static ArrayList loadClassList = new ArrayList();
	/**
	 * Maps a class name to its LoadClass, so a class seen again reuses its entry and only has its
	 * counter and sizes updated.
	 */
	public static HashMap loadClassMap = new HashMap();
	
	/**
	 * Working state for the class being rewritten. instrumentClass() resets it on each call and
	 * may rebuild it after adding an agent method. Every MethodInstrumenter writes into this same
	 * classGen, so rewrites of several methods add up.
	 */
	private ClassGen classGen;
	private ConstantPoolGen constantPoolGen;
	private Method[] methods;
	private String agentId=null;
	private String className = null;
	private boolean retransform = false;
	private ClassLoader classLoader = null;
	private String callerName = "";
	private boolean debugFlag = false;
	/**
	 * Replaced by each rewrite step; originalLength keeps the input length so
	 * dumpInstrumentedClass can tell whether anything changed, and stays -1 when no bytes are
	 * given.
	 */
	private byte[] classBytes = null;
	private int originalLength =-1;	
	
	/**
	 * callerName is the loader's class name, or empty for a null loader; a null loader also makes
	 * instrument() skip the LoadClass bookkeeping.
	 */
	public ClassInstrumenter(String agentId, boolean retransform, ClassLoader classLoader, String name,byte[] classBytes,boolean debugFlag) {
		this.agentId = agentId;
		this.retransform = retransform;
		this.classLoader=classLoader;
		this.className =name;
		this.classBytes=classBytes;
		this.debugFlag=debugFlag;
		if(classLoader != null){
			this.callerName = classLoader.getClass().getName();
		}
		if(classBytes != null){
			this.originalLength=classBytes.length;
		}
	}
	/**
	 * Runs the checks in a fixed order and returns at the first one that rewrites the class. An
	 * exception caught at the outer level is logged and the current classBytes are returned, so a
	 * failure never stops the class from loading. A step that fails inside its own try falls
	 * through to the later checks.
	 */
	public byte[] instrument() {

		try{
			String classNameUpper =className.toUpperCase();
			// Names ending in STUB or SKEL, in any letter case, are returned untouched before any
			// bookkeeping, e.g. a class named FooStub.
			if (classNameUpper.endsWith("STUB") || classNameUpper.endsWith("SKEL")) return classBytes;
			
			if(Config.loadingClassListEnable){
				writeLoadClassList();
			}	
			
			// ignoreFlag is set when the name contains any configured ignore pattern as a
			// substring; it only suppresses the LoadClass bookkeeping, not the later
			// instrumentation.
			boolean ignoreFlag=false;
			if(Config.loadingClassIgnorePattens != null && Config.loadingClassIgnorePattens.size() > 0){
				String pattent =null;
				for(int i=0 ; i < Config.loadingClassIgnorePattens.size(); i++){			
					pattent=(String)Config.loadingClassIgnorePattens.get(i);
					if(className.indexOf(pattent) >-1){
						ignoreFlag = true;
					}
				}				
			}	
			
			LoadClass loadClass =null;
			// With a null loader or an ignored name, loadClass stays null, and every later
			// recordInstrumentation call accepts that.
			if(ignoreFlag == false && this.classLoader != null) {
				loadClass = (LoadClass)loadClassMap.get(this.className);
				if(loadClass == null){
					loadClass =  new LoadClass(this.className,this.callerName);
					loadClassList.add(loadClass);
					loadClassMap.put(this.className,loadClass);
					
					// Turns a.b.C into the resource path /a/b/C.class to record where the class
					// file came from; a failed lookup just leaves the file name unset.
					String resPath = new StringBuffer("/").append(this.className.replace('.','/')).append(".class").toString();			
	    			try{	    				
	    				URL res = this.classLoader.getResource(resPath);	    					    			
	    				if(res != null){
	    					loadClass.setFileName(res.getFile());
	    				}
	    			}catch(Exception ex){
	    			}  
				}
				// Each load increments the count and resets the injection flag and both sizes to
				// the input length; recordInstrumentation overwrites them later if the bytes
				// change.
				loadClass.loadingCount++;
				loadClass.setInjection(false);
				loadClass.setSize(this.classBytes.length);
				loadClass.setInstSize(this.classBytes.length);
			}
			
			
			// Names containing this substring are returned after bookkeeping but before parsing.
			if(this.className.indexOf("_oracle_") >-1){
				return classBytes;
			}				
			
			
			JavaClass javaClass=null;
			try{
				javaClass = ClassWeaver.parseClass(this.className,this.classBytes);
			}catch(Exception ex){
				Logger.warn("InstUtil.createByteCodeToJavaClass Error className="+className+",msg="+ex.getMessage());
			}
			// A class BCEL cannot parse is returned as given.
			if(javaClass ==null) return classBytes;  //parse error
			
			// A fixed set of page and servlet base classes gets type 2: instrumentClass adds the
			// servlet agent method and rewrites the first matching public service method.
			if(this.className.equals("weblogic.servlet.jsp.JspBase") ||
			   this.className.equals("jeus.servlet.jsp.HttpJspBase") ||
			   this.className.equals("com.ibm.ws.webcontainer.jsp.runtime.HttpJspBase") ||
			   this.className.equals("com.ibm.ws.jsp.runtime.HttpJspBase") ||
			   this.className.equals("com.sun.jsp.runtime.HttpJspBase") ||
			   this.className.equals("org.apache.jasper.runtime.HttpJspBase") ||
			   this.className.equals("oracle.jsp.runtimev2.JspServlet") ||
			   this.className.equals("com.caucho.jsp.JavaPage") ||
			   this.className.equals("com.caucho.jsp.Page") ||
			   this.className.equals("org.apache.struts2.dispatcher.Dispatcher") ||
			   this.className.equals("jrun.jsp.runtime.HttpJSPServlet") ||
			   this.className.equals("org.gjt.jsp.JSPServlet")
			   ){
	
				try{
					this.classBytes = instrumentClass(this.className,this.classBytes,2, false,null,null);	
					recordInstrumentation(2,loadClass,this.classBytes,null);
					return this.classBytes;
				}catch(Exception e){
				}				
			}
			
			// The servlet API base class gets type 1, which follows the same path as type 2.
			if(this.className.equals("javax.servlet.http.HttpServlet")){
				try{
					this.classBytes = instrumentClass(this.className,this.classBytes,1, false,null,null);
					recordInstrumentation(1,loadClass,this.classBytes,null);
					return this.classBytes;
				}catch(Exception e){
				}				
			}	
			
			// Only when the driver patch flag is on. The three listed public statement classes get
			// their constructors made public, are recorded as type 8 and are returned. The
			// concrete connection class gets a default constructor and is re-parsed, so the
			// classification below sees the new bytes.
			if(Config.traceJdbcOracleDriverPatchEnable){
				if(javaClass.isPublic()){
					if(this.className.equals("oracle.jdbc.driver.OracleStatement") ||
						this.className.equals("oracle.jdbc.driver.OraclePreparedStatement") ||
						this.className.equals("oracle.jdbc.driver.OracleCallableStatement")){
							this.classBytes  = ClassWeaver.makeConstructorsPublic(javaClass);
							recordInstrumentation(8,loadClass,this.classBytes,null);
							return this.classBytes;
						}
				}
				if(this.className.equals("oracle.jdbc.driver.OracleConnection")){
					if(!javaClass.isAbstract()){ 
						this.classBytes = ClassWeaver.addDefaultConstructor(javaClass);
						javaClass = ClassWeaver.parseClass(this.className, this.classBytes);
					}
	
				}				
			}	
			
	
			// classifyConnection returns -1 for no match; any other code injects the connection
			// hook and is recorded, and codes other than 100 go on to the later checks with the
			// hooked bytes.
			int connectionType = ConnectionClassRegistry.classifyConnection(javaClass);
			if(connectionType != -1){
				this.classBytes = ClassWeaver.injectConnectionHook(javaClass, connectionType);
				recordInstrumentation(connectionType,loadClass,this.classBytes,null);
			}
			
			// Code 100 also runs type 5, which adds the close-connection agent method and rewrites
			// close()V.
			if(connectionType  == 100){
				try{
					this.classBytes = instrumentClass(this.className,this.classBytes,5, false,null,null);					
					recordInstrumentation(connectionType,loadClass,this.classBytes,null);
					
					return this.classBytes;
				}catch(Exception e){
				}				
			}
			
	
	
			// For the two pool classes listed, the current bytes are re-parsed and passed through
			// ConnectionHookWeaver first. All three classes then get type 4, which rewrites only
			// the getConnection/connect signatures listed there.
			if(this.className.equals("java.sql.DriverManager") ||
			   this.className.equals("weblogic.jdbc.pool.Driver") ||
			   this.className.equals("org.apache.commons.dbcp.PoolingDataSource") ){
				
			   try{
					if(this.className.equals("weblogic.jdbc.pool.Driver") ||
					   this.className.equals("org.apache.commons.dbcp.PoolingDataSource")){
						JavaClass newJavaClass = ClassWeaver.parseClass(this.className,this.classBytes);
						ConnectionHookWeaver  ci = new ConnectionHookWeaver(this.className,newJavaClass);
						this.classBytes  = ci.instrument();	
					}
				
				   this.classBytes = instrumentClass(this.className,this.classBytes,4, false,null,null);
				   recordInstrumentation(4,loadClass,this.classBytes,null);
	
				   return this.classBytes;
			   }catch(Exception e){
				   Logger.warn(e.getMessage());
			   }
			}
			
			// Socket gets type 32 (timed connect and close) and is returned without
			// recordInstrumentation, so its LoadClass is neither marked injected nor dumped.
			if(this.className.equals("java.net.Socket") ){
				try{				
					this.classBytes = instrumentClass(this.className,this.classBytes,32, false,null,null);					
					return this.classBytes;
				}catch(Exception e){
					Logger.warn(e.getMessage());
				}				
			}
	
			// The listed result set class gets type 16, which maps its navigation and close
			// methods to their own codes.
			if(this.className.equals("oracle.jdbc.driver.OracleResultSetImpl") ){
				try{				
					this.classBytes = instrumentClass(this.className,this.classBytes,16, false,null,null);					
					recordInstrumentation(16,loadClass,this.classBytes,null);
					
					return this.classBytes;
				}catch(Exception e){
					Logger.warn(e.getMessage());
				}				
			}
			
			
			// EJB matching runs only when an interface name is configured. With name patterns set,
			// the class name must contain one of them; without patterns every class matches except
			// names with the two prefixes listed. A match must then directly declare the
			// configured interface, since getInterfaceNames lists only declared interfaces, to get
			// type 27.
			if(Config.ejbSessionClassInterfaceName != null){
				boolean matchPatterns = false;
				try{
					String[] ifnames=null;				
					if(Config.ejbSessionClassNamePatterns != null){
	
						String patten = null;
						for(int i=0 ; i < Config.ejbSessionClassNamePatterns.size() ; i++){
							patten=(String)Config.ejbSessionClassNamePatterns.get(i);
							if(this.className.indexOf(patten) >-1){
								matchPatterns= true;
								break;
							}
						}
						
					}else{
						matchPatterns =true;
						if(this.className.startsWith("$"))matchPatterns  = false;
						else if(this.className.startsWith("weblogic"))matchPatterns  = false;						
					}				
					
					if(matchPatterns){
						ifnames= javaClass.getInterfaceNames();
						for(int i=0 ; i < ifnames.length ; i++){
							if(ifnames[i].equals(Config.ejbSessionClassInterfaceName)){
								this.classBytes = instrumentClass(this.className,this.classBytes,27, false,null,null);
								recordInstrumentation(27,loadClass,this.classBytes,null);	
								
								return this.classBytes;
							}
						}
					}				
					
				}catch(Exception e){
					Logger.warn(e.getMessage());
				}			
			}		 	   			
			   		
			
	
	
			// A config set flagged hasNjConfig can claim the class through findInjectionConfig.
			// That match is rewritten as type 3 with the item's interfaceMatch flag, and the item
			// is passed to the dump so the dump line describes the target.
			DynamicProfileConfig nitem =null;			
			ConfigSet configSet = Config.dynamicProfileManager.getConfigSet();			
			if(configSet != null && configSet.hasNjConfig){
				nitem =configSet.findInjectionConfig(javaClass);			
				if(nitem != null){
					this.classBytes = instrumentClass(this.className,this.classBytes,3, nitem.interfaceMatch,nitem,null);		
					recordInstrumentation(3,loadClass,this.classBytes,nitem);				
					return this.classBytes;
				}
			}
	
			
			DynamicProfileConfig xitem =null;
			DynamicProfileConfig item =null;
			int injectType = -1;
			// Web application classes default to type 41 when apcWebappClasses is on; a matching
			// dynamic profile config then overrides it with its own type.
			if(loadClass != null && Config.apcWebappClasses == true && loadClass.isWebAppClass()){				
				injectType = 41;
			}
			
			configSet = Config.dynamicProfileManager.getConfigSet();		
			if(configSet != null){		
				item =configSet.findConfig(this.className, javaClass);			
				if(item != null){				
					injectType = item.type;			
				}
			}
			
	
			// Exclusion is checked only for types other than 42 and 3. An exclude item with any
			// scope but 3 cancels instrumentation; one with scope 3 keeps the type and is passed
			// on as xitem. For example, type 41 with a scope-3 exclude stays 41 and only that
			// item's methods are skipped, while the same item with scope 1 sets the type to -1.
			if(injectType > -1 && injectType != 42 && injectType != 3){		
				configSet = Config.dynamicProfileManager.getExcludeConfigSet();
				if(configSet != null){		
					xitem =configSet.findConfig(this.className, javaClass);		
	
					if(xitem != null){					
						if(xitem.scope != 3){
							injectType = -1;
						}
					}
				}
			}	
			
	
			
			// Under type 41, class names with $ after the first character are not rewritten.
			if(this.className.indexOf("$") > 0 && injectType == 41 ){
				return classBytes;
			}
	
			// An unknown type reaches the default branch of instrumentClass and comes back
			// unchanged; recordInstrumentation then does nothing, because the length still
			// matches.
			if (injectType > -1) {
				try {				
					this.classBytes = instrumentClass(this.className,this.classBytes,injectType,false,item,xitem);
					recordInstrumentation(injectType,loadClass,this.classBytes,item);	
					return this.classBytes;
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
			}						
	
		}catch(Exception e){
			Logger.warn(e.getMessage());
		}	
		
		return this.classBytes;
	}
	
	
	/**
	 * Parses the given bytes, resets classGen, constantPoolGen and methods from them, and
	 * dispatches on type. Each instrumentMethod result replaces clazz, and because every rewrite
	 * works on the same classGen, the last result holds all methods rewritten so far; if no method
	 * matches, the input comes back. Interfaces are returned as given, and any exception is logged
	 * with its stack trace, after which the latest clazz is returned.
	 */
	public byte[] instrumentClass(String className,byte[] clazz, int type,boolean interfaceMatch,DynamicProfileConfig item,DynamicProfileConfig xitem) {			
	
		try {	
			JavaClass javaClass = ClassWeaver.parseClass(className,clazz);	
			if (!javaClass.isClass() && javaClass.isInterface())
				return clazz; 

			this.classGen = new ClassGen(javaClass);
			this.constantPoolGen = this.classGen.getConstantPool();
			this.methods = javaClass.getMethods();
	
			switch (type) {			
			// Types 1 and 2 first add the servlet agent method; if that yields a new class, the
			// working state is rebuilt so the loop and the rewrite see the added member. Only the
			// first public method named service, or the named alternative for the two classes
			// listed, is rewritten, and then the loop stops.
			case 1:
			case 2:
				JavaClass newJavaClass = ClassWeaver.addAgentMethod(javaClass,ConnectionClassRegistry.servletAttachClass,ConnectionClassRegistry.traceBeginServletMethod);
				if(newJavaClass != null){
					javaClass = newJavaClass;
					this.classGen = new ClassGen(javaClass);
					this.constantPoolGen = this.classGen.getConstantPool();
					this.methods = javaClass.getMethods();
				}	
				for (int i = 0; i < this.methods.length; i++) {	
					Method method = this.methods[i];
					if (method != null){
						if(method.isPublic()){
							if (method.getName().equals("service")){					
								clazz = instrumentMethod(javaClass, method, type);
								break;
							}else if(className.equals("org.apache.struts2.dispatcher.Dispatcher") &&  method.getName().equals("serviceAction")){		
								clazz = instrumentMethod(javaClass, method, type);				
								break;
							}else if(className.equals("com.caucho.jsp.Page") &&  method.getName().equals("pageservice")){		
								clazz = instrumentMethod(javaClass, method, type);				
								break;
							}				
						}
					}
				}				
				break;		
			// Types 3 and 42 need both a current config set and an item. Every method the item
			// matches is logged and then rewritten, with the item's capturePosition as the mode.
			case 3:
			case 42:
				
				ConfigSet ss = Config.dynamicProfileManager.getConfigSet();
				
				if(ss  != null && item != null){
		            
					for (int i = 0; i < this.methods.length; i++) {	
						Method method = this.methods[i];				
						String mName = method.getName();
						if(item.matchesMethod(className, method)){

							Logger.info(item.describeInjection(this.retransform,className,method,this.callerName));
							
							clazz = instrumentMethodMode(javaClass, method, type, item.capturePosition);
						   
						}					
					}	
					
				}						
				break;
			// Type 4 rewrites only three exact shapes that return Connection:
			// getConnection(String, Properties, ClassLoader), connect(String, Properties) and
			// getConnection() with no arguments; other overloads are left alone.
			case 4:
				try{
					for (int i = 0; i < this.methods.length; i++) {	
						Method method = this.methods[i];				
						String mName = method.getName();				
						if(mName.equals("getConnection") || mName.equals("connect")){				
							if(mName.equals("getConnection") && method.getSignature().equals("(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/ClassLoader;)Ljava/sql/Connection;")){
								clazz = instrumentMethod(javaClass, method, type);								
							}
							if(mName.equals("connect")){
								if(method.getSignature().equals("(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;")){
									clazz = instrumentMethod(javaClass, method, type);								
								}							
							}	
							if(mName.equals("getConnection")){
								if(method.getSignature().equals("()Ljava/sql/Connection;")){
									clazz = instrumentMethod(javaClass, method, type);								
								}							
							}
						}
					}				
				}catch(Exception e){
					Logger.warn(e.getMessage());
				}			
				break;
	
			// Type 5 skips the abstract form of the listed connection class, adds the
			// close-connection agent method, and rewrites only close()V, as type 7. type is reset
			// to -1 on each pass, so a method that does not match is never passed on.
			case 5:
				try {					
					if(javaClass.isAbstract() && className.equals("oracle.jdbc.driver.OracleConnection")){
						break;
					}
										
					newJavaClass = ClassWeaver.addAgentMethod(javaClass,ConnectionClassRegistry.connectionAttachClass,ConnectionClassRegistry.closeConnectionMethod);
					
					if(newJavaClass != null){
						javaClass = newJavaClass;
						this.classGen = new ClassGen(javaClass);
						this.constantPoolGen = this.classGen.getConstantPool();
						this.methods = javaClass.getMethods();
					}				
					
					for (int i = 0; i < this.methods.length; i++) {	
						type=-1;
						Method method = this.methods[i];		
						if (method.getName().equals("close") && method.getSignature().equals("()V")) {
							type=7;
						}
						
						if(type > -1) {
							clazz = instrumentMethod(javaClass, method, type);
						}	
					}
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
				break;
			// Type 16 maps result set methods to three codes: next to 16, close to 19, and cursor
			// moves such as absolute or previous to 15, for every overload of those names.
			case 16:
				try {
					for (int i = 0; i < this.methods.length; i++) {	
						Method method = this.methods[i];				
						String mName = method.getName();					
						if(mName.equals("next")) {							
							clazz = instrumentMethod(javaClass, method, 16);
						}else if(mName.equals("close")){
							clazz = instrumentMethod(javaClass, method, 19);
						}else if(mName.equals("first") ||
								 mName.equals("last") ||
								 mName.equals("absolute") ||
								 mName.equals("relative") ||
								 mName.equals("previous") 							
								){
							clazz = instrumentMethod(javaClass, method, 15);
						}
					}
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
				break;	
			// Type 27 picks methods by name: those in a configured list, or, with no list, every
			// method except names starting with ejb and setSessionContext. A method whose name
			// contains any filter substring is then dropped. For example, with no list and the
			// filter Internal, doWork is rewritten while doInternalWork and ejbCreate are not.
			case 27:
				
				ArrayList methodNames = Config.ejbSessionClassMethodNames;
				ArrayList methodNameFilters = Config.ejbSessionClassMethodNameFilters;
								
				for (int i = 0; i < this.methods.length; i++) {	
					Method method = this.methods[i];				
					String mName = method.getName();
					boolean mdMathFlag =false;
					if(methodNames !=null){
						for(int x=0 ; x < methodNames.size(); x++ ){
							if(mName.equals((String)methodNames.get(x))){
								mdMathFlag=true;
								break;
							}
						}											
					}else{
						mdMathFlag=true;
						if(mName.startsWith("ejb")) mdMathFlag=false;
						else if(mName.equals("setSessionContext")) mdMathFlag=false;						
					}
					
					if(mdMathFlag == true && methodNameFilters != null){
						for(int x=0 ; x < methodNameFilters.size(); x++ ){
							if(mName.indexOf((String)methodNameFilters.get(x)) > -1){
								mdMathFlag=false;
								break;
							}
						}											
					}
					
					if(method != null && mdMathFlag){																
						clazz = instrumentMethod(javaClass, method, type);										
					}
					
				}										
				break;
				
			// Type 32 rewrites connect(SocketAddress, int) as 32 and every close overload as 33;
			// the per-method code is reset on each pass.
			case 32:
				try {
					for (int i = 0; i < this.methods.length; i++) {	
						type=-1;
						Method method = this.methods[i];				
						String mName = method.getName();	
						
						
						//public  java.net.Socket(SocketAddress endpoint, int timeout) throws java.io.IOException
						//public void close() throws java.io.IOException;
						if(mName.equals("connect")){							
							if(method.getSignature().equals("(Ljava/net/SocketAddress;I)V")){
								type=32;
							}
							
						}else if(mName.equals("close")){
							type=33;
						}	
			
						if(type > -1) {
							clazz = instrumentMethod(javaClass, method, type);			
						}
						
						
					}				
					
				} catch (Exception e) {
					Logger.warn(e.getMessage());
				}
				break;	
			// Type 41 skips constructors, static initialisers and the values/valueOf methods.
			// Without an item, only public methods are rewritten. With an item, its access level
			// narrows the candidates: package-private allows any, public allows only public, and
			// protected allows public or protected. Then a null methodName takes every candidate,
			// while otherwise matchesMethod must accept the method. Finally, a method that xitem
			// matches is skipped.
			case 41:
				for (int i = 0; i < this.methods.length; i++) {	
					Method method = this.methods[i];				
					String mName = method.getName();
					
					boolean mdMathFlag  = false;	
					if (method != null && 
							!method.getName().equals("<init>") && 
							!method.getName().equals("<clinit>") &&
							!mName.equals("values") &&
							!mName.equals("valueOf") 
					){						
						
						boolean check = true;	
						
						if(item == null){						
							if(method.isPublic()){
								mdMathFlag  = true;
							}else{
								check = false;
							}						
						}else{
				
							if(item.isPackagePrivate()){
								//NO check
							}else if(item.isPublic()){
								if(!method.isPublic()) check = false;
							}else if(item.isProtected()){
								// public or protected
								if(!method.isPublic() && !method.isProtected()){
									check = false;
								}						
							}
				
							if(check){							
								if(item.methodName == null){
									mdMathFlag=true;
								}else if (item.matchesMethod(className,method)){
									mdMathFlag=true;
								}													
							}
							
						}
						
						if(mdMathFlag){
							Logger.debug("DynamicProfile START >mehtod="+className+method.getName()+", dynamicProfileConfigItem="+item);	
							
							if(xitem == null){
								clazz = instrumentMethod(javaClass, method, type);
							}else if(!xitem.matchesMethod(className,method)){
								clazz = instrumentMethod(javaClass, method, type);													
							}
							
						}					
						
					}					
				}
				
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
		return clazz;
	}
	
	
	/**
	 * Renders the argument types as a short list with package prefixes removed, e.g.
	 * (java.lang.String, int[]) becomes (String,int[]); a method with no arguments gives ().
	 */
	private String buildArgSignature(MethodGen mg) {
		String tmp = null;
		StringBuffer sb = new StringBuffer();	
		Type[] types = mg.getArgumentTypes();
		int pos =-1;
		
		sb.append("(");	
		
		for(int i=0 ; i < types.length; i++){	
			
			tmp = Utility.signatureToString(types[i].getSignature());
			pos   =tmp.lastIndexOf(".");
			if(pos>-1){
				tmp = tmp.substring(pos+1);
			}
			
			sb.append(tmp);
			if(i < types.length-1) sb.append(",");
		}
		sb.append(")");
		
		return sb.toString();
	}	
	
	
	
	/**
	 * Rejects constructors unless type is 5, abstract or native methods, and methods with the
	 * volatile bit, which on methods is the bridge flag. It also rejects names containing Stub.
	 */
	private boolean isInstrumentable(int type, Method method) {		
		if (method.getName().equals("<init>") && type != 5)
			return false;
		if (method.isAbstract() || method.isNative() || method.isVolatile())
			return false;
		if (method.getName().indexOf("Stub") >= 0)
			return false;
		// Methods with 51200 bytes of bytecode or more are skipped; the JVM caps a method at 65535
		// bytes, so added code there has little room.
		if (method.getCode().getCode().length >= 51200)
			return false;
		
		return true;
	}
	

	/**
	 * Every fixed-type rewrite uses mode 1; only types 3 and 42 pass a config's capture position
	 * instead.
	 */
	private byte[] instrumentMethod(JavaClass javaClass, Method method, int type) {
		return instrumentMethodMode(javaClass,method,type,1);
	}
	
	
	/**
	 * Takes a snapshot from the current classGen rather than from javaClass, so earlier rewrites
	 * are kept. MethodInstrumenter gets the shared classGen and constant pool, and its result
	 * supplies the new bytes; if it throws, the snapshot is returned after logging.
	 */
	private byte[] instrumentMethodMode(JavaClass javaClass, Method method, int type,int mode) {	
		byte[] b = null;
		MethodInstrumenter mi;	
		
		try {

			b = this.classGen.getJavaClass().getBytes();
			// A skipped method returns the bytes built so far in classGen.
			if (!isInstrumentable(type, method))
				return b;
			mi = new MethodInstrumenter(this.classGen, this.constantPoolGen,javaClass, method, type,mode);
			b  = mi.instrument().getBytes();
			
		}catch(Exception e){
			Logger.warn(e.getMessage());
		}
		
		
	
		return b;
	}
	
	
	/**
	 * Appends one line, the class name and the caller loader name, to a per-agent file, e.g. a
	 * line a.b.C,loader in dir/A1_load_classes_name.txt. Tracing for the current thread is
	 * switched off around the write so the write is not picked up by tracing, and is switched back
	 * on afterwards; Errors are caught and logged too.
	 */
	private void writeLoadClassList(){
		String fileName=null;
		FileOutputStream os =null;
		String s =null;
		TraceObjects cto = null;
		
		try{
			cto = TraceThread.getThreadTraceObjects();			
			if(cto != null) cto.traceEnable = false;	
			
			if(Config.loadingClassListEnable){
				fileName = new StringBuffer(String.valueOf(Config.loadingClassListDir)).append(File.separator).append(this.agentId).append("_load_classes_").append(Config.getAgentName()).append(".txt").toString();
				os = new FileOutputStream(fileName,true);
				s = new StringBuffer(String.valueOf(this.className)).append(",").append(this.callerName).append("\n").toString();				
				os.write(s.getBytes());				
			    os.close();
			}

		}catch(Exception e){
			Logger.warn(e.getMessage());
		}catch(Error e){			
			Logger.error(e.getMessage());
		}finally{
			if(os != null) try{ os.close(); }catch(Exception ce){}
		}
		
		if(cto != null) cto.traceEnable = true;			
	}
	
	/**
	 * Passes hourTrace as false, so nothing is recorded or dumped when the byte length did not
	 * change.
	 */
	private void recordInstrumentation(int type,LoadClass loadClass,byte[] newClassBytes,DynamicProfileConfig item) {
		dumpInstrumentedClass(type,loadClass,newClassBytes,false,item);
	}
	
	/**
	 * Marks loadClass as injected with its new size when the length changed, and can then dump the
	 * change. Dumping requires instClassDumpEnable; it appends a timestamped line holding either
	 * the TYPE_DESC text and caller or the item's describeTarget text. It then writes the bytes
	 * under a path built from the dotted name, e.g. a.b.C becomes a/b/C with .class.
	 */
	private void dumpInstrumentedClass(int type,LoadClass loadClass,byte[] newClassBytes,boolean hourTrace,DynamicProfileConfig item) {		
		String fileName =null;
		FileOutputStream os =null;
		
		TraceObjects cto = null;
		// Length is the only test for a change, so a rewrite that keeps the exact length counts as
		// unchanged.
		if(this.originalLength != newClassBytes.length){
			if(loadClass != null){
				loadClass.setInjection(true);
				loadClass.setInstSize(newClassBytes.length);
			}			
		}else{
			if(hourTrace == false) {
				return;
			}			
		}
		
		if(Config.instClassDumpEnable == false){
			return;
		}			

		try{			
			if(Config.instClassDumpEnable){					
				cto = TraceThread.getThreadTraceObjects();			
				if(cto != null) cto.traceEnable = false;		

				fileName = new StringBuffer(String.valueOf(Config.instClassDumpDir)).append(File.separator).append(Config.getAgentName()).append("_").append(this.agentId).append("_inst_classes").append(".txt").toString();
				os = new FileOutputStream(fileName,true);
				
				if(item == null){
					try{						
						String s =  new StringBuffer(Constants.dateFormat1.format(new Date(System.currentTimeMillis()))).append((this.retransform == true) ?", Retransform, "
								:", Transform, ").append("type=").append(Constants.TYPE_DESC[type]).append(", className=").append(this.className).append(",N/A, caller=").append(this.callerName).append("\n").toString();				
						os.write(s.getBytes());						
					}catch(Exception ee){
					}
				}else{
					String s =  new StringBuffer(Constants.dateFormat1.format(new Date(System.currentTimeMillis()))).append((this.retransform == true) ?", Retransform, "
							:", Transform, ").append(item.describeTarget(this.className,this.callerName)).append("\n").toString();				
					os.write(s.getBytes());					
				}   
			    os.close();
				FileOps.writeFile(Config.instClassDumpDir , this.className.replaceAll("\\.","/") , newClassBytes, ".class");	
			}

		}catch(Exception e){
			Logger.warn(e.getMessage());
		}finally{
			if(os != null) try{ os.close(); }catch(Exception ce){}
		}
		
		if(cto != null) cto.traceEnable = true;			
	}	
	
	
	
}

/*
 * Decides, for each class being loaded, whether to rewrite its bytecode with BCEL and returns
 * either the original bytes or the patched bytes. instrumentClass runs an ordered chain of checks:
 * name exclusions, fixed server, JDBC and socket class names, live-object types, session EJB and
 * daemon configuration, then application-class rules. The first branch that matches calls
 * instClass with a type code. instClass loads the class into the cg, cpg and allMethods fields,
 * picks the methods for that type and hands each one to instMethod, which patches it through
 * InstProcessor. Because those fields and jdcc are overwritten on every call, one instance handles
 * one class at a time; the static list and map of loaded classes are shared by all instances.
 */
package com.dalrimex.j2ee.agent.bcel;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.Apc2ClassConfig;
import com.dalrimex.j2ee.agent.bcel.entity.Apc2MethodConfig;
import com.dalrimex.j2ee.agent.bcel.entity.InstConstants;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonClassConfig;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonMethodConfig;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

public class BCELInst {
  /**
   * One LoadClass record per distinct class name seen with a non-null loader; entries are added
   * only after the hmLoadingClass check, so a name never appears twice.
   */
  public static ArrayList loadingClassList = new ArrayList();
  /**
   * Index of loadingClassList by class name; the check and both inserts happen inside one lock on
   * this map, so two threads loading the same name add only one record.
   */
  private static HashMap hmLoadingClass = new HashMap();
  /**
   * Set by instClass and read by instMethod; it is replaced whenever copyMethod returns a new
   * class, so patches are applied to the class that includes the copied method.
   */
  private ClassGen cg;
  private ConstantPoolGen cpg;
  private Method[] allMethods;
  /**
   * Assigned at the start of each instrumentClass call and used only to build the dump file names.
   */
  private String timeStamp = null;
  /**
   * Set by instrumentClass just before a TYPE_NONE_J2EE instClass call, which reads it instead of
   * taking the config as a parameter.
   */
  private JavaDaemonClassConfig jdcc = null;//for none-J2EE java daemon
  
  public BCELInst() {
    super();
  }

  /**
   * Returns the original bytes for null input, stub or skeleton names, unparseable classes, inner
   * classes not matched before the '$' filter, and classes no branch selects. A branch that throws
   * does not return; control falls through to the later checks with the bytes as they stand.
   */
  public byte[] instrumentClass(String timeStamp, String className, byte[] byteStream, ClassLoader caller, boolean isJDK78) {
    int type = -1;
    this.timeStamp = timeStamp;
    try {      
      // Kept so that dumpInstClass can tell whether a branch changed the class, by comparing
      // lengths.
      int orgClassLength = 0;//original length
      JavaClass javaClass = null;
      
      if(byteStream == null) {
        return byteStream;
      } else {
        orgClassLength = byteStream.length;
      }
      // The suffix test ignores case, so "com.x.AccountStub" and "com.x.Account_Skel" are returned
      // untouched, while "com.x.Stubs" is not.
      String upperCase = className.toUpperCase();
      if(upperCase.endsWith("STUB") || upperCase.endsWith("SKEL")) return byteStream;

      // dumpLoadClassList repeats this flag check, so this guard only saves the call.
      if(Config.loadingClassListEnable) {
        this.dumpLoadClassList(className, caller);
      }
      
      boolean bFind = false;
      
      // Ignore patterns are case-sensitive substrings; for example, "proxy" matches
      // "com.sun.proxy.$Proxy3". A match only suppresses the LoadClass record below; the class
      // still goes through every instrumentation check.
      if(Config.loadingClassIgnorePattens != null && Config.loadingClassIgnorePattens.size() > 0) {
        String tmp = null;
        Iterator iModIt = Config.loadingClassIgnorePattens.iterator();
        int idx = 0;
        while (iModIt.hasNext()) {
          tmp = (String) iModIt.next();
          idx = className.indexOf(tmp);
          if(idx > -1) {
            bFind = true;
            break;
          }
        }
      }
      
      LoadClass loadClass = null;
      // loadClass stays null for ignored classes and for a null loader, and dumpInstClass then
      // skips updating the record.
      if(!bFind && caller != null) {
        loadClass = new LoadClass(className, caller.getClass().getName());
        // Size and instrumented size start equal; dumpInstClass raises instSize only when the
        // bytes change.
        loadClass.setSize(byteStream.length);
        loadClass.setInstSize(byteStream.length);
        boolean isNewClass = false;
        synchronized(hmLoadingClass) {
          if(hmLoadingClass.get(loadClass.getClassName()) == null) {
            loadingClassList.add(loadClass);
            hmLoadingClass.put(loadClass.getClassName(), loadClass);
            isNewClass = true;
          }
        }
        // For a name already in the map, this new LoadClass is not stored, so later updates from
        // dumpInstClass land only on this local object.
        if(isNewClass) {
          
          StringBuilder sb = new StringBuilder();
          // For example, "com.acme.Foo" becomes "/com/acme/Foo.class".
          String newClassName = sb.append("/").append(className.replace('.', '/')).append(".class").toString();
          URL classUrl = null;
          try{
            classUrl = caller.getResource(newClassName);
            if(classUrl != null) {
              // The file part of the URL is checked later, when deciding whether the class counts
              // as a webapp class.
              loadClass.setFileName(classUrl.getFile());
            }
          } catch(Exception e) {
            
          }
        }
      }

      javaClass = null;
      try {
        // A parse failure prints the stack trace and leaves javaClass null, which returns the
        // original bytes on the next line.
        javaClass = InstUtil.createByteCodeToJavaClass(className, byteStream);
      } catch(Exception e) {
        e.printStackTrace();
      }
      if(javaClass == null) return byteStream;

      // exclude oracle.jsp....
      if (className.indexOf("_oracle_") > -1) {
        // Any name containing "_oracle_" stops here, before any of the branches below.
        return byteStream;
      }
      
      // for JSP 
      if (className.equals("weblogic.servlet.jsp.JspBase")
          || className.equals("jeus.servlet.jsp.HttpJspBase")
          || className.equals("com.ibm.ws.webcontainer.jsp.runtime.HttpJspBase")
          || className.equals("com.ibm.ws.jsp.runtime.HttpJspBase") 
          || className.equals("com.sun.jsp.runtime.HttpJspBase")
          || className.equals("org.apache.jasper.runtime.HttpJspBase")
          || className.equals("oracle.jsp.runtimev2.JspServlet")
          || className.equals("com.caucho.jsp.JavaPage") 
          || className.equals("com.caucho.jsp.Page") 
          || className.equals("jrun.jsp.runtime.HttpJSPServlet")
          || className.equals("org.gjt.jsp.JSPServlet")
          ) {
        // The JSP base classes of several containers share the copy-and-patch path in instClass;
        // if it throws, the empty catch sends control on to the later checks.
        try {
          byteStream = instClass(className, byteStream, Constants.TYPE_JSP, false);
          dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
          return byteStream;
        } catch (Exception e) {
        }
      }

      // for HTTP_SERVLET  
      if(className.equals("javax.servlet.http.HttpServlet") ) {
        // HttpServlet uses the same TYPE_SERVLET/TYPE_JSP case in instClass, so it also gets the
        // copied helper method and a patched service method.
        try {
          byteStream = instClass(className, byteStream, Constants.TYPE_SERVLET, false);
          dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
          return byteStream;
        } catch (Exception e) {
        }
      }
      
      //oracle -start
      if(Config.traceJdbcOracleDriverPatchEnable) {
        // The three public Oracle statement classes are patched by InstUtil directly and returned,
        // without going through instClass.
        if(javaClass.isPublic() && (className.equals("oracle.jdbc.driver.OracleStatement")
            || className.equals("oracle.jdbc.driver.OraclePreparedStatement")
            || className.equals("oracle.jdbc.driver.OracleCallableStatement"))
        ) {
            byteStream = InstUtil.patchOracleDriverMethod(javaClass);
            dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
            return byteStream;
        } else if(className.equals("oracle.jdbc.driver.OracleConnection") && !javaClass.isAbstract()) {
          // A concrete OracleConnection is rewritten and parsed again, so the live-object check
          // below sees the changed class; there is no return, so processing continues.
          byteStream = InstUtil.addEmptyConstructor(javaClass);
          javaClass = InstUtil.createByteCodeToJavaClass(className, byteStream);
        }
      }

      // getLiveObjectType gives -1 when the class is not a live object. Otherwise the class is
      // patched and dumped, and only the JDBC connection type returns below. Later checks that
      // read javaClass still see the class as parsed before this patch.
      type = InstConstants.getLiveObjectType(javaClass);
      if(type != -1) {
        byteStream = InstUtil.patchLiveObject(javaClass, type);
        dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
      }
      
      // live object type 100: trace its methods
      if(type == Constants.LIVE_OBJECT_JDBC_CONN_TYPE) {
        // On success, physical connection classes go on to have their no-argument close() patched.
        try {
          byteStream = instClass(className, byteStream, Constants.TYPE_JPCONN, false);
          dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
          return byteStream;
        } catch (Exception e) {
        }
      }

      // These are the connection factories whose getConnection or connect methods are matched by
      // signature in the TYPE_JCONN case.
      if(className.equals("java.sql.DriverManager")
          || className.equals("weblogic.jdbc.pool.Driver")
          || className.equals("org.apache.commons.dbcp.PoolingDataSource")
      ) {
        try {
          // The two pool classes are woven by ConnectionHookWeaver first; instClass then parses
          // the woven bytes again, because it always starts from the bytes it is given.
          if(className.equals("weblogic.jdbc.pool.Driver") ||
              className.equals("org.apache.commons.dbcp.PoolingDataSource")) {
            
            JavaClass javaClassTmp = InstUtil.createByteCodeToJavaClass(className, byteStream);
            byteStream = new ConnectionHookWeaver(className, javaClassTmp).instrument();
          }
          byteStream = instClass(className, byteStream, Constants.TYPE_JCONN, false);
          dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
          return byteStream;
        } catch (Exception e) {
          Logger.warn(e.getMessage());
        }
      }
      
      // Socket is patched for connect and close but is not passed to dumpInstClass, so it gets no
      // injection mark and no dump.
      if(className.equals("java.net.Socket")) try {
        byteStream = instClass(className, byteStream, Constants.TYPE_SOPEN, false);
        return byteStream;
      } catch(Exception e) {
        Logger.warn(e.getMessage());
      }
      
      if(className.equals("oracle.jdbc.driver.OracleResultSetImpl")) { // for fetch
        try {
          // Result set navigation and close methods are split into fetch, close and move types
          // inside instClass.
          byteStream = instClass(className, byteStream, Constants.TYPE_JRFETCH, false);
          dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
          return byteStream;
        } catch(Exception e) {
          Logger.warn(e.getMessage());
        }
      }

      // for Session EJB
      if(Config.ejbSessionClassInterfaceName != null) {

        // Selection runs in two steps. First, configured patterns are matched as substrings; with
        // no pattern list, every class qualifies except names starting with "$" or "weblogic".
        // Second, the class must declare the configured interface name exactly among its direct
        // interfaces. For example, "com.x.OrderBean implements com.x.OrderSession" is patched only
        // if that interface name is the one configured.
        boolean isInst = false;
        String configClassName = null;
        try {
          if(Config.ejbSessionClassNamePatterns != null) {
            for(int i = 0; i < Config.ejbSessionClassNamePatterns.size(); i++) {
              configClassName = Config.ejbSessionClassNamePatterns.get(i);
              if(className.indexOf(configClassName) > -1) {
                isInst = true;
                break;
              }
            }
          } else {
            isInst = true;
            if(className.startsWith("$") || className.startsWith("weblogic")) {
              isInst = false;
            }
          }

          if(isInst) {
            String interfaceName[] = javaClass.getInterfaceNames();
            for(int i = 0; i < interfaceName.length; i++) {
              if(interfaceName[i].equals(Config.ejbSessionClassInterfaceName)) {             
                byteStream = instClass(className, byteStream, Constants.TYPE_SEJBSVR, false);
                dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
                return byteStream;
              }
            }
          }          
        } catch(Exception e) {
          Logger.warn(e.getMessage());
        }
      }

      // for none-j2ee javadaemon
      if(Config.hmJavaDaemonStartTxConfig != null) {        
        // Exact class-name lookup; the result is stored in the field that instClass reads.
        jdcc = (JavaDaemonClassConfig)Config.hmJavaDaemonStartTxConfig.get(className);
        if(jdcc != null) {
          try {
            byteStream = instClass(className, byteStream, Constants.TYPE_NONE_J2EE, false);
            dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
            return byteStream;
          } catch(Exception e) {
            Logger.warn(e.getMessage());
          }
        } else if(Config.isJavaDaemonStartTxConfigInterface) {
          try {
            // Only directly declared interfaces are checked, in declaration order. The first one
            // with a config is used, with isInterface true, so only interface method configs
            // apply. If instClass throws, the loop moves on to the next interface.
            String interfaceName[] = javaClass.getInterfaceNames();
            for(int i = 0; i < interfaceName.length; i++) {
              jdcc = (JavaDaemonClassConfig)Config.hmJavaDaemonStartTxConfig.get(interfaceName[i]);
              if(jdcc != null) {
                try {
                  byteStream = instClass(className, byteStream, Constants.TYPE_NONE_J2EE, true);
                  dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
                  return byteStream;
                } catch(Exception e) {
                  Logger.warn(e.getMessage());
                }                
              }
            }
            
          } catch(Exception e) {
            Logger.warn(e.getMessage());
          }
        }
      }
      
      /*****************************************
       *  Filter
       */
      // only for top class(exclude inner class)
      if (className.indexOf("$") > 0) return byteStream;
      
      // Names containing '$' after the first character, such as "a.B$1", have already returned, so
      // only top-level classes reach the configured (APC2) and prefix-based rules.
      if(Config.hmApc2ClassConfig != null && Config.hmApc2ClassConfig.get(className) != null) {
        try {
          byteStream = instClass(className, byteStream, Constants.TYPE_APC2, false);
          dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
          return byteStream;          
        } catch(Exception e) {
          Logger.warn(e.getMessage());
        }         
      }

      // A class qualifies either as a webapp class loaded from a plain file or by a configured
      // name prefix; filter patterns can then remove it.
      boolean bApcClassInst = false;
      
      // For example, "/srv/app/WEB-INF/classes/com/x/A.class" qualifies, but
      // "file:/lib/x.jar!/com/x/A.class" does not, because of the '!'; a null file name never
      // qualifies.
      if(loadClass != null && Config.apcWebappClasses) {
        String fileName = loadClass.getFileName();
        if(fileName != null && fileName.indexOf('?') == -1 && fileName.indexOf('!') == -1) {
          bApcClassInst = true;
        }
      }

      // Prefixes are plain startsWith checks; "com.acme." selects "com.acme.web.Login".
      if(!bApcClassInst && Config.apcPrefix != null) {
        List<String> alApcList = Config.apcPrefix;
        String apcPrefix = null;
        for(int i = 0; i < alApcList.size(); i++) {
          apcPrefix = alApcList.get(i);
          if(className.startsWith(apcPrefix)) {
            bApcClassInst = true;
            break;
          }
        }
      }
      
      // Filters are substrings and override both ways of qualifying; the filter "Test" drops
      // "com.acme.UserTest".
      if(bApcClassInst) {
        List<String> alApcFilterPattenList = Config.apcFilterClassesPattens;
        String apcFilter = null;
        if(alApcFilterPattenList != null) {
          for(int i = 0; i < alApcFilterPattenList.size(); i++) {
            apcFilter = alApcFilterPattenList.get(i);
            if(className.indexOf(apcFilter) > -1) {
              bApcClassInst = false;
              break;
            }
          }
        }
      }
      
      if(!bApcClassInst) {
        return byteStream; // not an application class to instrument
      }
      try {
        byteStream = instClass(className, byteStream, Constants.TYPE_APC, false);
        dumpInstClass(loadClass, className, caller, byteStream, orgClassLength);
        return byteStream;          
      } catch(Exception e) {
        Logger.warn(e.getMessage());
      }         
    } catch(Exception e) {
      // Returns whatever byteStream holds at the point of failure, which may already include an
      // earlier patch such as the live-object one.
      Logger.warn(e.getMessage());
    }
    return byteStream;
  }
  
  /*
   * byte[] class 변환
   */
  public byte[] instClass(String className, byte[] byteStream, int type, boolean isInterface) {
    // Patches the methods of one class that match the type code and returns the last bytes
    // produced. Interfaces, and types whose setup fails or finds nothing, come back with the input
    // bytes.
    int jdbcType = -1;
    String methodName = null;
    try {
      JavaClass newJavaClass = null;
      JavaClass javaClass = InstUtil.createByteCodeToJavaClass(className, byteStream);

      // Interfaces have no method bodies to patch, so their bytes are returned as given.
      if (!javaClass.isClass() && javaClass.isInterface()) {
        return byteStream;
      }

      // Rebuilt on every call, because instMethod works on these fields rather than on its
      // arguments.
      this.cg = new ClassGen(javaClass);
      this.cpg = cg.getConstantPool();
      this.allMethods = javaClass.getMethods();
      switch (type) {
      case Constants.TYPE_JCONN: // getConnection / connect of driver manager and pool drivers
      try {
        // Three signatures are matched: getConnection(String, Properties, ClassLoader),
        // Driver-style connect(String, Properties) and the no-argument getConnection(). byteStream
        // is overwritten by each instMethod call, so the returned value is from the last patched
        // method; all calls share cg and cpg.
        for (int i =0; i < allMethods.length; i++) {
          Method method = allMethods[i];
          methodName = method.getName();
          if(methodName.equals("getConnection") || methodName.equals("connect")) {
            if(methodName.equals("getConnection") && method.getSignature().equals("(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/ClassLoader;)Ljava/sql/Connection;")) {
              byteStream = instMethod(javaClass, method, type);
            }
            if(methodName.equals("connect") && method.getSignature().equals("(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;") ) 
            {              
              byteStream = instMethod(javaClass, method, type);                            
            }
            
            if(methodName.equals("getConnection") && method.getSignature().equals("()Ljava/sql/Connection;") ) 
            {
              byteStream = instMethod(javaClass, method, type);                            
            }
          }
        }
      } catch(Exception e) {
        Logger.warn(e.getMessage());
      }
        break;
      case Constants.TYPE_SERVLET: // http servlet service
      case Constants.TYPE_JSP: // jsp service
        // copyMethod adds a helper method to the class. When it returns a class, cg, cpg and
        // allMethods are rebuilt from it so later patches include the copied method. When it
        // returns null, the class is left unpatched, since the begin call targets that method.
        newJavaClass = InstUtil.copyMethod(javaClass, InstConstants.ATTACH_HTTP_SERVLET_CLASS, 
            InstConstants.ATTACH_HTTP_SERVLET_METHOD);
        
        if(newJavaClass != null) {
          javaClass = newJavaClass;
          this.cg = new ClassGen(javaClass);
          this.cpg = cg.getConstantPool();
          this.allMethods = javaClass.getMethods();
        } else break;
        
        // Only the first public "service" method in the method table is patched, because the loop
        // breaks on it; on the Caucho Page class a "pageservice" method found before any service
        // method takes its place.
        for (int i =0; i < allMethods.length; i++) {
          Method method = allMethods[i];
          if(method != null  && method.isPublic()) {
            if(method.getName().equals("service")) {
              byteStream = instMethod(javaClass, method, type);
              break;
            } else if(className.equals("com.caucho.jsp.Page") && method.getName().equals("pageservice")) {
              byteStream = instMethod(javaClass, method, type);
              break;
            }
          }          
        }
        break;
      case Constants.TYPE_JRFETCH : // result set fetch
        try {
          // Matching is by name only, so every overload of next, close or the movement methods is
          // patched with its own type.
          for (int i =0; i < allMethods.length; i++) {
            Method method = allMethods[i];
            methodName = method.getName();
            if(methodName.equals("next")) {
              byteStream = instMethod(javaClass, method, Constants.TYPE_JRFETCH);
            } else if(methodName.equals("close")) {
              byteStream = instMethod(javaClass, method, Constants.TYPE_JRCLOSE);
            } else if (methodName.equals("first") || methodName.equals("last") || methodName.equals("absolute")
                || methodName.equals("relative") ||methodName.equals("previous")){
              byteStream = instMethod(javaClass, method, Constants.TYPE_JRMOVE);
            }
          }
        } catch(Exception e) {
          Logger.warn(e.getMessage());
        }
        break;
      case Constants.TYPE_JPCONN: // live object close
        try {
          // Only the abstract OracleConnection is skipped here; other abstract classes continue,
          // and their abstract methods are rejected later by isValidInstrumentMethod.
          if(javaClass.isAbstract() && className.equals("oracle.jdbc.driver.OracleConnection")) {
            // do not process for abstract class
            break;
          }
          
          newJavaClass = InstUtil.copyMethod(javaClass, InstConstants.ATTACH_LIVE_PHYSICAL_CONNECTION_CLASS, 
              InstConstants.ATTACH_LIVE_PHYSICAL_CONNECTION_CLOSE_BEGIN_CALL_METHOD);
          
          if(newJavaClass != null) {
            javaClass = newJavaClass;
            this.cg = new ClassGen(javaClass);
            this.cpg = cg.getConstantPool();
            this.allMethods = javaClass.getMethods();
          } else break;

          jdbcType = -1;
          for (int i =0; i < allMethods.length; i++) {
            jdbcType = -1;
            Method method = allMethods[i];
            methodName = method.getName();
            
            // Only the no-argument void close() is selected; close methods that take arguments
            // keep jdbcType at -1 and are left alone.
            if(methodName.equals("close") && method.getSignature().equals("()V") )
            {
              jdbcType = Constants.TYPE_JPCLOSE;
            }
            
            if(jdbcType > -1) {
              byteStream = instMethod(javaClass, method, jdbcType);
            }
          }
        } catch(Exception e) {
          Logger.warn(e.getMessage());
        }
        break;
        
      case Constants.TYPE_NONE_J2EE: // none-j2ee java daemon
        // jdcc comes from the preceding instrumentClass call; without it, there is nothing to
        // match.
        if(jdcc == null) {
          break;
        }

        for (int i =0; i < allMethods.length; i++) {
          Method method = allMethods[i];
          methodName = method.getName();
          
          // Method configs are looked up by name, so all overloads share one config, and the
          // signature check below tells them apart.
          JavaDaemonMethodConfig javaDaemonMethodConfig = jdcc.getMethodConfig(methodName);
          if(javaDaemonMethodConfig != null) {
            
            Logger.info("TYPE_NONE_J2EE className=" + className + ", isInterface=" + isInterface + " ,javaDaemonMethodConfig.isInterface()=" + javaDaemonMethodConfig.isInterface());
            // interface must match interface config, class must match class config
            if((isInterface || !javaDaemonMethodConfig.isInterface())
                && (!isInterface || javaDaemonMethodConfig.isInterface())
                && method != null && javaDaemonMethodConfig != null) {
              // check the method signature
              MethodGen mg = new MethodGen(method, javaClass.getClassName(), this.cpg);
              // The condition above requires the call's isInterface to equal the config's flag. A
              // config signature of "(*)" accepts any parameters; any other value must equal the
              // short form built from the method, such as "(String,int)". A mismatch skips just
              // this method.
              String signatureConfig = javaDaemonMethodConfig.getSignature();
              String signatureString = makeParamSignatureString(mg);
              if(!signatureConfig.equals("(*)")) {
                if(!signatureConfig.equals(signatureString)) {
                  if(isInterface) {
                    Logger.info("None J2EE Interface Match Fail : interface config=" + javaDaemonMethodConfig.getClassMethodName() + signatureConfig
                      + ", real class=" + className + "." + methodName + signatureString);                  
                  } else {
                    Logger.info("None J2EE Class Match Fail : " + javaDaemonMethodConfig.getClassMethodName() + signatureConfig
                      + ", real=" + signatureString);
                  }
                  continue;
                }
                else {
                  if(isInterface) {
                    Logger.info("None J2EE Interface Match Success : interface config=" + javaDaemonMethodConfig.getClassMethodName() + signatureConfig
                      + ", real class=" + className + "." + methodName + signatureString);                  
                  } else {
                    Logger.info("None J2EE Class Match Success : " + javaDaemonMethodConfig.getClassMethodName() + signatureString);
                  }
                }
                
              } else {
                if(isInterface) {
                  Logger.info("None J2EE Interface Match Success : interface config=" + javaDaemonMethodConfig.getClassMethodName() + signatureConfig
                    + ", real class=" + className + "." + methodName + signatureString);                  
                } else {
                  Logger.info("None J2EE Class Match Success : " + javaDaemonMethodConfig.getClassMethodName() + signatureString);
                }
              }
              // The capture position comes from the config; other types use the default of 1
              // through the three-argument instMethod.
              byteStream = instMethod(javaClass, method, type, javaDaemonMethodConfig.getCapturePosition());
            }
          }
        }
        break;
      case Constants.TYPE_SOPEN: // socket connect / close

        try {
          int soType = -1;
          for (int i =0; i < allMethods.length; i++) {
            soType = -1;
            Method method = allMethods[i];
            methodName = method.getName();
            // Only connect(SocketAddress, int) counts as an open, while every close overload is
            // patched as a close.
            if(methodName.equals("connect") && method.getSignature().equals("(Ljava/net/SocketAddress;I)V")) {
              soType = Constants.TYPE_SOPEN;
            } else if(methodName.equals("close")) {
              soType = Constants.TYPE_SCLOSE;
            }
            
            if(soType > -1) {
              byteStream = instMethod(javaClass, method, soType);
            }
          }
        } catch(Exception e) {
          Logger.warn(e.getMessage());
        }
        break;

      case Constants.TYPE_SEJBSVR: // session EJB
        // Method selection works like class selection. Configured names must match exactly; with
        // no list, every method is taken except those starting with "ejb" and setSessionContext.
        // Filter substrings then remove methods, so with the default rule and the filter "find",
        // "ejbCreate" and "findUser" are skipped while "placeOrder" is patched.
        List<String> aLejbSessionClassMethodNames = Config.ejbSessionClassMethodNames;
        List<String> aLejbSessionClassMethodNameFilters = Config.ejbSessionClassMethodNameFilters;
        boolean isInst = false;
        for (int i =0; i < allMethods.length; i++) {
          Method method = allMethods[i];
          methodName = method.getName();

          isInst = false;
          // 1. config add
          if(aLejbSessionClassMethodNames != null) {
            String configMethodName = null;
            for(int j = 0; j < aLejbSessionClassMethodNames.size(); j++) {
              configMethodName = aLejbSessionClassMethodNames.get(j);
              if(methodName.equals(configMethodName)) {
                isInst = true;
                break;
              }
            }
          } else {
            // 2. default
            isInst = true;
            if(methodName.startsWith("ejb") || methodName.equals("setSessionContext")) {
              isInst = false;
            }
          }
          
          // config filter
          if(isInst && aLejbSessionClassMethodNameFilters != null) {
            String configMethodFilterPattern = null;
            for(int j = 0; j < aLejbSessionClassMethodNameFilters.size(); j++) {
              configMethodFilterPattern = aLejbSessionClassMethodNameFilters.get(j);
              if(methodName.indexOf(configMethodFilterPattern) > -1) {
                isInst = false;
                break;
              }
            }
          }
          if(method != null && isInst) {
            byteStream = instMethod(javaClass, method, type);            
          }
        }
        break;        
      case Constants.TYPE_APC: // application class: all methods except constructors, enum helpers and synthetic ones
        String name = null;
        for(int i = 0; i < allMethods.length; i++) {
          Method method = allMethods[i];
          if(method != null) {
            name = method.getName();
            // This excludes constructors, static initialisers, any method named values or valueOf
            // (in every class, not only enums) and names containing '$', such as "lambda$run$0".
            if(!name.equals("<init>") && !name.equals("<clinit>") && !name.equals("values") && !name.equals("valueOf")
                && name.indexOf('$') == -1) {
              byteStream = instMethod(javaClass, method, type);            
            }
          }
        }
        break;
      case Constants.TYPE_APC2: // configured application class
        // Looked up again by exact class name; a class without a config is returned unchanged.
        Apc2ClassConfig apc2ClassConfig = Config.hmApc2ClassConfig.get(className);
        if(apc2ClassConfig == null) {
          break;
        }
        for (int i =0; i < allMethods.length; i++) {
          Method method = allMethods[i];
          methodName = method.getName();
          Apc2MethodConfig apc2MethodConfig = apc2ClassConfig.getMethodConfig(methodName);

          if(method != null && apc2MethodConfig != null) {
            byteStream = instMethod(javaClass, method, type, apc2MethodConfig.getCapturePosition());            
          }
        }
        break;
      default :
        break;
      }
    } catch (Exception e) {
      // Any failure is logged with its stack trace, and the bytes produced so far are returned.
      Logger.error(Util.excpetionToStacktraceString(e));
    }
    return byteStream;
  }


  /**
   * Builds the short parameter list compared with daemon configs. Each argument is turned into a
   * Java type name and cut after the last '.', so the descriptor "(Ljava/lang/String;I[B)V" gives
   * "(String,int,byte[])" and a no-argument method gives "()".
   */
  private String makeParamSignatureString(MethodGen mg) {
    StringBuffer sbParam = new StringBuffer();
    String tmp = null;
    int idx = 0;
    Type[] argType = mg.getArgumentTypes();
    sbParam.append("(");
    for (int i = 0; i < argType.length; i++) {
      tmp = Utility.signatureToString(argType[i].getSignature());
        idx = tmp.lastIndexOf(".");
        if(idx > -1) {
          tmp = tmp.substring(idx + 1);
        }
        sbParam.append(tmp);
        if(i < argType.length-1) {
          sbParam.append(",");
        }
    }
    sbParam.append(")");
    return sbParam.toString();    
  }
  

  /**
   * Rejects constructors except for TYPE_JPCONN, abstract and native methods, methods whose 0x0040
   * access flag is set (on a method this marks a bridge method), names containing "Stub", and
   * bodies of 51200 bytes or more. For example, 51199 bytes passes and 51200 does not.
   */
  private boolean isValidInstrumentMethod(int type, Method method) {
    // exclude constructor, abstract, native, volatile, stub method
    if((method.getName().equals("<init>")) && type != Constants.TYPE_JPCONN) {
      return false;
    } else if(method.isAbstract() || method.isNative() || method.isVolatile()) {
      return false;
    } else if (method.getName().indexOf("Stub") >= 0) {
      return false;
    }
    
    // check code size- less than 50k bytes
    Code codeMethod = method.getCode();
    int codeSize = codeMethod.getCode().length;
    if(codeSize >= 50 * 1024) {
      return false;
    }

    return true;
  }

  /*
   * Single Method Instrument
   */
  private byte[] instMethod(JavaClass javaClass, Method method, int type) {
    // Uses capture position 1 for every type that has no per-method configuration.
    return instMethod(javaClass, method, type, 1);
  }
  
  /*
   * Single Method Instrument
   */
  private byte[] instMethod(JavaClass javaClass, Method method, int type, int captureParameterPos) {
    byte[] instByteStream = null;
    try {
      // Taken from cg before validation, so a skipped method still returns the class as it
      // currently stands in cg, including any copied helper method, rather than the bytes first
      // passed to instClass.
      instByteStream = this.cg.getJavaClass().getBytes();
      
      if(!isValidInstrumentMethod(type, method)) {
        return instByteStream;
      }

      // The processor receives the shared cg and cpg, so successive calls within one instClass run
      // work on the same generated class.
      InstProcessor instHandler = new InstProcessor(this.cg, this.cpg, javaClass, method, type, captureParameterPos);
      javaClass = instHandler.patchMethod();
      instByteStream = javaClass.getBytes();
    } catch (Exception e) {
      // On a failure during patching, the bytes read from cg before this method was patched are
      // returned.
      Logger.warn(e.getMessage());
    }
    return instByteStream;
  }
  
  /**
   * Appends a "className,loaderClassName" line to a per-run file in the loading-class list
   * directory, turning off the current thread's trace flag around the write.
   */
  private void dumpLoadClassList(String className, ClassLoader caller) {
    FileOutputStream fo = null;
    String fileName = null;
    TraceObjects tos = null;
    try {
      // A null loader is written as an empty loader name.
      String classLoaderName = caller == null ? "" : caller.getClass().getName();
      tos = TraceThread.getThreadTraceObjects();
      if(tos != null) {
        tos.traceEnable = false;
      }
      
      if(Config.loadingClassListEnable) {
        // For example, timeStamp "T1" and agent "a1" give "<dir>/T1_load_classes_a1.txt"; the file
        // is opened in append mode for each class.
        fileName = Config.loadingClassListDir + File.separator + timeStamp + "_load_classes_" + Config.getAgentName() + ".txt";
        fo = new FileOutputStream(fileName, true);
        fo.write((className + "," + classLoaderName + "\n").getBytes());
        fo.close();
      }
    } catch (Exception e) {
      Logger.warn(e.getMessage());
    } catch (Error e) {
      Logger.error(e.getMessage());
    } finally {
      FileUtil.close(fo);
    }
    // Runs after both catch blocks, so the trace flag is set back on whether or not the write
    // failed.
    if(tos != null) {
      tos.traceEnable = true;
    }
    
  }
  
  /**
   * Passes alwaysDump as false, so classes whose length did not change are not recorded.
   */
  private void dumpInstClass(LoadClass loadClass, String className, ClassLoader caller, byte[] byteStream, int orgClassLength) {
    dumpInstClass(loadClass, className, caller, byteStream, orgClassLength, false);
  }
  
  private void dumpInstClass(LoadClass loadClass, String className, ClassLoader caller, byte[] byteStream, int orgClassLength, boolean alwaysDump) {
    TraceObjects tos = null;
    // A change is detected only by length, so a patch that keeps the size (for example, 1200 bytes
    // in and 1200 out) counts as unchanged and is neither marked nor dumped.
    if(!alwaysDump && orgClassLength == byteStream.length) return;
    
    // The injection mark and new size are recorded even when class dumping is turned off just
    // below.
    if(loadClass != null && orgClassLength != byteStream.length) {
      loadClass.setInjection(true);
      loadClass.setInstSize(byteStream.length);
    }
    
    // class dump disabled
    if(!Config.instClassDumpEnable) return;
    
    FileOutputStream fo = null;
    String fileName = null;
    String classLoaderName = caller == null ? "" : caller.getClass().getName();
    try {
      if(Config.instClassDumpEnable) {

        tos = TraceThread.getThreadTraceObjects();
        if(tos != null) {
          tos.traceEnable = false;
        }
    
        // Each changed class adds a "className,loaderClassName" line to
        // "<agent>_<timeStamp>_inst_classes.txt". Its bytes are then written under the dump
        // directory, with dots turned into '/', so "com.acme.Foo" goes to "com/acme/Foo" with the
        // ".class" suffix.
        fileName = Config.instClassDumpDir + File.separator + Config.getAgentName() + "_" + timeStamp + "_inst_classes" + ".txt";
        fo = new FileOutputStream(fileName, true);
        fo.write((className + "," + classLoaderName + "\n").getBytes());
        fo.close();

        FileUtil.writeByteCode(Config.instClassDumpDir, className.replaceAll("\\.", "/"), byteStream, ".class");
      }
    } catch (Exception e) {
      Logger.warn(e.getMessage());
    } finally {
      FileUtil.close(fo);
    }
    
    // Like dumpLoadClassList, the trace flag is restored after the try, on both the success path
    // and the failure path.
    if(tos != null) {
      tos.traceEnable = true;
    }
  }

}

/*
 * Rewrites class bytecode with BCEL as classes load, inserting trace hooks into selected methods.
 * instrumentClass records each class in a static registry, then tests a fixed sequence of cases:
 * class names, implemented interfaces, connection classification and configuration. The first case
 * that applies asks instrumentByKind for an instrumentation kind. instrumentByKind parses the
 * bytes and fills the shared classGen, constantPool and methods fields, then sends each chosen
 * method through instrumentMethodWith, which checks needsInstrumentation and hands the method to
 * MethodInstrumenter. recordInjection marks the registry entry and optionally dumps the class when
 * the rewrite changed its length. Any skipped or failed case returns the bytes unchanged.
 */
package com.dalrimex.j2ee.agent.bcel;

import com.dalrimex.j2ee.agent.bcel.entity.Apc2MethodConfig;
import com.dalrimex.j2ee.agent.bcel.entity.ConfigGroup;
import com.dalrimex.j2ee.agent.bcel.entity.ConfigGroup2;
import com.dalrimex.j2ee.agent.bcel.entity.ConnectionClassRegistry;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonMethodConfig;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.bcel.fetch.PoolInstrumenter;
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
import java.util.HashMap;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
 * Transform class.
 */
public class ClassTransformer {

    /**
     * Every LoadClass recorded by instrumentClass, in first-seen order. Entries are added only
     * under the loadedClassIndex lock and only once per class name, so the same name defined by
     * two loaders leaves a single entry.
     */
    public static ArrayList loadedClasses = new ArrayList();

    /**
     * Maps class name to its LoadClass; it is both the duplicate check for loadedClasses and the
     * lock guarding both collections.
     */
    private static HashMap loadedClassIndex = new HashMap();

    /**
     * Rebuilt by instrumentByKind for each class, and again after an agent method is added.
     * instrumentMethodWith reads its bytes and passes it to MethodInstrumenter, so
     * instrumentByKind must have run first for the same class.
     */
    private ClassGen classGen;
    /**
     * Constant pool of classGen, always replaced together with it.
     */
    private ConstantPoolGen constantPool;

    /**
     * Methods of the class currently being instrumented; these are the arrays the per-kind loops
     * in instrumentByKind walk.
     */
    private Method[] methods;

    /**
     * Set on each instrumentClass call; used only to build the loaded-class and injected-class log
     * file names.
     */
    private String agentId = null;

    /**
     * Entry from Config.hmJavaDaemonStartTxConfig, found by class name or by an interface name.
     * instrumentClass sets it just before requesting kind 3, and kind 3 looks up each method's
     * configuration in it.
     */
    private ConfigGroup javaDaemonConfig = null;

    /**
     * The bytes come back unchanged for null input, names ending in STUB or SKEL in any letter
     * case, classes that fail to parse, and names containing "_oracle_". Otherwise the cases below
     * are tried in order, and the first one that returns wins. A case whose instrumentation throws
     * is logged or ignored, and the class falls through to the next test. Any other exception is
     * logged, and the bytes as last assigned are returned.
     */
    public byte[] instrumentClass(
            String agentId, String className, byte[] bytes, ClassLoader classLoader, boolean needToDumpFiles) {

        int type = -1;

        this.agentId = agentId;

        try {
            if (bytes == null) return bytes;
            // Length before any rewrite; dumpInjectedClass compares against it to decide whether
            // the class changed.
            int lengthPre = bytes.length;

            // For example, "a.OrderStub" becomes "A.ORDERSTUB" and is skipped.
            String upperClassName = className.toUpperCase();
            if (upperClassName.endsWith("STUB") || upperClassName.endsWith("SKEL")) {
                return bytes;
            }

            if (Config.loadingClassListEnable) {
                appendLoadedClassLog(className, classLoader);
            }

            boolean isIgnoreClass = false;
            // A class whose name contains any ignore pattern as a substring gets no LoadClass and
            // no registry entry, but it can still be instrumented below. The loop does not break,
            // since further matches only set the flag again.
            if (Config.loadingClassIgnorePattens != null && Config.loadingClassIgnorePattens.size() > 0) {
                String pattern = null;
                for (int i = 0; i < Config.loadingClassIgnorePattens.size(); i++) {
                    pattern = (String) Config.loadingClassIgnorePattens.get(i);
                    if (className.indexOf(pattern) > -1) {
                        isIgnoreClass = true;
                    }
                }
            }

            LoadClass loadedClass = null;
            // A null loader also means no LoadClass. recordInjection then receives null, so only
            // the dump, written with an empty loader name, is affected.
            if (!isIgnoreClass && classLoader != null) {
                loadedClass = new LoadClass(className, classLoader.getClass().getName());
                // Both sizes start at the original length; dumpInjectedClass raises the
                // instrumented size if a rewrite changes it.
                loadedClass.setSize(bytes.length);
                loadedClass.setInstSize(bytes.length);

                // 빠른검색을 위해 HashMap에 classNamem, CloadedClass 저장.
                boolean isNewClass = false;
                // The lookup and both inserts share one synchronized block, so concurrent loads of
                // the same name add only one entry.
                synchronized (loadedClassIndex) {
                    if (loadedClassIndex.get(loadedClass.getClassName()) == null) {
                        loadedClasses.add(loadedClass);
                        loadedClassIndex.put(loadedClass.getClassName(), loadedClass);
                        isNewClass = true;
                    }
                }
                // Only the first sighting looks up where the class came from. For example, com.a.B
                // becomes "/com/a/B.class", and the file part of the returned URL is stored.
                // Lookup exceptions are ignored and leave the file name null, which later fails
                // the webapp-file test.
                if (isNewClass) {

                    StringBuffer urlNameBuffer = new StringBuffer();
                    urlNameBuffer.append("/").append(className.replace('.', '/')).append(".class");
                    URL resourceUrl = null;
                    try {
                        resourceUrl = classLoader.getResource(urlNameBuffer.toString());
                        if (resourceUrl != null)
                            loadedClass.setFileName(resourceUrl.getFile());
                    } catch (Exception e) {
                    }
                }
            }

            JavaClass createdObjectClass = null;
            try {
                // A parse failure prints the stack trace and leaves createdObjectClass null.
                createdObjectClass = ClassWeaver.parseClass(className, bytes);
            } catch (Exception ce) {
               ce.printStackTrace();
            }

            // Interfaces and every later test need the parsed class, so an unparsable class goes
            // back as is.
            if (createdObjectClass == null) {
                return bytes;
            }

            if (className.indexOf("_oracle_") > -1) {
                return bytes;
            }

            // Known JSP base classes get kind 2, which hooks their public service method, or
            // pageservice for com.caucho.jsp.Page. A failure is swallowed and the class continues
            // through the later tests.
            if (className.equals("weblogic.servlet.jsp.JspBase")              // WebLogic
                    || className.equals("jeus.servlet.jsp.HttpJspBase")             // JEUS
                    || className.equals("com.ibm.ws.webcontainer.jsp.runtime.HttpJspBase")    // WebSphere
                    || className.equals("com.ibm.ws.jsp.runtime.HttpJspBase")             // WebSphere
                    || className.equals("com.sun.jsp.runtime.HttpJspBase")            // Sun JSP
                    || className.equals("org.apache.jasper.runtime.HttpJspBase")        // Apache Tomcat
                    || className.equals("oracle.jsp.runtimev2.JspServlet")    // Oracle
                    || className.equals("com.caucho.jsp.JavaPage")  // Resin
                    || className.equals("com.caucho.jsp.Page")      // Resin
                    || className.equals("jrun.jsp.runtime.HttpJSPServlet")    // JRUN
                    || className.equals("org.gjt.jsp.JSPServlet")) {        // LiteWebServer
                try {
                    bytes = instrumentByKind(className, bytes, 2, false);
                    recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
                    return bytes;
                } catch (Exception e) {
                }
            }

            // HttpServlet gets kind 1, which instrumentByKind handles exactly like kind 2.
            if (className.equals("javax.servlet.http.HttpServlet")) {
                try {
                    bytes = instrumentByKind(className, bytes, 1, false);
                    recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
                    return bytes;
                } catch (Exception e) {
                }
            }

            // oracle jdbc액세스를 위해서 특정 클래스의 private 접근속성을 Public으로  컨트롤 하고, 기본생성자를 생성
            if (Config.traceJdbcOracleDriverPatchEnable) {
                // The public Oracle statement classes return right after
                // ClassWeaver.makeConstructorsPublic, so none of the connection, result-set or
                // configured instrumentation below applies to them.
                if (createdObjectClass.isPublic() && (className.equals("oracle.jdbc.driver.OracleStatement") ||
                        className.equals("oracle.jdbc.driver.OraclePreparedStatement") ||
                        className.equals("oracle.jdbc.driver.OracleCallableStatement"))) {

                    bytes = ClassWeaver.makeConstructorsPublic(createdObjectClass);
                    recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
                    return bytes;
                } else {
                    // A non-abstract OracleConnection gets a default constructor and is reparsed,
                    // so the connection classification below sees the new bytes.
                    if (className.equals("oracle.jdbc.driver.OracleConnection") && !createdObjectClass.isAbstract()) {
                        bytes = ClassWeaver.addDefaultConstructor(createdObjectClass);
                        // 바이트코드 변경 되었으므로 새로운 JavaClass 생성.
                        createdObjectClass = ClassWeaver.parseClass(className, bytes);
                    }
                }
            }

            // 비지니스 서버로직 Open/Close에 대한 Instrumentation
            int type2 = ConnectionClassRegistry.classifyConnection(createdObjectClass);
            // classifyConnection gives -1 for a class it does not recognise; any other value
            // selects the hook ClassWeaver injects. Only 100 also leads to kind 5 and an early
            // return. Other values fall through to the remaining tests carrying the hooked bytes.
            if (type2 != -1) {
                bytes = ClassWeaver.injectConnectionHook(createdObjectClass, type2);
                recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
            }

            // Kind 5 reparses the already hooked bytes, so both rewrites are kept. recordInjection
            // runs a second time and refreshes the instrumented size with the final length.
            if (type2 == 100) {
                try {
                    bytes = instrumentByKind(className, bytes, 5, false);
                    recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
                    return bytes;
                } catch (Exception e) {
                }
            }

            // The two pool classes are first rewritten by PoolInstrumenter on a fresh parse, and
            // kind 4 then works on that output. DriverManager goes straight to kind 4.
            if (className.equals("java.sql.DriverManager") || className.equals("weblogic.jdbc.pool.Driver") || className.equals("org.apache.commons.dbcp.PoolingDataSource")) {
                try {
                    if (className.equals("weblogic.jdbc.pool.Driver") || className.equals("org.apache.commons.dbcp.PoolingDataSource")) {
                        JavaClass modifiedClass = ClassWeaver.parseClass(className, bytes);
                        bytes = (new PoolInstrumenter(className, modifiedClass)).instrument();
                    }
                    bytes = instrumentByKind(className, bytes, 4, false);
                    recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
                    return bytes;
                } catch (Exception e) {
                    Logger.warn(e.getMessage());
                }
            }

            // Unlike the other cases, the Socket result is not passed to recordInjection, so its
            // LoadClass entry is not flagged and no dump is written.
            if (className.equals("java.net.Socket")) {
                try {
                    bytes = instrumentByKind(className, bytes, 32, false);
                    return bytes;
                } catch (Exception e) {
                    Logger.warn(e.getMessage());
                }
            }

            // Kind 16 hooks the result set's cursor movement and close methods.
            if (className.equals("oracle.jdbc.driver.OracleResultSetImpl")) {
                try {
                    bytes = instrumentByKind(className, bytes, 16, false);
                    recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
                    return bytes;
                } catch (Exception e) {
                    Logger.warn(e.getMessage());
                }
            }

            //config에서 변경가능한 부분 ejb.
            if (Config.ejbSessionClassInterfaceName != null) {
                // With name patterns configured, a class qualifies when its name contains any of
                // them. Without patterns, every class qualifies except names starting with "$" or
                // "weblogic". A qualifying class gets kind 27 only if it directly lists the
                // configured interface, since getInterfaceNames does not include inherited
                // interfaces.
                boolean isObjectName = false;
                try {
                    if (Config.ejbSessionClassNamePatterns != null) {
                        String pattern = null;
                        for (int i = 0; i < Config.ejbSessionClassNamePatterns.size(); i++) {
                            pattern = (String) Config.ejbSessionClassNamePatterns.get(i);
                            if (className.indexOf(pattern) > -1) {
                                isObjectName = true;
                                break;
                            }
                        }
                    } else {
                        isObjectName = true;
                        if (className.startsWith("$") || className.startsWith("weblogic")) {
                            isObjectName = false;
                        }
                    }

                    if (isObjectName) {
                        String[] interfaceNames = createdObjectClass.getInterfaceNames();
                        for (int i = 0; i < interfaceNames.length; i++) {
                            if (interfaceNames[i].equals(Config.ejbSessionClassInterfaceName)) {
                                bytes = instrumentByKind(className, bytes, 27, false);
                                recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
                                return bytes;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.warn(e.getMessage());
                }
            }

            boolean isTypeNoneJ2EEInterface = false;
            // An exact class-name entry takes precedence. Only when there is none, and interface
            // mode is on, are the directly implemented interfaces tried in declaration order; the
            // first with an entry is used with isInterface true.
            if (Config.hmJavaDaemonStartTxConfig != null) {
                javaDaemonConfig = (ConfigGroup) Config.hmJavaDaemonStartTxConfig.get(className);
                if (javaDaemonConfig != null) {
                    try {
                        bytes = instrumentByKind(className, bytes, 3, false);
                        recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
                        return bytes;
                    } catch (Exception e) {
                        Logger.warn(e.getMessage());
                    }
                } else {
                    // If javaDaemonConfig is Interface
                    if (Config.isJavaDaemonStartTxConfigInterface) {
                        try {
                            String[] interfaceNames = createdObjectClass.getInterfaceNames();
                            for (int i = 0; i < interfaceNames.length; i++) {
                                javaDaemonConfig = (ConfigGroup) Config.hmJavaDaemonStartTxConfig.get(interfaceNames[i]);
                                if (javaDaemonConfig != null) {
                                    isTypeNoneJ2EEInterface = true;
                                    try {
                                        bytes = instrumentByKind(className, bytes, 3, isTypeNoneJ2EEInterface);
                                        recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
                                        return bytes;
                                    } catch (Exception e) {
                                        Logger.warn(e.getMessage());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.warn(e.getMessage());
                        }
                    }
                }
            }
            // Names with '$' past the first character, such as "com.a.Outer$1", stop here. Nested
            // and anonymous classes therefore never reach the kind 42 or kind 41 tests, although
            // the earlier cases still apply to them.
            if (className.indexOf("$") > 0) {
                return bytes;
            }

            String pattern = null;
            // Kind 42 applies to classes listed by exact name in the per-class method
            // configuration.
            if (Config.hmApc2ClassConfig != null && Config.hmApc2ClassConfig.get(className) != null) {
                try {
                    bytes = instrumentByKind(className, bytes, 42, false);
                    recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
                    return bytes;
                } catch (Exception e) {
                    Logger.warn(e.getMessage());
                }
            }

            boolean boolClass = false;
            // 파일에서 직접 로딩된 웹앱 클래스만 대상 (jar 내부나 쿼리가 붙은 경로 제외)
            if (loadedClass != null && Config.apcWebappClasses) {
                // For example, a file part containing "x.jar!/com/a/B.class" has '!' and is
                // excluded, while one ending "classes/com/a/B.class" qualifies.
                String fileName = loadedClass.getFileName();
                if (fileName != null && fileName.indexOf('?') == -1 && fileName.indexOf('!') == -1) {
                    boolClass = true;
                }
            }

            // Prefix matching runs only when the file test has not already selected the class.
            if (!boolClass && Config.apcPrefix != null) {
                ArrayList applicationPerformanceC1PrefixList = Config.apcPrefix;
                for (int i = 0; i < applicationPerformanceC1PrefixList.size(); i++) {
                    pattern = (String) applicationPerformanceC1PrefixList.get(i);
                    if (className.startsWith(pattern)) {
                        boolClass = true;
                        break;
                    }
                }
            }

            // Filter patterns veto either kind of selection by substring; for example, the filter
            // "Test" drops com.a.OrderTest.
            if (boolClass) {
                ArrayList applicationPerformanceC1FilterClassesPattens = Config.apcFilterClassesPattens;
                if (applicationPerformanceC1FilterClassesPattens != null) {
                    for (int i = 0; i < applicationPerformanceC1FilterClassesPattens.size(); i++) {
                        pattern = (String) applicationPerformanceC1FilterClassesPattens.get(i);
                        if (className.indexOf(pattern) > -1) {
                            boolClass = false;
                            break;
                        }
                    }
                }
            }

            // Kind 41 hooks every ordinary method of the selected class.
            if (boolClass) {
                try {
                    bytes = instrumentByKind(className, bytes, 41, false);
                    recordInjection(loadedClass, className, classLoader, bytes, lengthPre);
                    return bytes;
                } catch (Exception e) {
                    Logger.warn(e.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
        return bytes;
    }

    /**
     * Parses the bytes, fills the shared classGen, constantPool and methods fields, then picks
     * methods for the requested kind by name and signature and rewrites each through
     * instrumentMethod or instrumentMethodWith. Each call returns the whole class, and the loops
     * keep only the last call's bytes, so earlier edits survive only as far as they were made into
     * the shared classGen. When no method is picked, the input bytes are returned; an interface is
     * also returned unchanged.
     */
    public byte[] instrumentByKind(String className, byte[] bytes, int type, boolean isInterface) {
        JavaClass javaClass = null;
        try {
            javaClass = ClassWeaver.parseClass(className, bytes);
            if (!javaClass.isClass() && javaClass.isInterface()) {
                return bytes;
            }
            // Create the helper objects.
            classGen = new ClassGen(javaClass);
            constantPool = classGen.getConstantPool();
            methods = javaClass.getMethods();

            // Kind numbers here select a method-picking rule. The type passed on to
            // MethodInstrumenter is sometimes a different number, as in kinds 5, 16 and 32.
            switch (type) {
                case 1:
                case 2:
                    // A null result from addAgentMethod keeps the original parse and fields in
                    // use.
                    JavaClass modifiedClass = ClassWeaver.addAgentMethod(javaClass,
                            ConnectionClassRegistry.servletAttachClass, ConnectionClassRegistry.traceBeginServletMethod);

                    if (modifiedClass != null) {
                        javaClass = modifiedClass;
                        // 바이트코드 변경 되었으므로 class 관련변수 다시 로딩.
                        classGen = new ClassGen(javaClass);
                        constantPool = classGen.getConstantPool();
                        methods = javaClass.getMethods();
                    }

                    Method method;
                    for (int i = 0; i < methods.length; i++) {
                        method = methods[i];
                        // Only public methods count. The first public service method ends the
                        // loop, so any overload listed after it is not hooked.
                        if (method == null || !method.isPublic()) {
                            continue;
                        }
                        if (method.getName().equals("service")) {
                            bytes = instrumentMethod(javaClass, method, type);
                            break;
                        } else if (className.equals("com.caucho.jsp.Page")) {
                            if (method.getName().equals("pageservice")) {
                                bytes = instrumentMethod(javaClass, method, type);
                                break;
                            }
                        }
                    }
                    break;

                case 3:
                    // Kind 3 depends on the entry instrumentClass just set; without one, nothing
                    // changes.
                    if (javaDaemonConfig == null) {
                        break;
                    }

                    String javaDaemonMethodName = null;
                    for (int i = 0; i < methods.length; i++) {
                        method = methods[i];

                        // Configuration is looked up by method name, so every overload of that
                        // name is considered; the signature check below tells them apart.
                        javaDaemonMethodName = method.getName();
                        JavaDaemonMethodConfig javaDaemonMethodConfig = javaDaemonConfig.getEntry(javaDaemonMethodName);

                        if (javaDaemonMethodConfig != null) {
                            // The test after this log call is true exactly when isInterface equals
                            // javaDaemonMethodConfig.isInterface(). For example, a class-name
                            // match (false) meeting an interface entry (true) is skipped.
                            Logger.info(new StringBuffer().append("TYPE_NONE_J2EE ").append("className=").append(className).append(", ").append("isInterface=").append(isInterface).append(" ,")
                                    .append("javaDaemonMethodConfig.isInterface()=").append(javaDaemonMethodConfig.isInterface()).toString());
                            // 인터페이스 설정은 인터페이스 매칭에만, 클래스 설정은 클래스 매칭에만 적용
                            if ((isInterface || !javaDaemonMethodConfig.isInterface()) && (!isInterface || javaDaemonMethodConfig.isInterface())) {
                                // Method Parameter 검증
                                if (method == null || javaDaemonMethodConfig == null) {
                                    continue;
                                } else {
                                    MethodGen newMethod = new MethodGen(method, javaClass.getClassName(), constantPool);
                                    String gxccConfSignature = javaDaemonMethodConfig.getSignature();
                                    // The configured signature is compared with
                                    // methodSignatureOf's short form, for example "(String,int)".
                                    // "(*)" accepts any parameters, and a mismatch is logged and
                                    // skipped.
                                    String realSignature = methodSignatureOf(newMethod);
                                    if (gxccConfSignature.equals("(*)")) {
                                        if (isInterface) {
                                            Logger.info(new StringBuffer().append("None J2EE Interface ").append("Match Success : ")
                                                    .append("interface config=").append(javaDaemonMethodConfig.getClassMethodName()).append(gxccConfSignature).append(", ")
                                                    .append("real class=").append(className).append(".").append(javaDaemonMethodName).append(realSignature).toString());
                                        } else {
                                            Logger.info(new StringBuffer().append("None J2EE Class ").append("Match Success : ")
                                                    .append(javaDaemonMethodConfig.getClassMethodName()).append(realSignature).toString());
                                        }
                                    } else if (!gxccConfSignature.equals(realSignature)) {
                                        if (isInterface) {
                                            Logger.info(new StringBuffer().append("None J2EE Interface ").append("Match Fail : ")
                                                    .append("interface config=").append(javaDaemonMethodConfig.getClassMethodName()).append(gxccConfSignature).append(", ")
                                                    .append("real class=").append(className).append(".").append(javaDaemonMethodName).append(realSignature).toString());
                                        } else {
                                            Logger.info(new StringBuffer().append("None J2EE Class ").append("Match Fail : ")
                                                    .append(javaDaemonMethodConfig.getClassMethodName()).append(gxccConfSignature).append(", ")
                                                    .append("real=").append(realSignature).toString());
                                        }
                                        continue;
                                    } else {
                                        if (isInterface) {
                                            Logger.info(new StringBuffer().append("None J2EE Interface ").append("Match Success : ")
                                                    .append("interface config=").append(javaDaemonMethodConfig.getClassMethodName()).append(gxccConfSignature).append(", ")
                                                    .append("real class=").append(className).append(".").append(javaDaemonMethodName).append(realSignature).toString());
                                        } else {
                                            Logger.info(new StringBuffer().append("None J2EE Class ").append("Match Success : ")
                                                    .append(javaDaemonMethodConfig.getClassMethodName()).append(realSignature).toString());
                                        }
                                    }
                                }

                                // Reached only on a "(*)" or exact match. The configured capture
                                // position is passed through in place of the default 1.
                                bytes = instrumentMethodWith(javaClass, method, type, javaDaemonMethodConfig.getCapturePosition());
                            }
                        }
                    }
                    break;

                case 4:
                    String methodNamePublic = null;
                    try {
                        // Each method has one signature, so at most one of the three tests below
                        // fires per method, and a class with none of them is returned unchanged.
                        for (int i = 0; i < methods.length; i++) {
                            method = methods[i];
                            methodNamePublic = method.getName();
                            // Only getConnection and connect overloads with the signatures tested
                            // here are instrumented.
                            if (methodNamePublic.equals("getConnection")) {
                                if (method.getSignature().equals("(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/ClassLoader;)Ljava/sql/Connection;")) {
                                    bytes = instrumentMethod(javaClass, method, type);
                                }
                            }
                                if (methodNamePublic.equals("connect")) {
                                    if (method.getSignature().equals("(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;")) {
                                        bytes = instrumentMethod(javaClass, method, type);
                                    }
                                }
                                if (methodNamePublic.equals("getConnection")) {
                                    if (method.getSignature().equals("()Ljava/sql/Connection;")) {
                                        bytes = instrumentMethod(javaClass, method, type);
                                    }
                                }
                        }
                    } catch (Exception e) {
                        Logger.warn(e.getMessage());
                    }
                    break;

                case 5:
                    try {
                        // An abstract OracleConnection is left as is, and close is not hooked.
                        if (javaClass.isAbstract() && className.equals("oracle.jdbc.driver.OracleConnection")) break;

                        int closeType = -1;
                        // The agent method is added before the loop, and the shared fields are
                        // rebuilt from its result, so close() is instrumented in the class that
                        // already holds the added method.
                        JavaClass modifedClass2
                                = ClassWeaver.addAgentMethod(javaClass, ConnectionClassRegistry.connectionAttachClass,
                                ConnectionClassRegistry.closeConnectionMethod);
                        if (modifedClass2 != null) {
                            javaClass = modifedClass2;

                            // 바이트코드 변경 되었으므로 class 관련변수 다시 로딩.
                            classGen = new ClassGen(javaClass);
                            constantPool = classGen.getConstantPool();
                            methods = javaClass.getMethods();
                        }

                        for (int i = 0; i < methods.length; i++) {
                            closeType = -1;
                            method = methods[i];

                            // Only the no-argument void close() is hooked, and it is passed type 7
                            // rather than the kind number 5.
                            if (method.getName().equals("close") && method.getSignature().equals("()V")) {
                                closeType = 7;
                            }
                            if (closeType > -1) {
                                bytes = instrumentMethod(javaClass, method, closeType);
                            }
                        }
                    } catch (Exception e) {
                        Logger.warn(e.getMessage());
                    }
                    break;

                case 32:
                    try {
                        int socketType = -1;
                        for (int i = 0; i < methods.length; i++) {
                            socketType = -1;
                            method = methods[i];

                            // Only connect(SocketAddress, int) gets type 32, while every close
                            // overload gets type 33 whatever its signature.
                            if (method.getName().equals("connect") && method.getSignature().equals("(Ljava/net/SocketAddress;I)V")) {
                                socketType = 32;
                            } else if (method.getName().equals("close")) {
                                socketType = 33;
                            }
                            if (socketType > -1) {
                                bytes = instrumentMethod(javaClass, method, socketType);
                            }
                        }
                    } catch (Exception e) {
                        Logger.warn(e.getMessage());
                    }
                    break;

                case 16:
                    try {
                        for (int i = 0; i < methods.length; i++) {
                            method = methods[i];
                            String jdbcMethodName = method.getName();
                            // Every overload of a name is hooked: next gets 16, close gets 19, and
                            // first, last, absolute, relative and previous get 15.
                            if (jdbcMethodName.equals("next")) {
                                bytes = instrumentMethod(javaClass, method, 16);
                            } else if (jdbcMethodName.equals("close")) {
                                bytes = instrumentMethod(javaClass, method, 19);
                            } else if (jdbcMethodName.equals("first") || jdbcMethodName.equals("last") || jdbcMethodName.equals("absolute")
                                    || jdbcMethodName.equals("relative") || jdbcMethodName.equals("previous")) {
                                bytes = instrumentMethod(javaClass, method, 15);
                            }
                        }
                    } catch (Exception e) {
                        Logger.warn(e.getMessage());
                    }
                    break;

                case 27:
                    ArrayList ejbSessionClassMethodNames = Config.ejbSessionClassMethodNames;
                    ArrayList ejbSessionClassMethodNameFilters = Config.ejbSessionClassMethodNameFilters;

                    // With ejbSessionClassMethodNames set, a method is accepted only by exact
                    // name. Without it, every method is accepted except names starting with "ejb"
                    // and setSessionContext. The substring filters then veto; for example, with no
                    // name list and the filter "get", ejbCreate and getBalance are dropped while
                    // transfer is kept.
                    boolean isEJBMethodAccept = false;
                    String ejbMethodName = null, ejbMethodFilter = null;
                    for (int i = 0; i < methods.length; i++) {
                        method = methods[i];
                        ejbMethodName = method.getName();
                        isEJBMethodAccept = false;
                        if (ejbSessionClassMethodNames != null) {
                            for (int j = 0; j < ejbSessionClassMethodNames.size(); j++) {
                                ejbMethodFilter = (String) ejbSessionClassMethodNames.get(j);
                                if (ejbMethodName.equals(ejbMethodFilter)) {
                                    isEJBMethodAccept = true;
                                    break;
                                }
                            }
                        } else {
                            ejbMethodFilter = "ejb";
                            isEJBMethodAccept = true;
                            if (ejbMethodName.startsWith(ejbMethodFilter) || ejbMethodName.equals("setSessionContext")) {
                                isEJBMethodAccept = false;
                            }
                        }

                        if (isEJBMethodAccept && ejbSessionClassMethodNameFilters != null) {
                            for (int j = 0; j < ejbSessionClassMethodNameFilters.size(); j++) {
                                ejbMethodFilter = (String) ejbSessionClassMethodNameFilters.get(j);
                                if (ejbMethodName.indexOf(ejbMethodFilter) > -1) {
                                    isEJBMethodAccept = false;
                                    break;
                                }
                            }
                        }

                        // A constructor accepted here is still rejected by needsInstrumentation,
                        // which admits <init> only for type 5.
                        if (method != null && isEJBMethodAccept) {
                            bytes = instrumentMethod(javaClass, method, type);
                        }
                    }
                    break;

                case 41:
                    String methodName = null;

                    // Every other method is passed on with type 41, and needsInstrumentation still
                    // drops abstract, native, bridge, "Stub"-named and oversized methods.
                    for (int i = 0; i < methods.length; i++) {
                        methodName = null;
                        method = methods[i];
                        if (method == null) {
                            continue;
                        }
                        methodName = method.getName();
                        if (methodName.equals("<init>") || methodName.equals("<clinit>") || methodName.equals("values") || methodName.equals("valueOf") || (methodName.indexOf('$') > -1)) {
                            // 생성자, enum의 values/valueOf, 합성 메소드 제외
                            continue;
                        } else {
                            bytes = instrumentMethod(javaClass, method, type);
                        }
                    }
                    break;

                case 42:
                    // Per-method entries are looked up by name alone, so all overloads of a
                    // configured name are hooked with that entry's capture position, and no
                    // signature is checked.
                    ConfigGroup2 apcClassConfig = (ConfigGroup2) Config.hmApc2ClassConfig.get(className);
                    if (apcClassConfig == null) {
                        break;
                    }
                    for (int i = 0; i < methods.length; i++) {
                        method = methods[i];
                        Apc2MethodConfig apcMethodConfig = apcClassConfig.getEntry(method.getName());
                        if (method != null && apcMethodConfig != null) {
                            bytes = instrumentMethodWith(javaClass, method, type, apcMethodConfig.getCapturePosition());
                        }
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // A failure at any point is logged with its stack trace, and the bytes assigned up to
            // then are returned.
            Logger.error(Util.excpetionToStacktraceString(e));
        }

        return bytes;
    }

    /**
     * Builds the short signature compared with configured ones: argument types only, each without
     * its package, comma-separated with no spaces and no return type. For example,
     * (java.lang.String, int[], java.util.Map) gives "(String,int[],Map)", and a method with no
     * arguments gives "()".
     */
    private String methodSignatureOf(MethodGen method) {
        StringBuffer buffer = new StringBuffer();
        int pos = 0;

        Type[] parameterTypes = method.getArgumentTypes();
        buffer.append("(");
        for (int i = 0; i < parameterTypes.length; ++i) {
            // 패키지 없이 단순 타입명만 사용
            String param = Utility.signatureToString(parameterTypes[i].getSignature());
            int index = param.lastIndexOf(".");
            if (index > -1) {
                param = param.substring(index + 1);
            }
            buffer.append(param);
            if (i < parameterTypes.length - 1) {
                buffer.append(",");
            }
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Decides for each method whether instrumentMethodWith rewrites it or returns the class as it
     * stands; the checks look only at the method's name, flags and code length.
     */
    private boolean needsInstrumentation(int type, Method method) {
        // Constructors are only instrumented for type 5.
        if (method.getName().equals("<init>") && type != 5) {
            return false;
        }

        // Native and abstract methods have no code to trace.
        if (method.isAbstract() || method.isNative() || method.isVolatile()) {
            // For methods, the flag bit that isVolatile tests is the one the class-file format
            // uses to mark bridge methods, so compiler-generated bridges are skipped as well.
            return false;
        }

        // Any name containing "Stub", matched case-sensitively anywhere in the name, is skipped.
        if ((method.getName().indexOf("Stub") >= 0)) {
            return false;
        }

        // skip very large methods
        if (method.getCode().getCode().length >= 50 * 1024) {
            // 50 * 1024 is 51200 bytes of bytecode; a method at or above that size is left alone.
            // The class-file format limits one method's code to 65535 bytes, and injected
            // instructions add to the length.
            return false;
        }

        return true;
    }

    /**
     * Uses capture position 1, which every kind except 3 and 42 relies on.
     */
    private byte[] instrumentMethod(JavaClass javaClass, Method method, int type) {
        return instrumentMethodWith(javaClass, method, type, 1);
    }

    /**
     * Must run after instrumentByKind has set classGen and constantPool for the same class.
     * MethodInstrumenter gets both, together with the method, its type and its capture position,
     * and the bytes of what instrument() returns become the result. Exceptions are logged by
     * message only.
     */
    private byte[] instrumentMethodWith(JavaClass javaClass, Method method, int type, int capturePosition) {
        byte[] bytes = null;

        try {
            bytes = classGen.getJavaClass().getBytes();
            // Skipped and failed methods yield the bytes built so far in classGen. If reading them
            // fails, the result is null.
            if (!needsInstrumentation(type, method)) {
                return bytes;
            }

            MethodInstrumenter m = new MethodInstrumenter(classGen, constantPool, javaClass, method, type, capturePosition);
            // Modify the constant pool and return instrumented method info.
            bytes = m.instrument().getBytes();

        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }

        return bytes;
    }

    /**
     * Appends one "className,loaderClassName" line to
     * loadingClassListDir/agentId_load_classes_agentName.txt, using an empty loader name for a
     * null loader and opening and closing the file for each class. The current thread's trace flag
     * is off during the write and set back to true afterwards, even if it was false before. Both
     * exceptions and errors are logged, not thrown.
     */
    private void appendLoadedClassLog(String className, ClassLoader classLoader) {
        FileOutputStream logIostream = null;

        String logPath = null;
        String classLoaderName = null;
        TraceObjects objects = null;

        try {
            classLoaderName = (classLoader == null) ? "" : classLoader.getClass().getName();
            objects = TraceThread.getThreadTraceObjects();
            if (objects != null) {
                objects.traceEnable = false;
            }

            // 디버깅용. 로딩된 클레스파일 로깅기능
            if (Config.loadingClassListEnable) {
                logPath = new StringBuffer().append(Config.loadingClassListDir).append(File.separator).append(agentId).append("_load_classes_").append(Config.getAgentName()).append(".txt").toString();
                logIostream = new FileOutputStream(logPath, true);
                logIostream.write(new StringBuffer().append(className).append(",").append(classLoaderName).append("\n").toString().getBytes());
                logIostream.close();
            }
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        } catch (Error e) {
            Logger.error(e.getMessage());
        }
        if (objects != null) {
            objects.traceEnable = true;
        }
    }

    /**
     * Passes force as false, so nothing is recorded or dumped unless the rewrite changed the byte
     * length.
     */
    private void recordInjection(LoadClass loadedClass, String className, ClassLoader classLoader, byte[] bytes, int lengthPre) {
        dumpInjectedClass(loadedClass, className, classLoader, bytes, lengthPre, false);
    }

    /**
     * A change is detected by length alone. For example, lengthPre 1200 and a rewritten array of
     * 1200 bytes counts as unchanged and is neither flagged nor dumped. For a changed class, the
     * LoadClass entry, if there is one, is flagged and given the new size before the dump setting
     * is checked, so the registry is updated even with dumping off.
     */
    private void dumpInjectedClass(
            LoadClass loadedClass, String className, ClassLoader classLoader, byte[] bytes, int lengthPre, boolean force) {
        String classLoaderName = null;
        TraceObjects objects = null;

        if (!force && lengthPre == bytes.length) {
            return;
        } else {
            if (loadedClass != null && lengthPre != bytes.length) {
                loadedClass.setInjection(true);
                loadedClass.setInstSize(bytes.length);
            }
        }

        if (!Config.instClassDumpEnable) {
            return;
        }

        classLoaderName = (classLoader == null) ? "" : classLoader.getClass().getName();
        try {
            if (Config.instClassDumpEnable) {
                // Tracing on the current thread is off during the file writes and set back to true
                // afterwards, whether or not the writes fail.
                objects = TraceThread.getThreadTraceObjects();
                if (objects != null) {
                    objects.traceEnable = false;
                }

                String abstractFileName;
                // Each dump appends "className,loaderClassName" to
                // instClassDumpDir/agentName_agentId_inst_classes.txt, then writes the class bytes
                // through FileOps.writeFile under a slash path built from the name; for example,
                // com.a.B becomes com/a/B with the ".class" suffix.
                String fileName = new StringBuffer().append(Config.instClassDumpDir).append(File.separator).append(Config.getAgentName()).append("_").append(agentId).append("_inst_classes").append(".txt").toString();
                FileOutputStream fos = new FileOutputStream(fileName, true);
                fos.write(new StringBuffer().append(className).append(",").append(classLoaderName).append("\n").toString().getBytes());
                fos.close();
                abstractFileName = className.replaceAll("\\.", "/");
                FileOps.writeFile(Config.instClassDumpDir, abstractFileName, bytes, ".class");
            }
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }
        if (objects != null) {
            objects.traceEnable = true;
        }
    }
}

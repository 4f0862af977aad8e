/*
 * Filters classes as they are defined and passes the rest to a bytecode rewriter, returning either
 * the original bytes or the rewritten ones. The JRockit hook and the java.lang.instrument
 * transformer both call the six-argument preProcess. It records the JVM version while jvmVersion
 * is still null, rejects unusable input, skips listed packages, and then picks ClassInstrumenter
 * or ClassTransformer by Config._dynamicProfileModeEnable. All state is static and shared by every
 * caller.
 */
package com.dalrimex.j2ee.agent.preprocessor;

import com.dalrimex.j2ee.agent.bcel.ClassInstrumenter;
import com.dalrimex.j2ee.agent.bcel.ClassTransformer;
import com.dalrimex.j2ee.agent.core.AgentManager;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClassLoaderPreProcessor {
    private static AgentManager runtime = AgentManager.getInstance();
    private static int processedCount = 0;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * Formatted once, when the class initializes, with the yyyy-MM-dd_HH-mm-ss pattern and passed
     * unchanged to every rewriter call, so all classes in one JVM run share this stamp.
     */
    private static String startTime = dateFormat.format(new Date(System.currentTimeMillis()));

    private static volatile String jvmVersion = null;
    private static boolean isJdk7 = false;

    public static synchronized int getClassLen(byte[] buff) {
        if (buff == null) {
            return 0;
        }

        return buff.length;
    }

    public static byte[] preProcess(ClassLoader loader, String className,
            byte[] buff, int i, int k) {
        return preProcess(false, loader, className, buff, i, k);
    }

    public static byte[] preProcess(boolean sawClass, ClassLoader loader, String className,
            byte[] buff, int i, int k) {
        // jvmVersion also acts as a set-up flag: isJdk7 is decided only while it is still null,
        // and later calls reuse that value.
        if (jvmVersion == null) {
            if (Util.isJDK7()) {
                isJdk7 = true;
            } else {
                isJdk7 = false;
            }

            jvmVersion = System.getProperty("java.version");
        }

        // Only whole buffers are handled: callers pass offset 0 and length buff.length, and any
        // other offset or an empty buffer comes back untouched.
        if (className == null || buff == null || i != 0 || k <= 0) {
            return buff;
        }

        // JVM internal names use slashes, so com/foo/Bar becomes com.foo.Bar and the dotted prefix
        // checks below can match.
        className = className.replace('/', '.');

        if (className.startsWith("_jsp")) {
            return buff;
        }
        if (className.startsWith("java.net")) {
            return buff;
        }
        if (className.equals("java.sql.DriverManager")) {
            return buff;
        }
        // HttpServlet is the only javax class that goes on to instrumentation.
        if (className.startsWith("javax.") && !className.equals("javax.servlet.http.HttpServlet")) {
            return buff;
        }
        if (className.startsWith("com.sun")) {
            return buff;
        }
        if (className.startsWith("com.dhtmlx")) {
            return buff;
        }
        if (className.startsWith("org.xml.")) {
            return buff;
        }
        if (className.startsWith("org.w3c.")) {
            return buff;
        }
        // A null loader means the bootstrap loader; of its classes only names starting with "java"
        // go on, after the java.net and DriverManager exclusions above.
        if (loader == null && !className.startsWith("java")) {
            return buff;
        }

        processedCount++;

        if (Config._dynamicProfileModeEnable) {
            ClassInstrumenter classInstrumenter = new ClassInstrumenter(startTime, sawClass,
                    loader, className, buff, isJdk7);
            buff = classInstrumenter.instrument();
        } else {
            ClassTransformer classTransformer = new ClassTransformer();
            buff = classTransformer.instrumentClass(startTime, className, buff,
                    loader, isJdk7);
        }

        return buff;
    }
}

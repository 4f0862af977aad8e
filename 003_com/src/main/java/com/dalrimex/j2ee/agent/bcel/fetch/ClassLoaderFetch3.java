/*
 * Builds a jar of rewritten and copied JDK runtime classes, then prints the JVM options that load
 * it ahead of the boot class path. fetchCl is the entry point: it reads the patch switch
 * properties and the running JVM's vendor, version and boot class path, resolves the runtime jar
 * list through getRtFileName, then calls patchJdk and finally getPatchJDKConfig for two option
 * layouts. patchJdk streams each entry of each runtime jar, sends a fixed set of class names to
 * BCEL-based rewriters or copies them unchanged, and writes the results into one output jar. The
 * vendor label, version, jar list and switches are instance fields that fetchCl fills before
 * patchJdk and getPatchJDKConfig read them, so that call order is required; main can preset the
 * first three from its arguments.
 */
package com.dalrimex.j2ee.agent.bcel.fetch;

import com.dalrimex.j2ee.agent.Version;
import com.dalrimex.j2ee.agent.bcel.BCELInst3;
import com.dalrimex.j2ee.agent.bcel.FileIOFetch;
import com.dalrimex.j2ee.agent.bcel.InstUtil;
import com.dalrimex.j2ee.agent.bcel.SocketIOFetch;
import com.dalrimex.j2ee.agent.util.JavaChecker;
import com.dalrimex.j2ee.agent.util.OsChecker;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;

public class ClassLoaderFetch3 {

    /**
     * Raw java.vm.name and os.name values captured at the start of fetchCl; userHome holds
     * user.dir, the working directory, and prefixes every jar path in the printed options.
     */
    private String jvmName            = null;
    private String osName             = null;
    private String userHome           = null;
    /**
     * Output jar name, built from jdkVendor and jdkVersion in fetchCl; patchJdk creates it
     * relative to the working directory.
     */
    public String jdkPatchFileName    = null;
    /**
     * Public so main can preset it; a non-null value makes fetchCl skip all vendor and jar
     * detection.
     */
    public String jdkVersion          = null;
    /**
     * After detection this holds one of four fixed labels rather than the raw vendor property, and
     * patchJdk accepts only those four.
     */
    public String jdkVendor           = null;
    /**
     * Runtime jar paths to patch, in getRtFileName order: the rt or core jar first, then up to two
     * sibling jars; null when no boot class path token matches.
     */
    public ArrayList alJdkRuntimeJarNames = null;
    /**
     * Jar being read; reassigned for each runtime jar, closed after its entries are done and
     * closed again in patchJdk's finally.
     */
    private JarFile rtInJarFile;
    /**
     * Opened only while java/sql support classes are copied, and closed in that block's own
     * finally.
     */
    private JarFile supportInJarFile;
    /**
     * Every patched or copied entry is written through this single stream.
     */
    private JarOutputStream rtOutJarFile;
    /**
     * Selects the path that rewrites ClassLoader and DriverManager; patchJdk overwrites this
     * default from Util before any entry is read.
     */
    private boolean isClassLoaderPatch = true;
    /**
     * These four switches default to true; fetchCl turns one off when its property is set to
     * anything but true, compared case-insensitively, so "TRUE" keeps it on and "yes" turns it
     * off.
     */
    private boolean isPatchJdbcDataSource = true;
    private boolean isPatchJdbcDriverManager = true;
    private boolean isPatchIoFile = true;
    private boolean isPatchIoSocket = true;
    /**
     * Set from Util.isJDK7 in patchJdk; it picks the support jar, skips the two file stream
     * classes and is passed to each BCELInst3 run.
     */
    private boolean isJDK78 = false;
    private boolean isJDK6 = false;
    
    /**
     * JVM descriptor of a method taking String, byte[], int, int and ProtectionDomain and
     * returning Class.
     */
    public static final String DEFINE_CLASS_SIG = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";
    /**
     * Internal slash-separated class name; the method name and descriptor below describe a method
     * taking a ClassLoader, a String, a byte array and two ints and returning a byte array.
     */
    public static final String PRE_PROCESSOR_CLASS_NAME = "com/dalrimex/j2ee/agent/preprocessor/ClassLoaderPreProcessor";
    public static final String PRE_PROCESSOR_METHOD_NAME = "preProcess";
    public static final String PRE_PROCESSOR_SIG = "(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)[B";

    /**
     * Layout selectors for getPatchJDKConfig; only the second is tested there, so any other value
     * gives the single-assignment layout.
     */
    private static final int GUBUN_WEBLOGIC = 1;
    private static final int GUBUN_JEUS     = 2;
    private static SimpleDateFormat ldFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    /**
     * Formatted once when the class loads and handed to every BCELInst3 run, so all classes
     * instrumented in one process share the same stamp.
     */
    private static String timeStamp = ldFormat.format( new Date(System.currentTimeMillis()) );

    /**
     * Any exception from detection, patching or printing is caught and printed here, so the caller
     * gets no failure signal, and patchJdk's boolean result is not checked.
     */
    public void fetchCl() {
        try {
            this.jvmName  = System.getProperty("java.vm.name");
            this.osName   = System.getProperty("os.name");
            this.userHome = System.getProperty("user.dir");

            String tmpStr = null;
            // An unset property leaves its switch at the field default of true.
            tmpStr = System.getProperty("patch.jdbc.datasource");
            if( tmpStr != null ) {
                this.isPatchJdbcDataSource = tmpStr.toLowerCase().equals("true");
            }
            tmpStr = System.getProperty("patch.jdbc.drivermanager");
            if( tmpStr != null ) {
                this.isPatchJdbcDriverManager = tmpStr.toLowerCase().equals("true");
            }
            tmpStr = System.getProperty("patch.io.file");
            if( tmpStr != null ) {
                this.isPatchIoFile = tmpStr.toLowerCase().equals("true");
            }
            tmpStr = System.getProperty("patch.io.socket");
            if( tmpStr != null ) {
                this.isPatchIoSocket = tmpStr.toLowerCase().equals("true");
            }
            System.out.println( "isPatchJdbcDataSource=" + this.isPatchJdbcDataSource );
            System.out.println( "isPatchJdbcDriverManager=" + this.isPatchJdbcDriverManager );
            System.out.println( "isPatchIoFile=" + this.isPatchIoFile );
            System.out.println( "isPatchIoSocket=" + this.isPatchIoSocket );

            // Skipped when main has preset the version, which also keeps the preset vendor label
            // and jar list.
            if( this.jdkVersion == null ) {
                // jdk version
                this.jdkVersion = System.getProperty("java.version");
                this.jdkVendor = System.getProperty("java.vm.vendor");
                // The first branch matches any of three substrings of the vendor property, the
                // second a substring of the VM name, and everything else falls to the last branch.
                if( this.jdkVendor.indexOf("Sun") > -1 || this.jdkVendor.indexOf("Hewlett-Packard") > -1 || this.jdkVendor.indexOf("Oracle") > -1 ) {
                    this.jdkVendor = "Oracle";
                    String classPaths = System.getProperty("sun.boot.class.path");
                    if( this.alJdkRuntimeJarNames == null ) {
                        // jdkVendor already holds the new label here, so getRtFileName's prefix
                        // test for sibling jars fails and only the runtime jar itself is listed.
                        this.alJdkRuntimeJarNames = getRtFileName(classPaths);
                    }
                } else if( this.jvmName.indexOf("BEA") > -1 ) {
                    this.jdkVendor = "BEA";
                    String classPaths = System.getProperty("sun.boot.class.path");
                    if( this.alJdkRuntimeJarNames == null ) {
                        this.alJdkRuntimeJarNames = getRtFileName(classPaths);
                    }
                } else {
                    // Called before jdkVendor is relabelled below, so getRtFileName's prefix test
                    // sees the raw vendor property, and sibling jars are added only when that raw
                    // value starts with the tested prefix.
                    String classPaths = System.getProperty("sun.boot.class.path");
                    if( this.alJdkRuntimeJarNames == null ) {
                        this.alJdkRuntimeJarNames = getRtFileName(classPaths);
                    }
                    this.jdkVendor = "IBM";
                    // Compares the first three characters, e.g. "1.3.1" gives "1.3"; a version
                    // shorter than three characters throws, which ends fetchCl in its catch.
                    if( this.jdkVersion.substring(0,3).equals("1.3") ) {
                        // JDK 1.3.x : a SUN specification vendor on a non-IBM VM is treated as SUN
                        String vmVendor = System.getProperty("java.vm.vendor");
                        String specificationVendor = System.getProperty("java.specification.vendor");
                        // indexOf(...) <= -1 means the substring is absent, so the label switches
                        // only when the specification vendor matches and the VM vendor does not.
                        if( specificationVendor.toUpperCase().indexOf("SUN") > -1 && vmVendor.toUpperCase().indexOf("IBM") <= -1 ) {
                            this.jdkVendor = "SUN";
                        }
                    }
                }
            }

            // For example, vendor "Oracle" and version "1.6.0_45" give
            // "quavilix_jdk_Oracle_1.6.0_45.jar". patchJdk writes it relative to the working
            // directory, and the printed options locate it under user.dir.
            this.jdkPatchFileName = "quavilix_jdk_"+this.jdkVendor+"_"+this.jdkVersion+".jar";
            // Raw properties are printed next to the resolved label and version, so a preset from
            // main can be compared with the running JVM.
            System.out.println( "\n\n            < Quavilix for J2EE JDK Patcher  Ver "+Version.version+" >" );
            System.out.println( "===================================================================" );
            System.out.println( "\n> JDK Information " );
            System.out.println( "  java.vm.name         : " + this.jvmName );
            System.out.println( "  java.vm.vendor       : " + System.getProperty("java.vm.vendor") );
            System.out.println( "  java.version         : " + System.getProperty("java.version") );
            System.out.println( "  java.runtime.version : " + System.getProperty("java.runtime.version") );
            System.out.println( "  os.name/os.version   : " + this.osName+"/"+System.getProperty("os.version") );


            System.out.println( "\n> Find Information " );
            System.out.println( "  Find JDK Vender      : " + this.jdkVendor );
            System.out.println( "  Find JDK Version     : " + this.jdkVersion );
            // Only the first three list entries are printed, which is the most getRtFileName ever
            // returns.
            if( alJdkRuntimeJarNames == null ) {
                printf( "  RT/CORE Jar fileName : null" );
            } else if( alJdkRuntimeJarNames.size() > 0 ) {
                printf( "  RT/CORE Jar fileName : " + this.alJdkRuntimeJarNames.get(0) );
            }
            if( this.alJdkRuntimeJarNames != null && this.alJdkRuntimeJarNames.size() > 1 ) {
                printf( "                         " + this.alJdkRuntimeJarNames.get(1) );
            }
            if( this.alJdkRuntimeJarNames != null && this.alJdkRuntimeJarNames.size() > 2 ) {
                printf( "                         " + this.alJdkRuntimeJarNames.get(2) );
            }
            printf( "  JDK Patch fileName   : " + this.jdkPatchFileName );


            // JDK Patch
            this.patchJdk();


            // JAVA OPTION 설정
            printf(  "\n> JAVA Command Option : Weblogic, Tomcat, JBOSS, ETC Type" );
            // Both layouts are printed, since the options are meant to be pasted into whichever
            // server start script is in use.
            printf(  getPatchJDKConfig(ClassLoaderFetch3.GUBUN_WEBLOGIC) );
            printf(  "\n\n> JAVA Command Option : JEUS Type" );
            printf(  getPatchJDKConfig(ClassLoaderFetch3.GUBUN_JEUS) );

            printf( "\n===================================================================" );
            printf( "" );
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * JEUS output puts one option per line. The other format is a single QUAVILIX_OPT= assignment,
     * quoted on non-Windows systems.
     */
    private String getPatchJDKConfig( int gubun ) {
        // Every branch puts the patch jar before the agent jar inside one -Xbootclasspath/p entry
        // joined by the platform path separator; with user.dir /opt/x on a Unix system the entry
        // reads -Xbootclasspath/p:/opt/x/<patch jar>:/opt/x/<agent jar>.
        StringBuffer sb = new StringBuffer();
        if (gubun == ClassLoaderFetch3.GUBUN_JEUS) {
            // Version checks run from oldest to newest; a JVM that passes none of them gets only
            // the home and config properties.
            if (JavaChecker.isLessThanJava14()) { // JDK 1.3
                if (this.jvmName.startsWith("BEA")) { // BEA JRockit
                    // A leading space and trailing newline on each option produce the one-per-line
                    // layout.
                    sb.append(" -Xbootclasspath/p:").append(this.userHome).append(File.separator).append(this.jdkPatchFileName)
                            .append(File.pathSeparatorChar).append(this.userHome).append(File.separator).append("quavilix_agent_jdk134.jar\n");
                    sb.append(" -Xmanagement:class=com.dalrimex.j2ee.agent.preprocessor.JRockitPreProcessor\n");
                } else {
                    sb.append(" -Xbootclasspath/p:").append(this.userHome).append(File.separator).append(this.jdkPatchFileName)
                            .append(File.pathSeparatorChar).append(this.userHome).append(File.separator).append("quavilix_agent_jdk134.jar\n");
                }
            } else {
                if (JavaChecker.isLessEqualThanJava16()) { // JDK 1.4 ; 1.5 ; 1.6
                    sb.append(" -Xbootclasspath/p:").append(this.userHome).append(File.separator).append(this.jdkPatchFileName)
                            .append(File.pathSeparatorChar).append(this.userHome).append(File.separator).append("quavilix_agent_jdk156.jar\n");
                    sb.append(" -javaagent:").append(this.userHome).append(File.separator).append("quavilix_javaagent.jar\n");
                } else {
                    // From 1.7 on a verifier option is added, picked by the JavaChecker.isIBM
                    // test.
                    if (JavaChecker.isMoreThanJava17()) { // JDK 1.7
                        sb.append(" -Xbootclasspath/p:").append(this.userHome).append(File.separator).append(this.jdkPatchFileName)
                                .append(File.pathSeparatorChar).append(this.userHome).append(File.separator).append("quavilix_agent_jdk156.jar\n");
                        if (JavaChecker.isIBM()) { // IBM
                            sb.append(" -Xverify:none\n");
                        } else {
                            sb.append(" -XX:-UseSplitVerifier\n");
                        }
                        sb.append(" -javaagent:").append(this.userHome).append(File.separator).append("quavilix_javaagent.jar\n");
                    }
                }
            }
            // Both layouts end with the home directory and config file properties, whatever the
            // version branch.
            sb.append(" -Dquavilix_home=").append(this.userHome).append("\n -Dquavilix_config=EFJ.conf\n");

        } else {
            // The opening quote is left out on Windows and matched by the same test at the end, so
            // elsewhere the whole value stays one shell word.
            sb.append(" QUAVILIX_OPT=").append(OsChecker.isWindows ? "" : "\"");
            if (JavaChecker.isLessThanJava14()) { // JDK 1.3
                if (this.jvmName.startsWith("BEA")) { // BEA JRockit
                    sb.append("-Xbootclasspath/p:").append(this.userHome).append(File.separator).append(this.jdkPatchFileName)
                            .append(File.pathSeparatorChar).append(this.userHome).append(File.separator).append("quavilix_agent_jdk134.jar");
                    sb.append(" -Xmanagement:class=com.dalrimex.j2ee.agent.preprocessor.JRockitPreProcessor");
                } else {
                    sb.append("-Xbootclasspath/p:").append(this.userHome).append(File.separator).append(this.jdkPatchFileName)
                            .append(File.pathSeparatorChar).append(this.userHome).append(File.separator).append("quavilix_agent_jdk134.jar");
                }
            } else if (JavaChecker.isLessEqualThanJava16()) { // JDK 1.4 ; 1.5 ; 1.6
                sb.append("-Xbootclasspath/p:").append(this.userHome).append(File.separator).append(this.jdkPatchFileName)
                        .append(File.pathSeparatorChar).append(this.userHome).append(File.separator).append("quavilix_agent_jdk156.jar");
                sb.append(" -javaagent:").append(this.userHome).append(File.separator).append("quavilix_javaagent.jar");
            } else if (JavaChecker.isMoreThanJava17()) { // JDK 1.7
                // Here the verifier option comes first with no leading space, so the boot class
                // path entry carries the separating space instead.
                if (JavaChecker.isIBM()) { // IBM
                    sb.append("-Xverify:none");
                } else {
                    sb.append("-XX:-UseSplitVerifier");
                }
                sb.append(" -Xbootclasspath/p:").append(this.userHome).append(File.separator).append(this.jdkPatchFileName)
                        .append(File.pathSeparatorChar).append(this.userHome).append(File.separator).append("quavilix_agent_jdk156.jar");
                sb.append(" -javaagent:").append(this.userHome).append(File.separator).append("quavilix_javaagent.jar");
            }
            sb.append(" -Dquavilix_home=").append(this.userHome).append(" -Dquavilix_config=EFJ.conf").append(OsChecker.isWindows ? "" : "\"");
        }
        return sb.toString();
    }

    /**
     * Returns false for an unknown vendor label, for an entry with a null name or stream, or on
     * any exception; a runtime jar that fails to open is only logged and skipped.
     */
    private boolean patchJdk() {
        if( this.jdkVendor.equals("SUN") || this.jdkVendor.equals("IBM") || this.jdkVendor.equals("BEA") || this.jdkVendor.equals("Oracle") ) {
            // isClassLoaderPatch ends true only when Util.isJDK134 holds and Util.isJRocketJDK
            // does not; true selects the ClassLoader rewrite and the two-step DriverManager
            // rewrite, false the support-jar copy.
            if( Util.isJDK134() ) {
                isClassLoaderPatch = true;
            } else {
                isClassLoaderPatch = false;
            }
            if( Util.isJDK6() ) {
                this.isJDK6 = true;
            } else {
                this.isJDK6 = false;
            }
            if( Util.isJDK7() ) {
                this.isJDK78 = true;
            } else {
                this.isJDK78 = false;
            }
            if(Util.isJRocketJDK() ) {
                this.isClassLoaderPatch = false;
            }

            // runtime jars -> patch jar (Instrument)
            System.out.println( "\n> Patch Classes Information" );
            try {
                // Created in the working directory, where the printed options point through
                // user.dir; an existing file of that name is overwritten.
                File patchJdkFile = new File(this.jdkPatchFileName);
                this.rtOutJarFile = new JarOutputStream(new FileOutputStream(patchJdkFile));

                for( int i = 0; i < this.alJdkRuntimeJarNames.size(); i++ ) {
                    final String rtFileName = (String)this.alJdkRuntimeJarNames.get(i);
                    try {
                        // An unopenable jar is reported and skipped, and the remaining jars are
                        // still processed.
                        this.rtInJarFile = new JarFile(new File(rtFileName));
                        System.out.println( "  Open RT jar file   : " + rtFileName );
                    } catch( Exception e ) {
                        System.out.println( "  Open RT jar file fail: " + rtFileName + " : " + e.getMessage() );
                        continue;
                    }
    				// Entries are handled in jar order; any entry whose name matches none of the
    				// tests below is not written, so the output holds only patched or copied
    				// classes.
    				Enumeration en = this.rtInJarFile.entries();
    				while ( en.hasMoreElements() ) {
    				    JarEntry jarEntry = (JarEntry) en.nextElement();
    				    InputStream is = this.rtInJarFile.getInputStream( jarEntry );
    				    String className = jarEntry.getName();
    				    if( className == null || is == null ) {
    				        return false;
    				    }
    				    if( className != null && is != null ) {

    				        if( this.isClassLoaderPatch ) {
                                if( className.equals("java/lang/ClassLoader.class") ) {
                                    // A fresh entry is used because the rewritten bytes differ in
                                    // size from the original entry.
                                    JarEntry je = new JarEntry( className );
                                    this.rtOutJarFile.putNextEntry( je );
                                    JavaClass javaClass = (new ClassParser(is, null)).parse();
                                    byte[] bsFetch = null;
                                    // The label picks the rewriter: DefineClassRewriter for two
                                    // labels, ClassLoaderWeaver for a third.
                                    if( jdkVendor.startsWith("SUN") || jdkVendor.equals("Oracle") ) {
                                        bsFetch = (new DefineClassRewriter(javaClass)).transform();
                                    } else if( jdkVendor.startsWith("IBM") ) {
                                        bsFetch = (new ClassLoaderWeaver(javaClass)).weave();
                                    }
                                    if( bsFetch != null ) {
                                        System.out.print( "  Instrument Class   : " + className );
                                        this.rtOutJarFile.write( bsFetch );
                                        System.out.println( "  completed" );
                                    }
                                } else if( className.startsWith("java/lang/ClassLoader") ) {
                                    System.out.print( "  Adding Class       : " + className );
                                    // The entry comes from the input jar; setting its compressed
                                    // size to -1 makes JarOutputStream recompute it, since a stale
                                    // size that does not match the newly deflated data makes
                                    // ZipOutputStream reject the entry.
                                    jarEntry.setCompressedSize(-1);
                                    this.rtOutJarFile.putNextEntry( jarEntry );
                                    byte[] buffer = new byte[1024];
                                    int readLen = 0;
                                    while( (readLen = is.read(buffer)) != -1 ){
                                        this.rtOutJarFile.write( buffer, 0, readLen );
                                    }
                                    System.out.println( " completed." );
                                }
                            } else { // 1.5+
                                // On this path ClassLoader is only logged, and it is not written
                                // to the output.
                                if( className.equals("java/lang/ClassLoader.class") ) {
                                    System.out.print( "  Skip ClassLoader   : " );
                                    if( this.jvmName.startsWith("BEA") ) {
                                        System.out.println( "BEA JRockit JDK Found" );
                                    } else {
                                        System.out.println( "JDK Version is 1.5.x or Higher" );
                                    }
                                }
                            }

    				        // This chain runs for every entry whatever the ClassLoader branch did,
    				        // since that branch matched only java/lang names and did not continue.
    				        if( className.equals("java/sql/DriverManager.class") ) {
    				            if( this.isPatchJdbcDriverManager == false ) {
    				                System.out.println( "  Skip Class(Config) : " + className + " completed." );
    				                continue;
    				            }
    				            // On the 1.3.4 path DriverManager is transformed twice:
    				            // ConnectionHookWeaver first, then BCELInst3 over its output bytes.
    				            if( this.isClassLoaderPatch ) {
        				            JarEntry je = new JarEntry( className );
        				            this.rtOutJarFile.putNextEntry( je );
        				            JavaClass javaClass = (new ClassParser(is, null)).parse();
        				            byte[] bsHookFetch = null;
        				            bsHookFetch = (new ConnectionHookWeaver( className, javaClass )).instrument();
                                    // Byte Code Instrumenter
                                    BCELInst3 bcelInstrumenter = new BCELInst3( this.timeStamp, false, null, javaClass.getClassName(), bsHookFetch, this.isJDK78 );
                                    byte[] bsTraceFetch = bcelInstrumenter.instrumentClass();
                                    if( bsTraceFetch != null ) {
                                        System.out.print( "  Instrument Class   : " + className );
                                        this.rtOutJarFile.write( bsTraceFetch );
                                        System.out.println( "  completed" );
                                    }
    				            } else {
    				                // V1.5+ : DriverManager is not patched, support classes are copied instead
    				                boolean isJDK7DriverManager = true;
    				                // Only the JDK7/8 path parses DriverManager, so
    				                // InstUtil.isJdk7DriverManager can choose between the 7 and 6
    				                // support jars; a 1.7 runtime whose DriverManager fails that
    				                // check gets the 6 jar.
    				                if( isJDK78 ) {
        				                new JarEntry( className );
        				                JavaClass javaClass = (new ClassParser(is, null)).parse();
        				                isJDK7DriverManager = InstUtil.isJdk7DriverManager(javaClass);
    				                }
        				            try {
                                        if( this.isJDK78 ) {
                                            if( isJDK7DriverManager ) {
                                                // Support jars are opened relative to the working
                                                // directory, like the output jar.
                                                this.supportInJarFile = new JarFile(new File("quavilix_agent_support7.jar"));
                                            } else {
                                                this.supportInJarFile = new JarFile(new File("quavilix_agent_support6.jar"));
                                            }
                                        } else if( this.isJDK6 ) {
                                            this.supportInJarFile = new JarFile(new File("quavilix_agent_support6.jar"));
                                        } else {
                                            this.supportInJarFile = new JarFile(new File("quavilix_agent_support345.jar"));
                                        }
                                        Enumeration enSupport = this.supportInJarFile.entries();
                                        System.out.println( "  Open Jar File      : " + this.supportInJarFile.getName() );
                                        while ( enSupport.hasMoreElements() ) {
                                            JarEntry supportJarEntry = (JarEntry) enSupport.nextElement();
                                            String supportClassName = supportJarEntry.getName();
                                            // Only java/sql class entries are copied;
                                            // endsWith("class") accepts names ending in .class.
                                            if( supportClassName.startsWith("java/sql") && supportClassName.endsWith("class") ) {
                                                System.out.print( "  Copy Class         : " + supportClassName );
                                                InputStream supportIs = this.supportInJarFile.getInputStream( supportJarEntry );
                                                supportJarEntry.setCompressedSize(-1);
                                                this.rtOutJarFile.putNextEntry( supportJarEntry );
                                                byte[] buffer = new byte[1024];
                                                int readLen = 0;
                                                while( (readLen = supportIs.read(buffer)) != -1 ){
                                                    this.rtOutJarFile.write( buffer, 0, readLen );
                                                }
                                                System.out.println( " completed." );
                                            }
                                        }
                                    } catch( Exception e ) {
                                        // A missing support jar or copy error is printed and the
                                        // runtime entry loop goes on, leaving the output without
                                        // the java/sql classes.
                                        System.out.println( "  Error : "+ e.getMessage() );
                                    } finally {
                                        try { if( this.supportInJarFile != null ) this.supportInJarFile.close(); } catch( Exception e ) {}
                                    }
                                }
    				        } else if( className.equals("java/sql/DriverInfo.class") ) {
    				            // Copied only beside the rewritten DriverManager of the
    				            // classloader-patch path, and only while its switch is on.
    				            if( this.isPatchJdbcDriverManager == false || this.isClassLoaderPatch == false )  {
    				                continue;
    				            }
                                System.out.print( "  Adding Class       : " + className );
                                jarEntry.setCompressedSize(-1);
                                this.rtOutJarFile.putNextEntry( jarEntry );
                                byte[] buffer = new byte[1024];
                                int readLen = 0;
                                while( (readLen = is.read(buffer)) != -1 ){
                                    this.rtOutJarFile.write( buffer, 0, readLen );
                                }
                                System.out.println( " completed." );
    				        } else if( className.equals("java/sql/SQLPermission.class") ) {
                                // Same rule as DriverInfo: copied unchanged only with the
                                // DriverManager switch on and the classloader-patch path selected.
                                if( this.isPatchJdbcDriverManager == false || this.isClassLoaderPatch == false )  {
                                    continue;
                                }
    				            System.out.print( "  Adding Class       : " + className );
                                jarEntry.setCompressedSize(-1);
                                this.rtOutJarFile.putNextEntry( jarEntry );
                                byte[] buffer = new byte[1024];
                                int readLen = 0;
                                while( (readLen = is.read(buffer)) != -1 ){
                                    this.rtOutJarFile.write( buffer, 0, readLen );
                                }
                                System.out.println( " completed." );
                            } else if( className.equals("java/io/FileOutputStream.class") ) {
                                // Skipped without a message on the JDK7/8 path, unlike
                                // FileInputStream below, which logs its skip.
                                if( this.isJDK78 ) {
                                    continue;
                                }
                                if( this.isPatchIoFile == false ) {
                                    System.out.println( "  Skip Class(Config) : " + className + " completed." );
                                    continue;
                                }
                                System.out.print( "  Instrument Class   : " + className );
                                JarEntry jeCL = new JarEntry( className );
                                this.rtOutJarFile.putNextEntry( jeCL );
                                JavaClass javaClass = (new ClassParser(is, null)).parse();
                                byte[] bsFetch = com.dalrimex.j2ee.agent.bcel.FileIOFetch.patchFileOutputStream( javaClass, this.isJDK78 );
                                this.rtOutJarFile.write( bsFetch );
                                System.out.println( " completed." );
    				        } else if( className.equals("java/io/FileInputStream.class") ) {
                                if( this.isJDK78 ) {
                                    System.out.println( "  Skip Class(JDK78)  : " + className + " completed." );
                                    continue;
                                }
                                if( this.isPatchIoFile == false ) {
                                    System.out.println( "  Skip Class(Config) : " + className + " completed." );
                                    continue;
                                }
                                System.out.print( "  Instrument Class   : " + className );
                                JarEntry jeCL = new JarEntry( className );
                                this.rtOutJarFile.putNextEntry( jeCL );
                                JavaClass javaClass = (new ClassParser(is, null)).parse();
                                byte[] bsFetch = com.dalrimex.j2ee.agent.bcel.FileIOFetch.patchFileInputStream( javaClass );
                                this.rtOutJarFile.write( bsFetch );
                                System.out.println( " completed." );
    				        } else if( className.equals("java/net/Socket.class") ) {
                                // Socket is patched on every JDK path while its switch is on.
                                if( this.isPatchIoSocket == false ) {
                                    System.out.println( "  Skip Class(Config) : " + className + " completed." );
                                    continue;
                                }
                                System.out.print( "  Instrument Class   : " + className );
                                JarEntry jeCL = new JarEntry( className );
                                this.rtOutJarFile.putNextEntry( jeCL );
                                JavaClass javaClass = (new ClassParser(is, null)).parse();
                                // Socket gets two passes: SocketIOFetch first, then BCELInst3 over
                                // those bytes, with the class name taken from the first parse.
                                byte[] bsFetch = com.dalrimex.j2ee.agent.bcel.SocketIOFetch.patchSocketIO( javaClass );
                                byte[] orgByteStream = bsFetch;
                                BCELInst3 bcelInstrumenter = new BCELInst3( this.timeStamp, false, null, javaClass.getClassName(), orgByteStream, this.isJDK78 );
                                bsFetch = bcelInstrumenter.instrumentClass();
                                this.rtOutJarFile.write( bsFetch );
                                System.out.println( " completed." );
    				        } else if( className.equals("javax/naming/InitialContext.class") ) {
    				            // InitialContext is rewritten by DataSourceLookupWeaver while the
    				            // datasource switch is on; a null result prints nothing.
    				            if( this.isPatchJdbcDataSource == false ) {
    				                System.out.println( "  Skip Class(Config) : " + className + " completed." );
                                    continue;
    				            }
                                JarEntry je = new JarEntry( className );
                                this.rtOutJarFile.putNextEntry( je );
    				            JavaClass javaClass = (new ClassParser(is, null)).parse();
                                byte[] bsFetch = null;
                                bsFetch = (new DataSourceLookupWeaver( javaClass )).weave();
                                if( bsFetch != null ) {
                                    System.out.print( "  Instrument Class   : " + className );
                                    this.rtOutJarFile.write( bsFetch );
                                    System.out.println( "  completed" );
                                }
    				        }
    				    }
    				}
    				// Close Jar File
    				try { this.rtInJarFile.close(); } catch( Exception e ) {}
                }
            } catch( Exception e ) {
                e.printStackTrace();
                return false;
            }finally {
                // Closing the output finishes the jar; the input close repeats the per-jar close
                // for the case where an exception skipped it.
                try { this.rtOutJarFile.close(); } catch( Exception e ) {}
                try { if( this.rtInJarFile != null ) this.rtInJarFile.close(); } catch( Exception e ) {}
            }
        } else {
            // Reached when jdkVendor is not one of the four labels, e.g. a value preset through
            // main; no jar is created.
            System.out.println( "ERROR : Unknown JDK" );
            return false;
        }
        return true;
    } // patchJdk()
    /**
     * Returns at the first path token containing rt.jar or core.jar, so later matches are ignored,
     * and returns null when no token matches.
     */
    public ArrayList getRtFileName( String bootClassPath ) {
        ArrayList alRtFileNames = new ArrayList();
        String name = null;
        // Splits on path.separator, ':' on Unix-like systems and ';' on Windows; bootClassPath
        // must not be null.
        StringTokenizer st = new StringTokenizer( bootClassPath, System.getProperty("path.separator") );
        while( st.hasMoreElements() ) {
            name = st.nextToken();
            if( name.indexOf("rt.jar") > -1 ) {
                alRtFileNames.add( name );
                if( this.jdkVendor.startsWith("IBM") ) {
                    // The cut assumes the token ends in rt.jar: "/j/lib/rt.jar" minus 6 characters
                    // is "/j/lib/", giving "/j/lib/jndi.jar" and "/j/lib/sql.jar"; each is added
                    // only if it exists on disk.
                    String jndiFile = name.substring(0,name.length()-6)+"jndi.jar";
                    String sqlFile  = name.substring(0,name.length()-6)+"sql.jar";
                    if( isFileExist(jndiFile) ){
                        alRtFileNames.add( jndiFile );
                    }
                    if( isFileExist(sqlFile) ){
                        alRtFileNames.add( sqlFile );
                    }
                }
                return alRtFileNames;
            } else if( name.indexOf("core.jar") > -1 ) {
                alRtFileNames.add( name );
                // Same cut for the 8 characters of core.jar: "/j/lib/core.jar" gives
                // "/j/lib/server.jar", added only if it exists.
                String serverFile  = name.substring(0,name.length()-8)+"server.jar";
                if( isFileExist(serverFile) ){
                    alRtFileNames.add( serverFile );
                }
                return alRtFileNames;
            }
        }
        return null;
    }

    private boolean isFileExist(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Dumps every system property and argument for diagnosis before running fetchCl.
     */
    public static void main(String[] args) {
        Properties p = System.getProperties();
        Enumeration en = p.keys();
        while( en.hasMoreElements() ) {
            String key = (String)en.nextElement();
            System.out.println( key + " = " + System.getProperty(key) );
        }
        if( args.length > 0 ) {
            for( int i = 0; i<args.length; i++ ) {
                System.out.println( "args["+i+"]="+args[i] );
            }
        }
        ClassLoaderFetch3 clf = new ClassLoaderFetch3();
        // Exactly three arguments preset the vendor label, version and one runtime jar path,
        // bypassing detection; e.g. args LABEL 1.4.2 /j/lib/rt.jar patch only that jar, and LABEL
        // must be one of the four values patchJdk accepts.
        if(args.length == 3)
        {
        	ArrayList alRtJars = new ArrayList();
            alRtJars.add(args[2]);
        	clf.jdkVendor = args[0];
        	clf.jdkVersion = args[1];
        	clf.alJdkRuntimeJarNames = alRtJars;
        }
        clf.fetchCl();
    }

    /**
     * Plain println: no format string is processed, so a % in the text prints as written.
     */
    public void printf( Object obj ) {
        System.out.println( obj );
    }
}

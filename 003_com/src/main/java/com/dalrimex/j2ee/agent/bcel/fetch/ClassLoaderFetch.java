/*
 * Builds a jar of patched JDK boot classes in the working directory, then prints the JVM options
 * that put that jar ahead of the boot class path. fetchCl reads system properties and per-feature
 * switches, and works out the vendor label, the version and the runtime jar list unless main has
 * preset them. It then derives the output jar name and calls patchJdk, followed by
 * getPatchJDKConfig. patchJdk makes one pass over each runtime jar, rewriting or copying
 * class-loader, JDBC, file, socket and naming classes into the single output stream held in
 * rtOutJarFile. State passes between these steps through instance fields, so jdkVendor and the jar
 * list must be set before patchJdk runs.
 */
package com.dalrimex.j2ee.agent.bcel.fetch;

import com.quavilix.j2ee.agent.fetch.BootStrap;
import com.dalrimex.j2ee.agent.Version;
import com.dalrimex.j2ee.agent.bcel.BCELInst;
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

public class ClassLoaderFetch
{
	private String jvmName				    = null;
    private String osName                   = null;
    /**
     * Holds user.dir, the working directory rather than the home directory. Every path printed by
     * getPatchJDKConfig is rooted here.
     */
    private String userHome					= null;
    /**
     * A bare file name, so patchJdk creates the jar relative to the current directory and
     * overwrites any existing file of that name.
     */
    public  String jdkPatchFileName			= null;
    
    /**
     * Public so that main can preset it. fetchCl only runs vendor and jar detection while this is
     * still null.
     */
    public  String jdkVersion				= null;
    public  String jdkVendor				= null;
    /**
     * Holds jar path strings. Index 0 is the rt.jar or core.jar token, followed by any extra jars
     * getRtFileName found beside it.
     */
    public  ArrayList alJdkRuntimeJarNames  = null;
	/**
	 * Reassigned for each runtime jar in patchJdk, whereas rtOutJarFile is one stream shared by
	 * all of them.
	 */
	private JarFile  rtInJarFile;
	private JarFile  supportInJarFile;
	private JarOutputStream rtOutJarFile;
	
    /**
     * The default is overwritten in patchJdk before any use. Besides the ClassLoader rewrite, it
     * also chooses between the two DriverManager paths.
     */
    private boolean isClassLoaderPatch      = true;
    /**
     * Each switch is true by default. A set property enables it only when it equals "true" in any
     * case, so any other value turns the feature off.
     */
    private boolean isPatchJdbcDataSource	= true;
    private boolean isPatchJdbcDriverManager= true;
    private boolean isPatchIoFile			= true;
    private boolean isPatchIoSocket			= true;
    
    /**
     * Set from Util checks in patchJdk. The checks are tested 8, 7, then 6 when choosing the JDBC
     * support jar.
     */
    private boolean isJDK7                   = false;
    private boolean isJDK8                   = false;
    private boolean isJDK6                   = false;
    
	/**
	 * JVM descriptor of defineClass(String, byte[], int, int, ProtectionDomain) returning Class.
	 */
	public final static String   DEFINE_CLASS_SIG =  
    	"(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";

    /**
     * Internal slash-form class name plus the method and descriptor of a static hook taking
     * (ClassLoader, String, byte[], int, int) and returning byte[].
     */
    public final static String   PRE_PROCESSOR_CLASS_NAME = "com/dalrimex/j2ee/agent/preprocessor/ClassLoaderPreProcessor";
    public final static String   PRE_PROCESSOR_METHOD_NAME = "preProcess";
    public final static String   PRE_PROCESSOR_SIG = "(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)[B";

    /**
     * Selects the layout in getPatchJDKConfig. Only GUBUN_JEUS is tested, so any other value gets
     * the single-line form.
     */
    private final static int GUBUN_WEBLOGIC = 1; 
    private final static int GUBUN_JEUS     = 2;
    
    private static BCELInst bcelInstrumenter = new BCELInst();
    private static SimpleDateFormat ldFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	/**
	 * Fixed once when the class is initialized. Every instrumentClass call in a run therefore
	 * receives the same stamp.
	 */
	private static	String timeStamp = ldFormat.format(new Date(System.currentTimeMillis()));
    
    public ClassLoaderFetch()
    {
    	System.out.println("ClassLoaderFetch ---------");
    }

    /**
     * Exceptions anywhere in detection, patching or printing are caught at the end, which prints
     * the stack trace and stops the run.
     */
    public void fetchCl()
    {
    	try
		{
			jvmName			= System.getProperty("java.vm.name");
            osName          = System.getProperty("os.name");
            userHome		= System.getProperty("user.dir");
            
            String tmpStr = null;
            // An unset property leaves the default as it is. For example, "TRUE" enables a switch
            // and "yes" disables it.
            tmpStr = System.getProperty("patch.jdbc.datasource");
            if(tmpStr != null) isPatchJdbcDataSource = tmpStr.toLowerCase().equals("true");
            tmpStr = System.getProperty("patch.jdbc.drivermanager");
            if(tmpStr != null) isPatchJdbcDriverManager = tmpStr.toLowerCase().equals("true");
            tmpStr = System.getProperty("patch.io.file");
            if(tmpStr != null) isPatchIoFile = tmpStr.toLowerCase().equals("true");
            tmpStr = System.getProperty("patch.io.socket");
            if(tmpStr != null) isPatchIoSocket = tmpStr.toLowerCase().equals("true");
            
            System.out.println("isPatchJdbcDataSource=" + isPatchJdbcDataSource);
            System.out.println("isPatchJdbcDriverManager=" + isPatchJdbcDriverManager);
            System.out.println("isPatchIoFile=" + isPatchIoFile);
            System.out.println("isPatchIoSocket=" + isPatchIoSocket);
            
			if(jdkVersion == null)
			{
				jdkVersion = System.getProperty("java.version");
				// If java.vm.vendor is unset, the indexOf below throws, and the outer catch ends
				// the run before any jar is written.
				jdkVendor  = System.getProperty("java.vm.vendor");

				// JDK 벤더 확인
				if(jdkVendor.indexOf("Sun") > -1 || jdkVendor.indexOf("Hewlett-Packard") > -1 || jdkVendor.indexOf("Oracle") > -1)
				{
					jdkVendor 				= "Oracle";
		    		String classPaths 		= System.getProperty("sun.boot.class.path");
					if(alJdkRuntimeJarNames == null)
						alJdkRuntimeJarNames 	= getRtFileName(classPaths);
				}
				else if(jvmName.indexOf("BEA") > -1)
				{
					jdkVendor = "BEA";
		    		String classPaths 		= System.getProperty("sun.boot.class.path");
					if(alJdkRuntimeJarNames == null)
						alJdkRuntimeJarNames 	= getRtFileName(classPaths);
				}
				else
				{
		    		// Here getRtFileName runs before jdkVendor is relabelled, so its vendor-prefix
		    		// check for extra jars sees the raw java.vm.vendor value.
		    		String classPaths 		= System.getProperty("sun.boot.class.path");
					if(alJdkRuntimeJarNames == null)
						alJdkRuntimeJarNames 	= getRtFileName(classPaths);
					
					jdkVendor = "IBM";
		        	
	            	// For example, "1.3.1" gives "1.3". A version shorter than three characters
	            	// makes substring throw, which the outer catch handles.
	            	if(jdkVersion.substring(0, 3).equals("1.3")) 
		        	{
						String vmVendor = System.getProperty("java.vm.vendor");
						String specificationVendor = System.getProperty("java.specification.vendor");
			        	// The label changes only when the specification vendor matches and the VM
			        	// vendor lacks the other vendor's name. Both checks are case-insensitive
			        	// through toUpperCase.
			        	if(specificationVendor.toUpperCase().indexOf("SUN") > -1 && vmVendor.toUpperCase().indexOf("IBM") <= -1)
			        	{
			        		jdkVendor = "SUN";
			        	}
		        	}
				}
			}

			// E.g. vendor "Oracle" and version "1.6.0_45" give "quavilix_jdk_Oracle_1.6.0_45.jar".
			jdkPatchFileName = "quavilix_jdk_" + jdkVendor + "_" + jdkVersion + ".jar"; 

			System.out.println();
			System.out.println();
			System.out.println("            < Quavilix for J2EE JDK Patcher  Ver "
                               + Version.version + " >");
			System.out.println("===================================================================");
			System.out.println("\n> JDK Information ");
            System.out.println("  java.vm.name         : " + jvmName);
            System.out.println("  java.vm.vendor       : " + System.getProperty("java.vm.vendor"));
            System.out.println("  java.version         : " + System.getProperty("java.version"));
            System.out.println("  java.runtime.version : " + System.getProperty("java.runtime.version"));
			System.out.println("  os.name/os.version   : " + osName + "/" + System.getProperty("os.version"));
			System.out.println("\n> Find Information ");
			System.out.println("  Find JDK Vender      : " + jdkVendor);
			System.out.println("  Find JDK Version     : " + jdkVersion);

		// getRtFileName returns at most three names and main sets one, so these three prints cover
		// every shown source of the list.
		if(alJdkRuntimeJarNames == null)
		{
			printf("  RT/CORE Jar fileName : null");
		}
		else if(alJdkRuntimeJarNames.size() > 0)
			printf("  RT/CORE Jar fileName : " + alJdkRuntimeJarNames.get(0));

		if (alJdkRuntimeJarNames != null && alJdkRuntimeJarNames.size() > 1)
			printf("                         " + alJdkRuntimeJarNames.get(1));
		if (alJdkRuntimeJarNames != null && alJdkRuntimeJarNames.size() > 2)
			printf("                         " + alJdkRuntimeJarNames.get(2));
			
			printf("  JDK Patch fileName   : " + jdkPatchFileName);
			// The boolean result is ignored, so the options below are printed even when patching
			// failed or was skipped.
			this.patchJdk();
			
			
			// Both layouts are always printed, so the user picks the one that matches their
			// launcher.
			printf("\n> JAVA Command Option : Weblogic, Tomcat, JBOSS, ETC Type");
			printf(getPatchJDKConfig(GUBUN_WEBLOGIC));
			printf("\n\n> JAVA Command Option : JEUS Type");
			printf(getPatchJDKConfig(GUBUN_JEUS));
            printf("\n===================================================================");
            printf("");
        	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }

    /**
     * JEUS output puts one option per line. Other output is a single QUAVILIX_OPT= line, quoted on
     * non-Windows. All paths are rooted at user.dir, so the jars are expected in the working
     * directory. Branches are tested oldest first, and the first match wins. If none matches, only
     * the -D options are added.
     */
    private String getPatchJDKConfig(int gubun)
    {
    	StringBuffer sb = new StringBuffer();
    	// This layout ends each option with a newline. The other layout separates options with
    	// spaces inside one QUAVILIX_OPT value.
    	if(gubun == GUBUN_JEUS)
    	{
    		if(JavaChecker.isLessThanJava14())
    		{
				// Only a VM whose name starts with BEA gets the extra -Xmanagement preprocessor
				// class.
				if(jvmName.startsWith("BEA"))
				{
					sb.append(" -Xbootclasspath/p:" + userHome + File.separator
							  + jdkPatchFileName + File.pathSeparatorChar
							  + userHome + File.separator + "quavilix_agent_jdk134.jar\n");
	    			sb.append(" -Xmanagement:class=com.dalrimex.j2ee.agent.preprocessor.JRockitPreProcessor\n");
				}
				else	    			
				{
					sb.append(" -Xbootclasspath/p:" + userHome + File.separator
							  + jdkPatchFileName + File.pathSeparatorChar
							  + userHome + File.separator + "quavilix_agent_jdk134.jar\n");
				}
			}
    		else if(JavaChecker.isLessEqualThanJava15())
    		{
				sb.append(" -Xbootclasspath/p:" + userHome + File.separator
						  + jdkPatchFileName + File.pathSeparatorChar
						  + userHome + File.separator + "quavilix_agent_jdk156.jar\n");
				sb.append(" -javaagent:" + userHome + File.separator + "quavilix_javaagent.jar\n");
			}
    		else if(JavaChecker.isLessEqualThanJava16())
    		{
				sb.append(" -Xbootclasspath/p:" + userHome + File.separator
						  + jdkPatchFileName + File.pathSeparatorChar
						  + userHome + File.separator + "quavilix_agent_jdk156.jar\n");
				sb.append(" -javaagent:" + userHome + File.separator + "quavilix_javaagent.jar\n");
			}
    		else if(JavaChecker.isLessEqualThanJava17())
    		{
				sb.append(" -Xbootclasspath/p:" + userHome + File.separator
						  + jdkPatchFileName + File.pathSeparatorChar
						  + userHome + File.separator + "quavilix_agent_jdk156.jar\n");
				// The verifier option differs by vendor check. The other vendors' flag turns off
				// the split verifier.
				sb.append((JavaChecker.isIBM()?" -Xverify:none\n":" -XX:-UseSplitVerifier\n"));
				sb.append(" -javaagent:" + userHome + File.separator + "quavilix_javaagent.jar\n");
			}
    		else if(JavaChecker.isMoreThanJava18()) {
    					sb.append(" -Xbootclasspath/p:" + userHome + File.separator
    						  +  jdkPatchFileName).append("\n");
    					sb.append(" -javaagent:" + userHome + File.separator + "quavilix_agent_jdk156.jar\n");
    				}
			sb.append(" -Dquavilix_home=" + userHome + "\n" + " -Dquavilix_config=EFJ.conf\n");
    	}
    	else
    	{
    		// The double quote opened here on non-Windows systems is closed by the final append,
    		// so the whole value stays one shell word.
    		sb.append(" QUAVILIX_OPT=" + (OsChecker.isWindows?"":"\""));
    		if(JavaChecker.isLessThanJava14())
    		{
				if(jvmName.startsWith("BEA"))
				{
					sb.append(" -Xbootclasspath/p:" + userHome + File.separator 
							  + jdkPatchFileName + File.pathSeparatorChar
							  + userHome + File.separator + "quavilix_agent_jdk134.jar ");
	    			sb.append(" -Xmanagement:class=com.dalrimex.j2ee.agent.preprocessor.JRockitPreProcessor");
				}
				else	    			
				{
					sb.append(" -Xbootclasspath/p:" + userHome + File.separator
							  + jdkPatchFileName + File.pathSeparatorChar
							  + userHome + File.separator + "quavilix_agent_jdk134.jar ");
				}
			}
    		else if(JavaChecker.isLessEqualThanJava15())
    		{
				sb.append(" -Xbootclasspath/p:" + userHome + File.separator
						  + jdkPatchFileName + File.pathSeparatorChar
						  + userHome + File.separator + "quavilix_agent_jdk156.jar");
				sb.append(" -javaagent:" + userHome + File.separator + "quavilix_javaagent.jar");
			}
    		else if(JavaChecker.isLessEqualThanJava16())
    		{
				sb.append(" -Xbootclasspath/p:" + userHome + File.separator
						  + jdkPatchFileName + File.pathSeparatorChar
						  + userHome + File.separator + "quavilix_agent_jdk156.jar");
				sb.append(" -javaagent:" + userHome + File.separator + "quavilix_javaagent.jar");
			}
    		else if(JavaChecker.isLessEqualThanJava17())
    		{
				sb.append(" -Xbootclasspath/p:" + userHome + File.separator
						  + jdkPatchFileName + File.pathSeparatorChar
						  + userHome + File.separator + "quavilix_agent_jdk156.jar");
				sb.append((JavaChecker.isIBM()?" -Xverify:none":" -XX:-UseSplitVerifier"));
				sb.append(" -javaagent:" + userHome + File.separator + "quavilix_javaagent.jar");
			}
    		else if(JavaChecker.isMoreThanJava18()) {
				sb.append(" -Xbootclasspath/p:" + userHome + File.separator
					  +  jdkPatchFileName).append("");
				sb.append(" -javaagent:" + userHome + File.separator + "quavilix_agent_jdk156.jar");
			}
			sb.append(" -Dquavilix_home=" + userHome + " -Dquavilix_config=EFJ.conf" + (OsChecker.isWindows?"":"\""));
		}
    	return sb.toString();
    }
    
    /**
     * Depends on jdkVendor, jdkVersion-derived fields and the jar list set by fetchCl. Returns
     * false for an unknown vendor label, a null entry name or stream, or any exception.
     */
    private boolean patchJdk() {
		// Detection in fetchCl only produces these four labels. The else branch is therefore
		// reached only through a label preset from main's arguments.
		if (jdkVendor.equals("SUN") || jdkVendor.equals("IBM") || jdkVendor.equals("BEA") || jdkVendor.equals("Oracle")) {
			if (Util.isJDK134()) isClassLoaderPatch = true;
			else isClassLoaderPatch = false;
			if (Util.isJDK6()) isJDK6 = true;
			else isJDK6 = false;
			if (Util.isJDK7()) isJDK7 = true;
			else isJDK7 = false;
			if (Util.isJDK8()) isJDK8 = true;
			else isJDK8 = false;
			// Util.isJRocketJDK overrides the result of Util.isJDK134, so the ClassLoader rewrite
			// is turned off whenever it returns true.
			if (Util.isJRocketJDK())
				isClassLoaderPatch = false;

			System.out.println("\n> Patch Classes Information");
			try {
				File patchJdkFile = new File(jdkPatchFileName);
				rtOutJarFile = new JarOutputStream(new FileOutputStream(patchJdkFile));
				String rtFileName = null;

				// A null jar list, for example when getRtFileName found neither jar, throws here.
				// The outer catch then returns false.
				for (int i = 0; i < alJdkRuntimeJarNames.size(); i++) {
					rtFileName = (String) alJdkRuntimeJarNames.get(i);

					// A jar that cannot be opened is logged and skipped, and the remaining jars
					// are still processed.
					try {
						rtInJarFile = new JarFile(new File(rtFileName));
						System.out.println("  Open RT jar file   : " + rtFileName);
					} catch (Exception e) {
						System.out.println("  Open RT jar file fail: " + rtFileName + " : " + e.getMessage());
						continue;
					}

					// Entries from every runtime jar go into one output stream. A class name
					// already written from an earlier jar makes putNextEntry throw, which ends the
					// patch through the outer catch.
					Enumeration en = rtInJarFile.entries();
					while (en.hasMoreElements()) {
						JarEntry jarEntry = (JarEntry) en.nextElement();
						InputStream is = rtInJarFile.getInputStream(jarEntry);
						String className = jarEntry.getName();

						// Returning here still runs the finally block, which closes the output, so
						// the jar on disk holds only the entries written so far.
						if (className == null || is == null) {
							return false;
						}

						if (isClassLoaderPatch) {
							if (className.equals("java/lang/ClassLoader.class")) {
								JarEntry je = new JarEntry(className);
								rtOutJarFile.putNextEntry(je);

								// BCEL parses the class from the entry stream. The stream is
								// consumed and cannot be reread for a plain copy.
								JavaClass javaClass = new ClassParser(is, null).parse();
								byte[] bsFetch = null;
								if (jdkVendor.startsWith("SUN") || jdkVendor.equals("Oracle")) {
									bsFetch = new DefineClassRewriter(javaClass).transform();
								} else if (jdkVendor.startsWith("IBM")) {
									bsFetch = new ClassLoaderWeaver(javaClass).weave();
								}

								if (bsFetch != null) {
									System.out.print("  Instrument Class   : " + className);
									rtOutJarFile.write(bsFetch);
									System.out.println("  completed");
								}
							} else if (className.startsWith("java/lang/ClassLoader")) {
								System.out.print("  Adding Class       : " + className);

								// Reusing the source entry carries its recorded size and CRC. The
								// bytes copied below are the unmodified original, so they still
								// match. The compressed size is cleared, as it may differ.
								jarEntry.setCompressedSize(-1);
								rtOutJarFile.putNextEntry(jarEntry);

								byte buffer[] = new byte[1024];
								int readLen = 0;
								while ((readLen = is.read(buffer)) != -1)
									rtOutJarFile.write(buffer, 0, readLen);
								System.out.println(" completed.");
							}
						} else {
							// With the rewrite off, ClassLoader.class is only logged, not written,
							// so the runtime's own copy stays in effect.
							if (className.equals("java/lang/ClassLoader.class")) {
								System.out.print("  Skip ClassLoader   : ");
								if (jvmName.startsWith("BEA")) {
									System.out.println("BEA JRockit JDK Found");
								} else {
									System.out.println("JDK Version is 1.5.x or Higher");
								}
							}
						}

						// This chain is independent of the ClassLoader block above. An entry can
						// pass through both, but only one name matches in each.
						if (className.equals("java/sql/DriverManager.class")) {
							if (!isPatchJdbcDriverManager) {
								System.out.println("  Skip Class(Config) : " + className
										+ " completed.");
								// A continue skips the rest of this entry, so the class never
								// reaches the output jar and the runtime's unmodified copy is
								// used.
								continue;
							}
							if (isClassLoaderPatch) {
								JarEntry je = new JarEntry(className);
								rtOutJarFile.putNextEntry(je);
								JavaClass javaClass = new ClassParser(is, null).parse();
								byte[] bsHookFetch = null;
								// The rewrite runs in two stages. ConnectionHookWeaver's bytes
								// become the input of instrumentClass, and only the second result
								// is written.
								bsHookFetch = new ConnectionHookWeaver(className, javaClass).instrument();

								byte[] bsTraceFetch = bcelInstrumenter.instrumentClass
										(timeStamp,
										 javaClass.getClassName(),
										 bsHookFetch,
										 null,
										 isJDK7);
								if (bsTraceFetch != null)
								{
									System.out.print("  Instrument Class   : " + className);
									rtOutJarFile.write(bsTraceFetch);
									System.out.println("  completed");
								}
							} else {
								
								// Stays true unless the JDK 7 check below inspects the actual
								// DriverManager structure and reports otherwise.
								boolean isJDK7DriverManager = true;
								
								if(isJDK7)
								{
									JarEntry je = new JarEntry(className);
									JavaClass javaClass = new ClassParser(is, null).parse();
									isJDK7DriverManager = InstUtil.isJdk7DriverManager(javaClass);
								}
								
								try {	
									
									// Instead of rewriting DriverManager, this path copies every
									// java/sql class from a prebuilt support jar. The jar name is
									// relative to the current directory and is chosen by the 8, 7,
									// 6, then older precedence.
									if ( isJDK8) {
										supportInJarFile = new JarFile(new File(
												"quavilix_agent_support8.jar"));
									} else if(isJDK7) {
										// On JDK 7, a DriverManager that InstUtil does not
										// recognise as the JDK 7 form falls back to the JDK 6
										// support classes.
										if(isJDK7DriverManager) { 
										supportInJarFile = new JarFile(new File(
												"quavilix_agent_support7.jar"));
										} else {
											supportInJarFile = new JarFile(new File(
													"quavilix_agent_support6.jar"));
										}
									} else if(isJDK6)
										supportInJarFile = new JarFile(new File(
																"quavilix_agent_support6.jar"));
									else
										supportInJarFile = new JarFile(new File(
													"quavilix_agent_support345.jar"));
									Enumeration enSupport = supportInJarFile.entries();
									System.out.println("  Open Jar File      : "
											+ supportInJarFile.getName());
	
									while (enSupport.hasMoreElements()) {
										JarEntry supportJarEntry = (JarEntry) enSupport
												.nextElement();
										String supportClassName = supportJarEntry
												.getName();
	
										if (supportClassName.startsWith("java/sql")
												&& supportClassName.endsWith("class")) {
											System.out.print("  Copy Class         : "
													+ supportClassName);
	
											InputStream supportIs = supportInJarFile
													.getInputStream(supportJarEntry);
	
											// Clears the compressed size for the same reason as
											// the copied runtime entries above. The recorded size
											// and CRC come from the support jar's own entry.
											supportJarEntry.setCompressedSize(-1);
											rtOutJarFile.putNextEntry(supportJarEntry);
	
											byte[] buffer = new byte[1024];
	
											int readLen = 0;
											while ((readLen = supportIs.read(buffer)) != -1)
												rtOutJarFile.write(buffer, 0, readLen);
											supportIs.close();
											System.out.println(" completed.");
										}
									}
								} catch (Exception e) {
									System.out.println("  Error : " + e.getMessage());
								} finally {
									try {
										if (supportInJarFile != null) supportInJarFile.close();
									} catch (Exception e) {
									}
								}
							}
						} else if (className.equals("java/sql/DriverInfo.class")) {
							// DriverInfo and SQLPermission are copied only on the rewrite path.
							// Support-jar java/sql entries are copied only when the rewrite is
							// off, so the two sets never meet in one run.
							if (isPatchJdbcDriverManager && isClassLoaderPatch) {
								System.out.print("  Adding Class       : " + className);

								jarEntry.setCompressedSize(-1);
								rtOutJarFile.putNextEntry(jarEntry);

								byte buffer[] = new byte[1024];
								int readLen = 0;
								while ((readLen = is.read(buffer)) != -1)
									rtOutJarFile.write(buffer, 0, readLen);
								System.out.println(" completed.");
							}
						} else if (className.equals("java/sql/SQLPermission.class")) {
							if (isPatchJdbcDriverManager && isClassLoaderPatch) {
								System.out.print("  Adding Class       : " + className);

								jarEntry.setCompressedSize(-1);
								rtOutJarFile.putNextEntry(jarEntry);

								byte buffer[] = new byte[1024];
								int readLen = 0;
								while ((readLen = is.read(buffer)) != -1)
									rtOutJarFile.write(buffer, 0, readLen);
								System.out.println(" completed.");
							}
						} else if (className.equals("java/io/FileOutputStream.class")) {
							if (!isPatchIoFile) {
								System.out.println("  Skip Class(Config) : " + className
										+ " completed.");
								continue;
							}

							System.out.print("  Instrument Class   : " + className);
							JarEntry jeCL = new JarEntry(className);
							rtOutJarFile.putNextEntry(jeCL);

							byte[] bsFetch = null;
							// Above 1.7, BootStrap.fetch gets the new entry and the raw stream.
							// Older versions parse with BCEL and pass isJDK7 into the file patch.
							if (JavaChecker.isMoreThanJava17()) {
								bsFetch = BootStrap.fetch(jeCL, is);
							} else {
								JavaClass javaClass = new ClassParser(is, null).parse();
								bsFetch = FileIOFetch.patchFileOutputStream(javaClass, isJDK7);
							}

							rtOutJarFile.write(bsFetch);

							System.out.println(" completed.");
						} else if (className.equals("java/io/FileInputStream.class")) {
							if (!isPatchIoFile) {
								System.out.println("  Skip Class(Config) : " + className
										+ " completed.");
								continue;
							}

							System.out.print("  Instrument Class   : " + className);
							JarEntry jeCL = new JarEntry(className);
							rtOutJarFile.putNextEntry(jeCL);

							byte[] bsFetch = null;
							if (JavaChecker.isMoreThanJava17()) {
								bsFetch = BootStrap.fetch(jeCL, is);
							} else {
								JavaClass javaClass = new ClassParser(is, null).parse();
								bsFetch = FileIOFetch.patchFileInputStream(javaClass);
							}

							rtOutJarFile.write(bsFetch);

							System.out.println(" completed.");
						} else if (className.equals("java/net/Socket.class")) {
							if (!isPatchIoSocket) {
								System.out.println("  Skip Class(Config) : " + className
										+ " completed.");
								continue;
							}

							System.out.print("  Instrument Class   : " + className);
							JarEntry jeCL = new JarEntry(className);
							rtOutJarFile.putNextEntry(jeCL);

							byte[] bsFetch = null;
							// The BCEL path also applies two passes: the socket patch first, then
							// instrumentClass on its output with the shared timeStamp.
							if (JavaChecker.isMoreThanJava17()) {
								bsFetch = BootStrap.fetch(jeCL, is);
							} else {
								JavaClass javaClass = new ClassParser(is, null).parse();
								bsFetch = SocketIOFetch.patchSocketIO(javaClass);
								byte[] orgByteStream = bsFetch;
								bsFetch = bcelInstrumenter.instrumentClass
											(
											 timeStamp,
											 javaClass.getClassName(),
											 orgByteStream,
											 null,
											 isJDK7
											);

							}
							rtOutJarFile.write(bsFetch);
							System.out.println(" completed.");
						} else if (className.equals("javax/naming/InitialContext.class")) {
							if (!isPatchJdbcDataSource) {
								System.out.println("  Skip Class(Config) : " + className
										+ " completed.");
								continue;
							}
							JarEntry je = new JarEntry(className);
							rtOutJarFile.putNextEntry(je);

							byte[] bsFetch = null;
							// The cut-over here is isMoreThanJava18, while the stream and socket
							// classes switch at isMoreThanJava17.
							if (JavaChecker.isMoreThanJava18()) {

								bsFetch = BootStrap.fetch(je,is);
							} else {
								JavaClass javaClass = new ClassParser(is, null).parse();
								bsFetch = new com.dalrimex.j2ee.agent.bcel.fetch.DataSourceLookupWeaver(
										javaClass).weave();
							}

							if (bsFetch != null) {
								System.out.print("  Instrument Class   : " + className);
								rtOutJarFile.write(bsFetch);
								System.out.println("  completed");
							}
						}
					}

					// Each input jar is closed after its scan, and a failure to close is ignored.
					try {
						rtInJarFile.close();
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					rtOutJarFile.close();
				} catch (Exception e) {
				}
				try {
					// Closes the last opened input jar again in case the loop exited early.
					// Exceptions on close are ignored.
					if (rtInJarFile != null) rtInJarFile.close();
				} catch (Exception e) {
				}
			}
		} else {
			System.out.println("ERROR : Unknown JDK");
			return false;
		}
		return true;
	}

	/**
	 * Splits the boot class path on path.separator and returns at the first token containing
	 * rt.jar or core.jar. It returns null if no token matches. A null argument, when the property
	 * is unset, makes StringTokenizer throw, and fetchCl's catch ends the run.
	 */
	public ArrayList getRtFileName(String bootClassPath)
	{
		ArrayList alRtFileNames = new ArrayList();
		String name = null;
		StringTokenizer st = new StringTokenizer(bootClassPath, System.getProperty("path.separator"));
		while(st.hasMoreElements())
		{
			name = st.nextToken();
			if(name.indexOf("rt.jar") > -1)
			{
				alRtFileNames.add(name);
				// Relies on jdkVendor already being set, because a null value throws here.
				if(jdkVendor.startsWith("IBM"))
				{
					// Removing six characters assumes the token ends in rt.jar. For example,
					// "/jdk/jre/lib/rt.jar" gives "/jdk/jre/lib/jndi.jar" and
					// "/jdk/jre/lib/sql.jar", and each is added only if the file exists.
					String jndiFile = (name.substring(0, name.length()-6) + "jndi.jar");
					String sqlFile = (name.substring(0, name.length()-6) + "sql.jar");
					// IBM 
					if(isFileExist(jndiFile)) alRtFileNames.add(jndiFile);
					if(isFileExist(sqlFile)) alRtFileNames.add(sqlFile);
				}
				return alRtFileNames;
			}
			if(name.indexOf("core.jar") > -1)
			{
				alRtFileNames.add(name);
				// Removing eight characters drops "core.jar". For example, "/jvm/lib/core.jar"
				// gives "/jvm/lib/server.jar", added only if present.
				String serverFile = (name.substring(0, name.length() - 8) + "server.jar");
				if(isFileExist(serverFile)) alRtFileNames.add(serverFile);
				return alRtFileNames;
			}
		}
		return null;
	}
	
	private boolean isFileExist(String fileName)
	{
		File file = new File(fileName);
		return file.exists();

	}
    
    /**
     * Prints every system property and argument first. With exactly three arguments (vendor label,
     * version, runtime jar path), it presets those fields so that fetchCl skips detection. Any
     * other argument count leaves detection on.
     */
    public static void main(String args[])
    {
    	Properties p = System.getProperties();
    	Enumeration en = p.keys();
    	while(en.hasMoreElements())
    	{
    		String key = (String)en.nextElement();
    		System.out.println(key + " = " + System.getProperty(key));
    	}
    	
    	if(args.length > 0)
    	{
    		for(int i=0;i<args.length;i++)
    		{
    			System.out.println("args[" + i + "]=" + args[i]);
    		}
    	}
    	ClassLoaderFetch clf = new ClassLoaderFetch();
    	
    	if(args.length == 3)
    	{
    		ArrayList alRtJars = new ArrayList();
    		alRtJars.add(args[2]);
    		
    		// The label must be one of the four that patchJdk accepts, or patchJdk prints the
    		// unknown-JDK error and writes nothing.
    		clf.jdkVendor = args[0];
    		clf.jdkVersion = args[1];
    		clf.alJdkRuntimeJarNames = alRtJars;    		
    	}
    	
    	clf.fetchCl();
    }
    /**
     * Despite its name, this only prints the object's string form followed by a newline, without
     * format handling.
     */
    public void printf(Object obj) {
		System.out.println(obj);
	}

}

/*
 * Collects application server details from JVM system properties and copies them into the static
 * CommonMonitorThread.WasInfo fields. getInstance returns a shared instance created at class load,
 * and loadSystemProperties does all the work.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class OasInfo
{
   private String oasHome = "Unknown";
   private String oasVersion = "Unknown";
   private String logDir = "Unknown";
   private String logFile = "Unknown";
   private String containerName = "Unknown";
   private String ajpPort = "-1";

   private static OasInfo instance = new OasInfo();

   /**
    * The null branch returns an unshared object; otherwise the eagerly created field is returned.
    */
   public static OasInfo getInstance()
   {
      if (instance == null) return new OasInfo();

      return instance;
   }

   /**
    * Each property replaces its "Unknown" default only when set, so absent ones keep the default
    * both in the log and in WasInfo.
    */
   public void loadSystemProperties()
   {
      String tmp = "";

      tmp = System.getProperty("oracle.j2ee.home");
      if (tmp != null) oasHome = tmp;

      tmp = System.getProperty("oracle.j2ee.container.version");
      if (tmp != null) oasVersion = tmp;

      tmp = System.getProperty("oracle.oc4j.instancename");
      if (tmp != null) containerName = tmp;

      tmp = System.getProperty("service.Logging.common.filename");

      // logDir is the parent of logFile when that path is an existing regular file. Otherwise,
      // including a path that does not exist yet, the whole path is used as the directory.
      // Example: an existing /var/log/app.log gives /var/log.
      if (tmp != null)
      {
         logFile = tmp;

         File f = new File(logFile);

         if (f.isFile())
         {
            tmp = f.getParent();

            if (tmp != null) logDir = tmp;
         }
         else

            logDir = logFile;
      }

      // Logged before WasInfo is updated; ajpPort is not assigned in this class, so it prints -1.
      Logger.info(this.toString());

      CommonMonitorThread.WasInfo.homeDir = oasHome;
      CommonMonitorThread.WasInfo.wasGubun = Constants.WAS_GUBUN_OAS;
      CommonMonitorThread.WasInfo.productName = "OAS";
      CommonMonitorThread.WasInfo.logDir = logDir;
      CommonMonitorThread.WasInfo.containerName = containerName;
      CommonMonitorThread.WasInfo.productVersion = oasVersion;
   }

   public String toString()
   {
      StringWriter sw = new StringWriter();
      PrintWriter out = new PrintWriter(sw);

      out.print("oasHome :");
      out.println(oasHome);
      out.print("oasVersion :");
      out.println(oasVersion);
      out.print("containerName :");
      out.println(containerName);
      out.print("ajpPort :");
      out.println(ajpPort);
      out.print("logDir :");
      out.println(logDir);
      out.print("logFile :");
      out.println(logFile);

      return sw.toString();
   }
}

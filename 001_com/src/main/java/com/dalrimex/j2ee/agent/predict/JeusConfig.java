/*
 * Finds out how the application server running this JVM is set up and publishes that to the static
 * CommonMonitorThread.WasInfo fields. load reads the home directory and domain from system
 * properties. It then scans the domain's config/domain.xml twice: readContainerName picks the
 * server name, and readListeners collects HTTP listener and connector entries into two maps of
 * lists keyed by server name. readJeusVersion runs the admin launcher with -version and keeps the
 * text after the marker. The thread totals at the end of readListeners count only the entries
 * keyed by instanceName, so readContainerName has to finish first, as load arranges.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JeusConfig
{
   /**
    * Most string fields keep "Unknown" when their value is not found, but load overwrites jeusHome
    * and domainName even with null.
    */
   private String jeusName = "Unknown";
   private String jeusHome = "Unknown";

   private String instanceName = "Unknown";
   private String jeusVersion = "Unknown";
   private String domainName = "Unknown";
   private String logDir = "Unknown";
   /**
    * Not changed anywhere in this class; only toString prints it.
    */
   private boolean isJeus7 = true;
   /**
    * Server name -> ArrayList of WebConnectorInfo, filled from <webtob-connector> blocks; a server
    * with two connectors gets one list of two entries.
    */
   private Map webConnectors = new HashMap();
   /**
    * Server name -> ArrayList of HttpListenerInfo, one entry per <listener> whose name differs
    * from that server's <base> listener.
    */
   private Map httpListeners = new HashMap();

   /**
    * Created at class initialization, so getInstance hands this same object to every caller.
    */
   private static JeusConfig instance = new JeusConfig();

   /**
    * The null branch returns a fresh object that is not stored, so anything loaded into it would
    * not be shared.
    */
   public static JeusConfig getInstance()
   {
      if (instance == null) return new JeusConfig();

      return instance;
   }

   /**
    * Fills the fields from system properties, domain.xml and the admin tool, copies the results
    * into CommonMonitorThread.WasInfo, then logs toString(). If either property is missing,
    * nothing else runs and WasInfo is left untouched.
    */
   public void load()
   {
      // Both fields are assigned before the null check, so a missing property leaves null here
      // rather than "Unknown".
      jeusHome = System.getProperty("jeus.home");
      domainName = System.getProperty("jeus.domain.name");

      if (jeusHome == null || domainName == null) return;

      // Must come before readListeners: the thread totals computed there look up their lists by
      // instanceName, and the log path below also uses it.
      readContainerName(Config.getAgentName());

      readListeners();

      readJeusVersion();

      // Example: home /opt/app, domain d1 and instance s1 on Unix give
      // /opt/app/domains/d1/servers/s1/logs; if no server name was found, that path segment is
      // "Unknown".
      logDir = (new StringBuffer()).append(jeusHome).append(File.separator).append("domains").append(File.separator).append(domainName).append(File.separator).append("servers").append(File.separator).append(instanceName).append(File.separator).append("logs").toString();

      // Published only after all parsing, so the monitor sees the home, name, version and log
      // directory from the same load.
      CommonMonitorThread.WasInfo.homeDir = jeusHome;
      CommonMonitorThread.WasInfo.wasGubun = 2;
      CommonMonitorThread.WasInfo.productName = "JEUS";
      CommonMonitorThread.WasInfo.containerName = instanceName;
      CommonMonitorThread.WasInfo.productVersion = jeusVersion;
      CommonMonitorThread.WasInfo.logDir = logDir;

      Logger.info(this.toString());
   }

   /**
    * Runs the admin launcher with -version and takes the version from its standard output.
    * jeusVersion stays unchanged if the launcher file is absent, the run fails or no line matches.
    */
   private void readJeusVersion()
   {
      String exe = "";

      // The launcher is bin/jeusadmin on Unix and bin/jeusadmin.cmd otherwise, both under
      // jeusHome.
      if (Config.isUnix)
         exe = (new StringBuffer()).append(jeusHome).append(File.separator).append("bin").append(File.separator).append("jeusadmin").toString();
      else

         exe = (new StringBuffer()).append(jeusHome).append(File.separator).append("bin").append(File.separator).append("jeusadmin.cmd").toString();

      // check execution program


      if (!fileExists(exe)) return;

      // jeusadmin command
      // excute

      String command = (new StringBuffer()).append(exe).append(" -version").toString();

      Runtime rt = Runtime.getRuntime();

      Process process = null;

      InputStreamReader isr = null;
      BufferedReader br = null;

      try
      {
         // The argument array keeps a jeusHome containing spaces as one argument, which the
         // single-string exec form would split; only standard output is read below.
         process = rt.exec(new String[] { exe, "-version" });

         isr = new InputStreamReader(process.getInputStream());
         br = new BufferedReader(isr);

         // the version follows "JEUS " in the output line
         String tmpstr = "";
         // Every matching line overwrites jeusVersion, so the last line that contains the marker
         // wins.
         while ((tmpstr = br.readLine()) != null)
         {
            int idx = tmpstr.indexOf("JEUS");

            // Keeps the text after "JEUS" plus one separator character: "JEUS 7 (Fix#2)" gives "7
            // (Fix#2)". A line that is exactly "JEUS" is skipped because idx + 5 exceeds its
            // length.
            if (idx > -1 && idx + 5 <= tmpstr.length()) jeusVersion = tmpstr.substring(idx + 5);
         }

         // process result close
         process.getInputStream().close();

         // destroy ends the child process once its output has been read to end of stream.
         if (process != null)
         {
            // kill process
            process.destroy();
         }
      }
      catch (Exception e)
      {
         // Only the exception message is logged, for example when exec cannot start the file.
         Logger.error(e.getMessage());
      }
      finally

      {
         try
         {
            // Closing the reader also closes the wrapped stream; a failure to close is ignored.
            if (br != null) br.close();
         }
         catch (IOException e)
         {
         }
      }
   }

   /**
    * Multi-line dump that load logs. Each map is printed per server key, and each list prints its
    * entries through the inner classes' toString.
    */
   public String toString()
   {
      StringWriter sw = new StringWriter();
      PrintWriter out = new PrintWriter(sw);

      out.print("jeusHome :");
      out.println(jeusHome);
      out.print("jeusDominName :");
      out.println(domainName);
      out.print("logDir :");
      out.println(logDir);
      out.print("instanceName :");
      out.println(instanceName);
      out.print("isJeus7:");
      out.println(isJeus7);

      if (webConnectors.size() > 0)
      {
         Iterator keyIter = webConnectors.keySet().iterator();
         while (keyIter.hasNext())
         {
            String key = StringUtil.objectToString(keyIter.next());
            out.print("WebConnector info[");
            out.print(key);
            out.print("] : ");
            out.println(webConnectors.get(key));
         }
      }

      if (httpListeners.size() > 0)
      {
         Iterator keyIter = httpListeners.keySet().iterator();
         while (keyIter.hasNext())
         {
            String key = StringUtil.objectToString(keyIter.next());
            out.print("http Listener info[");
            out.print(key);
            out.print("] : ");
            out.println(httpListeners.get(key));
         }
      }

      out.print("jeusVersion :");
      out.println(jeusVersion);

      return sw.toString();
   }

   /**
    * Scans domain.xml line by line and sets instanceName to the <name> of the <server> whose
    * <jvm-option> lines mention Config.confFileName. Each tag must start its own trimmed line.
    */
   private void readContainerName(String serverName)
   {
      String fileName = (new StringBuffer()).append(jeusHome).append(File.separator).append("domains").append(File.separator).append(domainName).append(File.separator).append("config").append(File.separator).append("domain.xml").toString();

      // A missing file leaves instanceName as "Unknown".
      if (!fileExists(fileName)) return;

      // isCommentTag spans lines from a line starting with <!-- until a line containing -->.
      // findServer waits for the first <name> after <server>. findJvmOption, once set, stays set
      // for the rest of the scan.
      boolean isCommentTag = false;// '<!--' check tag

      boolean findServer = false;// '<server>' tag check
      boolean findName = false;// '<name>' tag check

      boolean findJvmOption = false;// '<jvm-option>' tag check

      BufferedReader br = null;
      String oneLine = null;
      String oneLineTrim = null;

      try
      {
         br = new BufferedReader(new FileReader(fileName));

         while ((oneLine = br.readLine()) != null)
         {
            oneLineTrim = oneLine.trim();

            // Only a comment that opens at the start of a trimmed line is recognised; a <!-- later
            // in a line is not.
            if (oneLineTrim.startsWith("<!--")) isCommentTag = true;// search  of '<!--'

            //  skip comment tag lael
            if (!isCommentTag || !(oneLineTrim.indexOf("-->") > -1))
            {
               // There are three cases. A line inside a comment without --> is skipped. A comment
               // line with --> is skipped and ends the comment, so a one-line <!-- ... --> is
               // skipped whole. Every other line is parsed below.
               if (isCommentTag)
               {
                  continue;
               }
               else
               {

                  // search '<server>' tag
                  if (oneLineTrim.startsWith("<servers>"))
                  {
                     boolean findServers = true;
                  }

                  if (oneLineTrim.startsWith("<server>")) findServer = true;

                  if (findServer)
                  {
                     // search '<name>' tag
                     if (oneLineTrim.startsWith("<name>"))
                     {
                        // Strips the tags and trims, so "  <name>server1</name>" yields "server1";
                        // each later <server> overwrites it until the break below.
                        instanceName = Util.replace(oneLineTrim, "<name>", "");
                        instanceName = Util.replace(instanceName, "</name>", "");
                        instanceName = instanceName.trim();

                        // Cleared so that later <name> tags inside the same server block are not
                        // taken as the server name.
                        findServer = false;
                     }
                  }

                  // search '<jvm-option>' tag
                  if (oneLineTrim.startsWith("<jvm-option>")) findJvmOption = true;

                  // The break ends the scan with instanceName still holding the server being read,
                  // the one whose JVM options contain Config.confFileName.
                  if (findJvmOption)
                     if (oneLineTrim.indexOf(Config.confFileName) > -1)
                     {
                        Logger.info((new StringBuffer()).append("containerName=").append(instanceName).toString());

                        break;
                     }

                  // Reaching the end of the server list without a match returns with the name of
                  // the last <server> read.
                  if (oneLineTrim.startsWith("</servers>")) return;
               }
            }
            else
            {
               isCommentTag = false;
            }
         }
      }
      catch (FileNotFoundException e)
      {
         // Failures are logged as stack traces and leave instanceName at whatever value had been
         // reached.
         Logger.error(Util.excpetionToStacktraceString(e));
      }
      catch (NumberFormatException e)
      {
         Logger.error(Util.excpetionToStacktraceString(e));
      }
      catch (IOException e)
      {
         Logger.error(Util.excpetionToStacktraceString(e));
      }
      finally

      {
         try
         {
            if (br != null) br.close();
         }
         catch (Exception e)
         {
            Logger.error(Util.excpetionToStacktraceString(e));
         }
      }
   }

   /**
    * Second pass over domain.xml that builds httpListeners and webConnectors for every <server>,
    * stops at </servers>, then sums thread limits for instanceName. It relies on line order: a
    * server's <name> precedes its <listeners>, and a listener's <name> precedes its <listen-port>.
    * Inside <web-connections>, an http-listener's <name> and <server-listener-ref> must come
    * before its <max>.
    */
   private void readListeners()
   {
      File f = null;

      String fileName = "";

      fileName = (new StringBuffer()).append(jeusHome).append(File.separator).append("domains").append(File.separator).append(domainName).append(File.separator).append("config").append(File.separator).append("domain.xml").toString();

      f = new File(fileName);

      // Without the file both maps stay empty and the WasInfo thread counts are not touched.
      if (!f.exists()) return;

      BufferedReader br = null;

      String oneLine = "";
      String oneLineTrim = "";
      boolean findListener = false;

      boolean findListeners = false;

      // Running context carried between lines: lethernameTmpVa is the current listener or
      // connector name, serverListenerNameRefTmpVa the current server's <base> listener,
      // serverNameTmpVa the current server, and idTmpVa the current http-listener name.
      String lethernameTmpVa = "Unknown";
      String serverListenerNameRefTmpVa = "Unknown";
      String serverNameTmpVa = "Unknown";

      boolean findIHttpListener = false;
      boolean findIPW = false; //<webtob-connector>

      String idTmpVa = "Unknown";

      boolean findIWS = false;

      boolean findISMV = false;

      boolean findISServer = false;
      boolean isCommentTag = false;

      try
      {
         br = new BufferedReader(new FileReader(f));

         while ((oneLine = br.readLine()) != null)
         {
            oneLineTrim = oneLine.trim();

            // Comment lines are skipped, and the line containing --> ends the comment without
            // being parsed.
            if (oneLineTrim.startsWith("<!--")) isCommentTag = true; // search  '<!--'

            if (isCommentTag && oneLineTrim.indexOf("-->") > -1)
            {
               isCommentTag = false;
               continue;
            }

            if (isCommentTag) continue;

            // stop at '</servers>' tag
            if (oneLineTrim.startsWith("</servers>")) break;

            // found '<server>' tag
            if (oneLineTrim.startsWith("<server>"))
            {
               findISServer = true;
            }

            // The first <name> after <server> becomes the key for all entries that follow, until
            // the next server's <name>.
            if (findISServer)
            {
               if (oneLineTrim.startsWith("<name>"))
               {
                  serverNameTmpVa = Util.replace(oneLineTrim, "<name>", "");
                  serverNameTmpVa = Util.replace(serverNameTmpVa, "</name>", "");
                  serverNameTmpVa = serverNameTmpVa.trim();

                  findISServer = false;
               }
            }

            // found <listeners> tag
            if (oneLineTrim.startsWith("<listeners>")) findListeners = true;

            // if findListeners is true, found serverListenerNameRefTmpVa
            if (findListeners)
               if (oneLineTrim.startsWith("<base>"))
               {
                  // The <base> value names the listener that is left out of httpListeners below;
                  // only the first <base> after <listeners> is taken.
                  serverListenerNameRefTmpVa = Util.replace(oneLineTrim, "<base>", "");// <base> server-listener-ref mapping info
                  serverListenerNameRefTmpVa = Util.replace(serverListenerNameRefTmpVa, "</base>", "");
                  findListeners = false; //found complit
               }

            // if <listeners> tag, found <listener>
            if (oneLineTrim.startsWith("<listener>")) findListener = true;

            // found <listener> tag , found <listener-port><name>tag. server-listener-ref mapping name of http-listener
            if (findListener)
               if (oneLineTrim.startsWith("<name>"))
               {
                  lethernameTmpVa = Util.replace(oneLineTrim, "<name>", "");
                  lethernameTmpVa = Util.replace(lethernameTmpVa, "</name>", "");

                  // A <name> inside <listener> creates an entry unless it is the base listener.
                  // Example: base "base" with listeners "base" and "http1" under server "s1" gives
                  // httpListeners {s1=[http1]}.
                  if (!lethernameTmpVa.equals(serverListenerNameRefTmpVa))
                  {
                     HttpListenerInfo listenerInfo = new HttpListenerInfo();
                     listenerInfo.parentId = lethernameTmpVa;

                     // Appends to the server's existing list or starts a new one; in the first
                     // branch the put stores the same list again.
                     Object tmpObj = httpListeners.get(serverNameTmpVa);
                     if (tmpObj != null)
                     {
                        List list = (ArrayList)tmpObj;
                        list.add(listenerInfo);
                        httpListeners.put(serverNameTmpVa, list);
                        // edit map of same server element in httpListeners
                     }
                     else
                     {
                        // Data of the same server element is not in httpListeners
                        // create DAta
                        List list = new ArrayList();
                        list.add(listenerInfo);
                        httpListeners.put(serverNameTmpVa, list);
                     }
                  }
               }

            if (findListener)
               if (oneLineTrim.startsWith("<listen-port>"))// 리스너 포트 정보를 가져온다.
               {
                  String listenPort = Util.replace(oneLineTrim, "<listen-port>", "");
                  listenPort = Util.replace(listenPort, "</listen-port>", "");
                  // The port goes onto the entry found by server and listener name, ignoring case,
                  // and the base listener's port is dropped. Clearing findListener afterwards
                  // means tags after <listen-port> in that listener are not read.
                  if (!lethernameTmpVa.equals(serverListenerNameRefTmpVa))
                  {
                     HttpListenerInfo listenerInfo = null;
                     listenerInfo = findHttpListener(serverNameTmpVa, lethernameTmpVa);
                     if (listenerInfo != null)
                     {
                        listenerInfo.port = listenPort;
                     }
                  }

                  findListener = false;
               }

            // </listener> and </listeners> end their blocks even when no <listen-port> or <base>
            // was seen.
            if (oneLineTrim.startsWith("</listener>")) findListener = false;

            if (oneLineTrim.startsWith("</listeners>")) findListeners = false;

            // <web-connections> enables both <http-listener> and <webtob-connector> parsing until
            // </web-connections>.
            if (oneLineTrim.startsWith("<web-connections>")) findIWS = true;

            if (findIWS)
               if (oneLineTrim.startsWith("<http-listener>"))
               {
                  findIHttpListener = true;
               }

            if (findIHttpListener)
            {
               // search <name> and -> idTmpVa
               if (oneLineTrim.startsWith("<name>"))
               {
                  // The http-listener's own name, later stored as id on the matched listener
                  // entry.
                  idTmpVa = Util.replace(oneLineTrim, "<name>", "");
                  idTmpVa = Util.replace(idTmpVa, "</name>", "");
               }

               // search <server-listener-ref> and -> lethernameTmpVa
               if (oneLineTrim.startsWith("<server-listener-ref>"))
               {
                  // <server-listener-ref> set lethernameTmpVa
                  lethernameTmpVa = Util.replace(oneLineTrim, "<server-listener-ref>", "");// <server-listener-ref> server-listener-name mapping info
                  // The ref links this http-listener to the <listener> entry whose parentId equals
                  // it.
                  lethernameTmpVa = Util.replace(lethernameTmpVa, "</server-listener-ref>", "");
               }

               if (oneLineTrim.startsWith("<max>"))
               {
                  String val = Util.replace(oneLineTrim, "<max>", "");
                  val = Util.replace(val, "</max>", "");
                  // <max> completes the block: the listener is looked up by current server and
                  // ref, gets id and max, and the flag is cleared. A ref to the base listener or
                  // to an unknown listener finds nothing, and the values are dropped.
                  HttpListenerInfo h = findHttpListener(serverNameTmpVa, lethernameTmpVa);

                  if (h != null)
                  {
                     h.id = idTmpVa;
                     h.max = val;
                  }

                  findIHttpListener = false;
               }
            }

            // <webtob-connector> line parsing
            //   <name> -> id
            //   <hth-count> -> hthCount
            //   <use-nio> -> useNio
            //   <thread-pool><number> -> number
            //   <thread-pool><max> -> max
            //   <ip-address> -> ip, hostName
            if (findIWS)
               if (oneLineTrim.startsWith("<webtob-connector>")) findIPW = true;

            // A <name> inside <webtob-connector> creates a WebConnectorInfo under the current
            // server and becomes the key that later tags in this block use to find it.
            if (findIPW)
               if (oneLineTrim.startsWith("<name>"))
               {
                  lethernameTmpVa = Util.replace(oneLineTrim, "<name>", "");
                  lethernameTmpVa = Util.replace(lethernameTmpVa, "</name>", "");

                  WebConnectorInfo web = new WebConnectorInfo();
                  web.id = lethernameTmpVa;

                  Object tmpObj = webConnectors.get(serverNameTmpVa);
                  if (tmpObj != null)
                  {
                     List list = (ArrayList)tmpObj;
                     list.add(web);
                     webConnectors.put(serverNameTmpVa, list);
                  }
                  else
                  {
                     List list = new ArrayList();
                     list.add(web);
                     webConnectors.put(serverNameTmpVa, list);
                  }
               }

            if (findIPW)
            {
               // Each value below is stored as text on the connector matched by current server and
               // name; conversion to numbers happens in getMaxThreads.
               if (oneLineTrim.startsWith("<hth-count>"))
               {
                  String val = Util.replace(oneLineTrim, "<hth-count>", "");
                  val = Util.replace(val, "</hth-count>", "");

                  Logger.info(val);

                  WebConnectorInfo web = findWebConnector(serverNameTmpVa, lethernameTmpVa);
                  if (web != null) web.hthCount = val;
               }

               if (oneLineTrim.startsWith("<use-nio>"))
               {
                  String val = Util.replace(oneLineTrim, "<use-nio>", "");
                  val = Util.replace(val, "</use-nio>", "");

                  Logger.info(val);

                  WebConnectorInfo web = findWebConnector(serverNameTmpVa, lethernameTmpVa);
                  if (web != null) web.useNio = val;
               }

               // findISMV marks a <thread-pool>; its <max> clears the flag, so a <number> after
               // that <max> is ignored.
               if (oneLineTrim.startsWith("<thread-pool>")) findISMV = true;

               if (findIPW && findISMV)
                  if (oneLineTrim.startsWith("<number>"))
                  {
                     String val = Util.replace(oneLineTrim, "<number>", "");
                     val = Util.replace(val, "</number>", "");

                     WebConnectorInfo web = findWebConnector(serverNameTmpVa, lethernameTmpVa);
                     if (web != null) web.number = val;
                  }

               if (findIPW && findISMV)
                  if (oneLineTrim.startsWith("<max>"))
                  {
                     String val = Util.replace(oneLineTrim, "<max>", "");
                     val = Util.replace(val, "</max>", "");

                     WebConnectorInfo web = findWebConnector(serverNameTmpVa, lethernameTmpVa);
                     if (web != null) web.max = val;

                     findISMV = false;
                  }

               if (oneLineTrim.startsWith("<ip-address>"))
               {
                  String val = Util.replace(oneLineTrim, "<ip-address>", "");
                  val = Util.replace(val, "</ip-address>", "");

                  String hostName = null;
                  String ip = null;

                  try
                  {
                     // Resolves the configured address to host name and address text. An
                     // unresolvable name keeps the raw text as ip with hostName "Unknown"; any
                     // other failure leaves both null.
                     InetAddress in = InetAddress.getByName(val);
                     hostName = in.getHostName();
                     ip = in.getHostAddress();
                  }
                  catch (UnknownHostException ue)
                  {
                     hostName = "Unknown";
                     ip = val;
                  }
                  catch (Exception e)
                  {
                  }

                  // If no connector matches the current server and name, the address is dropped.
                  WebConnectorInfo web = findWebConnector(serverNameTmpVa, lethernameTmpVa);
                  if (web != null)
                  {
                     web.ip = ip;
                     web.hostName = hostName;
                  }
               }
            }

            // Closing tags clear their flags so that tags outside a block are not attributed to
            // it.
            if (oneLineTrim.startsWith("</webtob-connector>")) findIPW = false;

            if (oneLineTrim.startsWith("</web-connections>"))
            {
               findIWS = false;
            }

            // </server> also clears the name flag, in case a server block ended without a <name>.
            if (oneLineTrim.startsWith("</server>"))
            {
               findISServer = false;
            }
         }

         // init check webConnector and httpLIstener
         if (webConnectors.size() > 0)
         {
            // Totals are computed only for instanceName; entries for other servers stay in the
            // maps but are not counted.
            setWebThreadMax();
         }

         if (httpListeners.size() > 0)
         {
            setThreadMax();
         }
      }
      catch (Exception e1)
      {
         // An I/O failure ends the scan; the maps keep what was parsed so far and only the message
         // is logged.
         Logger.error((new StringBuffer()).append("CommonMonitorThread.Jeus WebInfo : ").append(e1.getMessage()).toString(), false);
      }
      finally

      {
         try
         {
            // If opening the file failed, br is null; the resulting exception is caught and
            // ignored.
            br.close();
         }
         catch (Exception e1)
         {
         }
      }
   }

   private boolean fileExists(String fileName)
   {
      File f = new File(fileName);

      return f.exists();
   }

   /**
    * Returns the first entry in the server's list whose parentId matches id ignoring case, or null
    * when the server has no list or nothing matches.
    */
   private HttpListenerInfo findHttpListener(String containerName, String id)
   {
      Object tmpObj = httpListeners.get(containerName);

      if (tmpObj instanceof List)
      {
         List list = (ArrayList)tmpObj;
         for (int i = 0, size = list.size(); i < size; i++)
         {
            HttpListenerInfo listenerInfo = (HttpListenerInfo)list.get(i);
            if (listenerInfo.parentId.equalsIgnoreCase(id)) return listenerInfo;
         }
         return null;
      }
      else

      {
         return null;
      }
   }

   /**
    * Same lookup as findHttpListener, matching on WebConnectorInfo.id.
    */
   private WebConnectorInfo findWebConnector(String containerName, String id)
   {
      Object tObj = webConnectors.get(containerName);

      if (tObj instanceof List)
      {
         List list = (ArrayList)tObj;
         for (int i = 0, size = list.size(); i < size; i++)
         {
            WebConnectorInfo webConnector = (WebConnectorInfo)list.get(i);
            if (webConnector.id.equalsIgnoreCase(id)) return webConnector;
         }
         return null;
      }
      else

      {
         return null;
      }
   }

   /**
    * Resets WasInfo.webThreadMaxCnt, then adds getMaxThreads of each connector of instanceName,
    * registering each connector's address with WebPredict along the way. If instanceName has no
    * list, list.size() throws, the catch logs it and the count stays 0. A bad number partway
    * through leaves the partial sum.
    */
   private void setWebThreadMax()
   {
      CommonMonitorThread.WasInfo.webThreadMaxCnt = 0;

      try
      {
         // The cast matches how readListeners stores every map value.
         List list = (ArrayList)this.webConnectors.get(instanceName);

         for (int i = 0, size = list.size(); i < size; i++)
         {
            WebConnectorInfo webConnector = (WebConnectorInfo)list.get(i);
            WebPredict.getIntance().addWebserverInfo(webConnector.ip, webConnector.ip, webConnector.hostName);
            CommonMonitorThread.WasInfo.webThreadMaxCnt += webConnector.getMaxThreads();
         }
      }
      catch (Exception e)
      {
         Logger.error((new StringBuffer()).append("Web Thread Max Think fail:").append(e.getMessage()).toString());
      }
   }

   /**
    * Same summing for HTTP listeners into WasInfo.threadMaxCnt: listeners with max 20 and 30 give
    * 50, and an empty max counts as 0.
    */
   private void setThreadMax()
   {
      CommonMonitorThread.WasInfo.threadMaxCnt = 0;

      try
      {
         List list = (ArrayList)this.httpListeners.get(instanceName);

         for (int i = 0, size = list.size(); i < size; i++)
         {
            HttpListenerInfo httpListener = (HttpListenerInfo)list.get(i);
            CommonMonitorThread.WasInfo.threadMaxCnt += httpListener.getMaxThreads();
         }
      }
      catch (Exception e)
      {
         Logger.error((new StringBuffer()).append("Thread Max Think fail:").append(e.getMessage()).toString());
      }
   }

   /**
    * One <listener> of a server. parentId is the listener name and port its <listen-port>; id and
    * max come from the <http-listener> that refers to it. Non-static, so each instance is tied to
    * a JeusConfig.
    */
   class HttpListenerInfo
   {
      public String parentId = "";
      public String id = "";
      public String max = "";
      public String port = "";

      /**
       * An empty max counts as 0; non-numeric text throws NumberFormatException, which
       * setThreadMax catches.
       */
      public int getMaxThreads()
      {
         int val = 0;

         if (!StringUtil.isEmpty(this.max)) val = Integer.parseInt(this.max);

         return val;
      }

      /**
       * Returns -1 when port is empty, otherwise its numeric value; non-numeric text throws
       * NumberFormatException.
       */
      public int getPort()
      {
         //listen port
         int val = -1;

         boolean maxEmpty = StringUtil.isEmpty(this.max);
         boolean portEmpty = StringUtil.isEmpty(this.port);

         if (!portEmpty) val = Integer.parseInt(this.port);

         return val;
      }

      public String toString()
      {
         StringWriter sw = new StringWriter();
         PrintWriter out = new PrintWriter(sw);

         out.print("parentId:");
         out.print(parentId);
         out.print(",port:");
         out.print(port);
         out.print(",id:");
         out.print(id);
         out.print(",max:");
         out.print(max);

         out.println("");

         return sw.toString();
      }
   }

   /**
    * One <webtob-connector>. Every field holds the raw tag text, except ip and hostName, which
    * come from address resolution.
    */
   class WebConnectorInfo
   {
      public String id = "";
      public String ip = "";
      public String hostName = "";
      public String max = "";
      public String useNio = "";
      public String hthCount = "";
      public String number = "";

      /**
       * The default is number × hthCount. When useNio is "true" in any case and max × hthCount is
       * positive, that value is used instead. Example: number 10, max 50 and hthCount 2 give 20,
       * or 100 with useNio true; with max empty under NIO the result stays 20.
       */
      public int getMaxThreads()
      {
         int val = 0;

         boolean useNio_ = false;
         int number_ = 0;
         int hthCount_ = 0;
         int max_ = 0;
         int maxThreads = 0;

         if (!StringUtil.isEmpty(this.useNio))
            if (this.useNio.equalsIgnoreCase("true"))
               useNio_ = true;

         // Empty fields count as 0, so a missing hthCount makes the result 0; non-numeric text
         // throws NumberFormatException up to setWebThreadMax.
         if (!StringUtil.isEmpty(this.number)) number_ = Integer.parseInt(this.number);
         if (!StringUtil.isEmpty(this.hthCount)) hthCount_ = Integer.parseInt(this.hthCount);
         if (!StringUtil.isEmpty(this.max)) max_ = Integer.parseInt(this.max);

         maxThreads = number_ * hthCount_;

         int tmpVal = max_ * hthCount_;

         if (useNio_)
         {
            if (tmpVal > 0)
            {
               maxThreads = tmpVal;
            }
         }
         val = maxThreads;

         return val;
      }

      public String toString()
      {
         StringWriter sw = new StringWriter();
         PrintWriter out = new PrintWriter(sw);

         out.print("id :");
         out.print(id);
         out.print(",ip :");
         out.print(ip);
         out.print(",hostName :");
         out.print(hostName);
         out.print(",max :");
         out.print(max);
         out.print(",useNio:");
         out.print(useNio);
         out.print(",hthCount:");
         out.print(hthCount);
         out.print(",number:");
         out.print(number);

         out.println("");

         return sw.toString();
      }
   }
}

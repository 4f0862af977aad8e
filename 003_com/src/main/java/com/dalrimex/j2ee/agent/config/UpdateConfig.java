/*
 * Brings an agent configuration file up to date in place. The constructor fills an ordered list of
 * entries to add and a list of substrings to delete. updateConfig reads every line of the file
 * into alConfigLine, edits that list, and writes it back only when something changed. An entry is
 * added only when no line contains its find key, and is placed just past the first line containing
 * its anchor key when one is given; deletion drops every line containing a listed substring. A
 * line reading _agent.auto.config.update.enable=false switches the whole update off, and a rewrite
 * first copies the file to a timestamped backup, then writes a temporary file that
 * Config.replaceConfigFile puts in place.
 */
package com.dalrimex.j2ee.agent.config;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public class UpdateConfig {

    /**
     * Path of the file that is read, backed up and rewritten; it is also the prefix of the backup
     * and temporary file names built in saveConfigFile.
     */
    private String confFileName = null;

    /**
     * Ordered list of UpdateConfigItem entries. Order matters because each entry is checked
     * against the lines as left by the entries before it, so an entry can anchor on, or be blocked
     * by, lines that an earlier entry inserted in the same run.
     */
    private ArrayList alUpdateConfigItem = new ArrayList();
    
    /**
     * Plain substrings rather than keys; any config line containing one of them is deleted,
     * whether it is a live setting or a comment.
     */
    private ArrayList alRemoveConfigItem = new ArrayList();
    
    /**
     * Working copy of the file, one String per line with terminators stripped by readLine.
     * updateConfig appends to it without clearing it first, updateConfigItem inserts into it and
     * removes from it in place, and saveConfigFile writes it out.
     */
    private ArrayList alConfigLine = new ArrayList();



    /**
     * Only builds the rule lists; the file is not read or touched until updateConfig is called.
     */
    public UpdateConfig(String confFileName) {
        super();
        this.confFileName = confFileName;
        // Regular entries are registered before the hidden ones, so they are checked and inserted
        // first; the removal list is kept separately and is applied after all inserts.
        initUpdateConfigItem();   // 일반적인 설정
        initUpdateConfigHiddenItem();   // 숨기기 설정
        initRemoveConfigItem();    // 삭제 설정
    }

    /**
     *   Config 환경설정 파일을 Update 한다.
     *   
     */
    public void updateConfig() {

        FileReader fr = null;
        BufferedReader br = null;

        String strRecord = null;
        // Starts true so a file with no switch line is updated; only an exact match below turns it
        // off.
        boolean isAutoConfigUpdate = true;
        try {
            fr = new FileReader(confFileName);
            br = new BufferedReader(fr);
            // 한 라인을 읽는다.
            while ((strRecord = br.readLine()) != null) {
                alConfigLine.add(strRecord);
                // The line is lower-cased and trimmed first, so "
                // _AGENT.Auto.Config.Update.Enable=FALSE " disables the update.
                // "_agent.auto.config.update.enable = false", with spaces around the equals sign,
                // does not, and neither does a commented-out copy starting with #. Reading still
                // continues to the end of the file after a match.
                if ( strRecord.toLowerCase().trim().equals("_agent.auto.config.update.enable=false")) {
                    isAutoConfigUpdate = false;
                }
            }

        } catch (Exception e) {
            // Any read failure, such as a missing file, is logged with its message only, and the
            // method returns before any edit, so the file stays as it was.
            Logger.error(e.getMessage());
            return;
        } finally {
            // Each close has its own guard, so a failure closing one reader does not skip closing
            // the other.
            if (fr != null) try {fr.close();} catch (Exception e) {}
            if (br != null) try {br.close();} catch (Exception e) {}
        }
        // A save happens only when the edit pass reports a change. updateConfigItem returns false
        // on an exception, so nothing is written even if some lines were already edited.
        boolean isChaged = false;
        if ( isAutoConfigUpdate) {
            isChaged = updateConfigItem();
            if ( isChaged ) {
                // The boolean result of saveConfigFile is not used here; its failures only reach
                // the log.
                saveConfigFile();
            }
        }
        

    }


    /**
     * config line 정보를 가지고 UpdateConfigItem 를  조작하며  alConfigLine 의 변경 여부를 리턴한다.
     * true 인 경우 alConfigLine 를 파일 config file로 update 한다 
     */
    private boolean updateConfigItem() {
        // Runs two phases over alConfigLine: first it inserts every entry whose find key appears
        // in no line, then it deletes every line holding a removal substring. It returns true if
        // either phase did anything, and that result decides whether the file is saved.
        UpdateConfigItem uci = null;
        String configLine = null;
        String afterKey = null;
        boolean find = false;
        boolean isChanged = false;
        try {

            // Presence is a plain substring search over all lines. A commented-out line such as
            // "#trace.collect.length=50", or a longer key that contains the find key, therefore
            // counts as present and blocks the insert.
            for (int i = 0; i < alUpdateConfigItem.size(); i++) {
                uci = (UpdateConfigItem) alUpdateConfigItem.get(i);
                find = false;
                int j = 0;
                for (j = 0; j < alConfigLine.size(); j++) {
                    configLine = (String) alConfigLine.get(j);
                    if (configLine.indexOf(uci.findKey) > -1) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    // Set as soon as an entry is missing, before and regardless of what addConfig
                    // then does with the list.
                    isChanged = true;
                    if (uci.afterKey != null) {
                        // Stays -1 when no line contains the anchor key. That value is handed to
                        // addConfig just as in the no-anchor case below, and addConfig decides
                        // where such lines go.
                        int afterPos = -1;
                        for (j = 0; j < alConfigLine.size(); j++) {
                            configLine = (String) alConfigLine.get(j);
                            // The first line containing the anchor wins, even if later lines also
                            // contain it; like the find key, the anchor is matched as a substring
                            // anywhere in the line.
                            if (configLine.indexOf(uci.afterKey) > -1) {

                                // Index just past the anchor line: with the anchor at index 10, 11
                                // is passed to addConfig.
                                afterPos = j + 1;
                                break;

                            }
                        }
                        uci.addConfig(alConfigLine,afterPos);
                    } else {
                        uci.addConfig(alConfigLine,-1);
                    }
                }
            }
            
            // 삭제 설정을 처리
            String removeConfigLine = null;
            // Phase two runs after all inserts, so it also strips freshly inserted lines that
            // contain a removal substring.
            for (int i = 0; i < alRemoveConfigItem.size(); i++) {
                removeConfigLine = (String) alRemoveConfigItem.get(i);
                for (int j = 0; j < alConfigLine.size(); j++) {
                    configLine = (String) alConfigLine.get(j);
                    if (configLine.indexOf(removeConfigLine) > -1) {
                        // After index j is removed, the next line shifts down into slot j, so j is
                        // stepped back to check that slot again. With lines A, X1, X2, B and both
                        // X lines matching, removing index 1 leaves A, X2, B; j goes back to 0,
                        // the loop checks index 1 again and removes X2. Without the step back, X2
                        // would survive.
                        alConfigLine.remove(j);
                        j--;
                        isChanged = true;
                    }
                }
               
            }

            return isChanged;

        } catch (Exception e) {
            // Any exception aborts the pass and reports no change, so the partly edited
            // alConfigLine is never saved. The full stack trace is logged.
            Logger.error(Util.excpetionToStacktraceString(e));
            return false;
        }

    }




    /**
     * alConfigLine를 파일로 저장한다.
     * 
     *   
     */
    private boolean saveConfigFile() {
        // The backup name is the config path plus a fixed suffix and the current time formatted by
        // Constants.dateFormat3. It is also passed to Config.replaceConfigFile.
        String backupConfigFileName = confFileName + "_before_auto_update_"
                + Constants.dateFormat3.format(new Date(System.currentTimeMillis()));
        // The temporary file sits beside the config file, named with the millisecond clock as
        // suffix, so the original is not overwritten while the new content is written.
        String tmpFileName = confFileName + "_tmp_" + System.currentTimeMillis();

        String lineStr = null;
        
        BufferedWriter bw = null;
        try {
            // The backup copy is made first. If it throws, the write is skipped entirely and the
            // method returns false.
            Util.copyFile(this.confFileName, backupConfigFileName);
            
            bw = new BufferedWriter(new FileWriter(tmpFileName));
            
            for (int i = 0; i < alConfigLine.size(); i++) {
                lineStr = (String) alConfigLine.get(i);
                // Every line, including the last, ends with "\n" whatever the platform, so the
                // rewritten file always ends with a newline.
                bw.write(lineStr + "\n");
            }
            // Closed before the replace so all buffered content reaches the temporary file. The
            // second close in finally has no effect on an already closed stream.
            if (bw != null) try {
                bw.close();
            } catch (Exception e2) {}
            // 교체
            return Config.replaceConfigFile(this.confFileName, tmpFileName, backupConfigFileName);

        } catch (Exception e) {
            // Only the exception message is logged here, not the stack trace.
            Logger.error("saveConfigFile error : "+e.getMessage());
            return false;
        } finally {
            if (bw != null) try {
                bw.close();
            } catch (Exception e2) {}
        }
        
    }


    /**
     *  Config 항목중 추가하여야 하는 항목을 설정한다. 
     */
    private void initUpdateConfigItem() {
        // Each block below builds one UpdateConfigItem from a find key, an optional anchor key and
        // an optional description. It adds the item's lines in order with addConfigItemLine and
        // appends the item to alUpdateConfigItem, so block order is processing order.
        UpdateConfigItem uci = null;
        String afterKey = null;
        String desc = null;

        // /////////////////////////////////////////////////////////////////////////////////////////

        // Item Start   ////////////////////////////////////////////////////////////////////////////////
        String findKey = "logging.performancelog.enable";
 
        // If no line contains this anchor, -1 is passed to addConfig instead of a position.
        afterKey = "logging.instrument.dump.class.enable";
        desc = null;
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("logging.performancelog.enable=false");
        alUpdateConfigItem.add(uci);
        // Item End /////////////////////////////////////////////////////////////////////////////


        findKey = "trace.jdbc.debug.enable";
        afterKey = "trace.jdbc.oracle.statement.enable";
        // The description is passed to UpdateConfigItem as given, next to the two lines this entry
        // adds when trace.jdbc.debug.enable is missing.
        desc = "# 2.1.5 : default=false ( JDBC 디버깅 설정시에만 사용 : true로 설정시 agent 로그가 급증함 )";
       
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("trace.jdbc.debug.enable=false");
        uci.addConfigItemLine("trace.jdbc.debug.stacktrace.enable=false");
        alUpdateConfigItem.add(uci);


        
        // /////////////////////////////////////////////////////////////////////////////////////////
        // Item Start //////////////////////////////////////////////////////////////////////////////
        findKey = "instrument.ejb.session.class.interface.name";
       
        // With no anchor, -1 is passed to addConfig. This entry and the next share the find key
        // instrument.ejb.session.class.interface.name, and none of this entry's lines contain it.
        // So when the key is missing, both entries are added in the same run; once the next
        // entry's lines are in the file, neither is added again.
        afterKey = null;
  
        desc = "##### APC2 Parameter Capture V2.1.8  #####\n" +
                "# Usage : className:methodName:capture position:Attach URI\n" +
                "#---------------------------------------------------------";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("#instrument.apc.parameter.capture1=com.dalrimex.j2ee.service.TransactionAnalyzerProcessor:setRequestValue:1:T");
        uci.addConfigItemLine("#instrument.apc.parameter.capture2=com.dalrimex.common.service.ProcessorFactory:getProcessor:2:F");
        alUpdateConfigItem.add(uci);
        // Item 끝 /////////////////////////////////////////////////////////////////////////////

        // Item Start  //////////////////////////////////////////////////////////////////////////
        findKey = "instrument.ejb.session.class.interface.name";
        afterKey = null;
        desc = "#####  v2.5.1 Session EJB TX-Server #####";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        // These lines are commented out but still contain the find key, which is all later runs
        // need to see the entry as present.
        uci.addConfigItemLine("#instrument.ejb.session.class.interface.name=javax.ejb.SessionBean");
        uci.addConfigItemLine("#instrument.ejb.session.class.name.patterns=ejb.session.example,ejb.session.test");
        uci.addConfigItemLine("#instrument.ejb.session.class.method.names=service");
        uci.addConfigItemLine("#instrument.ejb.session.class.method.names.filters.patterns=__");
        uci.addConfigItemLine("#instrument.ejb.session.class.interface.name=");
        alUpdateConfigItem.add(uci);
        // Item End   ////////////////////////////////////////////////////////////////////////////


        // Item Start  /////////////////////////////////////////////////////////////////////////
        
        findKey = "was.jmx.cputime.enable";
        afterKey = null;
        
        desc = "#### 2.5.3 #################################################\n" +
                "# 2.5.2 : JMX Config                                       #\n" +
                "############################################################";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        // Inserting was.jmx.memory.enable here gives the was.jmx.os.enable entry further down a
        // line to anchor on in the same run.
        uci.addConfigItemLine("was.jmx.cputime.enable=false");
        uci.addConfigItemLine("was.jmx.enable=true");
        uci.addConfigItemLine("was.jmx.memory.enable=true");
        alUpdateConfigItem.add(uci);

        // Item End  /////////////////////////////////////////////////////////////////////////


        // Item Start  /////////////////////////////////////////////////////////////////////////
        findKey = "trace.jmx.cputime.enable";
        afterKey = null;        
        desc = "# 2.5.2  trace cpu time calc default : true";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("trace.jmx.cputime.enable=true");
        alUpdateConfigItem.add(uci);

        // Item End  /////////////////////////////////////////////////////////////////////////

        // Item Start  /////////////////////////////////////////////////////////////////////////

        findKey = "lock.monitor.enable";
        afterKey = null;
        
        desc = "#### 2.5.22  Lock Monitor ##################################";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("lock.monitor.enable=false");
        uci.addConfigItemLine("lock.monitor.interval=60");
        uci.addConfigItemLine("lock.monitor.dump.thread.enable=false");
        uci.addConfigItemLine("lock.monitor.dump.interval=120");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////



        // Item Start  /////////////////////////////////////////////////////////////////////////
        findKey = "active.name.clipping.enable";
        afterKey = null;
        
        desc = "### 2.7.4 ############################################################\n" +
                "#   2.5.23 active service  Method Name Length Limit                  #\n" +
                "######################################################################";         
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("active.name.clipping.enable=true");
        uci.addConfigItemLine("active.name.clipping.length=50");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////


        
        // Item Start  ////////////////////////////////////////////////////////////////////////
        
        findKey = "was.predict.enable";
        afterKey = null;
        
        desc = "#### 2.5.3 #################################################\n" +
                "# 2.5.3 : WAS Information Collection                       #\n" +
                "############################################################";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("was.predict.enable=true");
        uci.addConfigItemLine("was.predict.time=300");
        uci.addConfigItemLine("was.predict.database.enable=true");
        uci.addConfigItemLine("was.predict.backend.enable=true");
        uci.addConfigItemLine("was.predict.system.env=false");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////////////        
        // Item Start  /////////////////////////////////////////////////////////////////////////
        findKey = "agent.lite.license";
        // The anchor agent.license is not a substring of agent.lite.license, so the find key and
        // the anchor cannot match the same line.
        afterKey = "agent.license";        
        desc = null;
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("agent.lite.license=");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "trace.session.enable";
        afterKey = null;
        desc = "### 2.6 ##########################################################\n" +
                "# trace.session.enable=true             default : true           #\n" +
                "# trace.session.cookie.name=JSESSIONID  default : JSESSIONID     #\n" +
                "##################################################################";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("trace.session.enable=true");
        uci.addConfigItemLine("trace.session.cookie.name=JSESSIONID");
        alUpdateConfigItem.add(uci);

        // Item End  /////////////////////////////////////////////////////////////////////////

        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "trace.collect.length";
        // Placed right after the first line containing trace.max.length, when one exists.
        afterKey = "trace.max.length";        
        desc = null;
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("trace.collect.length=50");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        
        
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "trace.method.param.names";
        afterKey = null;
     
        desc = "### 2.7.1 #########################################################################\n" +
                "# trace.post.param.names->trace.method.param.names=   default   : null            #\n" +
                "# result) /somewhere/myapp.jsp+key1=a&key2=b                                      #\n" +
                "###################################################################################";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("trace.method.param.names=");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////

        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "trace.thread.sync.map.enable";
        afterKey = null;

        desc = "### 2.7.4 ############################################################\n" +
                "# jdk 1.4 vaild config / active thread collect sync                  #\n" +
                "######################################################################";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("trace.thread.sync.map.enable=false");
        alUpdateConfigItem.add(uci);

        // Item End  /////////////////////////////////////////////////////////////////////////

        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "server_info.tcp.port.common";
        // The trace port line inserted here can also serve as the anchor of a later entry in this
        // method during the same run.
        afterKey = "server_info.ip";
        desc = null;
         
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("server_info.tcp.port.common=7701");
        uci.addConfigItemLine("server_info.tcp.port.trace=7702");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////

        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "GroupKey:trace.frontend.monitoring.uri.pattern";
        afterKey = null;
         
        desc = "##### Front-End Monitoring V2.8.0  #####\n" +
                 "# Usage : URI Pattern,Domain Pattetn,Client IP Pattern,Parameter Pattern\n" + 
                 "# GroupKey:trace.frontend.monitoring.uri.pattern  [ do not delete this line ]";
         
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("trace.frontend.callback.same.uri.enable=false");
        uci.addConfigItemLine("trace.frontend.inject.enable=false");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        
        
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "log.level";
        // log.level is matched as a substring, so any line containing it counts as present,
        // commented or not. The line inserted here also anchors the log.console.enable entry at
        // the end of this method.
        afterKey = null;
       
        desc = "##### Log Level [off | error | warn | info | debug | trace ] #######";        
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("log.level=off");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        

        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "service.user.agent.reject.type";
        afterKey = null;
                        
        desc = "##### User Agent Reject Pattern V2.8.4 #####\n" +
                "# Type=1 : message, 2: redirect  ";        
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("service.user.agent.reject.type=1");
        uci.addConfigItemLine("service.user.agent.reject.message=reject message");
        uci.addConfigItemLine("service.user.agent.reject.url=/reject.jsp");
        uci.addConfigItemLine("service.user.agent.reject.log.enable=false");
        uci.addConfigItemLine("service.user.agent.reject.log.path=");
        uci.addConfigItemLine("service.user.agent.reject.patterns=");
        // This line also satisfies the separate service.user.agent.reject.null.enable entry below.
        // When this entry is inserted, that one is skipped in the same run.
        uci.addConfigItemLine("service.user.agent.reject.null.enable=false");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        

        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "trace.collect.user.agent.enable";
        afterKey = "trace.io.file.enable";
                        
        desc = "##### User-Agent & Cookie & Content-Type Collect V2.8.5 #####";        
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("trace.collect.user.agent.enable=true");
        uci.addConfigItemLine("trace.collect.cookie.enable=true");
        uci.addConfigItemLine("trace.collect.content.type.enable=true");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "service.user.agent.reject.null.enable";
        // Covers files that already have the reject settings but lack the null switch; it is
        // anchored on the patterns line.
        afterKey = "service.user.agent.reject.patterns";
        desc = null;
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("service.user.agent.reject.null.enable=false");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "was.jmx.os.enable";
        // Anchored on a line the was.jmx.cputime.enable entry above may have inserted earlier in
        // the same run.
        afterKey = "was.jmx.memory.enable";
        desc = null;
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("was.jmx.os.enable=true");
        uci.addConfigItemLine("was.jmx.classloader.enable=true");
        uci.addConfigItemLine("was.jmx.thread.enable=true");        
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "agent.common.tcp.nodelay.enable";
        // Anchored on the first line containing agent_info.name.
        afterKey = "agent_info.name";
        desc = "##### V2.8.5.1 TCP Option #####";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("agent.common.tcp.nodelay.enable=false");
        uci.addConfigItemLine("agent.common.tcp.timeout=30");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "service.session.reject.apsession.only.enable";
        afterKey = "service.user.agent.reject.log.path";
        // The description begins with a line break; it is passed to UpdateConfigItem unchanged.
        desc = "\n##### V2.8.5.1 Unusual Service Reject  #####";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("service.session.reject.apsession.only.enable=false");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        
        
        
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "service.user.agent.reject.blacklist.enable";
        // Shares its anchor with the entry just above, so both are given the index just past the
        // same line.
        afterKey = "service.user.agent.reject.log.path";
        desc = null;
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("service.user.agent.reject.blacklist.enable=false");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "logging.request.header.information.enable";
        afterKey = "logging.instrument.dump.class.enable";
        desc = null;
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("logging.request.header.information.enable=false");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "service.proxy-connection.reject.enable";
        // Anchored on the switch that the entry above may have inserted in the same run.
        afterKey = "service.session.reject.apsession.only.enable";
        desc = null;
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("service.proxy-connection.reject.enable=false");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "service.user.agent.reject.pattern.enable";
        afterKey = "service.user.agent.reject.patterns";
        desc = null;
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("service.user.agent.reject.pattern.enable=false");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
     
        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "trace.user.id.request.header.keys";
        // The anchor includes the equals sign, so only a line containing "trace.key.ip.header="
        // matches, such as "trace.key.ip.header=X-Forwarded-For", and not a longer key like
        // "trace.key.ip.header.list".
        afterKey = "trace.key.ip.header=";
        desc = null;
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("trace.user.id.request.header.keys=");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////
        


        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "instrument.dynamic.profile.enable";
        afterKey = "instrument.apc.webapps.classes.enable";
        desc = "##### Dynamic Profile - Enable V2.8.6  #####";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("instrument.dynamic.profile.enable=true");
        // Empty strings add blank lines. The two GroupKey comment lines are part of this entry's
        // own lines, not separate entries.
        uci.addConfigItemLine("");
        uci.addConfigItemLine("##### Dynamic Profile - Include Setting V2.8.6  #####");
        uci.addConfigItemLine("# Usage : TYPE[APC/APC2/NJ2EE],GUBUN[Package/Class/Method],Interface[Y/N],Package#Class,Method Name[*/],Method modifier[Public/Protected/All],Parameter capture position[1~10],Attach URI[N/P/R],User ID[N/P/R]");
        uci.addConfigItemLine("# GroupKey:instrument.dynamic.profile.include  [ do not delete this line ]");
        uci.addConfigItemLine("");
        uci.addConfigItemLine("##### Dynamic Profile - Exclude Setting V2.8.6  #####");
        uci.addConfigItemLine("# Usage : GUBUN[Package/Class/Method/Pattern],Interface[Y/N],Package#Class,MethodName[*/]");
        uci.addConfigItemLine("# GroupKey:instrument.dynamic.profile.exclude  [ do not delete this line ]");
        uci.addConfigItemLine("");        
        
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////////////


        // Item 시작  /////////////////////////////////////////////////////////////////////////
        findKey = "trace.jdbc.wrapper.class.auto.attach.enable";
        // Anchored on the first line containing trace.jdbc.enable.
        afterKey = "trace.jdbc.enable";
        desc = null;
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("trace.jdbc.wrapper.class.auto.attach.enable=true");
        alUpdateConfigItem.add(uci);
        // Item End  /////////////////////////////////////////////////////////////////
        
        // Item 시작  //////////////////////////////////////////////////////////////////////////////
        findKey = "seculogic.send.enable";
        // Anchored on server_info.tcp.port.trace, which the server_info.tcp.port.common entry
        // above adds when it is missing.
        afterKey = "server_info.tcp.port.trace";
        desc = "##### SecuLogic Config V2.8.12 #####";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("seculogic.send.enable=false");
        uci.addConfigItemLine("seculogic.ip=127.0.0.1");
        uci.addConfigItemLine("seculogic.tcp.common.port=7721");
        uci.addConfigItemLine("seculogic.tcp.tx.port=7722");
        uci.addConfigItemLine("seculogic.site.name=site-name");
        uci.addConfigItemLine("seculogic.site.code=site-code");
        alUpdateConfigItem.add(uci);
        // Item End  ////////////////////////////////////////////////////////////
        
        // Item 시작  //////////////////////////////////////////////////////////////////////////////
        findKey = "trace.jdbc.statement.close.enable";
        afterKey = "trace.jdbc.resultset.enable";
        // The description is an empty string here rather than null; UpdateConfigItem receives it
        // as given.
        desc = "";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("trace.jdbc.statement.close.enable=false");
        uci.addConfigItemLine("trace.jdbc.resultset.close.enable=false");
        alUpdateConfigItem.add(uci);
        // Item End  ////////////////////////////////////////////////////////////
        
        // Item 시작  //////////////////////////////////////////////////////////////////////////////
        findKey = "log.console.enable";
        // Anchored on log.level, which the log level entry above adds when it is missing, so this
        // line has a position in the same run.
        afterKey = "log.level";
        desc = "";
        uci = new UpdateConfigItem(findKey,afterKey,desc);
        uci.addConfigItemLine("log.console.enable=false");
        alUpdateConfigItem.add(uci);
        // Item End  ////////////////////////////////////////////////////////////
        
        
    }
    
    
    /**
     * 숨기기 설정 항목을 추가한다.
     *  
     */
    private void initUpdateConfigHiddenItem(){
                 
     // Item 시작  //////////////////////////////////////////////////////////////////////////////
        
     UpdateConfigItem uci = null;
     // Keys starting with an underscore, each added with no anchor and no description when
     // missing. They come after all regular entries because the constructor calls this method
     // second.
     String afterKey = null;
     String desc = null;
     
     String findKey = "_debug.active.service.send.info";
     afterKey = null;      
     desc = null;
    
     uci = new UpdateConfigItem(findKey,afterKey,desc);
     uci.addConfigItemLine("_debug.active.service.send.info=false");     
     alUpdateConfigItem.add(uci);
     // Item End  ////////////////////////////////////////////////////////////////////////
     
     // Item 시작  ////////////////////////////////////////////////////////////////////////   
     findKey = "_debug.active.service.send.pause";
     afterKey = null;
     desc = null;
     uci = new UpdateConfigItem(findKey,afterKey,desc);
     uci.addConfigItemLine("_debug.active.service.send.pause=false");
     alUpdateConfigItem.add(uci);
     //Item End   ////////////////////////////////////////////////////////////////////////
     
     
     // Item 시작  //////////////////////////////////////////////////////////////////////////   
     findKey = "_debug.active.service.manage.info";
     afterKey = null;
     desc = null;
     uci = new UpdateConfigItem(findKey,afterKey,desc);
     uci.addConfigItemLine("_debug.active.service.manage.info=false");
     alUpdateConfigItem.add(uci);
     //Item End   ////////////////////////////////////////////////////////////////////////
     
     // Item 시작  //////////////////////////////////////////////////////////////////////////   
     findKey = "_debug.active.control.send.info";
     afterKey = null;
     desc = null;
     uci = new UpdateConfigItem(findKey,afterKey,desc);
     uci.addConfigItemLine("_debug.active.control.send.info=false");
     alUpdateConfigItem.add(uci);
     //Item End   ////////////////////////////////////////////////////////////////////////
     
     // Item 시작  //////////////////////////////////////////////////////////////////////////   
     findKey = "_debug.jdbc.live.connection.info";
     afterKey = null;
     desc = null;
     uci = new UpdateConfigItem(findKey,afterKey,desc);
     uci.addConfigItemLine("_debug.jdbc.live.connection.info=false");
     alUpdateConfigItem.add(uci);
     //Item End   ////////////////////////////////////////////////////////////////////////
     
     
     // Item 시작  //////////////////////////////////////////////////////////////////////////   
     findKey = "_debug.jdbc.live.return.info";
     afterKey = null;
     desc = null;
     uci = new UpdateConfigItem(findKey,afterKey,desc);
     uci.addConfigItemLine("_debug.jdbc.live.return.info=false");
     alUpdateConfigItem.add(uci);
     //Item End   ////////////////////////////////////////////////////////////////////////
     
     
     // Item 시작  //////////////////////////////////////////////////////////////////////////   
     findKey = "_debug.slc.info";
     afterKey = null;
     desc = null;
     uci = new UpdateConfigItem(findKey,afterKey,desc);
     uci.addConfigItemLine("_debug.slc.info=false");
     alUpdateConfigItem.add(uci);
     //Item End   ////////////////////////////////////////////////////////////////////////     
     
     // Item 시작  //////////////////////////////////////////////////////////////////////////   
     findKey = "_agent.auto.config.update.enable";     
     afterKey = null;
     desc = null;
     uci = new UpdateConfigItem(findKey,afterKey,desc);
     // Added as true when missing. updateConfig stops only on an exact "=false" line, so this line
     // keeps later updates on until it is edited to false.
     uci.addConfigItemLine("_agent.auto.config.update.enable=true");
     alUpdateConfigItem.add(uci);
     //Item End   ////////////////////////////////////////////////////////////////////////
     
    }
    
    
    /**
     * 삭제되어야 하는 설정을 추가한다.
     * 
     */
    private void initRemoveConfigItem(){
       
        // Each entry is a substring, not a key. Matching is case-sensitive and ignores position,
        // so "server_info.udp.port.common" removes both a live line and a commented-out one
        // containing it.
        alRemoveConfigItem.add("server_info.udp.port.common");
        alRemoveConfigItem.add("server_info.udp.port.trace");
        
        alRemoveConfigItem.add("agent_info.port");
        alRemoveConfigItem.add("agent.tcp.send.enable");
        
        // These entries include their padding spaces and trailing #. A line matches only if it
        // contains that exact text, so a reflowed comment with different spacing stays.
        alRemoveConfigItem.add("#udp.send.compress.enable=default:false                    #");
        alRemoveConfigItem.add("#udp.send.compress.fastspeed=default:false                 #");
        alRemoveConfigItem.add("#udp.send.compress.ips=192.168.0.44,192.168.0.100          #");
        
        // With the value included, only lines containing "udp.send.compress.enable=false" are
        // removed; "udp.send.compress.enable=true" is kept.
        alRemoveConfigItem.add("udp.send.compress.enable=false");
        alRemoveConfigItem.add("udp.send.compress.fastspeed=true");
        // Ends at the equals sign, so it removes the line whatever value follows.
        alRemoveConfigItem.add("udp.send.compress.ips=");
        
        // The leading underscore is part of the text, so only the underscore-prefixed key is
        // removed.
        alRemoveConfigItem.add("_trace.frontend.callback.same.uri.enable");
        
        
        // Longer keys such as service.user.agent.reject.blacklist.enable do not contain this exact
        // text and are kept.
        alRemoveConfigItem.add("service.user.agent.reject.enable");
        alRemoveConfigItem.add("instrument.apc.prefix.classes");
        
        
        alRemoveConfigItem.add(  "instrument.apc.filter.classes.pattens" );        
        alRemoveConfigItem.add("##### APC Parameter Capture V2.1.8  #####" );
        alRemoveConfigItem.add(  "# Usage : className:methodName:capture position:Attach URI" );
        // Matches any line containing this prefix, so numbered keys such as capture1 and capture2
        // are removed, commented or not.
        alRemoveConfigItem.add( "instrument.apc.parameter.capture" );
        alRemoveConfigItem.add( "##### Java Daemon Trace V2.7.5  #####" );
        alRemoveConfigItem.add( "# Usage : className.methodName(signature,signature):is interface:capture position:is Attach URI" );
        // Like every entry here, it is applied after all inserts in updateConfigItem.
        alRemoveConfigItem.add("instrument.java.daemon.tx.start.class.method");      
    }
}

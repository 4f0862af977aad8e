/*
 * Reads a text config file into memory and, unless it holds the line
 * _agent.auto.config.update.enable=false, updates it by adding missing settings and deleting lines
 * that carry obsolete text. The constructor only builds the rules: an ordered list of ConfigItem
 * blocks and a list of removed substrings. load() reads every line into the shared lines list,
 * applyUpdates() edits that list in place, and saveFile() runs only after a change, backing up the
 * original and replacing it through a temporary file. All matching is plain substring search over
 * whole lines, so commented-out lines count too.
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

public class ConfigFile {
	
	private String filePath = null;
	/**
	 * Processed in list order, so an item can be anchored on, or made redundant by, lines an
	 * earlier item inserted in the same pass.
	 */
	private ArrayList items = new ArrayList();
	/**
	 * Substrings, not keys: any line containing one of them is dropped, wherever in the line it
	 * appears.
	 */
	private ArrayList removedKeys = new ArrayList();
	/**
	 * The file in read order; applyUpdates edits it and saveFile writes it back. A header entry
	 * can hold embedded newlines, so one entry may become several lines on disk.
	 */
	private ArrayList lines = new ArrayList();
	
	/**
	 * No file access happens here; load() must be called to read and update. initDebugItems runs
	 * after initItems, so its entries are processed last and land after the regular appended
	 * blocks.
	 */
	public ConfigFile(String filePath) {
		this.filePath = filePath;
		initItems();
		initDebugItems();
		initRemovedKeys();
	}
		
	/**
	 * Updates and saves only when auto update is on and applyUpdates reports a change.
	 */
	public void load() {
		FileReader fr = null;
		BufferedReader br = null;
		boolean isConfigAutoUpdateEnable = true;
		
		try {
			fr = new FileReader(filePath);
			br = new BufferedReader(fr);
			
			String line = null;
			
			while( (line = br.readLine() ) != null ) {
				lines.add(line);
				
				// Only an exact match after trimming and lowercasing turns updates off: '
				// _AGENT.AUTO.CONFIG.UPDATE.ENABLE=False ' matches, but spaces around '=' or a
				// trailing comment do not.
				if(line.toLowerCase().trim().equals("_agent.auto.config.update.enable=false")) {
					isConfigAutoUpdateEnable = false;
				}
			}
		} catch (Exception e) {
			// Returning here means a missing or unreadable file is neither updated nor backed up.
			Logger.error(e.getMessage());
			return;
		} finally {
			if(fr != null) try { fr.close(); }  catch(Exception e) {}
			if(br != null) try { br.close(); }  catch(Exception e) {}
		}
			
		if(isConfigAutoUpdateEnable) {
			if(applyUpdates()) {
				saveFile();
			}
		}
	}
	
	/**
	 * Returns true when at least one line was inserted or removed. Any exception is logged with
	 * its stack trace and yields false, so load() skips saving even if lines were already partly
	 * edited.
	 */
	private boolean applyUpdates(){
		ConfigItem item = null;
		int newLineIndex = 0;
		boolean isModifyed = false;
		
		try {
			for(int i = 0; i < items.size(); i++) {
				item = (ConfigItem)items.get(i);
				newLineIndex = -1;
				
				boolean isAlready = false;
				for(int k = 0; k < lines.size(); k++) {
					// A substring match anywhere in the line, so '#log.level=off' or a longer key
					// containing this one counts as present and blocks insertion.
					if((((String)lines.get(k)).indexOf(item.key)) > -1) {
						isAlready = true;
						break;
					}
				}//--for(k)
				
				if(isAlready == false) { // insert after the anchor line, or append when no anchor is found
					isModifyed = true;
					
					// Uses the first line containing the anchor; with no such line newLineIndex
					// stays -1 and insertInto appends. Example: 'trace.collect.length' goes right
					// after the first line containing 'trace.max.length', else at the file's end.
					if(item.anchorKey != null) {
						for(int k = 0; k < lines.size(); k++) {
							if((((String)lines.get(k)).indexOf(item.anchorKey)) > -1) {
								newLineIndex = k + 1;
								break;
							}
						}//--for(k)
						
						item.insertInto(lines, newLineIndex);
					} else {
						item.insertInto(lines, -1);
					}
				}//-- if(isAlready == false)
			}//--for(i)

			
			///////////////////////////////////////////////////
			// remove lines containing obsolete keys
			///////////////////////////////////////////////////
			String _removeKey = null;
			
			// Runs after all insertions, so an inserted line containing a removed substring is
			// deleted in the same pass; the '#instrument.apc.parameter.capture1=...' lines contain
			// 'instrument.apc.parameter.capture' and are removed this way.
			for(int i = 0; i < removedKeys.size(); i++) {
				_removeKey = (String)removedKeys.get(i);
				
				for(int k = 0; k < lines.size(); k ++) {
					if((((String)lines.get(k)).indexOf(_removeKey)) > -1) {
						lines.remove(k);
						isModifyed = true;
						// Step back because the next line has shifted into index k; without this,
						// the second of two consecutive matching lines would be skipped.
						k--;
					}
				}
			}//-- for(i)

			return isModifyed;
		} catch(Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
			return false;
		}
	}
	
	/**
	 * Copies the original to a backup, writes lines to a temporary file, then deletes the original
	 * and renames the temp file into its place. Returns false if any step throws; load() does not
	 * use the result.
	 */
	private boolean saveFile() {
		// The backup name carries a date formatted by Constants.dateFormat3 and the temp name raw
		// milliseconds, so runs at different times write separate files beside the original.
		String backupFilePath = new StringBuffer(filePath).append("_before_auto_update_").append(Constants.dateFormat3.format(new Date(System.currentTimeMillis()))).toString();
		String tempFilePath = new StringBuffer(filePath).append("_tmp_").append(System.currentTimeMillis()).toString();

		String line = null;
		BufferedWriter bw = null;
		
		try {
			///////////////////////////////////////////////////
			// make backup
			///////////////////////////////////////////////////
			Util.copyFile(filePath,backupFilePath);
			
			///////////////////////////////////////////////////
			// write lines to a temporary file
			///////////////////////////////////////////////////
			bw = new BufferedWriter(new FileWriter(tempFilePath));
			for(int i = 0; i < lines.size(); i++) {
				line = (String)lines.get(i);
				// Every entry is written with '\n', so a header entry '\n### 2.6 ...' gives a
				// blank line before its text, and all lines end with '\n' whatever the original
				// file used.
				bw.write(new StringBuffer(line).append("\n").toString());
			}
			
			// Closed before the delete and rename so buffered text reaches the temporary file
			// before it replaces the original; the close in finally then does nothing more.
			if(bw != null) try { bw.close(); } catch(Exception e) {}
			
			///////////////////////////////////////////////////
			// replace the original file with the temporary file
			///////////////////////////////////////////////////
			File fileSource = new File(filePath);
			// The original is deleted before the rename; the backup copied above keeps its
			// previous contents.
			fileSource.delete();
			
			File fileTemp = new File(tempFilePath);
			fileTemp.renameTo(new File(filePath));
			
			return true;
		} catch(Exception e) {
			Logger.error(new StringBuffer("saveConfigFile error : ").append(e.getMessage()).toString());
			return false;
		} finally {
			if(bw != null) try { bw.close(); } catch(Exception e) {}
		}
	}
	
	// settings added to the config file when their key is missing
	private void initItems() {
		// ConfigItem(key, anchorKey, header): key decides whether the block is missing, anchorKey
		// where it is placed, header the text above its lines. The order here is the order
		// applyUpdates uses.
		ConfigItem ci = null;
		
		ci = new ConfigItem("logging.performancelog.enable", "logging.instrument.dump.class.enable", null);
		ci.addLine("logging.performancelog.enable=false");
		items.add(ci);

		ci = new ConfigItem("trace.jdbc.debug.enable", "trace.jdbc.oracle.statement.enable"
				, "# 2.1.5 : default=false ( JDBC 디버깅 설정시에만 사용 : true로 설정시 agent 로그가 급증함 )");
		ci.addLine("trace.jdbc.debug.enable=false");
		ci.addLine("trace.jdbc.debug.stacktrace.enable=false");
		items.add(ci);
    
		ci = new ConfigItem("instrument.ejb.session.class.interface.name", null
				,"##### APC2 Parameter Capture V2.1.8  #####\n" +
				 "# Usage : className:methodName:capture position:Attach URI\n" + 
				 "#---------------------------------------------------------");
		ci.addLine("#instrument.apc.parameter.capture1=com.dalrimex.j2ee.service.TransactionAnalyzerProcessor:setRequestValue:1:T");
		ci.addLine("#instrument.apc.parameter.capture2=com.dalrimex.common.service.ProcessorFactory:getProcessor:2:F");
		items.add(ci);
		
		// Same key as the block above, whose own lines do not contain it, so a file lacking the
		// key gets both blocks appended, this one after the other.
		ci = new ConfigItem("instrument.ejb.session.class.interface.name", null
				,"#####  v2.5.1 Session EJB TX-Server #####");
		ci.addLine("#instrument.ejb.session.class.interface.name=javax.ejb.SessionBean");
		ci.addLine("#instrument.ejb.session.class.name.patterns=ejb.session.example,ejb.session.test");
		ci.addLine("#instrument.ejb.session.class.method.names=service");
		ci.addLine("#instrument.ejb.session.class.method.names.filters.patterns=__");
		ci.addLine("#instrument.ejb.session.class.interface.name=");
		items.add(ci);

		ci = new ConfigItem("was.jmx.cputime.enable", null,
				"#### 2.5.3 #################################################\n" + 
				"# 2.5.2 : JMX Config                                       #\n" + 
				"############################################################");
		ci.addLine("was.jmx.cputime.enable=false");
		ci.addLine("was.jmx.enable=true");
		ci.addLine("was.jmx.memory.enable=true");
		items.add(ci);

		ci = new ConfigItem("trace.jmx.cputime.enable", null, "# 2.5.2  trace cpu time calc default : true");
		ci.addLine("trace.jmx.cputime.enable=true");
		items.add(ci);

		//lock.monitor
		ci = new ConfigItem("lock.monitor.enable", null
				,"#### 2.5.22  Lock Monitor ##################################");
		ci.addLine("lock.monitor.enable=false");
		ci.addLine("lock.monitor.interval=60");
		ci.addLine("lock.monitor.dump.thread.enable=false");
		ci.addLine("lock.monitor.dump.interval=120");
		items.add(ci);

		ci = new ConfigItem("active.name.clipping.enable", null
				,"### 2.7.4 ############################################################\n" +
						 "#   2.5.23 active service  Method Name Length Limit                  #\n" +
						 "######################################################################");
		ci.addLine("active.name.clipping.enable=true");
		ci.addLine("active.name.clipping.length=50");
		items.add(ci);

		ci = new ConfigItem("was.predict.enable", null
				,"#### 2.5.3 #################################################\n" + 
						"# 2.5.3 : WAS Information Collection                       #\n" + 
						"############################################################");
		ci.addLine("was.predict.enable=true");
		ci.addLine("was.predict.time=300");
		ci.addLine("was.predict.database.enable=true");
		ci.addLine("was.predict.backend.enable=true");
		ci.addLine("was.predict.system.env=false");
		items.add(ci);
		
		ci = new ConfigItem("agent.lite.license", "agent.license", null);
		ci.addLine("agent.lite.license=");
		items.add(ci);

		ci = new ConfigItem("trace.session.enable", null
				,"### 2.6 ##########################################################\n" + 
						"# trace.session.enable=true             default : true           #\n" + 
				 		"# trace.session.cookie.name=JSESSIONID  default : JSESSIONID     #\n" +
						"##################################################################");
		ci.addLine("trace.session.enable=true");
		ci.addLine("trace.session.cookie.name=JSESSIONID");
		items.add(ci);

		ci = new ConfigItem("trace.collect.length", "trace.max.length", null);
		ci.addLine("trace.collect.length=50");
		items.add(ci);

		ci = new ConfigItem("trace.method.param.names", null
				,"### 2.7.1 #########################################################################\n" +
				"# trace.post.param.names->trace.method.param.names=   default   : null            #\n" + 
				"# result) /somewhere/myapp.jsp+key1=a&key2=b                                      #\n" +
				"###################################################################################");
		ci.addLine("trace.method.param.names=");
		items.add(ci);

		ci = new ConfigItem("trace.thread.sync.map.enable", null
				,"### 2.7.4 ############################################################\n" +
				 "# jdk 1.4 vaild config / active thread collect sync                  #\n" +
				 "######################################################################");
		ci.addLine("trace.thread.sync.map.enable=false");
		items.add(ci);

		ci = new ConfigItem("server_info.tcp.port.common", "server_info.ip", null);
		ci.addLine("server_info.tcp.port.common=7701");
		ci.addLine("server_info.tcp.port.trace=7702");
		items.add(ci);
		
		// The key is text from this block's own header, so once inserted the header alone marks
		// the block as present.
		ci = new ConfigItem("GroupKey:trace.frontend.monitoring.uri.pattern", null
				,"##### Front-End Monitoring V2.8.0  #####\n" +
				 "# Usage : URI Pattern,Domain Pattetn,Client IP Pattern,Parameter Pattern\n" +
				"# GroupKey:trace.frontend.monitoring.uri.pattern  [ do not delete this line ]");
		ci.addLine("trace.frontend.callback.same.uri.enable=false");
		ci.addLine("trace.frontend.inject.enable=false");
		items.add(ci);

		ci = new ConfigItem("log.level", null, "##### Log Level [off | error | warn | info | debug | trace ] #######");
		ci.addLine("log.level=off");
		items.add(ci);
		
		ci = new ConfigItem("service.user.agent.reject.type", null, 
				"##### User Agent Reject Pattern V2.8.4 #####\n" +
				"# Type=1 : message, 2: redirect  ");
		ci.addLine("service.user.agent.reject.type=1");
		ci.addLine("service.user.agent.reject.message=reject message");
		ci.addLine("service.user.agent.reject.url=/reject.jsp");
		ci.addLine("service.user.agent.reject.log.enable=false");
		ci.addLine("service.user.agent.reject.log.path=");
		ci.addLine("service.user.agent.reject.patterns=");
		ci.addLine("service.user.agent.reject.null.enable=false");
		items.add(ci);
		
		ci = new ConfigItem("trace.collect.user.agent.enable", "trace.io.file.enable", "##### User-Agent & Cookie & Content-Type Collect V2.8.5 #####");
		ci.addLine("trace.collect.user.agent.enable=true");
		ci.addLine("trace.collect.cookie.enable=true");
		ci.addLine("trace.collect.content.type.enable=true");
		items.add(ci);
		
		// The reject block above already includes this line, so this item inserts only into files
		// that had that block but lacked this setting.
		ci = new ConfigItem("service.user.agent.reject.null.enable", "service.user.agent.reject.patterns", null);
		ci.addLine("service.user.agent.reject.null.enable=false");
		items.add(ci);
		
		// Anchors on a line the was.jmx.cputime block may have appended earlier in the same pass.
		ci = new ConfigItem("was.jmx.os.enable", "was.jmx.memory.enable", null);
		ci.addLine("was.jmx.os.enable=true");
		ci.addLine("was.jmx.classloader.enable=true");
		ci.addLine("was.jmx.thread.enable=true");
		items.add(ci);

		ci = new ConfigItem("agent.common.tcp.nodelay.enable", "agent_info.name", "##### V2.8.5.1 TCP Option #####");
		ci.addLine("agent.common.tcp.nodelay.enable=false");
		ci.addLine("agent.common.tcp.timeout=30");
		items.add(ci);
		
		ci = new ConfigItem("service.session.reject.apsession.only.enable", "service.user.agent.reject.log.path", "\n##### V2.8.5.1 Unusual Service Reject  #####");
		ci.addLine("service.session.reject.apsession.only.enable=false");
		items.add(ci);
		
		// Same anchor as the block above, and each insertion goes directly after the anchor line,
		// so when both are added this line ends up above the apsession header and line.
		ci = new ConfigItem("service.user.agent.reject.blacklist.enable", "service.user.agent.reject.log.path", null);
		ci.addLine("service.user.agent.reject.blacklist.enable=false");
		items.add(ci);
		
		ci = new ConfigItem("logging.request.header.information.enable", "logging.instrument.dump.class.enable", null);
		ci.addLine("logging.request.header.information.enable=false");
		items.add(ci);
		
		ci = new ConfigItem("service.proxy-connection.reject.enable", "service.session.reject.apsession.only.enable", null);
		ci.addLine("service.proxy-connection.reject.enable=false");
		items.add(ci);

		ci = new ConfigItem("service.user.agent.reject.pattern.enable", "service.user.agent.reject.patterns", null);
		ci.addLine("service.user.agent.reject.pattern.enable=false");
		items.add(ci);
		
		// The anchor includes '=', so only a line containing 'trace.key.ip.header=' with no space
		// before the sign is used.
		ci = new ConfigItem("trace.user.id.request.header.keys", "trace.key.ip.header=", null);
		ci.addLine("trace.user.id.request.header.keys=");
		items.add(ci);
		
		ci = new ConfigItem("instrument.dynamic.profile.enable", "instrument.apc.webapps.classes.enable"
				,"##### Dynamic Profile - Enable V2.8.6  #####");
		ci.addLine("instrument.dynamic.profile.enable=true");
		// Empty strings become blank lines separating the sub-blocks once written.
		ci.addLine("");
		ci.addLine("##### Dynamic Profile - Include Setting V2.8.6  #####");
		ci.addLine("# Usage : TYPE[APC/APC2/NJ2EE],GUBUN[Package/Class/Method],Interface[Y/N],Package#Class,Method Name[*/],Method modifier[Public/Protected/All],Parameter capture position[1~10],Attach URI[N/P/R],User ID[N/P/R]");
		ci.addLine("# GroupKey:instrument.dynamic.profile.include  [ do not delete this line ]");
		ci.addLine("");
		ci.addLine("##### Dynamic Profile - Exclude Setting V2.8.6  #####");
		ci.addLine("# Usage : GUBUN[Package/Class/Method/Pattern],Interface[Y/N],Package#Class,MethodName[*/]");
		ci.addLine("# GroupKey:instrument.dynamic.profile.exclude  [ do not delete this line ]");
		ci.addLine("");
		items.add(ci);
		
		ci = new ConfigItem("trace.jdbc.wrapper.class.auto.attach.enable", "trace.jdbc.enable", null);
		ci.addLine("trace.jdbc.wrapper.class.auto.attach.enable=true");
		items.add(ci);
		
		ci = new ConfigItem("seculogic.send.enable", "server_info.tcp.port.trace", "##### SecuLogic Config V2.8.12 #####");
		ci.addLine("seculogic.send.enable=false");
		ci.addLine("seculogic.ip=127.0.0.1");
		ci.addLine("seculogic.tcp.common.port=7721");
		ci.addLine("seculogic.tcp.tx.port=7722");
		ci.addLine("seculogic.site.name=site-name");
		ci.addLine("seculogic.site.code=site-code");
		items.add(ci);
		
		// An empty header is not null, so it still adds a '\n' entry, written as two empty lines
		// before the block.
		ci = new ConfigItem("trace.jdbc.statement.close.enable", "trace.jdbc.resultset.enable", "");
		ci.addLine("trace.jdbc.statement.close.enable=false");
		ci.addLine("trace.jdbc.resultset.close.enable=false");
		items.add(ci);
		
		ci = new ConfigItem("log.console.enable", "log.level", "");
		ci.addLine("log.console.enable=false");
		items.add(ci);
	}
	
	/**
	 * No anchor and no header, so each missing key is appended at the file's end as a single line.
	 */
	private void initDebugItems() {
		ConfigItem ci = null;
		
		ci = new ConfigItem("_debug.active.service.send.info", null, null);
		ci.addLine("_debug.active.service.send.info=false");
		items.add(ci);
		
		ci = new ConfigItem("_debug.active.service.send.pause", null, null);
		ci.addLine("_debug.active.service.send.pause=false");
		items.add(ci);
		
		ci = new ConfigItem("_debug.active.service.manage.info", null, null);
		ci.addLine("_debug.active.service.manage.info=false");
		items.add(ci);
		
		ci = new ConfigItem("_debug.active.control.send.info", null, null);
		ci.addLine("_debug.active.control.send.info=false");
		items.add(ci);
		
		ci = new ConfigItem("_debug.jdbc.live.connection.info", null, null);
		ci.addLine("_debug.jdbc.live.connection.info=false");
		items.add(ci);
		
		ci = new ConfigItem("_debug.jdbc.live.return.info", null, null);
		ci.addLine("_debug.jdbc.live.return.info=false");
		items.add(ci);
		
		ci = new ConfigItem("_debug.slc.info", null, null);
		ci.addLine("_debug.slc.info=false");
		items.add(ci);
		
		// Adds the switch load() checks to files that lack it, set to true; changing this line to
		// false stops later updates.
		ci = new ConfigItem("_agent.auto.config.update.enable", null, null);
		ci.addLine("_agent.auto.config.update.enable=true");
		items.add(ci);
	}
	
	// lines containing any of these keys are removed from the config file
	private void initRemovedKeys() {
		// A full line like 'udp.send.compress.enable=false' removes only lines containing that
		// exact text, while a stem such as 'instrument.apc.parameter.capture' removes every
		// numbered and commented variant.
		removedKeys.add("server_info.udp.port.common");
		removedKeys.add("server_info.udp.port.trace");
		removedKeys.add("agent_info.port");
		removedKeys.add("agent.tcp.send.enable");
		// Comment-banner text is matched too, so these entries remove lines of old comment blocks.
		removedKeys.add("#udp.send.compress.enable=default:false                    #");
		removedKeys.add("#udp.send.compress.fastspeed=default:false                 #");
		removedKeys.add("#udp.send.compress.ips=192.168.0.44,192.168.0.100          #");
		removedKeys.add("udp.send.compress.enable=false");
		removedKeys.add("udp.send.compress.fastspeed=true");
		removedKeys.add("udp.send.compress.ips=");
		
		removedKeys.add("_trace.frontend.callback.same.uri.enable");
		
		removedKeys.add("service.user.agent.reject.enable");
		
		removedKeys.add("instrument.apc.prefix.classes");
		removedKeys.add("instrument.apc.filter.classes.pattens");
		removedKeys.add("##### APC Parameter Capture V2.1.8  #####");
		removedKeys.add("# Usage : className:methodName:capture position:Attach URI");
		removedKeys.add("instrument.apc.parameter.capture");
		
		removedKeys.add("##### Java Daemon Trace V2.7.5  #####");
		removedKeys.add("# Usage : className.methodName(signature,signature):is interface:capture position:is Attach URI");
		removedKeys.add("instrument.java.daemon.tx.start.class.method");
	}
}

/*
 * Handles the AgentConfigControl request by reading a numeric sub-command and then a parameter
 * string from the header. It reads or changes entries of the shared Config.configProperty. Code 1
 * looks up listed keys, 2 sets values, saves the changed ones and reloads configuration, 3 reads
 * numbered keys under a prefix, and 4 saves a group of values. Each branch passes the affected
 * entries to Util.propertiesToString with "^" as separator, writes that body into this.response,
 * and the response is sent once after the switch.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * 에이전트 설정을 변경 합니다. 
 *
 */ 
public class AgentConfigControlCommand extends AbstractCommand {
	public static final String COMMAND_NAME = "AgentConfigControl";

	public AgentConfigControlCommand(){
		super(COMMAND_NAME);
	}
	
	public void execute() throws IOException {
		int servletErrorType = -1;
		Throwable servletCause = null;
		
		Properties properties = new Properties();
		Properties requestProperties = new Properties();
		
		// Set when the parameter string begins with a license key prefix; only sub-command 2 uses
		// it, to push the common protocol after the change.
		boolean isLicence = false;  
		try {
			// The sub-command code is read before the parameter string, so the header must carry
			// them in this order.
			int commandCode = this.header.readCompactInt();
			String paramterString = this.header.readString();
			if (paramterString.startsWith("agent.license") || paramterString.startsWith(" agent.lite.license")) { isLicence = true; }
			
			Properties configProperty = Config.configProperty;
			switch (commandCode) {
				case 1 : { // 값을 가져온다. 구분자는 ^ 입니다. 
				
					String configName    = null;
					String configValue   = null;
					// Example: "a^b^c" looks up a, b and c; keys with no value in the
					// configuration are left out of the reply rather than sent empty.
					StringTokenizer st = new StringTokenizer(paramterString,"^");
					while(st.hasMoreElements()) {
						configName = (String)st.nextElement();
						if (configName == null) continue;
						configValue = (String)configProperty.get(configName);
						if (configValue !=null) {
							properties.put(configName, configValue);
						}
					}
				  	CommonByteArrayOutput writer = new CommonByteArrayOutput();
	
					// 바디를 만든다 
					writer.writeText(Util.propertiesToString(properties, "^"));
					// 응답 데이터 전송 
					this.response.write(writer, true);
					break; 
				}
				case 2 : { // 값을 셋팅 한다. 
					String configName    = null;
					String configValue   = null;
					StringTokenizer st = new StringTokenizer(paramterString,"^");
					while(st.hasMoreElements()) {
						String paramenter =(String)st.nextElement();
						StringTokenizer st2 = new StringTokenizer(paramenter,"=");
						// 값이 추가 되었는지 확인한다. : old = new ;
						configName    = (String)st2.nextElement();
						// A token without "=" sets an empty value; for "a=b=c" the tokenizer
						// yields a, b and c, so only "b" is kept as the value.
						if(st2.hasMoreElements()) {
							configValue   = (String)st2.nextElement();
						} else {
							configValue   = "";
						}
						String oldValue = (String)configProperty.get(configName);
						// The in-memory configuration is changed for every pair, but only pairs
						// whose value differs from the old one go into requestProperties for
						// saving.
						configProperty.put(configName, configValue);
						if (!configValue.equals(oldValue)) {
							requestProperties.put(configName, configValue);
						}
						// 셋팅한 값을 찾는다.
						if (configName == null) continue;
						String configValue2 = (String)configProperty.get(configName);
						if (configValue2 !=null) {
							properties.put(configName, configValue2);
						}
					}
					// Saving is skipped when nothing changed, yet the configuration is still
					// reloaded on the next step.
					if (requestProperties.size() > 0) {
						Config.saveConfigProperties(requestProperties);	
					}
					Config.reloadConfig();
					
					// License changes additionally trigger sendCommonProtocol on the shared
					// monitor thread, and only after saving and reloading.
					if (isLicence) {
						MainServer.commonMonitorThread.sendCommonProtocol();
					}
					
					CommonByteArrayOutput writer = new CommonByteArrayOutput();
					// 바디를 만든다 
					writer.writeText(Util.propertiesToString(properties, "^"));
					
					// 응답 데이터 전송 
					this.response.write(writer, true);
					break; 
				}
				case 3 : { // configcount 다음 값들을 가져온다.
					String keyPrefix = paramterString;
					// Reads prefix1 through prefix100 in order and stops at the first empty or
					// missing one; for prefix "x." with x.1 and x.2 set, x.3 ends the loop and two
					// entries are returned.
					for (int i = 1; i <= 100; i++) {
						String key = keyPrefix + i;
						String value = configProperty.getProperty(key);
						if (StringUtil.isEmpty(value)) break;
						properties.put(key, value);
					}
				  	CommonByteArrayOutput writer = new CommonByteArrayOutput();
	
					// 바디를 만든다 
					writer.writeText(Util.propertiesToString(properties, "^"));
					// 응답 데이터 전송 
					this.response.write(writer, true);
					break; 
				}	
				case 4 : { // 값을 셋팅 한다. 그룹으로 변경한다. 
					ArrayList requestPropertiesList = new ArrayList();
					String groupName = null;
					// With at least one "=", each "^"-separated pair becomes its own one-entry
					// Properties in the saved list.
					if (paramterString.indexOf("=") != -1) {
						String configName    = null;
						String configValue   = null;
						StringTokenizer groupValuesSt = new StringTokenizer(paramterString,"^");
						Properties  aProperty = null;
						int index = 0;
						while(groupValuesSt.hasMoreElements()) {
							String paramenter =(String)groupValuesSt.nextElement();
							StringTokenizer st2 = new StringTokenizer(paramenter,"=");
							// 값이 추가 되었는지 확인한다. : old = new ;
							configName    = (String)st2.nextElement();
							if (index == 0) {
								// The group name is the first key minus its last character, so
								// "url1=..." gives group "url"; a one-character first key gives an
								// empty name.
								groupName = configName.substring(0, configName.length()-1);
							}
							index++;
							if(st2.hasMoreElements()) {
								configValue   = (String)st2.nextElement();
							} else {
								configValue   = "";
							}
							
							aProperty = new Properties();
							aProperty.put(configName, configValue);
							
							requestPropertiesList.add(aProperty);				
							
							// 셋팅한 값을 찾는다.
							properties.put(configName, configValue);
						}
						Config.saveConfigGroupProperties(groupName, requestPropertiesList);	
						
					} else {
						// Without "=", the whole string is taken as the group name and saved with
						// an empty list, and the reply echoes it with an empty value.
						groupName = paramterString;
						properties.put(groupName, "");
						Config.saveConfigGroupProperties(groupName, requestPropertiesList);	
					}				
					
					
					CommonByteArrayOutput writer = new CommonByteArrayOutput();
					// 바디를 만든다 
					writer.writeText(Util.propertiesToString(properties, "^"));
					
					// 응답 데이터 전송 
					this.response.write(writer, true);
					break; 
				}	
			}
			// Sent after the switch for every code; an unknown code reaches here without a body
			// having been written.
			this.sendResponse(this.response.toByteArray());

		} catch (Throwable t) {
			// Any failure, including a malformed header, is only logged by its message, and no
			// reply is sent.
			Logger.warn(t.getMessage()) ;
		}
	}
	
}

/*
 * Reads a command and a '^'-separated item list, and acts on the shared Config.configProperty.
 * Command 1 reads values, 2 writes key=value pairs, saves the changed ones and reloads the config,
 * 3 lists numbered group entries, and 4 saves a group. Each of these writes the resulting
 * properties into cbo, joined by '^'. A license change found at the start of the list also
 * triggers sendCommonProtocol, but only after a set.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class AgentConfigControl extends PacketProcessor{

	public static final String PROTOCOL_NAME =  "AgentConfigControl";
	
	public AgentConfigControl(){
		super(PROTOCOL_NAME);
	}
	
	public void process() throws IOException{
		int cmd=-1;
		String reqConfigItemList = null;
		Properties retProperty = new Properties();
		Properties editProperty = new Properties();
		boolean licenseChanged = false;
		try{
			cmd        			 = cbi.readVarInt();
			reqConfigItemList    = cbi.readString();
			
			// The check looks only at the start of the whole list, so it fires only when the first
			// item begins with one of these prefixes.
			if(reqConfigItemList.startsWith("agent.license") || reqConfigItemList.startsWith("agent.lite.license")){
				licenseChanged = true;
			}
		
			Properties configProperty = Config.configProperty;
			String key = null;
			String value = null;
			String item = null;
			String oldValue = null;
			// Each handled case writes its reply into cbo; the default writes nothing, and the
			// send after the switch still runs.
			switch(cmd){
			case 1:{
				// get
				StringTokenizer st = new StringTokenizer(reqConfigItemList,"^");	
				
				// Keys that have no value in the config are left out. For example, "a^b" with only
				// a set returns just a.
				while(st.hasMoreElements()){
					key = (String)st.nextElement();
					if(key != null){
						value = (String)configProperty.get(key);
						if(value != null){
							retProperty.put(key, value);
						}
					}
					
				}
				
				
				cbo.write(new CommonByteArrayOutput().writeText(Util.propertiesToString(retProperty, "^")),true);
				break;
			}
			case 2:{
				// set
				StringTokenizer st = new StringTokenizer(reqConfigItemList,"^");	
				
				while(st.hasMoreElements()){
					item = (String)st.nextElement();
					// Only the first token after '=' becomes the value, so "k=x=y" stores "x". An
					// item without '=' stores an empty value.
					StringTokenizer stItem = new StringTokenizer(item,"=");
					key = (String)stItem.nextElement();
					
					if(stItem.hasMoreElements()){
						value = (String)stItem.nextElement();
					}else{
						value = "";
					}
					
					// The old value is read before the put so that only real changes reach
					// editProperty and get saved.
					oldValue = (String)configProperty.get(key);
					
					configProperty.put(key, value);
					if(!value.equals(oldValue)){
						editProperty.put(key, value);
					}
					
					
					// The reply repeats each value as now stored.
					if(key != null){
						value = (String)configProperty.get(key);
						if(value != null){
							retProperty.put(key, value);
						}
					}
				}
				
				// The save runs only when some value changed, but the config is reloaded on every
				// set.
				if(editProperty.size() > 0){
					Config.saveConfigProperties(editProperty);
				}
				
				Config.reloadConfig();
				
				if(licenseChanged){
					MainServer.commonMonitorThread.sendCommonProtocol();
				}
				
				cbo.write(new CommonByteArrayOutput().writeText(Util.propertiesToString(retProperty, "^")),true);
				break;
			}
			case 3:{
				// group list
				key = reqConfigItemList;
				// Probes key1 up to key100 and stops at the first empty value. If key1 and key2
				// exist but key3 is empty, two entries are returned even when key4 exists.
				for(int i=1;i<=100;i++){
					String key2 = key+i;
					value = configProperty.getProperty(key2);
					if(StringUtil.isEmpty(value)){
						break;
					}
					retProperty.put(key2, value);
				}
				cbo.write(new CommonByteArrayOutput().writeText(Util.propertiesToString(retProperty, "^")),true);
				
				break;
			}
			
			case 4:{
				// group save
				ArrayList alEditProperties = new ArrayList();						
				
				String groupKey = null;
				if(reqConfigItemList.indexOf("=") != -1){
					StringTokenizer st = new StringTokenizer(reqConfigItemList,"^");		
					int cnt = 0;
					while(st.hasMoreElements()){
						item = (String)st.nextElement();
						StringTokenizer stItem = new StringTokenizer(item,"=");										
						key = (String)stItem.nextElement();
						if(cnt==0){
							// The group key is the first key minus its last character, so "grp1=v"
							// gives "grp".
							groupKey = key.substring(0,key.length()-1);
						}										
						cnt++;
						
						if(stItem.hasMoreElements()){
							value = (String)stItem.nextElement();
						}else{
							value = "";
						}
						
						// Each pair goes into its own Properties, and the list keeps the order of
						// the request.
						editProperty = new Properties();
						editProperty.put(key, value);
						alEditProperties.add(editProperty);
						
						retProperty.put(key, value);
						
					}
					Config.saveConfigGroupProperties(groupKey, alEditProperties);
				}else{
					// Without any '=', the whole list is the group key. It is saved with an empty
					// list and echoed back with an empty value.
					groupKey = reqConfigItemList;
					retProperty.put(groupKey, "");
					Config.saveConfigGroupProperties(groupKey, alEditProperties);
				}	
				
				
				cbo.write(new CommonByteArrayOutput().writeText(Util.propertiesToString(retProperty, "^")),true);
				
				break;
			}	
			default:{
				break;
			}
			}
			super.sendResponse(cbo.toByteArray());
			
			
			
		}catch(Throwable th){					
			// Only the exception message is logged, and no reply is sent.
			Logger.warn(th.getMessage());
		}
		
	}
	
	
}

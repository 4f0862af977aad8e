/*
 * Replaces the agent's User-Agent blacklist with the comma-separated list sent by the server.
 * Entries become keys of a new HashMap with empty values, so duplicates collapse; for example,
 * "a,b,a" gives 2 entries.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class UserAgentBlackListControl extends PacketProcessor {
			
	final public static String PROTOCOL_NAME = "UserAgentBlackListControl";	
	
	public UserAgentBlackListControl() {
		super(PROTOCOL_NAME);
	} 

	public void process() throws IOException {
		
		byte[] bsProtocol = null;
		String msg = "Success"; 
				
		try{	
			String blackList = cbi.readString();
			
			
			String hashKey = null; 
			StringTokenizer st = new StringTokenizer(blackList,",");
			Map<String, String> hmBlackList = new HashMap<String, String>();

			while(st.hasMoreElements()){
				
				hashKey = (String)st.nextElement();
				hmBlackList.put(hashKey,"");
				
			}
			
			// The whole map is swapped in with one assignment rather than by editing the previous
			// map.
			Config.hmBlackList = hmBlackList;
			Logger.info(new StringBuilder("User-Agent backlist["). append(hmBlackList.size()).append("] Recieved").toString());
			

			
			super.sendResponse(cbo.write((new CommonByteArrayOutput()).writeText("SUCCESS") , true ).toByteArray());
		
		}catch(Throwable th){
			
	    	// If reading the list fails, the assignment above never runs, so the old list stays
	    	// and no reply is sent.
	    	Logger.error(Util.excpetionToStacktraceString(th));
		}
	}

}

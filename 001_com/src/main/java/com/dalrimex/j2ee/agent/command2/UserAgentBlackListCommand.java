/*
 * Replaces the User-Agent black list held in Config.hmBlackList with the comma-separated names
 * sent in the request, and answers Success, or Error: followed by the exception message.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class UserAgentBlackListCommand extends Command {
	
	public static final String NAME = "UserAgentBlackListControl";
	
	public UserAgentBlackListCommand() {
		super(NAME);
	}

	public void execute() throws IOException {
		String message = null;
		byte[] sendMessage = null;
		
		try {

			// The int that comes before the list is skipped by HEADER_LENGTH bytes.
			int len = ByteUtil.readIntAt(request.packet, request.offset);
			request.addOffset(CommandProcessor.HEADER_LENGTH);
			
			String userAgentList = ByteUtil.readString(request.packet, request.offset);
			
			message = "Success";
			List l = null;
			StringTokenizer st = new StringTokenizer(userAgentList, ",");
			HashMap hm = new HashMap();
			// Duplicate names collapse into a single key. An empty list produces an empty map,
			// which clears the black list.
			while (st.hasMoreElements()) {
				hm.put((String)st.nextElement(),"");
			}
			// A new map is built first and then assigned, which replaces the old list instead of
			// editing it.
			Config.hmBlackList = hm;
			Logger.info(new StringBuffer("User-Agent backlist[").append(hm.size()).append("] Recieved").toString());
			
		}catch(Throwable e){
			message = new StringBuffer().append("Error:").append(e.getMessage()).toString();
		}
		
		super.sendResponse(message.getBytes());
	}

}

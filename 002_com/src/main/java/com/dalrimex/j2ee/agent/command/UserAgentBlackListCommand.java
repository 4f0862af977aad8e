/*
 * Replaces the User-Agent blacklist in Config.hmBlackList with the comma-separated names read from
 * the request header, then replies "SUCCESS". Each name becomes a map key with an empty value, so
 * duplicates collapse into one entry.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * User-Agent 블랙리스트를 수신하여 설정에 반영합니다. 
 *
 */ 
public class UserAgentBlackListCommand extends AbstractCommand {
	public static final String COMMAND_NAME = "UserAgentBlackListControl";

	public UserAgentBlackListCommand(){
		super(COMMAND_NAME);
	}
	
	public void execute() throws IOException {
		Map blackList = null;
		String responseBody = "Success";
		try {
			 String userAgentCSV = this.header.readString();
			 blackList = null;
			 // StringTokenizer skips empty items, so "a,,b" yields two entries and an empty string
			 // yields an empty blacklist.
			 StringTokenizer st = new StringTokenizer(userAgentCSV,",");
			 blackList = new HashMap();
			 while(st.hasMoreElements()) {
				 String userAgent = (String)st.nextElement();
				 blackList.put(userAgent, "");
			 }
			 // 블랙 리리스트 
			 Config.hmBlackList = blackList;
			 Logger.info("User-Agent backlist["+blackList.size()+"] Recieved");
		  	CommonByteArrayOutput writer = new CommonByteArrayOutput();
			// 바디를 만든다 
			writer.writeText("SUCCESS");

			// 응답 데이터 전송 
			this.response.write(writer, true);
			this.sendResponse(this.response.toByteArray());

		} catch (Throwable t) {
			// Failures are logged and no reply is sent; the previous blacklist stays if the
			// failure came before the assignment.
			Logger.error(  Util.excpetionToStacktraceString(t));
		}
	}
}

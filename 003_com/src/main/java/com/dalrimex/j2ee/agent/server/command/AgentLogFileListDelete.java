/*
 * Deletes agent log files named in a comma-separated list from the request, resolving each name
 * inside the log directory. Names that do not exist are skipped, and the result of delete is not
 * checked. "SUCCESS" is sent even after a logged error, because the reply is written outside the
 * try.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class AgentLogFileListDelete extends PacketProcessor {

	public static final String PROTOCOL_NAME = "DeleteAgentLogFileList";

	public AgentLogFileListDelete() {
		super(PROTOCOL_NAME);
	}

	public void process() throws IOException {
		try{
			String fileNames = cbi.readString();
			// StringTokenizer skips empty tokens, so "a.log,,b.log" yields two names. A null
			// string throws here and ends up in the catch.
			StringTokenizer st = new StringTokenizer(fileNames, ",");
			while (st.hasMoreElements()) {
				String name = st.nextToken();
				// only the plain name is used, so nothing outside the log directory is deleted
				File delfile = new File(Config.getAgentLogDir() +File.separator+ new File(name).getName());
				if (delfile.exists()) {
					delfile.delete();
				}
			}
		}catch(Throwable th){
			Logger.error(Util.excpetionToStacktraceString(th));
		}
		
		cbo.write(new CommonByteArrayOutput().writeText("SUCCESS"), true);
		super.sendResponse(cbo.toByteArray());
	}
}

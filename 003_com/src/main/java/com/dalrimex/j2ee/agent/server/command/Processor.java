/*
 * Maps a protocol type to a new handler instance by testing prefixes in a fixed order, so a type
 * with a suffix such as "+key" still matches. It returns null for an unknown type.
 */
package com.dalrimex.j2ee.agent.server.command;

public class Processor {
	
	public static PacketProcessor getProcessor(String protocolName) {		
		// Surrounding whitespace is trimmed before matching; a null type throws here.
		protocolName = protocolName.trim();
		if (protocolName.startsWith("GetAgentLoadingClassList")) {
			return new AgentLoadingClassList();
		} else if (protocolName.startsWith("GetAgentLoadingClassTreeList")) {
			return new AgentLoadingClassTreeList();
		} else if (protocolName.startsWith("ActiveThreadControl")) {
			return new ActiveThreadControl();
		}else if (protocolName.startsWith(ThreadDumpList.PROTOCOL_NAME)) {
			// Some match strings differ from the handler's own protocol name, so the reply names
			// the handler rather than echoing the request's type. For example,
			// "GetThreadDumpContents" yields a handler named "ThreadDumpContents", and
			// "setPatchFileTransfer" one named "PatchFileTransfer".
			return new ThreadDumpList();
		}else if (protocolName.startsWith("GetThreadDumpContents")) {
			return new ThreadDumpContents();
		}else if (protocolName.startsWith(ThreadDumpCall.PROTOCOL_NAME)) {
			return new ThreadDumpCall();
		}else if (protocolName.startsWith(ThreadDumpListDelete.PROTOCOL_NAME)) {
			return new ThreadDumpListDelete();
		}else if (protocolName.startsWith("AgentConfigControl")) {
			return new AgentConfigControl();
		}else if (protocolName.startsWith(UserAgentBlackListControl.PROTOCOL_NAME)) {
			return new UserAgentBlackListControl();
		}else if (protocolName.startsWith("GetAgentLogFileList")) {
			return new AgentLogFileList();
		}else if (protocolName.startsWith("GetAgentLogFileContents")) {
			return new AgentLogFileContents();
		}else if (protocolName.startsWith("DeleteAgentLogFileList")) {
			return new AgentLogFileListDelete();
		// FileTailer		
		}else if (protocolName.startsWith("GetAgentLogFileTailer")) {
			return new AgentLogFileLogTailer();
		// patch set 
		}else if (protocolName.startsWith("setPatchFileTransfer")) {
			return new AgentPatchFileTransfer();
		// Agent HeartBeat 
		}else if (protocolName.startsWith("AgentHeartBeat")) {
			return new AgentHeartBeat();
		}
		
		// ReceiverProcessor logs a warning for this null and runs nothing.
		return null;
		
	}
	
	

}

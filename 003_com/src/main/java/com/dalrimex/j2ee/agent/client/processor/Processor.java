/*
 * Maps a protocol name sent by the client to a new handler object. Because every call creates a
 * fresh instance, request state in inBytes is not shared, though static fields such as the log
 * tailer map are. Names are compared exactly after trimming, and an unknown name returns null.
 */
package com.dalrimex.j2ee.agent.client.processor;

/**
 * <pre>
 * 설명 :  조건에 따른 구현 클래스 객체 로딩 
 * </pre>
 * 
 */
public class Processor {
	public static PacketProcessor getProcessor(String protocolName) {
		System.out.println("AGENT Processor.getProcessor= " + protocolName);
		// trim removes every character at or below a space, including NUL, so the zero padding of
		// a fixed-width name field is dropped before comparison.
		protocolName = protocolName.trim();
		if ( protocolName.equals("GetAgentLoadingClassList"))
			return new AgentLoadingClassList();
		else if ( protocolName.equals(AgentLoadingClassTreeList.PROTOCOL_NAME ))
			return new AgentLoadingClassTreeList();
		else if ( protocolName.equals("ActiveThreadControl"))
			return new ActiveThreadControl();
		else if ( protocolName.equals("GetThreadDumpList"))
			return new ThreadDumpList();
		else if ( protocolName.equals("GetThreadDumpContents"))
			return new ThreadDumpContents();
		else if ( protocolName.equals("CreateThreadDump"))
			return new ThreadDumpCall();
		else if ( protocolName.equals("DeleteThreadDumpList"))
			return new ThreadDumpListDelete();
		else if ( protocolName.equals("AgentConfigControl"))
			return new AgentConfigControl();
		else if ( protocolName.equals(AgentLogFileList.PROTOCOL_NAME ))
			return new AgentLogFileList();
		else if ( protocolName.equals(AgentLogFileContents.PROTOCOL_NAME ))
			return new AgentLogFileContents();
		else if ( protocolName.equals(AgentLogFileListDelete.PROTOCOL_NAME ))
			return new AgentLogFileListDelete();
		else if ( protocolName.equals(AgentLogFileLogTailer.PROTOCOL_NAME ))
			return new AgentLogFileLogTailer();
		else if ( protocolName.equals(AgentPatchFileTransfer.PROTOCOL_NAME ))
			return new AgentPatchFileTransfer();
		else
	  	return null;
	}
}

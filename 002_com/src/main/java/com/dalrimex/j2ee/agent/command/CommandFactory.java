package com.dalrimex.j2ee.agent.command;

/**
 * 명령어를 생성합니다. 
 *
 */ 
public class CommandFactory {

	/**
	 * 명령어에 해당하는 커맨드 객체를 생성한다. 
	 */
	public static AbstractCommand create(String command) {
		String commandPlain = command.trim() ;
	
		// Class 조회 메뉴 
		if ( commandPlain.startsWith(GetAgentLoadingClassListCommand.COMMAND_NAME)) {
			return new GetAgentLoadingClassListCommand();
		} else if (commandPlain.startsWith("GetAgentLoadingClassTreeList")) {
			return new LoadingClassTreeHandler();

		// Active Thread TOP 
		} else if (commandPlain.startsWith("ActiveThreadControl")) {
			return new ActiveThreadControlHandler();
		// Thread Dump
		} else if (commandPlain.startsWith("GetThreadDumpList")) {
			return new ThreadDumpListCommand();
		} else if (commandPlain.startsWith("GetThreadDumpContents")) {
			// The built ThreadDumpContentsCommand is the 001 copy (an AgentCommand of the listener
			// family); this family's own copy stays out of the build, so the name has no handler here.
			return null;
		} else if (commandPlain.startsWith("CreateThreadDump")) {
			return new ThreadDumpCommand();
		} else if (commandPlain.startsWith("DeleteThreadDumpList")) {
			return new DeleteThreadDumpListHandler();

		// 각종 설정
		} else if (commandPlain.startsWith(AgentConfigControlCommand.COMMAND_NAME)) {
			return new AgentConfigControlCommand();
		} else if (commandPlain.startsWith(UserAgentBlackListCommand.COMMAND_NAME)) {
			return new UserAgentBlackListCommand();

		} else if (commandPlain.startsWith("GetAgentLogFileList")) {
			return new AgentLogFileListCommand();
		} else if (commandPlain.startsWith("GetAgentLogFileContents")) {
			return new AgentLogFileContentsHandler();
		} else if (commandPlain.startsWith("DeleteAgentLogFileList")) {
			return new DeleteAgentLogFileListHandler();
			
		// Agent Log Tail
		} else if (commandPlain.startsWith("GetAgentLogFileTailer")) {
			return new AgentLogFileTailerCommand();

		} else if (commandPlain.startsWith("setPatchFileTransfer")) {
			return new PatchFileTransferHandler();
		
		} else if (commandPlain.startsWith(AgentHeartBeatCommand.COMMAND_NAME)) {
			return new AgentHeartBeatCommand();
			
			
		}
		
		return null;
	}
}

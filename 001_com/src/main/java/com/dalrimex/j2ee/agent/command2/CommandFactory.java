/*
 * Turns a command name into a new Command object by testing the trimmed string against fixed
 * prefixes, in the order written, so the first match wins. An unrecognised name returns null, and
 * the caller has to handle that.
 */
package com.dalrimex.j2ee.agent.command2;

public class CommandFactory {

	/**
	 * Because startsWith is used, text after a known name still selects that command. A new name
	 * that begins with an existing name must therefore be placed above it. A null argument fails
	 * at trim.
	 */
	public static Command create(String commandString){
		String commandName = commandString.trim();

		if(commandName.startsWith("GetAgentLoadingClassList")){
			return new LoadingClassListCommand();
		}else if(commandName.startsWith("GetAgentLoadingClassTreeList")){
			return new LoadedClassTreeCommand();
		}else if(commandName.startsWith("ActiveThreadControl")){
			return new ActiveThreadControlCommand();
		}else if(commandName.startsWith("GetThreadDumpList")){
			return new ThreadDumpListCommand();
		}else if(commandName.startsWith("GetThreadDumpContents")){
			return new ThreadDumpContentsCommand();
		}else if(commandName.startsWith("CreateThreadDump")){
			return new CreateThreadDumpCommand();
		}else if(commandName.startsWith("DeleteThreadDumpList")){
			return new DeleteThreadDumpCommand();
		}else if(commandName.startsWith("AgentConfigControl")){
			return new ConfigControlCommand();
		}else if(commandName.startsWith("UserAgentBlackListControl")){
			return new UserAgentBlackListCommand();
		} else if(commandName.startsWith("GetAgentLogFileList")){
			return new AgentLogFileListCommand();
		} else if(commandName.startsWith("GetAgentLogFileContents")){
			return new LogFileContentsCommand();
		} else if(commandName.startsWith("DeleteAgentLogFileList")){
			return new DeleteLogFileCommand();
		} else if(commandName.startsWith("GetAgentLogFileTailer")){
			return new LogTailerCommand();
		} else if(commandName.startsWith("setPatchFileTransfer")){
			return new PatchFileTransferCommand();
		} else if(commandName.startsWith("AgentHeartBeat")){
			return new HeartBeatCommand();
		} else {
			// No prefix matched, so the caller receives null instead of a command.
			return null;
		}
	}

}

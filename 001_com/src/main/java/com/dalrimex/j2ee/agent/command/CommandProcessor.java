/*
 * Maps a request name, after trimming surrounding spaces, to a new instance of the command that
 * handles it. Names are compared exactly and case-sensitively. An unknown name returns null, so a
 * caller has to check the result before calling handle.
 */
package com.dalrimex.j2ee.agent.command;

public class CommandProcessor {
    public static AgentCommand getProcessor(String reqUrl) {
        System.out.println("AGENT Processor.getProcessor= " + reqUrl);
        // trim throws NullPointerException on a null name, so a value must always be passed.
        String checkUrl = reqUrl.trim();
        if (checkUrl.equals("GetAgentLoadingClassList"))
            return new GetAgentLoadingClassList();
        if (checkUrl.equals(LoadingClassTreeCommand.NAME))
            return new LoadingClassTreeCommand();
		if (checkUrl.equals(ActiveThreadControlCommand.NAME))
		    return new ActiveThreadControlCommand();
		if (checkUrl.equals("GetThreadDumpList"))
		    return new GetThreadDumpList();
		// ThreadDumpContentsCommand is selected by the literal name GetThreadDumpContents, not by
		// its own NAME constant.
		if (checkUrl.equals("GetThreadDumpContents"))
		    return new ThreadDumpContentsCommand();
		if (checkUrl.equals(CreateThreadDumpCommand.NAME))
		    return new CreateThreadDumpCommand();
		if (checkUrl.equals("DeleteThreadDumpList"))
		    return new DeleteThreadDumpList();
		if (checkUrl.equals("AgentConfigControl"))
		    return new AgentConfigControl();
		if (checkUrl.equals(AgentLogListCommand.NAME))
		    return new AgentLogListCommand();
		if (checkUrl.equals("GetAgentLogFileContents"))
		    return new AgentLogFileCommand();
		if (checkUrl.equals(DeleteAgentLogFilesCommand.NAME))
		    return new DeleteAgentLogFilesCommand();
		if (checkUrl.equals(AgentLogTailerCommand.NAME))
		    return new AgentLogTailerCommand();
		if (checkUrl.equals(PatchFileTransferCommand.NAME))
		    return new PatchFileTransferCommand();
        // Each call creates a fresh command object, so no per-request instance field is shared
        // between requests.
        return null;
    }
}

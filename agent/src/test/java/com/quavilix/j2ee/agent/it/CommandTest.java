package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** The collector's commands, each sent by the stand-in to an agent on a plain program. */
public class CommandTest {

	/**
	 * These fields stay null when start fails early, which is why stop checks each one.
	 */
	private CollectorProcess collector;
	private Process agent;
	private AgentHome home;

	private void start(String... config) throws Exception {
		collector = new CollectorProcess();
		home = new AgentHome().collector(collector).config(config);
		// the home given with a trailing separator, as users may write it
		List<String> options = new ArrayList<>(home.agentOptions());
		// Index 0 is the -Dquavilix_home option, given first by agentOptions.
		options.set(0, options.get(0) + File.separator);
		agent = AgentHome.java(options, File.createTempFile("agent", ".out"), PlainMain.class.getName(), "300000");
		// Commands sent before registration would reach no agent, so start waits for it.
		collector.await("CommandReceiver agent=", 30);
	}

	@After
	public void stop() {
		if (agent != null) {
			agent.destroyForcibly();
		}
		if (collector != null) {
			collector.close();
		}
	}

	/**
	 * Uses find, so the pattern may sit anywhere in the line; a miss fails the test and prints the
	 * whole line.
	 */
	private static String match(String line, String regex) {
		Matcher m = Pattern.compile(regex).matcher(line);
		assertTrue(line, m.find());
		return m.group(1);
	}

	@Test
	public void loadingClassesAndThreadDumps() throws Exception {
		start("service.dump.enable=true", "service.dump.thread.enable=true");
		// The reply must list the program's main class between pipes and a location inside the
		// agent jar, marked by "!".
		collector.command("GetAgentLoadingClassList", "name=GetAgentLoadingClassList",
				"|com.quavilix.j2ee.agent.it.PlainMain|", "quavilix_agent_jdk156.jar!");
		String tree = collector.command("GetAgentLoadingClassTreeList ROOT", "name=GetAgentLoadingClassTreeList");
		// The root level must list the top package com, either first (after a quote) or after a ^
		// separator.
		assertTrue(tree, tree.contains("\"com|") || tree.contains("^com|"));
		collector.command("GetAgentLoadingClassTreeList com.quavilix.j2ee.agent.it.PlainMain",
				"name=GetAgentLoadingClassTreeList", "\"main(", "|9|M|");

		collector.command("CreateThreadDump", "name=CreateThreadDump", "\"SUCCESS\"");
		String list = collector.command("GetThreadDumpList", "name=GetThreadDumpList", "\"Thread\"", "\"Service\"");
		String threadDump = match(list, "\"(\\S+_agent01_thread\\.dmp)\"");
		String serviceDump = match(list, "\"(\\S+_agent01_service\\.dmp)\"");
		// The reply's name differs from the command's: ThreadDumpContents without Get.
		collector.command("GetThreadDumpContents " + threadDump, "name=ThreadDumpContents", "Thread Dump List", "PlainMain.main");
		// One comma-separated argument deletes both dumps, which must leave the dump folder empty.
		collector.command("DeleteThreadDumpList " + threadDump + "," + serviceDump, "name=DeleteThreadDumpList", "\"SUCCESS\"");
		assertEquals(0, home.dir.resolve("log/dump").toFile().list().length);
	}

	@Test
	public void configBlacklistHeartbeatAndUnknownCommands() throws Exception {
		start("log.level=info");
		// Mode 1 reads the ^-separated keys and answers with key=value pairs joined by ^.
		collector.command("AgentConfigControl 1 server_info.ip^log.level", "\"server_info.ip=127.0.0.1^log.level=info\"");
		collector.command("AgentConfigControl 2 log.level=debug", "\"log.level=debug\"");
		// Mode 4 adds the records; mode 3 then reads every key with the given prefix, and both
		// records must also be in the saved config file.
		collector.command("AgentConfigControl 4 instrument.dynamic.profile.exclude1=a.B.c^instrument.dynamic.profile.exclude2=d.E.f",
				"instrument.dynamic.profile.exclude2=d.E.f");
		collector.command("AgentConfigControl 3 instrument.dynamic.profile.exclude",
				"instrument.dynamic.profile.exclude1=a.B.c", "instrument.dynamic.profile.exclude2=d.E.f");
		String conf = new String(Files.readAllBytes(home.dir.resolve("config/agent01.conf")), StandardCharsets.UTF_8);
		assertTrue(conf, conf.contains("log.level=debug") && conf.contains("instrument.dynamic.profile.exclude2=d.E.f"));

		collector.command("UserAgentBlackListControl BadBot,EvilBot", "name=UserAgentBlackListControl", "\"SUCCESS\"");
		// The heartbeat is answered with the raw text A:OK->S:ping, echoing its argument.
		collector.command("AgentHeartBeat ping", "raw=\"A:OK->S:ping\"");

		// an ack, a name no processor knows and a command cut short get no reply; the next one does
		int before = collector.lines().size();
		collector.send("CommandReceiverOK");
		collector.send("NoSuchCommand");
		collector.command("GetAgentLogFileList", "key=k", "name=AgentLogFileList");
		// Between the count taken before and the reply to GetAgentLogFileList, neither unanswered
		// name may show up in a response line.
		for (String line : collector.lines().subList(before, collector.lines().size())) {
			assertFalse(line, line.contains("CommandReceiverOK") && line.contains("CommandResponse"));
			assertFalse(line, line.contains("NoSuchCommand") && line.contains("CommandResponse"));
		}
		assertTrue(home.agentLog().contains("Processor = null  ( NoSuchCommand)"));
	}

	@Test
	public void logFilesTailerAndPatch() throws Exception {
		start();
		String list = collector.command("GetAgentLogFileList", "name=AgentLogFileList", "agent01_");
		String log = match(list, "\"(agent01_\\S+\\.log)\"");
		collector.command("GetAgentLogFileContents " + log, "name=AgentLogFileContents", "Starting Quavilix for J2EE agent");
		collector.command("GetAgentLogFileTailer " + log, "name=AgentLogFileTailer");
		Thread.sleep(3000);
		// The second tailer call, three seconds later, must carry at least one log line, each
		// entry following its index and a '|'.
		collector.command("GetAgentLogFileTailer " + log, "name=AgentLogFileTailer", "|[");
		// a line written in two pieces is tailed as one line
		Path tail = home.dir.resolve("log/agent/tail.log");
		Files.write(tail, "first\npart".getBytes(StandardCharsets.UTF_8));
		collector.command("GetAgentLogFileTailer tail.log", "name=AgentLogFileTailer");
		// The waits let the tailer read "part" before "ial" is appended, so the joined line proves
		// a partial line is held back until its newline arrives.
		Thread.sleep(2500);
		Files.write(tail, "ial\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Thread.sleep(2500);
		// Entries are numbered from 0, each ending in an escaped \n\r.
		collector.command("GetAgentLogFileTailer tail.log", "name=AgentLogFileTailer", "0|first\\n\\r1|partial\\n\\r\"");

		// a file that can't be read gets no reply; the receiver goes on
		int before = collector.lines().size();
		collector.send("GetAgentLogFileContents no-such.log");
		// Deleting a file that does not exist still reports SUCCESS; this reply also marks the end
		// of the span checked for a stray contents reply.
		collector.command("DeleteAgentLogFileList no-such.log", "name=DeleteAgentLogFileList", "\"SUCCESS\"");
		for (String line : collector.lines().subList(before, collector.lines().size())) {
			assertFalse(line, line.contains("name=AgentLogFileContents"));
		}

		File patch = File.createTempFile("patch", ".txt");
		Files.write(patch.toPath(), "patched content".getBytes(StandardCharsets.UTF_8));
		// 15 is the byte count of "patched content", and the reply reports it as 0kb.
		collector.command("setPatchFileTransfer fix.txt 15 @" + patch, "name=PatchFileTransfer", "\"fix.txt(0kb)\"");
		assertEquals("patched content", new String(Files.readAllBytes(home.dir.resolve("patchset/upload/fix.txt")), StandardCharsets.UTF_8));
		// an upload whose bytes don't match its size fails, writes nothing and leaves the file in place
		collector.command("setPatchFileTransfer fix.txt 99 @" + patch, "name=PatchFileTransfer", "\"Fail\"");
		assertEquals("patched content", new String(Files.readAllBytes(home.dir.resolve("patchset/upload/fix.txt")), StandardCharsets.UTF_8));
		// a file uploaded again is backed up first
		collector.command("setPatchFileTransfer fix.txt 15 @" + patch, "name=PatchFileTransfer", "\"fix.txt(0kb)\"");
		// Exactly one backup means only the third upload backed the file up; the failed one did
		// not.
		assertEquals(1, home.dir.resolve("patchset/backup").toFile().list().length);
	}
}

/*
 * Starts the agent on PlainMain twice. With the usual options, the agent logs its start line, its
 * version and the agent name. With only the config name and the jar, it stays disabled and writes
 * no log/agent folder, while the program still runs.
 */
package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

	@Test
	public void agentStartsOnAPlainMainAndLogs() throws Exception {
		AgentHome home = new AgentHome();
		String out = AgentHome.run(home.agentOptions(), 60, PlainMain.class.getName(), "3000");
		assertTrue(out, out.contains("plain main ran"));
		String log = home.agentLog();
		assertTrue(log, log.contains("Started Quavilix for J2EE agent, Ver 3.0.0"));
		assertTrue(log, log.contains("Agent Name : agent01"));
	}

	@Test
	public void withoutHomeTheAgentIsDisabledAndTheProgramRuns() throws Exception {
		AgentHome home = new AgentHome();
		// These are only the config name and the -javaagent jar, with no home setting. PlainMain
		// gets no argument here, so it does not sleep.
		String out = AgentHome.run(Arrays.asList("-Dquavilix_config=agent01.conf",
				"-javaagent:" + home.dir.resolve("quavilix_agent_jdk156.jar")), 60, PlainMain.class.getName());
		assertTrue(out, out.contains("plain main ran"));
		assertFalse(out, out.contains("Started Quavilix"));
		assertFalse(home.dir.resolve("log/agent").toFile().exists());
	}
}

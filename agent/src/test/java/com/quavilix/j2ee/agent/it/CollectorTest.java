package com.quavilix.j2ee.agent.it;

import java.io.File;

import org.junit.Test;

/** Reporting to the collector: registration, reconnect, and the frames every 5 s. */
public class CollectorTest {

	@Test
	public void registersSendsMetricsAndActiveServicesAndReconnects() throws Exception {
		AgentHome home = new AgentHome();
		int common;
		int trace;
		Process agent;
		try (CollectorProcess collector = new CollectorProcess()) {
			common = collector.commonPort;
			trace = collector.tracePort;
			agent = AgentHome.java(home.collector(collector).agentOptions(), File.createTempFile("agent", ".out"),
					PlainMain.class.getName(), "120000");
			collector.await("CommandReceiver agent=", 30);
			collector.await(0, 30, "J2EE_METRIC", "\"agent01\"");
			collector.await("J2EE_ACTIVE", 30);
		}
		// The same ports keep the agent's configured address valid; 120 s leaves time for its
		// reconnect attempts.
		try (CollectorProcess again = new CollectorProcess(common, trace)) {
			again.await("CommandReceiver agent=", 120);
		} finally {
			// The agent JVM is killed whether or not it reconnected.
			agent.destroyForcibly();
		}
	}
}

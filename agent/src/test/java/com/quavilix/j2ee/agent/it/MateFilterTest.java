package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The web.xml filter QuavilixMateFilter on the example host without -javaagent: from its
 * init-params it starts the agent, which registers with the collector and traces the requests
 * that pass the filter.
 */
public class MateFilterTest {

	@Test
	public void theFilterStartsTheAgentAndTracesRequests() throws Exception {
		AgentHome home = new AgentHome();
		try (CollectorProcess collector = new CollectorProcess();
				ExampleHostProcess host = new ExampleHostProcess(
						Arrays.asList("-Dexample.mate.home=" + home.collector(collector).dir),
						home.dir.resolve("quavilix_agent_jdk156.jar").toString())) {
			collector.await("CommandReceiver agent=", 30);
			host.get("/sql?mate=servlet", HttpTraceTest.CHROME);
			host.get("/hello.jsp?mate=jsp", HttpTraceTest.FIREFOX);
			host.get("/sql?mate=fail&fail=1");
			host.get("/sql?mate=nan&sleep=x");
			String servlet = collector.await(0, 30, "J2EE_TRACE", "\"/sql\" \"mate=servlet\"");
			assertTrue(servlet, servlet.contains("\"Chrome\"") && servlet.contains("\"GET\"") && servlet.contains("HttpServlet.service"));
			collector.await(0, 30, "J2EE_TRACE", "\"FireFox\"", "\"/hello.jsp\" \"mate=jsp\"");
			collector.await(0, 30, "J2EE_TRACE", "\"/sql\" \"mate=fail&fail=1\"", "javax.servlet.ServletException: asked to fail");
			// a runtime exception ends its trace too
			collector.await(0, 30, "J2EE_TRACE", "\"/sql\" \"mate=nan&sleep=x\"", "java.lang.NumberFormatException");
			assertTrue(home.agentLog().contains("Started Quavilix for J2EE agent"));
		}
	}
}

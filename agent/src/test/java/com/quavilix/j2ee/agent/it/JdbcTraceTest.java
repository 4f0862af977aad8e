package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL servlet of the example host with the agent attached, its connection from the JNDI
 * DataSource and from DriverManager with its URL prefix configured: the first request
 * loads the JDBC wrappers from the support jar packed in the agent and hooks them, and each request
 * is traced. The hooks that hand the connections to the wrappers (InitialContext.lookup,
 * DriverManager) are JDK classes, which this agent weaves only through the boot jar on Java 8 and
 * older (README, "JDBC tracing"): there the host's connections stay unwrapped, and JdbcServlet makes
 * the hooks' calls itself, up to the leak report. The way in that weaves no JDK class, the DBCP
 * pool and the driver's connection class woven by the BCEL engine, runs on the host itself.
 */
public class JdbcTraceTest extends AgentOnExampleHost {

	@BeforeClass
	public static void startHost() throws Exception {
		start("_agent.auto.config.update.enable=false", "trace.jdbc.drivermanager.poolname.prefixes=jdbc:h2:");
	}

	@Test
	public void sqlRequestsOverJndiAndDriverManagerAreTracedWithTheWrappersHooked() throws Exception {
		assertTrue(host.get("/sql?ds=jndi&name=j20").contains("j20</li>"));
		assertTrue(host.get("/sql?name=j21").contains("j21</li>"));
		String jndi = trace("/sql", "ds=jndi&name=j20");
		assertTrue(jndi, jndi.contains("javax.servlet.http.HttpServlet.service"));
		trace("/sql", "name=j21");
		String log = home.agentLog();
		assertTrue(log, log.contains("LoadJarBytes quavilix_agent_support") && log.contains("JDBC Connection Wrapper Hooking Success"));
	}

	@Test
	public void connectionsLeftOpenInARequestAreReportedAsLeaks() throws Exception {
		AgentHome home = new AgentHome();
		try (CollectorProcess collector = new CollectorProcess()) {
			home.collector(collector).config("trace.jdbc.drivermanager.poolname.prefixes=jdbc:h2:mem:traced,jdbc:oracle:",
					"trace.jdbc.oracle.connection.enable=true");
			String out = AgentHome.run(home.agentOptions(), 60, ServletMain.class.getName(), "0", JdbcServlet.class.getName());
			assertTrue(out, out.contains("served"));
			// each with the stack that got it: the JNDI DataSource's, DriverManager's under a
			// configured prefix (not the other), the Oracle stand-in's 10.2 driver in its own wrapper
			String leak = collector.await(0, 5, "J2EE_LEAK", "\"/slow\"");
			assertTrue(leak, leak.matches(".*length=\\d+: 3 .*") && leak.contains("WrapDataSource.getConnection")
					&& leak.contains("HookGW.getConnection") && leak.contains("oracle.w102.OracleConnectionWrapper.<init>"));
		}
	}

	@Test
	public void theBcelEngineWrapsThePoolsConnectionsAndReportsTheOneLeftOpen() throws Exception {
		AgentHome home = new AgentHome();
		try (CollectorProcess collector = new CollectorProcess()) {
			home.collector(collector).config("_agent.auto.config.update.enable=false", "trace.jdbc.oracle.connection.enable=true");
			List<String> options = new ArrayList<>(BcelEngineTest.bcelOptions(home));
			options.add("-Dexample.pool.oracle=true");
			try (ExampleHostProcess bcelHost = new ExampleHostProcess(options, home.dir.resolve("quavilix_agent_support7.jar").toString(),
					BcelEngineTest.stubsJar())) {
				assertTrue(bcelHost.get("/sql?ds=pool&name=p1").contains("p1</li>"));
				assertTrue(bcelHost.get("/sql?ds=pool&name=p2&open").contains("p2</li>"));
				String leak = collector.await(0, 30, "J2EE_LEAK", "\"/sql\"");
				assertTrue(leak, leak.matches(".*length=\\d+: 1 .*") && leak.contains("ConnectionWrapper.<init>")
						&& leak.contains("HookGW.getConnection") && leak.contains("dbcp.PoolingDataSource.getConnection"));
				assertTrue(home.agentLog().contains("JDBC Driver Loaded.. Product Name[Oracle], Driver Version[10.2]"));
			}
		}
	}
}

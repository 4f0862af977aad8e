package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Method;
import org.junit.Test;

/**
 * The BCEL engine: started by JdkPreMain (quavilix_javaagent.jar) or by JRockit's preprocessor
 * hook (the com.bea.jvm stand-in), on the host of the test sources. BCEL writes no stack map
 * frames, so a woven Java 8 class runs with the verifier option the agent prints for Java 7.
 */
public class BcelEngineTest {

	static final String HOST = "host.HostMain";

	static List<String> bcelOptions(AgentHome home) {
		return Arrays.asList("-Xverify:none", "-Dquavilix_home=" + home.dir, "-Dquavilix_config=agent01.conf",
				"-javaagent:" + home.dir.resolve("quavilix_javaagent.jar"));
	}

	/** The stubs jar (the stand-ins) on this test's class path. */
	static String stubsJar() {
		return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(e -> e.matches(".*quavilix-stubs.*\\.jar")).findFirst().get();
	}

	/** What log/class/*.txt (the class dump list, the loading list) holds. */
	static String classLog(AgentHome home, String suffix) throws IOException {
		try (Stream<Path> files = Files.list(home.dir.resolve("log/class"))) {
			StringBuilder sb = new StringBuilder();
			for (Path p : files.filter(p -> p.toString().endsWith(suffix)).collect(Collectors.toList())) {
				sb.append(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
			}
			return sb.toString();
		}
	}

	/** The methods of a class as the agent dumped it woven (logging.instrument.dump.class.enable). */
	static Method[] dumpedMethods(AgentHome home, String className) throws IOException {
		return new ClassParser(home.dir.resolve("log/class/" + className.replace('.', '/') + ".class").toString()).parse().getMethods();
	}

	/** The methods of a dumped class whose code calls TraceGW.traceBegin, e.g. [price]. */
	static List<String> wovenMethods(AgentHome home, String className) throws IOException {
		List<String> woven = new ArrayList<>();
		for (Method m : dumpedMethods(home, className)) {
			if (m.getCode() != null && m.getCode().toString().contains("gw.TraceGW.traceBegin")) {
				woven.add(m.getName());
			}
		}
		return woven;
	}

	private static String servletTrace(AgentHome home, List<String> options) throws Exception {
		try (CollectorProcess collector = new CollectorProcess()) {
			home.collector(collector).config("logging.loading.class.list.enable=true");
			String out = AgentHome.run(options, 60, HOST, "3000");
			assertTrue(out, out.contains("servlet hello /hello"));
			return collector.await(0, 30, "J2EE_TRACE", "\"/hello\"");
		}
	}

	@Test
	public void jdkPreMainTracesAServletRequestAndSkipsWhatPreProcessSkips() throws Exception {
		AgentHome home = new AgentHome();
		String trace = servletTrace(home, bcelOptions(home));
		assertTrue(trace, trace.contains("javax.servlet.http.HttpServlet.service(ServletRequest,ServletResponse)"));

		String loaded = classLog(home, "_load_classes_agent01.txt");
		assertTrue(loaded, loaded.contains("javax.servlet.http.HttpServlet,"));
		assertTrue(loaded, loaded.contains("host.HostMain,"));
		// javax.* but HttpServlet, java.net.*, com.sun.* and boot classes outside java.* are skipped
		for (String skipped : new String[] { "javax.servlet.GenericServlet,", "java.net.", "com.sun.", "jdk.internal." }) {
			assertFalse(skipped, loaded.contains("\n" + skipped) || loaded.startsWith(skipped));
		}
	}

	@Test
	public void jrockitPreProcessorTracesAServletRequest() throws Exception {
		String stubs = stubsJar();
		AgentHome home = new AgentHome();
		String trace = servletTrace(home, Arrays.asList("-Dquavilix_home=" + home.dir, "-Dquavilix_config=agent01.conf",
				"-javaagent:" + stubs + "=com.dalrimex.j2ee.agent.preprocessor.JRockitPreProcessor", "-cp",
				home.dir.resolve("quavilix_agent_jdk156.jar") + File.pathSeparator + AgentHome.childClassPath()));
		assertTrue(trace, trace.contains("javax.servlet.http.HttpServlet.service(ServletRequest,ServletResponse)"));
	}

	/** The BCEL engine in its non-dynamic mode (BCELInst): session bean, daemon transaction start, APC capture. */
	@Test
	public void ejbDaemonTxAndApcCaptureAreWoven() throws Exception {
		AgentHome home = new AgentHome().config("_agent.auto.config.update.enable=false",
				"_instrument.dynamic.profile.mode.enable=false", "logging.instrument.dump.class.enable=true",
				"instrument.ejb.session.class.interface.name=host.OrderService",
				"instrument.java.daemon.tx.start.class.method.1=host.NightlyJob.runBatch(int):F:1:F",
				"instrument.apc.parameter.capture1=host.PriceService:price:1:F",
				"instrument.apc.parameter.capture2=host.Shipper:ship:3:F");
		String out = AgentHome.run(bcelOptions(home), 60, HOST, "2000");
		assertTrue(out, out.contains("bean 2 x book") && out.contains("daemon 3") && out.contains("price 8 90"));

		String dumped = classLog(home, "_inst_classes.txt");
		for (String c : new String[] { "host.OrderBean,", "host.NightlyJob,", "host.PriceService," }) {
			assertTrue(dumped, dumped.contains(c));
		}
		assertEquals(Arrays.asList("placeOrder"), wovenMethods(home, "host.OrderBean"));
		assertEquals(Arrays.asList("runBatch"), wovenMethods(home, "host.NightlyJob"));
		assertEquals(Arrays.asList("price"), wovenMethods(home, "host.PriceService"));
		// the begin hook loads parameter 3 (count) from its own slot, after this, item and where
		String ship = Arrays.stream(dumpedMethods(home, "host.Shipper")).filter(m -> m.getName().equals("ship")).findFirst().get()
				.getCode().toString();
		assertTrue(ship, ship.substring(0, ship.indexOf("traceBegin")).contains("iload_3"));
		assertTrue(home.agentLog().contains("None J2EE Class Match Success : host.NightlyJob.runBatch(int)"));
	}
}

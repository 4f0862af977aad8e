package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The monitor threads on a running agent, unlicensed: the metrics and active-service frames, the
 * service, thread and lock dump files, the CPU time of a request, the config reload.
 */
public class MonitorTest {

	@Test
	public void metricsActiveServicesDumpsAndCpuTimeOfARequestUnlicensed() throws Exception {
		AgentHome home = new AgentHome();
		String heapDumps = home.dir.resolve("heap").toString();
		try (CollectorProcess collector = new CollectorProcess()) {
			home.collector(collector).config("was.predict.enable=true", "was.predict.time=0", "service.dump.enable=true",
					"service.dump.thread.enable=true", "service.dump.limit=1");
			List<String> options = new ArrayList<>(home.agentOptions());
			options.addAll(Arrays.asList("-XX:+UseSerialGC", "-XX:HeapDumpPath=" + heapDumps));
			String out = AgentHome.run(options, 90, ServletMain.class.getName(), "12000");
			assertTrue(out, out.contains("served"));

			// one active service, the request in flight, in the frames every 5 s
			String active = collector.await(0, 5, "J2EE_ACTIVE", "\"main\" \"/slow\"");
			assertTrue(active, active.matches(".*length=\\d+: 1 \\d+ \"agent01\" .*HttpServlet\\.service.*"));

			// the metrics frame: WAS and JVM facts (GC mode, heap dump path), then the licence
			// status and nothing past the relation info, as no licence is set
			String metric = collector.await(0, 5, "J2EE_METRIC", "\"SerialGC\"");
			assertTrue(metric, metric.contains("\"Unknown\" -1 \"License key is invalid"));
			assertTrue(metric, metric.contains("\"" + System.getProperty("java.version") + "\""));
			assertTrue(metric, metric.endsWith("\"" + heapDumps + "\" \"Unknown\" \"Unknown\""));

			// the request's own CPU time (ms), 300 ms used, in its trace
			Matcher cpu = Pattern.compile("(\\d+) \\d+ \"public void javax.servlet.http.HttpServlet.service")
					.matcher(collector.await(0, 5, "J2EE_TRACE", "\"/slow\""));
			assertTrue(cpu.find());
			assertTrue(cpu.group(), Integer.parseInt(cpu.group(1)) >= 300);
		}
		// a service and a thread dump at the limit of one active service, once in the interval
		// (60 s) though the limit is met at each 5 s frame
		assertEquals(dump(home, "_service.dmp"), 1, dumps(home, "_service.dmp").size());
		assertTrue(dump(home, "_service.dmp").contains("( Active Threads = 1 )"));
		assertTrue(dump(home, "_service.dmp").contains("Request URI  : /slow"));
		assertEquals(1, dumps(home, "_thread.dmp").size());
		assertTrue(dump(home, "_thread.dmp").contains("HttpServlet.service"));
	}

	@Test
	public void deadlockedThreadsAreCountedAndDumped() throws Exception {
		AgentHome home = new AgentHome();
		try (CollectorProcess collector = new CollectorProcess()) {
			home.collector(collector).config("was.predict.enable=true", "was.predict.time=0", "lock.monitor.enable=true",
					"lock.monitor.interval=1", "lock.monitor.dump.thread.enable=true", "lock.monitor.dump.interval=1");
			AgentHome.run(home.agentOptions(), 60, DeadlockMain.class.getName(), "6000");
		}
		String deadlock = dump(home, "_deadlock.dmp");
		assertTrue(deadlock, deadlock.contains(">>>> Found Java-level Dead Lock : 2"));
		assertTrue(deadlock, deadlock.contains("deadlock-one") && deadlock.contains("deadlock-two"));
		assertTrue(dump(home, "_synclock.dmp").contains(">>> Thread Dump List"));
	}

	@Test
	public void aChangedConfigIsReloadedStopsTheAgentAndOpensThePerformanceLog() throws Exception {
		AgentHome home = new AgentHome();
		try (CollectorProcess collector = new CollectorProcess()) {
			Process agent = AgentHome.java(home.collector(collector).agentOptions(), File.createTempFile("agent", ".out"),
					PlainMain.class.getName(), "120000");
			try {
				collector.await("J2EE_METRIC", 30);
				int after = collector.lines().size();
				home.config("agent.enable=false", "logging.performancelog.enable=true");
				collector.await(after, 30, "J2EE_STOP", "\"agent01\"");
				assertTrue(home.agentLog().contains("Config Changed > agent.enable : false"));
				assertEquals(1, home.dir.resolve("log/performance").toFile().list().length);
			} finally {
				agent.destroyForcibly();
			}
		}
	}

	static List<Path> dumps(AgentHome home, String suffix) throws Exception {
		List<Path> found = new ArrayList<>();
		try (java.util.stream.Stream<Path> files = Files.list(home.dir.resolve("log/dump"))) {
			files.filter(p -> p.toString().endsWith(suffix)).forEach(found::add);
		}
		return found;
	}

	static String dump(AgentHome home, String suffix) throws Exception {
		List<Path> found = dumps(home, suffix);
		assertTrue("no " + suffix, !found.isEmpty());
		return new String(Files.readAllBytes(found.get(0)), StandardCharsets.UTF_8);
	}
}

package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ActiveThreadControl on running requests, and the second server feed (seculogic.send.enable). */
public class ActiveControlAndSecondServerTest extends AgentOnExampleHost {

	static CollectorProcess second;
	/**
	 * A cached pool runs each blocking request on its own thread, so the test can send commands
	 * while the request sleeps; shutdownNow interrupts any that are left.
	 */
	static ExecutorService requests = Executors.newCachedThreadPool();

	@BeforeClass
	public static void startHost() throws Exception {
		second = new CollectorProcess();
		start("_agent.auto.config.update.enable=false", "seculogic.send.enable=true", "seculogic.ip=127.0.0.1",
				"seculogic.tcp.common.port=" + second.commonPort, "seculogic.tcp.tx.port=" + second.tracePort);
	}

	@AfterClass
	public static void stopSecond() {
		second.close();
		requests.shutdownNow();
	}

	/** Starts a request that sleeps, and returns its tx id and start time from J2EE_ACTIVE. */
	static String[] running(final String path, Future<?>[] response) throws Exception {
		// Only lines written after this count are searched, so an older J2EE_ACTIVE line can't
		// match.
		int before = collector.lines().size();
		response[0] = requests.submit(() -> host.get(path));
		// The query string is matched as a quoted value, e.g. "/sql?name=a&sleep=30000" looks for
		// "name=a&sleep=30000" in quotes.
		String active = collector.await(before, 30, "J2EE_ACTIVE", "\"" + path.substring(path.indexOf('?') + 1) + "\"");
		// Captures a quoted id of digits and lowercase letters, followed by a 13-digit millisecond
		// time, the start time the commands pass back.
		Matcher m = Pattern.compile("\"([0-9a-z]+)\" (\\d{13}) ").matcher(active);
		assertTrue(active, m.find());
		return new String[] { m.group(1), m.group(2) };
	}

	@Test
	public void readsInterruptsAndStopsARunningRequest() throws Exception {
		Future<?>[] response = new Future<?>[1];
		String[] tx = running("/sql?name=a&sleep=30000", response);
		collector.command("ActiveThreadControl 1 0 " + tx[1] + " " + tx[0], "name=ActiveThreadControl", "\"/sql\"", "sleep=30000");
		collector.command("ActiveThreadControl 2 0 " + tx[1] + " " + tx[0], "\"Current Thread interrupt called\"");
		// After the interrupt, the response string must start with 500 within 10 s.
		assertTrue(response[0].get(10, TimeUnit.SECONDS).toString().startsWith("500"));

		// A different name and sleep give the second request its own query, so the match picks
		// this request and not the interrupted one.
		tx = running("/sql?name=b&sleep=31000", response);
		collector.command("ActiveThreadControl 3 0 " + tx[1] + " " + tx[0], "\"Current Thread stop called\"");
		// the stopped request has left the active services
		collector.command("ActiveThreadControl 1 0 " + tx[1] + " " + tx[0], "name=ActiveThreadControl 1 0");
	}

	@Test
	public void theSecondServerGetsTheRegistrationAndEachTrace() throws Exception {
		second.await("SLCommandReceiver", 30);
		host.get("/hello.jsp?from=second");
		second.await(0, 30, "J2EE_AGENT_TRANSACTION", "/hello.jsp");
	}
}

/*
 * Drives the shared example host through HTTP, with the agent set up for user-agent rejection,
 * service limits, front-end script injection and POST keys. Each test then checks both the
 * response and the trace frame the collector got for a path and query, read through trace from
 * AgentOnExampleHost. The host and collector are started once in startHost and serve every test,
 * so each test uses its own query strings to tell its traces apart.
 */
package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dalrimex.j2ee.agent.util.StringUtil;

/**
 * What the agent does to the requests it traces on the example host: user-agent reject, service
 * limit control, front-end script injection and its beacon, the unique-visitor cookie, POST keys
 * in the URI.
 */
public class HttpServiceControlTest extends AgentOnExampleHost {

	/**
	 * A whole "User-Agent: ..." header line, passed to host.get as it stands.
	 */
	static final String CHROME = HttpTraceTest.CHROME;
	/**
	 * Matches neither reject pattern, so it is served until the blacklist command adds its text
	 * id.
	 */
	static final String BLACK_UA = "Blacklisted-Agent/1.0";

	@BeforeClass
	public static void startHost() throws Exception {
		// The limits here are what serviceLimits... counts against: one active /sql request, two
		// active requests in all; "name" is the POST key the last test expects in the URI.
		start("_agent.auto.config.update.enable=false",
				"service.user.agent.reject.pattern.enable=true", "service.user.agent.reject.patterns=BadBot,EvilCrawler",
				"service.user.agent.reject.message=rejected by agent", "service.user.agent.reject.log.enable=true",
				"service.user.agent.reject.blacklist.enable=true",
				"service.slc.enable=true", "service.slc.active.service.limit=2", "service.slc.redirect.message=busy (slc)",
				"service.slc.uri.enable=true", "service.slc.uri.names=/sql:1",
				"trace.frontend.inject.enable=true", "trace.frontend.monitoring.uri.pattern1=*.jsp,*,*,*",
				"trace.method.param.names=name");
	}

	/** The reject type, SLC reject code and user-agent reject code that a trace frame carries. */
	static String rejectCodes(String trace) {
		// Skips six signed integers after "GET" and captures the next three, so "GET" 5 -1 0 0 0 9
		// 2 0 1 gives "2 0 1"; with no match the assert fails and prints the trace.
		Matcher m = Pattern.compile("\"GET\"(?: -?\\d+){6} (\\d+ \\d+ \\d+) ").matcher(trace);
		assertTrue(trace, m.find());
		return m.group(1);
	}

	@Test
	public void userAgentsAreRejectedByPatternAndBlacklistAndLogged() throws Exception {
		// The leading "\n" makes the message start a line of the response, the body in this case.
		assertTrue(host.get("/hello.jsp?ua=pattern", "User-Agent: EvilCrawler/2.0").contains("\nrejected by agent"));
		// Reject type 2 with user-agent code 1 for a pattern match; compare code 3 for the
		// blacklist below.
		assertTrue(rejectCodes(trace("/hello.jsp", "ua=pattern")).equals("2 0 1"));
		assertTrue(host.get("/hello.jsp?ua=unlisted", "User-Agent: " + BLACK_UA).contains("Hello from the JSP"));
		// The command carries comma-separated text ids; BadBot-Listed/1.0 is also matched by the
		// BadBot pattern, which the "both" request uses.
		collector.command("UserAgentBlackListControl " + StringUtil.getTextId(BLACK_UA) + ","
				+ StringUtil.getTextId("BadBot-Listed/1.0"), "SUCCESS");
		assertTrue(host.get("/hello.jsp?ua=black", "User-Agent: " + BLACK_UA).contains("\nrejected by agent"));
		assertTrue(rejectCodes(trace("/hello.jsp", "ua=black")).equals("2 0 3"));
		// the blacklist is asked before the patterns
		host.get("/hello.jsp?ua=both", "User-Agent: BadBot-Listed/1.0");
		// Code 3 rather than 1 shows which check answered first.
		assertTrue(rejectCodes(trace("/hello.jsp", "ua=both")).equals("2 0 3"));
		assertTrue(rejectCodes(trace("/hello.jsp", "ua=unlisted")).equals("0 0 0"));
		String log = new String(Files.readAllBytes(logFile("reject", "agent01_reject_").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains(",User-Agent Pattern,127.0.0.1,127.0.0.1,") && log.contains(",/hello.jsp,ua=pattern,[EvilCrawler/2.0]"));
		assertTrue(log, log.contains(",User-Agent Blacklist,") && log.contains(",/hello.jsp,ua=black,[" + BLACK_UA + "]"));
		// Served requests write no reject log line.
		assertFalse(log, log.contains("ua=unlisted"));
	}

	@Test
	public void serviceLimitsCountActiveRequestsPerUriAndInAll() throws Exception {
		// Sleeps 3000 ms on the one /sql slot; the 700 ms wait lets it start before the requests
		// that must find it busy.
		CompletableFuture<String> sql = CompletableFuture.supplyAsync(() -> get("/sql?slc=held&sleep=3000"));
		Thread.sleep(700);
		assertTrue(host.get("/sql?slc=uri").contains("\nbusy (slc)"));
		assertTrue(host.get("/sql?slc=uri2").contains("\nbusy (slc)"));
		// A second held request brings the active count to the overall limit of 2, so even a JSP
		// request is then turned away.
		CompletableFuture<String> jsp = CompletableFuture.supplyAsync(() -> get("/hello.jsp?slc=held&sleep=3000"));
		Thread.sleep(700);
		assertTrue(host.get("/hello.jsp?slc=all").contains("\nbusy (slc)"));
		// Waiting for both held requests frees the slots, which is why "released" is served.
		assertTrue(sql.get().contains("<ul>"));
		assertTrue(jsp.get().contains("Hello from the JSP"));
		assertTrue(host.get("/sql?slc=released").contains("<ul>"));
		// SLC code 2 marks the per-URI limit, code 1 the overall limit.
		assertTrue(rejectCodes(trace("/sql", "slc=uri")).equals("1 2 0"));
		assertTrue(rejectCodes(trace("/hello.jsp", "slc=all")).equals("1 1 0"));
		assertTrue(rejectCodes(trace("/sql", "slc=released")).equals("0 0 0"));
	}

	/**
	 * supplyAsync takes a Supplier, which cannot throw checked exceptions, so a failure is
	 * rethrown unchecked and completes the future exceptionally.
	 */
	static String get(String path) {
		try {
			return host.get(path, CHROME);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void aFrontEndScriptIsInjectedIntoHtmlPagesAndItsBeaconIsSent() throws Exception {
		String page = host.get("/hello.jsp?fem=page", CHROME);
		Matcher femId = Pattern.compile("var femId = \"([^\"]+)\"").matcher(page);
		// The script must come after "</html>" and declare the femId that the beacon starts with.
		assertTrue(page, page.indexOf("<script") > page.indexOf("</html>") && femId.find());
		// The femId followed by eight numbers, sent in the QUAVILIX_FEM_DATA header and expected
		// back quoted in a J2EE_FMETRACE frame.
		String beacon = femId.group(1) + ",10,20,1,5,7,30,40,90";
		assertTrue(host.get("/hello.jsp?fem=beacon", CHROME, "QUAVILIX_FEM_DATA: " + beacon).contains("\nsuccess"));
		collector.await(0, 30, "J2EE_FMETRACE", "\"" + beacon + "\"");
	}

	@Test
	public void theUniqueVisitorCookieIsSetOnceAndCarriedInTheTrace() throws Exception {
		// Max-Age 31536000 seconds is 365 days; the captured group is the visitor id.
		Matcher set = Pattern.compile("Set-Cookie: quavilix_for_j2ee_uid=(\\w+); Max-Age=31536000;.*Path=/").matcher(host.get("/sql?uv=first"));
		assertTrue(set.find());
		String again = host.get("/sql?uv=again", "Cookie: JSESSIONID=x; quavilix_for_j2ee_uid=" + set.group(1));
		// A request that already carries the cookie must get no mention of it back.
		assertFalse(again, again.contains("quavilix_for_j2ee_uid"));
		assertTrue(trace("/sql", "uv=first").contains("\"" + set.group(1) + "\""));
		assertTrue(trace("/sql", "uv=again").contains("\"" + set.group(1) + "\""));
	}

	@Test
	public void configuredPostKeysAreAddedToTheUri() throws Exception {
		// The form body holds two keys, and only name, the configured one, is expected in the
		// traced URI as "/sql+name=j22post".
		assertTrue(host.request("/sql", "name=j22post&other=x", CHROME).contains("j22post"));
		collector.await(0, 30, "J2EE_TRACE", "\"/sql+name=j22post\"");
	}
}

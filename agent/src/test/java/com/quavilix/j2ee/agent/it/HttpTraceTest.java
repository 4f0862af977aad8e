package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests to the example host with the agent attached (ASM path): each servlet and JSP request is
 * traced and sent to the collector; the access and request header logs; the rules that decide
 * what is traced (ignored URL suffixes) and what is taken as the client IP. The host runs one
 * request thread, so every request comes on the thread of the one before.
 */
public class HttpTraceTest extends AgentOnExampleHost {

	static final String CHROME = "User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
	static final String FIREFOX = "User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:120.0) Gecko/20100101 Firefox/120.0";

	@BeforeClass
	public static void startHost() throws Exception {
		start(Arrays.asList("-Dexample.maxThreads=1"), "_agent.auto.config.update.enable=false",
				"logging.accesslog.enable=true", "logging.request.header.information.enable=true",
				"logging.instrument.dump.class.enable=true", "trace.ignore.url=.css,.png", "trace.key.ip.header=X-Client-Key");
	}

	/** Trace frames only: an active-service frame sent while a request runs holds its query too. */
	static long count(String part) throws Exception {
		return collector.lines().stream().filter(l -> l.contains("J2EE_TRACE") && l.contains(part)).count();
	}

	/** The access log line of the request whose query string is the given one. */
	static String accessLog(String query) throws Exception {
		File log = logFile("access", "agent01_access_");
		for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
			if (line.endsWith("," + query)) {
				return line;
			}
		}
		throw new AssertionError("no access log line for " + query);
	}

	@Test
	public void servletAndJspRequestsEachGiveOneTrace() throws Exception {
		assertTrue(host.get("/sql?j19=servlet&sleep=300", CHROME).startsWith("200"));
		assertTrue(host.get("/hello.jsp?j19=jsp", FIREFOX).contains("Hello from the JSP"));
		String servlet = trace("/sql", "j19=servlet&sleep=300");
		assertTrue(servlet, servlet.contains("\"Chrome\"") && servlet.contains("\"127.0.0.1\" \"127.0.0.1\"")
				&& servlet.contains("\"GET\"") && servlet.contains("javax.servlet.http.HttpServlet.service"));
		String jsp = trace("/hello.jsp", "j19=jsp");
		assertTrue(jsp, jsp.contains("\"FireFox\"") && jsp.contains("\"127.0.0.1\" \"127.0.0.1\"") && jsp.contains("\"GET\""));
		// time and success, as the trace carries them to the access log: elapsed ms after T (success)
		String[] fields = accessLog("j19=servlet&sleep=300").split(",");
		assertEquals("T", fields[15]);
		assertTrue(Arrays.toString(fields), Long.parseLong(fields[18]) >= 300);
		assertEquals("T", accessLog("j19=jsp").split(",")[15]);
		// the JSP's own service() is woven too; its node is a child, dropped without a licence
		assertTrue(home.dir.resolve("log/class/org/apache/jasper/runtime/HttpJspBase.class").toFile().exists());
		host.get("/sql?j19=last");
		trace("/sql", "j19=last");
		assertEquals(1, count("\"j19=servlet&sleep=300\""));
		assertEquals(1, count("\"j19=jsp\""));
	}

	@Test
	public void aServletThatThrowsClosesItsTraceAndTheNextRequestIsItsOwnRoot() throws Exception {
		assertTrue(host.get("/sql?fail=1").startsWith("500"));
		assertTrue(host.get("/hello.jsp?after=fail").startsWith("200"));
		String failed = trace("/sql", "fail=1");
		assertTrue(failed, failed.contains("javax.servlet.ServletException: asked to fail"));
		assertEquals("F", accessLog("fail=1").split(",")[15]);
		trace("/hello.jsp", "after=fail");
	}

	@Test
	public void accessLogAndRequestHeaderLogAreWrittenHourly() throws Exception {
		host.get("/sql?j5=logs", CHROME, "X-Example: j5-header");
		trace("/sql", "j5=logs");
		String access = accessLog("j5=logs");
		assertTrue(access, access.contains(",agent01,") && access.contains(",/sql,GET,127.0.0.1,127.0.0.1,Chrome,"));
		String headers = new String(Files.readAllBytes(logFile("request", "agent01_request_header_").toPath()), StandardCharsets.UTF_8);
		assertTrue(headers, headers.contains("QueryString=j5=logs") && headers.contains("x-example=j5-header"));
	}

	@Test
	public void ignoredUrlSuffixesAreNotTraced() throws Exception {
		host.get("/style.css");
		host.get("/logo.png");
		host.get("/hello.jsp?ignore=after");
		trace("/hello.jsp", "ignore=after");
		assertEquals(0, count("\"/style.css\"") + count("\"/logo.png\""));
	}

	@Test
	public void theClientIpIsTakenFromTheFirstHeaderThatHasOne() throws Exception {
		host.get("/sql?ip=key", "X-Client-Key: 198.51.100.1", "X-Forwarded-For: 198.51.100.2");
		host.get("/sql?ip=proxy", "X-Forwarded-For: unknown", "Proxy-Client-IP: 198.51.100.3", "WL-Proxy-Client-IP: 198.51.100.4");
		host.get("/sql?ip=wl", "WL-Proxy-Client-IP: 198.51.100.4", "HTTP_CLIENT_IP: 198.51.100.5");
		host.get("/sql?ip=last", "HTTP_X_FORWARDED_FOR: 198.51.100.6");
		host.get("/sql?ip=none");
		assertTrue(trace("/sql", "ip=key").contains("\"198.51.100.1\" \"127.0.0.1\""));
		assertTrue(trace("/sql", "ip=proxy").contains("\"198.51.100.3\" \"127.0.0.1\""));
		assertTrue(trace("/sql", "ip=wl").contains("\"198.51.100.4\" \"127.0.0.1\""));
		assertTrue(trace("/sql", "ip=last").contains("\"198.51.100.6\" \"127.0.0.1\""));
		assertTrue(trace("/sql", "ip=none").contains("\"127.0.0.1\" \"127.0.0.1\""));
	}
}

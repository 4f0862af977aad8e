package com.quavilix.j2ee.agent.it;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;

/**
 * For a test class that shares one example host with the agent attached, reporting to the
 * collector stand-in: started by the class's @BeforeClass, stopped after its last test.
 */
public abstract class AgentOnExampleHost {

	static AgentHome home;
	static CollectorProcess collector;
	static ExampleHostProcess host;

	/** Starts the collector and the host, with the config lines and host JVM options given. */
	static void start(List<String> hostOptions, String... config) throws Exception {
		home = new AgentHome();
		collector = new CollectorProcess();
		home.collector(collector).config(config);
		List<String> options = new ArrayList<>(home.agentOptions());
		options.addAll(hostOptions);
		host = new ExampleHostProcess(options);
		collector.await("CommandReceiver agent=", 30);
	}

	static void start(String... config) throws Exception {
		start(Arrays.<String>asList(), config);
	}

	@AfterClass
	public static void stop() {
		host.close();
		collector.close();
	}

	/** The trace frame of the request with this URI and query string. */
	static String trace(String uri, String query) throws Exception {
		return collector.await(0, 30, "J2EE_TRACE", "\"" + uri + "\" \"" + query + "\"");
	}

	/** The agent's log file of this hour, log/dir/prefix + yyyyMMdd_HH.log. */
	static File logFile(String dir, String prefix) {
		return home.dir.resolve("log/" + dir + "/" + prefix + new SimpleDateFormat("yyyyMMdd_HH").format(new Date()) + ".log").toFile();
	}
}

/*
 * Starts one PlainMain with the agent for each server type, all reporting to a single collector.
 * Each gets the system properties that server sets and a temp home holding the config files in
 * that server's layout. The assertions then wait for one J2EE_METRIC frame per process naming the
 * expected product, version, home, log folder and two thread figures. start() records every
 * process in agents, and the finally block kills them all.
 */
package com.quavilix.j2ee.agent.it;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * WAS detection: for each server type, the system properties and the config files (made here, in
 * that server's form, as small as its reader needs) that such a server sets, and the product,
 * version, home, log folder and thread limits the agent reads from them into its metrics frame.
 */
public class WasPredictTest {

	/**
	 * Holds every child JVM this test starts; they are killed in the finally block whether the
	 * assertions pass or fail.
	 */
	private final List<Process> agents = new ArrayList<>();

	@Test
	public void eachServerTypeIsReadFromItsPropertiesAndConfigFiles() throws Exception {
		// This JVM's version, quoted and followed by a space; in the expected frames it sits just
		// before the server's name.
		String java = "\"" + System.getProperty("java.version") + "\" ";
		try (CollectorProcess collector = new CollectorProcess()) {
			Path wl = Files.createTempDirectory("weblogic");
			write(wl, "domain/config/config.xml", "<?xml version='1.0' encoding='UTF-8'?>", "<domain>",
					"  <name>base_domain</name>", "  <server>", "    <name>AdminServer</name>", "    <listen-port>7001</listen-port>",
					"  </server>", "  <server>", "    <name>managed1</name>", "    <listen-port>7003</listen-port>",
					"    <self-tuning-thread-pool-size-max>150</self-tuning-thread-pool-size-max>", "  </server>",
					"  <configuration-version>10.3.6.0</configuration-version>", "</domain>");
			start(collector, "-Dweblogic.Name=managed1", "-Dweblogic.home=" + wl, "-Duser.dir=" + wl.resolve("domain"));

			Path jeus6 = Files.createTempDirectory("jeus6");
			// node1 is the only node listed, with port 9736, the same value passed below as
			// jeus.baseport.
			write(jeus6, "config/vhost.properties", "node1=jeushost:9736");
			// Of the two containers, only container2 carries a -Dquavilix_config=agent01.conf
			// option, and the expected frame names container2. Its engine2 gives the folder name
			// node1_servlet_engine2 used for WEBMain.xml below.
			write(jeus6, "config/node1/JEUSMain.xml", "<jeus-system>", "  <node>", "    <name>node1</name>",
					"    <engine-container>", "      <name>container1</name>", "      <command-option>-Xmx512m</command-option>",
					"      <engine-command>", "        <type>servlet</type>", "        <name>engine1</name>", "      </engine-command>",
					"    </engine-container>", "    <engine-container>", "      <name>container2</name>",
					"      <command-option>-Dquavilix_config=agent01.conf</command-option>", "      <engine-command>",
					"        <type>servlet</type>", "        <name>engine2</name>", "      </engine-command>",
					"    </engine-container>", "  </node>", "</jeus-system>");
			// One listener has a pool maximum of 40; the other has hth-count 2 and a pool maximum
			// of 25. The frame expected below carries 40 and 50 for this server.
			write(jeus6, "config/node1/node1_servlet_engine2/WEBMain.xml", "<web-container>", "  <!-- listeners -->",
					"  <http-listener>", "    <listener-id>http1</listener-id>", "    <port>8088</port>", "    <thread-pool>",
					"      <min>10</min>", "      <max>40</max>", "    </thread-pool>", "  </http-listener>", "  <webtob-listener>",
					"    <listener-id>webtob1</listener-id>", "    <port>9900</port>", "    <webtob-address>127.0.0.1</webtob-address>",
					"    <hth-count>2</hth-count>", "    <thread-pool>", "      <min>10</min>", "      <max>25</max>",
					"    </thread-pool>", "  </webtob-listener>", "</web-container>");
			// The log folder comes from jeus.log.home here; the next layout gives no such
			// property.
			start(collector, "-Djeus.home=" + jeus6, "-Djeus.baseport=9736", "-Djeus.log.home=" + jeus6.resolve("logs"));

			Path jeus7 = Files.createTempDirectory("jeus7");
			// Only server1's jvm-option carries the config name, and the expected frame names
			// server1; adminServer has nothing besides its name.
			write(jeus7, "domains/domain1/config/domain.xml", "<domain>", "  <servers>", "    <server>",
					"      <name>adminServer</name>", "    </server>", "    <server>", "      <name>server1</name>",
					"      <jvm-config>", "        <jvm-option>-Xmx512m -Dquavilix_config=agent01.conf</jvm-option>",
					"      </jvm-config>", "      <listeners>", "        <base>base</base>", "        <listener>",
					"          <name>base</name>", "          <listen-port>9936</listen-port>", "        </listener>",
					"        <listener>", "          <name>http-server</name>", "          <listen-port>8088</listen-port>",
					"        </listener>", "      </listeners>", "      <web-engine>", "        <web-connections>",
					"          <http-listener>", "            <name>http1</name>",
					"            <server-listener-ref>http-server</server-listener-ref>", "            <thread-pool>",
					"              <min>2</min>", "              <max>30</max>", "            </thread-pool>",
					"          </http-listener>", "          <webtob-connector>", "            <name>webtob1</name>",
					"            <ip-address>127.0.0.1</ip-address>", "            <hth-count>2</hth-count>",
					"            <thread-pool>", "              <number>10</number>", "              <max>15</max>",
					"            </thread-pool>", "          </webtob-connector>", "        </web-connections>",
					"      </web-engine>", "    </server>", "  </servers>", "</domain>");
			// Only the home and domain name are given, so the expected log folder is
			// domains/domain1/servers/server1/logs under that home.
			start(collector, "-Djeus.home=" + jeus7, "-Djeus.domain.name=domain1");

			Path jboss = Files.createTempDirectory("jboss");
			write(jboss, "standalone/configuration/standalone.xml", "<server>", "  <profile>",
					"    <subsystem xmlns=\"urn:jboss:domain:threads:1.1\">",
					"      <bounded-queue-thread-pool name=\"http-pool\" allow-core-timeout=\"false\">",
					"        <core-threads count=\"10\"/>", "        <max-threads count=\"60\"/>",
					"      </bounded-queue-thread-pool>", "    </subsystem>",
					"    <subsystem xmlns=\"urn:jboss:domain:web:1.5\" default-virtual-server=\"default-host\">",
					"      <connector name=\"http\" protocol=\"HTTP/1.1\" scheme=\"http\" socket-binding=\"http\" executor=\"http-pool\"/>",
					"      <connector name=\"ajp\" protocol=\"AJP/1.3\" scheme=\"http\" socket-binding=\"ajp\"/>",
					"    </subsystem>", "  </profile>",
					"  <socket-binding-group name=\"standard-sockets\" default-interface=\"public\">",
					"    <socket-binding name=\"ajp\" port=\"8009\"/>", "    <socket-binding name=\"http\" port=\"8080\"/>",
					"  </socket-binding-group>", "</server>");
			// From -c on, start() moves the words to the program's arguments, so the config file
			// name reaches the command line. -D[Standalone] is a property named [Standalone], and
			// the expected frame shows Standalone as the server name.
			start(collector, "-Djboss.home.dir=" + jboss, "-D[Standalone]", "-Djboss.server.log.dir=" + jboss.resolve("log"), "-c", "standalone.xml");

			// JBoss EAP's form: ports as ${property:default}, an unbounded pool whose max-threads comes
			// first, and another pool after the executor's
			Path eap = Files.createTempDirectory("jbosseap");
			// Here max-threads comes before keepalive-time in an unbounded pool, batch-pool's 90
			// follows it, and ports use the ${property:default} form. The expected frame still
			// shows 60, the pool that the http connector's executor names, not the last
			// max-threads seen.
			write(eap, "standalone/configuration/standalone.xml", "<server>", "  <profile>",
					"    <subsystem xmlns=\"urn:jboss:domain:threads:1.1\">",
					"      <unbounded-queue-thread-pool name=\"http-pool\">",
					"        <max-threads count=\"60\"/>", "        <keepalive-time time=\"10\" unit=\"seconds\"/>",
					"      </unbounded-queue-thread-pool>", "      <bounded-queue-thread-pool name=\"batch-pool\">",
					"        <core-threads count=\"5\"/>", "        <max-threads count=\"90\"/>",
					"      </bounded-queue-thread-pool>", "    </subsystem>",
					"    <subsystem xmlns=\"urn:jboss:domain:web:1.5\" default-virtual-server=\"default-host\">",
					"      <connector name=\"http\" protocol=\"HTTP/1.1\" scheme=\"http\" socket-binding=\"http\" executor=\"http-pool\"/>",
					"    </subsystem>", "  </profile>",
					"  <socket-binding-group name=\"standard-sockets\" default-interface=\"public\" port-offset=\"${jboss.socket.binding.port-offset:0}\">",
					"    <socket-binding name=\"ajp\" port=\"${jboss.ajp.port:8009}\"/>",
					"    <socket-binding name=\"http\" port=\"${jboss.http.port:8080}\"/>", "  </socket-binding-group>", "</server>");
			start(collector, "-Djboss.home.dir=" + eap, "-D[Standalone]", "-Djboss.server.log.dir=" + eap.resolve("log"), "-c", "standalone.xml");

			// Tomcat: its home with conf/server.xml and, run for "catalina.sh version" as Tomcat's
			// script runs it, Tomcat's own catalina.jar
			Path tomcat = Files.createTempDirectory("tomcat");
			// The Executor element sits inside an XML comment, so its 150 must not be read. The
			// expected 120 and 80 are the maxThreads of the two Connector elements.
			write(tomcat, "conf/server.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
					"<Server port=\"8005\" shutdown=\"SHUTDOWN\">", "  <Service name=\"Catalina\">", "    <!--",
					"    <Executor name=\"tomcatThreadPool\" namePrefix=\"catalina-exec-\"",
					"        maxThreads=\"150\" minSpareThreads=\"4\"/>", "    -->", "    <Connector port=\"8080\" protocol=\"HTTP/1.1\"",
					"               connectionTimeout=\"20000\"", "               redirectPort=\"8443\" maxThreads=\"120\" />",
					"    <Connector protocol=\"AJP/1.3\" address=\"::1\" port=\"8009\" redirectPort=\"8443\" maxThreads=\"80\" />",
					"    <Engine name=\"Catalina\" defaultHost=\"localhost\">", "    </Engine>", "  </Service>", "</Server>");
			Files.createDirectories(tomcat.resolve("lib"));
			// Copies the jar holding ServerInfo on this test's class path into lib, where the
			// script below runs it as the server's own jar.
			Files.copy(Paths.get(org.apache.catalina.util.ServerInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
					tomcat.resolve("lib/catalina.jar"));
			// The stub script acts only on the argument version, exec-ing this JVM's java on
			// lib/catalina.jar relative to the script's folder. Any other argument ends it without
			// running anything.
			write(tomcat, "bin/catalina.sh", "#!/bin/sh", "[ \"$1\" = version ] && exec \"" + Paths.get(System.getProperty("java.home"), "bin", "java")
					+ "\" -classpath \"$(dirname \"$0\")/../lib/catalina.jar\" org.apache.catalina.util.ServerInfo");
			// Without the execute bit, the script could not be run directly.
			tomcat.resolve("bin/catalina.sh").toFile().setExecutable(true);
			// catalina.home and catalina.base point at the same folder, which holds conf, lib and
			// bin.
			start(collector, "-Dcatalina.home=" + tomcat, "-Dcatalina.base=" + tomcat);

			Path oas = Files.createTempDirectory("oas");
			// Writes a log file holding only a line break. service.Logging.common.filename names
			// it below, and the expected log folder is its parent.
			write(oas, "log/oc4j.log", "");
			start(collector, "-Doracle.j2ee.home=" + oas, "-Doracle.j2ee.container.version=10.1.3.5.0",
					"-Doracle.oc4j.instancename=oc4j_soa", "-Dservice.Logging.common.filename=" + oas.resolve("log/oc4j.log"));

			// Each wait names the frame type and the pieces expected in it. The server name or
			// home in each piece tells the processes apart. managed1 gets no log property, so its
			// log folder shows Unknown.
			collector.await(0, 60, "J2EE_METRIC", java + "\"managed1\" ", "\"Weblogic\" \"10.3.6.0\" \"" + wl + "\" \"Unknown\" 150 150 ");
			// The version shows Unknown because no file made here gives one.
			collector.await(0, 60, "J2EE_METRIC", java + "\"container2\" ",
					"\"JEUS\" \"Unknown\" \"" + jeus6 + "\" \"" + jeus6.resolve("logs") + "\" 40 50 ", "\"Unknown\" \"127.0.0.1\"");
			collector.await(0, 60, "J2EE_METRIC", java + "\"server1\" ", "\"JEUS\" \"Unknown\" \"" + jeus7 + "\" \""
					+ jeus7.resolve("domains/domain1/servers/server1/logs") + "\" 30 20 ", "\"Unknown\" \"127.0.0.1\"");
			// The two standalone processes share the name Standalone, so only their homes tell
			// their frames apart; both must show 60 and 200.
			collector.await(0, 60, "J2EE_METRIC", java + "\"Standalone\" ", "\"JBOSS\" \"Unknown\" \"" + jboss + "\" \"" + jboss.resolve("log") + "\" 60 200 ");
			collector.await(0, 60, "J2EE_METRIC", java + "\"Standalone\" ", "\"JBOSS\" \"Unknown\" \"" + eap + "\" \"" + eap.resolve("log") + "\" 60 200 ");
			// The expected version is ServerInfo's string with everything up to its last slash
			// removed. This frame is matched without the Java-version prefix.
			collector.await(0, 60, "J2EE_METRIC", "\"Tomcat\" \"" + org.apache.catalina.util.ServerInfo.getServerInfo().replaceFirst(".*/", "")
					+ "\" \"" + tomcat + "\" \"" + tomcat.resolve("logs") + "\" 120 80 ");
			// The version comes from oracle.j2ee.container.version and the name from
			// oracle.oc4j.instancename. No config file is made for this process, and both thread
			// figures are expected as -1.
			collector.await(0, 60, "J2EE_METRIC", java + "\"oc4j_soa\" ", "\"OAS\" \"10.1.3.5.0\" \"" + oas + "\" \"" + oas.resolve("log") + "\" -1 -1 ");
		} finally {
			// Without this, the children would keep running through their 120 s sleep after the
			// test ends.
			for (Process agent : agents) {
				agent.destroyForcibly();
			}
		}
	}

	/**
	 * An agent on a plain program with the server's system properties, WAS detection at once;
	 * from "-c" on, the words go to the program's command line, as JBoss is given its config file.
	 */
	private void start(CollectorProcess collector, String... properties) throws Exception {
		// Each process gets its own agent home and config, all pointed at the one collector.
		AgentHome home = new AgentHome();
		home.collector(collector).config("was.predict.enable=true", "was.predict.time=0");
		List<String> options = new ArrayList<>(Arrays.asList(properties));
		// 120000 is PlainMain's sleep in ms, which keeps the process alive through the waits.
		List<String> args = new ArrayList<>(Arrays.asList("120000"));
		// For example, the standalone call leaves the home, [Standalone] and log-dir properties in
		// options and gives args 120000, -c and standalone.xml.
		int c = options.indexOf("-c");
		if (c >= 0) {
			args.addAll(options.subList(c, options.size()));
			// Clearing the sub-list view removes those words from options itself, so they are not
			// passed to the JVM before the main class.
			options.subList(c, options.size()).clear();
		}
		options.addAll(home.agentOptions());
		// Each process writes to its own temp file and is not waited for here.
		agents.add(AgentHome.java(options, File.createTempFile("agent", ".out"), PlainMain.class.getName(), args.toArray(new String[0])));
	}

	/**
	 * Creates the parent folders first; each given line is then written in UTF-8 followed by a
	 * line separator.
	 */
	private static void write(Path dir, String name, String... lines) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
	}
}

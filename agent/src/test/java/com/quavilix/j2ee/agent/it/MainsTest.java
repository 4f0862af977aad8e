/*
 * Runs each main class in the agent jar in a child JVM and checks what it prints: the version
 * mains, the JVM information mains with and without the module openings, and the two colour mains.
 * Every run goes through java(), which fails the test on a non-zero exit and returns stdout and
 * stderr together.
 */
package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The mains in the agent jar, run as README says. */
public class MainsTest {

	/**
	 * The jar sits under the quavilix.home property, or under target/quavilix when that property
	 * is unset.
	 */
	static final String JAR = Paths.get(System.getProperty("quavilix.home", "target/quavilix"), "quavilix_agent_jdk156.jar").toString();

	@Test
	public void theMainsPrintTheVersionJvmInformationAndColours() throws Exception {
		assertEquals("3.0.0\n", java("-jar", JAR));
		assertEquals("3.0.0\n", java("-cp", JAR, "com.dalrimex.j2ee.agent.MainAgentVersion"));
		assertEquals("2.9.2\n", java("-cp", JAR, "com.dalrimex.j2ee.agent.VersionPrinter"));

		// Each information main is expected to begin with java.version= and the value this test's
		// JVM reports.
		String javaVersion = "java.version=" + System.getProperty("java.version") + "\n";
		String threads = jvmInfo("com.dalrimex.j2ee.agent.jvm2.JvmInfo");
		// Wrapping the key in newlines makes it match a whole line. It cannot match the tail of a
		// longer key or the first line.
		assertTrue(threads, threads.startsWith(javaVersion) && threads.contains("\nisThreadCpuTimeSupported=true\n"));
		String runtime = jvmInfo("com.dalrimex.j2ee.agent.jmx.jdk5.JmxMben");
		assertTrue(runtime, runtime.contains("\ngetVmVersion=" + System.getProperty("java.vm.version") + "\n")
				&& runtime.contains("\ngetArch=" + System.getProperty("os.arch") + "\n"));
		String os = jvmInfo("com.dalrimex.j2ee.agent.jmx.jdk6.JmxMbenJdk6Test");
		assertTrue(os, os.startsWith(javaVersion) && os.contains("\ngetName=" + System.getProperty("os.name") + "\n"));
		String threads7 = jvmInfo("com.dalrimex.j2ee.agent.jmx.jdk7.JmxMbenJdk7Test");
		assertTrue(threads7, threads7.startsWith(javaVersion) && threads7.contains("\ngetThreadName="));
		// and without the options: they only name the getters of the classes they can't open
		for (String main : Arrays.asList("jdk5.JmxMben", "jdk6.JmxMbenJdk6Test", "jdk7.JmxMbenJdk7Test")) {
			String out = java("-cp", JAR, "com.dalrimex.j2ee.agent.jmx." + main);
			assertTrue(out, out.startsWith(javaVersion));
		}

		for (String colours : Arrays.asList("com.dalrimex.j2ee.common.util.ColorItem", "com.dalrimex.j2ee.protocol.ColorPalette")) {
			String out = java("-cp", JAR, colours);
			// The whole output must be exactly 200 lines, each an index and an upper-case
			// six-digit hex colour, with nothing before or after them.
			assertTrue(out, out.matches("(   i=\\d+  Color=#[0-9A-F]{6}\n){200}"));
		}
	}

	/** The JVM information mains read the JDK's own management classes, opened to them on Java 9 and later. */
	static String jvmInfo(String main) throws Exception {
		return java("--add-opens", "java.management/sun.management=ALL-UNNAMED", "--add-opens",
				"jdk.management/com.sun.management.internal=ALL-UNNAMED", "-cp", JAR, main);
	}

	static String java(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(args));
		// The child is the java launcher from the running JVM's own java.home, placed before the
		// given arguments.
		cmd.add(0, Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		File output = File.createTempFile("main", ".out");
		// Output goes to a temp file, not a pipe, so a child that prints a lot cannot stall on a
		// full pipe buffer before waitFor returns. Stderr is merged in so that errors appear in
		// the captured text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
		int exit = p.waitFor();
		String out = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		// On a non-zero exit the captured output becomes the failure message.
		assertEquals(out, 0, exit);
		return out;
	}
}

package com.quavilix.j2ee.agent.it;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * The offline boot-jar builder: ClassLoaderFetch's main, given a vendor, a version and a
 * runtime jar, writes quavilix_jdk_VENDOR_VERSION.jar in its working folder and prints the JVM
 * options. Which classes it patches, and how, follows the JVM it runs on: here Java 17, whose own
 * java.io, java.net and javax.naming classes neither ASM 5.2 nor BCEL 5.2 can read, so the runtime
 * jar given holds Java 8 class files of the test sources, and the patch jar comes out empty.
 */
public class BootJarBuilderTest {

	@Test
	public void mainWritesThePatchJarAndPrintsTheOptions() throws Exception {
		AgentHome home = new AgentHome();
		Path rt = home.dir.resolve("rt.jar");
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(rt))) {
			jar.putNextEntry(new ZipEntry("host/HostMain.class"));
			jar.write(Files.readAllBytes(Paths.get(getClass().getResource("/host/HostMain.class").toURI())));
		}
		File output = File.createTempFile("fetch", ".out");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				home.dir.resolve("quavilix_agent_jdk156.jar").toString(), "com.dalrimex.j2ee.agent.bcel.fetch.ClassLoaderFetch",
				"Oracle", "1.6.0_45", rt.toString()).directory(home.dir.toFile()).redirectErrorStream(true).redirectOutput(output).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);

		for (String line : Arrays.asList("JDK Patch fileName   : quavilix_jdk_Oracle_1.6.0_45.jar", "Open RT jar file   : " + rt,
				"-javaagent:" + home.dir.toRealPath().resolve("quavilix_agent_jdk156.jar"),
				"-Dquavilix_home=" + home.dir.toRealPath(), "-Dquavilix_config=")) {
			assertTrue(line + "\n" + out, out.contains(line));
		}
		try (JarFile patch = new JarFile(home.dir.resolve("quavilix_jdk_Oracle_1.6.0_45.jar").toFile())) {
			assertTrue(out, patch.size() == 0);
		}
	}
}

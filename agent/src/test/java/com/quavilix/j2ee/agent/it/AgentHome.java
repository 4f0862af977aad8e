package com.quavilix.j2ee.agent.it;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A fresh copy of the built agent home (target/quavilix) for one test, and the child JVMs that
 * run with it.
 */
public class AgentHome {

	public final Path dir;

	public AgentHome() throws IOException {
		Path built = Paths.get(System.getProperty("quavilix.home", "target/quavilix"));
		dir = Files.createTempDirectory("quavilix");
		try (Stream<Path> files = Files.walk(built)) {
			for (Path p : files.collect(Collectors.toList())) {
				Path to = dir.resolve(built.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Adds or replaces keys of config/agent01.conf. */
	public AgentHome config(String... lines) throws IOException {
		Path conf = dir.resolve("config/agent01.conf");
		List<String> all = new ArrayList<>(Files.readAllLines(conf, StandardCharsets.UTF_8));
		for (String line : lines) {
			String key = line.substring(0, line.indexOf('=') + 1);
			all.removeIf(l -> l.startsWith(key));
			all.add(line);
		}
		Files.write(conf, all, StandardCharsets.UTF_8);
		return this;
	}

	/** Points the agent at the collector stand-in. */
	public AgentHome collector(CollectorProcess collector) throws IOException {
		return config(collector.config());
	}

	/** The JVM options that start the agent on this home. */
	public List<String> agentOptions() {
		return Arrays.asList("-Dquavilix_home=" + dir, "-Dquavilix_config=agent01.conf",
				"-javaagent:" + dir.resolve("quavilix_agent_jdk156.jar"));
	}

	/** Everything the agent logs under log/agent. */
	public String agentLog() throws IOException {
		StringBuilder sb = new StringBuilder();
		File[] logs = dir.resolve("log/agent").toFile().listFiles();
		if (logs != null) {
			for (File f : logs) {
				sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}

	/**
	 * Starts java with the options, the test classes on the class path (unless the options give
	 * -cp) and the main class.
	 */
	public static Process java(List<String> options, File output, String mainClass, String... args) throws IOException {
		return java(options, childClassPath(), output, mainClass, args);
	}

	/** Starts java with the options, the given class path (unless the options give -cp) and the main class. */
	public static Process java(List<String> options, String classPath, File output, String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(options);
		if (!options.contains("-cp")) {
			cmd.add("-cp");
			cmd.add(classPath);
		}
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
	}

	/**
	 * The test class path without the agent and its libraries, which a child gets through
	 * -javaagent alone.
	 */
	public static String childClassPath() {
		StringBuilder sb = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.matches(".*(agent[/\\\\]target[/\\\\]classes|quavilix-agent-|quavilix-libs|bcel-).*")) {
				sb.append(sb.length() > 0 ? File.pathSeparator : "").append(entry);
			}
		}
		return sb.toString();
	}

	/** Runs java to its end, at most the given seconds, and returns what it printed. */
	public static String run(List<String> options, int seconds, String mainClass, String... args) throws Exception {
		File output = File.createTempFile("child", ".out");
		Process p = java(options, output, mainClass, args);
		if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
		}
		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
	}
}

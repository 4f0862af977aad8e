package com.quavilix.j2ee.agent.it;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The collector stand-in of stubs/ in a child JVM, on two free ports. */
public class CollectorProcess implements AutoCloseable {

	public final int commonPort;
	public final int tracePort;
	private final Process process;
	private final File output;
	private final OutputStream input;

	public CollectorProcess() throws Exception {
		this(freePort(), freePort());
	}

	public CollectorProcess(int commonPort, int tracePort) throws Exception {
		this.commonPort = commonPort;
		this.tracePort = tracePort;
		output = File.createTempFile("collector", ".out");
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", AgentHome.childClassPath(), "collector.CollectorStandIn",
				String.valueOf(commonPort), String.valueOf(tracePort)));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
		input = process.getOutputStream();
		await("listening on", 30);
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Config lines that point an agent at this stand-in. */
	public String[] config() {
		return new String[] { "server_info.ip=127.0.0.1", "server_info.tcp.port.common=" + commonPort,
				"server_info.tcp.port.trace=" + tracePort };
	}

	/** Sends one command line, as typed on the stand-in's standard input. */
	public void send(String line) throws IOException {
		input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		input.flush();
	}

	public List<String> lines() throws IOException {
		return Files.readAllLines(output.toPath(), StandardCharsets.UTF_8);
	}

	/** Waits for the first line, after the given count of lines, that holds all the parts. */
	public String await(int after, int seconds, String... parts) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		do {
			List<String> lines = lines();
			for (int i = after; i < lines.size(); i++) {
				String line = lines.get(i);
				boolean all = true;
				for (String part : parts) {
					all &= line.contains(part);
				}
				if (all) {
					return line;
				}
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no line with " + Arrays.toString(parts) + " in:\n" + String.join("\n", lines()));
	}

	public String await(String part, int seconds) throws Exception {
		return await(0, seconds, part);
	}

	/** Sends a command and waits for its reply. */
	public String command(String line, String... replyParts) throws Exception {
		int after = lines().size();
		send(line);
		List<String> parts = new ArrayList<>(Arrays.asList(replyParts));
		parts.add(0, "CommandResponse");
		return await(after, 30, parts.toArray(new String[0]));
	}

	public void close() {
		process.destroyForcibly();
	}
}

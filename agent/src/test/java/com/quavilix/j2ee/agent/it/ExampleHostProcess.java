package com.quavilix.j2ee.agent.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The example host of examples/ (embedded Tomcat) in a child JVM on a free port, started with the
 * given JVM options and class path entries added to its own, and HTTP requests to it.
 */
public class ExampleHostProcess implements AutoCloseable {

	public final int port;
	private final Process process;
	private final File output;

	public ExampleHostProcess(List<String> options, String... classPath) throws Exception {
		port = CollectorProcess.freePort();
		Path target = Paths.get(System.getProperty("example.target", "../examples/target"));
		StringBuilder cp = new StringBuilder(target.resolve("classes").toString()).append(File.pathSeparator)
				.append(new String(Files.readAllBytes(target.resolve("classpath.txt")), StandardCharsets.UTF_8).trim());
		for (String entry : classPath) {
			cp.append(File.pathSeparator).append(entry);
		}
		output = File.createTempFile("host", ".out");
		process = AgentHome.java(options, cp.toString(), output, "example.ExampleHost", String.valueOf(port));
		long end = System.currentTimeMillis() + 60000;
		while (!output().contains("example host listening on")) {
			if (System.currentTimeMillis() > end || !process.isAlive()) {
				throw new AssertionError("the example host did not start:\n" + output());
			}
			Thread.sleep(200);
		}
	}

	public String output() throws Exception {
		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Sends a request: headers are "Name: value" pairs; a body makes it a form POST. Returns the
	 * status line, the response headers ("Name: value" lines) and the body.
	 */
	public String request(String path, String body, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		for (String h : headers) {
			int i = h.indexOf(':');
			c.setRequestProperty(h.substring(0, i), h.substring(i + 1).trim());
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		StringBuilder sb = new StringBuilder(c.getResponseCode() + "\n");
		List<String> names = new ArrayList<>(c.getHeaderFields().keySet());
		for (String name : names) {
			if (name != null) {
				for (String v : c.getHeaderFields().get(name)) {
					sb.append(name).append(": ").append(v).append("\n");
				}
			}
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			try {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					bytes.write(buf, 0, n);
				}
			} catch (IOException e) {
				// a response the host cut short: what came is the body
			} finally {
				in.close();
			}
		}
		return sb.append("\n").append(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).toString();
	}

	public String get(String path, String... headers) throws Exception {
		return request(path, null, headers);
	}

	public void close() {
		process.destroyForcibly();
	}
}

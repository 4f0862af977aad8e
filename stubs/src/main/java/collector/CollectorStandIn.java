// Stand-in for the collector server, written from the agent's own net and command code: it takes
// the agent's frames, prints them, and sends the collector's commands. Not the real collector.
package collector;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

/**
 * Usage: java collector.CollectorStandIn [commonPort [tracePort]] (default 7701 7702).
 * <p>
 * Listens on 127.0.0.1 on both ports, reads every frame an agent sends (28-byte header: type name,
 * little-endian total and body length; zlib body; "$^||^$") and prints one line per frame: the port,
 * the protocol type, the agent id and the body as values. Agent frames carry text(type),
 * text(agent id), decimal(length), data; second-server frames ("SeculogicAgent..." header) carry a
 * 30-byte item name, a little-endian length and the item.
 * <p>
 * Each line on standard input is one command for the connection that last registered
 * ("CommandReceiver" or "SLCommandReceiver"): a name, then parameters. A whole number is sent as a
 * decimal, "@path" as the raw bytes of that file, "" as empty text, anything else (quotes
 * stripped) as text. A request key ("k1", "k2", ...) goes first, as the agent echoes it back.
 * AgentHeartBeat takes one text, sent as the agent reads it (length, then the string and a NUL);
 * CommandReceiverOK is sent with no body.
 */
public class CollectorStandIn {

	static final byte[] DELIMITER = "$^||^$".getBytes(StandardCharsets.ISO_8859_1);

	static volatile OutputStream commandConnection;
	static int keys = 0;

	public static void main(String[] args) throws Exception {
		int common = args.length > 0 ? Integer.parseInt(args[0]) : 7701;
		int trace = args.length > 1 ? Integer.parseInt(args[1]) : 7702;
		listen(common);
		listen(trace);
		print("listening on 127.0.0.1:" + common + " and 127.0.0.1:" + trace);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			OutputStream out = commandConnection;
			if (out == null) {
				print("no agent registered: " + line);
				continue;
			}
			try {
				byte[] packet = command(line);
				synchronized (out) {
					out.write(packet);
					out.flush();
				}
				print("sent " + line);
				// the agent takes what has arrived as one packet, so commands go one at a time
				Thread.sleep(1000);
			} catch (IOException e) {
				print("send failed: " + e);
			}
		}
		// without a standard input the stand-in still takes frames until it is stopped
		Thread.currentThread().join();
	}

	static void listen(final int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						daemon(new Runnable() {
							public void run() {
								read(port, socket);
							}
						});
					} catch (IOException e) {
						print("accept failed: " + e);
					}
				}
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void read(int port, Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] header = new byte[28];
				in.readFully(header);
				String headerType = new String(header, 0, 20, StandardCharsets.ISO_8859_1).trim();
				int bodyLength = littleEndianInt(header, 24);
				byte[] compressed = new byte[bodyLength];
				in.readFully(compressed);
				byte[] delimiter = new byte[DELIMITER.length];
				in.readFully(delimiter);
				byte[] body = inflate(compressed);
				String line;
				try {
					line = frame(headerType, body, out);
				} catch (RuntimeException e) {
					line = headerType + " undecoded (" + e + "): " + new Values(body, 0).render();
				}
				print("[" + port + "] " + line);
			}
		} catch (EOFException e) {
			// the agent closed the connection
		} catch (Exception e) {
			print("[" + port + "] connection ended: " + e);
		}
	}

	/** Decodes one frame body to a line; a registration makes its connection the command one. */
	static String frame(String headerType, byte[] body, OutputStream out) throws IOException {
		Values v = new Values(body, 0);
		if (headerType.startsWith("SeculogicAgent")) {
			String item = new String(body, 0, 30, StandardCharsets.ISO_8859_1).trim();
			if (item.equals("SLCommandReceiver")) {
				commandConnection = out;
			}
			return headerType + " " + item + ": " + new Values(body, 34).render();
		}
		String type = v.text();
		String agent = v.text();
		long length = v.decimal();
		StringBuilder sb = new StringBuilder(type).append(" agent=").append(agent).append(" length=").append(length);
		if (type.equals("CommandReceiver")) {
			commandConnection = out;
			sb.append(": ip=").append(v.text()).append(" host=").append(v.text()).append(" mac=").append(v.text());
			sb.append(" version=").append(Float.intBitsToFloat(v.bigEndianInt())).append(" type=").append(v.decimal());
		} else if (type.equals("CommandResponse") && !v.looksLikeText(1)) {
			sb.append(": raw=\"").append(new String(body, v.pos, body.length - v.pos, StandardCharsets.UTF_8)).append('"');
		} else if (type.equals("CommandResponse")) {
			sb.append(": key=").append(v.text()).append(" agentType=").append(v.decimal()).append(" name=").append(v.text());
			sb.append(" ").append(v.render());
		} else {
			sb.append(": ").append(v.render());
		}
		return sb.toString();
	}

	/** A command packet: name (50 bytes), little-endian body size, 9-byte timestamp, body. */
	static byte[] command(String line) throws IOException {
		List<String> words = words(line);
		String name = words.get(0);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (name.startsWith("AgentHeartBeat")) {
			byte[] text = (words.size() > 1 ? words.get(1) : "").getBytes(StandardCharsets.UTF_8);
			body.write(littleEndian(text.length));
			body.write(text);
			body.write(0);
		} else if (!name.equals("CommandReceiverOK")) {
			writeText(body, "k" + (++keys));
			for (int i = 1; i < words.size(); i++) {
				String w = words.get(i);
				if (w.matches("-?\\d+")) {
					writeDecimal(body, Long.parseLong(w));
				} else if (w.startsWith("@")) {
					body.write(Files.readAllBytes(Paths.get(w.substring(1))));
				} else {
					writeText(body, w);
				}
			}
		}
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		byte[] nameBytes = new byte[50];
		byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(n, 0, nameBytes, 0, Math.min(n.length, 50));
		packet.write(nameBytes);
		packet.write(littleEndian(body.size()));
		packet.write(String.format("%09d", System.currentTimeMillis() % 1000000000L).getBytes(StandardCharsets.ISO_8859_1));
		body.writeTo(packet);
		return packet.toByteArray();
	}

	/** Splits on blanks; a double-quoted part may hold blanks and loses its quotes. */
	static List<String> words(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder w = null;
		boolean quoted = false;
		for (char c : line.trim().toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (w == null) {
					w = new StringBuilder();
				}
			} else if (c == ' ' && !quoted) {
				if (w != null) {
					words.add(w.toString());
					w = null;
				}
			} else {
				if (w == null) {
					w = new StringBuilder();
				}
				w.append(c);
			}
		}
		if (w != null) {
			words.add(w.toString());
		}
		return words;
	}

	static void writeText(ByteArrayOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		if (b.length == 0) {
			out.write(0);
		} else if (b.length <= 253) {
			out.write(b.length);
		} else if (b.length <= 0xffff) {
			out.write(0xff);
			out.write(b.length >> 8);
			out.write(b.length);
		} else {
			out.write(0xfe);
			out.write(bigEndian(b.length, 4));
		}
		out.write(b);
	}

	static void writeDecimal(ByteArrayOutputStream out, long v) throws IOException {
		if (v == 0) {
			out.write(0);
			return;
		}
		int[] widths = { 1, 2, 3, 4, 5, 8 };
		for (int width : widths) {
			long min = -(1L << (width * 8 - 1));
			if (width == 8 || (v >= min && v <= -min - 1)) {
				out.write(width);
				out.write(bigEndian(v, width));
				return;
			}
		}
	}

	static byte[] bigEndian(long v, int width) {
		byte[] b = new byte[width];
		for (int i = 0; i < width; i++) {
			b[i] = (byte) (v >>> (8 * (width - 1 - i)));
		}
		return b;
	}

	static byte[] littleEndian(int v) {
		return new byte[] { (byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24) };
	}

	static int littleEndianInt(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	static byte[] inflate(byte[] data) throws Exception {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!inflater.finished()) {
			int n = inflater.inflate(buf);
			if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
				break;
			}
			out.write(buf, 0, n);
		}
		inflater.end();
		return out.toByteArray();
	}

	static synchronized void print(String line) {
		System.out.println(line);
		System.out.flush();
	}

	/**
	 * Reads the agent's value encoding: text is a length (1 byte up to 253, ff + 2 bytes, fe + 4
	 * bytes) and UTF-8; a decimal is a width tag (1, 2, 3, 4, 5, 8) and that many big-endian bytes;
	 * 00 is an empty text or a zero.
	 */
	static class Values {
		final byte[] b;
		int pos;

		Values(byte[] b, int pos) {
			this.b = b;
			this.pos = pos;
		}

		boolean isValue() {
			return pos < b.length;
		}

		int textLength() {
			int tag = b[pos] & 0xff;
			if (tag == 0xff) {
				return (int) number(pos + 1, 2) & 0xffff;
			}
			if (tag == 0xfe) {
				return (int) number(pos + 1, 4);
			}
			return tag;
		}

		int textHeader() {
			int tag = b[pos] & 0xff;
			return tag == 0xff ? 3 : tag == 0xfe ? 5 : 1;
		}

		String text() {
			int len = textLength();
			int start = pos + textHeader();
			pos = start + len;
			return new String(b, start, len, StandardCharsets.UTF_8);
		}

		long decimal() {
			int width = b[pos] & 0xff;
			long v = width == 0 ? 0 : number(pos + 1, width);
			pos += 1 + width;
			return v;
		}

		int bigEndianInt() {
			int v = (int) number(pos, 4);
			pos += 4;
			return v;
		}

		long number(int at, int width) {
			long v = b[at];
			for (int i = 1; i < width; i++) {
				v = (v << 8) | (b[at + i] & 0xff);
			}
			return v;
		}

		/** A text of at least min readable characters that fits the bytes left. */
		boolean looksLikeText(int min) {
			if (pos >= b.length) {
				return false;
			}
			int tag = b[pos] & 0xff;
			if (tag == 0 || (tag >= 0xfe && pos + textHeader() > b.length)) {
				return false;
			}
			int len = textLength();
			int start = pos + textHeader();
			if (len < min || start + len > b.length) {
				return false;
			}
			String s = new String(b, start, len, StandardCharsets.UTF_8);
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '\ufffd' || (c < 0x20 && c != '\n' && c != '\r' && c != '\t')) {
					return false;
				}
			}
			return true;
		}

		/** The rest as values: texts quoted, decimals as numbers, other bytes as hex. */
		String render() {
			StringBuilder sb = new StringBuilder();
			while (pos < b.length) {
				int tag = b[pos] & 0xff;
				if (sb.length() > 0) {
					sb.append(' ');
				}
				// one or two characters read as a decimal too, and are shown as one
				if (looksLikeText(3)) {
					sb.append('"').append(text().replace("\n", "\\n").replace("\r", "\\r")).append('"');
				} else if ((tag <= 5 || tag == 8) && pos + 1 + tag <= b.length) {
					sb.append(decimal());
				} else {
					sb.append(String.format("<%02x>", tag));
					pos++;
				}
			}
			return sb.toString();
		}
	}
}

/*
 * Wraps socket streams so that reads and writes made by a traced thread are timed and reported
 * through TraceGW.socketIO. Each report carries a label built from the local and remote address
 * and port. The two delegator factories log the socket endpoints in debug mode. They then return
 * the stream as given unless socket IO tracing is on, TraceGW.bFirstRequest is set and the calling
 * thread has trace objects. Each wrapper forwards every call to the wrapped stream, and around
 * each data call it takes start and end times in milliseconds. read() and all write methods also
 * add to shared counters in CommonMonitorThread.Resource.
 */
package com.dalrimex.j2ee.agent.gw;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.thread.TraceThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketDelegator {

	/**
	 * Endpoint data is read once in the constructor, so the label stays fixed for the life of the
	 * stream, and every read reports with trace type 35.
	 */
	public static class TracingInputStream extends InputStream {
		private InputStream wrapped;
		private String localHost;
		private String remoteHost;
		private int localPort;
		private int remotePort;
		private String connectionLabel;
		private int traceType = 35;

		public TracingInputStream(Socket conn, InputStream wrapped) {
			this.localHost = conn.getLocalAddress().getHostAddress();
			this.remoteHost = conn.getInetAddress().getHostAddress();
			this.localPort = conn.getLocalPort();
			this.remotePort = conn.getPort();
			this.wrapped = wrapped;
			this.connectionLabel = "L:" + localHost + "(" + localPort + ")" + " - " + "R:" + remoteHost + "(" + remotePort + ")";
		}

		@Override
		public boolean markSupported() {
			return wrapped.markSupported();
		}

		@Override
		public void close() throws IOException {
			wrapped.close();
		}

		@Override
		public synchronized void mark(int readlimit) {
			wrapped.mark(readlimit);
		}

		@Override
		public int available() throws IOException {
			return wrapped.available();
		}

		@Override
		public long skip(long n) throws IOException {
			return wrapped.skip(n);
		}

		@Override
		public boolean equals(Object obj) {
			return wrapped.equals(obj);
		}

		@Override
		protected void finalize() throws Throwable {
		}

		@Override
		public int read() throws IOException {
			long start = System.currentTimeMillis();
			int value = wrapped.read();
			CommonMonitorThread.Resource.ioNetowrkRead += 1;
			long end = System.currentTimeMillis();
			TraceGW.socketIO(traceType, false, connectionLabel, 1, start, end);
			return value;
		}

		@Override
		public int read(byte b[]) throws IOException {
			long start = System.currentTimeMillis();
			int value = wrapped.read(b);
			long end = System.currentTimeMillis();
			// The reported size is the count returned by the wrapped read, so end of stream
			// reports -1 and a read of zero bytes reports 0.
			TraceGW.socketIO(traceType, false, connectionLabel, value, start, end);
			return value;
		}

		@Override
		public int read(byte b[], int off, int len) throws IOException {
			long start = System.currentTimeMillis();
			int value = wrapped.read(b, off, len);
			long end = System.currentTimeMillis();
			TraceGW.socketIO(traceType, false, connectionLabel, value, start, end);
			return value;
		}

		@Override
		public int hashCode() {
			return wrapped.hashCode();
		}

		@Override
		public String toString() {
			return wrapped.toString();
		}

		@Override
		public synchronized void reset() throws IOException {
			wrapped.reset();
		}

	}

	public static class TracingOutputStream extends OutputStream {
		private String connectionLabel;
		private OutputStream wrapped;
		private String localHost;
		private String remoteHost;
		private int localPort;
		private int remotePort;
		private int traceType = 35;

		/**
		 * TraceThread.getThreadTraceObjects() must be non-null when this runs;
		 * getOutputStreamDelegator checks this before it constructs the stream.
		 */
		public TracingOutputStream(Socket conn, OutputStream wrapped) {
			this.localHost = conn.getLocalAddress().getHostAddress();
			this.remoteHost = conn.getInetAddress().getHostAddress();
			this.localPort = conn.getLocalPort();
			this.remotePort = conn.getPort();
			this.wrapped = wrapped;
			this.connectionLabel = "L:" + localHost + "(" + localPort + ")" + " - " + "R:" + remoteHost + "(" + remotePort + ")";

			// writes going back to the traced request's client
			if (TraceThread.getThreadTraceObjects().remoteIP.equals(remoteHost)) {
				// The match is an exact string comparison of host addresses. Any other remote host
				// keeps type 35.
				traceType = 36;
			}
		}

		@Override
		public void close() throws IOException {
			wrapped.close();
		}

		@Override
		public void flush() throws IOException {
			wrapped.flush();
		}

		@Override
		public void write(int b) throws IOException {
			// The counter is bumped before the write, so a write that throws is still counted.
			CommonMonitorThread.Resource.ioNetowrkWrite += 1;
			long start = System.currentTimeMillis();
			wrapped.write(b);
			long end = System.currentTimeMillis();
			TraceGW.socketIO(traceType, true, connectionLabel, 1, start, end);
		}

		@Override
		public void write(byte b[]) throws IOException {
			// Empty arrays add nothing to the counter but are still timed and reported with size
			// 0.
			if (b != null && b.length > 0)
				CommonMonitorThread.Resource.ioNetowrkWrite += b.length;

			long start = System.currentTimeMillis();
			wrapped.write(b);
			long end = System.currentTimeMillis();
			TraceGW.socketIO(traceType, true, connectionLabel, b.length, start, end);
		}

		@Override
		public void write(byte b[], int off, int len) throws IOException {
			// Only positive lengths are counted. The requested len is reported because write
			// returns no count.
			if (len > 0)
				CommonMonitorThread.Resource.ioNetowrkWrite += len;

			long start = System.currentTimeMillis();
			wrapped.write(b, off, len);
			long end = System.currentTimeMillis();
			TraceGW.socketIO(traceType, true, connectionLabel, len, start, end);
		}

		@Override
		public int hashCode() {
			return wrapped.hashCode();
		}

		@Override
		public String toString() {
			return wrapped.toString();
		}

		@Override
		protected void finalize() throws Throwable {
		}

	}

	/**
	 * conn is cast to Socket. In debug mode a wrong type is caught and logged, but once the checks
	 * pass, the cast below throws ClassCastException.
	 */
	public static InputStream getInputStreamDelegator(InputStream in, Object conn) {

		if (Console.isDebug()) {
			try {
				Socket socket = (Socket) conn;

				String localHost = socket.getLocalAddress().getHostAddress();
				// getHostName can trigger a reverse name lookup; here that happens only in debug
				// mode.
				String localHostName = socket.getLocalAddress().getHostName();
				String remoteHost = socket.getInetAddress().getHostAddress();
				String remoteHostName = socket.getInetAddress().getHostName();
				int localPort = socket.getLocalPort();
				int port = socket.getPort();
				Logger.debug("Input << " + "L:(" + localHostName + ") " + localHost + ":" + localPort + ")" + " - " + "R:(" + remoteHostName + ")" + remoteHost + ":"
						+ port + "  socket.isBound()=" + socket.isBound());
			} catch (Exception e) {
				Logger.error(e.getMessage());
			}
		}
		
		if(!Config.traceSocketIOEnable )
			return in;
		
		// Streams requested before TraceGW.bFirstRequest is set are never wrapped, even if they
		// are later used on traced threads.
		if(TraceGW.bFirstRequest == false)
			return in;
		
		// Wrapping is decided once, when the stream is requested, so a stream obtained on an
		// untraced thread stays unwrapped.
		if (TraceThread.getThreadTraceObjects() == null) {
			return in;
		}

		return new TracingInputStream((Socket) conn, in);
	}

	public static OutputStream getOutputStreamDelegator(OutputStream out, Object conn) {
		if (Console.isDebug()) {
			try {
				Socket socket = (Socket) conn;
				String localHost = socket.getLocalAddress().getHostAddress();
				String localHostName = socket.getLocalAddress().getHostName();
				String remoteHost = socket.getInetAddress().getHostAddress();
				String remoteHostName = socket.getInetAddress().getHostName();
				int localPort = socket.getLocalPort();
				int port = socket.getPort();
				Logger.debug("Output >> " + "L:(" + localHostName + ") " + localHost + ":" + localPort + ")" + " - " + "R:(" + remoteHostName + ")" + remoteHost + ":"
						+ port + "  socket.isBound()=" + socket.isBound());
			} catch (Exception e) {
				Logger.error(e.getMessage());
			}
		}
		
		
		if(!Config.traceSocketIOEnable )
			return out;
		
		if(TraceGW.bFirstRequest == false)
			return out;
		
		if (TraceThread.getThreadTraceObjects() == null) {
			return out;
		}

		return new TracingOutputStream((Socket) conn, out);
	}

	/**
	 * No per-socket state is kept in this class, so there is nothing for close to release.
	 */
	public static void close(Object conn) {
	}
}

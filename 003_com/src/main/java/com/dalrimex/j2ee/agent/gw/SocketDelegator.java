/*
 * Wraps socket streams so each read and write is timed, added to the shared network counters in
 * CommonMonitorThread.Resource, and reported to TraceGW.socketIO with a local/remote address
 * description. The two factory methods decide whether to wrap. They return the raw stream unless
 * socket I/O tracing is enabled, TraceGW.bFirstRequest is set, and the current thread carries
 * trace objects. Each delegator captures the socket's addresses once at construction, so its
 * description stays fixed for the life of the stream.
 */
package com.dalrimex.j2ee.agent.gw;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.thread.TraceThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketDelegator {

	public static void close(Object socket) {
	}

	/**
	 * Forwards every call to the wrapped stream. Only the three read methods add timing, counting
	 * and reporting.
	 */
	public static class InputStreamDelegator extends InputStream {
		private InputStream is               = null;
		private String      localAddress     = null;
		private String      remoteAddress    = null;
		private int         remotePort       = 0;
		private int         localPort        = 0;
		private String      desc = null;
		/**
		 * Never changed, so input is always reported as TYPE_SIO, unlike the output side.
		 */
		private int type = Constants.TYPE_SIO;

		public InputStreamDelegator(Socket socket, InputStream is) {
			this.localAddress  = socket.getLocalAddress().getHostAddress();
			this.remoteAddress = socket.getInetAddress().getHostAddress();
			this.localPort     = socket.getLocalPort();
			this.remotePort    = socket.getPort();
			this.is            = is;
			desc = "L:" + this.localAddress + "(" + this.localPort + ") - " +
					  "R:" + this.remoteAddress + "(" + this.remotePort + ")";
		}

	    public boolean markSupported() {
	        return is.markSupported();
	    }

	    public void close() throws IOException {
			is.close();
		}

	    public synchronized void mark(int pos) {
	        is.mark(pos);
	    }

	    public int available() throws IOException {
	        return is.available();
	    }

	    public long skip(long pos) throws IOException {
	        return is.skip(pos);
	    }

		public boolean equals(Object obj) {
			return is.equals(obj);
		}

		public int hashCode() {
			return is.hashCode();
		}

	    protected void finalize() throws Throwable {
	    }

		public int read() throws IOException {

			long       sTime;
			long       eTime;
			int        readByte = 0;

			// Only the underlying read is timed, so the duration includes any blocking wait for
			// data.
			sTime       = System.currentTimeMillis();
			readByte    = is.read(); 
			// Adds one to the counter per call, even when read returns -1 at end of stream. The
			// report below also passes a size of 1 in either case.
			CommonMonitorThread.Resource.ioNetowrkRead ++;
			eTime       = System.currentTimeMillis();

			TraceGW.socketIO(type, false, desc, 1, sTime, eTime);

			return readByte;
		}

		public int read(byte[] b) throws IOException {

			long        sTime;
			long        eTime;
			int         len = 0;

			sTime     = System.currentTimeMillis();
			len       = is.read(b); 
			// Only positive counts are added, so -1 at end of stream and 0 leave the counter
			// alone. The report still receives the raw value, which may be -1.
			if (len > 0)
				CommonMonitorThread.Resource.ioNetowrkRead = CommonMonitorThread.Resource.ioNetowrkRead + len;
			eTime     = System.currentTimeMillis();

			TraceGW.socketIO(type, false, desc, len, sTime, eTime);

			return len;
		}

		public int read(byte[] b, int off, int len) throws IOException {

			long        sTime;
			long        eTime;
			int         lenRead = 0;

			sTime     = System.currentTimeMillis();
			lenRead   = is.read(b, off, len); 
			// Same rule as the single-array read: lenRead of -1 or 0 is not counted but is still
			// reported.
			if (lenRead > 0)
				CommonMonitorThread.Resource.ioNetowrkRead = CommonMonitorThread.Resource.ioNetowrkRead + lenRead;
			eTime     = System.currentTimeMillis();

			TraceGW.socketIO(type, false, desc, lenRead, sTime, eTime);
			
			return lenRead;
		}

		public String toString() {
			return is.toString();
		}

	    public synchronized void reset() throws IOException {
	        is.reset();
	    }

	}

	/**
	 * Reports writes with the write flag true.
	 */
	public static class OutputStreamDelegator extends OutputStream {
		private OutputStream os         = null;
		private String       remoteAddress  = null;
		private String       localAddress   = null;
		private String       desc = null;
		private int remotePort = 0;
		private int localPort = 0;
		/**
		 * Starts as TYPE_SIO and may switch to TYPE_NIO in the constructor.
		 */
		private int type = Constants.TYPE_SIO;


		public OutputStreamDelegator(Socket socket, OutputStream os) {
			this.localAddress  = socket.getLocalAddress().getHostAddress();
			this.remoteAddress = socket.getInetAddress().getHostAddress();
			this.localPort     = socket.getLocalPort();
			this.remotePort    = socket.getPort();
			this.os            = os;

			desc = "L:" + this.localAddress + "(" + this.localPort + ") - " +
										"R:" + this.remoteAddress + "(" + this.remotePort + ")";

			// writes going back to the traced request's client get their own type
			TraceObjects tos = TraceThread.getThreadTraceObjects();
			if (tos.remoteIP.equals(remoteAddress)) {
				type = Constants.TYPE_NIO;
			}
		}

		public void write(int b) throws IOException {
			long       sTime;
			long       eTime;

			// Unlike the input side, the counter is increased before the write, so a write that
			// throws is still counted.
			CommonMonitorThread.Resource.ioNetowrkWrite ++;

			sTime = System.currentTimeMillis();
			os.write(b); 
			eTime = System.currentTimeMillis();
			
			TraceGW.socketIO(type, true, desc, 1, sTime, eTime);

			return;
		}

		public void write(byte[] b) throws IOException {
			// A null or empty array adds nothing to the counter.
			if (b != null && b.length > 0)
				CommonMonitorThread.Resource.ioNetowrkWrite = CommonMonitorThread.Resource.ioNetowrkWrite + b.length;

			long       sTime;
			long       eTime;
			sTime = System.currentTimeMillis();
			os.write(b); 
			eTime = System.currentTimeMillis();

			TraceGW.socketIO(type, true, desc, b.length, sTime, eTime);
		}

		public void write(byte[] b, int off, int len) throws IOException {

			long       sTime;
			long       eTime;

			// Adds the requested len, because OutputStream.write returns no byte count.
			if (len > 0)
				CommonMonitorThread.Resource.ioNetowrkWrite = CommonMonitorThread.Resource.ioNetowrkWrite + len;

			sTime = System.currentTimeMillis();
			os.write(b, off, len); 
			eTime = System.currentTimeMillis();

			// The reported duration covers only the underlying write call, not any later flush.
			TraceGW.socketIO(type, true, desc, len, sTime, eTime);
		}

		protected void finalize() throws Throwable {
		}

		public void close() throws IOException {
			os.close();
		}

		/**
		 * Not timed or reported, so time spent flushing buffered bytes does not show up in
		 * socketIO.
		 */
		public void flush() throws IOException {
			os.flush();
		}

		public String toString() {
			return os.toString();
		}

		public int hashCode() {
			return os.hashCode();
		}

	}

	/**
	 * In debug mode this first logs both socket ends with host names. getHostName may do a reverse
	 * DNS lookup, and that only happens here. Errors in this block are logged and ignored. The
	 * gating checks then run in order.
	 */
	public static InputStream getInputStreamDelegator(InputStream is, Object obj) {
		if (Console.isDebug()) {
			try{
				Socket   socket = (Socket) obj;
				String localAddress = socket.getLocalAddress().getHostAddress();
				String localHostName = socket.getLocalAddress().getHostName();
				String remoteAddress = socket.getInetAddress().getHostAddress();
				String remoteHostName = socket.getInetAddress().getHostName();
				int localPort = socket.getLocalPort();
				int remotePort = socket.getPort();
				String desc = "Input << "+"L:("+localHostName+") "+localAddress+":"+localPort+") - "+
						"R:("+remoteHostName+")"+remoteAddress+":"+remotePort+"  socket.isBound()="+socket.isBound();
				Logger.debug(desc);
			}catch(Exception e){
				Logger.error(e.getMessage());
			}
		}
		if (!Config.traceSocketIOEnable) {
			return is;
		}
		// Streams obtained before TraceGW.bFirstRequest is set are returned raw and stay
		// unwrapped, even if a traced request later uses them.
		if (!TraceGW.bFirstRequest) {
			return is;
		}
		if (TraceThread.getThreadTraceObjects()==null) {
			return is;
		}
		
		return new InputStreamDelegator((Socket)obj, is);
	}

	/**
	 * Mirrors the input factory with an "Output >>" debug line. The null check on thread trace
	 * objects must run before construction, because the OutputStreamDelegator constructor reads
	 * them to pick its type.
	 */
	public static OutputStream getOutputStreamDelegator(OutputStream os, Object obj) {
		if (Console.isDebug()) {
			try{
				Socket   socket = (Socket) obj;
				String localAddress = socket.getLocalAddress().getHostAddress();
				String localHostName = socket.getLocalAddress().getHostName();
				String remoteAddress = socket.getInetAddress().getHostAddress();
				String remoteHostName = socket.getInetAddress().getHostName();
				int localPort = socket.getLocalPort();
				int remotePort = socket.getPort();
				String desc = "Output >> "+"L:("+localHostName+") "+localAddress+":"+localPort+") - "+
						"R:("+remoteHostName+")"+remoteAddress+":"+remotePort+"  socket.isBound()="+socket.isBound();
				Logger.debug(desc);
			}catch(Exception e){
				Logger.error(e.getMessage());
			}
		}
		if (!Config.traceSocketIOEnable) {
			return os;
		}
		if (!TraceGW.bFirstRequest) {
			return os;
		}
		if (TraceThread.getThreadTraceObjects()==null) {
			return os;
		}
		
		return new OutputStreamDelegator((Socket)obj, os);
	}
}

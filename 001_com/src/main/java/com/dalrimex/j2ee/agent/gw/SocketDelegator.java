/*
 * Wraps a socket's input and output streams so each read and write is timed and reported to
 * TraceGW.socketIO with a label built from the local and remote address and port.
 * getInputStreamDelegator and getOutputStreamDelegator return the raw stream unless socket I/O
 * tracing is enabled, TraceGW.bFirstRequest is set and the calling thread has trace objects. The
 * wrappers pass each call to the underlying stream and add only timing, reporting and counters in
 * CommonMonitorThread.Resource. The object argument is cast to Socket, so callers must pass the
 * socket that owns the stream.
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

public class SocketDelegator
{

    public static void close(Object obj)
    {
    }
    
    /**
     * Captures the socket endpoints once at construction, so every read reports the same
     * description without querying the socket again.
     */
    static public class SocketInputStream extends InputStream
    {
        private InputStream stream;
        private String localHost;
        private String remoteHost;
        private int localPort;
        private int remotePort;
        private String description;
        // I/O type code reported to TraceGW.socketIO
        private int socketIOType = 35;

        public SocketInputStream(Socket socket, InputStream stream)
        {
            this.localHost = socket.getLocalAddress().getHostAddress();
            this.remoteHost = socket.getInetAddress().getHostAddress();
            this.localPort = socket.getLocalPort();
            this.remotePort = socket.getPort();
            this.stream = stream;
            description = new StringBuffer("L:").append(localHost)
            	.append("(").append(localPort).append(") - ")
            	.append("R:").append(remoteHost)
            	.append("(").append(remotePort).append(")")
            	.toString();
        }

        public boolean markSupported()
        {
            return stream.markSupported();
        }

        public void close() throws IOException
        {
            stream.close();
        }

        public synchronized void mark(int i)
        {
            stream.mark(i);
        }

        public int available() throws IOException
        {
            return stream.available();
        }

        public long skip(long l) throws IOException
        {
            return stream.skip(l);
        }

        /**
         * Equality and hash code follow the wrapped stream, so the wrapper hashes the same as the
         * stream it wraps.
         */
        public boolean equals(Object obj)
        {
            return stream.equals(obj);
        }

        public int hashCode()
        {
            return stream.hashCode();
        }

        /**
         * Times one single-byte read and reports a size of 1, even when the stream returns -1 at
         * end of stream.
         */
        public int read() throws IOException
        {
        	long ss = System.currentTimeMillis();
            int ret = stream.read();
            CommonMonitorThread.Resource.ioNetowrkRead++;
            long ee = System.currentTimeMillis();
            TraceGW.socketIO(socketIOType, false, description, 1, ss, ee);
            return ret;
        }

        /**
         * Reports the count the stream returned, which is -1 at end of stream, with clock readings
         * taken just before and after the delegated call.
         */
        public int read(byte[] ab) throws IOException
        {
        	long ss = System.currentTimeMillis();
            int ret = stream.read(ab);
            long ee = System.currentTimeMillis();
            TraceGW.socketIO(socketIOType, false, description, ret, ss, ee);
            return ret;
        }

        public int read(byte[] ab, int i, int j) throws IOException
        {
        	long ss = System.currentTimeMillis();
            int ret = stream.read(ab, i, j);
        	long ee = System.currentTimeMillis();
            TraceGW.socketIO(socketIOType, false, description, ret, ss, ee);
            return ret;
        }

        public String toString()
        {
            return stream.toString();
        }

        public synchronized void reset() throws IOException
        {
            stream.reset();
        }

        protected void finalize() throws Throwable
        {
        }
    }

    /**
     * Same description format as the input wrapper, but the I/O type also depends on the remote
     * address.
     */
    static public class SocketOutputStream extends OutputStream
    {
        private OutputStream stream;
        private String remoteHost;
        private String localHost;
        private String description;
        private int remotePort;
        private int localPort;
        // I/O type code reported to TraceGW.socketIO
        private int socketIOType = 35;

        /**
         * Must be built on a thread that has trace objects, because the constructor reads remoteIP
         * from them; getOutputStreamDelegator checks this before constructing.
         */
        public SocketOutputStream(Socket socket, OutputStream stream)
        {
            this.localHost = socket.getLocalAddress().getHostAddress();
            this.remoteHost = socket.getInetAddress().getHostAddress();
            this.localPort = socket.getLocalPort();
            this.remotePort = socket.getPort();
            this.stream = stream;
            description = new StringBuffer("L:").append(localHost)
            	.append("(").append(localPort).append(") - ")
            	.append("R:").append(remoteHost)
            	.append("(").append(remotePort).append(")")
            	.toString();
            
            // writes to the traced request's own remote address get a separate type
            if(TraceThread.getThreadTraceObjects().remoteIP.equals(remoteHost)) {
            	socketIOType = 36;
            }
        }

        /**
         * The write counter is raised before the write, so a write that throws is still counted.
         */
        public void write(int i) throws IOException
        {
        	CommonMonitorThread.Resource.ioNetowrkWrite++;
        	long ss = System.currentTimeMillis();
            stream.write(i);
        	long ee = System.currentTimeMillis();
            TraceGW.socketIO(socketIOType, true, description, 1, ss, ee);
        }

        public void write(byte[] ab) throws IOException
        {
        	// A null or empty array adds nothing to the counter.
        	if(ab!=null && ab.length>0) {
        		CommonMonitorThread.Resource.ioNetowrkWrite+=ab.length;
        	}
        	long ss = System.currentTimeMillis();
            stream.write(ab);
        	long ee = System.currentTimeMillis();
            TraceGW.socketIO(socketIOType, true, description, ab.length, ss, ee);
        }

        public void write(byte[] ab, int i, int j) throws IOException
        {
        	// Only the length j counts; the offset i affects neither the counter nor the reported
        	// size, so write(buf, 4, 10) adds 10 and reports 10.
        	if(j>0) {
           		CommonMonitorThread.Resource.ioNetowrkWrite+=j;
           	}
        	long ss = System.currentTimeMillis();
        	stream.write(ab, i, j);
        	long ee = System.currentTimeMillis();
        	TraceGW.socketIO(socketIOType, true, description, j, ss, ee);
        }

        protected void finalize() throws Throwable
        {
        }

        public void close() throws IOException
        {
            stream.close();
        }

        public void flush() throws IOException
        {
            stream.flush();
        }

        public String toString()
        {
            return stream.toString();
        }

        public int hashCode()
        {
            return stream.hashCode();
        }
    }

    /**
     * Debug logging resolves host names, which can mean reverse DNS lookups; any error there is
     * logged and does not stop the wrapping decision.
     */
    public static InputStream getInputStreamDelegator(InputStream ois, Object obj)
    {
    	if(Console.isDebug()) {
            try {
                Socket socket = (Socket)obj;
                String localIP = socket.getLocalAddress().getHostAddress();
                String localName = socket.getLocalAddress().getHostName();
                String remoteIP = socket.getInetAddress().getHostAddress();
                String remoteName = socket.getInetAddress().getHostName();
                int localPort = socket.getLocalPort();
                int remotePort = socket.getPort();
                Logger.debug("Input << L:("+localName+") "+localIP+":"+localPort 
                    +") - R:("+remoteName+")"+remoteIP+":"+remotePort
                    + "  socket.isBound()=" + socket.isBound());
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
		// The stream is wrapped only when the config flag, the first-request flag and the
		// per-thread trace objects all pass, in that order.
		if(!Config.traceSocketIOEnable) return ois;
        if(!TraceGW.bFirstRequest) return ois;
        if(TraceThread.getThreadTraceObjects()==null) return ois;
		// A non-Socket obj throws ClassCastException to the caller here.
		return new SocketInputStream((Socket) obj, ois);
    }

    public static OutputStream getOutputStreamDelegator(OutputStream oos, Object obj)
    {
        if(Console.isDebug()) {
            try {
                Socket socket = (Socket)obj;
                String localIP = socket.getLocalAddress().getHostAddress();
                String localName = socket.getLocalAddress().getHostName();
                String remoteIP = socket.getInetAddress().getHostAddress();
                String remoteName = socket.getInetAddress().getHostName();
                int localPort = socket.getLocalPort();
                int remotePort = socket.getPort();
                Logger.debug("Output >> L:("+localName+") "+localIP+":"+localPort 
                        +") - R:("+remoteName+")"+remoteIP+":"+remotePort
                    + "  socket.isBound()=" + socket.isBound());
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
        // Same three checks as the input side, in the same order.
        if(!Config.traceSocketIOEnable) return oos;
        if(!TraceGW.bFirstRequest) return oos;
        if(TraceThread.getThreadTraceObjects()==null) return oos;
        
        // Trace objects are known to be non-null here, which the SocketOutputStream constructor
        // relies on.
        return new SocketOutputStream((Socket) obj, oos);
    }

}

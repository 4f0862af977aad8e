/*
 * Runs a sender thread that takes items from a MessageQueue and writes each byte array to a TCP
 * server at host and port. The socket is opened lazily on the first send and reopened after a
 * write IOException, so setHost and setPort must be called before data flows. Socket, output and
 * input are shared by send, connect and disconnect, and the volatile running flag stops both the
 * take loop and the reconnect loop. Subclasses supply receive and onConnect.
 */
package com.dalrimex.j2ee.net;

import com.dalrimex.j2ee.common.queue.MessageQueue;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.ThreadUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;

/**
 *
 * Thread handling Socket sending asynch.
 * Input is populated by queue
 */
public abstract class SocketSenderThread extends Thread {

    private Socket socket;
    private MessageQueue queue;
    private volatile boolean running = true;

    protected OutputStream output;
    protected InputStream input;
    protected String host;
    protected int port;
    /**
     * Read timeout in milliseconds, applied to each new socket; like tcpNoDelay it is protected so
     * subclasses can change it before connecting.
     */
    protected int timeout = 30000;
    protected boolean tcpNoDelay = false;

    public SocketSenderThread(MessageQueue queue) {
        this.queue = queue;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    @Override
    public void run() {
        Object data = null;
        while (running) {
            try {
                data = queue.take();
                send(data);
            } catch(NoSuchElementException e){
                Logger.warn(Util.excpetionToStacktraceString(e));
            } catch(InterruptedException e){
                Logger.warn(Util.excpetionToStacktraceString(e));
            } catch (Throwable t) {
                Logger.warn(t.getMessage());
            }
        }
    }

    public void send(final Object data) {
        // connect retries every 5 seconds until it succeeds or running turns false, so this call
        // can block for a long time; if it gives up, output stays null and write drops the data.
        if (this.socket == null || this.output == null) {
            connect();
        }

        try {
            if (data != null) {
                write(data);
            }
        } catch (IOException e) {
            Logger.warn(this.getName() + " failed to send data(" + data.getClass().getName()
                        + ").");
            Logger.warn(Util.excpetionToStacktraceString(e));
            disconnect();
        } catch (Exception e) {
            Logger.warn(this.getName() + " failed to send data(" + data.getClass().getName()
                        + ").");
            Logger.warn(Util.excpetionToStacktraceString(e));
            Logger.warn("SLEEPING for 5 seconds");
            ThreadUtil.sleep(5000L);
        } catch(Throwable t) {
            Logger.warn(this.getName() + " errors occured sending data(" + data.getClass().getName() + ").");
            Logger.warn(t.getMessage());
        }

    }

    public void write(final Object data) throws IOException {
        // Anything other than a byte array is ignored, as are empty arrays.
        if (this.output == null || !(data instanceof byte[])) {
            return;
        }

        byte[] bytes = (byte[])data;
        if (bytes.length>0) {
            this.output.write(bytes);
            // Flushing after each item keeps the buffered stream from holding data back.
            flushOutput();
        }
    }

    protected void flushOutput() throws IOException {
        this.output.flush();
    }


    protected abstract void receive() throws IOException;

    protected abstract void onConnect();

    private void connect() {
        boolean connected = false;

        while (!connected && running) {
            // Closes any leftover streams and socket before each attempt.
            disconnect();

            try {
                this.socket = new Socket(this.host, this.port);
                this.socket.setReuseAddress(true);
                this.socket.setSoTimeout(timeout);
                // With tcpNoDelay false, Nagle's algorithm stays on, so small writes may be
                // coalesced.
                this.socket.setTcpNoDelay(tcpNoDelay);
                this.output = new BufferedOutputStream(this.socket.getOutputStream());
                this.input = new BufferedInputStream(this.socket.getInputStream());
                connected = true;
                return;
            } catch (UnknownHostException e) {
                Logger.warn(this.getName() + " failed to connect to server(" + this.host + ":"
                            + this.port + ").");
            } catch (IOException e) {
                Logger.warn(this.getName() + " failed to connect to server(" + this.host + ":"
                            + this.port + ").");
            } catch (Exception e) {
                Logger.error(Util.excpetionToStacktraceString(e));
            }

            try {
                Logger.warn(this.getName() + " try to connect after 5 seconds.");
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Logger.error(Util.excpetionToStacktraceString(e));
            }
        }
    }

    protected void disconnect() {
        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException ex) {
                //swallow
            }
        }

        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException ex) {
                //swallow
            }
        }

        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException ex) {
                //swallow
            }
        }

        // input is closed but not nulled; send decides whether to reconnect from socket and output
        // alone.
        this.output = null;
        this.socket = null;
    }

    /**
     * Clearing running and interrupting lets a pending 5-second reconnect wait end early.
     */
    public void halt() {
        this.running = false;
        interrupt();
    }

    //GETTERS/SETTERS
    public MessageQueue getQueue() {
        return queue;
    }

    public void setQueue(MessageQueue queue) {
        this.queue = queue;
    }


    /**
     * null is dropped here because send would skip it anyway.
     */
    public void enqueue(Object data) {
        if (data == null) {
            return;
        }
        this.queue.put(data);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Unlike halt, this does not interrupt, so the thread stops only after its current take or
     * connect loop returns.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }



}

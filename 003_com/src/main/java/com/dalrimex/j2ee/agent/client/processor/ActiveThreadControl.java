/*
 * Answers "ActiveThreadControl" requests that act on one running request tracked by TraceThread.
 * The body holds a command, a thread id and a start time. The handler scans
 * TraceThread.getActiveTraceObjects for the entry that matches both the id and the time. It then
 * returns that entry's trace (1), interrupts its thread and returns the trace one second later
 * (2), or stops the thread and passes the entry to TraceThread.clearThreadTraceObjects (3). When
 * there is no match or the command is unknown, a "Completed or Not Found" text is sent instead.
 */
package com.dalrimex.j2ee.agent.client.processor;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/** Active Thread Status */
public class ActiveThreadControl extends PacketProcessor {
    public static final String PROTOCOL_NAME = "ActiveThreadControl";

    public ActiveThreadControl() {
        super(PROTOCOL_NAME);
    }

    public void process(BufferedInputStream bis, BufferedOutputStream bos, int requestDataSize)
            throws IOException {
        byte[] bsContents = null;
        byte[] bsProtocol = null;
        int cmd = -1;
        int threadId = -1;

        try {
            // Fills the inherited inBytes with the request body. Every field below is decoded from
            // it.
            super.readRequest(bis, bos, requestDataSize);

            // Body layout: command at offset 0, thread id at the next integer slot, then the start
            // time as a long, each step being Constants.INTERGER_SIZE.
            int pos = 0;
            cmd = ConvUtil.bytesToInt(inBytes);
            pos += Constants.INTERGER_SIZE;
            threadId = ConvUtil.bytesToInt(inBytes, pos);
            pos += Constants.INTERGER_SIZE;
            long callTime = ConvUtil.bytesToLongJava(inBytes, pos);

            List activeThreads = TraceThread.getActiveTraceObjects();
            Iterator itr = activeThreads.iterator();
            if (Config._isDebugActiveThreadControl) {
                Logger.debug("ActiveThreadControl : cmd=" + cmd + ",  threadId=" + threadId
                        + ", callTime=" + callTime + ",Active count=" + activeThreads.size());
            }

            while (itr.hasNext()) {
                Object object = itr.next();
                if (object == null) {
                    continue;
                }

                TraceObjects tos = (TraceObjects) object;
                if (Config._isDebugActiveThreadControl) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("S:(" + threadId + "," + callTime + ")");
                    sb.append("->A:(" + tos.threadId + "," + tos.sTime + ")");
                    Logger.debug(sb.toString());
                }

                // Matching on the start time as well as the thread id means a thread that has
                // moved on to a later request is not touched.
                if (tos.threadId == threadId && tos.sTime == callTime) {
                    switch (cmd) {
                        case 1: // Active Thread trace
                            bsContents = tos.toProtocol30(true);
                            break;
                        case 2: // Active Thread INTERRUPT
                            bsContents = "Current Thread interrupt called".getBytes();
                            try {
                                tos.executionThread.interrupt();
                            } catch (Exception e) {
                                Logger.error(Util.excpetionToStacktraceString(e));
                            }

                            // Waits one second so that the trace sent back shows the thread's
                            // state after the interrupt, not before.
                            Thread.sleep(1000);
                            bsContents = tos.toProtocol30(true);

                            break;
                        case 3: // Active Thread STOP
                            bsContents = "Current Thread stop called".getBytes();
                            try {
                                tos.executionThread.stop();
                            } catch (Exception e) {
                                Logger.error(Util.excpetionToStacktraceString(e));
                            }

                            // Removes the stopped request's entry. The reply stays the "stop
                            // called" text, not a trace.
                            TraceThread.clearThreadTraceObjects(tos);

                            break;
                    }
                    // Stops at the first match. An unknown command leaves bsContents null, so the
                    // not-found text is sent.
                    break;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            // String.valueOf turns a null message into the text "null", so a reply is always sent.
            bsContents = String.valueOf(th.getMessage()).getBytes();
        }

        if (bsContents == null) {
            bsContents =
                    new StringBuffer("Thread ID(").append(threadId)
                            .append(") : Completed or Not Found !!!").toString().getBytes();
        }
        bsProtocol = new byte[bsContents.length];
        System.arraycopy(bsContents, 0, bsProtocol, 0, bsContents.length);
        super.sendResponse(bos, bsProtocol);
    }

    /**
     * Builds an absolute resource name, for example "com.a.Foo" to "/com/a/Foo.class". It resolves
     * that name through the class of the captured servlet object when one is set, and otherwise
     * through this class. It returns the URL's file part, "not found" when there is no such
     * resource, or null on an exception.
     */
    public String getLoadClassPath(String className) {
        try {
            Object obj = null;

            if (HttpServletAttach.servletObject != null) {
                obj = HttpServletAttach.servletObject;
            } else {
                obj = this;
            }

            String newClassName = new StringBuffer("/")
                    .append(className.replace('.', '/')).append(".class").toString();
            URL classUrl = null;
            classUrl = obj.getClass().getResource(newClassName);

            if (classUrl == null) {
                return "not found";
            }

            return classUrl.getFile();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

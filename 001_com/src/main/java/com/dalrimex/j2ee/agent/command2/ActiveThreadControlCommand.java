/*
 * Handles a server request to fetch a snapshot of, interrupt or stop one traced request thread.
 * execute reads a command code, a thread id, a start time and an optional transaction id from the
 * request packet. It then walks TraceThread's active trace objects until one matches. With a
 * transaction id, a trace must match that id and the start time; without one, it must match the
 * thread id and the start time. The first match decides the reply, and with no match the reply is
 * a not-found text. getClassFilePath separately reports where a named class file is loaded from.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class ActiveThreadControlCommand extends Command
{
    public static final String ACTIVE_THREAD_COMMAND_NAME = "ActiveThreadControl";

    public ActiveThreadControlCommand()
    {
        super(ACTIVE_THREAD_COMMAND_NAME);
    }

    public void execute() throws IOException
    {
        byte[] buf = null;

        TraceObjects vObj = null;

        int cmd = -1;

        int threadId = -1;

        long callTime;

        try
        {
            // The request starts with a 4-byte command code, a 4-byte thread id and an 8-byte
            // start time. The code is 1 for a snapshot, 2 to interrupt and 3 to stop.
            cmd = ByteUtil.readIntAt(request.packet, request.offset);

            request.addOffset(CommandProcessor.HEADER_LENGTH);

            threadId = ByteUtil.readIntAt(request.packet, request.offset);

            request.addOffset(CommandProcessor.HEADER_LENGTH);

            callTime = ByteUtil.readLong(request.packet, request.offset);

            request.addOffset(8);

            // Every byte left after those 16 bytes forms the transaction id, decoded with the
            // platform default charset. A packet with 16 bytes left after the current offset
            // therefore carries no id and falls back to thread-id matching.
            int txdIdLength = request.packet.length - request.offset;

            String txdId = null;

            if (txdIdLength > 0)
            {
                txdId = new String(request.packet, request.offset, txdIdLength);
            }

            // with a transaction id the trace is matched by it, otherwise by thread id
            boolean isQuavilixTxdId = !StringUtil.isEmpty(txdId);

            // Only the map's values are used, and null values are skipped below.
            HashMap m = (HashMap) TraceThread.getActiveTraceObjects();

            Iterator v = m.values().iterator();

            if (Config._isDebugActiveThreadControl)
            {
                Logger.debug(new StringBuffer("ActiveThreadControl : cmd=").append(cmd).append(",  threadId=").append(threadId)
                        .append(", callTime=").append(callTime).append(",Active count=").append(m.size()).toString());
            }

            while (v.hasNext())
            {
                Object o = v.next();

                if (o != null)
                {
                    vObj = (TraceObjects) o;

                    if (Config._isDebugActiveThreadControl)
                    {
                        StringBuffer sb = new StringBuffer();

                        sb.append(new StringBuffer().append("S:(threadId=").append(threadId).append(",txId=").append(txdId).append(",callTime=").append(callTime).append(")").toString());


                        sb.append(new StringBuffer().append("->A:(threadId=").append(vObj.threadId).append(",txId=").append(txdId).append(",callTime=").append(vObj.sTime).append(")").toString());
                        Logger.debug(sb.toString());
                    }

                    if (isQuavilixTxdId)
                    {
                        // The start time must also equal callTime exactly, so a trace with the
                        // same id but another start time is left alone.
                        if (vObj.getTxId().equals(txdId) && vObj.sTime == callTime)
                        {

                            // A cmd other than 1, 2 or 3 still ends the search on this match, but
                            // buf stays null and the reply becomes the not-found text.
                            switch (cmd)
                            {
                                case 1:
                                    buf = vObj.toProtocol30(true);
                                    break;
                                case 2:
                                    buf = "Current Thread interrupt called".getBytes();
                                    try
                                    {
                                        vObj.executionThread.interrupt();
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.error(Util.excpetionToStacktraceString(e));
                                    }

                                    // Waits one second after the interrupt so the returned
                                    // snapshot shows the thread after the interrupt has had time
                                    // to act. An InterruptedException here is caught below and
                                    // becomes the reply text.
                                    Thread.sleep(1000);

                                    buf = vObj.toProtocol30(true);
                                    break;
                                case 3:
                                    buf = "Current Thread stop called".getBytes();
                                    try
                                    {
                                        // An exception from stop is only logged, and the trace is
                                        // still cleared on the next step.
                                        vObj.executionThread.stop();
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.error(Util.excpetionToStacktraceString(e));
                                    }
                                    // Removes the trace from TraceThread's tracking whether or not
                                    // stop succeeded, so the thread no longer appears as active.
                                    // The reply is the "stop called" text.
                                    TraceThread.clearThreadTraceObjects(vObj);
                                    break;
                            }
                            // Leaves the while loop after the first match, so at most one trace is
                            // acted on per request.
                            break;
                        }
                    }
                    else
                    {
                        // Without a transaction id, both the numeric thread id and the start time
                        // must match.
                        if (vObj.threadId == threadId && vObj.sTime == callTime)
                        {

                            switch (cmd)
                            {
                                case 1:
                                    // Without a transaction id the reply is toProtocol30 too:
                                    // TraceObjects has no toProtocol287.
                                    buf = vObj.toProtocol30(true);
                                    break;
                                case 2:
                                    buf = "Current Thread interrupt called".getBytes();
                                    try
                                    {
                                        vObj.executionThread.interrupt();
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.error(Util.excpetionToStacktraceString(e));
                                    }

                                    // Uses the same one-second pause as the transaction-id branch
                                    // before taking the snapshot.
                                    Thread.sleep(1000);

                                    buf = vObj.toProtocol30(true);
                                    break;
                                case 3:
                                    buf = "Current Thread stop called".getBytes();
                                    try
                                    {
                                        vObj.executionThread.stop();
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.error(Util.excpetionToStacktraceString(e));
                                    }
                                    // Clears the trace even if stop threw, as in the other branch.
                                    TraceThread.clearThreadTraceObjects(vObj);
                                    break;
                            }
                            // Stops the search at the first thread-id match.
                            break;
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            // Any failure becomes the reply text, using the message or else the exception's
            // toString. This includes a packet too short for the 16 fixed bytes.
            buf = (e.getMessage() != null ? e.getMessage() : e.toString()).getBytes();
        }

        if (buf == null)
        {
            // Reached when nothing matched or cmd was unknown. The text names the thread id even
            // when the match was attempted by transaction id.
            buf = new StringBuffer("Thread ID(").append(threadId).append(") : Completed or Not Found !!!").toString().getBytes();
        }

        byte[] senddata = new byte[buf.length];

        System.arraycopy(buf, 0, senddata, 0, buf.length);

        super.sendResponse(senddata);

    }

    /**
     * Turns a dotted class name into a resource path, so "com.x.Foo" becomes "/com/x/Foo.class".
     * It resolves that path through the captured servlet object's class, or through this class
     * when none was captured. It returns the URL's file part, "not found" when there is no
     * resource, or null after an exception.
     */
    public String getClassFilePath(String className)
    {
        try
        {
            Class cls = null;

            if (HttpServletAttach.servletObject != null)
            {
                cls = HttpServletAttach.servletObject.getClass();
            }
            else
            {
                cls = this.getClass();
            }

            String resource = new StringBuffer().append("/").append(className.replace('.', '/')).append(".class").toString();

            URL url = cls.getResource(resource);

            if (url == null)
            {
                return "not found";
            }
            else
            {
                return url.getFile();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }

}

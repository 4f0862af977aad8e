/*
 * Trace packets are queued in one static, unbounded list shared by all callers. A daemon consumer
 * waits on that list, takes the oldest packet and sends it through AgentCore.traceSender. A packet
 * is sent only while the agent is enabled.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.core.AgentCore;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.FmeTracePacket;
import com.dalrimex.j2ee.agent.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class FemTraceThread extends Thread {

    private static List femQueue = new ArrayList();

    /**
     * The string is wrapped in an FmeTracePacket before it is queued.
     */
    public static void addFemObject(String o) {
        addFemObject(new FmeTracePacket(o));
    }

    public static void addFemObject(FmeTracePacket tracePacket) {
        synchronized (femQueue) {
            femQueue.add(tracePacket);
            // notify wakes one waiting consumer.
            femQueue.notify();
        }
    }

    public FemTraceThread(String threadName) {
        super(threadName);
        this.setDaemon(true);
    }

    public void run() {
        Object obj = null;
        while (true) {
            try {
                while (true) {
                    FmeTracePacket tracePacket = null;
                    synchronized (femQueue) {
                        // After a wake-up the packet stays null, so the next pass re-checks the
                        // size before removing anything.
                        if (femQueue.size() == 0) {
                            try {
                                femQueue.wait();
                            } catch (Exception e) {
                            }
                        } else {
                            // The send runs after the queue lock is released, so producers do not
                            // wait for it. Packets taken while the agent is disabled are dropped,
                            // not requeued.
                            tracePacket = (FmeTracePacket) femQueue.remove(0);
                        }
                    }
                    if (tracePacket != null && Config.isAgentEnabled()) {
                        AgentCore.traceSender.send(tracePacket.toPacket());
                    }
                }
            } catch (Throwable e) {
                // Any Throwable, including a send failure, is logged by message only, and the
                // outer loop resumes consuming.
                Logger.error(e.getMessage());
            }
        }
    }
}

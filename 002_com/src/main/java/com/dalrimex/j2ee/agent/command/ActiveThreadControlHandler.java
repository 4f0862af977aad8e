/*
 * Handles a remote request to show, interrupt or stop one active traced request. It reads a
 * command code, thread id, call time and transaction id from the header and looks for a matching
 * entry in TraceThread's active list. The reply starts with a found flag: 0 ends the reply, and 1
 * is followed by a status text or the entry's detail.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.IOException;
import java.util.List;

public class ActiveThreadControlHandler extends AbstractCommand {
	public static final String	ACTIVE_THREAD_CONTROL_NAME	= "ActiveThreadControl";

	public ActiveThreadControlHandler() {
		super(ACTIVE_THREAD_CONTROL_NAME);
	}

	@Override
	public void execute() throws IOException {
		TraceObjects toTobe = null;
		int command = -1;

		try {

			command = this.header.readInt();
			int rThreadId = this.header.readInt();
			long rCallTime = this.header.readLong();
			String txId = this.header.readString();
			// A non-empty txId makes the lookup match on transaction id plus start time; an empty
			// or null one matches on thread id plus start time.
			boolean isAliveTxId = StringUtil.isEmpty(txId) ? false : true;
			int activeCount = TraceThread.getActiveTraceObjectsCnt();
			if (Config._isDebugActiveThreadControl) {
				Logger.debug("ActiveThreadControl : cmd=" + command + ",  threadId=" + rThreadId + ", callTime=" + rCallTime + ",Active count=" + activeCount);
			}
			toTobe = findActiveTraceObject(command, rThreadId, rCallTime, txId, isAliveTxId);

			CommonByteArrayOutput resp = new CommonByteArrayOutput();
			// Only the 0 flag is sent when nothing matches.
			if (toTobe == null) {
				resp.writeDecimal(0);
				super.sendResponse(this.response.write(resp, true).toByteArray());
				return;
			}
			// The 1 flag is written before the switch, but an unknown command code falls to
			// default and sends no response at all.
			resp.writeDecimal(1);
			switch (command) {
				case 3: // stop

					try {
						toTobe.executionThread.stop();
					} catch (Exception e) {
						Logger.error(Util.excpetionToStacktraceString(e));
					}
					// The entry is cleared through TraceThread even when stop threw.
					TraceThread.clearThreadTraceObjects(toTobe);
					resp.writeText("Current Thread stop called");
					super.sendResponse(this.response.write(resp, true).toByteArray());

					break;

				case 2: // interrupt
					try {

						toTobe.executionThread.interrupt();
					} catch (Exception e) {
						Logger.error(Util.excpetionToStacktraceString(e));
					}
					// The reply is held back for one second after the interrupt call.
					Thread.sleep(1000);
					resp.writeText("Current Thread interrupt called");
					super.sendResponse(this.response.write(resp, true).toByteArray());

					break;

				case 1: // detail
					resp.write(toTobe.toProtocol30(true), true);
					super.sendResponse(this.response.write(resp, true).toByteArray());
					break;
				default:
					break;

			}
		} catch (Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}

	/**
	 * Scans the active list in order and returns the first entry whose start time equals callTime
	 * and whose txId (multiThread) or thread id matches, else null; e.g. an empty txId, threadId
	 * 12 and callTime 1000 match the entry with threadId 12 and sTime 1000.
	 */
	private TraceObjects findActiveTraceObject(int cmd, int threadId, long callTime, String txId, boolean multiThread) {
		List<TraceObjects> toArr = TraceThread.getActiveTraceObjects();
		TraceObjects _to = null;
		for (int i = 0; i < toArr.size(); i++) {
			_to = toArr.get(i);
			if (Config._isDebugActiveThreadControl) {
				StringBuffer sb = new StringBuffer();
				sb.append("S:(threadId=" + threadId + ",txId=" + txId + ",callTime=" + callTime + ")");
				sb.append("->A:(threadId=" + _to.threadId + ",txId=" + txId + ",callTime=" + _to.sTime + ")");
				Logger.debug(sb.toString());
			}

			if (multiThread) {
				if (_to.getTxId().equals(txId) && _to.sTime == callTime) {
					return _to;
				}
			} else {
				if (_to.threadId == threadId && _to.sTime == callTime) {
					return _to;
				}
			}
		} // end for
		return null;
	}
}

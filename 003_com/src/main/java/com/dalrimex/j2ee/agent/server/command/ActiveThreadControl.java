/*
 * Answers a request to inspect or control one traced thread that is currently active. It reads a
 * command, thread id, call time and transaction id from the request, then uses find to pick a
 * matching trace from TraceThread's active list. The reply starts with a found flag: 0 ends the
 * reply, and 1 is followed by the trace data, an interrupt or stop message, or nothing, depending
 * on the command.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.IOException;
import java.util.List;

public class ActiveThreadControl extends PacketProcessor{

	public static final String PROTOCOL_NAME = "ActiveThreadControl";	
	public ActiveThreadControl(){
		super(PROTOCOL_NAME);
	}
	public void process() throws IOException{
		int cmd = -1;
		int threadId   = -1;
		TraceObjects findTos  = null;
		try{
			// The four fields are read in a fixed order (command, thread id, call time,
			// transaction id), so this order must match the sender's.
			cmd      = cbi.readVarInt();
			threadId = cbi.readVarInt();
			long callTime = cbi.readVarLong();
			String txId = cbi.readString();
			
			// A non-empty transaction id switches the lookup to match on transaction id instead of
			// thread id; both modes still require the start time to equal callTime.
			boolean isTxId = !StringUtil.isEmpty(txId);
			
			int activeCnt     = TraceThread.getActiveTraceObjectsCnt();
			if(Config._isDebugActiveThreadControl){
				Logger.debug("ActiveThreadControl : cmd="+cmd+",  threadId="+threadId+", callTime="+callTime+",Active count="+activeCnt);
			}			
		
			findTos = find(cmd, threadId, callTime, txId, isTxId);
			CommonByteArrayOutput data = new CommonByteArrayOutput();
			// No match: the reply holds only the flag 0, and the method returns before the command
			// switch.
			if(findTos == null){
				//No Transaction found
				data.writeDecimal(0L);
				super.sendResponse(cbo.write(data,true).toByteArray());
				return;
			}
			// The flag 1 is written first, so the receiver can read it before the payload that
			// depends on the command.
			data.writeDecimal(1L);
			
			
			switch(cmd){
			case 1:{
				//read
				data.write(findTos.toProtocol30(true),true);
				break;
			}
			case 2:{
				//interrupt
				
				try{
					// An exception here is only logged, so the reply is still sent.
					findTos.executionThread.interrupt();
				}catch(Exception err){
					Logger.error(Util.excpetionToStacktraceString(err));
				}
				// The reply is held back for one second after the interrupt call.
				Thread.sleep(1000L);				
				data.writeText("Current Thread interrupt called");
				break;
			}
			case 3:{
				//stop
				
				try{
					findTos.executionThread.stop();
				}catch(Exception err){
					Logger.error(Util.excpetionToStacktraceString(err));
				}
				// The trace is cleared even if stop threw, because the exception above is caught
				// and logged.
				TraceThread.clearThreadTraceObjects(findTos);	
				data.writeText("Current Thread stop called");
				break;
			}
			// An unknown command leaves the reply with only the flag 1.
			default :{
				break;
			}
			}
			
			super.sendResponse(cbo.write(data,true).toByteArray());
			
			
		}catch(Throwable th){					
			Logger.error(Util.excpetionToStacktraceString(th));
		}
		
	}
	
	
	
	/**
	 * Scans the active traces in list order and returns the first match, or null. For example,
	 * with isTxId false, threadId 7 and callTime 1234 match a trace only when its threadId is 7
	 * and its sTime is 1234.
	 */
	private TraceObjects find(int cmd, int threadId,  long callTime, String txId, boolean isTxId){
		List<TraceObjects> activeThreads = TraceThread.getActiveTraceObjects();
		for (TraceObjects tos : activeThreads) {
			if(Config._isDebugActiveThreadControl){
				StringBuffer sb = new StringBuffer();					
				sb.append("S:(threadId="+threadId+",txId="+txId+",callTime="+callTime+")");			
				sb.append("->A:(threadId="+tos.threadId+",txId="+tos.getTxId()+",callTime="+tos.sTime+")");	
				Logger.debug(sb.toString());
			}
			if(isTxId){
				if(tos.getTxId().equals(txId) && tos.sTime == callTime){
					return tos;
				}
			}else{
				if(tos.threadId == threadId && tos.sTime == callTime){
					return tos;
				}
			}
		}
		
		return null;
	}

}

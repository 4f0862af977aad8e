/*
 * Starts one LogTailerThread per pair of client IP and requested file and reports its state.
 * Running tailers live in the static thLogTailMap, which admits no new entries once it holds 10. A
 * repeated request with the same key reuses the existing thread and returns its toProtocol text.
 * Every request refreshes the static checkTime, and cleanSession stops and removes all tailers
 * once 20 seconds or more have passed since the last request. The reply is a count followed by
 * that many text messages.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.LogTailerThread;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentLogFileLogTailer extends PacketProcessor {

	public static final String PROTOCOL_NAME = "AgentLogFileTailer";
	private String fileName = "";
	/**
	 * Shared by all instances; it maps the key from getUniquKey to its running LogTailerThread.
	 */
	public static Map thLogTailMap = new HashMap();
	/**
	 * Time of the most recent request, read by cleanSession.
	 */
	private static long checkTime = System.currentTimeMillis();
	public AgentLogFileLogTailer() {
		super(PROTOCOL_NAME);
	}

	public void process()   throws  IOException {
		byte[] bsContents = "LogTailFail".getBytes();
		byte opCode  = 86;
		boolean isReady  = false ;
		checkTime = System.currentTimeMillis();
		try {
			fileName =  cbi.readString();
			// only the plain name is used, so the tailed file stays inside the log directory
			String filefullPath = Config.getAgentLogDir() + File.separator
					+ (fileName == null ? null : new File(fileName).getName());
			// getUniquKey reads the fileName field, so it must be called after the field is set
			// from the request.
			String  key = getUniquKey();
			CommonByteArrayOutput result = new CommonByteArrayOutput();
			List<String> find  = new ArrayList() ;
			try {
				// The limit is checked before the key, so a client that already has a tailer still
				// gets the limit message, followed by its tailer state from the check below.
				if(thLogTailMap.size() >= 10 ){
					find.add("Exceeded Elevsior Agent Log Viewer : 10 ") ;
				}
				else if(!thLogTailMap.containsKey(key)){
					LogTailerThread  thLogtail    = new LogTailerThread();
					// The thread is started and registered only when setLogFileName reports it is
					// ready.
					isReady = thLogtail.setLogFileName(filefullPath);
					if(isReady){
						thLogtail.start();
						thLogTailMap.put(key, thLogtail);
					}else{
						find.add("is not Ready  Log Tailing") ;
					}
				}
				// An existing or newly started tailer adds its protocol text; otherwise "Not
				// Started Log Tail" follows any earlier message, so a reply carries one or two
				// messages.
				if(thLogTailMap.containsKey( key )){
					LogTailerThread  thOwner = (LogTailerThread )   thLogTailMap.get(key) ;
					find.add(thOwner.toProtocol());
				}else{
					find.add("Not Started Log Tail") ;
				}
			} catch (Exception e) {
				find.add("Agent File Read Error : " + e.getMessage()) ;
			}
			result.writeDecimal(find.size());
			for(String msg : find){
				result.writeText(msg);
			}
			super.sendResponse(cbo.write(result, true).toByteArray());
		}catch(Throwable th){
			Logger.error(Util.excpetionToStacktraceString(th));
		}
	}

	/**
	 * The key is the IP followed directly by the raw requested name, with no separator. The name
	 * is not reduced to its last path element, so "a/x.log" and "x.log" give different keys.
	 */
	private String getUniquKey(){
		String remoteUser = packet.ip;
		return remoteUser+fileName;
	}
	
	/**
	 * Entries are removed through the iterator while the map is walked, which avoids a
	 * ConcurrentModificationException.
	 */
	protected static void stopAll(){
		if(thLogTailMap.size() >0){
			Set keys = thLogTailMap.keySet();
			Iterator iter = keys.iterator();
			while(iter.hasNext()){
				String key = (String) iter.next();
				LogTailerThread thLogTail = (LogTailerThread) thLogTailMap.get(key);
				thLogTail.stopAll();
				iter.remove();
			}
		}
	}
	/**
	 * Example: with the last request at time t, a call at t+19,999 ms does nothing, while a call
	 * at t+20,000 ms stops every tailer.
	 */
	public static  void cleanSession(){
		long currnetTime =  System.currentTimeMillis();
		long diff = currnetTime-checkTime;
		if(diff>=20000){
			stopAll();
		}
	}
}

/*
 * Collects the classes the agent has recorded as loaded and sends them as one text reply. Each
 * class becomes eight '|'-separated fields, and the records are joined by '^'. The source list
 * depends on the Java version and on the dynamic profile mode. An empty list yields a single ERROR
 * record with the same eight fields, and any failure is only logged.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.quavilix.j2ee.agent.util.LoadingClassSet;
import com.dalrimex.j2ee.agent.bcel.BCELInst;
import com.dalrimex.j2ee.agent.bcel.BCELInst3;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.JavaChecker;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AgentLoadingClassList  extends PacketProcessor{

	public static final String PROTOCOL_NAME = "GetAgentLoadingClassList";	
	public AgentLoadingClassList(){
		super(PROTOCOL_NAME);
	}
	
	public void process()  throws IOException{
		byte opCode = 0x4C; // 0x4C is just ascii character of L
		
		try{
			StringBuffer sb = new StringBuffer();
			List alLoadClassList = null;
			
			// On newer Java versions the list comes from LoadingClassSet. Otherwise it comes from
			// one of the two BCEL instrumenters, chosen by the dynamic profile flag.
			if(JavaChecker.isMoreThanJava18()) {
				alLoadClassList = LoadingClassSet.getInstance().toList();
			}
			else {
				if(Config._dynamicProfileModeEnable)
					alLoadClassList = BCELInst3.loadingClassList;
				else
					alLoadClassList = BCELInst.loadingClassList;
			}
			
			// The date pattern contains a comma, so the time field holds one, but never '|' or
			// '^'.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
			
			int size = 0;
			
			size = alLoadClassList.size();
			
			LoadClass loadClass = null;
			for(int i=0; i<size; i++){
				loadClass = (LoadClass)alLoadClassList.get(i);
				String  classFileName = loadClass.getFileName();
				
				// '^' goes only between records, so there is none before the first or after the
				// last.
				if(i != 0) sb.append("^");
				sb.append(dateFormat.format(new Date(loadClass.getLoadingTime()))); 	sb.append("|");
				sb.append(loadClass.isInjection());						sb.append("|");
				sb.append(loadClass.loadingCount);                      sb.append("|");
				sb.append(loadClass.getSize());						    sb.append("|");
				sb.append(loadClass.getInstSize());						sb.append("|");
				sb.append(loadClass.getClassName());                    sb.append("|");
				// A null file name becomes a single space, which keeps all eight fields present.
				sb.append(classFileName == null ? " ":classFileName);   sb.append("|");
				sb.append(loadClass.getCallerClassName());
			}
			
			// The buffer is empty only when the list has no entries, since every record appends
			// fields.
			if(sb.length() <= 0 ){
				sb.append("ERROR");                    sb.append("|");
				sb.append(false);					   sb.append("|");
				sb.append("0");                        sb.append("|");
				sb.append("0"); 					   sb.append("|");
				sb.append("0"); 					   sb.append("|");
				sb.append("Load Class read error");    sb.append("|");
				sb.append(" ");                        sb.append("|");
				sb.append(" ");
			}

			cbo.write(new CommonByteArrayOutput().writeText(sb.toString()),true);
			
			super.sendResponse(cbo.toByteArray());
			
			
		}catch(Throwable th){
			Logger.error(Util.excpetionToStacktraceString(th));
		}	
	}
	
}

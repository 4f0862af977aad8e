/*
 * Replies with the list of classes recorded as loaded, one record per class joined by "^". Each
 * record has eight "|"-separated fields: load time, injection flag, loading count, size,
 * instrumented size, class name, file name and caller class name. The source list depends on the
 * Java version and on Config._dynamicProfileModeEnable.
 */
package com.dalrimex.j2ee.agent.command;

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

/**
 * 로딩하고 있는 클래스 리스트를 조회 합니다. 
 * 
 *
 */ 
public class GetAgentLoadingClassListCommand extends AbstractCommand {
	public static final String COMMAND_NAME = "GetAgentLoadingClassList";
	
	public GetAgentLoadingClassListCommand(){
		super(COMMAND_NAME);
	}
	
	public void execute() throws IOException {
		try {
			StringBuffer responseBody = new StringBuffer();
			List classList = null;
			// When isMoreThanJava18 is true the list comes from LoadingClassSet; otherwise it
			// comes from BCELInst3 in dynamic profile mode and from BCELInst in the other case.
			if (JavaChecker.isMoreThanJava18() ){
				classList = LoadingClassSet.getInstance().toList();				
			} else if(Config._dynamicProfileModeEnable){
				classList = BCELInst3.loadingClassList;
			} else {
				classList = BCELInst.loadingClassList;
			} 
			// The comma inside the time pattern separates date from time, so the field itself
			// holds neither "|" nor "^".
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss") ;
			int index = 0;
			int size = classList.size();
			Date date = null;
			for (int i = 0; i < size ; i++ ) {
				LoadClass loadClass = (LoadClass)classList.get(i);
				String fileName = loadClass.getFileName() ;
				// The "^" goes before every record except the first, so the body has no leading or
				// trailing separator.
				if (i !=0 ) {
					responseBody.append("^"); 
				}
				responseBody.append(dateFormat.format(new java.util.Date(loadClass.getLoadingTime()))) ;
				responseBody.append("|").append(loadClass.isInjection()) ;
				responseBody.append("|").append(loadClass.loadingCount) ;
				responseBody.append("|").append(loadClass.getSize()) ;
				responseBody.append("|").append(loadClass .getInstSize()  );
				responseBody.append("|").append(loadClass.getClassName()) ;
				// A missing file name is sent as one space so that every record keeps eight
				// fields.
				responseBody.append("|").append(fileName == null ? " " : fileName) ;
				responseBody.append("|").append(loadClass.getCallerClassName()) ;
			}
			// An empty list yields one placeholder record whose first field is "ERROR", keeping
			// the same eight-field layout.
			if (responseBody.length() <= 0) {
				responseBody.append("ERROR"); 
				responseBody.append("|").append(false) ;
				responseBody.append("|").append("0") ;
				responseBody.append("|").append("0") ;
				responseBody.append("|").append("0") ;
				responseBody.append("|").append("Load Class read error") ;
				responseBody.append("|").append(" ") ;
				responseBody.append("|").append(" ") ;
			}
		  	CommonByteArrayOutput writer = new CommonByteArrayOutput();

			// 바디를 만든다 
			writer.writeText(responseBody.toString());
			
			// 응답 데이터 전송 
			this.response.write(writer, true);
			this.sendResponse(this.response.toByteArray());

		} catch (Throwable t) {
			// Failures are logged with a stack trace and no reply is sent.
			Logger.error(  Util.excpetionToStacktraceString(t));
		}
	}
}

package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.thread.TraceThread;

import java.sql.CallableStatement;
import java.sql.Connection;

/**
 * 데이터베이스에 접속된 Connection의 정보 세팅 관련 유틸리티
 * 
 */
public class DBUtil {
	
	/**
	 * Connection에 모듈 정보(module, action)를 등록한다.
	 * 
	 * @param conn
	 * @param module
	 * @param action
	 * @return 성공/실패 여부
	 */
	public static boolean setApplicationModuleInfo(Connection conn, String module, String action) {
		
		CallableStatement cstmt = null;	

		if( conn==null ) {
			return false;
		}

		try {
			// Any failure, including one from prepareCall, returns false instead of throwing.
			cstmt = conn.prepareCall("{call SyS.DBMS_APPLICATION_INFO.SET_MODULE( ?, ? )}");
			cstmt.setString(1, module);
			cstmt.setString(2, action);
			
			cstmt.executeQuery();
			cstmt.close();
		} catch (Exception e) {
			if (cstmt != null) try { cstmt.close(); } catch (Exception ignored) {}
			return false;
		}

		return true;
	}

	/**
	 * Connection에 클라이언트 정보를 등록한다. 설정에 따라 CLIENT_INFO 또는 세션 IDENTIFIER로 등록하며,
	 * 등록 중에는 현재 스레드의 트레이스를 끈다.
	 * 
	 * @param conn
	 * @param appInfo
	 * @return 성공/실패 여부
	 */

	public static boolean setApplicationClientInfo(Connection conn, String appInfo) {
		
		CallableStatement cstmt = null;	
		if( conn==null ) {
			return false;
		}
		
		// Without trace objects for the current thread, nothing is registered.
		TraceObjects tos = TraceThread.getThreadTraceObjects();

		if( tos==null ) {
			return false;
		}
		
		try {
			
			// Tracing is off while the agent's own call runs. It is switched back on on both the
			// success path and the exception path.
			tos.traceEnable =false;
						
			// Type 1 selects CLIENT_INFO. Any other value uses the session identifier.
			if (Config.traceJdbcApplicationInfoType == 1 ){
				cstmt = conn.prepareCall("{call SyS.DBMS_APPLICATION_INFO.SET_CLIENT_INFO( ? )}");
			} else {
				cstmt = conn.prepareCall("{call SyS.DBMS_SESSION.SET_IDENTIFIER( ? )}");
			}

			cstmt.setString(1, appInfo);
			cstmt.executeQuery();

			cstmt.close();
			
			tos.traceEnable =true;

		} catch (Exception e) {
			if (cstmt != null) try { cstmt.close(); } catch (Exception ignored) {}
			tos.traceEnable =true;
			return false;
		}

		return true;

	}
}

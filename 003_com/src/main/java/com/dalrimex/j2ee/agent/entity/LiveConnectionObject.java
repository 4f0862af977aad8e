/*
 * Tracks one pooled database connection identity. For Oracle connections, when
 * Config.wasDatabaseinformationTrace is on, it reads a relation value from the database and caches
 * it. Connections wait in alConnList, added through the constructors or addConnection.
 * getRelationInfo drains that list and queries each open connection through setRelationInfoData
 * until a value other than "Unknown" is cached. getDBName builds a '^'-joined identity string.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class LiveConnectionObject {
	public int status;
	public int countLive=1;
	public int countUsed=0;
	// 연결에 대한 고유키
	public String poolKey;
	// 사용한 UserName
	public String userName;
	public String url;
	public String poolName=null;
	// 연결이 생성된 시간
	public long cTime=System.currentTimeMillis();
	// 연결이 종료된 시간 
	public long rTime;
	public String sessionId;
	boolean bReadRelationInfo=false;
	private String productName="Unknown";
	private String relationInfo="Unknown";
	public String relationInfo2="Unknown";
	private int relationInfoCheckCount=0;
	/**
	 * Connections waiting for a relation lookup; replaced with an empty list on every
	 * getRelationInfo call.
	 */
	private ArrayList alConnList=new ArrayList();

	public LiveConnectionObject(String prdName, String url, String userName, String poolKey, Connection conn) {
		productName=prdName;
		this.userName=userName;
		this.url=url;
		this.poolKey=poolKey;
		addConnection(conn);
	}
	
	/**
	 * This constructor leaves productName as "Unknown", so getRelationInfo never queries for
	 * objects built with it.
	 */
	public LiveConnectionObject(String url, String userName, String poolKey, Connection conn) {
		this.userName=userName;
		this.url=url;
		this.poolKey=poolKey;
		addConnection(conn);
	}
	
	public void addConnection(Connection conn) {
		alConnList.add(conn);
	}
	
	public String getRelationInfo() {
		ArrayList alConnTmp=alConnList;
		// The list is swapped out before any early return, so waiting connections are dropped even
		// when no query runs.
		alConnList=new ArrayList();
		if(alConnTmp.size()==0)
			return relationInfo;

		if(!Config.wasDatabaseinformationTrace)
			return relationInfo;
		// 이미 얻은 relation정보가 있으면 추가 설정하지 않음 
		if(!relationInfo.equals("Unknown")) 
			return relationInfo;

		// The name is upper-cased first, so "oracle" also qualifies.
		boolean isOracle=productName.toUpperCase().equals("ORACLE");
		if(!isOracle)
			return relationInfo;
		
		for(int i=0;i<alConnTmp.size();i++) {
			try {
				Connection conn=(Connection)alConnTmp.get(i);
				if(conn!=null&&!conn.isClosed()) {
					setRelationInfoData(conn,true);				
				}
				
			} catch(Exception ex) {
				Logger.error("DB Releation info Error:"+ex.getMessage());
				return relationInfo;
			}			
		}

		return relationInfo;
	}

	/**
 	 * SELECT SYS_CONTEXT('QUAVILIX_CTX', SYS_CONTEXT('USERENV','INSTANCE')) RELATION_INFO
 	 * FROM DUAL 
 	 * 을 호출해서 relation 정보를 얻는다.
 	 */
	public void setRelationInfoData(Connection conn, boolean isAutoCheck) {
		if(!Config.wasDatabaseinformationTrace)
			return;
		// 이미 얻은 relation정보가 있으면 3번 추가 설정하고 그외에는 얻지 않음 
		if(!this.relationInfo.equals("Unknown") && relationInfoCheckCount>3)
			return;
		
		// Only manual calls raise the count; automatic checks from getRelationInfo never do. After
		// four manual calls, once a value is cached, later calls return early.
		if(!isAutoCheck)
			relationInfoCheckCount++;
		
		String relationInfo = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT SYS_CONTEXT('QUAVILIX_CTX', SYS_CONTEXT('USERENV','INSTANCE')) RELATION_INFO FROM DUAL");
			rs = pstmt.executeQuery();
			if(rs.next()){
				relationInfo = rs.getString(1);
				// A null result leaves the cached value and relationInfo2 unchanged.
				if(relationInfo!=null){
					this.relationInfo=relationInfo;
					relationInfo2=Util.replace(relationInfo,"^","$");
				}
			} 
        }catch(Exception e){
        	Logger.warn(e.getMessage());      
		}finally{
			try { if(rs!=null) rs.close(); } catch(Exception e) { Logger.warn(e.getMessage()); }
			try { if(pstmt!=null) pstmt.close(); } catch(Exception e) { Logger.warn(e.getMessage()); }
		}
	}

	
	public String getDBName() {
		StringBuffer sb=new StringBuffer();
		// For example poolKey "k", no poolName, url "u" and user "x" give "k^none^u^x".
		sb.append(poolKey);
		sb.append("^");
		if(poolName!=null)
			sb.append(poolName);
		else
			sb.append("none");
		sb.append("^");
		sb.append(url);
		sb.append("^");
		sb.append(userName);
		return sb.toString();
	}
}

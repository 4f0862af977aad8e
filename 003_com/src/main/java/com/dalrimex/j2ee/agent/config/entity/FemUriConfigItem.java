/*
 * Parses one comma-separated rule of four fields (URI, domain, client IP, query-string fragment)
 * and tests a TraceObjects request against it. parseConfig must run first. It stores each field as
 * an exact value, as a prefix and/or suffix split at a '*', or as null when the field is a lone
 * '*'. match then requires every non-null field to agree. It checks the URI, domain, client IP and
 * query string in that order and returns false at the first mismatch.
 */
package com.dalrimex.j2ee.agent.config.entity;

import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;

public class FemUriConfigItem {
	private String configRecord=null;
	private String uriPattern=null;
	private String uriPrefixPattern=null;
	private String uriPostfixPattern=null;
	private String domainPattern=null;
	private String domainPrefixPattern=null;
	private String domainPostfixPattern=null;
	private String clientIpPattern=null;
	private String clientIpPrefixPattern=null;
	private String clientIpPostfixPattern=null;
	private String parameterPattern=null;
	
	public boolean parseConfig(String configRecord) {
		int pos=0;
		if(configRecord==null||configRecord.trim().equals("")) {
			return false;
		}
			
		this.configRecord=configRecord;
		// String.split drops trailing empty fields, so a record ending in a comma yields fewer
		// than four parts and is rejected.
		String str[]=configRecord.split(",");
		
		if(str.length!=4) {
			Logger.warn("FemUriConfig parse error ["+configRecord+"]");
			return false;
		}
		
		try {
			uriPattern=str[pos++].trim();
			// URI 패턴은 '*' 단독일 수 없음
			if(uriPattern==null||uriPattern.equals("*")) {
				Logger.warn("FemUriConfig parse error is null or '*' ["+configRecord+"]");
				return false;
			}
			// For the other three fields a lone '*' becomes null, which match treats as matching
			// any value.
			domainPattern=str[pos++].trim();
			if(domainPattern.equals("*"))
				domainPattern=null;
			clientIpPattern=str[pos++].trim();
			if(clientIpPattern.equals("*"))
				clientIpPattern=null;
			parameterPattern=str[pos++].trim();
			if(parameterPattern.equals("*"))
				parameterPattern=null;
			
			// URI패턴 추출
			if(uriPattern.startsWith("*")) {
				uriPostfixPattern=uriPattern.substring(1);
			} else if(uriPattern.endsWith("*")) {
				uriPrefixPattern=uriPattern.substring(0,uriPattern.length()-1);
			} else if(uriPattern.indexOf("*")!=-1) {
				int idx=uriPattern.indexOf("*");
				uriPrefixPattern=uriPattern.substring(0,idx);
				uriPostfixPattern=uriPattern.substring(idx+1);
			}
			// domain 패턴 추출
			if(domainPattern!=null) {
				if(domainPattern.startsWith("*")) {
					domainPostfixPattern=domainPattern.substring(1);
				} else if(domainPattern.endsWith("*")) {
					domainPrefixPattern=domainPattern.substring(0,domainPattern.length()-1);
				} else if(domainPattern.indexOf("*")!=-1) {
					int idx=domainPattern.indexOf("*");
					domainPrefixPattern=domainPattern.substring(0,idx);
					domainPostfixPattern=domainPattern.substring(idx+1);
				}
			}
			// clientIP 패턴 추출
			if(clientIpPattern!=null) {
				if(clientIpPattern.startsWith("*")) {
					clientIpPostfixPattern=clientIpPattern.substring(1);
				} else if(clientIpPattern.endsWith("*")) {
					clientIpPrefixPattern=clientIpPattern.substring(0,clientIpPattern.length()-1);
				} else if(clientIpPattern.indexOf("*")!=-1) {
					int idx=clientIpPattern.indexOf("*");
					clientIpPrefixPattern=clientIpPattern.substring(0,idx);
					clientIpPostfixPattern=clientIpPattern.substring(idx+1);
				}
			}
		} catch(Exception ex) {
			Logger.warn("FemUriConfig parse error["+configRecord+"] "+ex.getMessage()); 
			return false;
		} 
		
		return true;
	}
	
	/**
	 * In this sample run "*test.jsp" becomes a suffix test that "/test/test.jsp" passes, and
	 * domain and client IP compare exactly. "abb" occurs inside "aabbdd", so it prints match=true.
	 */
	public static void main(String arg[]) {
		FemUriConfigItem fuci=null;
		fuci=new FemUriConfigItem();
		fuci.parseConfig("*test.jsp,192.168.0.111,127.0.0.1,abb");
		TraceObjects tos=new TraceObjects();
		tos.uri="/test/test.jsp";
		tos.domainName="192.168.0.111";
		tos.clientIP="127.0.0.1";
		tos.setQueryString("aabbdd");
		System.out.println("match="+fuci.match(tos));
	}
	
	/**
	 * Every check can only reject, and a request that passes all four reaches the final return and
	 * matches. An empty or null URI never matches.
	 */
	public boolean match(TraceObjects tos) {
		String uri=tos.uri;
		String domainName=tos.domainName;
		String clientIP=tos.clientIP;
		String parameter=tos.getQueryString();
		try {
			if(Console.isDebug())
				Logger.debug("uri match uri="+uri+", pattern="+uriPattern+", uriPrefixPattern="+uriPrefixPattern+", uriPostfixPattern="+uriPostfixPattern);
			// URI Pattern 검색 
			if(uri==null||uri.equals(""))
				return false;
			
			if(uriPrefixPattern==null&&uriPostfixPattern==null) {
				if(!uri.equals(uriPattern)) {
					return false;
				}
			} else {
				// Prefix and suffix are tested independently, so with both set the URI must start
				// with one and end with the other.
				if(uriPrefixPattern!=null) {
					if(!uri.startsWith(uriPrefixPattern))
						return false;
				}
				if(uriPostfixPattern!=null) {
					if(!uri.endsWith(uriPostfixPattern))
						return false;
				}
			}
			// domain 패턴 검색
			if(Console.isDebug())
				Logger.debug("domain match domainName="+domainName+", domainPattern="+domainPattern+", domainPrefixPattern="+domainPrefixPattern+", domainPostfixPattern="+domainPostfixPattern);
			// A null pattern skips this check, while a set pattern rejects a missing or empty
			// domain name.
			if(domainPattern!=null) {
				if(domainName==null||domainName.equals(""))
					return false;
				if(domainPrefixPattern==null&&domainPostfixPattern==null) {
					if(!domainName.equals(domainPattern))
						return false;
				} else {
					if(domainPrefixPattern!=null) {
						if(!domainName.startsWith(domainPrefixPattern))
							return false;
					}
					if(domainPostfixPattern!=null) {
						if(!domainName.endsWith(domainPostfixPattern))
							return false;
					}
				}
			}
			// clientIP 패턴 검색
			if(Console.isDebug())
				Logger.debug("clientIP match clientIP="+clientIP+", clientIpPattern="+clientIpPattern+", clientIpPrefixPattern="+clientIpPrefixPattern+", clientIpPostfixPattern="+clientIpPostfixPattern);
			// Same rule as the domain check, applied to the client IP.
			if(clientIpPattern!=null) {
				if(clientIP==null||clientIP.equals(""))
					return false;
				if(clientIpPrefixPattern==null&&clientIpPostfixPattern==null) {
					if(!clientIP.equals(clientIpPattern))
						return false;
				} else {
					if(clientIpPrefixPattern!=null) {
						if(!clientIP.startsWith(clientIpPrefixPattern))
							return false;
					}
					if(clientIpPostfixPattern!=null) {
						if(!clientIP.endsWith(clientIpPostfixPattern))
							return false;
					}
				}
			}
			// parameter 검색
			if(Console.isDebug())
				Logger.debug("Parameter match");
			// This is a substring test. A null query string fails when a parameter pattern is set.
			if(parameterPattern!=null) {
				if(parameter==null||parameter.indexOf(parameterPattern)==-1)
					return false;
			}
		} catch(Exception ex) {
			Logger.warn("FemUriConfig match error["+configRecord+"] "+ex.getMessage()); 			
		}
		if(Console.isDebug())
			Logger.debug("Pattern Matching Sucess");
		return true;
	}
	
	@Override
	public String toString() {
		// Returns the raw record, which FemUriConfig.loggingInfo prints for each rule. It stays
		// null until parseConfig is given a non-blank record.
		return configRecord;
	}
}

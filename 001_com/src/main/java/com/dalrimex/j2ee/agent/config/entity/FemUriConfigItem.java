/*
 * Parses one rule made of four comma-separated fields (URI, domain, client IP and parameter text)
 * and tests a traced request against it. parseConfig fills the pattern fields and splits each
 * pattern at its first '*' into a prefix and a suffix, and match reads those fields, so a
 * successful parse has to come before matching. A field that is exactly '*' becomes null, which
 * means any value, except for the URI, which must be given. match checks the URI, then the domain,
 * then the client IP, then the parameter, and returns false at the first mismatch.
 */
package com.dalrimex.j2ee.agent.config.entity;

import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;

public class FemUriConfigItem {

	/**
	 * Kept for toString and for log messages.
	 */
	private String rawConfig = null;

	/**
	 * When both the prefix and the suffix are null, the whole pattern must match exactly.
	 * Otherwise, each one that is set is tested.
	 */
	private String uriPattern = null;
	private String uriPrefix = null;
	private String uriSuffix = null;

	private String domainPattern = null;
	private String domainPrefix = null;
	private String domainSuffix = null;

	private String clientIpPattern = null;
	private String clientIpPrefix = null;
	private String clientIpSuffix = null;

	/**
	 * Matched as a plain substring of the query string. A '*' in this field is only special when
	 * it is the whole field.
	 */
	private String paramPattern = null;

	// Expects "uri,domain,clientIp,param"; '*' as a whole field means "any",
	// a leading, trailing or inner '*' splits the pattern into prefix and suffix.
	public boolean parseConfig(String uriConfigString) {
		if (uriConfigString == null || uriConfigString.trim().equals("")) return false;

		this.rawConfig = uriConfigString;

		// split drops trailing empty fields, so a,b,c, gives 3 tokens and the rule is rejected.
		String[] tokens = uriConfigString.split(",");
		int tidx = 0;

		if (tokens.length != 4) {
			Logger.warn(new StringBuffer("FemUriConfig parse error ")
			.append("[").append(uriConfigString).append("]").toString());
			return false;
		}

		try {
			this.uriPattern = tokens[tidx++].trim();
			// A URI of just '*' is refused, while the domain, the IP and the parameter may each be
			// '*'.
			if(this.uriPattern == null || this.uriPattern.equals("*")) {
				Logger.warn(new StringBuffer("FemUriConfig parse error is null or '*' ")
				.append("[").append(uriConfigString).append("]").toString());
				return false;
			}
			this.domainPattern = tokens[tidx++].trim();

			if (this.domainPattern.equals("*")) this.domainPattern = null;

			this.clientIpPattern = tokens[tidx++].trim();
			if (this.clientIpPattern.equals("*")) this.clientIpPattern = null;

			this.paramPattern = tokens[tidx++].trim();
			if (this.paramPattern.equals("*")) this.paramPattern = null;

			if (this.uriPattern.startsWith("*")) {
                this.uriSuffix = this.uriPattern.substring(1);
            } else if (this.uriPattern.endsWith("*")){
                this.uriPrefix = this.uriPattern.substring(0, this.uriPattern.length() - 1);
            } else if (this.uriPattern.indexOf("*") != -1){
                int starPos = this.uriPattern.indexOf("*");

                this.uriPrefix = this.uriPattern.substring(0, starPos);
                this.uriSuffix = this.uriPattern.substring(starPos + 1);
            }

			// Split by the same rules as the URI, once a domain of '*' has become null.
			if (this.domainPattern != null) {
				if (this.domainPattern.startsWith("*")) {
	                this.domainSuffix = this.domainPattern.substring(1);
	            } else if (this.domainPattern.endsWith("*")){
	                this.domainPrefix = this.domainPattern.substring(0, this.domainPattern.length() - 1);
	            } else if (this.domainPattern.indexOf("*") != -1){
	                int starPos = this.domainPattern.indexOf("*");

	                this.domainPrefix = this.domainPattern.substring(0, starPos);
	                this.domainSuffix = this.domainPattern.substring(starPos + 1);
	            }
			}

			// Split by the same rules as the URI, once an IP of '*' has become null.
			if (this.clientIpPattern != null) {
				if (this.clientIpPattern.startsWith("*")) {
	                this.clientIpSuffix = this.clientIpPattern.substring(1);
	            } else if (this.clientIpPattern.endsWith("*")){
	                this.clientIpPrefix = this.clientIpPattern.substring(0, this.clientIpPattern.length() - 1);
	            } else if (this.clientIpPattern.indexOf("*") != -1){
	                int starPos = this.clientIpPattern.indexOf("*");

	                this.clientIpPrefix = this.clientIpPattern.substring(0, starPos);
	                this.clientIpSuffix = this.clientIpPattern.substring(starPos + 1);
	            }
			}

			return true;
		} catch (Exception e) {
			Logger.warn(new StringBuffer("FemUriConfig parse error")
			.append("[").append(uriConfigString).append("] ")
			.append(e.getMessage()).toString());
		}

		return false;
	}

	/**
	 * A manual check that parses a sample rule with a leading-star URI and prints whether a sample
	 * request matches it.
	 */
	public static void main(String[] s) {
		String originUrl = null;
		String userAgent = null;

		FemUriConfigItem item = new FemUriConfigItem();
		item.parseConfig("*test.jsp,192.168.0.111,127.0.0.1,abb");

		TraceObjects to = new TraceObjects();
		to.uri = "/test/test.jsp";
		to.domainName = "192.168.0.111";
		to.clientIP = "127.0.0.1";
		to.setQueryString("aabbdd");

		System.out.println(new StringBuffer("match=").append(item.match(to)).toString());
	}

	/**
	 * The prefix and the suffix are each tested against the whole value, so /a*.do accepts
	 * /a/list.do.
	 */
	public boolean match(TraceObjects traceObjects) {
		String uri = traceObjects.uri;
		String domainName = traceObjects.domainName;
		String clientIP = traceObjects.clientIP;
		String queryString = traceObjects.getQueryString();

		try {

			if (Console.isDebug()) {
				Logger.debug(new StringBuffer("uri match ").append("uri=").append(uri)
				 .append(", pattern=").append(this.uriPattern)
				 .append(", uriPrefixPattern=").append(this.uriPrefix)
				 .append(", uriPostfixPattern=").append(this.uriSuffix).toString());
			}

			// A null or empty URI never matches any rule.
			if (uri == null || uri.equals("")) return false;

			if (this.uriPrefix == null && this.uriSuffix == null) {
				if (!uri.equals(this.uriPattern)) return false;
			} else {
				if (this.uriPrefix != null && !uri.startsWith(this.uriPrefix)) return false;
				if (this.uriSuffix != null && !uri.endsWith(this.uriSuffix)) return false;
			}

			if (Console.isDebug()) {
				Logger.debug(new StringBuffer("domain match ").append("domainName=")
					.append(domainName).append(", domainPattern=")
					.append(this.domainPattern).append(", domainPrefixPattern=")
					.append(this.domainPrefix).append(", domainPostfixPattern=")
					.append(this.domainSuffix).toString());
			}

			// A null pattern accepts any domain, even a missing one. A set pattern needs a
			// non-empty domain.
			if (this.domainPattern != null) {
				if (domainName == null || domainName.equals("")) return false;
				if (this.domainPrefix == null && this.domainSuffix == null) {
					if (!domainName.equals(this.domainPattern)) return false;
				} else {
					if (this.domainPrefix != null && !domainName.startsWith(this.domainPrefix)) return false;
					if (this.domainSuffix != null && !domainName.endsWith(this.domainSuffix)) return false;
				}
			}

			if (Console.isDebug()) {
				Logger.debug(new StringBuffer("clientIP match ").append("clientIP=")
					.append(clientIP).append(", clientIpPattern=")
					.append(this.clientIpPattern).append(", clientIpPrefixPattern=")
					.append(this.clientIpPrefix).append(", clientIpPostfixPattern=")
					.append(this.clientIpSuffix).toString());
			}

			// A null pattern accepts any client IP. A set pattern needs a non-empty address.
			if (this.clientIpPattern != null) {
				if (clientIP == null || clientIP.equals("")) return false;
				if (this.clientIpPrefix == null && this.clientIpSuffix == null) {
					if (!clientIP.equals(this.clientIpPattern)) return false;
				} else {
					if (this.clientIpPrefix != null && !clientIP.startsWith(this.clientIpPrefix)) return false;
					if (this.clientIpSuffix != null && !clientIP.endsWith(this.clientIpSuffix)) return false;
				}
			}

			if (Console.isDebug()) {
				Logger.debug("Parameter match");
			}
			if (this.paramPattern != null) {
				// A substring test, so the pattern abb matches the query aabbdd.
				if (queryString == null || queryString.indexOf(this.paramPattern) == -1) return false;
			}


		} catch (Exception e) {
			Logger.warn(new StringBuffer("FemUriConfig match error")
			.append("[").append(rawConfig).append("] ")
			.append(e.getMessage()).toString());
		}


		if (Console.isDebug()) {
			Logger.debug("Pattern Matching Sucess");
		}

		return true;
	}

	/**
	 * Returns the string exactly as it was given to parseConfig, or null if no parse has run yet.
	 */
	public String toString() {
		return rawConfig;
	}

}

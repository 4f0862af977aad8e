/*
 * Parses one colon-separated setting of the form
 * className:methodName:capturePosition:attachUri[:userIdType] into fields that the getters expose.
 * For example, "a.B:run:2:t:P" gives className a.B, methodName run, capture position 2, attachUri
 * true, classMethodName a.B.run and principal user-id capture.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.log.Logger;

import java.util.StringTokenizer;

public class Apc2MethodConfig {
	private String methodName = null;
	private String className = null;
	private String classMethodName = null;
	private int capturePosition = 1;
	private boolean attachUri = false;
	// user id capture type: F (not captured), P or R
	private String userIdCaptureType = "F";

	/**
	 * Returns false, and logs the expected format, when there are fewer than four tokens.
	 * StringTokenizer skips empty fields, so "a::b" counts as only two tokens. A bad number also
	 * returns false, but className and methodName have already been set by then.
	 */
	public boolean parse(String config) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(config.trim(), ":");
			if (tokenizer.countTokens() < 4) {
				Logger.warn("Apc2MethodConfig is not vaild  :" + config
						+ "\nUsage :className:methodName:capture position"
						+ ":Attach URI(T/F):UserId(F/P/R)");
				return false;
			}

			className = tokenizer.nextToken();
			methodName = tokenizer.nextToken();
			capturePosition = Integer.parseInt(tokenizer.nextToken());
			// Any value other than T or t gives false.
			attachUri = (tokenizer.nextToken().toUpperCase()).equals("T");
			classMethodName = className + "." + methodName;
			if (tokenizer.hasMoreTokens()) {
				// The fifth token is stored exactly as given, case-sensitive, and any tokens after
				// it are ignored.
				userIdCaptureType = tokenizer.nextToken();
			}

			Logger.info("Apc2MethodConfig parseConfig ");
			Logger.info("->className=" + className);
			Logger.info("->methodName=" + methodName);
			Logger.info("->capturePosition=" + capturePosition);
			Logger.info("->attachURI=" + attachUri);
			Logger.info("->userIdCaptureType=" + userIdCaptureType);
			return true;
		} catch (Exception e) {
			Logger.error("Loading config error : " + config + " : "
					+ e.getMessage());
			return false;
		}
	}

	public int getCapturePosition() {
		return this.capturePosition;
	}

	public String getClassName() {
		return className;
	}

	public String getUserIdCaptureType() {
		return userIdCaptureType;
	}

	/**
	 * Any value other than an exact "F" counts as captured, including a lowercase "p" that neither
	 * isUserIdRead nor isUserIdPrincipal matches.
	 */
	public boolean isUserIdCaptured() {
		if (userIdCaptureType.equals("F")) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isUserIdRead() {
		if (userIdCaptureType.equals("R")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isUserIdPrincipal() {
		if (userIdCaptureType.equals("P")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAttachUri() {
		return attachUri;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getClassMethodName() {
		return classMethodName;
	}

}

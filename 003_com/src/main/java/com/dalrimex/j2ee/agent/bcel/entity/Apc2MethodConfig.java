/*
 * Parses one colon-separated record "className:methodName:capturePosition:T/F[:userId]" into
 * fields and exposes them. The three user-id checks all read userIdCaptureType, which defaults to
 * "F", so isUserIdCapture is false until a record supplies another code.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.log.Logger;

import java.util.StringTokenizer;

public class Apc2MethodConfig {
	private String methodName = null;
	private String className = null;
	private String classMethodName = null;
	private int capturePosition = 1;
	private boolean attachURI = false;
	private String userIdCaptureType = "F";

	public boolean parseConfig(String config) {
		try {
			// StringTokenizer skips empty tokens, so "a::b:1:T" counts as four tokens, with
			// className "a" and methodName "b"; tokens after the fifth are ignored.
			StringTokenizer st = new StringTokenizer(config.trim(), ":");
			if (st.countTokens() < 4) {
				Logger.warn(new StringBuilder()
						.append("Apc2MethodConfig is not vaild  :")
						.append(config)
						.append("\nUsage :className:methodName:capture position:Attach URI(T/F):UserId(F/P/R)")
						.toString());
				return false;
			}
			this.className = st.nextToken();
			this.methodName = st.nextToken();
			// A non-numeric position throws and is caught below; className and methodName keep the
			// values already assigned, and the method returns false.
			this.capturePosition = Integer.parseInt(st.nextToken());
			// Any value other than "T" or "t" makes attachURI false.
			this.attachURI = st.nextToken().toUpperCase().equals("T");
			this.classMethodName = (this.className + "." + this.methodName);
			if (st.hasMoreTokens()) {
				// Stored without case change, so "r" matches none of F, P or R: isUserIdCapture is
				// true while both the return-value and parameter checks are false.
				this.userIdCaptureType = st.nextToken();
			}
			Logger.info("Apc2MethodConfig parseConfig ");
			Logger.info("->className=" + this.className);
			Logger.info("->methodName=" + this.methodName);
			Logger.info("->capturePosition=" + this.capturePosition);
			Logger.info("->attachURI=" + this.attachURI);
			Logger.info("->userIdCaptureType=" + this.userIdCaptureType);
			return true;
		} catch (Exception e) {
			Logger.error(new StringBuilder().append("Loading config error : ")
					.append(config).append(" : ").append(e.getMessage())
					.toString());
		}
		return false;
	}

	public int getCapturePosition() {
		return this.capturePosition;
	}

	public String getClassName() {
		return this.className;
	}

	public String getUserIdCaptureType() {
		return this.userIdCaptureType;
	}

	public boolean isUserIdCapture() {
		if (this.userIdCaptureType.equals("F")) {
			return false;
		}
		return true;
	}

	public boolean isReturnValueUserIdCapture() {
		if (this.userIdCaptureType.equals("R")) {
			return true;
		}
		return false;
	}

	public boolean isParameterValueUserIdCapture() {
		if (this.userIdCaptureType.equals("P")) {
			return true;
		}
		return false;
	}

	public boolean isAttachURI() {
		return this.attachURI;
	}

	public String getMethodName() {
		return this.methodName;
	}

	public String getClassMethodName() {
		return this.classMethodName;
	}
}

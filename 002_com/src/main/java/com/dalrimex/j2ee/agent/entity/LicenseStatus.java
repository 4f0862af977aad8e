/*
 * Holds the result of a license check as a status code, name and message, and sorts the code into
 * groups: 1, 2 and 6 are OK, 4 and 7 are error, and either group counts as valid. toString and the
 * getters put fixed defaults in place of an empty name or message.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.util.StringUtil;

public class LicenseStatus {
	private int statusCode = -1;
	private String name = null;
	private String message = null;

	public void setName(String name) {
		this.name = name;		
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;		
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public boolean isStatusOk() {
		if(this.statusCode == 1 || this.statusCode == 2 || this.statusCode == 6) 
			return true;
		
		return false;
	}
	
	public boolean isStatusError() {
		if(this.statusCode == 4 || this.statusCode == 7) 
			return true;
		
		return false;
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Fields are separated by carets, so an object that was never set gives
		// "Unknown^-1^License key is invalid ".
		sb.append(StringUtil.isEmpty(this.name)?"Unknown":this.name).append("^");
		sb.append(this.statusCode).append("^");
		sb.append(StringUtil.isEmpty(this.message)?"License key is invalid ":this.message);
		
		return sb.toString();
	}

	public boolean isLicenseValid() {
		
		// Error codes still count as valid. Only codes outside both groups are invalid, and that
		// includes the unset default of -1.
		if(isStatusOk() || isStatusError())
			return true;
		
		return false;
	}

	public int getStatusCode() {
		return this.statusCode;
	}
	public String getName() {
		return StringUtil.isEmpty(this.name)?"Unknown":this.name;
	}
	public String getMessage() {
		return StringUtil.isEmpty(this.message)?"License key is invalid ":this.message;
	}
}

/*
 * Holds a license key, status code and message, and sorts the code into kinds. Codes 1, 2 and 6
 * are full, 4 and 7 are lite, and either kind counts as a usable license. Until
 * setLicenseStatusCode is called the code is -1, which is neither.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.util.StringUtil;

public class LicenseInfo {
	private int licenseStatusCode = -1;
	private String licenseKey = null;
	private String licenseKeyMsg = null;

	public LicenseInfo() {
	}
	
	public void setLicenseKey(String license){
		licenseKey = license;
	}
	
	public void setLicenseStatusCode(int licCode){
		licenseStatusCode = licCode;
	}
	
	public void setLicenseKeyMsg(String licenseKeyMessage){
		licenseKeyMsg = licenseKeyMessage;
	}
	
	public boolean isValid(){
		if(licenseStatusCode == 1||licenseStatusCode ==2||licenseStatusCode == 6)return true;
		else return false;
	}
	
	public boolean isLiteVersion(){
		if(licenseStatusCode == 4||licenseStatusCode == 7)return true;
		else return false;		
	}
	
	@Override
	public String toString() {
		// Joined with '^'; for example an unset key and message with code -1 give
		// "Unknown^-1^License key is invalid ".
		return (StringUtil.isEmpty(licenseKey)?"Unknown":licenseKey)
			+ "^" +licenseStatusCode
			+ "^" +(StringUtil.isEmpty(licenseKeyMsg)?"License key is invalid ":licenseKeyMsg);
	}
	
	public boolean isLicenseValid(){
		
		if(isValid() || isLiteVersion()) return true;
		else return false;
	}
	
	public int getLicenseStatusCode(){
		return licenseStatusCode;
	}
	
	public String getLicenseKey(){
		return (StringUtil.isEmpty(licenseKey)?"Unknown":licenseKey);
	}
	
	public String getLicenseKeyMsg(){
		return (StringUtil.isEmpty(licenseKeyMsg)?"License key is invalid ":licenseKeyMsg);
	}
	
}

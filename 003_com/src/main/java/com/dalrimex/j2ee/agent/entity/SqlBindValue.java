/*
 * Holds a bind value's type and value, keeping at most the first 50 characters of the value; null
 * stays null.
 */
package com.dalrimex.j2ee.agent.entity;

public class SqlBindValue {
	public String type=null;
	public String value=null;
	
	public SqlBindValue(String type, String value) {
		this.type=type;
		if(value!=null&&value.length()>50) {
			this.value=value.substring(0,50);
		} else 
			this.value=value;
	}

}

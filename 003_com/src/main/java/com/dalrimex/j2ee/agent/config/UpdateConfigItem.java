/*
 * Collects an optional description and the lines of one config entry, then writes them into a
 * caller's list of config lines with addConfig.
 */
package com.dalrimex.j2ee.agent.config;

import java.util.ArrayList;

public class UpdateConfigItem {
	public String desc=null;
	public String findKey=null;
	public String afterKey=null;
	public ArrayList alConfigItemLine=new ArrayList();
	
	public UpdateConfigItem(String findKey, String afterKey, String desc) {
		this.findKey=findKey;
		this.afterKey=afterKey;
		this.desc=desc;
	}
	
	public void addConfigItemLine(String configItemLine) {
		this.alConfigItemLine.add(configItemLine);
	}
	
	public void addConfig(ArrayList alConfigLine,int appendPos) {
		String tmpItemLine=null;
		// pos grows after each insert, so appendPos 3 with a description and two lines fills
		// indexes 3, 4 and 5 in order; -1 appends everything at the end instead.
		int pos=appendPos;
		if(desc!=null) {
			if(appendPos==-1)
				alConfigLine.add("\n"+desc);
			else
				alConfigLine.add(pos++,"\n"+desc);				
		}
		
		for(int i=0;i<alConfigItemLine.size();i++) {
			tmpItemLine=(String)alConfigItemLine.get(i);
			if(appendPos==-1)
				alConfigLine.add(tmpItemLine);
			else
				alConfigLine.add(pos++,tmpItemLine);		
		}
	}

}

/*
 * Carries one settings block (key, anchor, optional header and lines) and splices it, header
 * first, into a line list at an index or at the end.
 */
package com.dalrimex.j2ee.agent.config;

import java.util.ArrayList;

public class ConfigItem {
	public String header = null;
	public String key = null;
	public String anchorKey = null;
	public ArrayList lines = new ArrayList();
	
	public ConfigItem(String key, String anchorKey, String header) {
		this.key = key;
		this.anchorKey = anchorKey;
		this.header = header;
	}
	
	public void addLine(String line) {
		lines.add(line);
	}
	
	// insertIndex == -1 appends to the end of lineList
	public void insertInto(ArrayList lineList, int insertIndex) {
		String line = null;
		int currentIndex = insertIndex;
		
		if(header != null) {
			if(insertIndex == -1) {
				lineList.add(new StringBuffer("\n").append(header).toString());	
			} else {
				// currentIndex advances per entry so the block stays contiguous: insertIndex 5
				// puts the header at 5 and lines at 6, 7.
				lineList.add(currentIndex++, new StringBuffer("\n").append(header).toString());
			}
		}
		
		for(int i = 0; i < lines.size(); i++) {
			line = (String)lines.get(i);
			
			if(insertIndex == -1) {
				lineList.add(line);
			} else {
				lineList.add(currentIndex++, line);
			}
		}
	}
	
}

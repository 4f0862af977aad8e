/*
 * Keeps a list of parsed URI match rules plus the joined raw text of every record offered to it. A
 * request matches when any single rule matches. Two instances count as the same config when their
 * raw texts are identical.
 */
package com.dalrimex.j2ee.agent.config.entity;

import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;

import java.util.ArrayList;

public class FemUriConfig {
	private ArrayList alFemUriConfigItem=new ArrayList();
	private StringBuffer sbConfig=new StringBuffer();
	
	public boolean addFemUriConfig(String configRecord) {
		if(configRecord==null||configRecord.equals(""))
			return false;
		
		// The raw text is kept even when parsing fails below, so isConfigMatch compares everything
		// that was offered, in the order it was offered.
		sbConfig.append(configRecord);
		FemUriConfigItem fuc=new FemUriConfigItem();
		if(fuc.parseConfig(configRecord)) {
			alFemUriConfigItem.add(fuc);
			return true;
		} else { 
			return false;
		}
	}
	
	public boolean matchUri(TraceObjects tos) {
		for(int i=0;i<alFemUriConfigItem.size();i++) {
			FemUriConfigItem fuc=(FemUriConfigItem)alFemUriConfigItem.get(i);
			if(fuc.match(tos)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isConfigMatch(FemUriConfig femUriConfig) {
		return sbConfig.toString().equals(femUriConfig.sbConfig.toString());
	}
	
	public int getConfigSize() {
		return alFemUriConfigItem.size();
	}
	
	public void loggingInfo() {
		for(int i=0;i<alFemUriConfigItem.size();i++) {
			FemUriConfigItem fuc=(FemUriConfigItem)alFemUriConfigItem.get(i);
			Logger.info("["+i+"] "+fuc.toString());
		}
	}
	
}

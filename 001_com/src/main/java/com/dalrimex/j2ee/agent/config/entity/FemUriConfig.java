/*
 * Keeps the parsed URI rules and tells whether a traced request matches any one of them. Every
 * string passed to addFemUriConfig is appended to configText, even if it fails to parse.
 * isConfigMatch compares that text to detect whether a configuration is unchanged.
 */
package com.dalrimex.j2ee.agent.config.entity;

import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;

import java.util.ArrayList;

public class FemUriConfig {

	private ArrayList items = new ArrayList();
	private StringBuffer configText = new StringBuffer();

	public boolean addFemUriConfig(String uriConfig) {
		if (uriConfig == null || uriConfig.equals("")) return false;

		// Appended before parsing, so lines that are rejected still count for isConfigMatch.
		this.configText.append(uriConfig);

		FemUriConfigItem item = new FemUriConfigItem();

		if(item.parseConfig(uriConfig)) {
			items.add(item);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Stops at the first matching item. With no items, nothing matches.
	 */
	public boolean matchUri(TraceObjects traceObjects) {
		for (int i = 0; i < items.size(); i++) {
			FemUriConfigItem item = (FemUriConfigItem) items.get(i);

			if (item.match(traceObjects)) return true;
		}
		return false;
	}

	public boolean isConfigMatch(FemUriConfig config) {
		return this.configText.toString().equals(config.configText.toString());
	}

	/**
	 * Counts only the rules that parsed successfully.
	 */
	public int getConfigSize() {
		return items.size();
	}

	public void loggingInfo() {
		for ( int i = 0; i < items.size(); i++){
			FemUriConfigItem item = (FemUriConfigItem) items.get(i);
			Logger.info(new StringBuffer("[").append(i).append("] ")
			.append(item.toString()).toString());
		}
	}

}

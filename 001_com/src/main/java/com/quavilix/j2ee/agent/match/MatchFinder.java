/*
 * Picks the DynamicProfileConfig that applies to a class. It scans the config list once for each
 * scope value from 4 down to 1 and returns the first config, in list order, whose scope equals
 * that value and which matches the class. Returns null when no config matches.
 */
package com.quavilix.j2ee.agent.match;

import com.quavilix.j2ee.agent.ClassDesc;
import com.dalrimex.j2ee.agent.bcel.entity.ConfigSet;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;

import java.util.List;

public class MatchFinder {

	final ConfigSet holder;

	public MatchFinder(ConfigSet holder) {
		this.holder = holder;
	}

	public DynamicProfileConfig findMatch(ClassDesc desc) {
		List configs = this.holder.getConfigs();
		// Scope 4 configs are only considered when filterMode is set.
		if (this.holder.filterMode) {
			for (int i = 0; i < configs.size(); i++) {
				DynamicProfileConfig config = (DynamicProfileConfig) configs.get(i);
				if ((config.scope == 4) && (config.matchesClassDesc(desc, this.holder.filterMode))) {
					return config;
				}
			}
		}
		// Scope outranks list order. For example, with configs [scope 2 matching, scope 3
		// matching], the scope 3 config is returned even though it comes second.
		for (int i = 0; i < configs.size(); i++) {
			DynamicProfileConfig config = (DynamicProfileConfig) configs.get(i);
			if ((config.scope == 3) && (config.matchesClassDesc(desc, this.holder.filterMode))) {
				return config;
			}
		}
		for (int i = 0; i < configs.size(); i++) {
			DynamicProfileConfig config = (DynamicProfileConfig) configs.get(i);
			if ((config.scope == 2) && (config.matchesClassDesc(desc, this.holder.filterMode))) {
				return config;
			}
		}
		for (int i = 0; i < configs.size(); i++) {
			DynamicProfileConfig config = (DynamicProfileConfig) configs.get(i);
			if ((config.scope == 1) && (config.matchesClassDesc(desc, this.holder.filterMode))) {
				return config;
			}
		}
		return null;
	}
}

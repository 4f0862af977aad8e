/*
 * Chooses which profile config applies to a class. findBestMatch scans the same config list once
 * per gubun value, from highest to lowest. It returns the first match of the highest kind, in list
 * order. hasMatch only reports whether any config matches at all.
 */
package com.quavilix.j2ee.agent.matching;

import com.quavilix.j2ee.agent.ClassDesc;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.bcel.entity.ProfileConfigSet;

import java.util.List;

public class MethodMatcher {

	final ProfileConfigSet methods;
	
	public MethodMatcher(ProfileConfigSet methods) {
		this.methods = methods;
	}

	// Configs are tried by kind from 4 down to 1; kind 4 only counts when filtering is on.
	public DynamicProfileConfig findBestMatch(ClassDesc classDesc) {
    	// Each pass restarts from the top of the list, so kind outranks position. With list [A
    	// kind 2, B kind 3] and both matching, the second pass returns B.
    	List<DynamicProfileConfig> configList = methods.getConfigs();
    	if(methods.isFilter) {
    		for (int i = 0; i < configList.size(); i++) {
    			DynamicProfileConfig config = configList.get(i);
    			if ((config.gubun == 4) && config.matchesClassDescWithFlag(classDesc, methods.isFilter)) {
    				return config;
    			}
    		}
    	}

    	for (int i = 0; i < configList.size(); i++) {
    		DynamicProfileConfig config = configList.get(i);
    		if ((config.gubun == 3) && config.matchesClassDescWithFlag(classDesc, methods.isFilter)) {
    			return config;
    		}
    	}

    	for (int i = 0; i < configList.size(); i++) {
    		DynamicProfileConfig config = configList.get(i);
    		if ((config.gubun == 2) && config.matchesClassDescWithFlag(classDesc, methods.isFilter)) {
    			return config;
    		}
    	}

    	for (int i = 0; i < configList.size(); i++) {
    		DynamicProfileConfig config = configList.get(i);
    		if ((config.gubun == 1) && config.matchesClassDescWithFlag(classDesc, methods.isFilter)) {
    			return config;
    		}
    	}
    	
    	// Reached when nothing of kinds 1 to 4 matches, including an empty list; configs with any
    	// other gubun value are never returned.
    	return null;
    }
	
	public boolean hasMatch(ClassDesc classDesc) {
    	List<DynamicProfileConfig> configList = methods.getConfigs();
    	for (int i = 0; i < configList.size(); i++) {
    		DynamicProfileConfig config = configList.get(i);
    		// Unlike findBestMatch this ignores gubun and the filter flag, so it can return true
    		// for a class for which findBestMatch returns null.
    		if (config.matchesClassDesc(classDesc)) {
    			return true;
    		}
		}
    	return false;
    }
	
}

/*
 * Keeps parsed DynamicProfileConfigItem records in insertion order and picks the one that applies
 * to a BCEL JavaClass. match scans the list in passes by gubun, and the first hit in the earliest
 * pass wins. In non-filter mode, items of type APC2 or NONE_J2EE are also indexed by class-method
 * name for getMatchedApc2ConfigItem. That lookup falls back to a second map filled through
 * addInterfaceClassMethodName, but only when isIncludeInterface is set. The raw records are
 * concatenated so that isConfigMatch can compare two configurations by text.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.bcel.classfile.JavaClass;

public class DynamicProfileConfig {
	//Holds all profile config items
	
	
	private ArrayList alDynamicProfileConfigItem = new ArrayList();
	/**
	 * Keyed by getClassMethodName; a later item with the same key replaces the earlier one here,
	 * while both stay in the list.
	 */
	private HashMap hmDynamicProfileConfigItem = new HashMap();
	/**
	 * Records are appended without a separator, so adding "ab" then "c" compares equal to adding
	 * "a" then "bc".
	 */
	private StringBuffer sbConfig = new StringBuffer();

	public boolean isFilter = false;
	public boolean isIncludeInterface = false;

	public boolean includeNJ2EE = false;

	public HashMap hmInnerClassMatchClassMethodName = new HashMap();

	public DynamicProfileConfig(boolean isFilter) {
		this.isFilter = isFilter;
	}

	public boolean addDynamicProfileConfig(String configRecord) {
		// Null or empty records are skipped; otherwise the item is listed whatever parseConfig
		// did, and the return value is false on every path.
		if (configRecord == null || configRecord.equals("")) {
			return false;
		}
		this.sbConfig.append(configRecord);
		DynamicProfileConfigItem dpci = new DynamicProfileConfigItem(this, this.isFilter, configRecord);
		dpci.parseConfig();
		this.alDynamicProfileConfigItem.add(dpci);
		// A filter config never fills this map, so its getMatchedApc2ConfigItem can only return
		// interface-map entries or null.
		if (!this.isFilter) {
			if (dpci.type == Constants.TYPE_APC2) {
				this.hmDynamicProfileConfigItem.put(dpci.getClassMethodName(), dpci);
			}
			if (dpci.type == Constants.TYPE_NONE_J2EE) {
				this.hmDynamicProfileConfigItem.put(dpci.getClassMethodName(), dpci);

				// Set once any NONE_J2EE item is added and never reset.
				this.includeNJ2EE = true;
			}
		}
		return false;
	}

	/**
	 * match class
	 */
	public DynamicProfileConfigItem match(String className, JavaClass javaClass) {
		DynamicProfileConfigItem dpci = null;
		dpci = match0(className, javaClass);
		// APC results are dropped for names with '$' after the first character, e.g.
		// "Outer$Inner"; a '$' at index 0 does not count.
		if ((dpci != null) && (dpci.type == Constants.TYPE_APC) && (className.indexOf("$") > 0)) {
			return null;
		}
		return dpci;
	}

	//tries the items by gubun: 4 (filter only), then 3, 2, 1
	private DynamicProfileConfigItem match0(String className, JavaClass javaClass) {
		// The filter-pattern pass runs only on a filter config.
		if (this.isFilter) for (int i = 0; i < this.alDynamicProfileConfigItem.size(); ++i) {
			DynamicProfileConfigItem dpci = (DynamicProfileConfigItem) this.alDynamicProfileConfigItem.get(i);
			if (dpci.gubun == Constants.PROFILE_GUBUN_CLASS_FILTER_PATTERN && dpci.match(javaClass, this.isFilter)) {
				return dpci;
			}
		}

		// Within one gubun, the earlier list position wins, so the order of
		// addDynamicProfileConfig calls decides ties.
		for (int i = 0; i < this.alDynamicProfileConfigItem.size(); ++i) {
			DynamicProfileConfigItem dpci = (DynamicProfileConfigItem) this.alDynamicProfileConfigItem.get(i);
			if (dpci.gubun == Constants.PROFILE_GUBUN_METHOD && dpci.match(javaClass, this.isFilter)) {
				return dpci;
			}
		}

		for (int i = 0; i < this.alDynamicProfileConfigItem.size(); ++i) {
			DynamicProfileConfigItem dpci = (DynamicProfileConfigItem) this.alDynamicProfileConfigItem.get(i);
			if (dpci.gubun == Constants.PROFILE_GUBUN_CLASS && dpci.match(javaClass, this.isFilter)) {
				return dpci;
			}
		}

		for (int i = 0; i < this.alDynamicProfileConfigItem.size(); ++i) {
			DynamicProfileConfigItem dpci = (DynamicProfileConfigItem) this.alDynamicProfileConfigItem.get(i);
			if (dpci.gubun == Constants.PROFILE_GUBUN_PACKAGE && dpci.match(javaClass, this.isFilter)) {
				return dpci;
			}
		}

		return null;
	}

	public DynamicProfileConfigItem matchNJ2EE(JavaClass javaClass) {
		// Ignores gubun and returns the first NONE_J2EE item that matches, in insertion order.
		for (int i = 0; i < this.alDynamicProfileConfigItem.size(); ++i) {
			DynamicProfileConfigItem dpci = (DynamicProfileConfigItem) this.alDynamicProfileConfigItem.get(i);
			if (dpci.type == Constants.TYPE_NONE_J2EE && dpci.match(javaClass, this.isFilter)) {
				return dpci;
			}
		}
		return null;
	}

	public boolean isConfigMatch(DynamicProfileConfig dpc) {
		// Compares raw record text only; isFilter and the parsed items are not considered.
		return this.sbConfig.toString().equals(dpc.sbConfig.toString());
	}

	public int getConfigSize() {
		return this.alDynamicProfileConfigItem.size();
	}

	public ArrayList getDynamicProfileConfigItemList() {
		// Returns the live list, so a caller's changes affect later matching.
		return this.alDynamicProfileConfigItem;
	}

	public DynamicProfileConfigItem getMatchedApc2ConfigItem(String classMethodName) {
		DynamicProfileConfigItem cpci = (DynamicProfileConfigItem) this.hmDynamicProfileConfigItem.get(classMethodName);
		if (cpci != null) {
			return cpci;
		}
		// isIncludeInterface is a public field that callers set; while it is false, the interface
		// map is ignored even when it holds entries.
		if (!this.isIncludeInterface) {
			return null;
		}
		cpci = (DynamicProfileConfigItem) this.hmInnerClassMatchClassMethodName.get(classMethodName);
		return cpci;
	}

	public void loggingInfo() {
		for (int i = 0; i < this.alDynamicProfileConfigItem.size(); ++i) {
			DynamicProfileConfigItem dpci = (DynamicProfileConfigItem) this.alDynamicProfileConfigItem.get(i);
			// The bracketed number is the item's list position.
			Logger.info("[" + i + "] " + dpci.toString());
		}
	}

	public void addInterfaceClassMethodName(String classMethodParamString, DynamicProfileConfigItem dynamicProfileConfigItem) {
		// An existing key is overwritten with the new item.
		this.hmInnerClassMatchClassMethodName.put(classMethodParamString, dynamicProfileConfigItem);
	}

	public void removeInterfaceClassMethodName(String classMethodParamString) {
		this.hmInnerClassMatchClassMethodName.remove(classMethodParamString);
	}
}

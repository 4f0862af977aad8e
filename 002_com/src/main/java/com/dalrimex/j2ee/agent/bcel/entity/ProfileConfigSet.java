package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.bcel.classfile.JavaClass;

/**
 * Profile config set.
 *
 * <p>Parses profile lines and stores matching configs.</p>
 */
public class ProfileConfigSet {
	private ArrayList configs = new ArrayList();
	private HashMap configsByName = new HashMap();
	private StringBuffer combinedText = new StringBuffer();
	public boolean isFilter = false;
	public boolean hasDynamic = false;
	public boolean hasNj2eeConfig = false;
	public HashMap dynamicConfigs = new HashMap();

	/**
	 * Create config set.
	 */
	public ProfileConfigSet(boolean isFilter) {
		this.isFilter = isFilter;
	}
	/**
	 * Add one raw config line.
	 */
	public boolean addConfig(String configRecord) {
		if (configRecord == null || configRecord.equals(""))
			return false;
		// Appended before parsing with a length prefix, so isSameConfigs compares every
		// non-empty line, including lines that fail to parse.
		this.combinedText.append(configRecord.length()).append(':').append(configRecord);
		DynamicProfileConfig config = new DynamicProfileConfig(this, this.isFilter, configRecord);
		// The parse result is ignored; an invalid line is still kept and, with gubun 0, is skipped
		// by the priority search.
		config.parse();
		configs.add(config);
		if (this.isFilter == false) {
			// APC2
			if (config.type == 42)
				configsByName.put(config.getQualifiedMethodPattern(), config);
			// NJ2EE
			if (config.type == 3) {
				configsByName.put(config.getQualifiedMethodPattern(), config);
				hasNj2eeConfig = true;
			}
		}
		// Always returns false.
		return false;
	}
	/**
	 * Find exact profile config.
	 */
	public DynamicProfileConfig findConfig(String className, JavaClass jc) {
		DynamicProfileConfig config = null;
		
		config = findConfigByPriority(className, jc);
		if (config != null) {
			// APC configs do not apply to inner classes
			if (config.type == 41) {
				if (className.indexOf("$") > 0) {
					return null;
				}
			}
		}
		return config;
	}
	/**
	 * Find config by gubun priority.
	 */
	private DynamicProfileConfig findConfigByPriority(String className, JavaClass jc) {
		DynamicProfileConfig config = null;
		// pattern으로 검색
		if (this.isFilter) {
			// Search order is pattern (filters only), method, class, package; within a level the
			// first line in list order wins. Method-level matching may update dynamicConfigs as a
			// side effect.
			for (int i = 0; i < configs.size(); i++) {
				config = (DynamicProfileConfig) configs.get(i);
				if (config.gubun != 4)
					continue;
				if (config.matchesJavaClass(jc, this.isFilter))
					return config;
			}
		}
		// 메소드로 검색
		for (int i = 0; i < configs.size(); i++) {
			config = (DynamicProfileConfig) configs.get(i);
			if (config.gubun != 3)
				continue;
			if (config.matchesJavaClass(jc, this.isFilter))
				return config;
		}
		// 클래스로 검색
		for (int i = 0; i < configs.size(); i++) {
			config = (DynamicProfileConfig) configs.get(i);
			if (config.gubun != 2)
				continue;
			if (config.matchesJavaClass(jc, this.isFilter))
				return config;
		}
		// 패키지로 검색
		for (int i = 0; i < configs.size(); i++) {
			config = (DynamicProfileConfig) configs.get(i);
			if (config.gubun != 1)
				continue;
			if (config.matchesJavaClass(jc, this.isFilter))
				return config;
		}
		return null;
	}
	public DynamicProfileConfig findMethodConfig(JavaClass jc) {
		DynamicProfileConfig config = null;
		// NJ2EE configs only
		for (int i = 0; i < configs.size(); i++) {
			config = (DynamicProfileConfig) configs.get(i);
			if (config.type != 3)
				continue;
			if (config.matchesJavaClass(jc, this.isFilter))
				return config;
		}
		return null;
	}
	/**
	 * Return whether two config sets have same content.
	 */
	public boolean isSameConfigs(ProfileConfigSet newConfig) {
		return this.combinedText.toString().equals(newConfig.combinedText.toString());
	}
	public int getConfigCount() {
		return this.configs.size();
	}
	/**
	 * Return parsed configs.
	 */
	public ArrayList getConfigs() {
		// Returns the live list; callers' changes affect this set.
		return configs;
	}
	/**
	 * Find config by qualified method name.
	 */
	public DynamicProfileConfig getConfigForName(String qualifiedMethodName) {
		DynamicProfileConfig c = (DynamicProfileConfig)configsByName.get(qualifiedMethodName);
		if(c != null)
			return c;
		// find dynamic config
		if(this.hasDynamic == false)
			return null;
		return (DynamicProfileConfig)dynamicConfigs.get(qualifiedMethodName);
	}
	/**
	 * Log parsed configs for debugging.
	 */
	public void logConfigs() {
		DynamicProfileConfig config;
		for (int i = 0; i < configs.size(); i++) {
			config = (DynamicProfileConfig) configs.get(i);
			Logger.info("[" + i + "] " + config.toString());
		}
	}
	/**
	 * Store dynamic interface match in runtime.
	 */
	public void putDynamicConfig(String qualifiedMethodName, DynamicProfileConfig newConfig) {
		dynamicConfigs.put(qualifiedMethodName, newConfig);
	}
	public void removeDynamicConfig(String qualifiedMethodName) {
		dynamicConfigs.remove(qualifiedMethodName);
	}
}

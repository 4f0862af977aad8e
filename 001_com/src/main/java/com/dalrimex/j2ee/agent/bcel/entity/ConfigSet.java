/*
 * Holds the rules parsed from configuration lines and answers which rule applies to a class or
 * method. Each added line becomes a DynamicProfileConfig owned by this set and is kept in
 * insertion order. A profile set also indexes type 42 and type 3 rules by their class.method key.
 * findConfig resolves a class by scope priority. getConfigByKey looks up a method key in that
 * exact index first, then in dynamicConfigs, which the rules fill as a side effect of method
 * matching.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.bcel.classfile.JavaClass;

public class ConfigSet
{
  private ArrayList configs = new ArrayList();
  private HashMap exactConfigs = new HashMap();
  /**
   * Every added text, appended in order with no separator; only hasSameSource reads it.
   */
  private StringBuffer source = new StringBuffer();
  /**
   * Chosen at construction; it selects the four-field filter grammar for every rule and enables
   * pattern scope in matching.
   */
  public boolean filterMode = false;
  /**
   * Set during parsing when any profile rule has interface flag Y; while false, getConfigByKey
   * skips dynamicConfigs.
   */
  public boolean hasInterfaceConfig = false;
  public boolean hasNjConfig = false;
  
  /**
   * Keyed by class name, a dot, then method signature; interface rules fill it while their methods
   * are being matched.
   */
  public HashMap dynamicConfigs = new HashMap();
  
  public ConfigSet(boolean isFilterMode) {
	  this.filterMode = isFilterMode;
  }
  
  public boolean addConfig(String configText)
  {
    if ((configText == null) || (configText.equals(""))) return false;

    // The text is recorded and the rule kept whether or not parseConfig accepts it.
    this.source.append(configText);
    DynamicProfileConfig newInstance = new DynamicProfileConfig(this, this.filterMode, configText);
    newInstance.parseConfig();
    this.configs.add(newInstance);
    if (!this.filterMode) {
	    // Type 42 and 3 rules go into the exact index under getClassMethodName; a later rule with
	    // the same key replaces the earlier one.
	    if (newInstance.type == 42) {
	      this.exactConfigs.put(newInstance.getClassMethodName(), newInstance);
	    }
	
	    if (newInstance.type == 3) {
	      this.exactConfigs.put(newInstance.getClassMethodName(), newInstance);
	      this.hasNjConfig = true;
	    }
    }
    return false;
  }

  public DynamicProfileConfig findConfig(String classNameShortPath, JavaClass javaClass)
  {
    DynamicProfileConfig config = null;

    config = findMatchingConfig(classNameShortPath, javaClass);

    // A type 41 match is dropped for names with a $ after the first character, and the result is
    // null rather than another rule.
    if ((null != config) && (config.type == 41)) {
      if (classNameShortPath.indexOf("$") > 0) {
        return null;
      }
    }
    return config;
  }

  private DynamicProfileConfig findMatchingConfig(String shortPath, JavaClass javaClass)
  {
	  // Priority is pattern (filter sets only), then method, class, package; within one scope the
	  // first added rule wins, and method-scope checks may add entries to dynamicConfigs.
	  if(this.filterMode){
		  for (int i = 0; i < this.configs.size(); i++) {
			  DynamicProfileConfig config = (DynamicProfileConfig)this.configs.get(i);
			  if (config.scope == 4 && config.matchesJavaClass(javaClass, this.filterMode)) { 
				  return config; 
				 }
		  }
	  }
	  
    for (int i = 0; i < this.configs.size(); i++) {
      DynamicProfileConfig config = (DynamicProfileConfig)this.configs.get(i);
      //METHOD
      if (config.scope == 3 && config.matchesJavaClass(javaClass, this.filterMode)) { 
    	  return config; 
    	 }
    }

    for (int i = 0; i < this.configs.size(); i++) {
      DynamicProfileConfig config = (DynamicProfileConfig)this.configs.get(i);
      //CLASS
      if (config.scope == 2 && config.matchesJavaClass(javaClass, this.filterMode)) { 
    	  return config; 
    	 }
    }

    for (int i = 0; i < this.configs.size(); i++) {
      DynamicProfileConfig config = (DynamicProfileConfig)this.configs.get(i);
      //PACKAGE
      if (config.scope == 1 && config.matchesJavaClass(javaClass, this.filterMode)) { 
    	  return config; 
    	 }
    }

    
    return null;
  }

  /**
   * Scope priority is ignored here: the first added type 3 rule that matches wins.
   */
  public DynamicProfileConfig findInjectionConfig(JavaClass javaClass)
  {
	  
    for (int i = 0; i < this.configs.size(); i++) {
      DynamicProfileConfig config = (DynamicProfileConfig)this.configs.get(i);
      if ((config.type == 3) && (config.matchesJavaClass(javaClass, filterMode))) {
        return config;
      }
    }

    return null;
  }

  public boolean hasSameSource(ConfigSet configSet) {
    return this.source.toString().equals(configSet.source.toString());
  }
  public int count() { return this.configs.size(); }

  /**
   * Returns the live list, so a caller's changes affect this set.
   */
  public ArrayList getConfigs() {
    return this.configs;
  }

  /**
   * Example: key a.B.run(int) is found in exactConfigs when a type 42 or 3 rule named it;
   * otherwise only entries that interface rules added can answer.
   */
  public DynamicProfileConfig getConfigByKey(String methodSignature) {
    DynamicProfileConfig config = null;
    config = (DynamicProfileConfig)this.exactConfigs.get(methodSignature);
    if (null != config)
      return config;
    if (!this.hasInterfaceConfig) {
      return null;
    }

    config = (DynamicProfileConfig)this.dynamicConfigs.get(methodSignature);

    return config;
  }

  public void logConfigs() {
    for (int i = 0; i < this.configs.size(); i++) {
      DynamicProfileConfig config = (DynamicProfileConfig)this.configs.get(i);
      Logger.info(new StringBuffer("[").append(i).append("] ").append(config.toString()).toString());
    }
  }

  public void putDynamicConfig(String signature, DynamicProfileConfig config) {
    this.dynamicConfigs.put(signature, config);
  }

  public void removeDynamicConfig(String signature) {
	    this.dynamicConfigs.remove(signature);
	  }
}

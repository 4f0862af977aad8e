/*
 * Groups method configurations under one name, keyed by each entry's method name, for lookup by
 * exact name.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import java.util.HashMap;

public class ConfigGroup
{
  private HashMap entries = new HashMap();
  private String name = null;
  
  public ConfigGroup(String name) {
    this.name = name;
  }
  public void addEntry(JavaDaemonMethodConfig entry) {
    // Adding a second entry with the same method name replaces the first; getEntry returns null
    // for an unknown name.
    this.entries.put(entry.getMethodName(), entry);
  }
  public JavaDaemonMethodConfig getEntry(String method) {
    return (JavaDaemonMethodConfig)this.entries.get(method);
  }
  public String getName() {
    return this.name;
  }
}

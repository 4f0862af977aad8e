/*
 * Counts hits for one key together with the config item behind it; the constructor calls increase,
 * so a new count starts at 1.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

public class DynamicProfileCount {
  public String key = null;
  public DynamicProfileConfigItem dynamicProfileConfigItem = null;
  public int count = 0;
  public DynamicProfileCount(String key, DynamicProfileConfigItem dynamicProfileConfigItem) {
    this.key = key;
    this.dynamicProfileConfigItem = dynamicProfileConfigItem;
    increase();
  }
  public void increase() {
    this.count++;
  }
}

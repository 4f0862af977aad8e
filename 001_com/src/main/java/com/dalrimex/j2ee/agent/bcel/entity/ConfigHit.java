/*
 * Pairs a key with a profile config and counts hits; the constructor counts the first hit, so
 * hitCount starts at 1.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

public class ConfigHit
{
  public String key = null;
  public DynamicProfileConfig config = null;
  public int hitCount = 0;
  public ConfigHit(String key, DynamicProfileConfig config) {
    this.key = key;
    this.config = config;
    recordHit();
  }

  public void recordHit() {
    this.hitCount += 1;
  }
}

/*
 * Reads numbered include and exclude dynamic-profile entries from a Properties object into
 * ConfigSets, and sets a change flag for each kind when its new set differs from the current one.
 * Outside agent initialization, rescheduleIfChanged or scheduleRetransform queues this Runnable on
 * the AsyncRunner. Its run either retransforms all web-app classes, or diffs the previous sets
 * against the current ones and retransforms classes for the items found in only one of them. The
 * expected order is loadConfig, then a scheduling call, then run on the runner. A successful diff
 * clears the flags and makes the current sets the new baseline.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.quavilix.j2ee.agent.JavaAgent;
import com.quavilix.j2ee.agent.util.AsyncRunner;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.core.AgentManager;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.preprocessor.JdkPreMain;
import com.dalrimex.j2ee.agent.util.JavaVersion;
import com.dalrimex.j2ee.agent.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class DynamicProfileManager implements Runnable {
    /**
     * Baseline for the diff in collectChangedItems: the sets in force when the flags were last
     * cleared, or null if none were loaded.
     */
    private ConfigSet previousIncludeConfig = null;
    private ConfigSet previousExcludeConfig = null;
    private ConfigSet includeConfig = null;
    private ConfigSet excludeConfig = null;
    /**
     * Set by loadConfig when the include set (configChanged) or the exclude set (filterChanged)
     * changes. Cleared by a successful collectChangedItems, or by rescheduleIfChanged during
     * initialization.
     */
    private boolean configChanged = false;
    private boolean filterChanged = false;
    /**
     * Fixed at construction; true makes run retransform web-app classes instead of diffing config
     * items.
     */
    private boolean webAppMode = false;

    public DynamicProfileManager(boolean webAppMode) {
        this.webAppMode = webAppMode;
    }

    public ConfigSet getIncludeConfig() {
        return includeConfig;
    }

    public ConfigSet getExcludeConfig() {
        return excludeConfig;
    }

    /**
     * Rebuilds both sets from the properties and swaps each in only when it changed. During
     * initialization a non-empty new set always counts as a change. Later, a change is either a
     * first non-empty set or one that hasSameSource rejects. Outside initialization, an empty set
     * that differs from a loaded one replaces it as an empty ConfigSet, not as null.
     */
    public void loadConfig(Properties p) {
        configChanged = false;

        // /////////////////////////////////////////////////////////////////////////////
        // Hook
        // /////////////////////////////////////////////////////////////////////////////
        ConfigSet newIncludeConfig = new ConfigSet(false);
        // Keys run from include1 to include100 and stop at the first missing or empty one. So with
        // include1 and include3 set but include2 absent, only include1 is read.
        for (int i = 1; i <= 100; i++) {
            String s = p.getProperty("instrument.dynamic.profile.include" + i);
            if (StringUtil.isEmpty(s))
                break;
            newIncludeConfig.addConfig(s);
        }

        if (AgentManager.initializing) {
            StringBuffer title = new StringBuffer();
            title.append("Loading dynamic profile config");
            Logger.logTitle(title.toString(), 1);
            if (newIncludeConfig.count() == 0) {
                newIncludeConfig = null;
            } else {
                configChanged = true;
            }
        } else {
            // When nothing was loaded before, an empty new set is not a change, so an absent
            // include config stays null.
            if (includeConfig == null) {
                if (newIncludeConfig.count() > 0) {
                    configChanged = true;
                }
            } else {
                if (!includeConfig.hasSameSource(newIncludeConfig))
                    configChanged = true;
            }
        }

        if (configChanged) {
            if (!AgentManager.initializing) {
                StringBuffer title = new StringBuffer();
                title.append("Reloading dynamic profile config");
                Logger.logTitle(title.toString(), 1);
            }
            // The replaced set becomes the previous one, so the diff in collectChangedItems can
            // also see items that were removed.
            previousIncludeConfig = includeConfig;
            includeConfig = newIncludeConfig;
            includeConfig.logConfigs();
        }

        // /////////////////////////////////////////////////////////////////////////////
        // Filter
        // /////////////////////////////////////////////////////////////////////////////
        filterChanged = false;
        // Exclude entries follow the same steps as the include ones, using keys exclude1 to
        // exclude100, a ConfigSet built with true, and the filterChanged flag.
        ConfigSet newExcludeConfig = new ConfigSet(true);
        for (int i = 1; i <= 100; i++) {
            String s = p.getProperty("instrument.dynamic.profile.exclude"
                    + i);
            if (StringUtil.isEmpty(s))
                break;
            newExcludeConfig.addConfig(s);
        }

        if (AgentManager.initializing) {
            StringBuffer title = new StringBuffer();
            title.append("Loading dynamic profile filter config");
            Logger.logTitle(title.toString(), 1);
            if (newExcludeConfig.count() == 0) {
                newExcludeConfig = null;
            } else {
                filterChanged = true;
            }
        } else {
            if (excludeConfig == null) {
                if (newExcludeConfig.count() > 0) {
                    filterChanged = true;
                }
            } else {
                if (!excludeConfig.hasSameSource(newExcludeConfig))
                    filterChanged = true;
            }
        }

        if (filterChanged) {
            if (!AgentManager.initializing) {
                StringBuffer title = new StringBuffer();
                title.append("Reloading dynamic profile filter config");
                Logger.logTitle(title.toString(), 1);
            }
            previousExcludeConfig = excludeConfig;
            excludeConfig = newExcludeConfig;
            excludeConfig.logConfigs();
        }
    }

    /**
     * Schedules a dynamic retransform on the async runner, unless the agent
     * is still initializing or dynamic profiling is unsupported or disabled.
     */
    public void scheduleRetransform() {
        // Unlike rescheduleIfChanged, this queues a run without checking the change flags. On an
        // early return it leaves the flags and baselines untouched.
        if (AgentManager.initializing) {
            return;
        }

        if (!Config.isDynamicProfilingSupport) {
            Logger.info("Dynamic Profiling Skip - Can't Support JDK 1.3,1.4 and IBM JDK 1.5");
            return;
        }

        if (Config.dynamicProfileEnable == false) {
            Logger.info("Dynamic Profiling Skip - dynamicProfileEnable=false");
            return;
        }

        if (JavaVersion.isAtLeast18()) {
            AsyncRunner.getInstance().add(this);
            return;
        } else {
            AsyncRunner.getInstance().add(this);
            return;
        }
    }

    /**
     * During initialization this takes the loaded sets as the baseline and clears both flags
     * without queueing anything. Booting therefore retransforms nothing, and the first later
     * reload diffs against the boot config. Otherwise it queues a run only when a flag is set and
     * dynamic profiling is both supported and enabled.
     */
    public void rescheduleIfChanged() {
        if (AgentManager.initializing) {
            filterChanged = false;
            configChanged = false;
            previousIncludeConfig = includeConfig;
            previousExcludeConfig = excludeConfig;
            Logger.info("DynamicProfile Booting Skip redefineLoadedClass ...");
            return;
        }

        if (configChanged || filterChanged) {
            if (!Config.isDynamicProfilingSupport) {
                Logger.info("Dynamic Profiling Skip - Can't Support JDK 1.3,1.4 and IBM JDK 1.5");
                return;
            }

            if (Config.dynamicProfileEnable == false) {
                Logger
                        .info("Dynamic Profiling Skip - dynamicProfileEnable=false");
                return;
            }

            if (JavaVersion.isAtLeast18()) {
                AsyncRunner.getInstance().add(this);
                return;
            } else {
                AsyncRunner.getInstance().add(this);
                return;
            }
        }
    }

    /**
     * Collects the config items that appear only once across the previous and
     * current include/exclude configurations.
     * 
     * @return the changed config items, or null on error
     */
    private ArrayList collectChangedItems() {
        // Items are keyed by getTextId, with include and exclude items sharing one map. Each
        // previous item enters with a fresh ConfigHit. A current item whose key is already present
        // gets recordHit; otherwise it enters with a fresh ConfigHit. Only entries whose hitCount
        // is 1 are returned. For example, with previous {A,B} and current {B,C}, B is recorded
        // twice, so A and C are returned.
        Iterator ite = null;
        ArrayList alRefineClassConfig = new ArrayList();
        HashMap hmConfigHit = new HashMap();
        try {
            Logger.debug("1,. getRefineClassConfig Param configChanged :> "
                    + configChanged + ", configFilterChanged > "
                    + filterChanged);

            // With neither flag set the map stays empty and an empty list is returned, but the
            // baseline is still reset below.
            if (configChanged || filterChanged) {
                // start -> "include"
                if (previousIncludeConfig != null) {
                    ArrayList alOldDynamicProfileConfigItem = previousIncludeConfig
                            .getConfigs();
                    for (int i = 0; i < alOldDynamicProfileConfigItem.size(); i++) {
                        DynamicProfileConfig dynamicProfileConfigItem = (DynamicProfileConfig) alOldDynamicProfileConfigItem
                                .get(i);
                        // put replaces any existing entry, so a key present in both the previous
                        // include and the previous exclude set keeps only the exclude entry,
                        // counted once.
                        hmConfigHit.put(dynamicProfileConfigItem.getTextId(),
                                new ConfigHit(dynamicProfileConfigItem
                                        .getTextId(), dynamicProfileConfigItem));
                    }
                }
                // start -> "exclude"
                if (previousExcludeConfig != null) {
                    ArrayList alOldDynamicProfileConfigItem = previousExcludeConfig
                            .getConfigs();
                    for (int i = 0; i < alOldDynamicProfileConfigItem.size(); i++) {
                        DynamicProfileConfig dynamicProfileConfigItem = (DynamicProfileConfig) alOldDynamicProfileConfigItem
                                .get(i);
                        hmConfigHit.put(dynamicProfileConfigItem.getTextId(),
                                new ConfigHit(dynamicProfileConfigItem
                                        .getTextId(), dynamicProfileConfigItem));
                    }
                }
                // start -> "include" - now
                if (includeConfig != null) {
                    ArrayList alNewDynamicProfileConfigItem = includeConfig
                            .getConfigs();
                    for (int i = 0; i < alNewDynamicProfileConfigItem.size(); i++) {
                        DynamicProfileConfig dynamicProfileConfigItem = (DynamicProfileConfig) alNewDynamicProfileConfigItem
                                .get(i);
                        ConfigHit cHitReg = (ConfigHit) hmConfigHit
                                .get(dynamicProfileConfigItem.getTextId());
                        // Any key already seen counts as a further hit, whether it came from a
                        // previous set or from earlier in the current include set. An item listed
                        // twice in the current include set is therefore dropped as well.
                        if (cHitReg != null)
                            cHitReg.recordHit();
                        else
                            hmConfigHit.put(dynamicProfileConfigItem
                                    .getTextId(), new ConfigHit(
                                    dynamicProfileConfigItem.getTextId(),
                                    dynamicProfileConfigItem));
                    }
                }
                // start -> "exclude" - now
                if (excludeConfig != null) {
                    ArrayList alNewDynamicProfileConfigItem = excludeConfig
                            .getConfigs();
                    Logger
                            .debug("fiter => alNewDynamicProfileConfigItem item =>"
                                    + alNewDynamicProfileConfigItem);

                    for (int i = 0; i < alNewDynamicProfileConfigItem.size(); i++) {
                        DynamicProfileConfig dynamicProfileConfigItem = (DynamicProfileConfig) alNewDynamicProfileConfigItem
                                .get(i);
                        ConfigHit cHitReg = (ConfigHit) hmConfigHit
                                .get(dynamicProfileConfigItem.getTextId());
                        if (cHitReg != null)
                            cHitReg.recordHit();
                        else
                            hmConfigHit.put(dynamicProfileConfigItem
                                    .getTextId(), new ConfigHit(
                                    dynamicProfileConfigItem.getTextId(),
                                    dynamicProfileConfigItem));
                    }
                }
            }

            ConfigHit _hit = null;
            for (ite = hmConfigHit.keySet().iterator(); ite.hasNext();) {
                String hk = (String) ite.next();
                _hit = (ConfigHit) hmConfigHit.get(hk);
                Logger.debug("count=" + _hit.hitCount + ",key=" + _hit.key
                        + ",record=" + _hit.config.getUserIdCaptureType());
                if (_hit.hitCount == 1)
                    alRefineClassConfig.add(_hit.config);
            }

        } catch (Exception e) {
            Logger.error("getRefineClassConfig error  msg=" + e.getMessage());
            return null;
        }
        // Flags are cleared only after a successful diff; the diffed sets become the previous ones.
        filterChanged = false;
        configChanged = false;
        previousIncludeConfig = includeConfig;
        previousExcludeConfig = excludeConfig;
        return alRefineClassConfig;
    }

    /**
     * In web-app mode every web-app class is retransformed, and the flags and baselines are not
     * touched. Otherwise only the classes for the changed items are retransformed.
     */
    public void run() {
        if (webAppMode) {
            Logger.info("Start DynamicProfileManager Thread - Redefine WebApp Classes");
            try {
                System.out.println("RUN DynamicProfileManager Thread");
                // Java 8 or later goes through JavaAgent; older runtimes go through JdkPreMain.
                if (JavaVersion.isAtLeast18()) {
                    JavaAgent.retransformWebAppClasses();
                } else {
                    JdkPreMain.retransformWebAppClasses();
                }
            } catch (Exception e) {
                Logger.error("DynamicProfileManager run error  msg="
                        + e.getMessage(), true);
            }
        } else {
            ArrayList alCLassConfig = collectChangedItems();
            // A null list (the diff failed) and an empty one (nothing changed) both end the run
            // without retransforming.
            if (alCLassConfig == null || alCLassConfig.size() == 0) {
                Logger.info("Start DynamicProfileManager Thread - Redefine Config Item Size=0");
                return;
            }

            Logger.info("Start DynamicProfileManager Thread - Redefine Config Item Size="
                    + alCLassConfig.size());
            try {
                Logger.info("RUN DynamicProfileManager Thread");
                if (JavaVersion.isAtLeast18()) {
                    JavaAgent.retransformClasses(alCLassConfig);
                } else {
                    JdkPreMain.retransformClasses(alCLassConfig);
                }
            } catch (Exception e) {
                Logger.error("DynamicProfileManager run error  msg="
                        + e.getMessage());
            }
        }
    }
}

/*
 * Turns numbered include and exclude properties into two DynamicProfileConfig lists and decides
 * when loaded classes must be retransformed. parseConfig builds fresh lists, swaps them in when
 * they differ from the current ones and raises a change flag. redefineLoadedClass then queues this
 * instance on AsyncRunner, and run() diffs the previous lists against the current ones by record
 * key and retransforms classes for the items whose count is 1. The previous lists, current lists
 * and change flags are shared by these methods, and a successful diff makes the current lists the
 * new baseline. During boot nothing is queued and the parsed lists become that baseline, while an
 * instance built with isWebApp true skips the diff and retransforms web application classes
 * instead.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.quavilix.j2ee.agent.JavaAgent;
import com.quavilix.j2ee.agent.util.AsyncRunner;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.preprocessor.JdkPreMain;
import com.dalrimex.j2ee.agent.util.JavaChecker;
import com.dalrimex.j2ee.agent.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class DynamicProfileManager implements Runnable {
	
	
	/**
	 * Baseline include list that the next diff compares against; it is set at boot, on each
	 * include change in parseConfig, and after a successful diff.
	 */
	private DynamicProfileConfig prevDynamicProfileConfig=null;
	private DynamicProfileConfig prevDynamicProfileFilterConfig=null;
	/**
	 * Current include and exclude lists; each stays null until a parse finds at least one entry.
	 */
	private DynamicProfileConfig dynamicProfileConfig = null;
	private DynamicProfileConfig dynamicProfileFilterConfig = null;
	/**
	 * Change flags are raised by parseConfig and cleared only by the boot skip in
	 * redefineLoadedClass or by a successful getRefineClassConfig, so changes from several parses
	 * accumulate until a diff runs.
	 */
	private boolean configChanged = false;
	private boolean configFilterChanged = false;
	/**
	 * Selects the branch run() takes: web application retransform, or the config diff.
	 */
	private boolean isWebAppClass=false;
	
	/**
	 *  if isWebApp = true Thread run is webapp class reTransform
	 * @param isWebApp
	 */
	public DynamicProfileManager(boolean isWebApp)
	{
		this.isWebAppClass=isWebApp;
	}
	
	public DynamicProfileConfig getDynamicProfileConfig() {
		return dynamicProfileConfig;
	}

	 
	public DynamicProfileConfig getDynamicProfileFilterConfig() {
		return dynamicProfileFilterConfig;
	}

	public void parseConfig(Properties configProperty) {
		String tmpStr = null;
		
		// The earlier flag is saved and OR'ed back after the comparison, so an unapplied change
		// survives a later parse that finds no difference.
		boolean pendingChanged = this.configChanged;
		this.configChanged = false;
		DynamicProfileConfig newDynamicProfileConfig = new DynamicProfileConfig(false);
		// Reads include1 through include100 and stops at the first missing or empty key; with
		// include1, include2 and include4 set, only the first two are read.
		for (int i = 1; i <= 100; i++) {
			tmpStr = configProperty.getProperty("instrument.dynamic.profile.include" + i);
			if (StringUtil.isEmpty(tmpStr)) {
				break;

			} else {
				newDynamicProfileConfig.addDynamicProfileConfig(tmpStr);
			}
		}

		if (MainServer.isBoot) {
			Logger.logTitle("Loading dynamic profile config", 1);
		}

		// 부팅시점과 이후 Config Update
		if ((MainServer.isBoot)) {

			// At boot an empty list leaves the current config as it was (null on the first parse),
			// and any entries count as a change.
			if (newDynamicProfileConfig.getConfigSize() == 0) {
				newDynamicProfileConfig = null;
			} else {
				configChanged = true;
			}
		} else {
			// After boot, a change is a first non-empty list or a list that isConfigMatch rejects;
			// an emptied list then replaces the current one as an empty config, not null.
			if (dynamicProfileConfig == null) {
				if (newDynamicProfileConfig.getConfigSize() > 0) configChanged = true; 
			} else {
				if (!dynamicProfileConfig.isConfigMatch(newDynamicProfileConfig)) configChanged = true;
			}
		}
		
		// 변경된 경우만 Loading
		if (configChanged) {
			if (!MainServer.isBoot) {
				Logger.logTitle("Reloading dynamic profile config", 1);
			}
			
			// The replaced list becomes the baseline, so getRefineClassConfig can see what was
			// dropped as well as what was added.
			prevDynamicProfileConfig=dynamicProfileConfig;
			dynamicProfileConfig = newDynamicProfileConfig;
			dynamicProfileConfig.loggingInfo();
		}
		this.configChanged |= pendingChanged;

		// Exclude handling repeats the include steps, using exclude1 to exclude100 keys, a config
		// built with true, and its own flag and baseline.
		boolean pendingFilterChanged = this.configFilterChanged;
		this.configFilterChanged = false;
		DynamicProfileConfig newDynamicProfileFilterConfig = new DynamicProfileConfig(true);
		for (int i = 1; i <= 100; i++) {
			tmpStr = configProperty.getProperty("instrument.dynamic.profile.exclude" + i);
			if (StringUtil.isEmpty(tmpStr)) {
				break;
			} else {
				newDynamicProfileFilterConfig.addDynamicProfileConfig(tmpStr);
			}

		}

		if (MainServer.isBoot) {
			Logger.logTitle("Loading dynamic profile filter config", 1);
		}
		// 부팅시점과 이후 Config Update
		if ((MainServer.isBoot)) {

			if (newDynamicProfileFilterConfig.getConfigSize() == 0) {
				newDynamicProfileFilterConfig = null;
			} else {
				configFilterChanged = true;
			}
		} else {
			if (dynamicProfileFilterConfig == null) {
				if (newDynamicProfileFilterConfig.getConfigSize() > 0) configFilterChanged = true; 
			} else {
				if (!dynamicProfileFilterConfig.isConfigMatch(newDynamicProfileFilterConfig)) configFilterChanged = true;
			}

		}
		// 변경된 경우만 Loading
		if (configFilterChanged) {
			if (!MainServer.isBoot) {
				Logger.logTitle("Reloading dynamic profile filter config", 1);
			}
			prevDynamicProfileFilterConfig=dynamicProfileFilterConfig;
			dynamicProfileFilterConfig = newDynamicProfileFilterConfig;
			dynamicProfileFilterConfig.loggingInfo();
		}
		this.configFilterChanged |= pendingFilterChanged;
		

	}
	
	
	/**
	 * Queues this instance for a web application retransform after boot when dynamic profiling is
	 * supported and enabled; the change flags are not consulted here.
	 */
	public void redefineLoadedWebAppClass()
	{
		if(MainServer.isBoot)
		{
			return;
		}
		
		if( !Config.isDynamicProfilingSupport)
		{
			Logger.info("Dynamic Profiling Skip - Can't Support JDK 1.3,1.4 and IBM JDK 1.5");
			return;
		}
		
		if(  !Config.dynamicProfileEnable)
		{
			Logger.info("Dynamic Profiling Skip - dynamicProfileEnable=false");
			return;
		}
				
		if( JavaChecker.isMoreThanJava18())
		{
			AsyncRunner.getInstance().add(this);
		}else
		{
			AsyncRunner.getInstance().add(this);
		}
	}
	
	public void redefineLoadedClass() {
		// At boot the freshly parsed lists become the baseline and the flags are dropped, so the
		// first reload after boot is diffed against the boot configuration.
		if (MainServer.isBoot) {
			this.configFilterChanged=false;
			this.configChanged=false;
			this.prevDynamicProfileConfig=this.dynamicProfileConfig;
			this.prevDynamicProfileFilterConfig=this.dynamicProfileFilterConfig;
			Logger.info("DynamicProfile Booting Skip redefineLoadedClass ...");
			return;
		}
		// With no include or exclude change since the last diff, nothing is queued.
		if ((this.configChanged==false) && (configFilterChanged ==false)) return;
		
		if( !Config.isDynamicProfilingSupport)
		{
			Logger.info("Dynamic Profiling Skip - Can't Support JDK 1.3,1.4 and IBM JDK 1.5");
			return;
		}
		
		if(  !Config.dynamicProfileEnable)
		{
			Logger.info("Dynamic Profiling Skip - dynamicProfileEnable=false");
			return;
		}
		
		
		if( JavaChecker.isMoreThanJava18())
		{
			AsyncRunner.getInstance().add(this);
		}else
		{
			AsyncRunner.getInstance().add(this);
		}
	}

	/**
	 * Builds one DynamicProfileCount per record key from the previous include and exclude lists,
	 * then for each current item calls increase() on a matching entry or adds a new one, and
	 * returns the items of entries whose count is 1. A later put with an existing key replaces the
	 * earlier entry, so a key in both previous lists is held once.
	 */
	private ArrayList getRefineClassConfig() {
		DynamicProfileConfigItem configItem = null;
		DynamicProfileCount dynamicProfileCount = null;
		ArrayList alRedefineDynamicProfileConfigItem = new ArrayList();
		HashMap hmDynamicProfileCount =new HashMap();
		
		try {
			
			Logger.debug("getRefineClassConfig Param configChanged :> "+ this.configChanged+", configFilterChanged > "+	this.configFilterChanged  );
			// Without a pending change the empty list is returned and the baseline is left
			// untouched.
			if (!this.configChanged && !this.configFilterChanged)
			{
				return alRedefineDynamicProfileConfigItem;
				
			}	
			
			// 1. 이전 Config 설정을 구한다.
			if( this.prevDynamicProfileConfig !=  null)
			{
				// Include Class 처리 
				ArrayList alPrevDynamicProfileConfigItem = this.prevDynamicProfileConfig.getDynamicProfileConfigItemList();
				for (int i = 0; i < alPrevDynamicProfileConfigItem.size(); i++) {
					configItem = (DynamicProfileConfigItem) alPrevDynamicProfileConfigItem.get(i);
					hmDynamicProfileCount.put(configItem.getRecordKey(), new DynamicProfileCount(configItem.getRecordKey(), configItem));
				}
			}
			
			// 필터 정보 처리 : Exclude-필터링된 정보 
			if( this.prevDynamicProfileFilterConfig !=  null)
			{
				ArrayList alPrevDynamicProfileConfigItem = this.prevDynamicProfileFilterConfig.getDynamicProfileConfigItemList();
				for (int i = 0; i < alPrevDynamicProfileConfigItem.size(); i++) {
					configItem = (DynamicProfileConfigItem) alPrevDynamicProfileConfigItem.get(i);
					hmDynamicProfileCount.put(configItem.getRecordKey(), new DynamicProfileCount(configItem.getRecordKey(), configItem));
				}
			}
			
			
			// Current items are matched against the entries built from the previous lists so that
			// keys present on both sides are increased.
			if( this.dynamicProfileConfig !=  null)
			{
				// Include Class 처리 
				ArrayList alNewDynamicProfileConfigItem = this.dynamicProfileConfig.getDynamicProfileConfigItemList();
				
				for (int i = 0; i < alNewDynamicProfileConfigItem.size(); i++) {
					configItem = (DynamicProfileConfigItem) alNewDynamicProfileConfigItem.get(i);
					
					dynamicProfileCount =	(DynamicProfileCount)hmDynamicProfileCount.get(configItem.getRecordKey());
				    if( dynamicProfileCount != null) 
				    {
				    	dynamicProfileCount.increase();
				    	
				    }else
				    {
				    	hmDynamicProfileCount.put(configItem.getRecordKey(), new DynamicProfileCount(configItem.getRecordKey(), configItem));
				    }
					
				}
			}
			
			// 필터 정보 처리 : Exclude-필터링된 정보 
			if( this.dynamicProfileFilterConfig !=  null)
			{
				ArrayList alNewDynamicProfileConfigItem = this.dynamicProfileFilterConfig.getDynamicProfileConfigItemList();
				Logger.debug("fiter => alNewDynamicProfileConfigItem item =>" + alNewDynamicProfileConfigItem  );
				for (int i = 0; i < alNewDynamicProfileConfigItem.size(); i++) {
					configItem = (DynamicProfileConfigItem) alNewDynamicProfileConfigItem.get(i);
					dynamicProfileCount =	(DynamicProfileCount)hmDynamicProfileCount.get(configItem.getRecordKey());
				    if( dynamicProfileCount != null) 
				    {
				    	    dynamicProfileCount.increase();
				    	
				    }else
				    {
				    	hmDynamicProfileCount.put(configItem.getRecordKey(), new DynamicProfileCount(configItem.getRecordKey(), configItem));
				    }
				}
			}
			
			
			String key=null;
			// HashMap iteration order is unspecified, so the returned items need not follow config
			// order.
			for (Iterator keys = hmDynamicProfileCount.keySet().iterator(); keys.hasNext();)
			{
				key =(String)keys.next();
				dynamicProfileCount =	(DynamicProfileCount)hmDynamicProfileCount.get(key);
				Logger.debug("count="+dynamicProfileCount.count+",key="+dynamicProfileCount.key + "," + "record=" + dynamicProfileCount.dynamicProfileConfigItem.getConfigRecord());
				if( dynamicProfileCount.count ==1 )
				{
					// Items found only once across previous and current configs are redefined
					alRedefineDynamicProfileConfigItem.add(dynamicProfileCount.dynamicProfileConfigItem);				
				}
				
				
			}
		} catch (Exception e) {
			// On any exception null is returned before the flags and baseline are reset, so the
			// same diff is attempted again on the next run; run() treats null like an empty list.
			Logger.error("getRefineClassConfig error " + " msg="+e.getMessage() );
			return null;
			
		}
		// Flags are cleared only after a successful diff, so a second run without a new parse
		// redefines nothing; the diffed lists become the previous ones.
		this.configFilterChanged  = false;
		this.configChanged=false;
		this.prevDynamicProfileConfig=this.dynamicProfileConfig;
		this.prevDynamicProfileFilterConfig=this.dynamicProfileFilterConfig;
		return alRedefineDynamicProfileConfigItem;
	}

	/**
	 * Runs on the AsyncRunner thread; exceptions from retransforming are logged and not rethrown.
	 */
	@Override
	public void run() {
		if(this.isWebAppClass)
		{
			Logger.info("Start DynamicProfileManager Thread - Redefine WebApp Classes");
			try {
				System.out.println("RUN DynamicProfileManager Thread");
				// The JVM version check picks the JavaAgent or the JdkPreMain implementation of
				// the same retransform call.
				if( JavaChecker.isMoreThanJava18())
				{
					JavaAgent.retransformWebAppClasses();
				}else
				{
					JdkPreMain.retransformWebAppClasses();
				}
	
			} catch (Exception e) {
				Logger.error("DynamicProfileManager run error " + " msg=" + e.getMessage(), true);
			}
		}else
		{
			// Computing the diff also resets the change flags and baseline, so this branch
			// consumes the pending change.
			ArrayList alRedefineDynamicProfileConfigItem = getRefineClassConfig();
			if( alRedefineDynamicProfileConfigItem ==null || alRedefineDynamicProfileConfigItem.size() ==0)
			{
				Logger.info("Start DynamicProfileManager Thread - Redefine Config Item Size=0");
				return;
			}
			Logger.info("Start DynamicProfileManager Thread - Redefine Config Item Size=" + alRedefineDynamicProfileConfigItem.size() );
			try {
				Logger.info("RUN DynamicProfileManager Thread");
				if( JavaChecker.isMoreThanJava18())
				{
					JavaAgent.retransformClasses(alRedefineDynamicProfileConfigItem);
				}else
				{
					JdkPreMain.retransformClasses(alRedefineDynamicProfileConfigItem);
				}
	
			} catch (Exception e) {
				Logger.error("DynamicProfileManager run error " + " msg=" + e.getMessage());
		
			}
		}
	}
}

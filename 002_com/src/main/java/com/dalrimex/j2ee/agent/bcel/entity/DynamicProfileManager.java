/*
 * Loads numbered include and exclude entries from a Properties object into two ProfileConfigSet
 * holders, records whether each set changed, and hands itself to AsyncRunner so that run() asks
 * the agent to retransform classes. reloadConfig must run first: it saves the replaced sets in the
 * previous fields, and collectChangedConfigItems later compares old and new sets by text id. The
 * change flags are shared by all methods and are cleared once the changed items are collected.
 * While AgentCore.initializing is set, start and scheduleRefresh return without queuing anything.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.quavilix.j2ee.agent.JavaAgent;
import com.quavilix.j2ee.agent.util.AsyncRunner;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.core.AgentCore;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.preprocessor.JdkPreMain;
import com.dalrimex.j2ee.agent.util.AgentModeUtil;
import com.dalrimex.j2ee.agent.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * AutoProfiler 설정을 관리하며, 특정 설정 모듈에 대해 재배치 요청을 생성 및 관리 한다.
 */
public class DynamicProfileManager implements Runnable
{
	
	/**
	 * Sets replaced by the last changed reload, kept so removed entries can still be found and
	 * retransformed.
	 */
	private ProfileConfigSet previousProfile = null;
	private ProfileConfigSet previousFilter  = null;
	
	/**
	 * Current include and exclude sets; they stay null until a load finds at least one entry.
	 */
	private ProfileConfigSet profile = null;
	private ProfileConfigSet filter  = null;
	
	/**
	 * Set by reloadConfig and cleared by collectChangedConfigItems or by scheduleRefresh during
	 * boot.
	 */
	private boolean configChanged = false;
	private boolean filterChanged = false;

	/**
	 * When true, run retransforms all web app classes and ignores the change lists.
	 */
	private boolean redefineWebApp = false; 
	
	/**
	 * 생성자.
	 * @param _redefineWebApp WebApp 클래스 전체 재배치 여부
	 */
	public DynamicProfileManager(boolean _redefineWebApp)
	{
		redefineWebApp = _redefineWebApp;
	}
	
	/**
	 * @return Profile 컨픽
	 */
	public ProfileConfigSet getProfile()
	{
		return profile;
	}

	/**
	 * @return Filter 컨픽
	 */
	public ProfileConfigSet getFilter()
	{
		return filter;
	}
	
	//----------------------------------------------------------[ Reload ]--------
	
	/**
	 * DynamicProfile 관련 Config 리로딩
	 * @param _properties Config 설정 Properties
	 */
	public void reloadConfig(Properties _properties)
	{
		//----------------------------------[ Profile Reload ]----------
		
		ProfileConfigSet newProfile = null;
		String profileStr = null;
		
		// Reset on every reload so a flag from an earlier, unprocessed reload cannot carry over.
		configChanged = false;
		
		//--- Profile Load
		ProfileConfigSet tempProfile = new ProfileConfigSet(false);
		
		// Keys are read in order from include1 up to include100, stopping at the first empty one;
		// with include1, include2 and include4 set, only the first two are loaded.
		int size = 100;
		for(int inx = 1; inx <= size; inx++)
        {
			profileStr = _properties.getProperty("instrument.dynamic.profile.include" + inx);
			if (StringUtil.isEmpty(profileStr)) break;
			
			tempProfile.addConfig(profileStr);
        }
		
		//--- Temp Profile 유효성 검사
		if (AgentCore.initializing)
		{
			Logger.logTitle("Loading dynamic profile config", 1);
			
			int logCount = tempProfile.getConfigCount(); 
			// At boot an empty set is dropped to null, so profile stays null and nothing counts as
			// changed.
			if (logCount == 0)
			{
				tempProfile = null;
			}
			else
			{
				configChanged = true;
			}
		}
		else
		{
			// After boot, an empty new set only counts as a change if a set was already loaded;
			// with no earlier set, zero entries leave the flag false.
			if (profile == null)
			{
				if (tempProfile.getConfigCount() > 0) configChanged = true;
			}
			else
			{
				// A non-empty old set replaced by an empty one differs, so the empty set becomes
				// current and every old entry is later treated as removed.
				if (! profile.isSameConfig(tempProfile))
				{
					configChanged = true;
				}
			}
		}
		
		//--- 실제 Profile Config 변경
		if (configChanged == true)
		{
			if (AgentCore.initializing == false)
			{
				Logger.logTitle("Reloading dynamic profile config", 1);
			}
						
			// The outgoing set is kept here before profile is overwritten, because
			// collectChangedConfigItems needs both.
			previousProfile = profile;
			newProfile      = tempProfile;
				
			if (newProfile != null)
			{
				profile = newProfile;
				profile.logConfigs();
			}
		}
		
      //----------------------------------[ Filter Reload ]----------
		
		ProfileConfigSet newFilter = null;
		String filterStr = null; 

		filterChanged = false;
		
		//--- Filter Load
		ProfileConfigSet tempFilter = new ProfileConfigSet(true);
		
		// Same rules as the include entries above, applied to the exclude keys and the filter
		// fields.
		size = 100;
		for(int inx = 1; inx <= size; inx++)
        {
			filterStr = _properties.getProperty("instrument.dynamic.profile.exclude" + inx);
			if (StringUtil.isEmpty(filterStr)) break;
			
			tempFilter.addConfig(filterStr);
        }
	
		//--- Temp Filter 유효성 검사
		if (AgentCore.initializing)
		{
			Logger.logTitle("Loading dynamic profile filter config", 1);
			
            int logCount = tempFilter.getConfigCount(); 
			if (logCount == 0)
			{
				tempFilter = null;
			}
			else
			{
				filterChanged = true;
			}
		}
		else
		{
			// Same null and empty handling as for profile.
			if (filter == null)
			{
				if (tempFilter.getConfigCount() > 0) filterChanged = true;
			}
			else
			{
				if (! filter.isSameConfig(tempFilter))
				{
					filterChanged = true;
				}
			}
		}
		
		//--- 실제 Filter Config 변경
		if (filterChanged == true)
		{
			if (AgentCore.initializing == false)
			{
				Logger.logTitle("Reloading dynamic profile filter config", 1);
			}
			
			// Keeps the outgoing filter for comparison.
			previousFilter = filter;
			newFilter      = tempFilter;
     
			if (newFilter != null)
			{
				filter = newFilter;
				filter.logConfigs();
			}
		}                
	}
	
	//------------------------------------------------------[ Re compile Method ]----
	
	/**
	 * DynamicProfile 기능을 실행한다.
	 */
	public void start()
	{		
		//--- 부트 모드이면 실행하지 않는다
		if (AgentCore.initializing) { return; }

		// Checks run in this order: boot mode, JDK support, then the enable switch; any failed
		// check logs and returns without queuing work.
		if (Config.isDynamicProfilingSupport == false)
		{
			Logger.info("Dynamic Profiling Skip - Can't Support JDK 1.3,1.4 and IBM JDK 1.5");
			return;
		}

		if (Config.dynamicProfileEnable == false)
		{
			Logger.info("Dynamic Profiling Skip - dynamicProfileEnable=false");
			return;
		}
			
		//--- 재배치 쓰레드 시작 
		if (AgentModeUtil.isJavaAgent() == true)
		{
			// Both branches hand this Runnable to AsyncRunner, so run is not executed on the
			// caller's thread.
			AsyncRunner.getInstance().add(this);
		}
		else
		{
			AsyncRunner.getInstance().add(this);
		}
	}

	/**
	 * DynamicProfile 적용 클래스 리스트를 갱신한다. 
	 */
	public void scheduleRefresh()
	{
		//--- 부트 모드 이면, 고객 처음 설정 내용 수용
		if (AgentCore.initializing)
		{
			// At boot the loaded settings are taken as they are, so the flags are cleared and no
			// retransform is queued.
			filterChanged = false;
			configChanged = false;
			
			Logger.info("DynamicProfile Booting Skip redefineLoadedClass ...");
			return;
		}	
		
		//--- 설정이 변경되지 않았으면 재기동 하지 않는다
		if ( (configChanged == false) && (filterChanged == false) ) return;
		
		//--- 로컬 설정에서의 설정 확인
		if (Config.isDynamicProfilingSupport == false)
		{
			Logger.info("Dynamic Profiling Skip - Can't Support JDK 1.3,1.4 and IBM JDK 1.5");
			return;
		}
		
		if (Config.dynamicProfileEnable == false)
		{
			Logger.info("Dynamic Profiling Skip - dynamicProfileEnable=false");
			return;
		}

		//--- 재배치 쓰레드 시작 
		if (AgentModeUtil.isJavaAgent() == true)
		{
			AsyncRunner.getInstance().add(this);
		}
		else
		{
			AsyncRunner.getInstance().add(this);
		}
	}

	/**
	 * 변경된 프로화일 설정에 따라 재배치 대상 리스트를 반환한다.
	 * @return 재배치 지정된 메소드 리스트
	 */
	private ArrayList collectChangedConfigItems()
	{
		ArrayList alNewDynamicProfileConfigItem = null;
		HashMap   hmProfileRecord = null;

		ArrayList item = null;
		
		alNewDynamicProfileConfigItem = new ArrayList();
		hmProfileRecord           = new HashMap();
		
		try
		{
			//--- configChanged/configFilterChanged 중 하나만 true이면, 변경된 프로파일/제외 프로화일 사항 있음.
			Logger.debug("getRefineClassConfig Param configChanged :> " + configChanged + ", configFilterChanged > " + filterChanged);
			
			// With neither flag set the map stays empty and an empty list is returned.
			if ( (configChanged == true) || (filterChanged == true))
			{
				//--- Replace하기 위해, 이전 설정값의 중복을 점검한다
				//    같은 값이 있는 Record는 무시한다
				
				//--- 처음에는 이전 설정을 Mapping한다.
				if (previousProfile != null)
				{
					item = previousProfile.getConfigs();

					for(int inx = 0; inx < item.size(); inx++)
					{
						DynamicProfileConfig dpc = (DynamicProfileConfig) item.get(inx);
				      // Old include and exclude entries share one map keyed by text id; an id
				      // found in both old sets is put twice, not counted twice.
				      hmProfileRecord.put(dpc.getTextId(), new ProfileRecord(dpc.getTextId(), dpc));
					}
				}
				
				if (previousFilter != null)
				{
					item = previousFilter.getConfigs();
	         
					for(int inx = 0; inx < item.size(); inx++)
					{
						DynamicProfileConfig dpc = (DynamicProfileConfig) item.get(inx);
						hmProfileRecord.put(dpc.getTextId(), new ProfileRecord(dpc.getTextId(), dpc));
					}
				}
	         
				//--- 새로운 Profile 설정을 Merge한다.
				if (profile != null)
				{
					item = profile.getConfigs();

					for(int inx = 0; inx < item.size(); inx++)
					{
						DynamicProfileConfig dpc = (DynamicProfileConfig) item.get(inx);
						
						// A new entry whose id was already mapped gets its count raised instead of
						// a second record.
						ProfileRecord pre = (ProfileRecord)hmProfileRecord.get(dpc.getTextId());
						
						if(pre != null)
						{
							pre.increaseCount();							
						}
						else
						{
							hmProfileRecord.put(dpc.getTextId(), new ProfileRecord(dpc.getTextId(), dpc));
					   }
					}
				}
				
				//--- 새로운 Filter 설정을 Merge한다.
				if (filter != null)
				{
					item = filter.getConfigs();
					Logger.debug("fiter => alNewDynamicProfileConfigItem item =>" +  item);
					for(int inx = 0; inx < item.size(); inx++)
					{
						DynamicProfileConfig dpc = (DynamicProfileConfig) item.get(inx);

						ProfileRecord pre = (ProfileRecord)hmProfileRecord.get(dpc.getTextId());
						
						if(pre != null)
						{
							pre.increaseCount();							
						}
						else
						{
							hmProfileRecord.put(dpc.getTextId(), new ProfileRecord(dpc.getTextId(), dpc));
					   }
					}
				}
			}
			
			//--- 중복되지 않은(count=1) Config 만 구해낸다.
			Iterator             itr       = hmProfileRecord.keySet().iterator();
			String               keyString = null;
         
			// Only records with a count of 1 are returned. Example: old ids {A,B} and new ids
			// {B,C} map to A=1, B=2, C=1, so the result is [A,C], both the removed and the added
			// entry.
			while(itr.hasNext())
			{
				keyString = (String)itr.next();
				   
				ProfileRecord pre = (ProfileRecord)hmProfileRecord.get(keyString);

				Logger.debug("count="+pre.count +",key=" + pre.key + ",record=" + pre.config.getRawConfig());
				
				if(pre.count == 1) alNewDynamicProfileConfigItem.add(pre.config);

			}
			
      } catch(Exception ex) {
			Logger.error("getRefineClassConfig error  msg="+ex.getMessage());
			// On failure null is returned before the flags are cleared, so they stay set.
			return null;
		}
      
      //--- 변경 시작
      filterChanged = false;
      configChanged = false;
      
      return alNewDynamicProfileConfigItem;
	}
	
	/**
	 * DynamicProfile 실행 쓰레드
	 */
	public void run()
	{
		//--- 처음 부트인경우, WebApp 클래스 전체에 대해 재배치 요청 하도록 한다
		if (redefineWebApp)
		{
			// Example: constructed with true, run ignores the change flags and the collected
			// lists.
			Logger.info("Start DynamicProfileManager Thread - Redefine WebApp Classes");
					
			try {
				System.out.println("RUN DynamicProfileManager Thread");
				// Agent mode picks which class does the retransform: JavaAgent when running as a
				// java agent, JdkPreMain otherwise.
				if (AgentModeUtil.isJavaAgent())
				{
					JavaAgent.retransformWebAppClasses();
				}
				else
				{
					JdkPreMain.retransformWebAppClasses();
				}	
			} catch(Exception ex) {
				Logger.error("DynamicProfileManager run error  msg="+ex.getMessage(), true);			
			}
		}
		else
		{
			// Calling this also clears the change flags, so a second run without a new reload
			// finds nothing to do.
			ArrayList alNewDynamicProfileConfigItem = collectChangedConfigItems();
			// A null result (collection failed) and an empty list are both treated as nothing to
			// retransform.
			if (alNewDynamicProfileConfigItem == null || alNewDynamicProfileConfigItem.size() == 0)
			{
				Logger.info("Start DynamicProfileManager Thread - Redefine Config Item Size=0");
				return;
			}
				
			Logger.info("Start DynamicProfileManager Thread - Redefine Config Item Size=" + alNewDynamicProfileConfigItem.size());
				
			try {
				Logger.info("RUN DynamicProfileManager Thread");
				// Only the collected added or removed config items are passed on, not the full
				// current sets.
				if (AgentModeUtil.isJavaAgent())
				{
					JavaAgent.retransformClasses(alNewDynamicProfileConfigItem);
				}
				else
				{
					JdkPreMain.retransformClasses(alNewDynamicProfileConfigItem);
				}	
			} catch(Exception ex) {
				Logger.error("DynamicProfileManager run error  msg="+ex.getMessage());			
			}
		}
	}
}

/*
 * Reports whether more than timeout milliseconds have passed since the last recorded beat. A
 * timeout below 1 turns the check off. lastBeatTime starts at 0, so setLastBeatTime must be called
 * first to get a meaningful result.
 */
package com.dalrimex.j2ee.protocol;

import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;

import java.io.IOException;

public class HeartBeat {
  private long lastBeatTime = 0;
  private long timeout = 0; 
  public HeartBeat(long timeout){
    this.timeout = timeout;
  }
  public boolean isTimeout() throws IOException {
      if(this.timeout<1){
        return false;
      }
      long duration = System.currentTimeMillis()-this.lastBeatTime;
      if (Console.isDebug()){
        Logger.debug("HeartBeat Recevie DurationTime=" + duration+",Timeout ="+this.timeout);
      }
      if(duration>this.timeout){
        return true;
      }
      return false;
  }
  public void setLastBeatTime(long time){
    this.lastBeatTime = time;
  }
  
}

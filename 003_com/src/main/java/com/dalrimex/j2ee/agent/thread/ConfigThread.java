/*
 * Polls every 10 seconds: it reloads the agent configuration when the config file's modification
 * time moves past the last one seen, then asks four log writers to check their files. The thread
 * is a daemon and loops forever.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.AccessLogger;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.log.PerformanceLogger;
import com.dalrimex.j2ee.agent.log.RequestHeaderInfoLogger;
import com.dalrimex.j2ee.agent.log.UserAgentRejectLogger;
import com.dalrimex.j2ee.agent.util.Util;

public class ConfigThread extends Thread {

    /**
     * Last modification time already handled. It starts at construction time and is replaced in
     * run() by the file's own time when the file is readable.
     */
    private long stampConfFile = System.currentTimeMillis();

    public ConfigThread(String desc) {
        super( desc );
        setDaemon( true );
    }

    @Override
    public void run() {        
        try{
            // Sets the file's current time as the baseline, so only later edits trigger a reload.
            // If the file is null, the exception is swallowed and the construction time stays as
            // the baseline.
            if( Config.configFileProperty.canRead() ) {
                stampConfFile = Config.configFileProperty.lastModified();
            }            
        } catch(Exception e){}

        while( true ) {
            // An interrupt only cuts the sleep short; the loop continues.
            try { sleep( 10000 );}catch(InterruptedException e){}
            // Each step has its own catch, so a failure in one step does not skip the later ones.
            try{ fileCheck(); } catch( Exception e ) { Logger.error( Util.excpetionToStacktraceString( e ) ); }
            try{ AccessLogger.getInstance().logFileCheck(); } catch( Exception e ) { Logger.error( Util.excpetionToStacktraceString( e ) ); }
            try{ UserAgentRejectLogger.getInstance().logFileCheck(); } catch( Exception e ) { Logger.error( Util.excpetionToStacktraceString( e ) ); }
            try{ PerformanceLogger.getInstance().logFileCheck(); } catch( Exception e ) { Logger.error( Util.excpetionToStacktraceString( e ) ); }
            try{ RequestHeaderInfoLogger.getInstance().logFileCheck(); } catch( Exception e ) { Logger.error( Util.excpetionToStacktraceString( e ) ); }
        }
    } // end run

    private void fileCheck() {
        if( Config.configFileProperty == null || !Config.configFileProperty.canRead() ) {
            return;
        }

        long lastModified = Config.configFileProperty.lastModified();
        // Reloads only for a strictly newer time. Example: with a stamp of 1000, a file time of
        // 1000 or 900 causes no reload.
        if( stampConfFile >= lastModified ) {
            return;
        }

        stampConfFile = lastModified;
        Config.reloadConfig();
    }
}

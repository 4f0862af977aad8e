/*
 * Holds a FIFO queue of FemObject messages. Producers append under the list's lock and notify; one
 * daemon thread removes them in order and queues their packets on the trace send thread while the
 * agent is enabled.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.FemObject;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;

import java.util.ArrayList;
import java.util.List;

public class FemTraceThread extends Thread {
	
	/**
	 * The list is both the queue and the monitor that producers and the consumer synchronize on.
	 */
	private static List<FemObject> alFemObject = new ArrayList<FemObject>();
	
	public static void addFemObject(String msg) {
		addFemObject( new FemObject(msg));
	}
	
	public static void addFemObject(FemObject fo) {
		synchronized( alFemObject ) {
			alFemObject.add( fo );
			alFemObject.notify();
		}
	}
	
	public FemTraceThread(String desc) {
		super( desc );
		setDaemon( true );
	}
	
    @Override
    public void run() {
    	FemObject fo = null;
    	while( true ) {
        	try{
        		synchronized( alFemObject ) {
        			if( alFemObject.size() == 0 ) {
        				try{
        					alFemObject.wait();
        				} catch( Exception e) {}
        			} else {
        				// The item is removed even when the agent is disabled, so messages taken
        				// while it is disabled are dropped. Queueing happens inside the lock, so
        				// producers wait meanwhile.
        				fo = alFemObject.remove( 0 );
						if( Config.isAgentEnabled() ) {
		        			MainServer.traceTcpSendThread.put( fo.toPacket() );
		        		}
        			
        			}
        		}
        	} catch( Throwable th ) {
        		Logger.error( th.getMessage() );
        	}
    	}
    	
    }
}

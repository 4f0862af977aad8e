/*
 * Maps each constant to the text of a HotSpot memory pool or collector name, and toString returns
 * it; several texts, such as Old and Eden, also occur inside longer texts of other constants.
 */
package com.dalrimex.j2ee.agent.jmx.entity;

public enum HotSpotMemory {
	OLD("PS Old Gen"),
	TENURED("PS Tenured Gen"),
	PERM("PS Perm Gen"),
	CACHE("Code Cache"),
	SURVISOR("PS Survivor Space"),
	EDEN("PS Eden Space"),
	MAJOR1("MarkSweep"),
	MAJOR2("MarkSweepCompact"),
	MAJOR3("Old"),
	MAJOR4("ConcurrentMarkSweep"),
	MAJOR5("Perm"),
	MAJOR6("Tenured"),
	MINOR1("Scavenge"),
	MINOR2("Copy"),
	MINOR3("Young"),
	MINOR4("ParNew"),
	MINOR5("Survivor"),
	MINOR6("Eden");
	
	private final String description;
	
	private HotSpotMemory(String s1) {
        description = s1;
    }
	
	private static final long serialVersionUID = 6772337162326171013L;
		
	public String toString() {
	    return description;
	}

}

/*
 * Maps each result constant to a fixed status word that toString returns, so printing SUCESS
 * yields Success and ALREADY yields Already_Exists.
 */
package com.dalrimex.j2ee.agent.jmx.entity;

public enum ServiceMessage {
	UNKOWN("UnKown"),
	SUCESS("Success"),
	CANCELEND("Canceled"),
	TOOBIGSIZE("TooBigSize"),
	TIMEOUT("TimeOut"),
	ALREADY("Already_Exists"),
	BUSY("BUSY");
	
	private final String description;
    
    
    private ServiceMessage(String s1) {
        description = s1;
    }
    
    private static final long serialVersionUID = 6772337162326171013L;
    
    public String toString() {
        return description;
    }
}

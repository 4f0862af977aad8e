/*
 * Collects the agent's shared constants: product and vendor names, marker and separator strings,
 * status and level codes, a timeout in seconds, float defaults, and byte[] copies of three key
 * strings.
 */
package com.quavilix.common.agent.config;

public class AgentConstants {

    /**
     * Unlike the other fields this one is not final, so any code can reassign it while the agent
     * runs.
     */
    public static String version   = "1.0.0";
    
    public static final float scale = (float) 1.0;
    
    public static final String productName = "SecuLogic";
    public static final String groupMarker = "__GROUP__";
    public static final String newline     = "\n";
    public static final String caret       = "^";
    public final static String agentKey = "SeculogicAgent_3.5C";
    /**
     * agentKey 의 byte[] 값입니다.
     */
    public final static byte[] agentKeyBytes = agentKey.getBytes();

    public static final int      bufferSize      = 20;
    public final static String transactionKey = "J2EE_AGENT_TRANSACTION";
    /**
     * transactionKey 의 byte[] 값입니다.
     */
    public final static byte[] transactionKeyBytes = transactionKey.getBytes();
    public final static String receiverName = "SLCommandReceiver";
    /**
     * String.getBytes() uses the platform default charset, so the bytes of this and the other
     * byte[] constants depend on that charset.
     */
    public final static byte[] receiverNameBytes = receiverName.getBytes();
    public static final int      timeoutSeconds = 30; 
    public static final int      STATUS_OK    = 1;
    public static final int      STATUS_ERROR = 2;
    public static final int      STATUS_RETRY = 3;
    public static final int      LEVEL_BASIC    = 1;
    public static final int      LEVEL_FULL    = 1;
    public static final int     LEVEL_DEFAULT    = LEVEL_FULL;
    
    public static final String vendor = "SecuLogic";
    public static final String infoTag = "Info";
    
    public static final float defaultWeight = (float) 1;
    
    public static final float defaultRatio = (float) 1;
    
    public static final String transactionTag = "Tx";
}

/*
 * Defines the shared wording and sizes of an agent message protocol: group and field markers,
 * protocol and receiver names with their byte forms, a 30-byte header length, and the kind and
 * mode codes.
 */
package com.dalrimex.j2ee.agent;

public class AgentProtocol {
	
	public static final String GROUP_MARKER      = "__GROUP__";
	public static final String NEWLINE           = "\n";
	public static final String FIELD_SEPARATOR   = "^";
	
	public static final String PROTOCOL_NAME = "SeculogicAgent_3.5C";
	/**
	 * getBytes() uses the platform default charset; PROTOCOL_NAME has 19 ASCII characters, so this
	 * array is 19 bytes, one short of PROTOCOL_NAME_LENGTH.
	 */
	public static final byte[] PROTOCOL_NAME_BYTES = PROTOCOL_NAME.getBytes();
	public static final int PROTOCOL_NAME_LENGTH = 20;  
	
	public static final String TRANSACTION_PROTOCOL_NAME = "J2EE_AGENT_TRANSACTION";
	public static final byte[] TRANSACTION_PROTOCOL_NAME_BYTES = TRANSACTION_PROTOCOL_NAME.getBytes();
	
	public static final String COMMAND_RECEIVER_NAME = "SLCommandReceiver";
	public static final byte[] COMMAND_RECEIVER_NAME_BYTES = COMMAND_RECEIVER_NAME.getBytes();
	
	public static final int HEADER_LENGTH        = 30; // 30Byte 
	public static final int KIND_1               = 1; 
	public static final int KIND_2               = 2;
	public static final int KIND_3               = 3;
	public static final int MODE_1               = 1; 
	public static final int MODE_2               = 1;
	public static final int MODE_3               = 1;
	
}

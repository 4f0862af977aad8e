/*
 * Unchecked exception that carries only a message string.
 */
package com.dalrimex.j2ee.agent.entity;

public class RejectException extends RuntimeException{

	public RejectException(String msg){
		super(msg);
	}
}

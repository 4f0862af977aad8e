/*
 * Unchecked exception that carries only a message string.
 */
package com.dalrimex.j2ee.agent.entity;

public class FemException extends RuntimeException{

	public FemException(String msg){
		super(msg);
	}
}

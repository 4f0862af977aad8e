package com.dalrimex.j2ee.agent.entity;

/**
 * Unchecked, so callers need not declare or catch it.
 */
public class FemException extends RuntimeException {

    /**
     * Creates a new FemException object.
     *
     * @param s the detail message
     */
    public FemException(String s) {
        super(s);
    }
}

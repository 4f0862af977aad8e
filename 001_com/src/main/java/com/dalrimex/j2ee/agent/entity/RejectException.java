package com.dalrimex.j2ee.agent.entity;

/**
 * Unchecked; the detail message is passed through unchanged.
 */
public class RejectException extends RuntimeException {

    /**
     * Creates a new RejectException object.
     *
     * @param s the detail message
     */
    public RejectException(String s) {
        super(s);
    }
}

/*
 * Node of a singly linked list through next, each pointing at a successor Label.
 */
package com.quavilix.org.objectweb.asm;

class Edge {
    static final int NORMAL = 0;
    static final int EXCEPTION = Integer.MAX_VALUE;
    int info;
    Label successor;
    Edge next;

    Edge() {
    }
}

/*
 * Minimal contract for an analysis value, which reports a size through getSize.
 */
package com.quavilix.org.objectweb.asm.tree.analysis;

public interface Value {
    int getSize();
}

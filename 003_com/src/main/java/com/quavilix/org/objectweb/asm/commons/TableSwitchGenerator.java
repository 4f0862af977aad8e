/*
 * Callback that emits code for each switch case key with its label, and for the default branch.
 */
package com.quavilix.org.objectweb.asm.commons;

import com.quavilix.org.objectweb.asm.Label;

public interface TableSwitchGenerator {
    void generateCase(int key, Label label);

    void generateDefault();
}

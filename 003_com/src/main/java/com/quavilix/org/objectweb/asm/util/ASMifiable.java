/*
 * Lets an object append its ASM-code rendering to a buffer, naming labels through labelNames.
 */
package com.quavilix.org.objectweb.asm.util;

import com.quavilix.org.objectweb.asm.Label;

import java.util.Map;

public interface ASMifiable {
    void asmify(StringBuffer buffer, String name, Map<Label, String> labelNames);
}

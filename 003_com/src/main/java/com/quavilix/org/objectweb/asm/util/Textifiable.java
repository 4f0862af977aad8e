/*
 * Lets an object append its text form to a buffer, naming labels through labelNames.
 */
package com.quavilix.org.objectweb.asm.util;

import com.quavilix.org.objectweb.asm.Label;

import java.util.Map;

public interface Textifiable {
    void textify(StringBuffer buffer, Map<Label, String> labelNames);
}

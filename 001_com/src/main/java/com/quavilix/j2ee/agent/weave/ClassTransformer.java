/*
 * Contract for hooks: return a visitor that rewrites into writer, or return writer itself to
 * decline.
 */
package com.quavilix.j2ee.agent.weave;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.ClassVisitor;

public interface ClassTransformer {
	
	public ClassVisitor createVisitor(ClassVisitor writer, String entryName,ClassDesc desc);
}

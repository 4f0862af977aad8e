/*
 * Routes java/net/Socket to SocketClassAdapter, with a MemberFilter that lists
 * connect(SocketAddress, int), getInputStream and getOutputStream. The lookup uses the exact class
 * path, so any other class, including a subclass of Socket, is returned unchanged.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.AsmHelper;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.j2ee.agent.weave.ClassTransformer;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

public class SocketTransformer implements ClassTransformer, Opcodes {

	private Map hooks = new HashMap();

	public SocketTransformer() {
		AsmHelper.addMember(hooks, "java/net/Socket", "connect(Ljava/net/SocketAddress;I)V");
		AsmHelper.addMember(hooks, "java/net/Socket", "getInputStream()Ljava/io/InputStream;");
		AsmHelper.addMember(hooks, "java/net/Socket", "getOutputStream()Ljava/io/OutputStream;");
	}

	public ClassVisitor createVisitor(ClassVisitor parent, String classPath, ClassDesc desc) {
		MemberFilter f = (MemberFilter) hooks.get(classPath);// 检查visit的class和filter一样，需要走一遍
		if (f != null)
			return new SocketClassAdapter(parent, f, classPath, desc);
		else {
			return parent;
		}
	}
}

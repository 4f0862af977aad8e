/*
 * Picks servlet entry classes for service hooking, using a map from slash-separated class name to
 * MemberFilter. The constructor fills the map for HttpServlet and Jersey's ServletContainer with
 * the service(ServletRequest, ServletResponse) descriptor. A class listed directly whose filter is
 * new-only is adapted with true. Otherwise the class's directly declared interfaces are looked up,
 * and the first match is adapted with false.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.j2ee.agent.weave.ClassTransformer;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

public class ServletTransformer implements ClassTransformer, Opcodes {

	private Map servletClasses = new HashMap();

	public ServletTransformer() {

		AsmUtilV2.add(servletClasses, "javax/servlet/http/HttpServlet",
				"service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", true);
		AsmUtilV2.add(servletClasses, "org/glassfish/jersey/servlet/ServletContainer",
				"service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", true);
	}

	public ClassVisitor createVisitor(ClassVisitor parent, String classPath, ClassDesc desc) {

		// 如果classPath没有在filter里面，就在其实现的interface里面遍历
		MemberFilter f = (MemberFilter) servletClasses.get(classPath);
		// A direct entry whose filter is not new-only falls through to the interface scan.
		if (f != null && f.isNewOnly()) {
			return new HookedMethodClassAdapter(parent, f, true, // new just
					classPath, desc);
		}

		if (desc.interfaces == null)
			return parent;
		// Only the interfaces in desc.interfaces are checked, and the first hit in declaration
		// order wins.
		for (int i = 0; i < desc.interfaces.length; i++) {
			String iname = desc.interfaces[i];
			f = (MemberFilter) servletClasses.get(iname);
			if (f != null)
				return new HookedMethodClassAdapter(parent, f, false, classPath, desc);
		}

		return parent;
	}

}

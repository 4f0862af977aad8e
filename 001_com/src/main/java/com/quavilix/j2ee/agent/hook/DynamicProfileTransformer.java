/*
 * Decides for each loaded class whether dynamic profiling applies and, if it does, hands the class
 * to DynamicProfileASM. Every other case returns the parent visitor, so the class is not
 * rewritten. The checks run in this order: global switch, synthetic class, the agent's own
 * packages, the APC class set, then whether any profile configuration exists.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.impl.DynamicProfileASM;
import com.quavilix.j2ee.agent.weave.ClassTransformer;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.j2ee.agent.util.LoadingClassSet;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.config.Config;

/**
 * * 动态profile的入口类，由该类交给DynamicProfileASM，进行后续处理 *
 **/
public class DynamicProfileTransformer implements ClassTransformer, Opcodes {

	public DynamicProfileTransformer() {
		;
	}

	public ClassVisitor createVisitor(ClassVisitor parent, String classPath, ClassDesc desc) {

		if (!Config.dynamicProfileEnable) {
			return parent;
		}

		if (AsmUtilV2.isSynthetic(classPath)) {
			return parent;
		}

		// Skipping both agent package prefixes keeps the agent from instrumenting its own classes.
		if (classPath.indexOf("com/quavilix/j2ee/agent") > -1 || classPath.indexOf("com/dalrimex/j2ee/agent") > -1) {
			return parent;
		}

		// 非APC的类，不进行动态profile
		if (!LoadingClassSet.getInstance().isAPC(desc.getClassName())) {
			return parent;
		}

		// 没有任何配置的时候，也不进行处理
		if (Config.dynamicProfileManager.getDynamicProfileConfig() == null) {
			return parent;
		}

		// A new DynamicProfileASM is created for each class that passes every check.
		return new DynamicProfileASM().transform(parent, classPath, desc);
	}

}

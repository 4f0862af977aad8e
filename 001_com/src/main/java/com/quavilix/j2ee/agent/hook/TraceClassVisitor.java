/*
 * Decides per method whether to wrap it in a dynamic profiling adapter: ignored methods are
 * skipped, a static configuration match vetoes instrumentation unless its scope is 3, then the
 * dynamic configuration set is matched against the ClassDesc and the method's access flags decide
 * whether the match applies.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.match.MatchFinder;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.bcel.entity.ConfigSet;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.config.Config;

class TraceClassVisitor extends ClassVisitor implements Opcodes {

    private final ClassDesc classDesc;

    public TraceClassVisitor(ClassVisitor cv, String className, final ClassDesc classDesc) {
        super(Opcodes.ASM5, cv);
        this.classDesc = classDesc;
        this.classDesc.name = className;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature,
            String[] exceptions) {

        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null)
            return mv;

        // Filled before the ignore check so the matchers see the current method; the same
        // ClassDesc object then reaches the adapter.
        this.classDesc.access = access;
        this.classDesc.mehtodName = name;
        this.classDesc.desc = desc;
        this.classDesc.signature = signature;

        if (AsmUtilV2.isIgnoredMethod(name)) {
            return mv;
        }

        /*
         * 静态配置优先
         */
        ConfigSet sSet = Config.dynamicProfileManager.getStaticConfigs();
        // No static match, or a match with scope 3, falls through to the dynamic check; any other
        // matched scope leaves the method uninstrumented.
        if (sSet != null) {
            MatchFinder mf = new MatchFinder(sSet);
            DynamicProfileConfig config = mf.findMatch(classDesc);
            if (config != null) {
                if (config.scope != 3) {
                    return mv;
                }
            }
        }

        ConfigSet dSet = Config.dynamicProfileManager.getDynamicConfigs();

        MatchFinder mf = new MatchFinder(dSet);
        DynamicProfileConfig config = mf.findMatch(classDesc);

        if (config != null) {
            // A package-private config wraps the method whatever its access, while public and
            // protected configs need the method to carry that modifier, so a public config on a
            // private method yields no adapter.
            if (config.isPackagePrivate()) {
                return new DynamicProfileMethodAdapter(mv, config, classDesc);
            }

            if (config.isPublic() && AsmUtilV2.isPublic(access)) {
                return new DynamicProfileMethodAdapter(mv, config, classDesc);
            }

            if (config.isProtected() && AsmUtilV2.isProtected(access)) {
                return new DynamicProfileMethodAdapter(mv, config, classDesc);
            }
        }

        return mv;
    }
}

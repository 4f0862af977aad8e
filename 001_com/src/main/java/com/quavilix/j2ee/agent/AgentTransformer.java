/*
 * Rewrites class bytes as they are loaded or redefined by passing them through a fixed chain of
 * bytecode transformers. transform first reads only the class header and annotations into a
 * ClassDesc and skips interfaces. It then offers the class to each transformer in turn: one that
 * returns a visitor other than the writer rewrites the current bytes, and its output becomes the
 * next one's input. reload swaps the whole chain list at once, and a class whose name hash is in
 * asyncClassHashes is handed to AsyncRunner on first load instead of being transformed here.
 */
package com.quavilix.j2ee.agent;

import com.quavilix.j2ee.agent.hook.DynamicProfileTransformer;
import com.quavilix.j2ee.agent.hook.JspServiceTransformer;
import com.quavilix.j2ee.agent.hook.ServletTransformer;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.j2ee.agent.util.AsyncRunner;
import com.quavilix.j2ee.agent.util.FileUtil;
import com.quavilix.j2ee.agent.util.IntSet;
import com.quavilix.j2ee.agent.util.LoadingClassSet;
import com.quavilix.j2ee.agent.weave.ClassTransformer;
import com.quavilix.j2ee.agent.weave.HierarchyClassWriter;
import com.quavilix.org.objectweb.asm.AnnotationVisitor;
import com.quavilix.org.objectweb.asm.ClassReader;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.ClassWriter;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

public class AgentTransformer implements ClassFileTransformer {
	/**
	 * Holds the defining loader of the class being transformed on the current thread; transform
	 * sets it only for a non-null loader and clears it in finally, so it holds a value only during
	 * one transform call on that thread.
	 */
	public  static ThreadLocal hookingCtx=new ThreadLocal();

    private static List transformers=new ArrayList();
    /**
     * Holds String.hashCode values of slash-separated class names as passed to transform; a hit on
     * a first load defers that class.
     */
    private static IntSet asyncClassHashes=new IntSet();

    static {
        reload();
    }

    /**
     * Builds a new list and publishes it with one assignment, so a transform already running keeps
     * iterating the list it read into localTransformers. Order matters: each transformer receives
     * the bytes produced by those before it.
     */
    public static void reload(){
       List localTransformers=new ArrayList();
       localTransformers.add(new ServletTransformer());
       localTransformers.add(new JspServiceTransformer());
       localTransformers.add(new DynamicProfileTransformer());
       transformers=localTransformers;
    }

    public AgentTransformer(){
        MainServer.getInstance();
    }

    public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined,
                            ProtectionDomain pd, byte[] classfileBuffer) throws IllegalClassFormatException {
        try{
		    // A null loader stands for the bootstrap loader; hookingCtx then keeps its cleared
		    // null value.
		    if (loader != null) {
                hookingCtx.set(loader);
            }
            if(className==null) return null;
   		    // Only first loads are deferred. Returning null tells the JVM to keep the original
   		    // bytes, so the class loads untransformed now and AsyncRunner receives the loader,
   		    // name and bytes.
   		    if(classBeingRedefined==null&& (asyncClassHashes.contains(className.hashCode()))){
			    AsyncRunner.getInstance().add(loader,className,classfileBuffer);
			    return null; 
		    }

            final ClassDesc desc=new ClassDesc();
            // A header-only pass with flags 0 fills desc with version, access, names and
            // interfaces, and appends each class-level annotation descriptor to desc.anotation, so
            // createVisitor can inspect them.
            new ClassReader(classfileBuffer).accept(new ClassVisitor(Opcodes.ASM5) {
                public void visit(int version, int access, String name,
                                  String signature, String superName, String[] interfaces) {
                    desc.set(version, access, name, signature, superName, interfaces);
                    super.visit(version, access, name, signature, superName, interfaces);
                }
                public AnnotationVisitor visitAnnotation(final String annotationDesc, final boolean visible) {
                    desc.anotation+=annotationDesc;
                    return super.visitAnnotation(annotationDesc, visible);
                }
            }, 0);
            // interfaces are not instrumented
            if (AsmUtilV2.isInterface(desc.access)) {
                return null;
            }
            desc.classBeingRedefined=classBeingRedefined;
            // The writer's frame mode depends on desc.version, so the header pass must run before
            // this.
            ClassWriter cw=createWriter(desc);
            // Records the class with the flag false and the original bytes before any rewriting;
            // each later rewrite calls set with true and the new bytes.
            LoadingClassSet.getInstance().update(desc.getClassName(), loader != null ? loader.getClass().getName() : "System Class Loader", false, classfileBuffer);
            List localTransformers= transformers;
            for(int i=0;i<localTransformers.size();i++){
                ClassTransformer classTransformer =(ClassTransformer)localTransformers.get(i);
                ClassVisitor classVisitor=classTransformer.createVisitor(cw,className,desc);
                // A transformer that does not apply returns the writer itself; only a different
                // visitor triggers a full read with EXPAND_FRAMES into the writer.
                if(cw!=classVisitor){
                    new ClassReader(classfileBuffer).accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    byte[] bc=cw.toByteArray();
                    LoadingClassSet.getInstance().set(desc.getClassName(),true, bc);
                    // Dumps only when dumping is enabled and the output grew; a rewrite that keeps
                    // or shrinks the size is not written.
                    if (Config.instClassDumpEnable && bc.length > classfileBuffer.length) {
                        dumpClass(className, bc);
                    }
				    classfileBuffer=bc;
				    // The next transformer reads these bytes into a fresh writer.
				    cw=createWriter(desc);
                }
			}
            // When no transformer applied, this is the unchanged input array.
            return classfileBuffer;
        }
        catch(Throwable exp){
            Logger.error(Util.excpetionToStacktraceString(exp));
			exp.printStackTrace();

        }finally{
            hookingCtx.set(null);
        }
		return null;
    }

    private ClassWriter createWriter(ClassDesc desc){
        ClassWriter writer;
        // Class files for version 1.6 get only COMPUTE_MAXS, so their frames are not recomputed;
        // every other version, older or newer, also gets COMPUTE_FRAMES.
        switch(desc.version){
            case Opcodes.V1_2:
            case Opcodes.V1_3:
            case Opcodes.V1_4:
            case Opcodes.V1_5:
            case Opcodes.V1_1:
                writer=new HierarchyClassWriter(ClassWriter.COMPUTE_MAXS|ClassWriter.COMPUTE_FRAMES);
            break;
            case Opcodes.V1_6:
                writer=new HierarchyClassWriter(ClassWriter.COMPUTE_MAXS);
            break;
            default:
                writer=new HierarchyClassWriter(ClassWriter.COMPUTE_MAXS|ClassWriter.COMPUTE_FRAMES);
            break;
        }
        return  writer;
    }
    
    private void dumpClass(String className, byte[] bytes) {
        // Writes under Config.instClassDumpDir, using the slash-separated className and a .class
        // suffix.
        FileUtil.writeByteCode(Config.instClassDumpDir, className, bytes,".class",false);
    }
}

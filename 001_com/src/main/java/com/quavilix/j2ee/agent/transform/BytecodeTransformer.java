/*
 * Rewrites one class file read from a jar entry by offering it to a fixed, ordered list of hook
 * transformers. A first ASM pass records the class header and its class-level annotation
 * descriptors in a ClassDesc, whose version decides how the writer computes stack sizes and
 * frames. Each transformer then receives the writer, the entry name without ".class" and the
 * ClassDesc. The result is the rewritten bytes if one transformer claims the class, the unchanged
 * input if none does, and null if a checked exception is caught. currentEntryName is static and is
 * overwritten on each call.
 */
package com.quavilix.j2ee.agent.transform;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.hook.FileInputStreamTransformer;
import com.quavilix.j2ee.agent.hook.FileOutputStreamTransformer;
import com.quavilix.j2ee.agent.hook.JndiContextTransformer;
import com.quavilix.j2ee.agent.hook.SocketTransformer;
import com.quavilix.j2ee.agent.weave.ClassTransformer;
import com.quavilix.j2ee.agent.weave.HierarchyClassWriter;
import com.quavilix.org.objectweb.asm.AnnotationVisitor;
import com.quavilix.org.objectweb.asm.ClassReader;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.ClassWriter;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;

public class BytecodeTransformer {
	
	/**
	 * Order matters: when two transformers would both claim a class, the earlier one in this list
	 * wins.
	 */
	private static List transformers = new ArrayList();
    private static String currentEntryName;
	
	static {
		transformers.add(new FileInputStreamTransformer());		
		transformers.add(new FileOutputStreamTransformer());		
		transformers.add(new SocketTransformer());	
		
		transformers.add(new JndiContextTransformer());		
	}
	
	private static ClassWriter createWriter(final ClassDesc desc) {

        ClassWriter writer;

        // Class files up to Java 6 need no StackMapTable frames, so only max stack and locals are
        // recomputed. Java 7 and every later or unlisted version get frames computed, and that
        // computation calls HierarchyClassWriter.getCommonSuperClass.
        switch (desc.version) {
            case Opcodes.V1_2:
            case Opcodes.V1_3:
            case Opcodes.V1_4:
            case Opcodes.V1_5:
            case Opcodes.V1_6:
            case Opcodes.V1_1:
                // up to Java 6: frames are not recomputed
                writer = new HierarchyClassWriter(ClassWriter.COMPUTE_MAXS);
                break;
            case Opcodes.V1_7:
            default:
                writer = new HierarchyClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        }

        return writer;
    }
	
	private static byte[] transformEntry(JarEntry pluginEntry, InputStream plugin)
			throws IOException, UnmodifiableClassException,
			ClassNotFoundException {
		// ClassReader consumes the whole stream; closing it is left to the caller.
		ClassReader reader = new ClassReader(plugin);

		final ClassDesc desc = new ClassDesc();
		// collect class description
        reader.accept(new ClassVisitor(Opcodes.ASM5) {
            @Override
            public void visit(int version, int access, String name,
                    String signature, String superName, String[] interfaces) {
                desc.set(version, access, name, signature, superName, interfaces);
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public AnnotationVisitor visitAnnotation(String anno_desc,
                    boolean visible) {
                // Descriptors are appended with no separator, so "La/B;" followed by "La/C;" gives
                // "La/B;La/C;".
                desc.anotation += anno_desc;
                return super.visitAnnotation(anno_desc, visible);
            }
        }, 0);
		ClassWriter writer = createWriter(desc);

        // 实际转换器开始工作
        // Transformers get the entry name without ".class", so "a/b/C.class" becomes "a/b/C".
        currentEntryName = pluginEntry.getName();
        int end = currentEntryName.indexOf(".class");
        if (end > -1) {
            currentEntryName = currentEntryName.substring(0, end);
        }
        end = currentEntryName.indexOf(".class");
        if (end > -1) {
            currentEntryName = currentEntryName.substring(0, end);
        }
        boolean claimed = false;
        for (int i = 0; i < transformers.size(); i++) {
            ClassTransformer transformer = (ClassTransformer) transformers.get(i);
            ClassVisitor visitor = transformer.createVisitor(writer,
                    currentEntryName, desc);

            // A transformer that hands back the writer itself declines the class, and no pass runs
            // for it. Only the first claiming transformer runs a pass into the shared writer.
            if (writer != visitor && !claimed) {
                // SKIP_FRAMES drops the input frames, which the writer rebuilds when
                // COMPUTE_FRAMES is set.
                reader.accept(visitor, ClassReader.SKIP_FRAMES);
                claimed = true;
            }
        }
		// reader.b is the buffer ClassReader read the input into, so an unclaimed class is
		// returned byte for byte.
		return claimed ? writer.toByteArray() : reader.b;
	}
	
	public static byte[] transform(JarEntry pluginEntry, InputStream plugin) {
		byte[] bytes = null;
		try {
			bytes =transformEntry(pluginEntry, plugin);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnmodifiableClassException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Null when parsing or transforming threw one of the caught checked exceptions; unchecked
		// exceptions propagate.
		return bytes;
	}
	
	
}

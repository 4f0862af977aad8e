/*
 * Rewrites class bytes read from jar entries. A first read pass copies the class header and
 * annotation descriptors into a ClassDesc, which picks the writer's compute flags by class
 * version. The class is then offered, in list order, to four fixed transformers. The first one
 * that returns a visitor other than the shared writer has the class read through it, and the
 * writer's output is returned. When none claims the class, the original bytes come back unchanged.
 */
package com.quavilix.j2ee.agent.transform;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.hooking.CommonSuperClassWriter;
import com.quavilix.j2ee.agent.hooking.trace.FileInputStreamTransformer;
import com.quavilix.j2ee.agent.hooking.trace.FileOutputStreamAdapterFactory;
import com.quavilix.j2ee.agent.hooking.trace.NamingContextTransformer;
import com.quavilix.j2ee.agent.hooking.trace.SocketClassTransformer;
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

/** 
 * Static 으로 바이트 코드를 변환합니다
 */
public class JarClassTransformer {
	/**
	 * Order matters, because for each class only the first transformer that returns its own
	 * visitor rewrites it.
	 */
	private static List transformers = new ArrayList();
	/**
	 * Static and overwritten on every call with the entry name minus .class.
	 */
	private static String currentClassName;
	static {
        transformers.add(new FileInputStreamTransformer());
        transformers.add(new FileOutputStreamAdapterFactory());
        transformers.add(new SocketClassTransformer());
        transformers.add(new NamingContextTransformer());
	}

	/**
	 * 클래스 변환을 위한 ClassWriter
	 */
	private static ClassWriter createWriter(ClassDesc desc) {
		// Class versions 1.1 to 1.6 only get max stack and locals recomputed; newer versions also
		// get stack map frames recomputed, which calls CommonSuperClassWriter.getCommonSuperClass.
		ClassWriter writer;
		switch ( desc.version ) {

			case Opcodes.V1_2 :
			case Opcodes.V1_3 :
			case Opcodes.V1_4 :
			case Opcodes.V1_5 :
			case Opcodes.V1_6 :
			case Opcodes.V1_1 :
				writer = new CommonSuperClassWriter(ClassWriter.COMPUTE_MAXS);
				break;
			default :
				writer = new CommonSuperClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
				break;
		}
		return writer;
	}

	/**
	 * 클래스 변환
	 * @param entry Jar entry
	 * @param data 원본 class binary
	 * @return 변환된 class binary
	 * @throws IOException
	 * @throws UnmodifiableClassException
	 * @throws ClassNotFoundException
	 */
	private static byte[] transformBytes(final JarEntry entry, InputStream data) throws IOException, UnmodifiableClassException, ClassNotFoundException {
		ClassReader cr;
		cr = new ClassReader(data);
		final ClassDesc classDesc = new ClassDesc();

		// This pass uses a bare ClassVisitor with flags 0 only to record header data, and nothing
		// is written.
		cr.accept(new ClassVisitor(Opcodes.ASM5) {
					@Override
					public void visit(
						int version,
						int access,
						String name,
						String signature,
						String superName,
						String[] interfaces)
					{
						classDesc.set(version,access,name,signature,superName,interfaces);
						super.visit(version,access,name,signature,superName,interfaces);
					}

					@Override
					public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
						// Descriptors are appended without a separator; for example, two
						// annotations give 'La/X;La/Y;'.
						classDesc.anotation += desc;
						return super.visitAnnotation(desc, visible);
					}

				},0);

		String className = classDesc.name;
		ClassWriter writer = createWriter(classDesc);
		// A fresh reader over the same bytes drives the rewrite pass, and cr.b is also what is
		// returned when nothing claims the class.
		cr = new ClassReader(cr.b);
		// Example: entry com/x/Foo.class becomes com/x/Foo, which is the slash form the
		// transformers receive.
		currentClassName = entry.getName();
		int i = currentClassName.indexOf(".class");
		if ( i > -1 ) {
			currentClassName = currentClassName.substring(0, i);
		}
		i = currentClassName.indexOf(".class");
		if ( i > -1 ) {
			currentClassName = currentClassName.substring(0, i);
		}
		boolean claimed = false;
		for ( i = 0; i < com.quavilix.j2ee.agent.transform.JarClassTransformer.transformers.size(); i++ ) {
			IF_ASM transformer = (IF_ASM) com.quavilix.j2ee.agent.transform.JarClassTransformer.transformers.get(i);

            // Every transformer is called, even after one has claimed the class, but later
            // visitors are never run.
            ClassVisitor visitor = transformer.transform(writer, currentClassName, classDesc);
			// A transformer that returns the writer itself passes on this class. Only the first
			// distinct visitor causes a read pass, with frames expanded, into the shared writer.
			if ( writer != visitor && !claimed ) {
				cr.accept(visitor, ClassReader.EXPAND_FRAMES);
				claimed = true;
			}
		}

		return claimed ? writer.toByteArray() : cr.b;
	}

	/**
	 * 클래스 변환
	 * @param entry Jar entry
	 * @param con_entry_inputStream 원본 class binary
	 * @return 변환된 class bianary
	 */
	public static byte[] transform(final JarEntry entry, InputStream con_entry_inputStream) {
        // IOException, UnmodifiableClassException and ClassNotFoundException are printed and
        // produce a null result, so callers must handle null; runtime exceptions still propagate.
        try {
            return transformBytes(entry, con_entry_inputStream);

        } catch ( IOException e ) {
            e.printStackTrace();
        } catch ( UnmodifiableClassException e ) {
            e.printStackTrace();
        } catch ( ClassNotFoundException e ) {
            e.printStackTrace();
        }
        return null;
	}
}

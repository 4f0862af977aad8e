/*
 * Rewrites a class read from a jar entry by running it through a fixed list of bytecode
 * transformers, and returns the new bytes, or null if reading or transforming throws. A first pass
 * records the class header and annotation descriptors in a ClassDesc. That descriptor picks the
 * ClassWriter flags and is handed to every transformer. Each call overwrites the static
 * readClassName.
 */
package com.quavilix.j2ee.agent.fetch;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.asm.impl.FileInputStreamASM;
import com.quavilix.j2ee.agent.asm.impl.FileOutputStreamASM;
import com.quavilix.j2ee.agent.asm.impl.InitialContextASM;
import com.quavilix.j2ee.agent.asm.impl.SocketASM;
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

public class BootStrap {
	/**
	 * Transformers are registered once at class load and tried in this order for every class.
	 */
	static private List asms =  new  ArrayList();
	static private String readClassName;
	static{
		asms.add(new FileInputStreamASM());
		asms.add(new FileOutputStreamASM());
		asms.add(new SocketASM());
		asms.add(new InitialContextASM());
	}
	
	
	private static ClassWriter getClassWriter(final ClassDesc classDesc){
		ClassWriter cw;
		// Class files up to V1_6 get only maximum stack and locals recomputed; any other version
		// also gets stack map frames computed, which class files from Java 7 on must carry.
		switch(classDesc.version){
		case Opcodes.V1_2:
		case Opcodes.V1_3:
		case Opcodes.V1_4:
		case Opcodes.V1_5:
		case Opcodes.V1_6:
		case Opcodes.V1_1:
			cw = new HierarchyClassWriter ( ClassWriter.COMPUTE_MAXS);
			break;
		default:
			cw = new HierarchyClassWriter ( ClassWriter.COMPUTE_MAXS+ClassWriter.COMPUTE_FRAMES);
		}
		return cw; 
	}
	private static  byte[] getPatch(final JarEntry cls, InputStream is) throws IOException, UnmodifiableClassException, ClassNotFoundException{
		ClassReader cr =  new ClassReader(is);
		final ClassDesc classDesc = new ClassDesc();
		
		// With null as the delegate this is a read-only pass that fills classDesc; nothing is
		// written to cw here.
		cr.accept( new ClassVisitor(Opcodes.ASM5,null) {
			@Override
			public void visit(int version, int access, String name,
					String signature, String superName, String[] interfaces) {
				classDesc.set( version, access, name, signature, superName, interfaces);
				super.visit(version, access, name, signature, superName, interfaces) ;
			}
			@Override
			public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
				// Annotation descriptors are concatenated with no separator.
				classDesc.anotation +=desc;
				return super.visitAnnotation(desc, visible);
			}
			
		}, 0) ;
		
		ClassWriter cw = getClassWriter(classDesc);
		

		// The transform pass replays the bytes read from the given stream.
		ClassReader tarCR = cr;
		readClassName = cls.getName();
		// Cuts the name at its first .class, e.g. com/x/Foo.class becomes com/x/Foo.
		int pos = readClassName.indexOf(".class");
		if(pos>-1){
			readClassName = readClassName.substring(0, pos);
		}
		pos = readClassName.indexOf(".class");
		if(pos>-1){
			readClassName = readClassName.substring(0, pos);
		}
		List  workAsms = asms ;
		
		for(int iter=0;iter<workAsms.size();iter++){
			IF_ASM tarAsm =  ((IF_ASM)workAsms.get(iter)) ;
			ClassVisitor tarVS = tarAsm.transform(cw , readClassName , classDesc );
			// A transformer that returns cw itself is skipped; otherwise the same reader is
			// replayed through its visitor into cw with frames expanded.
			if(cw != tarVS){
				tarCR.accept( tarVS, ClassReader.EXPAND_FRAMES);
			}
		}
		
		
		return  cw.toByteArray() ;
	}
	
	 /**
	  * 转换类字节
	  */
	public static  byte[] fetch(JarEntry jeCL, InputStream is) {
		try {
			return getPatch(jeCL , is);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnmodifiableClassException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Reached after any of the three caught exceptions once its stack trace is printed, so
		// callers must handle null.
		return null;
	}
	
	
	
}

/*
 * Gives ASM's ClassWriter its common-superclass answers, which frame computation needs, by reading
 * class files as resources instead of loading the classes. Class bytes come from the class loader
 * returned by AgentTransformer.hookingCtx, or from the system loader when that is null, so the
 * lookup defines no classes. Interfaces are resolved by walking implemented interfaces and
 * superclasses. Ordinary classes are resolved by building each superclass chain as a ';'-separated
 * string and matching the two chains from the java/lang/Object end. A missing class file or an I/O
 * failure falls back to java/lang/Object.
 */
package com.quavilix.j2ee.agent.hooking;

import com.quavilix.j2ee.agent.AgentTransformer;
import com.quavilix.org.objectweb.asm.ClassReader;
import com.quavilix.org.objectweb.asm.ClassWriter;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;

public class CommonSuperClassWriter extends ClassWriter {

	public CommonSuperClassWriter(int flags) {
		super(flags);
	}

	@Override
	protected String getCommonSuperClass(final String type1, final String type2) {
		try {
			ClassReader c1 = openClassReader(type1);
			ClassReader c2 = openClassReader(type2);
			if ( c1 != null && c2 != null ) {
				// An interface type1 is returned only when type2's hierarchy implements it; if
				// both are interfaces the reverse is also tried, and otherwise the answer is
				// Object.
				if ( (c1.getAccess() & Opcodes.ACC_INTERFACE) != 0 ) {
					if ( implementsInterface(type2, c2, type1) ) return type1;
					if ( (c2.getAccess() & Opcodes.ACC_INTERFACE) != 0 ) {
						if ( implementsInterface(type1, c1, type2) ) return type2;
					}
					return "java/lang/Object";
				}
				if ( (c2.getAccess() & Opcodes.ACC_INTERFACE) != 0 ) {
					if ( implementsInterface(type1, c1, type2) ) return type2;
					return "java/lang/Object";
				}

				StringBuffer s1 = buildSuperChain(type1, c1);
				StringBuffer s2 = buildSuperChain(type2, c2);

				// 상위 클래스 체인을 끝(java/lang/Object 쪽)에서부터 비교하여 공통 부모를 찾습니다.
				String common = "java/lang/Object";
				// Example: with a/C extends a/B extends a/A and a/D extends a/B, the chains are
				// ';a/C;a/B;a/A' and ';a/D;a/B;a/A'; the loop matches a/A, then a/B, stops at a/C
				// versus a/D and returns a/B.
				int b1 = s1.length();
				int b2 = s2.length();
				while (true) {
					int p1 = s1.lastIndexOf(";", b1 - 1);
					int p2 = s2.lastIndexOf(";", b2 - 1);
					if ( p1 == -1 || p2 == -1 ) break;
					// Segments of different length cannot be equal, so positions are compared
					// before substrings are built.
					if ( b1 - p1 != b2 - p2 ) break;
					String ancestor1 = s1.substring(p1 + 1, b1);
					String ancestor2 = s2.substring(p2 + 1, b2);
					if ( !ancestor1.equals(ancestor2) ) break;
					common = ancestor1;
					b1 = p1;
					b2 = p2;
				}

				return common;
			}
			// Reached when either class file cannot be found.
			return "java/lang/Object";
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		return "java/lang/Object";
	}

	/**
	 * Lists the class itself and then its superclasses, each preceded by ';', stopping before
	 * java/lang/Object; for java/lang/Object the buffer stays empty.
	 */
	private StringBuffer buildSuperChain(String superName, ClassReader reader) throws IOException {
		StringBuffer buf = new StringBuffer();
		while ( !"java/lang/Object".equals(superName) ) {
			buf.append(';').append(superName);
			// An ancestor whose class file is not found ends the chain with its name.
			if ( reader == null ) break;
			superName = reader.getSuperName();
			reader = openClassReader(superName);
		}

		return buf;
	}

	/**
	 * Checks direct interfaces, then their superinterfaces recursively, then repeats for each
	 * superclass; reaching java/lang/Object or an unopenable class file yields false.
	 */
	private boolean implementsInterface(String superName, ClassReader reader, String interfaceName) throws IOException {
		while ( true ) {
			if ( "java/lang/Object".equals(superName) ) return false;
			if ( reader == null ) return false;
			String[] ar = reader.getInterfaces();
			int i;
			for ( i = 0; i < ar.length; i++ ) {
				if ( ar[i].equals(interfaceName) ) return true;
			}
			for ( i = 0; i < ar.length; i++ ) {
				if ( implementsInterface(ar[i], openClassReader(ar[i]), interfaceName) ) return true;
			}
			superName = reader.getSuperName();
			reader = openClassReader(superName);
		}
	}

	/**
	 * Returns null when the .class resource is absent; the stream is closed in finally after
	 * ClassReader has read it into memory.
	 */
	private ClassReader openClassReader(String name) throws IOException {
		ClassLoader cl = (ClassLoader) AgentTransformer.hookingCtx.get();
		InputStream in = null;
		try {
			if ( cl == null ) {
				in = ClassLoader.getSystemResourceAsStream(name + ".class");
			} else {
				in = cl.getResourceAsStream(name + ".class");
			}
			if ( in == null ) { return null; }

			return new ClassReader(in);
		} finally {
			if ( in != null ) {
				in.close();
			}
		}
	}
}

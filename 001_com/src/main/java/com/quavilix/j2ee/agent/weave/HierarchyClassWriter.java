/*
 * ClassWriter whose common-superclass lookup reads class files as resources instead of loading the
 * classes. It uses the loader in AgentTransformer.hookingCtx, or the system loader when that is
 * null. ASM calls getCommonSuperClass while computing frames. Interfaces are answered by walking
 * implemented interfaces and classes by comparing superclass chains, and Object is the answer
 * whenever a class file cannot be found or read.
 */
package com.quavilix.j2ee.agent.weave;

import com.quavilix.j2ee.agent.AgentTransformer;
import com.quavilix.org.objectweb.asm.ClassReader;
import com.quavilix.org.objectweb.asm.ClassWriter;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;

public class HierarchyClassWriter extends ClassWriter {

	public HierarchyClassWriter(int computeMaxs) {
		super(computeMaxs);
	}
	
	protected String getCommonSuperClass(final String type1, final String type2) {
		try {
            String c, d;
            ClassReader reader1 = this.openClassReader(type1);
            ClassReader reader2 = this.openClassReader(type2);

            if (reader1 != null && reader2 != null) {

                if ((reader1.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                    if (this.isSubtypeOf(type2, reader2, type1)) {
                        return type1;
                    } else if ((reader2.getAccess() & Opcodes.ACC_INTERFACE) != 0 && this.isSubtypeOf(type1, reader1, type2)) {
                        return type2;
                    } else {
                        return "java/lang/Object";
                    }
                } else if ((reader2.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                    if (this.isSubtypeOf(type1, reader1, type2)) {
                        return type2;
                    } else {
                        return "java/lang/Object";
                    }
                }

                // Each chain lists the type and its ancestors below Object, each prefixed by ';',
                // and the chains are compared from the root end. For a/X and a/Y that both extend
                // a/B, which extends a/A, ";a/X;a/B;a/A" and ";a/Y;a/B;a/A" agree on a/A and a/B
                // and then differ, so a/B is returned.
                StringBuffer b1 = this.buildSuperChain(type1, reader1);
                StringBuffer b2 = this.buildSuperChain(type2, reader2);
                c = "java/lang/Object";
                int i1 = b1.length();
                int i2 = b2.length();
                while (true) {
                    int j1 = b1.lastIndexOf(";", i1 - 1);
                    int j2 = b2.lastIndexOf(";", i2 - 1);
                    // Segments of different length cannot match, so the length check rejects
                    // early. Running out of one chain means that type is itself an ancestor of the
                    // other: a/B against a/X returns a/B.
                    if (j1 != -1 && j2 != -1 && i1 - j1 == i2 - j2) {
                        d = b1.substring(j1 + 1, i1);
                        if (!d.equals(b2.substring(j2 + 1, i2))) {
                            return c;
                        }
                        c = d;
                        i1 = j1;
                        i2 = j2;
                    } else {
                        return c;
                    }
                }

            } else {
                return "java/lang/Object";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "java/lang/Object";
        } catch (IllegalArgumentException e) {
            // A class file newer than this ASM reads (the JDK's own on a later Java): the loaded
            // classes give the answer.
            return super.getCommonSuperClass(type1, type2);
        }
    }

    /**
     * An ancestor whose class file is not found by openClassReader ends the chain with its name.
     */
    private StringBuffer buildSuperChain(String type, ClassReader reader) throws IOException {
        StringBuffer b1 = new StringBuffer();
        // The test runs before appending, so Object itself never enters the chain.
        while (!"java/lang/Object".equals(type)) {
            b1.append(';').append(type);
            if (reader == null) {
                break;
            }
            type = reader.getSuperName();
            reader = this.openClassReader(type);
        }
        return b1;
    }

    /**
     * Searches the class, each superclass and, recursively, every superinterface for
     * interfaceName; an ancestor whose class file is missing ends the search with false. An
     * interface's super name is java/lang/Object, so for an interface type the loop body runs
     * once.
     */
    private boolean isSubtypeOf(String type, ClassReader reader, String interfaceName) throws IOException {
        while (!"java/lang/Object".equals(type)) {
            if (reader == null) {
                return false;
            }
            String interfaces[] = reader.getInterfaces();
            int n = interfaces.length;
            for (int i = 0; i < n; ++i) {
                if (interfaces[i].equals(interfaceName)) {
                    return true;
                }
            }
            for (int i = 0; i < n; ++i) {
                if (this.isSubtypeOf(interfaces[i], this.openClassReader(interfaces[i]), interfaceName)) {
                    return true;

                }
            }
            type = reader.getSuperName();
            reader = this.openClassReader(type);
        }
        return false;
    }

    private ClassReader openClassReader(final String name) throws IOException {
        InputStream is = null;
        // hookingCtx is read afresh on each lookup, so the loader used is whichever one it holds
        // at that moment.
        ClassLoader loader = (ClassLoader) AgentTransformer.hookingCtx.get();
        try {
            if (loader == null) {
                is = ClassLoader.getSystemResourceAsStream(name + ".class");
            } else {
                is = loader.getResourceAsStream(name + ".class");
            }
            if (is == null) {
                return null;
            } else {
                return new ClassReader(is);
            }
        } finally {
            // ClassReader read the whole stream in its constructor, so closing here comes after
            // parsing.
            if (is != null) {
                is.close();
            }
        }
    }
	
}

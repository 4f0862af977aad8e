/*
 * Static helpers for ASM code generation and member lookup. They emit the shortest bytecode that
 * pushes a constant, test access flags, build member keys and filter maps, and find the
 * local-variable slot of an argument by its type. The push methods write straight into a caller's
 * MethodVisitor, so each call appends instructions at the visitor's current position. stringType
 * is built once at class initialization and is the type the two-argument argumentIndex searches
 * for.
 */
package com.quavilix.j2ee.agent.io;

import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

import java.util.Map;

public class AsmHelper implements Opcodes {
	
	static Class stringClass;
	public static Type stringType;
    static {
        Class c = AsmHelper.stringClass;
        if(c == null) {
            try {
                c = Class.forName("java.lang.String");
            }
            catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }

            AsmHelper.stringClass = c;
        }

        AsmHelper.stringType = Type.getType(c);
    }
    
    
    public static boolean isStatic(int access) {
        if((((access & ACC_STATIC)) == 0)) {
            return false;
        }

        return true;
    }
    
    public static boolean isPublic(int access) {
        if((access & ACC_PUBLIC) == 0) {
            return false;
        }

        return true;
    }
    
    /**
     * Joins the owner, with dots instead of slashes, to the name and then the descriptor:
     * ("java/io/File", "exists", "()Z") gives "java.io.File.exists()Z".
     */
    public static String memberKey(String owner, String name, String desc) {
        return new StringBuffer().append(owner.replace('/', '.')).append(".").append(name).append(desc).toString();
    }
    
    /**
     * The map is keyed by the slash form of the class name, so "a.b.C" and "a/b/C" share one
     * MemberFilter; every value in the map must be a MemberFilter.
     */
    public static void addMember(Map members, String name, String member) {
        name = name.replace('.', '/');
        MemberFilter e = (MemberFilter) members.get(name);
        if (e == null) {
            e = new MemberFilter();
            members.put(name, e);
        }
        e.addMember(member);
    }
    
    public static void pushInt(MethodVisitor v, int value) {
        // ICONST_M1 through ICONST_5 are consecutive opcodes, so ICONST_0 + value selects them
        // directly; for -1 that is ICONST_0 - 1, which is ICONST_M1.
        if(value >= -1 && value <= 5) {
            v.visitInsn(ICONST_0 + value);
        }
        else if(value >= -128 && value <= 127) {
            v.visitIntInsn(BIPUSH, value);
        }
        else if(value >= -32768 && value <= 32767) {
            v.visitIntInsn(SIPUSH, value);
        }
        else {
            v.visitLdcInsn(new Integer(value));
        }
    }
    
    public static void pushBoolean(MethodVisitor v, boolean value) {
        int val = (value ? 1 : 0);
        // Always emits ICONST_0 or ICONST_1, the JVM's int form of false and true.
        v.visitInsn(ICONST_0 + ((val == 0 ? 0 : 1)));
    }
    
    public static void pushFloat(MethodVisitor v, float value) {
        // Only 0, 1 and 2 have dedicated FCONST opcodes; every other float, NaN included, goes
        // through the constant pool.
        if(value == 0f) {
            v.visitInsn(FCONST_0);
        }
        else if(value == 1f) {
            v.visitInsn(FCONST_1);
        }
        else if(value == 2f) {
            v.visitInsn(FCONST_2);
        }
        else {
            v.visitLdcInsn(new Float(value));
        }
    }
    
    public static void pushLong(MethodVisitor v, long value) {
        if(value == 0) {
            v.visitInsn(LCONST_0);
        }
        else if(value == 1) {
            v.visitInsn(LCONST_1);
        }
        else {
            v.visitLdcInsn(new Long(value));
        }
    }
    
    public static void pushDouble(MethodVisitor v, double value) {
        if(value == 0.0) {
            v.visitInsn(DCONST_0);
        }
        else if(value == 1.0) {
            v.visitInsn(DCONST_1);
        }
        else {
            v.visitLdcInsn(new Double(value));
        }
    }
    
    public static void pushNull(MethodVisitor v) {
        v.visitInsn(ACONST_NULL);
    }
    
    public static void pushString(MethodVisitor v, String value) {
        if(value == null) {
            v.visitInsn(ACONST_NULL);
        }
        else {
            v.visitLdcInsn(value);
        }
    }
    
    public static void pushNumber(MethodVisitor v, Number value) {
        // Integer, Short and Byte are all pushed as int, and Double, Float and Long get their own
        // encodings; any other Number subclass, such as BigDecimal, throws.
        if(!(value instanceof Integer) && !(value instanceof Short) && !(value instanceof Byte)) {
            if(value instanceof Double) {
                AsmHelper.pushDouble(v, value.doubleValue());
                return;
            }

            if(value instanceof Float) {
                AsmHelper.pushFloat(v, value.floatValue());
                return;
            }

            if(value instanceof Long) {
                AsmHelper.pushLong(v, value.longValue());
                return;
            }

            throw new RuntimeException(new StringBuffer().append("What\'s this: ").append(value).toString());
        }

        AsmHelper.pushInt(v, value.intValue());
    }
    
    public static void pushCharacter(MethodVisitor v, Character value) {
        // A char widens to its code point, so 'A' (65) becomes BIPUSH, while values above 32767
        // need LDC.
        AsmHelper.pushInt(v, value.charValue());
    }
    
    public static void pushBoxedBoolean(MethodVisitor v, Boolean value) {
        AsmHelper.pushBoolean(v, value.booleanValue());
    }
    
    public static int argumentIndex(int access, String desc) {
        return AsmHelper.argumentIndex(access, desc, AsmHelper.stringType);
    }
    
    /**
     * Returns the local-variable slot of the first argument of the given type, or -1. Slot 0 holds
     * this in instance methods, and long and double take two slots, so for an instance method
     * (JLjava/lang/String;)V the String sits at 1 + 2 = 3.
     */
    public static int argumentIndex(int access, String desc, Type type) {
        Type[] argTypes = Type.getArgumentTypes(desc);
        int index = AsmHelper.isStatic(access) ? 0 : 1;
        for(int i = 0; argTypes != null && i < argTypes.length; ++i) {
            if(type.equals(argTypes[i])) {
                return index;
            }

            index += argTypes[i].getSize();
        }

        return -1;
    }
    
    public static boolean isSynthetic(String name) {
        // Names that contain '$' or start with '<', such as <init> and <clinit>, count as
        // synthetic here.
        if(name.indexOf("$") < 0 && !name.startsWith("<")) {
            return false;
        }

        return true;
    }
    
    public static boolean isInterface(int access) {
        if((access & ACC_INTERFACE) == 0) {
            return false;
        }

        return true;
    }

}

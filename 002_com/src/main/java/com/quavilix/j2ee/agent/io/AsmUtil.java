/*
 * Static helpers for ASM code generation: access-flag tests, dotted method names, rule-map
 * insertion, constant pushes that use the shortest matching opcode, and locating a parameter's
 * local-variable slot by type.
 */
package com.quavilix.j2ee.agent.io;

import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

import java.util.Map;

public class AsmUtil implements Opcodes {
    public static Type STRING_TYPE = Type.getType(String.class);

    public static boolean isStatic(int access) {
        if( (access & Opcodes.ACC_STATIC) != 0 ) return true;
        return false;
    }
    
    public static boolean isPublic(int access) {
        if( (access & Opcodes.ACC_PUBLIC) != 0 ) return true;
        return false;
    }
    
    /**
     * Example: owner java/io/File, name delete and desc ()Z give 'java.io.File.delete()Z'; the
     * descriptor keeps its slashes.
     */
    public static String qualifiedName(String owner , String name , String desc) {
        return new StringBuffer().append(owner.replace('/', '.')).append(".").append(name).append(desc).toString();
    }

    /**
     * Keys are stored in slash form, so 'a.b.C' and 'a/b/C' share one MemberRule, and later names
     * for the same class join the existing rule.
     */
    public static void addToRuleMap(Map map , String classname , String name) {
        String rclassname = classname.replace('.', '/');
        MemberRule mrule = (MemberRule) map.get(rclassname);
        if( mrule == null) {
            mrule = new MemberRule();
            map.put(rclassname, mrule);
        }
        mrule.addMethod(name);
    }
    
    public static void pushInt(MethodVisitor mv , int value) {
        // ICONST_M1 through ICONST_5 are consecutive opcodes, so ICONST_0 + value also covers -1;
        // for example, 3 yields ICONST_3.
        if( value >= -1 && value <= 5 ) {
            mv.visitInsn(ICONST_0 + value);
        } else if( value >= -128 && value <= 127 ) {
            mv.visitIntInsn(BIPUSH,value);
        } else if( value >= -32768 && value <= 32767 ) {
            mv.visitIntInsn(SIPUSH,value);
        } else mv.visitLdcInsn(new Integer(value));
    }
    public static void pushBoolean(MethodVisitor mv , boolean value) {
        // true becomes ICONST_1 and false becomes ICONST_0, which is the JVM's int encoding of
        // boolean.
        mv.visitInsn(ICONST_0 + ( value ? 1 : 0));
    }
    
    public static void pushFloat(MethodVisitor mv , float value) {
        // Only 0, 1 and 2 have dedicated float opcodes, so any other value, such as 0.5, goes
        // through LDC.
        if( value == 0 ) mv.visitInsn(FCONST_0);
        else if( value == 1 ) mv.visitInsn(FCONST_1);
        else if( value == 2 ) mv.visitInsn(FCONST_2);
        else mv.visitLdcInsn(new Float(value));
    }
    
    public static void pushLong(MethodVisitor mv , long value) {
        if( value == 0 ) mv.visitInsn(LCONST_0);
        else if( value == 1 ) mv.visitInsn(LCONST_1);
        else mv.visitLdcInsn(new Long(value));
    }
    
    public static void pushDouble(MethodVisitor mv , double value) {
        if( value == 0 ) mv.visitInsn(DCONST_0);
        else if( value == 1 ) mv.visitInsn(DCONST_1);
        else mv.visitLdcInsn(new Double(value));
    }
    
    public static void pushNull(MethodVisitor mv) {
        mv.visitInsn(ACONST_NULL);
    }
    
    /**
     * A null string is pushed with ACONST_NULL because LDC cannot carry a null constant.
     */
    public static void pushString(MethodVisitor mv , String value) {
        if( value == null ) mv.visitInsn(ACONST_NULL);
        else mv.visitLdcInsn(value);
    }
    
    /**
     * Short and Byte widen to int; any other Number subclass, or null, reaches the
     * RuntimeException.
     */
    public static void pushNumber(MethodVisitor mv , Number number) {
        if( number instanceof Integer || number instanceof Short || number instanceof Byte ) {
            pushInt(mv, number.intValue());
        } else if ( number instanceof Double ) {
            pushDouble(mv,number.doubleValue());
        } else if ( number instanceof Float ) {
            pushFloat(mv,number.floatValue());
        } else if ( number instanceof Long ) {
            pushLong(mv,number.longValue());
        } else throw new RuntimeException("What's this: " + number);
    }
    
    public static void pushChar(MethodVisitor mv,Character c) {
        pushInt(mv,c.charValue());
    }

    public static void pushBooleanObject(MethodVisitor mv,Boolean b) {
        pushBoolean(mv,b.booleanValue());
    }

    public static int findArgIndex(int access,String desc) {
        return findArgIndexOfType(access,desc,STRING_TYPE);
    }
    
    /**
     * Returns a local-variable slot, not a parameter position: slot 0 holds this for instance
     * methods, and long and double take two slots. For an instance method with desc
     * (JLjava/lang/String;)V, counting starts at 1, adds 2 for the long and returns 3; -1 means no
     * parameter has that type.
     */
    public static int findArgIndexOfType(int access,String desc,Type type) {
        Type[] argmtypes = Type.getArgumentTypes(desc);
        int stackPos = isStatic(access) ? 0 : 1;
        for( int i = 0 ; argmtypes != null && i < argmtypes.length ; i++ ) {
            if( type.equals(argmtypes[i]) ) return stackPos;
            else {
                stackPos += argmtypes[i].getSize();
            }
        }
        return -1;
    }
    
    /**
     * This is a name test, not the ACC_SYNTHETIC flag: any '$' or a leading '<', as in <init> and
     * <clinit>, gives true.
     */
    public static boolean isSynthetic(String name) {
        if( name.indexOf("$") >= 0 || name.startsWith("<")) return true;
        return false;
    }
    public static boolean isInterface(int access) {
        if( (access & ACC_INTERFACE) != 0) return true;
        return false;
    }
    
}

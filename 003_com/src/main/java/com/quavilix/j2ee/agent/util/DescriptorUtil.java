/*
 * Turns JVM method and field descriptors and access flags into Java-source-like text.
 * getMethodLongName joins the access keywords, the return type, the dotted class name and the
 * parameter list. The type text comes from the nested PrettyPrinter, which walks a descriptor one
 * type at a time and asks toPrimitiveTypeString for primitive letters.
 */
package com.quavilix.j2ee.agent.util;

import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

public class DescriptorUtil implements Opcodes {	
	/**
	 * For access ACC_PUBLIC|ACC_STATIC, class "com/x/Foo", method "bar" and desc
	 * "(I[Ljava/lang/String;)V", the result is "public static void
	 * com.x.Foo.bar(int,java.lang.String[])"; with no access bits the keyword part and its space
	 * are left out.
	 */
	public static String getMethodLongName(String classname, String methodname, int access, String desc){
		StringBuffer buffer = new StringBuffer();
		buffer.append(access(access));
		
		if(buffer.length() > 0)
			buffer.append(" ");
		
		buffer.append(getReturnType(desc)).append(" ");	    
	    buffer.append(toJavaName(classname)).append(".");
	    buffer.append(methodname).append(toString(desc));		
		return buffer.toString();		
	}
	
	public static String[] getArgumentsStringArray(String desc){
		// ASM's Type.toString gives each argument's descriptor, so "(I[Ljava/lang/String;)V"
		// yields {"int", "java.lang.String[]"}.
		Type[] argsTypes = Type.getArgumentTypes(desc);
		String[] argsArray = new String[argsTypes.length];
		
		for(int i=0; i<argsTypes.length; i++)
			argsArray[i] = toString(argsTypes[i].toString());
		
		return argsArray;
	}
	
	/**
	 * Keywords come out in this fixed order, separated by single spaces, whatever order the bits
	 * were set in.
	 */
	public static String access(int access) {
		StringBuffer b = new StringBuffer();
		if ((access & Opcodes.ACC_PUBLIC) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("public");
		}
		if ((access & Opcodes.ACC_PRIVATE) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("private");
		}
		if ((access & Opcodes.ACC_PROTECTED) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("protected");
		}
		if ((access & Opcodes.ACC_STATIC) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("static");
		}
		if ((access & Opcodes.ACC_FINAL) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("final");
		}
		if ((access & Opcodes.ACC_SYNCHRONIZED) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("synchronized");
		}
		if ((access & Opcodes.ACC_VOLATILE) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("volatile");
		}
		if ((access & Opcodes.ACC_TRANSIENT) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("transient");
		}
		if ((access & Opcodes.ACC_NATIVE) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("native");
		}
		if ((access & Opcodes.ACC_ABSTRACT) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("abstract");
		}
		if ((access & Opcodes.ACC_STRICT) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("strictfp");
		}
		if ((access & Opcodes.ACC_SYNTHETIC) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("synthetic");
		}
		if ((access & Opcodes.ACC_INTERFACE) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("interface");
		}
		if ((access & Opcodes.ACC_ANNOTATION) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("annotation");
		}
		if ((access & Opcodes.ACC_ENUM) != 0) {
			if (b.length() > 0) b.append(" "); 
			b.append("enum");
		}
		return b.toString(); 
	}
	
	public static String toJvmName(String classname) {
		return classname.replace('.', '/');
	}

	
	public static String toJavaName(String classname) {
		return classname.replace('/', '.');
	}
	
	public static String getParamDescriptor(String decl) {
		// Keeps everything up to and including ')', so "(IJ)V" gives "(IJ)"; without ')' the
		// result is empty.
		return decl.substring(0, decl.indexOf(')') + 1);
	}

	public static String toString(String desc) {
		return PrettyPrinter.toString(desc);
	}
	
	public static String getReturnType(String desc) {
		// Without ')' the input is not a method descriptor, so an empty string is returned.
		int i = desc.indexOf(')');
		if (i < 0) {
			return "";
		}
		return PrettyPrinter.toString(desc.substring(i + 1));
	}
	
	static class PrettyPrinter {
		static String toString(String desc) {
			StringBuffer sbuf = new StringBuffer();
			// A leading '(' marks a method descriptor: parameters are read until ')', and the
			// return type after it is not printed here.
			if (desc.charAt(0) == '(') { // method
				sbuf.append('(');
				int pos = 1;
				while (desc.charAt(pos) != ')') {
					// pos is past 1 once the first type has been read, so a comma goes before
					// every parameter but the first.
					if (pos > 1)
						sbuf.append(',');
					pos = readType(sbuf, pos, desc);
				}
				sbuf.append(')');
			} else // field
				readType(sbuf, 0, desc);

			return sbuf.toString();
		}

	/**
	 * Appends one type starting at pos and returns the index just after it; "[[I" at 0 appends
	 * "int[][]" and returns 3.
	 */
	static int readType(StringBuffer sbuf, int pos, String desc) {
		int arrayDim = 0;
		char c = desc.charAt(pos);
		while (c == '[') {
			++arrayDim;
			c = desc.charAt(++pos);
		}

		// Copies the class name up to ';' with '/' turned into '.'.
		if (c == 'L') { // class type
			while (true) {
				c = desc.charAt(++pos);
				if (c == ';') {
					break;
				}
				else {
					if (c == '/'){
						c = '.';
					}
					sbuf.append(c);
				}
			}
		} else {
			sbuf.append(DescriptorUtil.toPrimitiveTypeString(c));
		}

		while (arrayDim-- > 0)
			sbuf.append("[]");

		return pos + 1;
	}
}

/**
 * Maps a primitive or void descriptor letter to its keyword; any other letter gives an empty
 * string.
 */
static String toPrimitiveTypeString(char c) {
	String type = "";
	switch (c) {
	case 'Z':
		type = "boolean";
		break;
	case 'C':
		type = "char";
		break;
	case 'B':
		type = "byte";
		break;
	case 'S':
		type = "short";
		break;
	case 'I':
		type = "int";
		break;
	case 'F':
		type = "float";
		break;
	case 'J':
		type = "long";
		break;
	case 'D':
		type = "double";
		break;
	case 'V':
		type = "void";
		break;
	}
	return type;
}
}

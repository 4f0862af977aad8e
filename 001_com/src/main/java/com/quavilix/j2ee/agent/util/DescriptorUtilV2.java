/*
 * Turns a method descriptor into a short parenthesised argument list. Each argument rendered by
 * DescriptorUtil is cut after its last dot, e.g. "java.lang.String" becomes "String", and the
 * return type is left out.
 */
package com.quavilix.j2ee.agent.util;

import com.quavilix.org.objectweb.asm.Type;

public class DescriptorUtilV2 {
	static class PrettyPrinterV2 {
		static String prettyPrint(String descriptor) {
			StringBuffer sb = new StringBuffer();
			Type[] argTypes = Type.getArgumentTypes(descriptor);
			sb.append("(");
			for (int i = 0; i < argTypes.length; i++) {
				String arg = DescriptorUtil.toString(argTypes[i].toString());
				int x = arg.lastIndexOf(".");
				if(x>-1)
					arg = arg.substring(x+1);
				sb.append(arg);
				if (i < argTypes.length - 1)
					sb.append(",");
			}
			sb.append(")");
			return sb.toString();
		}
	}

	public static String toString(String descriptor) {
		return PrettyPrinterV2.prettyPrint(descriptor);
	}



}

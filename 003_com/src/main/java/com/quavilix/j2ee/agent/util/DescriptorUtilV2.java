/*
 * Renders a method descriptor's parameter list with simple type names, dropping packages and the
 * return type.
 */
package com.quavilix.j2ee.agent.util;

import com.quavilix.org.objectweb.asm.Type;

public class DescriptorUtilV2 {
	
	public static String toString(String desc) {
		return PrettyPrinterV2.toString(desc);
	}

	static class PrettyPrinterV2 {
		static String toString(String desc) {
			
			StringBuffer sbuf = new StringBuffer();		
			Type[] argType = Type.getArgumentTypes(desc); // 변수 타입 들을 가져온다.
			sbuf.append("(");
			for(int i = 0; i< argType.length ; i++){
				String param = DescriptorUtil.toString(argType[i].toString());
				// Cutting after the last '.' turns "java.util.List[]" into "List[]", so
				// "(Ljava/lang/String;I[Ljava/util/List;)V" gives "(String,int,List[])".
				int idx = param.lastIndexOf(".");
				if(idx>-1){
					param = param.substring(idx+1);
				}
				sbuf.append(param);
				if(i < argType.length -1){
					sbuf.append(",");
				}
			}
			sbuf.append(")");
									
			return sbuf.toString();
		}
	}
}

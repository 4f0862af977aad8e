/*
 * Decides for each class whether to apply SpringControllerClassVisitor. The class is returned
 * unchanged when Config.traceSpringReqAnnotationsEnable is off. Otherwise, the class's recorded
 * annotation string must contain the Controller or RestController descriptor.
 * requestMappingAnnotations lists the six mapping annotations that the class visitor looks for on
 * the class and on its methods.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.config.Config;

import java.util.HashSet;
import java.util.Set;

public class SpringControllerTransformer implements IF_ASM, Opcodes {

	static String controllerAnnotations[] = {
			"Lorg/springframework/stereotype/Controller;",
			"Lorg/springframework/web/bind/annotation/RestController;"
	};

	static Set requestMappingAnnotations = new HashSet();
	static {
		requestMappingAnnotations.add("Lorg/springframework/web/bind/annotation/RequestMapping;");
		requestMappingAnnotations.add("Lorg/springframework/web/bind/annotation/GetMapping;");
		requestMappingAnnotations.add("Lorg/springframework/web/bind/annotation/PostMapping;");
		requestMappingAnnotations.add("Lorg/springframework/web/bind/annotation/PutMapping;");
		requestMappingAnnotations.add("Lorg/springframework/web/bind/annotation/DeleteMapping;");
		requestMappingAnnotations.add("Lorg/springframework/web/bind/annotation/PatchMapping;");
	}

    @Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		ClassVisitor resultVisitor = cv;

		if (!Config.traceSpringReqAnnotationsEnable) {
			return resultVisitor;
		}

		if (classDesc.anotation != null) {
			for(int i=0; i<controllerAnnotations.length; i++) {
				// The descriptor has to be found after the first character of the string; the
				// first match sets classDesc.name and ends the loop.
				if (classDesc.anotation.indexOf(controllerAnnotations[i]) > 0) {
					classDesc.name = className;
					resultVisitor = new SpringControllerClassVisitor(cv, classDesc);
					break;
				}
			} // end of for 
		} 

		return resultVisitor;
	}
}

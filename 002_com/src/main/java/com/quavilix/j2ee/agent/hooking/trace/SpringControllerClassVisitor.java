/*
 * Instruments those methods of a Spring controller class that carry a request-mapping annotation.
 * The value array of the class-level mapping sets basePath, and because class annotations are
 * visited before methods, basePath is known when each method is read. Every non-synthetic method
 * gets a SpringRestMethodVisitor, which records the method's own path and HTTP method from its
 * annotations. Only if such a mapping was found does it log the composed URL and insert traceEnter
 * at entry, traceExit before each return and traceCatch at the end.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.AsmUtil;
import com.quavilix.org.objectweb.asm.AnnotationVisitor;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.StringUtil;

class SpringControllerClassVisitor extends ClassVisitor implements Opcodes {
	public SpringControllerClassVisitor(ClassVisitor cv, ClassDesc classDesc) {
		super(Opcodes.ASM5, cv);
		this.classDesc = classDesc;
	}

	public final ClassDesc classDesc;
	/**
	 * Shared by every method visitor of this class; it stays null when the class has no mapping
	 * value.
	 */
	public String basePath;

    @Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		AnnotationVisitor av = super.visitAnnotation(desc, visible);
		if (av == null) {
			return av;
		}

		if (SpringControllerTransformer.requestMappingAnnotations.contains(desc)) {
			return new ControllerAnnotationVisitor(av);
		}

		return av;
	}    

	class PathValueVisitor extends AnnotationVisitor implements Opcodes {
		public PathValueVisitor(AnnotationVisitor av) {
			super(Opcodes.ASM5, av);
		}
        @Override
		public void visit(String name, Object value) {
			super.visit(name, value);
			// Called once per array element, so when there are several paths the last one wins.
			basePath = (String) value;
		}
	}

	class ControllerAnnotationVisitor extends AnnotationVisitor implements Opcodes {
		public ControllerAnnotationVisitor(AnnotationVisitor av) {
			super(Opcodes.ASM5, av);
		}

        @Override
		public AnnotationVisitor visitArray(String name) {
			AnnotationVisitor av = super.visitArray(name);
			if (av == null) {
				return av;
			}
			// Only the attribute named value is read; other attributes pass through unwrapped.
			if ("value".equals(name)) {
				return new PathValueVisitor(av);
			}
			return av;
		}
	}

    @Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null) {
			return mv;
		}

		if (AsmUtil.isSynthetic(name)) {
			return mv;
		}

		// Overwritten for each method before its visitor is built, so the ClassDesc describes the
		// method being visited.
		classDesc.access = access;
		classDesc.mehtodName = name;
		classDesc.desc = desc;
		classDesc.signature = signature;

		return new SpringRestMethodVisitor(mv, classDesc);
	}

	class SpringRestMethodVisitor extends MethodTraceAdapter {
		public SpringRestMethodVisitor(MethodVisitor mv, ClassDesc classDesc) {
			super(mv, classDesc);
		}

		/**
		 * Set per method and false by default; while it stays false, every callback below passes
		 * straight through.
		 */
		private boolean mappingFound = false;

		/**
		 * Reads the path and the HTTP method of a Spring mapping annotation
		 * (@RequestMapping, @GetMapping, @PostMapping etc.).
		 */
		class MappingValueVisitor extends AnnotationVisitor implements Opcodes {
			String attributeName;

			public MappingValueVisitor(AnnotationVisitor av, String attributeName) {
				super(Opcodes.ASM5, av);
				this.attributeName = attributeName;
			}

        	@Override
			public void visit(String name, Object value) {
				super.visit(name, value);
				// Array elements arrive with a null name, so the array's own attribute name
				// decides what each value means.
				if(!"value".equals(attributeName)) return;

				if(value instanceof String){
					path = (String) value;
					SpringControllerClassVisitor.SpringRestMethodVisitor.this.mappingFound = true;
				}
			}

        	@Override
			public void visitEnum(String name, String desc, String value) {
				super.visitEnum(name, desc, value);
				if(!"method".equals(attributeName)) return;

				// This is the enum constant name, for example GET for RequestMethod.GET; when
				// there are several methods the last one wins.
				httpMethod = value;
				SpringControllerClassVisitor.SpringRestMethodVisitor.this.mappingFound = true;
			}
		}

		class MappingAnnotationVisitor extends AnnotationVisitor implements Opcodes {
			public MappingAnnotationVisitor(AnnotationVisitor av) {
				super(Opcodes.ASM5, av);
			}

        	@Override
			public AnnotationVisitor visitArray(String name) {
				AnnotationVisitor av = super.visitArray(name);
				if (av == null) {
					return av;
				}
				if (!"value".equals(name) && !"method".equals(name)) {
					return av;
				}
				return new MappingValueVisitor(av, name);
			}
		}

        private String path;
        private String httpMethod;

        @Override
		public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
			AnnotationVisitor av = super.visitAnnotation(desc, visible);

			if (SpringControllerTransformer.requestMappingAnnotations.contains(desc)) {
				av = new MappingAnnotationVisitor(av);
			}

			return av;
		}

        @Override
		public void visitCode() {
			// annotations are visited before the code, so the mapping is already known here
			if (mappingFound) {

				// With httpMethod GET the string ends in <GET>[:SRM]; without a method, only
				// [:SRM] follows the trimmed base path and method path.
				StringBuilder sb = new StringBuilder(60);
				sb.append(StringUtil.trimEmpty(basePath))
					.append(StringUtil.trimEmpty(path));
				if (!StringUtil.isEmpty(httpMethod)) {
					sb.append("<").append(httpMethod).append(">");
				}
				sb.append("[:SRM]"); // Spring Rest Mapping

				String url = sb.toString();
				// The URL is only logged; the inserted trace calls do not receive it.
				Logger.info("[Apply Spring F/W REST URL] " + url);

				traceEnter(41);
			}

			mv.visitCode();
		}

        @Override
		public void visitInsn(int opcode) {
			// IRETURN through RETURN covers every return opcode, but not ATHROW.
			if (mappingFound &&
					(opcode >= IRETURN && opcode <= RETURN)) {
				traceExit(41, getReturnSort());
			}
			mv.visitInsn(opcode);
		}

        @Override
		public void visitMaxs(int maxStack, int maxLocals) {
			if (mappingFound) {
				// visitMaxs follows the last instruction, so whatever traceCatch emits lands at
				// the end of the body.
				traceCatch(41);
			}
			mv.visitMaxs(maxStack, maxLocals);
		}
	}
}

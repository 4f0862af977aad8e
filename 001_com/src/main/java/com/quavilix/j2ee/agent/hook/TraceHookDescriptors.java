/*
 * Collects the owner, name and JVM descriptor of each static hook method that instrumented code
 * calls, with one nested class per hook. Each nested class resolves its owner in a static
 * initializer: it loads the hook class by name once, caches the Class in a shared static field of
 * the outer class, and turns the dotted name into slash form. Constant strings are inlined at
 * compile time, so only reading owner or traceOwner triggers that initializer. If the hook class
 * cannot be loaded, the initializer throws NoClassDefFoundError and the nested class becomes
 * unusable.
 */
package com.quavilix.j2ee.agent.hook;

public final class TraceHookDescriptors {
	
	// =========================================================================
	// TRACE END with return value
	// =========================================================================
	public static class TraceBeginDescriptors {
		public static final String traceEndName = "traceEnd";
		/**
		 * This field is not a constant; only the static initializer below sets it, in slash form.
		 */
		public static final String traceOwner;
		/**
		 * Holds one traceEnd overload per kind of return value. Each takes Object, int, three
		 * Strings and an int, then the value itself, and returns void; for example, IZ at the end
		 * means an int followed by a boolean.
		 */
		public static final String objectValueDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;)V";
		public static final String booleanValueDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IZ)V";
		public static final String charValueDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IC)V";
		public static final String byteValueDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IB)V";
		public static final String shortValueDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IS)V";
		public static final String intValueDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V";
		public static final String floatValueDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IF)V";
		public static final String longValueDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IJ)V";
		public static final String doubleValueDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ID)V";
		/**
		 * Its text is identical to objectValueDescriptor.
		 */
		public static final String objectValueDescriptor2 = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;)V";
		static {
			// The first nested class to initialize loads TraceGW by name and caches it in
			// traceGwClass; later initializers find it set and skip Class.forName.
			if (traceGwClass == null) {
				try {
					traceGwClass =Class.forName("com.dalrimex.j2ee.agent.gw.TraceGW");
				} catch (ClassNotFoundException e) {
					// ClassNotFoundException is checked and can't leave a static initializer, so
					// it is rethrown as an Error, which the JVM passes on unwrapped.
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			// ASM expects internal names, so com.dalrimex.j2ee.agent.gw.TraceGW becomes
			// com/dalrimex/j2ee/agent/gw/TraceGW.
			traceOwner = traceGwClass.getName().replace('.', '/');
		}
	}	
	public static class TraceBeginValueDescriptors {
		/**
		 * Holds the traceBegin overloads that take a parameter value right after the leading
		 * Object and int, and that return an int.
		 */
		public static final String traceBeginName = "traceBegin";
		public static final String owner;
		/**
		 * Reads as Object, int, double, three Strings and an int, returning int. The other entries
		 * differ only in the third type, e.g. J for long or Ljava/lang/Object; for a reference.
		 */
		public static final String doubleDescriptor = "(Ljava/lang/Object;IDLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String longDescriptor = "(Ljava/lang/Object;IJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String floatDescriptor = "(Ljava/lang/Object;IFLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String booleanDescriptor = "(Ljava/lang/Object;IZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String charDescriptor = "(Ljava/lang/Object;ICLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String intDescriptor = "(Ljava/lang/Object;IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String shortDescriptor = "(Ljava/lang/Object;ISLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String byteDescriptor = "(Ljava/lang/Object;IBLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";		
		public static final String objectDescriptor = "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		static {
			if (traceGwClass == null) {
				try {
					traceGwClass =Class.forName("com.dalrimex.j2ee.agent.gw.TraceGW");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			owner = traceGwClass.getName().replace('.', '/');
		}
	}
	public static class TraceEndDescriptors {
		public static final String methodName = "traceEnd";
		public static final String owner;
		/**
		 * Takes Object, int, three Strings, a Throwable and an int, and returns int. Unlike the
		 * value overloads above, this traceEnd carries a Throwable instead of a value.
		 */
		public static final String descriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;I)I";
		static {
			if (traceGwClass == null) {
				try {
					traceGwClass =Class.forName("com.dalrimex.j2ee.agent.gw.TraceGW");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			owner = traceGwClass.getName().replace('.', '/');
		}
	}
	
	// =========================================================================
	// SOCKET
	// =========================================================================	
	public static class SocketInputDescriptors {
		/**
		 * The hook takes the stream the socket method returned plus the socket object, and returns
		 * the InputStream that the instrumented method then returns in its place.
		 */
		public static final String methodName = "getInputStreamDelegator";
		public static final String owner;
		public static final String descriptor = "(Ljava/io/InputStream;Ljava/lang/Object;)Ljava/io/InputStream;";
		static {
			// socketDelegatorClass is shared with SocketOutputDescriptors, so whichever class
			// initializes first does the lookup.
			if (socketDelegatorClass == null) {
				try {
					socketDelegatorClass =Class.forName("com.dalrimex.j2ee.agent.gw.SocketDelegator");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			owner = socketDelegatorClass.getName().replace('.', '/');
		}
	}
	
	public static class SocketOutputDescriptors {
		public static final String methodName = "getOutputStreamDelegator";		
		public static final String owner;		
		/**
		 * Mirrors the input hook, with OutputStream in both the argument and the result.
		 */
		public static final String descriptor = "(Ljava/io/OutputStream;Ljava/lang/Object;)Ljava/io/OutputStream;";
		static {
			if (socketDelegatorClass == null) {
				try {
					socketDelegatorClass =Class.forName("com.dalrimex.j2ee.agent.gw.SocketDelegator");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			owner = socketDelegatorClass.getName().replace('.', '/');
		}
	}
	
	// =========================================================================
	// SERVLET
	// =========================================================================
	public static class ServletAttachDescriptors {
		public static final String methodName = "traceBeginServlet";
		/**
		 * Unlike the other owners, this one is not final, so it can be reassigned after
		 * initialization.
		 */
		public static String owner;
		/**
		 * Takes Object, int, two Objects, three Strings and an int, and returns int.
		 */
		public static final String descriptor = "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		static {
			if (httpServletAttachClass == null) {
				try {
					// Unlike the trace hooks, this owner lives in the agent's own hooking package
					// rather than in TraceGW's package.
					httpServletAttachClass = Class.forName("com.quavilix.j2ee.agent.hooking.attach.HttpServletAttach");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			owner = httpServletAttachClass.getName().replace('.', '/');
		}
	}
	
	// =========================================================================
	// File Read
	// =========================================================================
	public static class FileReadOpenDescriptors {
		public static final String methodName = "traceOpenFileRead";
		public static final String owner;
		/**
		 * Takes a FileInputStream and a File and returns a String; its write-side twin,
		 * FileWriteOpenDescriptors, has the same shape.
		 */
		public static final String descriptor = "(Ljava/io/FileInputStream;Ljava/io/File;)Ljava/lang/String;";
		static {
			if (traceGwClass == null) {
				try {
					traceGwClass =Class.forName("com.dalrimex.j2ee.agent.gw.TraceGW");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			owner = traceGwClass.getName().replace('.', '/');
		}
	}
		
	public static class FileReadDescriptors {
		public static final String methodName = "traceFileRead";
		public static final String owner;
		/**
		 * Takes String, int, long and long, and returns void.
		 */
		public static final String descriptor = "(Ljava/lang/String;IJJ)V";
		static {
			if (traceGwClass == null) {
				try {
					traceGwClass =Class.forName("com.dalrimex.j2ee.agent.gw.TraceGW");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			owner = traceGwClass.getName().replace('.', '/');
		}
	}
	
	public static class FileReadCloseDescriptors {
		public static final String methodName = "traceFileReadClose";
		public static final String owner;
		/**
		 * Takes only a String; FileWriteCloseDescriptors has the same descriptor.
		 */
		public static final String descriptor = "(Ljava/lang/String;)V";
		static {
			if (traceGwClass == null) {
				try {
					traceGwClass =Class.forName("com.dalrimex.j2ee.agent.gw.TraceGW");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			owner = traceGwClass.getName().replace('.', '/');
		}
	}
	
	// =========================================================================
	// File Write
	// =========================================================================
	public static class FileWriteOpenDescriptors {
		public static final String methodName = "traceWriteFileOpen";
		public static final String owner;
		/**
		 * FileOutputOpenAdapter calls this right before each constructor return with this and the
		 * File argument, and stores the String result in _fileName.
		 */
		public static final String descriptor = "(Ljava/io/FileOutputStream;Ljava/io/File;)Ljava/lang/String;";
		static {
			if (traceGwClass == null) {
				try {
					traceGwClass =Class.forName("com.dalrimex.j2ee.agent.gw.TraceGW");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			owner = traceGwClass.getName().replace('.', '/');
		}
	}

	public static class FileWriteDescriptors {
		public static final String methodName = "traceFileWrite";
		public static final String owner;
		/**
		 * Takes String, byte array, long and long, and returns void; the read hook takes an int in
		 * place of the array.
		 */
		public static final String descriptor = "(Ljava/lang/String;[BJJ)V";
		static {
			if (traceGwClass == null) {
				try {
					traceGwClass =Class.forName("com.dalrimex.j2ee.agent.gw.TraceGW");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			owner = traceGwClass.getName().replace('.', '/');
		}
	}

	public static class FileWriteCloseDescriptors {
		public static final String methodName = "traceFileWriteClose";
		public static final String owner;
		public static final String descriptor = "(Ljava/lang/String;)V";
		static {
			if (traceGwClass == null) {
				try {
					traceGwClass =Class.forName("com.dalrimex.j2ee.agent.gw.TraceGW");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			owner = traceGwClass.getName().replace('.', '/');
		}
	}
	
	/**
	 * Shared caches filled by the nested initializers; each is null until the first of them runs.
	 */
	static Class traceGwClass ;
	static Class socketDelegatorClass;
	static Class httpServletAttachClass;
	
}

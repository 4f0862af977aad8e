/*
 * Holds the owner class, method name and descriptors that the bytecode adapters emit calls to.
 * Each nested class groups one hook. Most hooks live in TraceGW; the stream delegators live in
 * SocketDelegator and servlet entry in HttpServletAttach. Each string must match the target
 * method's signature exactly, or instrumented code fails with NoSuchMethodError when the call is
 * linked.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.hooking.attach.HttpServletAttach;
import com.dalrimex.j2ee.agent.gw.SocketDelegator;
import com.dalrimex.j2ee.agent.gw.TraceGW;

public final class HookDescriptors {

	public static class ValueTraceDescriptors {
		/**
		 * replace('.', '/') turns a binary name such as a.b.C into the internal form a/b/C that
		 * ASM owner operands require.
		 */
		public static final String owner = TraceGW.class.getName().replace('.', '/');
		public static final String objectValueDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;)V";
		public static final String booleanDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IZ)V";
		public static final String charDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IC)V";
		public static final String byteDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IB)V";
		public static final String shortDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IS)V";
		public static final String intDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V";
		public static final String floatDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IF)V";

		/**
		 * J long and D double each take two stack and local slots, so callers must push them with
		 * the wide load and store opcodes.
		 */
		public static final String longDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IJ)V";
		public static final String doubleDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ID)V";

		/**
		 * objectDescriptor and objectValueDescriptor are the same string, so either name yields
		 * the same call.
		 */
		public static final String objectDescriptor = objectValueDescriptor;
		/**
		 * Same name as TraceEndDescriptors.traceEndMethodName, but the void descriptors here pick
		 * different overloads from the int-returning one there.
		 */
		public static final String traceEndMethodName = "traceEnd";
	}

	public static class InputStreamDelegatorDescriptors {
		public static final String owner = SocketDelegator.class.getName().replace('.', '/');
		/**
		 * Takes the original stream and an object and returns a stream, so the result can replace
		 * the original stream on the operand stack.
		 */
		public static final String inputStreamDescriptor = "(Ljava/io/InputStream;Ljava/lang/Object;)Ljava/io/InputStream;";
		public static final String inputStreamMethodName = "getInputStreamDelegator";
	}
	public static class OutputStreamDelegatorDescriptors {
		public static final String owner = SocketDelegator.class.getName().replace('.', '/');
		public static final String outputStreamDescriptor = "(Ljava/io/OutputStream;Ljava/lang/Object;)Ljava/io/OutputStream;";
		public static final String outputStreamMethodName = "getOutputStreamDelegator";
	}
	
	public static class TraceEndDescriptors {
		public static final String owner = TraceGW.class.getName().replace('.', '/');
		/**
		 * Takes a Throwable before the final int and returns an int, unlike the void traceEnd
		 * overloads in ValueTraceDescriptors.
		 */
		public static final String traceEndDescriptor = "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;I)I";
		public static final String traceEndMethodName = "traceEnd";
	}

	public static class ServletTraceDescriptors {
		/**
		 * This owner is not final, unlike the others, so it can be reassigned. The descriptor
		 * mirrors HttpServletAttach.traceBeginServlet: Object, int, Object, Object, three Strings,
		 * int, returning int.
		 */
		public static String owner = HttpServletAttach.class.getName().replace('.', '/');
		public static final String traceBeginServletDescriptor = "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String traceBeginServletMethodName = "traceBeginServlet";
	}

	public static class TraceBeginDescriptors {
		public static final String owner = TraceGW.class.getName().replace('.', '/');
		
		/**
		 * In every traceBegin overload the third parameter carries a value of one type, followed
		 * by three Strings and an int, returning int; only that type code differs.
		 */
		public static final String doubleTraceBeginDescriptor = "(Ljava/lang/Object;IDLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String longTraceBeginDescriptor = "(Ljava/lang/Object;IJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String floatTraceBeginDescriptor = "(Ljava/lang/Object;IFLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String booleanTraceBeginDescriptor = "(Ljava/lang/Object;IZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String charTraceBeginDescriptor = "(Ljava/lang/Object;ICLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String intTraceBeginDescriptor = "(Ljava/lang/Object;IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String shortTraceBeginDescriptor = "(Ljava/lang/Object;ISLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String byteTraceBeginDescriptor = "(Ljava/lang/Object;IBLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String objectTraceBeginDescriptor = "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String traceBeginMethodName = "traceBegin";
	}

	public static class OpenFileReadDescriptors {
		public static final String owner = TraceGW.class.getName().replace('.', '/');
		/**
		 * Takes the stream and the File being opened and returns a String.
		 */
		public static final String openFileReadDescriptor = "(Ljava/io/FileInputStream;Ljava/io/File;)Ljava/lang/String;";
		public static final String openFileReadMethodName = "traceOpenFileRead";
	}

	public static class FileReadDescriptors {
		public static final String owner = TraceGW.class.getName().replace('.', '/');
		/**
		 * Matches the stack FileReadMethodVisitor builds: the String file name, the int return
		 * value, then start and end times as two longs.
		 */
		public static final String fileReadDescriptor = "(Ljava/lang/String;IJJ)V";
		public static final String fileReadMethodName = "traceFileRead";
	}

	public static class FileReadCloseDescriptors {
		public static final String owner = TraceGW.class.getName().replace('.', '/');
		/**
		 * Takes only the file name string.
		 */
		public static final String fileReadCloseDescriptor = "(Ljava/lang/String;)V";
		public static final String fileReadCloseMethodName = "traceFileReadClose";
	}

	public static class FileWriteOpenDescriptors {
		public static final String owner = TraceGW.class.getName().replace('.', '/');
		public static final String fileWriteOpenDescriptor = "(Ljava/io/FileOutputStream;Ljava/io/File;)Ljava/lang/String;";
		public static final String fileWriteOpenMethodName = "traceWriteFileOpen";
	}

	public static class FileWriteDescriptors {
		public static final String owner = TraceGW.class.getName().replace('.', '/');
		/**
		 * Same shape as the read hook but with a byte array in place of the int, followed by two
		 * longs.
		 */
		public static final String fileWriteDescriptor = "(Ljava/lang/String;[BJJ)V";
		public static final String fileWriteMethodName = "traceFileWrite";
	}

	public static class FileWriteCloseDescriptors {
		public static final String owner = TraceGW.class.getName().replace('.', '/');
		public static final String fileWriteCloseDescriptor = "(Ljava/lang/String;)V";
		public static final String fileWriteCloseMethodName = "traceFileWriteClose";
	}

}

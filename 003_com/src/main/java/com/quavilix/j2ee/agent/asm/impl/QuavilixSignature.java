/*
 * Holds the owner, method name and descriptor strings for the static calls the instrumentation
 * injects, grouped by trace hook. Owner names are class names with '.' replaced by '/', the
 * internal form INVOKESTATIC needs, e.g. a.b.C becomes a/b/C. The parameter order of each
 * descriptor must match the push order in the emitting code, or the rewritten class fails
 * verification or linking.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.hooking.attach.HttpServletAttach;
import com.dalrimex.j2ee.agent.gw.SocketDelegator;
import com.dalrimex.j2ee.agent.gw.TraceGW;

public final class QuavilixSignature
{
	/**
	 * Servlet entry hook used by onHttpServiceEntryMethodEnter; its two middle Object parameters
	 * take the method's first two arguments and the int result becomes the call depth.
	 */
	public static class HTTP
	{
		public static  String _CLASS_NAME =HttpServletAttach.class.getName().replace('.','/');
		public static final String _SIGNATURE="(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String _METHOD ="traceBeginServlet";
	}
	
	
	/**
	 * traceBegin overloads differing only in the third parameter, which carries the traced
	 * method's first argument; each returns the int that the end call later receives.
	 */
	public static class TRACE_START
	{
		public static final String _CLASS_NAME =TraceGW.class.getName().replace('.','/');;
		/**
		 * Read as: Object, int, double, three Strings and an int, returning int.
		 */
		public static final String _SIGNATURE_DOUBLE ="(Ljava/lang/Object;IDLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String _SIGNATURE_LONG ="(Ljava/lang/Object;IJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String _SIGNATURE_FLOAT ="(Ljava/lang/Object;IFLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String _SIGNATURE_BOOLEAN ="(Ljava/lang/Object;IZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String _SIGNATURE_CHAR ="(Ljava/lang/Object;ICLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String _SIGNATURE_INT ="(Ljava/lang/Object;IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String _SIGNATURE_SHORT ="(Ljava/lang/Object;ISLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String _SIGNATURE_BYTE ="(Ljava/lang/Object;IBLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String _SIGNATURE_OBJECT ="(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I";
		public static final String _METHOD ="traceBegin";
	}	
	

	/**
	 * traceEnd overloads for a normal return, with the return value as the last parameter;
	 * _SIGNATURE_VOID and _SIGNATURE_OBJECT are the same descriptor, since a void return passes a
	 * String through the Object parameter.
	 */
	public static class TRACE_NP_END
	{
		public static final String _CLASS_NAME =TraceGW.class.getName().replace('.','/');;
		public static final String _SIGNATURE_VOID ="(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;)V";
		public static final String _SIGNATURE_BOOLEAN="(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IZ)V";
		public static final String _SIGNATURE_CHAR="(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IC)V";
		public static final String _SIGNATURE_BYTE="(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IB)V";
		public static final String _SIGNATURE_SHORT="(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IS)V";
		public static final String _SIGNATURE_INT="(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V";
		public static final String _SIGNATURE_FLOAT="(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IF)V";
		public static final String _SIGNATURE_LONG ="(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IJ)V";
		public static final String _SIGNATURE_DOUBLUE ="(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ID)V";
		public static final String _SIGNATURE_OBJECT ="(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;)V";
		public static final String METHOD ="traceEnd";
	}

	/**
	 * Shares the name traceEnd with TRACE_NP_END; the JVM resolves the overload by descriptor,
	 * here the one taking a Throwable and an int and returning int.
	 */
	public static class TRACE_EP_END 
	{
		public static final String _CLASS_NAME =TraceGW.class.getName().replace('.','/');;
		public static final String _SIGNATURE ="(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;I)I";
		public static final String METHOD ="traceEnd";
	}

	/**
	 * Takes an InputStream and an Object and returns an InputStream, so the result fits wherever
	 * the original stream was used.
	 */
	public static class SoekctIn
	{
		public static final String _CLASS_NAME =SocketDelegator.class.getName().replace('.','/');;
		public static final String _SIGNATURE_OBJECT ="(Ljava/io/InputStream;Ljava/lang/Object;)Ljava/io/InputStream;";
		public static final String METHOD ="getInputStreamDelegator";
	}

	/**
	 * Output-side counterpart with OutputStream in place of InputStream.
	 */
	public static class SoekctOut
	{
		public static final String _CLASS_NAME =SocketDelegator.class.getName().replace('.','/');;
		public static final String _SIGNATURE_OBJECT ="(Ljava/io/OutputStream;Ljava/lang/Object;)Ljava/io/OutputStream;";
		public static final String METHOD ="getOutputStreamDelegator";
	}

	/**
	 * Called with the stream being built and its File, returning a String.
	 */
	public static class  FileInputConstructor
	{
		public static final String _CLASS_NAME =TraceGW.class.getName().replace('.','/');;
		public static final String _SIGNATURE_STRING ="(Ljava/io/FileInputStream;Ljava/io/File;)Ljava/lang/String;";
		public static final String _METHOD ="traceOpenFileRead";
	}

	/**
	 * Takes a String, an int and two longs, returning nothing.
	 */
	public static class  FileInputRead 
	{	
		public static final String _CLASS_NAME =TraceGW.class.getName().replace('.','/');;
		public static final String _SIGNATURE_VOID ="(Ljava/lang/String;IJJ)V";
		public static final String _METHOD ="traceFileRead";
	}

	/**
	 * Descriptor used by FileInputStreamCloseMV, which passes the stream's _fileName field.
	 */
	public static class  FileInputClose 
	{
		public static final String _CLASS_NAME =TraceGW.class.getName().replace('.','/');;
		public static final String _SIGNATURE_VOID ="(Ljava/lang/String;)V";
		public static final String _METHOD ="traceFileReadClose";
	}

	/**
	 * Write-side hooks mirror the read ones, except that the write call takes a byte array where
	 * the read call takes an int.
	 */
	public static class  FileOutputConstructor
	{
		public static final String _CLASS_NAME =TraceGW.class.getName().replace('.','/');;
		public static final String _SIGNATURE_STRING ="(Ljava/io/FileOutputStream;Ljava/io/File;)Ljava/lang/String;";
		public static final String _METHOD ="traceWriteFileOpen";
	}

	public static class FileOutputWrite 
	{
		public static final String _CLASS_NAME =TraceGW.class.getName().replace('.','/');;
		public static final String _SIGNATURE_VOID ="(Ljava/lang/String;[BJJ)V";
		public static final String _METHOD ="traceFileWrite";
	}

	public static class FileOutputClose 
	{
		public static final String _CLASS_NAME =TraceGW.class.getName().replace('.','/');;
		public static final String _SIGNATURE_VOID ="(Ljava/lang/String;)V";
		public static final String _METHOD ="traceFileWriteClose";
	}
}

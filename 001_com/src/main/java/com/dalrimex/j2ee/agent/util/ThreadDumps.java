/*
 * Turns JVM thread and reflection data into readable text: a full thread dump to a stream, one
 * thread's stack as a buffer, and method signatures or declarations as strings. Both thread
 * methods end their output with memory text from MemoryJMX. The method formatters shorten class
 * names through getSimpleClassName and getSimpleTypeName. The single-thread and method formatters
 * catch their errors and return null or the exception text in angle brackets instead of throwing.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.jmx.MemoryJMX;
import com.dalrimex.j2ee.agent.log.Logger;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;

public class ThreadDumps {
	
	/**
	 * For each thread in the getAllStackTraces snapshot, prints a header with the quoted name,
	 * daemon mark, priority, id and state, then one tab-indented line per frame and a blank line.
	 * A non-daemon thread leaves an empty field, which gives a double space.
	 */
	public static  void dumpAllThreads(PrintStream printer)
    {

        Map<Thread, StackTraceElement[]> threadStackTraces = Thread.getAllStackTraces();

        for (Map.Entry<Thread, StackTraceElement[]> stackTrace : threadStackTraces.entrySet())
        {
            StackTraceElement[] e = stackTrace.getValue();
            Thread thread = stackTrace.getKey();

            printer.println("\"" + thread.getName() + "\""
                    + " " + (thread.isDaemon() ? "daemon" : "")
                    + " prio=" + thread.getPriority()
                    + " Thread id=" + thread.getId()
                    + " " + thread.getState());

            for (StackTraceElement element : e)
            {
                printer.println("\t" + element);
            }

            printer.println("");
        }
        printer.println(MemoryJMX.toStringMemory());
    }
	/**
	 * Unlike dumpAllThreads, the name is unquoted, frames follow on "\n\t" lines, and the memory
	 * summary comes after a newline. A null thread gives null, and so does any exception, which is
	 * also logged.
	 */
	public static StringBuffer getThreadStackTrace(Thread  thread)
    {
		if(thread == null)	return null;
        StringBuffer buf = new StringBuffer();
        try{
	        StackTraceElement[] e = thread.getStackTrace();
            buf.append(thread.getName()).append(" ") ;
            buf.append((thread.isDaemon() ? "daemon" : "")).append(" prio=")
              .append(thread.getPriority())
              .append(" Thread id=")
              .append(thread.getId())
              .append(" ")
              .append(thread.getState());
            for (int i=0; i < e.length; i++ ) {
	            StackTraceElement element = e[i];
	            buf.append("\n\t").append(element.toString());
        	}
            buf.append("\n").append(MemoryJMX.toStringMemorySummary());
            
            return buf;
		}catch(Exception e){
			Logger.error("getThreadStackTrace error : "+e.getMessage());
			return null;
		}
    }
	/**
	 * Gives the method name and the simple parameter type names with no spaces:
	 * foo(java.util.List<String> a, int[] b) yields "foo(List,int[])". Plain classes go through
	 * getSimpleClassName; generic types go through getSimpleTypeName on their toString.
	 */
	public static String getMethodSignature(Method method) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(method.getName()+"(");
            Type[] genericParameterTypes = method.getGenericParameterTypes();
            for (int i = 0; i<genericParameterTypes.length; i++) {
                if (genericParameterTypes[i] instanceof Class<?>) {
                    sb.append(getSimpleClassName((Class<?>)genericParameterTypes[i]));
                } else {
                    sb.append(getSimpleTypeName(genericParameterTypes[i].toString()));
                }
                if (i < genericParameterTypes.length-1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            return sb.toString();
        } catch (Exception e) {
            return "<"+e+">";
        }
    }
    /**
     * Builds the modifiers, type parameters, return type, parameters and throws clause. Only plain
     * Class return and parameter types are shortened; generic ones keep their full toString, and
     * exception types keep fully qualified names. For example, public <T> T get(int) throws
     * java.io.IOException is rendered exactly in that form.
     */
    public static String getMethodDeclaration(Method method) {
        try {
            StringBuilder sb = new StringBuilder();
            
            int modifier = method.getModifiers();
            // A zero modifier mask adds nothing, so the text has no leading space.
            if (modifier != 0) {
                sb.append(Modifier.toString(modifier)+" ");
            }
            
            TypeVariable<?>[] typeParameters = method.getTypeParameters();
            if (typeParameters.length > 0) {
                boolean first = true;
                sb.append("<");
                for (TypeVariable<?> t : typeParameters) {
                    if (!first) sb.append(",");
                    if ((Object) t instanceof Class<?>) {
                        sb.append(((Class<?>)(Object)t).getName());
                    } else {
                        sb.append(t.toString());
                    }
                    first = false;
                }
                sb.append("> ");
            }
            Type genericReturnType = method.getGenericReturnType();
            if (genericReturnType instanceof Class<?>) {
                sb.append(getSimpleClassName((Class<?>)genericReturnType)+" ");
            } else {
                sb.append(genericReturnType.toString()+" ");
            }
            sb.append(method.getName()+"(");
            Type[] genericParameterTypes = method.getGenericParameterTypes();
            for (int i = 0; i<genericParameterTypes.length; i++) {
                if (genericParameterTypes[i] instanceof Class<?>) {
                    sb.append(getSimpleClassName((Class<?>)genericParameterTypes[i]));
                } else {
                    sb.append(genericParameterTypes[i].toString());
                }
                if (i < genericParameterTypes.length-1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            Type[] genericExceptionTypes = method.getGenericExceptionTypes();
            if (genericExceptionTypes.length > 0) {
                sb.append(" throws ");
                for (int i = 0; i<genericExceptionTypes.length; i++) {
                    if (genericExceptionTypes[i] instanceof Class<?>) {
                        sb.append(((Class<?>)genericExceptionTypes[i]).getName());
                    } else {
                        sb.append(genericExceptionTypes[i].toString());
                    }
                    if (i < genericExceptionTypes.length-1) {
                        sb.append(",");
                    }
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "<"+e+">";
        }
    }

    /**
     * Drops the generic arguments before taking the part after the last dot, because a dot inside
     * them would otherwise be chosen: "java.util.Map<java.lang.String,java.lang.Integer>" becomes
     * "java.util.Map" and then "Map". A "<" at index 0 is not cut.
     */
    public static String getSimpleTypeName(String type) {
        String result = null;
        int genericTypesIndex = type.indexOf("<");
        if (genericTypesIndex >= 1) {
            type = type.substring(0, genericTypesIndex);
        }
        int index = type.lastIndexOf(".");
        if (index != -1) {
            result = type.substring(index+1);
        } else {
            result = type;
        }
        return result;
    }
    
    /**
     * Array classes recurse on the component type and add "[]" for each level, so String[][] gives
     * "String[][]". Nested classes keep their "$" part, as in "Outer$Inner", and primitives such
     * as "int" pass through unchanged.
     */
    public static String getSimpleClassName(Class<?> clazz) {
        String result = null;
        if (clazz.isArray()) {
            return getSimpleClassName(clazz.getComponentType()) + "[]";
        }
        int index = clazz.getName().lastIndexOf(".");
        String name = clazz.getName();
        if (index != -1) {
            result = name.substring(index+1);
        } else {
            result = name;
        }
        return result;
    }
}

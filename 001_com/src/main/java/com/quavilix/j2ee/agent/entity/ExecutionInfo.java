/*
 * Holds one intercepted call's details so hooking code can hand them to a tracer as a single
 * object; HttpServletAttach fills params with the request and response pair.
 */
package com.quavilix.j2ee.agent.entity;

public class ExecutionInfo {

    public final int type;
    public final String accessName;
    public final Object thisObject;
    public final String methodname;
    public final String signature;
    public final int returnType;

    /**
     * Not final, so the argument array can be replaced after construction.
     */
    public Object[] params;

    public ExecutionInfo(Object _thisObject, int _type, String accessName, String methodname, String signature,
                         int returnType, Object[] params) {
        this.thisObject = _thisObject;
        this.type = _type;
        this.accessName = accessName;
        this.methodname = methodname;
        this.signature = signature;
        this.params = params;
        this.returnType = returnType;
    }

}

/*
 * Generates the bytecode that calls the static trace hooks from inside an instrumented method.
 * Subclasses call one begin emitter from visitCode, emitTraceEnd from visitInsn just before a
 * return opcode, and emitTraceException from visitMaxs once all code has been visited. The begin
 * emitters allocate the int trace id local and place the start label, and both later emitters read
 * that local and label, so the begin step must come first on the same instance. Each hook receives
 * the method declaration, method descriptor and parameter strings from the ClassDesc.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.Label;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;
import com.quavilix.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Base method adapter that emits calls to the trace hooks: begin at method
 * entry, end before a return, and an exception end in a catch-all handler
 * that covers the code from the start label.
 */
public class TraceMethodAdapter extends LocalVariablesSorter implements Opcodes {

    /**
     * Shared with the class visitor, which rewrites it for each method; access and desc go to
     * LocalVariablesSorter at construction, the strings are read when each hook is emitted.
     */
    ClassDesc classDesc;

    /**
     * Set only by visitStartLabel; the end and exception emitters load it, so they rely on a begin
     * emitter having run first.
     */
    int traceIdLocal; // local allocated for traceId

    /**
     * Placed by a begin emitter; emitTraceException uses it as the start of the catch-all range,
     * so it must be visited before visitMaxs.
     */
    Label startLabel = new Label();

    /**
     * Result of Class.forName, cached on first use.
     */
    static Class throwableClass;

    /**
     *
     * @param mv
     *            MethodVisitor
     * @param classDesc
     *            description of the visited method
     */
    public TraceMethodAdapter(MethodVisitor mv, final ClassDesc classDesc) {
        // LocalVariablesSorter uses the access flags and descriptor to count the parameter slots,
        // so every newLocal below lands after the parameters; classDesc must already describe this
        // method.
        super(Opcodes.ASM5, classDesc.access, classDesc.desc, mv);
        this.classDesc = classDesc;
    }

    /**
     * Parsed from the descriptor's trailing type, e.g. (I)J gives the long type; the end emitters
     * use it to type their result locals.
     */
    public Type getReturnType() {
        return Type.getReturnType(this.classDesc.desc);
    }

    /**
     * Same descriptor parse, returning only the sort constant, e.g. Type.VOID for ()V or
     * Type.OBJECT for (I)Ljava/lang/String;.
     */
    public int getReturnSort() {
        Type retType = Type.getReturnType(classDesc.desc);
        return retType.getSort();
    }

    /**
     * The trace id local holds -1 from before the start label, so the catch-all handler passes -1
     * when the begin hook itself throws, and the begin's depth once it has returned.
     */
    private void visitStartLabel() {
        // Storing -1 before the label means every path into the handler finds the local assigned,
        // which the verifier needs before the handler may load it.
        traceIdLocal = newLocal(Type.INT_TYPE);
        mv.visitInsn(ICONST_M1);
        mv.visitVarInsn(ISTORE, traceIdLocal);
        mv.visitLabel(startLabel);
    }

    /**
     * Builds the traceBeginServlet call from eight values, the receiver, the source code, the
     * first two parameters, three strings and a constant, then keeps the int it returns as the
     * trace id. Slots 1 and 2 are read as references, so the method must be an instance method
     * whose first two parameters are objects.
     */
    protected void emitServletBegin(final int sourceCode) {
        // 添加开始Label这样才能对代码块
        visitStartLabel();

        // this, then the first two arguments
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(sourceCode);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 2);

        // Evaluated now, at instrumentation time, and baked into the method as string constants.
        mv.visitLdcInsn(classDesc.getMethodDeclar());
        mv.visitLdcInsn(classDesc.getMethodDesc());

        mv.visitLdcInsn(classDesc.getParameterDesc());

        // Every begin call in this class passes the constant 1 as its last argument.
        mv.visitInsn(Opcodes.ICONST_1);

        mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.ServletAttachDescriptors.owner, // owner
                "traceBeginServlet", // method
                "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",
                false);

        // The hook's result replaces the -1, so a handler reached after this point reports the
        // returned id.
        mv.visitVarInsn(ISTORE, traceIdLocal);
    }

    /*
     * Passes the first argument (or a placeholder when there is none) to the
     * traceBegin overload matching its type.
     */
    private void emitTraceBegin() {

        // Expects the receiver or null and the source code already on the stack from
        // emitTraceBeginWithId; it adds the value and strings and leaves the hook's int result on
        // the stack.
        Type[] argumentTypes = Type.getArgumentTypes(classDesc.desc);
        // With no parameters a null takes the value position and the Object overload is called.
        if (argumentTypes.length == 0) {
            AsmUtilV2.pushNull(mv);

            mv.visitLdcInsn(classDesc.getMethodDeclar());
            mv.visitLdcInsn(classDesc.getMethodDesc());
            mv.visitLdcInsn(classDesc.getParameterDesc());

            mv.visitInsn(Opcodes.ICONST_1);
            mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.TraceBeginValueDescriptors.owner, // owner
                    "traceBegin", // method
                    "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",
                    false);

        } else {

            int sort = argumentTypes[0].getSort();

            // Slot of the first parameter: 0 for static methods, 1 after this; for a static method
            // with descriptor (JI)V the long is read from slot 0 with LLOAD.
            int index = AsmUtilV2.isStatic(this.classDesc.access) ? 0 : 1;

            // The overload is chosen by the first parameter's sort; boolean, char, byte and short
            // live as ints in locals, so they are read with ILOAD but passed under their own
            // descriptor letter, e.g. a char first parameter uses the IC overload.
            switch (sort) {
            case Type.BOOLEAN:
                mv.visitVarInsn(ILOAD, index);

                mv.visitLdcInsn(classDesc.getMethodDeclar());
                mv.visitLdcInsn(classDesc.getMethodDesc());
                mv.visitLdcInsn(classDesc.getParameterDesc());

                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.TraceBeginValueDescriptors.owner, // owner
                        "traceBegin", // method
                        "(Ljava/lang/Object;IZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",
                        false);
                break;
            case Type.CHAR:

                mv.visitVarInsn(ILOAD, index);

                mv.visitLdcInsn(classDesc.getMethodDeclar());
                mv.visitLdcInsn(classDesc.getMethodDesc());
                mv.visitLdcInsn(classDesc.getParameterDesc());

                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.TraceBeginValueDescriptors.owner, // owner
                        "traceBegin", // method
                        "(Ljava/lang/Object;ICLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", false);
                break;
            case Type.BYTE:

                mv.visitVarInsn(ILOAD, index);

                mv.visitLdcInsn(classDesc.getMethodDeclar());
                mv.visitLdcInsn(classDesc.getMethodDesc());
                mv.visitLdcInsn(classDesc.getParameterDesc());

                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.TraceBeginValueDescriptors.owner, // owner
                        "traceBegin", // method
                        "(Ljava/lang/Object;IBLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", false);
                break;
            case Type.SHORT:

                mv.visitVarInsn(ILOAD, index);
                mv.visitLdcInsn(classDesc.getMethodDeclar());
                mv.visitLdcInsn(classDesc.getMethodDesc());
                mv.visitLdcInsn(classDesc.getParameterDesc());

                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.TraceBeginValueDescriptors.owner, // owner
                        "traceBegin", // method
                        "(Ljava/lang/Object;ISLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", false);
                break;
            case Type.INT:

                mv.visitVarInsn(ILOAD, index);
                mv.visitLdcInsn(classDesc.getMethodDeclar());
                mv.visitLdcInsn(classDesc.getMethodDesc());
                mv.visitLdcInsn(classDesc.getParameterDesc());

                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.TraceBeginValueDescriptors.owner, // owner
                        "traceBegin", // method
                        "(Ljava/lang/Object;IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", false);
                break;
            case Type.FLOAT:

                mv.visitVarInsn(FLOAD, index);

                mv.visitLdcInsn(classDesc.getMethodDeclar());
                mv.visitLdcInsn(classDesc.getMethodDesc());
                mv.visitLdcInsn(classDesc.getParameterDesc());
                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.TraceBeginValueDescriptors.owner, // owner
                        "traceBegin", // method
                        "(Ljava/lang/Object;IFLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", false);
                break;

            case Type.LONG:

                // Only the first parameter is read; a long or double spans two slots, which LLOAD
                // and DLOAD handle from the single starting index.
                mv.visitVarInsn(LLOAD, index);
                mv.visitLdcInsn(classDesc.getMethodDeclar());
                mv.visitLdcInsn(classDesc.getMethodDesc());
                mv.visitLdcInsn(classDesc.getParameterDesc());
                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.TraceBeginValueDescriptors.owner, // owner
                        "traceBegin", // method
                        "(Ljava/lang/Object;IJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", false);
                break;
            case Type.DOUBLE:

                mv.visitVarInsn(DLOAD, index);
                mv.visitLdcInsn(classDesc.getMethodDeclar());
                mv.visitLdcInsn(classDesc.getMethodDesc());
                mv.visitLdcInsn(classDesc.getParameterDesc());
                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.TraceBeginValueDescriptors.owner, // owner
                        "traceBegin", // method
                        "(Ljava/lang/Object;IDLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", false);
                break;
            // Only object and array sorts remain for a parameter, and both go through ALOAD and
            // the Object overload.
            default: // ObjectType,ArrayType

                mv.visitVarInsn(ALOAD, index);

                mv.visitLdcInsn(classDesc.getMethodDeclar());
                mv.visitLdcInsn(classDesc.getMethodDesc());
                mv.visitLdcInsn(classDesc.getParameterDesc());

                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.TraceBeginValueDescriptors.owner, // owner
                        "traceBegin", // method
                        "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",
                        false);

            }

        }
    }

    /**
     * Places the start label, pushes the receiver or null and the source code, lets emitTraceBegin
     * add the rest, and stores the int the hook returns as the trace id.
     */
    protected void emitTraceBeginWithId(final int sourceCode) {
        // 添加开始Label这样才能对代码块
        visitStartLabel();

        // Static methods have no this, so a null fills the first Object position of the hook.
        if (AsmUtilV2.isStatic(this.classDesc.access)) {
            AsmUtilV2.pushNull(mv);
        } else {
            mv.visitVarInsn(ALOAD, 0); // <<--this must be the first arg for
                                       // non-static methods
        }

        mv.visitLdcInsn(sourceCode);

        emitTraceBegin();
        mv.visitVarInsn(ISTORE, traceIdLocal);// 返回的是int的ID
    }

    /**
     * Pushes the six leading arguments shared by every end hook: receiver or null, the trace type,
     * the three strings and the stored trace id; the caller then pushes the final value and
     * invokes traceEnd.
     */
    private void pushTraceArgs(int traceType) {

        if (AsmUtilV2.isStatic(this.classDesc.access)) {
            AsmUtilV2.pushNull(mv);
        } else {
            mv.visitVarInsn(ALOAD, 0);
        }
        mv.visitLdcInsn(traceType);

        mv.visitLdcInsn(classDesc.getMethodDeclar());
        mv.visitLdcInsn(classDesc.getMethodDesc());
        mv.visitLdcInsn(classDesc.getParameterDesc());

        // Loads the id the begin hook returned, which is why a begin emitter must have run earlier
        // in the same method.
        mv.visitVarInsn(ILOAD, traceIdLocal); // traceId
    }

    /**
     * Called just before a return opcode. For a value-returning sort the value on top of the stack
     * goes to a fresh local, the shared arguments are pushed, the value is reloaded for the hook
     * and reloaded once more so the return still finds it; for an int v, the stack goes from [v]
     * to [] after ISTORE, to six arguments plus v, to [] after the call, and back to [v].
     */
    protected void emitTraceEnd(int sourceCode, int returnSort) {
        int resultLocal;
        switch (returnSort) {
        case Type.VOID: // no return value is recorded
            pushTraceArgs(sourceCode);
            // The VOID case passes an empty string as the value and leaves whatever is already on
            // the stack alone.
            mv.visitLdcInsn("");
            mv.visitMethodInsn(INVOKESTATIC, // opcode
                    TraceHookDescriptors.TraceBeginDescriptors.traceOwner, // owner
                    "traceEnd", // method
                    "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;)V",
                    false);
            break;
        case Type.BOOLEAN:
            // A new local is allocated at each return site, so a method with several returns gets
            // several result locals.
            resultLocal = newLocal(getReturnType());

            mv.visitVarInsn(ISTORE, resultLocal);
            pushTraceArgs(sourceCode);
            mv.visitVarInsn(ILOAD, resultLocal);
            mv.visitMethodInsn(INVOKESTATIC, // opcode
                    TraceHookDescriptors.TraceBeginDescriptors.traceOwner, // owner
                    "traceEnd", // method
                    "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IZ)V", false);
            // Reloading restores the stack the following return opcode expects; without it the
            // return would find no value.
            mv.visitVarInsn(ILOAD, resultLocal);
            break;
        case Type.CHAR:
            resultLocal = newLocal(getReturnType());

            mv.visitVarInsn(ISTORE, resultLocal);
            pushTraceArgs(sourceCode);
            mv.visitVarInsn(ILOAD, resultLocal);
            mv.visitMethodInsn(INVOKESTATIC, // opcode
                    TraceHookDescriptors.TraceBeginDescriptors.traceOwner, // owner
                    "traceEnd", // method
                    "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IC)V", false);
            mv.visitVarInsn(ILOAD, resultLocal);
            break;
        case Type.BYTE:
            resultLocal = newLocal(getReturnType());

            mv.visitVarInsn(ISTORE, resultLocal);
            pushTraceArgs(sourceCode);
            mv.visitVarInsn(ILOAD, resultLocal);
            mv.visitMethodInsn(INVOKESTATIC, // opcode
                    TraceHookDescriptors.TraceBeginDescriptors.traceOwner, // owner
                    "traceEnd", // method
                    "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IB)V", false);
            mv.visitVarInsn(ILOAD, resultLocal);
            break;
        case Type.SHORT:
            resultLocal = newLocal(getReturnType());

            mv.visitVarInsn(ISTORE, resultLocal);
            pushTraceArgs(sourceCode);
            mv.visitVarInsn(ILOAD, resultLocal);
            mv.visitMethodInsn(INVOKESTATIC, // opcode
                    TraceHookDescriptors.TraceBeginDescriptors.traceOwner, // owner
                    "traceEnd", // method
                    "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IS)V", false);
            mv.visitVarInsn(ILOAD, resultLocal);
            break;
        case Type.INT:
            resultLocal = newLocal(getReturnType());

            mv.visitVarInsn(ISTORE, resultLocal);
            pushTraceArgs(sourceCode);
            mv.visitVarInsn(ILOAD, resultLocal);
            mv.visitMethodInsn(INVOKESTATIC, // opcode
                    TraceHookDescriptors.TraceBeginDescriptors.traceOwner, // owner
                    "traceEnd", // method
                    "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V", false);
            mv.visitVarInsn(ILOAD, resultLocal);
            break;
        // Long and double results use the wide store and load forms with a two-slot local from
        // newLocal.
        case Type.LONG:
            resultLocal = newLocal(getReturnType());

            mv.visitVarInsn(LSTORE, resultLocal);

            pushTraceArgs(sourceCode);
            mv.visitVarInsn(LLOAD, resultLocal);
            mv.visitMethodInsn(INVOKESTATIC, // opcode
                    TraceHookDescriptors.TraceBeginDescriptors.traceOwner, // owner
                    "traceEnd", // method
                    "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IJ)V", false);

            mv.visitVarInsn(LLOAD, resultLocal);

            break;

        case Type.FLOAT:
            resultLocal = newLocal(getReturnType());

            mv.visitVarInsn(FSTORE, resultLocal);

            pushTraceArgs(sourceCode);
            mv.visitVarInsn(FLOAD, resultLocal);
            mv.visitMethodInsn(INVOKESTATIC, // opcode
                    TraceHookDescriptors.TraceBeginDescriptors.traceOwner, // owner
                    "traceEnd", // method
                    "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IF)V", false);
            mv.visitVarInsn(FLOAD, resultLocal);
            break;
        case Type.DOUBLE:
            resultLocal = newLocal(getReturnType());

            mv.visitVarInsn(DSTORE, resultLocal);

            pushTraceArgs(sourceCode);
            mv.visitVarInsn(DLOAD, resultLocal);
            mv.visitMethodInsn(INVOKESTATIC, // opcode
                    TraceHookDescriptors.TraceBeginDescriptors.traceOwner, // owner
                    "traceEnd", // method
                    "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ID)V", false);
            mv.visitVarInsn(DLOAD, resultLocal);
            break;
        // Object and array results go through ASTORE and ALOAD and the Object overload.
        default:
            resultLocal = newLocal(getReturnType());

            mv.visitVarInsn(ASTORE, resultLocal);
            pushTraceArgs(sourceCode);
            mv.visitVarInsn(ALOAD, resultLocal);
            mv.visitMethodInsn(INVOKESTATIC, // opcode
                    TraceHookDescriptors.TraceBeginDescriptors.traceOwner, // owner
                    "traceEnd", // method
                    "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;)V",
                    false);
            mv.visitVarInsn(ALOAD, resultLocal);
            break;

        }
    }

    /**
     * Must run from visitMaxs, after all code, so the handler range covers the whole body from the
     * start label; a begin emitter has to have placed that label earlier.
     */
    protected void emitTraceException(int sourceCode) {
        // 实例一个Label
        Label endCatch = new Label();
        // add visitTryCatchBlock in start
        mv.visitTryCatchBlock(startLabel, endCatch, endCatch, null);

        mv.visitLabel(endCatch); // catchStart==endTry
        // duplicate the caught throwable
        mv.visitInsn(Opcodes.DUP);

        // The Throwable class is looked up once and cached in the static field; it only feeds
        // Type.getType to type the new local.
        Class cl = throwableClass;
        if (cl == null)
            try {
                throwableClass = cl = Class.forName("java.lang.Throwable");
            } catch (ClassNotFoundException classnotfoundexception) {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }

        // Typed as Throwable so LocalVariablesSorter records an object slot for it.
        int throwableLocal = newLocal(Type.getType(cl));
        mv.visitVarInsn(ASTORE, throwableLocal);

        if (AsmUtilV2.isStatic(this.classDesc.access)) {
            AsmUtilV2.pushNull(mv);
        } else {
            mv.visitVarInsn(ALOAD, 0);
        }
        mv.visitLdcInsn(sourceCode);

        mv.visitLdcInsn(classDesc.getMethodDeclar());
        mv.visitLdcInsn(classDesc.getMethodDesc());
        mv.visitLdcInsn(classDesc.getParameterDesc());

        mv.visitVarInsn(ALOAD, throwableLocal);
        // The trace id: -1 if the begin hook threw, else the depth it returned, which closes the
        // node (the root at 0); this traceEnd overload returns an int.
        mv.visitVarInsn(ILOAD, traceIdLocal);
        // This overload takes the throwable and the trace id and returns an int.
        mv.visitMethodInsn(INVOKESTATIC, // opcode
                TraceHookDescriptors.TraceEndDescriptors.owner, // owner
                "traceEnd", // method
                "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;I)I",
                false);

        // traceException result
        int tl = newLocal(Type.INT_TYPE);
        mv.visitVarInsn(ISTORE, tl);

        mv.visitVarInsn(ILOAD, tl);
        // The original throwable is rethrown, so the caller receives the same exception the method
        // would have thrown without the hooks.
        mv.visitVarInsn(ALOAD, throwableLocal);
        mv.visitInsn(Opcodes.ATHROW);
    }
}

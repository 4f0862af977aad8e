/*
 * Rewrites a class so it carries a private String field _fileName, added at the end of the visit
 * unless a field of that name exists, and routes the methods the filter accepts to file hooks:
 * constructors to FileOutputOpenAdapter, write to a timing adapter and close to a close adapter.
 * The shared ClassDesc gets the class name once and each matched method's details just before its
 * adapter is built.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.FieldVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

public class FileIoClassVisitor extends ClassVisitor implements Opcodes {

    public String className;

    private MemberFilter filter;

    private final ClassDesc classDesc;

    boolean hasFileNameField;

    public FileIoClassVisitor(ClassVisitor cv, MemberFilter filter, String className,
            final ClassDesc classDesc) {
        super(Opcodes.ASM5, cv);
        this.filter = filter;
        this.classDesc = classDesc;
        this.classDesc.name = className;
        this.className = className;

        hasFileNameField = false;
    }

    /**
     * 记录类中是否已有_fileName域
     */
    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature,
            Object value) {
        // The name check ignores case, so a field spelled _FILENAME also counts and stops the
        // field from being added.
        if (name.equalsIgnoreCase("_fileName")) {
            hasFileNameField = true;
        }
        return cv.visitField(access, name, desc, signature, value);
    }

    /**
     * 底层写入到类文件让其在类加载一开始就有这个属性在内存里。
     * <p>
     * 添加_fileName域.
     */
    @Override
    public void visitEnd() {
        // Done in visitEnd because the flag is only settled once every visitField call has been
        // seen.
        if (!hasFileNameField) {
            FieldVisitor fv = this.cv.visitField(ACC_PRIVATE, "_fileName", "Ljava/lang/String;", null/* signature */,
                    null);
            if (fv != null)
                fv.visitEnd();
        }

        cv.visitEnd();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature,
            String[] exceptions) {

        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Unmatched methods, and methods dropped downstream with a null visitor, are returned as
        // is and leave the ClassDesc untouched.
        if (mv == null || !filter.matches(name, desc))
            return mv;

        // These writes overwrite the previous method's details; the adapters read the ClassDesc
        // while emitting, which works because ASM visits each method completely before the next
        // visitMethod call.
        this.classDesc.access = access;
        this.classDesc.mehtodName = name;
        this.classDesc.desc = desc;
        this.classDesc.signature = signature;

        if (AsmUtilV2.isConstructor(name)) {
            return new FileOutputOpenAdapter(mv, classDesc);
        }

        // Both name checks ignore case; a method that is neither a constructor nor named write or
        // close gets no adapter.
        if (name.equalsIgnoreCase("write")) {
            return new FileWriteTraceAdapter(mv, classDesc);
        }

        if (name.equalsIgnoreCase("close")) {
            return new FileWriteCloseTraceAdapter(mv, classDesc);
        }
        return mv;
    }

}

/*
 * Hooks class loading on a JRockit JVM. The constructor registers this object as the JVM class
 * library's preprocessor. Each class definition is then passed whole, at offset 0 and full length,
 * to ClassLoaderPreProcessor.preProcess, with the redefinition flag false.
 */
package com.dalrimex.j2ee.agent.preprocessor;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.ClassPreProcessor;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.dalrimex.j2ee.agent.main.MainServer;

public class JRockitPreProcessor implements ClassPreProcessor {
    private static MainServer runtime = MainServer.getInstance();

    public JRockitPreProcessor() {
        JVM jvm = JVMFactory.getJVM();
        ClassLibrary library = jvm.getClassLibrary();
        library.setClassPreProcessor(this);
    }

    public byte[] preProcess(ClassLoader loader, String className,
            byte[] classDefinition) {
        return ClassLoaderPreProcessor.preProcess(false, loader, className,
                classDefinition, 0, classDefinition.length);
    }

}

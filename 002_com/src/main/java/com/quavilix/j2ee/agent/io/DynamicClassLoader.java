/*
 * Serves classes and resources from an InMemoryResources store, which is either supplied directly
 * or built by unpacking jar bytes. Under standard ClassLoader delegation, findClass and
 * findResource run only after the parent has failed to find the name. When parent is null, the
 * bootstrap loader plays that role.
 */
package com.quavilix.j2ee.agent.io;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * jar 파일의 바이트를 읽어 들여 그 안의 클래스와 리소스를 로딩합니다.
 *
 */
public class DynamicClassLoader extends ClassLoader {

    private InMemoryResources resources;

    public DynamicClassLoader(InMemoryResources resources) {
        this(resources, null);
    }

    public DynamicClassLoader(InMemoryResources resources, ClassLoader parent) {
        super(parent);
        this.resources = resources;

    }

    public DynamicClassLoader(byte resource[]) {
        this(resource, null);
    }

    public DynamicClassLoader(byte resource[], ClassLoader parent) {
        super(parent);
        this.resources = readJar(resource);
    }

    @SuppressWarnings("resource")
    protected InMemoryResources readJar(byte[] resource) {
        // Stores each entry's bytes under its jar path; entries for which readAllBytes returns
        // null are skipped, and any failure becomes an IllegalStateException, so construction
        // fails.
        InMemoryResources resources = new InMemoryResources();
        JarInputStream is = null;
        try {
            is = new JarInputStream(new ByteArrayInputStream(resource));
            JarEntry nextJarEntry = is.getNextJarEntry();
            while (nextJarEntry != null) {
                byte[] bytes = IoUtils.readAllBytes(is);
                if(bytes != null) resources.putEntry(nextJarEntry.getName(),  bytes);
                nextJarEntry = is.getNextJarEntry();
            }
        } catch (Exception e) {
            throw new IllegalStateException("failed to read jar entries", e);
        } finally {
            IoUtils.closeInputStream(is);
        }
        return resources;
    }

    @Override
    protected Class findClass(String name) throws ClassNotFoundException {
            // Example: a.b.C is looked up as the entry a/b/C.class.
            String pathName = name.replace('.', '/') + ".class";
            byte[] bytes = resources.getEntry(pathName);
            if (bytes == null) throw new ClassNotFoundException("not found class " + name);
            // A null ProtectionDomain gives the class the default domain.
            return defineClass(name, bytes, 0, bytes.length, null);

    }

    @Override
    protected URL findResource(String name) {
    	// Returns null for absent entries so the lookup reports the resource as missing.
    	if (resources.getEntry(name) == null) return null;
    	return resources.toUrl(name);
    }

}

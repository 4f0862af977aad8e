/*
 * Class loader over an InMemoryResources store, which is either shared or filled by unpacking a
 * jar held in a byte array. Classes and resources are looked up in the store only after the parent
 * fails to find them. A null parent means the bootstrap loader.
 */
package com.quavilix.j2ee.agent.io;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class JarClassLoader extends ClassLoader {
	
	private InMemoryResources resources;
	
	public JarClassLoader(InMemoryResources resources) {
		this(resources, null);
	}
	public JarClassLoader(InMemoryResources resources, ClassLoader parent) {
		super(parent);
		this.resources = resources;
	}
	
	
	public JarClassLoader(byte[] jarBytes) {
		this(jarBytes, null);
	}
	public JarClassLoader(byte[] jarBytes, ClassLoader parent) {
		super(parent);
		resources = this.readJar(jarBytes);
	}
	
	protected InMemoryResources readJar(byte[] jarBytes)
	{
		InMemoryResources reader = new InMemoryResources();
		JarInputStream in=null;
		
		try{
			in = new JarInputStream(new ByteArrayInputStream(jarBytes));
			JarEntry current = in.getNextJarEntry();
			while (current != null) {
				// JarInputStream reads stop at the end of the current entry, so this yields just
				// that entry's content, stored under its in-jar path such as a/b/C.class.
				byte[] currentBytes = IoUtils.readAllBytes(in);
				if (currentBytes != null) {
					reader.putEntry(current.getName(), currentBytes);
				}
				current = in.getNextJarEntry();
			}
		}catch(Exception e)
		{
			// keep the entries read so far
		}finally
		{
			IoUtils.closeInputStream(in);
		}
		
		return reader;
	}
	
	@Override
	protected Class findClass(String name) throws ClassNotFoundException {
		// "a.b.C" maps to "a/b/C.class", the form jar entries use; the null protection domain
		// gives the class the default domain.
		String path = name.replace('.', '/') + ".class";
		byte[] classBytes = this.resources.getEntry(path);
		if (classBytes == null) {
			throw new ClassNotFoundException("not found class " + name);
		}
		return this.defineClass(name, classBytes, 0, classBytes.length, null);
	}
	
	@Override
	protected URL findResource(String name) {
		// A bytes: URL is returned only for names that are held; otherwise null.
		if (resources.getEntry(name) == null) {
			return null;
		}
		return resources.toUrl(name);
	}
}

/*
 * Holds named byte arrays in memory and exposes them as bytes: URLs. The URL stream handler reads
 * from the same map each time a URL is opened, so a read gets the entry's content at that moment.
 * Once an entry is removed, reading its URL fails with IOException.
 */
package com.quavilix.j2ee.agent.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InMemoryResources {
	
	/**
	 * This is a Hashtable, which rejects null keys and values; putEntry and removeEntry drop
	 * nulls, while getEntry(null) throws.
	 */
	final Map entries = new Hashtable();

	public InMemoryResources() {
	}
	
	public void putEntry(String name, byte[] content) {
		if (name == null || content == null) {
			return;
		}
		entries.put(name, content);
	}
	
	public void removeEntry(String name) {
		if (name == null) {
			return;
		}
		entries.remove(name);
	}
	
	public byte[] getEntry(String name) {
		return (byte[]) entries.get(name);
	}

	public List listUrls() {
		List urls = new ArrayList();

		for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
			String name = (String) i.next();
			urls.add(this.toUrl(name));
		}
		return urls;
	}
	
	public URL toUrl(String name) {
		try {
			return new URL(null, "bytes:///" + name, handler);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected URLStreamHandler handler = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return new URLConnection(u) {
				public void connect() throws IOException {
				}

				@Override
				public InputStream getInputStream() throws IOException {
					final String name = this.getURL().getPath().substring(1);
					byte[] bytes = (byte[]) entries.get(name);
					if (bytes == null) {
						throw new IOException("unknown bytes name : " + name);
					}
					return new ByteArrayInputStream(bytes);
				}
			};
		}
	};
}

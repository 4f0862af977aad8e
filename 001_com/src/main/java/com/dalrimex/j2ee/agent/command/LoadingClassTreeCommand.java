/*
 * Builds one level of a package tree from every class the JVM has loaded. With prefix ROOT or no
 * prefix, it lists the distinct top-level package names. With a prefix, it lists the next name
 * segment after that prefix and marks a segment as a leaf when it is a class, not a sub-package.
 * Entries are serialized as a name plus five |-separated fields, joined by ^, and sent after a
 * one-byte response type. getClassFilePath separately resolves a class name to its class resource
 * file.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.bcel.BCELInst3;
import com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach;
import com.dalrimex.j2ee.agent.preprocessor.JdkPreMain;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LoadingClassTreeCommand extends AgentCommand {
	public final static String NAME = "GetAgentLoadingClassTreeList";
	
	public LoadingClassTreeCommand() {
		super(NAME);
	}
	
    public void handle(BufferedInputStream in, BufferedOutputStream out, int payloadCount) throws IOException 
	{
    	byte[] sbResult = null;
    	byte[] header = null;
    	boolean isRoot = false;
    	int responseType = 76;
    	
    	try {
    		super.readPayload(in, out, payloadCount);
    		/*
				protocol header
				HeaderCount:4
				Prefix:String
    		*/
    		int off = 0;
    		// header
    		int headerCount = ByteUtil.readInt(payload); off += 4;
    		String classNamePrifix = ByteUtil.readString(payload, off);
    		// A null or ROOT prefix selects the top level of the tree.
    		if (classNamePrifix == null || classNamePrifix.equals("ROOT")) {
    			isRoot = true;
    		}
    		StringBuffer sb = new StringBuffer();
    		ArrayList tempList = BCELInst3.loadingClassList;
    		ArrayList serachList = null;
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
    		int searchCount = 0;
    		// The tree is built only from the classes returned by JdkPreMain.
    		Class[] classes = JdkPreMain.getAllLoadedClasses();
    		// search 
    		int classCount = 0;
    		String className = null;
    		boolean finded = false;
    		String classNameTemp = null;
    		int pos = -1;
    		String _packageName = null;
    		ClassTreeEntry entry = null;
    		HashMap _map = new HashMap();
    		for (int i = 0; i < classes.length; i++) {
    			// getCanonicalName is null for local and anonymous classes, and those classes are
    			// skipped.
    			className = classes[i].getCanonicalName();
    			if (className == null) continue;
    			
    			finded = false;
    			if (isRoot) { // first search
    				// Example: java.lang.String gives java. A class in the default package has no
    				// dot and so adds nothing at the root.
    				pos = className.indexOf(".");
    				if (pos > 0) {
	    				classNameTemp = className.substring(0,pos);
	    				if (_map.get(classNameTemp) == null) { // add
	    					entry = new ClassTreeEntry();
	    					entry.visible = true;
	    					entry.name = classNameTemp;
	    					_map.put(classNameTemp, entry);
						}
    				}
    			} else {
    				// Example: prefix java. with java.util.List leaves util.List and yields util
    				// as a sub-package. Without the trailing dot the remainder starts with a dot
    				// and yields an empty name.
    				int pos2 = classNamePrifix.length();
    				if (className.startsWith(classNamePrifix) == true) {
	    				classNameTemp = className.substring(pos2);
	    				pos = classNameTemp.indexOf(".");
						if (pos == -1) { // a class, not a sub-package
							finded = true;
						} else {
							classNameTemp = classNameTemp.substring(0,pos);	
						}
	    				// The first class seen for a segment decides its leaf flag; a later class
	    				// or sub-package with the same segment does not change it.
	    				if (_map.get(classNameTemp) == null) { // add
	    					entry = new ClassTreeEntry();
	    					entry.visible = true;
	    					entry.leaf = finded;
	    					entry.name = classNameTemp;
	    					_map.put(classNameTemp, entry);
						}
	    				finded = false;
    				}
    			}
    		}
    		int idx = 0;
    		Iterator iter = null;
			_packageName = null;
			// HashMap iteration order is unspecified, so entries are sent unsorted.
			iter = _map.keySet().iterator();
			while (iter.hasNext()) {
				_packageName = (String)iter.next();
				entry = (ClassTreeEntry)_map.get(_packageName);
				if (idx > 0) sb.append("^");
				sb.append(entry.serialize());
				idx ++;
			}
			System.out.println("AGENT sbResult = " + sb.toString());
    		sbResult = sb.toString().getBytes();
    	} catch (Throwable th) {
    		th.printStackTrace();
    		// On failure, the message text is sent in place of the tree, or the word null when
    		// there is no message.
    		sbResult = String.valueOf(th.getMessage()).getBytes();
    	} 
    	
    	// Example: entries util and List give util|NA|NA|NA|NA^List|false|0|0|null| (order may
    	// vary), with byte 76 in front.
    	byte[] res = new byte[sbResult.length+1];
    	res[0] = (byte)responseType;
    	System.arraycopy(sbResult, 0, res, 1, sbResult.length);
    	super.writeResponse(out, res);
    }
	
	public String getClassFilePath(String className) {
		try {
    		Object obj = null;
    		if (HttpServletAttach.servletObject != null) {
    			obj = HttpServletAttach.servletObject;
    		} else {
    			obj = this;
    		}
	        // A name such as a.b.C becomes /a/b/C.class; the leading slash makes getResource
	        // search from the class path root.
	        String _tempClass="/"+className.replace('.', '/') + ".class";
			URL url = null;
			Class c = null;
			c = obj.getClass();
			url = c.getResource(_tempClass);
			if (url == null) {
				return "not found";
			} else {
				return url.getFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
	}
	
	/**
	 * One tree node. handle sets only name, visible and leaf, so the counts stay 0 and location
	 * stays null.
	 */
	class ClassTreeEntry {
		String name = null;
		boolean visible = false;
		boolean leaf = false;
		boolean selected = false;
		int loadedCount = 0;
		int totalCount = 0;
		String location = null;
		String note = null;
		public StringBuffer serialize() {
			StringBuffer sb = new StringBuffer();
			sb.append(name);sb.append("|");
			// A leaf adds the partial flag, the loaded and total counts, the location, and the
			// note (a space when null); with the defaults this is List|false|0|0|null| . A package
			// fills all five fields with NA.
			if (leaf) {
				sb.append(isPartial());sb.append("|");
				sb.append(loadedCount);sb.append("|");
				sb.append(totalCount);sb.append("|");
				sb.append(location);sb.append("|");
				sb.append(note==null?" ":note);
			} else {
				sb.append("NA");sb.append("|");
				sb.append("NA");sb.append("|");
				sb.append("NA");sb.append("|");
				sb.append("NA");sb.append("|");
				sb.append("NA");
			}
			return sb;
		}
		public boolean isPartial() {
			// Partial means the two counts differ; with both at 0 it is false.
			if (loadedCount != totalCount) return true;
			return false;
		}
	}
}

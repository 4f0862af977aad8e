/*
 * Builds a one-level view of the JVM's loaded classes. A root name selects top-level packages
 * ("ROOT" or null), the direct children of a package, or the declared methods of a class. Each
 * entry becomes a ClassTreeNode held in a TreeMap, so output is sorted by key and has one node per
 * key. Records are joined with "^", and fields within a record with "|". execute reads its
 * argument from the header and takes classes from JavaAgent or JdkPreMain by Java version;
 * writeJdkClassTree reads a raw packet and prefixes its reply with one command byte.
 */
package com.dalrimex.j2ee.agent.command;

import com.quavilix.j2ee.agent.JavaAgent;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.preprocessor.JdkPreMain;
import com.dalrimex.j2ee.agent.util.JavaChecker;
import com.dalrimex.j2ee.agent.util.ThreadDumps;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class LoadingClassTreeHandler extends AbstractCommand {
	public static final String	GET_LOADING_CLASS_TREE_LIST_NAME	= "GetAgentLoadingClassTreeList";

	public LoadingClassTreeHandler() {
		super(GET_LOADING_CLASS_TREE_LIST_NAME);
	}

	@Override
	public void execute() throws IOException {
		boolean isRoot = false;
		String rootName = null;
		int i = 0;
		try {
			rootName = this.header.readString();

			// A null name or "ROOT" lists top-level packages; any other name is a package or class name.
			if (rootName == null || rootName.equals("ROOT")) {
				isRoot = true;
			}

			StringBuffer records = new StringBuffer();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
			i = 0;
			List<Class> cClasses = null;
			// On versions JavaChecker reports as above 1.8 the list comes from JavaAgent,
			// otherwise from JdkPreMain; the root name is passed as a filter except in root mode.
			if (JavaChecker.isMoreThanJava18()) {
				cClasses = JavaAgent.getAllLoadedClassesWithInnerClass(isRoot ? null : rootName);
			} else cClasses = JdkPreMain.getAllLoadedClassesWithInnerClass(isRoot ? null : rootName);
			Class cClass = null;
			String canonicalName = null;
			int dIndex = -1;
			String packageName = null;
			String subPackageName = null;
			Class targetClass = null;
			String tmpSubStr = null;
			TreeMap<String, ClassTreeNode> treeMap = new TreeMap<String, ClassTreeNode>();
			ClassTreeNode classNode = null;
			for (i = 0; i < cClasses.size(); ++i) {
				// The assignment casts the raw element to Class, so an element of any other type
				// throws ClassCastException and is skipped.
				try {
					cClass = cClasses.get(i);
				} catch (ClassCastException cce) {
					continue;
				}
				if (cClass == null) continue;
				// getName gives binary names, so a nested class appears as Outer$Inner rather than
				// as a dotted child.
				canonicalName = cClass.getName();

				if (canonicalName == null) continue;
				// if rootName is null then get root package name class and package
				if (isRoot) {
					// Root mode keeps only the first segment, e.g. "java.util.List" gives "java";
					// a name without a dot is skipped, and the node takes the modifiers of the
					// first class seen in that package.
					dIndex = canonicalName.indexOf(".");
					if (dIndex > 0) {
						packageName = canonicalName.substring(0, dIndex);
						classNode = treeMap.get(packageName);
						if (classNode == null) {
							classNode = new ClassTreeNode();
							classNode.isPackage = true;
							classNode.name = packageName;
							classNode.injectionCount = JavaChecker.isMoreThanJava18() ? JavaAgent.getInjectionClassCount(packageName) : JdkPreMain.getInjectionClassCount(packageName);
							classNode.modifiers = cClass.getModifiers();
							treeMap.put(packageName, classNode);
						}
					}

				} else {
					// check duplicate
					if (canonicalName.equals(rootName) || canonicalName.startsWith(rootName + ".")) {
						// An exact match means the root is a class: the loop stops and its methods
						// are added below, but nodes already put for earlier classes stay in the
						// map and are sent too.
						if (canonicalName.equals(rootName)) {
							targetClass = cClass;
							break;
						} else {
							// Example: root "com.a" and class "com.a.b.C" give ".b.C", stripped to
							// "b.C", and the dot at index 1 makes child "b" a package; class
							// "com.a.D" gives "D" with no dot, so it is a class node.
							tmpSubStr = canonicalName.substring(rootName.length());
							dIndex = tmpSubStr.indexOf(".");
							if (dIndex == 0) {
								tmpSubStr = tmpSubStr.substring(1);
								dIndex = tmpSubStr.indexOf(".", 1);
							}
							subPackageName = dIndex == -1 ? tmpSubStr : tmpSubStr.substring(0, dIndex);
							// Children whose first segment starts with "$" are not listed.
							if (subPackageName.startsWith("$")) continue;

							classNode = treeMap.get(subPackageName);

							if (classNode == null) {
								classNode = new ClassTreeNode();
								classNode.name = subPackageName;

								// With no dot left, the child is a class directly under the root;
								// a null loader throws here and is ignored, and fillClassInfo then
								// sets callerClassName in either of its branches.
								if (tmpSubStr.indexOf(".") == -1) { // class mode
									classNode.isClass = true;
									try {
										classNode.callerClassName = cClass.getClassLoader().getClass().getCanonicalName();
									} catch (Exception e) {}
									fillClassInfo(classNode, cClass);

								} else {
									// A remaining name containing "(" becomes a method node; any
									// other becomes a package node whose injection count is looked
									// up by its full dotted name.
									if (tmpSubStr.indexOf("(") > -1) { // method module
										classNode.isMethod = true;
									} else { // package model
										classNode.isPackage = true;
										classNode.injectionCount = JavaChecker.isMoreThanJava18() ? JavaAgent.getInjectionClassCount(rootName + "." + subPackageName) : JdkPreMain.getInjectionClassCount(rootName
												+ "." + subPackageName);
									}

								}
								// Keyed by the short child name, so the first class seen for a
								// name decides that node's kind and data.
								treeMap.put(subPackageName, classNode);
							}
						}
					}
				} // end if
			} // end for

			// In class mode each declared method, inherited ones excluded, becomes a method node
			// keyed by its signature from ThreadDumps.
			if (targetClass != null) {
				Method[] m = targetClass.getDeclaredMethods();
				Method mth = null;
				for (int k = 0; k < m.length; ++k) {
					classNode = new ClassTreeNode();
					mth = m[k];
					classNode.name = ThreadDumps.getMethodSignature(mth);
					classNode.modifiers = mth.getModifiers();
					classNode.isMethod = true;
					treeMap.put(classNode.name, classNode);
				}
			}
			i = 0;
			// Keys come back sorted, and "^" is put only between records, e.g. two nodes give
			// "a|...^b|...".
			Iterator i1 = treeMap.keySet().iterator();
			Object key = null;
			while (i1.hasNext()) {
				key = (String) i1.next();
				classNode = treeMap.get(key);
				if (i > 0) records.append("^");
				records.append(classNode.toRecord());
				i++;
			} // end while
			this.response.write(new CommonByteArrayOutput().writeText(records.toString()), true);
			super.sendResponse(this.response.toByteArray());
		} catch (Throwable t) {
			// On failure this is logged and an empty record list is sent.
			Logger.error("GetAgentLoadingClassTreeList Throwable Error:" + t.getMessage());
			// On failure the reply still has one text field, empty.
			this.response.write(new CommonByteArrayOutput().writeText(""), true);
			super.sendResponse(this.response.toByteArray());
		}
	}

	/**
	 * Packet variant of execute: it uses JdkPreMain only, canonical names and full dotted keys.
	 * The reply is command byte 0x4c followed by the records as platform-charset bytes. An
	 * Exception leaves the body empty, while any other Throwable sends its message text.
	 */
	public void writeJdkClassTree() throws IOException {
		byte[] buffer = null;
		// reply command code
		int cmd = 0x4c;
		String rootName = null;
		boolean isRoot = false;
		int i = 0;
		try {
			// The int read here is discarded; only the offset advance below moves the reader past
			// it.
			ConvUtil.bytesToInt(this.request.packet, this.request.offset);
			// read cmd
			this.request.addOffset(CommandReceiverThread.INT_LENGTH);
			rootName = ConvUtil.bytesToString(this.request.packet, this.request.offset);
			if (rootName == null || rootName.equals("ROOT")) {
				isRoot = true;
			}

			StringBuffer records = new StringBuffer();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
			i = 0;
			Class[] cClasses = JdkPreMain.getAllLoadedClasses();
			Class cClass = null;
			LoadClass clazz = null;
			String canonicalName = null;
			int dIndex = -1;
			String packageName = null;
			String subPackageName = null;
			Class targetClass = null;
			String tmpSubStr = null;
			TreeMap<String, ClassTreeNode> treeMap = new TreeMap<String, ClassTreeNode>();
			ClassTreeNode classNode = null;
			for (i = 0; i < cClasses.length; ++i) {
				cClass = cClasses[i];
				// getCanonicalName is null for anonymous and local classes, which are skipped, and
				// nested classes use "." instead of "$".
				canonicalName = cClass.getCanonicalName();
				if (canonicalName == null) continue;
				// if rootName is null then get root package name class and package
				if (isRoot) {
					dIndex = canonicalName.indexOf(".");
					if (dIndex > 0) {
						// get top package only
						packageName = canonicalName.substring(0, dIndex);
						classNode = treeMap.get(packageName);
						if (classNode == null) {
							classNode = new ClassTreeNode();
							classNode.isPackage = true;
							classNode.name = packageName;
							classNode.injectionCount = JdkPreMain.getInjectionClassCount(packageName);
							classNode.modifiers = cClass.getModifiers();
							treeMap.put(packageName, classNode);
						}
					}

				} else {
					// check duplicate
					if (canonicalName.equals(rootName) || canonicalName.startsWith(rootName + ".")) {
						if (canonicalName.equals(rootName)) {
							targetClass = cClass;
							break;
						} else {
							tmpSubStr = canonicalName.substring(rootName.length());
							dIndex = tmpSubStr.indexOf(".");
							if (dIndex == 0) {
								tmpSubStr = tmpSubStr.substring(1);
								dIndex = tmpSubStr.indexOf(".", 1);
							}
							subPackageName = dIndex == -1 ? tmpSubStr : tmpSubStr.substring(0, dIndex);

							classNode = treeMap.get(subPackageName);
							if (classNode == null) {

								classNode = new ClassTreeNode();
								classNode.name = subPackageName;

								if (tmpSubStr.indexOf(".") == -1) { // class mode
									classNode.isClass = true;

									try {
										classNode.callerClassName = cClass.getClassLoader().getClass().getCanonicalName();
									} catch (Exception e) {}

									// Sizes and file name come from the agent's LoadClass record;
									// "boot" marks a class with no record.
									clazz = JdkPreMain.getLoadedClass(cClass.getCanonicalName(), cClass);
									if (clazz == null) {
										classNode.callerClassName = "boot";
									} else {
										classNode.callerClassName = clazz.getCallerClassName();
										classNode.fileName = clazz.getFileName();
										classNode.size = clazz.getSize();
										classNode.instSize = clazz.getInstSize();
										classNode.objSize = clazz.getObjSize();
									}
									classNode.modifiers = cClass.getModifiers();
								} else {
									if (tmpSubStr.indexOf("(") > -1) { // method module
										classNode.isMethod = true;
									} else { // package model
										classNode.isPackage = true;
										classNode.injectionCount = JdkPreMain.getInjectionClassCount(rootName + "." + subPackageName);
									}

								}
								// Unlike execute, children are keyed by rootName + "." + child.
								treeMap.put(rootName + "." + subPackageName, classNode);
							}
						}
					}
				} // end if
			} // end for

			if (targetClass != null) {
				Method[] m = targetClass.getDeclaredMethods();
				Method mth = null;
				for (int k = 0; k < m.length; ++k) {
					classNode = new ClassTreeNode();
					mth = m[k];
					classNode.name = ThreadDumps.getMethodSignature(mth);
					classNode.modifiers = mth.getModifiers();
					classNode.isMethod = true;
					treeMap.put(classNode.name, classNode);
				}
			}

			i = 0;
			Iterator i1 = treeMap.keySet().iterator();
			Object key = null;
			while (i1.hasNext()) {
				key = (String) i1.next();
				classNode = treeMap.get(key);
				if (i > 0) records.append("^");
				records.append(classNode.toRecord());
				i++;
			}
			buffer = records.toString().getBytes();
		} catch (Exception e) {
			Logger.error("GetAgentLoadingClassTreeList Error" + Util.excpetionToStacktraceString(e));

		} catch (Throwable t) {
			Logger.error("GetAgentLoadingClassTreeList Throwable Error:" + t.getMessage());
			// String.valueOf turns a null message into the text "null".
			buffer = String.valueOf(t.getMessage()).getBytes();
		}
		if (buffer == null) {
			buffer = new byte[0];
		}
		// Byte 0 carries the command code and the body follows, so a 10-byte body gives an 11-byte
		// reply.
		byte[] resp = new byte[buffer.length + 1];
		resp[0] = (byte) cmd;
		System.arraycopy(buffer, 0, resp, 1, buffer.length);
		super.sendResponse(resp);

	}

	/**
	 * One output record. Nodes that are never filled keep modifiers -1 and callerClassName "NULL";
	 * method nodes made from child names are one such case.
	 */
	class ClassTreeNode {
		public String name = null;;
		public int modifiers = -1;;
		public boolean isPackage = false;
		public boolean isClass = false;
		public boolean isMethod = false;
		public int injectionCount = 0;
		public long objSize = 0;
		public int size = 0;
		public int instSize = 0;
		public String callerClassName = "NULL";
		public String fileName = null;

		/**
		 * Produces nine "|"-separated fields: name, modifiers, type P/C/M/U, injection count for
		 * packages or hasDifferentSize otherwise, objSize, size, instSize, caller class name, and
		 * file name or a single space. isPackage is checked first when choosing the type letter.
		 */
		public StringBuffer toRecord() {
			StringBuffer buffer = new StringBuffer();
			String type = "U";
			if (isPackage) type = "P";
			else if (isClass) type = "C";
			else if (isMethod) type = "M";

			buffer.append(name);
			buffer.append("|");
			buffer.append(modifiers);
			buffer.append("|");
			buffer.append(type);
			buffer.append("|");

			if (isPackage) {
				buffer.append(this.injectionCount);
			} else {
				buffer.append(this.hasDifferentSize());
			}
			buffer.append("|");

			buffer.append(objSize);
			buffer.append("|");
			buffer.append(size);
			buffer.append("|");
			buffer.append(instSize);
			buffer.append("|");
			buffer.append(this.callerClassName);
			buffer.append("|");
			buffer.append(this.fileName == null ? " " : this.fileName);
			return buffer;
		}

		/**
		 * Method and package nodes keep size and instSize at 0, so this is false for them.
		 */
		public boolean hasDifferentSize() {
			if (size != instSize) return true;
			return false;
		}
	}

	/**
	 * Looks up the agent's LoadClass record with the same version switch as execute. It copies the
	 * caller class name, file name and sizes when a record exists, or sets "boot" when none does,
	 * and always sets the modifiers.
	 */
	public static void fillClassInfo(ClassTreeNode classNode, Class cClass) {
		LoadClass clazz;
		if (JavaChecker.isMoreThanJava18()) {
			clazz = JavaAgent.getLoadedClass(cClass.getCanonicalName(), cClass);
		} else clazz = JdkPreMain.getLoadedClass(cClass.getCanonicalName(), cClass);

		if (clazz == null) {
			classNode.callerClassName = "boot";
		} else {
			classNode.callerClassName = clazz.getCallerClassName();
			classNode.fileName = clazz.getFileName();
			classNode.size = clazz.getSize();
			classNode.instSize = clazz.getInstSize();
			classNode.objSize = clazz.getObjSize();
		}

		classNode.modifiers = cClass.getModifiers();
	}
}

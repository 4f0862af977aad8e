/*
 * Answers the GetAgentLoadingClassTreeList request by building one level of a package, class and
 * method tree from the classes the agent reports as loaded. process reads a prefix from the
 * request. A null prefix or "ROOT" lists top-level name segments, a package prefix lists its
 * direct child packages and classes, and a prefix equal to a full class name lists that class's
 * declared methods. Entries are collected in a TreeMap keyed by name, so the output is sorted and
 * each key appears once; each LoadingClassTreeItem then renders itself as a pipe-separated record,
 * and the records are joined with "^". process_bak builds a similar listing from JdkPreMain only
 * and frames its reply with a leading opcode byte.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.quavilix.j2ee.agent.JavaAgent;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.preprocessor.JdkPreMain;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.JavaChecker;
import com.dalrimex.j2ee.agent.util.ThreadDumps;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class AgentLoadingClassTreeList extends PacketProcessor {

	public static final String PROTOCOL_NAME = "GetAgentLoadingClassTreeList";

	public AgentLoadingClassTreeList() {
		super(PROTOCOL_NAME);
	}

	public void process() throws IOException {
		boolean isRoot = false;
		FileInputStream fs = null;
		int size = 0;
		try {
			String classPrefix = cbi.readString();
			// At the top level, null is passed to the loaded-class lookup below in place of the
			// prefix.
			if (classPrefix == null || classPrefix.equals("ROOT")) isRoot = true;
			StringBuffer sbResult = new StringBuffer();
			SimpleDateFormat sD = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
			size = 0;

			List alClass = null;
			// The same choice between JavaAgent and JdkPreMain is repeated for every lookup in
			// this class.
			if (JavaChecker.isMoreThanJava18()) {
				alClass = JavaAgent.getAllLoadedClassesWithInnerClass(isRoot ? null : classPrefix);
			} else {
				alClass = JdkPreMain.getAllLoadedClassesWithInnerClass(isRoot ? null : classPrefix);
			}
			Class clazz = null;
			String className = null;
			String classNamePrefix = null;
			Class matchClass = null;

			int idx = 0;
			LoadingClassTreeItem lcti = null;
			int cnt = 0;
			TreeMap tmLoadingClassTreeItem = new TreeMap();
			for (int i = 0; i < alClass.size(); i++) {
				try {
					// Elements that are not Class objects are skipped so that the rest of the
					// listing still goes out.
					clazz = (Class) alClass.get(i);
				} catch (ClassCastException ce) {
					continue;
				}
				if (clazz != null) {
					className = clazz.getName();
					if (className != null) {
						if (isRoot) {
							// At the top level only the text before the first dot is kept, so
							// "java.lang.String" gives "java". Names without a dot give -1 and are
							// skipped. The first class seen for a segment supplies its modifier.
							idx = className.indexOf(".");
							if (idx > 0) {
								classNamePrefix = className.substring(0, idx);
								if (tmLoadingClassTreeItem.get(classNamePrefix) == null) {
									lcti = new LoadingClassTreeItem();
									lcti.isPrefix = true;
									lcti.name = classNamePrefix;
									if (JavaChecker.isMoreThanJava18()) {
										lcti.injectionCount = JavaAgent.getInjectionClassCount(classNamePrefix);
									} else {
										lcti.injectionCount = JdkPreMain.getInjectionClassCount(classNamePrefix);
									}
									lcti.modifier = clazz.getModifiers();
									tmLoadingClassTreeItem.put(classNamePrefix, lcti);
								}
							}
						} else {
							// Testing against prefix + "." keeps "com.foo" from matching
							// "com.foobar.X".
							if (className.equals(classPrefix) || className.startsWith(classPrefix + ".")) {
								if (className.equals(classPrefix)) {
									// An exact match means the request named a class, so the scan
									// stops at once and that class's methods are added below.
									matchClass = clazz;
									break;
								}
								int classPrefixLength = classPrefix.length();
								// Trace: with prefix "com.foo", the name "com.foo.bar.Baz" becomes
								// ".bar.Baz". The leading dot at index 0 is dropped, giving
								// "bar.Baz", and the next dot is found at 3, so the child is
								// "bar". For "com.foo.Baz" the remainder "Baz" has no dot, so the
								// child is the class itself.
								className = className.substring(classPrefixLength);
								idx = className.indexOf(".");
								if (idx == 0) {
									className = className.substring(1);
									idx = className.indexOf(".", 1);
								}
								if (idx == -1) {
									classNamePrefix = className;
								} else {
									classNamePrefix = className.substring(0, idx);
								}
								// inner classes ($...) are not listed as separate entries
								if (!classNamePrefix.startsWith("$")) {
									if (tmLoadingClassTreeItem.get(classNamePrefix) == null) {
										lcti = new LoadingClassTreeItem();
										lcti.name = classNamePrefix;
										// className now holds only the remainder after the prefix;
										// if no dot is left, the child is a class directly under
										// the prefix.
										if (className.indexOf(".") == -1) {
											lcti.isClass = true;
											try {
												// A bootstrap class has a null loader, so the
												// exception from this chain is swallowed and the
												// entry is still listed.
												lcti.classLoaderName = clazz.getClassLoader().getClass().getCanonicalName();
											} catch (Exception e) {
											}
											setLoadedClassToLoadingClassTreeItem(lcti, clazz);
										} else {
											// A "(" in the remainder marks a method-like entry.
											// Otherwise the child is a sub-package, and its
											// injection count is looked up by the full dotted name
											// prefix + "." + child.
											if (className.indexOf("(") > -1) {
												lcti.isMethod = true;
											} else {
												lcti.isPrefix = true;
												if (JavaChecker.isMoreThanJava18()) {
													lcti.injectionCount = JavaAgent.getInjectionClassCount(classPrefix + "." + classNamePrefix);
												} else {
													lcti.injectionCount = JdkPreMain.getInjectionClassCount(classPrefix + "." + classNamePrefix);
												}
											}
										}
										// The key is the short child name, so the first class seen
										// under a child decides that entry's type and data; later
										// classes under the same child are ignored.
										tmLoadingClassTreeItem.put(classNamePrefix, lcti);
									}
								}
							}
						}
					}
				}
			}
			// Each declared method is keyed by its signature string, so overloads with distinct
			// signatures each get an entry.
			if (matchClass != null) {
				Method[] method = matchClass.getDeclaredMethods();
				for (int i = 0; i < method.length; i++) {
					lcti = new LoadingClassTreeItem();
					lcti.name = ThreadDumps.getMethodSignature(method[i]);
					lcti.modifier = method[i].getModifiers();
					lcti.isMethod = true;
					tmLoadingClassTreeItem.put(lcti.name, lcti);
				}
			}
			// TreeMap keys come back in ascending String order. "^" is written only between
			// records, so an empty map sends empty text.
			Iterator it = tmLoadingClassTreeItem.keySet().iterator();
			String key = null;
			while (it.hasNext()) {
				key = (String) it.next();
				lcti = (LoadingClassTreeItem) tmLoadingClassTreeItem.get(key);
				if (cnt > 0) sbResult.append("^");
				sbResult.append(lcti.toStringBuffer());
				cnt++;
			}
			cbo.write(new CommonByteArrayOutput().writeText(sbResult.toString()), true);
			super.sendResponse(cbo.toByteArray());
		}catch (Throwable th) {
			// Any failure, including an Error, is only logged; no response is sent in that case.
			Logger.error("GetAgentLoadingClassTreeList Throwable Error:" + th.getMessage());
		}
	}

	/**
	 * One tree node. process sets exactly one of isPrefix, isClass or isMethod. The size, file and
	 * loader fields are filled only for class entries, by setLoadedClassToLoadingClassTreeItem.
	 */
	class LoadingClassTreeItem {
		public String name = null;
		/**
		 * -1 stays for entries that never get a modifier, such as the method-like children found
		 * by the "(" test.
		 */
		public int modifier = -1;
		public boolean isPrefix = false;
		public boolean isClass = false;
		public boolean isMethod = false;
		public int injectionCount = 0;
		public long objSize = 0;
		public int orgSize = 0;
		public int newSize = 0;
		/**
		 * "NULL" remains for prefix and method entries, which never set a loader.
		 */
		public String classLoaderName = "NULL";
		public String classFileName = null;

		public LoadingClassTreeItem() {
		}

		/**
		 * Record layout is name|modifier|type|count-or-flag|objSize|orgSize|newSize|loader|file.
		 * Type P takes precedence over C and M, and U is used when none of the flags is set. A
		 * null file name becomes a single space so the last field is never empty. Example: prefix
		 * "java" with modifier 1 and count 3 renders as "java|1|P|3|0|0|0|NULL| ".
		 */
		public StringBuffer toStringBuffer() {
			StringBuffer sb = new StringBuffer();
			String type = new String("U");
			if (this.isPrefix)
				type = new String("P");
			else {
				if (this.isClass)
					type = new String("C");
				else if (this.isMethod)
					type = new String("M");
			}
			sb.append(this.name);
			sb.append("|");
			sb.append(this.modifier);
			sb.append("|");
			sb.append(type);
			sb.append("|");
			// Prefix entries carry their injection count in this field; all other entries carry
			// true or false from isInjection.
			if (isPrefix)
				sb.append(this.injectionCount);
			else
				sb.append(isInjection());
			sb.append("|");
			sb.append(this.objSize);
			sb.append("|");
			sb.append(this.orgSize);
			sb.append("|");
			sb.append(this.newSize);
			sb.append("|");
			sb.append(this.classLoaderName);
			sb.append("|");
			sb.append(this.classFileName == null ? " " : this.classFileName);
			return sb;
		}
		/**
		 * Reports true when the original and instrumented sizes differ; both default to 0, so
		 * entries without load data report false.
		 */
		public boolean isInjection() {
			if(this.orgSize != this.newSize){
				return true;
			}
			return false;
		}
	}
	/**
	 * Looks up the agent's LoadClass record by canonical name and Class. Without a record the
	 * loader is set to "boot" and the sizes stay 0. With a record the caller class name becomes
	 * the loader, and the file name and the three sizes are copied. The modifier is set from the
	 * class in both cases.
	 */
	public static void setLoadedClassToLoadingClassTreeItem(LoadingClassTreeItem lcti, Class clazz) {
		LoadClass loadClass = null;
		if (JavaChecker.isMoreThanJava18()) {
			loadClass = JavaAgent.getLoadedClass(clazz.getCanonicalName(), clazz);
		} else {
			loadClass = JdkPreMain.getLoadedClass(clazz.getCanonicalName(), clazz);
		}
		if (loadClass == null) {
			lcti.classLoaderName = "boot";
		} else {
			lcti.classLoaderName = loadClass.getCallerClassName();
			lcti.classFileName = loadClass.getFileName();
			lcti.orgSize = loadClass.getSize();
			lcti.newSize = loadClass.getInstSize();
			lcti.objSize = loadClass.getObjSize();
		}
		lcti.modifier = clazz.getModifiers();
	}
	/**
	 * Reads an int and then the prefix straight from the packet bytes. It uses canonical names, so
	 * classes whose canonical name is null are skipped, and it enumerates classes through
	 * JdkPreMain only. The body is the text on success, an empty array after an Exception, and the
	 * message text after another Throwable, so a reply is sent in every case.
	 */
	public void process_bak() throws IOException {
		byte[] bsContents = null;
		byte[] bsProtocol = null;
		byte opCode = 'L';
		boolean isRoot = false;
		FileInputStream fs = null;
		try {
			int size = ConvUtil.bytesToInt(packet.packet, packet.offSet);
			// The offset has to move past the int before the string can be read.
			packet.incressOffSet(Constants.INTERGER_SIZE);
			String classPrefix = ConvUtil.bytesToString(packet.packet, packet.offSet);
			if (classPrefix == null || classPrefix.equals("ROOT")) isRoot = true;
			StringBuffer sbResult = new StringBuffer();
			SimpleDateFormat sD = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
			size = 0;
			Class[] classList = JdkPreMain.getAllLoadedClasses();
			Class clazz = null;
			String className = null;
			String classNamePrefix = null;
			Class matchClass = null;

			int idx = 0;
			LoadingClassTreeItem lcti = null;
			LoadClass loadClass;
			int cnt = 0;
			TreeMap tmLoadingClassTreeItem = new TreeMap();
			for (int i = 0; i < classList.length; i++) {
				clazz = classList[i];
				className = clazz.getCanonicalName();
				if (className != null) {
					if (isRoot) {
						idx = className.indexOf(".");
						if (idx > 0) {
							classNamePrefix = className.substring(0, idx);
							if (tmLoadingClassTreeItem.get(classNamePrefix) == null) {
								lcti = new LoadingClassTreeItem();
								lcti.isPrefix = true;
								lcti.name = classNamePrefix;
								lcti.injectionCount = JdkPreMain.getInjectionClassCount(classNamePrefix);
								lcti.modifier = clazz.getModifiers();
								tmLoadingClassTreeItem.put(classNamePrefix, lcti);
							}
						}
					} else if (className.equals(classPrefix) || className.startsWith(classPrefix + ".")) {
						if (className.equals(classPrefix)) {
							matchClass = clazz;
							break;
						}
						int classPrefixLength = classPrefix.length();
						className = className.substring(classPrefixLength);
						idx = className.indexOf(".");
						if (idx == 0) {
							className = className.substring(1);
							idx = className.indexOf(".", 1);
						}
						if (idx == -1) {
							classNamePrefix = className;
						} else {
							classNamePrefix = className.substring(0, idx);
						}
						if (tmLoadingClassTreeItem.get(classNamePrefix) == null) {
							lcti = new LoadingClassTreeItem();
							lcti.name = classNamePrefix;
							if (className.indexOf(".") == -1) {
								lcti.isClass = true;
								try {
									lcti.classLoaderName = clazz.getClassLoader().getClass()
											.getCanonicalName();
								} catch (Exception e) {
								}
								loadClass = JdkPreMain.getLoadedClass(clazz.getCanonicalName(), clazz);

								if (loadClass == null) {
									lcti.classLoaderName = "boot";
								} else {
									lcti.classLoaderName = loadClass.getCallerClassName();
									lcti.classFileName = loadClass.getFileName();
									lcti.orgSize = loadClass.getSize();
									lcti.newSize = loadClass.getInstSize();
									lcti.objSize = loadClass.getObjSize();
								}
								lcti.modifier = clazz.getModifiers();
							} else {
								if (className.indexOf("(") > -1) {
									lcti.isMethod = true;
								} else {
									lcti.isPrefix = true;
									lcti.injectionCount = JdkPreMain.getInjectionClassCount(classPrefix
											+ "." + classNamePrefix);
								}
							}
							tmLoadingClassTreeItem.put(classPrefix + "." + classNamePrefix, lcti);
						}
					}
				}
			}
			if (matchClass != null) {
				Method[] method = matchClass.getDeclaredMethods();
				for (int i = 0; i < method.length; i++) {
					lcti = new LoadingClassTreeItem();
					lcti.name = ThreadDumps.getMethodSignature(method[i]);
					lcti.modifier = method[i].getModifiers();
					lcti.isMethod = true;
					tmLoadingClassTreeItem.put(lcti.name, lcti);
				}
			}
			Iterator it = tmLoadingClassTreeItem.keySet().iterator();
			String key = null;
			while (it.hasNext()) {
				key = (String) it.next();
				lcti = (LoadingClassTreeItem) tmLoadingClassTreeItem.get(key);
				if (cnt > 0) sbResult.append("^");
				sbResult.append(lcti.toStringBuffer());
				cnt++;
			}
			bsContents = sbResult.toString().getBytes();
		} catch (Exception e) {
			Logger.error("GetAgentLoadingClassTreeList Error" + Util.excpetionToStacktraceString(e));
			bsContents = new byte[0];
		}catch (Throwable th) {
			Logger.error("GetAgentLoadingClassTreeList Throwable Error:" + th.getMessage() );
			 bsContents = String.valueOf(th.getMessage()).getBytes();
		}

		// The frame is one opcode byte ('L') followed by the body bytes.
		bsProtocol = new byte[bsContents.length + 1];
		bsProtocol[0] = opCode;
		System.arraycopy(bsContents, 0, bsProtocol, 1, bsContents.length);
		super.sendResponse(bsProtocol);
	}
}

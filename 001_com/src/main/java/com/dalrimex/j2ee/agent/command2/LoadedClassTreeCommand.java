/*
 * Answers a request to browse the loaded classes as a tree, one level at a time. execute reads a
 * node name from the packet: "ROOT" or none lists top-level package segments, a package lists its
 * direct sub-packages and classes, and an exact class name lists that class's declared methods.
 * Each child becomes a TreeNode, gathered in a TreeMap so output is sorted by key, serialized as
 * "|"-separated fields and joined with "^" behind the type byte 76. Classes and injection counts
 * come from JavaAgent on Java 8 or later and from JdkPreMain otherwise; executeJdk works from
 * JdkPreMain alone.
 */
package com.dalrimex.j2ee.agent.command2;

import com.quavilix.j2ee.agent.JavaAgent;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.preprocessor.JdkPreMain;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.JavaVersion;
import com.dalrimex.j2ee.agent.util.ThreadDumps;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class LoadedClassTreeCommand extends Command {
    public static final String commandName2 = "GetAgentLoadingClassTreeList";

    public LoadedClassTreeCommand() {
        super(commandName2);
    }
    /**
     * One child entry in the reply; serialize reports the first of package, class or method that
     * is set, or "U" if none is.
     */
    class TreeNode {
        public String className = null;
        /**
         * Package and "(" nodes found below a package never set this, so -1 is sent for them.
         */
        public int    modifiers = -1;
        public boolean isPackage = false;
        public boolean isClass = false;
        public boolean isMethod = false;
        public int injectionCount = 0;
        public long objSize = 0;
        public int size = 0;
        public int instSize = 0;
        /**
         * Class nodes always get a loader from fillNodeFromClass, so "NULL" remains only on nodes
         * that never set one.
         */
        public String loaderName = "NULL";
        public String fileName = null;

        /**
         * Field order is name, modifiers, type letter, then the injection count for packages or
         * the size-difference flag otherwise, objSize, size, instSize, loader and file name. A
         * missing file name is written as a single space so the field count stays fixed, e.g.
         * "Foo|1|C|false|0|120|120|boot| ".
         */
        public StringBuffer serialize() {
            StringBuffer buf = new StringBuffer();
            String typeStr = "U";
            if(isPackage) typeStr = "P";
            else if(isClass) typeStr = "C";
            else if(isMethod) typeStr = "M";
            buf.append(className);
            buf.append("|");
            buf.append(modifiers);
            buf.append("|");
            buf.append(typeStr);
            buf.append("|");
            if(isPackage) {
                buf.append(injectionCount);
            } else {
                buf.append(isSizeDifferent());
            }
            buf.append("|");
            buf.append(objSize);
            buf.append("|");
            buf.append(size);
            buf.append("|");
            buf.append(instSize);
            buf.append("|");
            buf.append(loaderName);
            buf.append("|");
            buf.append((fileName == null ? " ":fileName));

            return buf;
        }

        /**
         * Written as "true" or "false" in the fourth field of non-package nodes.
         */
        public boolean isSizeDifferent() {
        	if(size != instSize)
        		return true;
        	else
        		return false;
        }
    }

    public void execute() throws IOException {
        byte[] loadedClassData = null;
        int cmd = 76;
        try {
            // The int at the current offset is read first; the offset then moves by HEADER_LENGTH
            // so the node name is read from after the header.
            ByteUtil.readIntAt(request.packet, request.offset);
            request.addOffset(CommandProcessor.HEADER_LENGTH);
            String packageName = ByteUtil.readString(request.packet, request.offset);
            boolean rootSearch = false;
            // A null name is treated like "ROOT".
            if(packageName == null || packageName.equals("ROOT"))
                rootSearch = true;

            StringBuffer loadedClassSb = new StringBuffer();
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd,HH:mm:ss");

            List loadedClassList;
            int classTotalCount = 0;

            Class curClass = null;
            Class oneClass = null;
            String curClassName;
            String removePrefixClassName;
            String nodeName;
            int childPos;
            int nodes = 0;
            if(JavaVersion.isAtLeast18()) {
                // At root null is passed so no package filter is given; otherwise the package name
                // is handed to the lookup as its filter.
                loadedClassList = JavaAgent.getAllLoadedClassesWithInnerClass(rootSearch ? null: packageName);   // 클래스로더별 패키지(노드명) 필터
            } else {
                loadedClassList = JdkPreMain.getAllLoadedClassesWithInnerClass(rootSearch ? null: packageName);   // 클래스로더별 패키지(노드명) 필터
            }

            boolean foundPackageClass = false;
            TreeMap<String, TreeNode> childNodes = new TreeMap<String, TreeNode>();
            for(int i=0; i<loadedClassList.size(); i++){
                // The list is untyped; entries that are not Class objects are skipped instead of
                // failing the whole reply.
                try{
                    oneClass = (Class)loadedClassList.get(i);
                }catch(ClassCastException ce){
                	continue;
                }
                if(oneClass != null){
                    curClassName = oneClass.getName();

                    if(curClassName == null) continue;

                    // At root only the first dotted segment matters, e.g. "java.util.List" yields
                    // node "java"; names without a dot are not listed, and the first class seen
                    // for a segment supplies its modifiers.
                    if(rootSearch) {
                        childPos = curClassName.indexOf(".");
                        if(childPos > 0) {
                            nodeName = curClassName.substring(0, childPos);
                            if(childNodes.get(nodeName) == null) {
                                TreeNode node = new TreeNode();
                                node.isPackage = true;
                                node.className = nodeName;
                                node.injectionCount = (JavaVersion.isAtLeast18() ? JavaAgent.getInjectionClassCount(nodeName): JdkPreMain.getInjectionClassCount(nodeName));
                                node.modifiers = oneClass.getModifiers();
                                childNodes.put(nodeName,  node);
                            }
                        }
                    } else {
                        // Matching on packageName plus "." keeps "com.foo" from picking up
                        // "com.foobar.X".
                        if(curClassName.equals(packageName) || curClassName.startsWith(packageName + ".")){
                            // An exact match means the request named a class: scanning stops and
                            // its methods are added below, while children collected before the
                            // match stay in the map.
                            if(curClassName.equals(packageName)) {
                                foundPackageClass = true;
                                curClass = oneClass;
                                break;
                            }
                            // Because the name starts with packageName plus a dot, the remainder
                            // always begins with ".", which the next step strips. Example: package
                            // "com.foo" and class "com.foo.bar.Baz" give ".bar.Baz", then
                            // "bar.Baz", so node "bar" becomes a package; "com.foo.Qux" gives
                            // "Qux", a class.
                            removePrefixClassName = curClassName.substring(packageName.length());

                            childPos = removePrefixClassName.indexOf(".");
                            if(childPos == 0) {
                                removePrefixClassName = removePrefixClassName.substring(1);
                                childPos = removePrefixClassName.indexOf(".", 1);
                            }

                            if(childPos == -1) {
                                nodeName = removePrefixClassName;
                            } else {
                                nodeName = removePrefixClassName.substring(0, childPos);
                            }

                            if(nodeName.startsWith("$")) {
                                continue; //inner class
                            }

                            // The first class seen for a node name decides its kind; later classes
                            // under the same name are ignored.
                            if(childNodes.get(nodeName) == null) {
                                TreeNode node = new TreeNode();
                                node.className = nodeName;
                                // No further dot means a class directly in the package. A
                                // bootstrap class has a null loader, so the lookup throws and the
                                // empty catch leaves loaderName as it was; fillNodeFromClass then
                                // sets it either way.
                                if(removePrefixClassName.indexOf(".") == -1) {
                                    node.isClass = true;
                                    try {
                                        node.loaderName = oneClass.getClassLoader().getClass().getCanonicalName();
                                    } catch(Exception e) {}
                                    fillNodeFromClass(node, oneClass);
                                } else if (removePrefixClassName.indexOf("(") > -1) {
                                    node.isMethod = true;
                                } else {
                                    node.isPackage = true;
                                    node.injectionCount = (JavaVersion.isAtLeast18() ? JavaAgent.getInjectionClassCount(packageName + "." + nodeName): JdkPreMain.getInjectionClassCount(packageName + "." + nodeName));
                                }

                                childNodes.put(nodeName, node);
                            }
                        }
                    }
                }
            }

            if(foundPackageClass) {
                // Methods are keyed by their signature text, so overloads stay separate and sort
                // together with any children gathered before the match.
                Method[] methods = curClass.getDeclaredMethods();
                for(int i=0; i<methods.length; i++) {
                    TreeNode node = new TreeNode();
                    node.className = ThreadDumps.getMethodSignature(methods[i]);
                    node.modifiers = methods[i].getModifiers();
                    node.isMethod = true;
                    childNodes.put(node.className, node);
                }
            }

            int idx = 0;
            // TreeMap iterates in String key order, so children are listed in that order,
            // separated by "^" with none before the first.
            for(Iterator<String> it = childNodes.keySet().iterator(); it.hasNext();) {
                TreeNode tn = childNodes.get(it.next());
                if(idx > 0) loadedClassSb.append("^");
                loadedClassSb.append(tn.serialize());
                idx++;
            }

            loadedClassData = loadedClassSb.toString().getBytes();
        } catch(Exception e) {
            Logger.error("GetAgentLoadingClassTreeList Error"+Util.excpetionToStacktraceString(e));
            loadedClassData = new byte[0];
        } catch(Throwable t) {
            t.printStackTrace();
            Logger.error("GetAgentLoadingClassTreeList Throwable Error:"+t.getMessage());
            loadedClassData = String.valueOf(t.getMessage()).getBytes();
        }

        // Every path reaches here with a non-null array, so the reply is always at least the type
        // byte.
        byte[] sendData = new byte[loadedClassData.length+1];
        sendData[0] = (byte)cmd;
        System.arraycopy(loadedClassData, 0, sendData, 1, loadedClassData.length);
        super.sendResponse(sendData);

    }

    /**
     * Copies the agent's load record for the class into the node; with no record the loader is
     * "boot" and the file name and sizes keep their defaults. Modifiers come from the Class itself
     * in both cases.
     */
    public static void fillNodeFromClass(TreeNode node, Class oneClass) {
    	LoadClass loadClass = (JavaVersion.isAtLeast18() ? JavaAgent.getLoadedClass(oneClass.getCanonicalName(), oneClass): JdkPreMain.getLoadedClass(oneClass.getCanonicalName(), oneClass));
        if(loadClass == null){
            node.loaderName = "boot";
        }else{
            node.loaderName = loadClass.getCallerClassName();
            node.fileName = loadClass.getFileName();
            node.size = loadClass.getSize();
            node.instSize = loadClass.getInstSize();
            node.objSize = loadClass.getObjSize();
        }
        node.modifiers = oneClass.getModifiers();
    }

    
    /**
     * Walks JdkPreMain's full array of loaded classes by canonical name; classes that have none,
     * such as anonymous or local classes, are skipped. It applies no "$" check, and the package
     * filter is applied only by the name matching below.
     */
    public void executeJdk() throws IOException {
        byte[] loadedClassData = null;
        int cmd = 76;
        try {
            ByteUtil.readIntAt(request.packet, request.offset);
            request.addOffset(CommandProcessor.HEADER_LENGTH);
            String packageName = ByteUtil.readString(request.packet, request.offset);
            boolean rootSearch = false;
            if(packageName == null || packageName.equals("ROOT"))
                rootSearch = true;

            StringBuffer loadedClassSb = new StringBuffer();
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd,HH:mm:ss");

            Class[] loadedClassList;
            int classTotalCount = 0;

            Class curClass = null;
            Class oneClass = null;
            String curClassName;
            String removePrefixClassName;
            String nodeName;
            int childPos;
            int nodes = 0;

            loadedClassList = JdkPreMain.getAllLoadedClasses();   // 클래스로더별 패키지(노드명) 필터

            boolean foundPackageClass = false;
            TreeMap<String, TreeNode> childNodes = new TreeMap<String, TreeNode>();
            for(int i=0; i<loadedClassList.length; i++){
            	
                oneClass = loadedClassList[i];
                
                curClassName = oneClass.getCanonicalName();

                if(curClassName == null) continue;

                if(rootSearch) {
                    childPos = curClassName.indexOf(".");
                    if(childPos > 0) {
                        nodeName = curClassName.substring(0, childPos);
                        if(childNodes.get(nodeName) == null) {
                            TreeNode node = new TreeNode();
                            node.isPackage = true;
                            node.className = nodeName;
                            node.injectionCount = JdkPreMain.getInjectionClassCount(nodeName);
                            node.modifiers = oneClass.getModifiers();
                            childNodes.put(nodeName,  node);
                        }
                    }
                } else {
                    if(curClassName.equals(packageName) || curClassName.startsWith(packageName + ".")){
                        if(curClassName.equals(packageName)) {
                            foundPackageClass = true;
                            curClass = oneClass;
                            break;
                        }
                        removePrefixClassName = curClassName.substring(packageName.length());

                        childPos = removePrefixClassName.indexOf(".");
                        if(childPos == 0) {
                            removePrefixClassName = removePrefixClassName.substring(1);
                            childPos = removePrefixClassName.indexOf(".", 1);
                        }

                        if(childPos == -1) {
                            nodeName = removePrefixClassName;
                        } else {
                            nodeName = removePrefixClassName.substring(0, childPos);
                        }
                        if(childNodes.get(nodeName) == null) {
                            TreeNode node = new TreeNode();
                            node.className = nodeName;
                            if(removePrefixClassName.indexOf(".") == -1) {
                                node.isClass = true;
                                try {
                                    node.loaderName = oneClass.getClassLoader().getClass().getCanonicalName();
                                } catch(Exception e) {}
                                LoadClass loadClass = JdkPreMain.getLoadedClass(oneClass.getCanonicalName(), oneClass);
                                if(loadClass == null){
                                    node.loaderName = "boot";
                                }else{
                                    node.loaderName = loadClass.getCallerClassName();
                                    node.fileName = loadClass.getFileName();
                                    node.size = loadClass.getSize();
                                    node.instSize = loadClass.getInstSize();
                                    node.objSize = loadClass.getObjSize();
                                }
                                node.modifiers = oneClass.getModifiers();
                            } else if (removePrefixClassName.indexOf("(") > -1) {
                                node.isMethod = true;
                            } else {
                                node.isPackage = true;
                                node.injectionCount = JdkPreMain.getInjectionClassCount(packageName + "." + nodeName);
                            }

                            // Keys here carry the package prefix; since every such key shares it,
                            // order among these children is the same as by bare node name, but
                            // method nodes added below are keyed by signature alone.
                            childNodes.put(packageName + "." +nodeName, node);
                        }
                    }
                }
            }

            if(foundPackageClass) {
                Method[] methods = curClass.getDeclaredMethods();
                for(int i=0; i<methods.length; i++) {
                    TreeNode node = new TreeNode();
                    node.className = ThreadDumps.getMethodSignature(methods[i]);
                    node.modifiers = methods[i].getModifiers();
                    node.isMethod = true;
                    childNodes.put(node.className, node);
                }
            }

            int idx = 0;
            for(Iterator<String> it = childNodes.keySet().iterator(); it.hasNext();) {
                TreeNode tn = childNodes.get(it.next());
                if(idx > 0) loadedClassSb.append("^");
                loadedClassSb.append(tn.serialize());
                idx++;
            }

            loadedClassData = loadedClassSb.toString().getBytes();

        } catch(Exception e) {
            Logger.error("GetAgentLoadingClassTreeList Error"+Util.excpetionToStacktraceString(e));
            loadedClassData = new byte[0];
        } catch(Throwable t) {
            Logger.error("GetAgentLoadingClassTreeList Throwable Error:"+t.getMessage());
            loadedClassData = String.valueOf(t.getMessage()).getBytes();
        }

        byte[] sendData = new byte[loadedClassData.length+1];
        sendData[0] = (byte)cmd;
        System.arraycopy(loadedClassData, 0, sendData, 1, loadedClassData.length);
        super.sendResponse(sendData);

    }
}

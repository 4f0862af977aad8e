/*
 * Answers a tree-view request for classes currently loaded in the JVM. It reads a package prefix
 * from the request and walks every class that JdkPreMain.getAllLoadedClasses() returns. For each
 * class it records the distinct next name segment as a LoadingClassTreeItem, keyed by that segment
 * in a HashMap. The items are joined with "^" and sent back through sendResponse, after the opcode
 * byte 'L'.
 */
package com.dalrimex.j2ee.agent.client.processor;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.preprocessor.JdkPreMain;
import com.dalrimex.j2ee.agent.util.ConvUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <pre>
 * 설명 : Tree형식의 Agent 구동중인 Class 맵 정보 
 * </pre>
 * 
 */
public class AgentLoadingClassTreeList extends PacketProcessor {
	
	public static final String PROTOCOL_NAME = "GetAgentLoadingClassTreeList";  //리스트 조회 프로토콜
	
	public AgentLoadingClassTreeList(){
		super(PROTOCOL_NAME);
	}

	public void process(BufferedInputStream bis, BufferedOutputStream bos, int requestDataSize) throws IOException {
		byte[] bsContents = null; 
		byte[] bsProtocol = null;
		byte opCode = 'L';
		boolean isRoot = false;
		try {
			super.readRequest(bis, bos, requestDataSize);
			int pos = 0;
			int size = ConvUtil.bytesToInt(inBytes);
			// The request body starts with an int field, and the prefix string begins right after
			// it, at offset INTERGER_SIZE.
			pos +=Constants.INTERGER_SIZE;
			String classPrefix = ConvUtil.bytesToString(inBytes,pos);
			// A null prefix or the literal "ROOT" selects the top level, where only the segment
			// before the first dot is kept.
			if ( classPrefix == null || classPrefix.equals("ROOT")) {
				isRoot = true;
			}
			StringBuffer sbResult = new StringBuffer();
			ArrayList alLoadClassList = com.dalrimex.j2ee.agent.bcel.BCELInst3.loadingClassList;
			LoadClass loadClass = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
			
			size = 0;
			Class[] classList = JdkPreMain.getAllLoadedClasses();
			Class clazz = null;
			String className = null;
			String classNamePrefix = null;
			boolean isClass = false;
			int idx = 0;
			LoadingClassTreeItem lcti = null;
			HashMap hmLoadingClassTreeItem = new HashMap();
			for ( int i=0; i < classList.length ; i++) {
				clazz = classList[i];
				// getCanonicalName gives null for anonymous and local classes, and for arrays of
				// them, so those are left out of the tree.
				className = clazz.getCanonicalName();
				
				if ( className == null ) {
					continue;
				}

				isClass = false;
				if ( isRoot) {
					// For example, "java.lang.String" gives idx 4 and node "java". A class in the
					// default package has no dot (idx -1), so it is not listed at root.
					idx = className.indexOf(".");
					
					if  ( idx > 0) {
						classNamePrefix =  className.substring(0,idx);
						if ( hmLoadingClassTreeItem.get(classNamePrefix) == null ) {
							lcti = new LoadingClassTreeItem();
							lcti.isPrefix = true ;
							lcti.name =classNamePrefix ;
							hmLoadingClassTreeItem.put(classNamePrefix, lcti);
						}
					} 
				} else {
					if ( className.startsWith(classPrefix)  ) {
						int classPrefixLength = classPrefix.length();
						// With prefix "java.lang.", "java.lang.String" leaves "String", which has
						// no dot and so becomes a class node. "java.lang.reflect.Method" leaves
						// "reflect.Method", which gives the non-class node "reflect".
						className = className.substring(classPrefixLength );
						idx = className.indexOf(".");
						if ( idx == -1) {
							classNamePrefix = className;
							isClass = true;
						} else { 
							classNamePrefix =  className.substring(0,idx);
						}
						
						// The first class that produces a node name fixes its flags. With prefix
						// "java.util.", the nested "java.util.Map.Entry" and the class
						// "java.util.Map" both yield "Map", and whichever is seen first decides
						// isClass.
						if ( hmLoadingClassTreeItem.get(classNamePrefix) == null ) {
							lcti = new LoadingClassTreeItem();
							lcti.isPrefix = true ;
							lcti.isClass = isClass ;
							lcti.name =classNamePrefix ;
							
							hmLoadingClassTreeItem.put(classNamePrefix, lcti);
						}
					} 
				}	
			}
			
			int cnt = 0;
			// HashMap iteration order is unspecified, so the nodes arrive at the client unsorted.
			Iterator it = hmLoadingClassTreeItem.keySet().iterator();
			String key = null;
			while(it.hasNext())
		    {
		      key = (String)it.next();
		      lcti = (LoadingClassTreeItem)hmLoadingClassTreeItem.get(key);
		      if ( cnt > 0) {
		    	  sbResult.append("^");
		      }
		      sbResult.append(lcti.toStringBuffer());
		      cnt++;
		    }
			System.out.println("AGENT sbResult = " + sbResult.toString());  

			bsContents = sbResult.toString().getBytes();
		} catch(Throwable th ) {
			th.printStackTrace();
			// On any failure, the exception message (or "null") replaces the list but is still
			// sent after opcode 'L'.
			bsContents = String.valueOf(th.getMessage()).getBytes();
		}
		
		bsProtocol = new byte[1+ bsContents.length ];
		bsProtocol[0] = opCode;
		System.arraycopy(bsContents, 0,bsProtocol, 1, bsContents.length);
		
		super.sendResponse(bos, bsProtocol);
	}
	
	
	/**
	 * Looks up the class file with getResource on the class of the servlet object held by
	 * HttpServletAttach, or on this processor's class if there is none, so the search goes through
	 * that class's loader. "a.b.C" becomes "/a/b/C.class". Returns the URL's file part, "not
	 * found" when no resource exists, or null on an exception.
	 */
	public String getLoadClassPath(String className) {
		  
		try {
		  
			Object obj = null;;
			  if ( com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach.servletObject != null ) {
				  obj = com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach.servletObject;
			  } else {
				  obj = this;
			  }
			  
		    String newClassName = "/" + className.replace('.', '/') + ".class";
		    URL classUrl = null;

		    classUrl = obj.getClass().getResource(newClassName);

		    if(classUrl == null) {
		        return "not found";
		    }

		    return classUrl.getFile();
		  } catch (Exception e) {
			  e.printStackTrace();
		    return null;
		  }
	}
	
	/**
	 * One tree node. process sets only name, isPrefix and isClass, so the sizes stay 0 and the
	 * loader and file names stay null.
	 */
	class LoadingClassTreeItem {
		String 		name 			  = null;
		boolean     isPrefix 		  = false;
		boolean     isClass   		  = false;
		boolean     isMethid 		  = false;
		int    		orgSize  		  = 0;
		int    		newSize  		  = 0;
		String 		classLoaderName   = null;
		String 		classFileName     = null;
		
		/**
		 * Writes the name followed by five "|"-separated fields. A class node built by process
		 * yields "String|false|0|0|null| ", since a null file name becomes a blank. Any other node
		 * yields "NA" five times.
		 */
		public StringBuffer toStringBuffer() {
			StringBuffer sb = new StringBuffer();
			sb.append(name);
			sb.append("|");
			if ( isClass ) {
				sb.append(isInjection());
				sb.append("|");
				sb.append(orgSize);
				sb.append("|");
				sb.append(newSize);
				sb.append("|");
				sb.append(classLoaderName);
				sb.append("|");
				sb.append(classFileName==null?" " : classFileName);
			} else {
				sb.append("NA");
				sb.append("|");
				sb.append("NA");
				sb.append("|");
				sb.append("NA");
				sb.append("|");
				sb.append("NA");
				sb.append("|");
				sb.append("NA");
			}
						
			return sb;
		}
		
		/**
		 * True only when the two sizes differ. Both are 0 for nodes built in this file, so here it
		 * is always false.
		 */
		public boolean isInjection() {
			
			if ( orgSize != newSize ) {
				return true;
			}
			
			return false;
			
		}
	}
}

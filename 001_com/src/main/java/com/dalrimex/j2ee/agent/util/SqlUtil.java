/*
 * Renders a table of bind values as one string of "^^type=value" items in ascending key order.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.entity.SqlBindValue;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

public class SqlUtil {
	  public static String getSqlBindString(Hashtable binds) {
	    if (binds == null)
	      return null;
	    if (binds.size() == 0)
	      return null;
	    StringBuffer buff = new StringBuffer();
	    try {

	      // Sorting the keys puts binds in parameter order; keys 2 and 1 give "^^t1=v1^^t2=v2".
	      TreeSet treeset = new TreeSet(binds.keySet());
	      for (Iterator it = treeset.iterator(); it.hasNext();) {
	        Integer key = (Integer) it.next();
	        SqlBindValue sbv = (SqlBindValue) binds.get(key);
	        buff.append("^^").append(sbv.type + "=" + sbv.value);
	      }
	    }catch(Throwable ex) {
	      // Any failure, such as a non-Integer key or a missing value, yields null.
	      return null;
	    }
	    return buff.toString();
	  }
}

package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.entity.SqlBindValue;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

/** 
 * This Class is util including SQL analize for the Collected SQL   
 * 
 *
 */
public class SqlUtil {

	/**
	 * get SQL-Bind Value by String.
	 *  
	 * @param htSqlBinds   SQL-Bind Values keyed by bind position
	 * @return
	 */
	public static String getSqlBindString(Hashtable htSqlBinds) {
		// Returns null for a null or empty table, and for any failure, such as a key that is not
		// an Integer or a missing value.
		if ( htSqlBinds == null )
			return null;
		if ( htSqlBinds.size() == 0 )
			return null;
		
		StringBuffer sbBindString = new StringBuffer();
		SqlBindValue sbv;
		Integer       bindPos;
		
		TreeSet ts ;

		try {
			// Sorting the keys puts binds in position order, e.g. positions 2,1 come out 1 then 2.
			// Each one is appended as "^^type=value".
			ts = new TreeSet( htSqlBinds.keySet() );
			Iterator itr = ts.iterator();
			while (itr.hasNext()) {
				bindPos = (Integer)itr.next();
				sbv = (SqlBindValue)htSqlBinds.get(bindPos);
				sbBindString.append("^^").append(sbv.type+"="+sbv.value);
			}
		} catch (Throwable th) {
			return null;
		}		

		return sbBindString.toString();
	}
	
	
}

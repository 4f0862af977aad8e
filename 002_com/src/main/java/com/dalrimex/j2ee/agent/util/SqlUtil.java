/*
 * Formats PreparedStatement bind values into one string in parameter order.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.entity.SqlBindValue;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

public class SqlUtil {

	/*
	 * PreparedStatement의 입력변수 정보를 반환한다.
	 */
	public static String getSqlBindString(Hashtable bindValues) {
		if (bindValues == null)
			return null;
		if (bindValues.size() == 0)
			return null;

		StringBuffer buf = new StringBuffer();
		try {
			// 변수의 위치 순으로 값을 구성하기 위해 sort 함
			Iterator it = new TreeSet(bindValues.keySet()).iterator();
			while (it.hasNext()) {
				int i = ((Integer) it.next()).intValue();
				SqlBindValue v = ((SqlBindValue) bindValues.get(Integer.valueOf(i)));
				// Each entry adds "^^type=value"; for example {2: INT=5, 1: VARCHAR=a} gives
				// "^^VARCHAR=a^^INT=5".
				buf.append("^^").append(v.type + "=" + v.value);
			}
		} catch (Throwable e) {
			// Any failure, such as a key that is not an Integer, yields null instead of a partial
			// string.
			return null;
		}
		return buf.toString();
	}
}

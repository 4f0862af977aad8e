/*
 * Formatting helpers that turn boxed numbers, strings, BigDecimal values and lists into text,
 * format epoch milliseconds with a SimpleDateFormat pattern, and render an uptime given in
 * milliseconds as days, hours, minutes and seconds.
 */
package com.dalrimex.j2ee.agent.jmx.jdk5;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class KranianUtil {
	/**
	 * Null gives an empty string, while a type not listed here, such as Boolean, gives null.
	 */
	public static String objectToString(Object value) {
		if(value == null) return "";
		else if(value instanceof Integer) {
			Integer result = (Integer)value;	
			return result.toString();
		} else if(value instanceof Long) {
			Long result = (Long)value;
			return result.toString();
		} else if(value instanceof Float) {
			Float result = (Float)value;
			return result.toString();
		} else if(value instanceof Double) {
			Double result = (Double)value;
			return result.toString();
		} else if(value instanceof String) {
			return (String)value;
		} else if(value instanceof BigDecimal) {
			BigDecimal result = (BigDecimal)value;
			// toPlainString avoids exponent form, so 1E+3 becomes "1000".
			return result.toPlainString();
		} else if(value instanceof List ) {
			StringBuffer result = new StringBuffer();
			List sample = (List)value;
			int total = sample.size();
			int cnt = 1;
			Iterator iter = sample.iterator();
			while(iter.hasNext()) {
				String insert = objectToString(iter.next());
				result.append(insert);
				// cnt counts the elements, which keeps a comma off the end: [1, 2, 3] gives
				// "1,2,3".
				if(cnt<total) {
					result.append(",");
				}
				cnt++;
			}
			return result.toString();
		}
		return null;
	}
	
	public static String DateTime(long inTime, String inFormat) {
		Date date = new Date(inTime);
		// A new formatter is built on each call, using the default time zone and locale.
		SimpleDateFormat format = new SimpleDateFormat(inFormat);
		return format.format(date);
	}
	
	public static String getUptimeString(long inUpTime) {
		// Milliseconds are truncated to whole seconds.
		long uts = inUpTime / 1000;
		
		StringBuffer sb = new StringBuffer(" Up Time = ");
		long nbDays = uts / (60 * 60 * 24);
        // Days appear only when nonzero, but hours, minutes and seconds are always shown. For
        // 90061000 ms, 90061 s minus 86400 leaves 3661, giving " Up Time = 1 days, 1 h 1 m 1 s  ".
        if (nbDays > 0) {
        	sb.append(nbDays + " days, ");
        	uts -= (nbDays * (60 * 60 * 24));
        }
        
        long nbHours = uts / (60 * 60);
        sb.append(nbHours + " h ");
        uts -= (nbHours * (60 * 60));
        
        long nbMin = uts / 60;
        sb.append(nbMin + " m ");
        uts -= (nbMin * 60);
        
        sb.append(uts + " s  ");
        return sb.toString();
	}
}

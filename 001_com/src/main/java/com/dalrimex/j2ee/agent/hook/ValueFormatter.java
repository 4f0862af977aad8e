/*
 * Static helpers that turn values into display text. toText renders numbers, strings, BigDecimals
 * and lists, formatDate applies a date pattern, and formatUptime spells a millisecond count as
 * days, hours, minutes and seconds.
 */
package com.dalrimex.j2ee.agent.hook;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ValueFormatter {

	
	/**
	 * 원시타입 값을 String타입으로 변환 
	 */
	public static String toText(Object value){
		// Null gives an empty string, and any type not tested below gives null. Inside a list, a
		// null element adds nothing, but an unsupported one appends the text null.
		if(value == null) return "";
		
		if (value instanceof Integer) {
			return ((Integer)value).toString();
		}		
		if (value instanceof Long) {
			return ((Long)value).toString();
		}		
		if (value instanceof Float) {
			return ((Float)value).toString();
		}		
		if (value instanceof Double) {
			return ((Double)value).toString();
		}		
		if (value instanceof String) {
			return (String)value;
		}
		if (value instanceof BigDecimal) {
			// toPlainString avoids exponent form, so 1E+3 becomes 1000.
			return ((BigDecimal)value).toPlainString();
		}		
		
		if (value instanceof List) {
			StringBuffer sb = new StringBuffer();
			List list =(List)value;
			
			int total = list.size();
			int i = 1;
			for(Object v: list) {
				sb.append(toText(v));
				if(i < total) sb.append(",");
				i++;
			}
			return sb.toString();
		}

		return null;
	}
	
	
	
	public static String formatDate(long dt, String pattern) {
        Date d = new Date(dt);
        // A new SimpleDateFormat is built per call because that class is not thread-safe. It
        // formats in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(d);
	}	
	
	
	/**
	 * Example: 90061000 ms is 90061 s, which prints as " Up Time = 1 days, 1 h 1 m 1 s  ". Days
	 * appear only when there is at least one, while hours, minutes and seconds always appear.
	 */
	public static String formatUptime(long millis) {
		long uptime = millis / 1000;

		StringBuffer sb = new StringBuffer(" Up Time = ");

		long day = uptime / (24 * 3600);
		if (day > 0) {
			sb.append(day + " days, ");
			uptime %= (24 * 3600);
		}
		long hour = uptime / 3600;
		sb.append(hour + " h ");

		uptime %= 3600;
		long min = uptime / 60;
		sb.append(min + " m ");

		uptime %= 60;
		long sec = uptime;
		sb.append(sec + " s  ");

		return sb.toString();
	}
}

/*
 * Formats dates and times with SimpleDateFormat patterns and derives the current hour and second
 * from the epoch clock.
 */
package com.dalrimex.j2ee.agent.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
	
	/**
	 * Works from epoch seconds, so the result is in UTC. At 3725 seconds into the day, 3725 % 3600
	 * = 125 and 125 % 60 = 5; getHour gives 3725 / 3600 = 1.
	 */
	public static long getSecond(){
		long currentWsec = System.currentTimeMillis()/1000;
		if(currentWsec/86400 > 0) currentWsec %= 86400;
		return currentWsec % 3600 % 60;
	}
	
	public static long getHour(){
		long currentWsec = System.currentTimeMillis()/1000;
		if(currentWsec/86400 > 0) currentWsec %= 86400;
		return currentWsec / 3600;
	}
	
	public static String formatNow(String format){
		SimpleDateFormat df = new SimpleDateFormat(format);
		Date date = new Date();
		return df.format(date); 
	}
	
	public static String formatDate(Date date, String format){
		String value = null;
		SimpleDateFormat df = null;
		
		if(format == null)   
			value = "yyyy-MM-dd/HH:mm";
		else   
			value = format; 
		
		df = new SimpleDateFormat(value);
		return df.format(date);
	}
	
	public static String formatTime(long time, String format){
		SimpleDateFormat df = new SimpleDateFormat(format);
		Date date = new Date(time);
		return df.format(date); 
	}
	
	/**
	 * Null or empty input returns "". Otherwise the value is parsed with format1 from position 0,
	 * ignoring any text after the match, and printed again with format2.
	 */
	public static String reformatDate(String value, String format1, String format2){
		String result = "";
		
		if(value != null && !value.equals("")){
			SimpleDateFormat df_ = new SimpleDateFormat(format1);
			SimpleDateFormat df = new SimpleDateFormat(format2);
			ParsePosition pos = new ParsePosition(0);
			result = df.format(df_.parse(value,pos));
		}
		
		return result;
	}
	
}

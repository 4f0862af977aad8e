package com.dalrimex.j2ee.agent.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <br><b>** QuavilixTrace Agent **</b>
 * <br>Quavilix Trace Agent의 시간 처리를 위한 Util Class입니다.
 */
public class TimeUtil {
	
	/**
	 * <br> Agent가 동작 중인 System 시간의 초(0~59) 값을 반환
	 * @return long 초
	 * 
	 */
    public static long getSystemSec(){
        // Epoch seconds mod 60. The day and hour reductions leave that result unchanged, since
        // both divisors are multiples of 60.
        long uts = System.currentTimeMillis() / 1000;
        long days = uts / 86400L; 
        if (days > 0L)
            uts %= 86400L; 
        uts %= 3600L; 
        uts %= 60L; 
        return  uts; 
    }
	
	/**
	 * <br> Agent가 동작 중인 System 시간의 시(0~23, UTC 기준) 값을 반환
	 * @return long 시간
	 */
    public static long getSystemHour(){
        // Hour of day in UTC, not in the JVM's time zone.
        long uts = System.currentTimeMillis() / 1000;
        long days = uts / 86400L; 
        if (days > 0L)
            uts %= 86400L; 
        return   uts / 3600L; 
    }

	/**
	 * <br> Agent가 동작 중인 System에서의 현재 시간을 전달받은 형식의 문자열로 변환한다.
	 * @param inFormat 반환할 String 포맷
	 * @return String 변환된 문자열
	 * 
	 */
	public static String getDateTime(String inFormat) {
		// A new formatter per call, because SimpleDateFormat instances are not thread-safe.
		SimpleDateFormat simpleDate = new SimpleDateFormat(inFormat);
		return simpleDate.format(new Date());
	}

	/**
	 * <br> Date 객체를 원하는 포맷의 문자열로 변환한다.
	 * @param date 날짜 객체
	 * @param inFormat  반환할 String 포맷
	 * @return String 변환된 문자열
	 * 
	 */
	public static String format(Date date, String inFormat) {
		String value = inFormat;
		// A null format falls back to "yyyy-MM-dd/HH:mm".
		if (inFormat == null)
			value = "yyyy-MM-dd/HH:mm";
		return new SimpleDateFormat(value).format(date);
	}

	/**
	 * <br> 기존의 Millisecond 단위 long값을 String 시간으로 반환한다.
	 * @param time 밀리세컨 단위의 시간
	 * @param date 반환할 String 포맷
	 * @return String 형태의 시간
	 */
	public static String convertDateTimeToString(long time, String date) {
		return new SimpleDateFormat(date).format(new Date(time));
	}
	
	/**
	 * Null or empty input gives "". With a ParsePosition, parse does not throw ParseException, and
	 * characters after the matched date are ignored.
	 */
	public static String convertDate(String in_date, String in_format, String out_Fromat) {
	    
		String result = "";
        
		if (in_date == null || in_date.equals(""))
			return result;
		
        SimpleDateFormat parser = new SimpleDateFormat(in_format);
        SimpleDateFormat formatter = new SimpleDateFormat(out_Fromat);
        ParsePosition pos = new ParsePosition(0);
        
        Date date = parser.parse(in_date, pos);
        if (date == null)
            return result;
        result = formatter.format(date);
        return result;		
    }
}

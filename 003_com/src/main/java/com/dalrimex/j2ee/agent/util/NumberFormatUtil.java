/*
 * Formats numbers for display and converts milliseconds and byte counts into seconds, megabytes
 * and kilobytes. Each public formatDecimal widens its argument to double and calls the private
 * formatter. Integral types get no fraction digits and float or double get three, always with
 * grouping.
 */
package com.dalrimex.j2ee.agent.util;

import java.text.DecimalFormat;

/**
 * This class has utility method for any number handler
 * 
 *
 */
public class NumberFormatUtil {

	public static String formatDecimal(short value) {
		return formatDecimal(value, true, 0);
	}

	public static String formatDecimal(int value) {
		return formatDecimal(value, true, 0);
	}
	
	public static String formatDecimal(long value) {
		return formatDecimal(value, true, 0);
	}

	public static String formatDecimal(float value) {
		return formatDecimal(value, true, 3);
	}

	public static String formatDecimal(double value) {
		return formatDecimal(value, true, 3);
	}


    /**
     * Integer division drops the remainder before widening, so 1500 ms gives 1.0, and zero or
     * negative input gives 0.
     */
    public static double milisecTosec( long inMilisec  ){
        if (inMilisec > 0 )
            return (inMilisec /1000L  ) ;
        else
            return 0 ;
    }
    
	/**
	 * With grouping and three digits the pattern is "#,###,##0.000", so 1234.5 becomes
	 * "1,234.500"; with no digits, 1234567 becomes "1,234,567".
	 */
	private static String formatDecimal(double value, boolean grouping, int fractionDigits) {
		String format;
		if (grouping)
			format = "#,###,##0";
		else
			format = "##";
		if (fractionDigits > 0) {
			format += ".";
			for (int i = 0; i < fractionDigits; i++) {
				format += "0";
			}
		}
		DecimalFormat df = new DecimalFormat(format);
		return df.format(value);
	}
	
    public static double btyeTomb( long inByte  ){
        // The first division is on longs, so 1500000 bytes becomes 1464 KB, then 1.4297 MB, and is
        // rounded to two decimals as 1.43.
        double result = (inByte/1024L/1024.0) ;
        return Math.round(result*100)/100.0;
    }
    
    public static double btyeTomb( double inByte  ){
    	// All divisions here are floating point, so no kilobyte remainder is dropped before
    	// rounding to two decimals.
    	double result = (inByte/1024/1024.0f) ;
        return Math.round(result*100)/100.0;
    }

    public static long btyeTokb( long inByte  ){
    	// Integer division happens before the round, so 1536 bytes gives 1.
    	double result = ((inByte/1024L)) ;
        return Math.round(result);
    }
  
}

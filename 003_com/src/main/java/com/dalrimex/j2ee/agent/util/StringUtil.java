/*
 * Static string helpers for the agent: blank checks, number-aware display text, pattern checks for
 * host:port and numeric text, literal replacement, tokenizing and splitting, padding, trimming,
 * and charset re-decoding that reads the shared Config.fileEncoding. getTextId hashes text into a
 * short fixed-length id, and main times that hashing. The methods share no state and can be called
 * in any order.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.config.Config;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Besides null and whitespace-only text, the literal four-letter text "null" also counts as
	 * empty, so a value that was printed from a null reference is treated as missing.
	 */
	public static boolean isEmpty(String string) {
		if (string == null || string.trim().length() == 0 || string.equals("null"))
			return true;
		else
			return false;
	}

	public static String objectToString(Object value) {
		if (value == null)
			return "";
		if (value instanceof Number) {
			Number number = (Number) value;
			// Formats in the default locale's number style, so grouping and decimal marks follow
			// that locale; 1234567 under an English locale becomes "1,234,567".
			return NumberFormat.getNumberInstance().format(number);
		}
		return value.toString();
	}
	
	

	public static boolean isIp(String value) {
		if (value == null || value.equals(""))
			return false;
		
		if(isIpv4(value) || isIpv6(value))
			return true;
		else
			return false;
	}
	private static boolean isIpv6(String value){
		String ipV6Pattern = "\\[([a-zA-Z0-9:]+)\\]:(\\d+)";
		Pattern p = Pattern.compile(ipV6Pattern);
		Matcher m = p.matcher(value);
		return m.matches();
		
	}
	public static boolean isIpv4(String value){
		// Each group is matched by length only, one to three digits, and is followed by a colon
		// and one or more port digits.
		String ipPattern = "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):(\\d+)";
		Pattern p = Pattern.compile(ipPattern);
		Matcher m = p.matcher(value);
		return m.matches();
	}
	
	public static boolean isNumber(String value) {
		if (value == null || value.equals(""))
			return false;
		// Traced: "12" and "12.5" match, "12.5px" matches with trailing letters, and "12px"
		// matches by splitting the digits. "1px", "-5" and "1.5.2" fail, because letters need a
		// second digit run before them and no sign or second dot is allowed.
		Pattern p = Pattern.compile("([\\p{Digit}]+)(([.]?)([\\p{Digit}])+(\\p{Alpha})*)?");
		Matcher m = p.matcher(value);
		return m.matches();
	}

	/**
	 * Replaces every non-overlapping occurrence from left to right by cutting the remaining text
	 * at each match, e.g. ("a.b.c", ".", "-") gives "a-b-c"; an empty target gives an empty
	 * result.
	 */
	public static String replace(String strTarget, String strSearch, String strReplace) {
		String strCheck = new String(strTarget);
		StringBuffer strBuf = new StringBuffer();

		int begin = 0, end = 0;
		while (true) {
			if (strCheck.length() == 0)
				break;
			begin = strCheck.indexOf(strSearch);
			if (begin == -1) {
				strBuf.append(strCheck);
				break;
			}
			end = begin + strSearch.length();
			strBuf.append(strCheck.substring(0, begin));
			strBuf.append(strReplace);
			strCheck = strCheck.substring(end);
		}
		return new String(strBuf);
	}

	/**
	 * The bytes come from Config.fileEncoding and are decoded as fileEncoding; an empty
	 * fileEncoding returns str. Any failure returns str unchanged.
	 */
	public static String encoding(String str, String fileEncoding) {

		try {
			// isEmpty also treats the literal text "null" as empty, so that encoding value returns
			// str unchanged as well.
			if (StringUtil.isEmpty(fileEncoding))
				return str;
			else
				return new String(str.getBytes(Config.fileEncoding), fileEncoding);
		} catch (Exception e) {
			return str;
		}
	}

	private static String getByteToStrEncoding(String fileEncoding) {
		String byteEncode = fileEncoding.toLowerCase();
		if (byteEncode.equals("ksc5601"))
			return "euc-kr";
		else if (byteEncode.equals("utf-8"))
			return "euc-kr";
		else if (byteEncode.equals("iso-8859-1"))
			return "euc-kr";
		else
			return "euc-kr"; // euc-kr is default   
	}

	public static ArrayList getStringsToArrayList(String sValue, String sDelemeter) {
		return getStringsToArrayList(sValue, sDelemeter, null);
	}

	/**
	 * StringTokenizer treats sDelemeter as a set of single delimiter characters and skips empty
	 * tokens. Each token is trimmed, and when filterStr is given, any token containing it is
	 * dropped, so ("a, b,,c", ",", "b") gives [a, c]. A null input returns null rather than an
	 * empty list.
	 */
	public static ArrayList getStringsToArrayList(String sValue, String sDelemeter, String filterStr) {
		if (sValue == null)
			return null;

		ArrayList alValue = new ArrayList();

		String tmpStr = null;
		for (StringTokenizer st = new StringTokenizer(sValue, sDelemeter); st.hasMoreTokens();) {
			tmpStr = st.nextToken().trim();
			if (filterStr != null) {
				if (tmpStr.indexOf(filterStr) == -1)
					alValue.add(tmpStr);
			} else
				alValue.add(tmpStr);
		}

		return alValue;
	}
	public static String getTextId(String stmt) throws Exception {
		if (stmt == null) {
			return null;
		}

		// A NUL character is appended before hashing, and getBytes uses the platform default
		// charset, so the id for non-ASCII text depends on that charset.
		byte[] bytesOfMessage = new StringBuilder(stmt).append('\0').toString().getBytes();
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] b = md.digest(bytesOfMessage);

		long val_msb = 0;
		long val_lsb = 0;

		// Only the last eight digest bytes are used: bytes 11, 10 and 9 form a 24-bit high part,
		// and byte 8 followed by bytes 15 to 12 forms a 40-bit low part.
		val_msb = val_msb * 256 + (b[11] & 0xff);
		val_msb = val_msb * 256 + (b[10] & 0xff);
		val_msb = val_msb * 256 + (b[9] & 0xff);
		val_lsb = val_lsb * 256 + (b[8] & 0xff);

		val_lsb = val_lsb * 256 + (b[15] & 0xff);
		val_lsb = val_lsb * 256 + (b[14] & 0xff);
		val_lsb = val_lsb * 256 + (b[13] & 0xff);
		val_lsb = val_lsb * 256 + (b[12] & 0xff);

		String alphabet = "0123456789abcdfghjkmnpqrstuvwxyz";

		String result = "";
		// Eight base-32 digits cover exactly the 40 low bits, then five digits cover the 24 high
		// bits, each one prepended, so the result is always 13 characters from the 32-symbol
		// alphabet.
		for (int i = 1; i <= 8; i++) {
			result = alphabet.substring((int) (val_lsb % 32), (int) (val_lsb % 32) + 1) + result;
			val_lsb = (val_lsb / 32);
		}

		for (int i = 9; i <= 13; i++) {
			result = alphabet.substring((int) (val_msb % 32), (int) (val_msb % 32) + 1) + result;
			val_msb = (val_msb / 32);
		}
		return result;
	}

	/**
	 * Timing harness: hashes one long sample string 100 times and prints the elapsed milliseconds.
	 */
	public static void main(String[] arg) {
		String msg = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36";
		long time = System.currentTimeMillis();
		try {
			for (int i = 0; i < 100; i++) {
				getTextId(msg);

			}
			System.out.println("Time=" + (System.currentTimeMillis() - time));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Appends val once for each character by which name falls short of length, so ("ab", 5, "*")
	 * gives "ab***". A multi-character val makes the result longer than length, and a name already
	 * at or past length is returned as is.
	 */
	public static String getRightPadding(String name,int length,String val){

		StringBuffer padding = new StringBuffer();
		padding.append(name);
		
		for(int iter = name.length(); iter < length; iter++){
			padding.append(val);
		}
		return padding.toString();
	}
	
	
	
	/**
	 * Unlike String.split, runs of the delimiter and leading or trailing delimiters yield no empty
	 * entries: "/a//b/" split on '/' gives ["a", "b"], and empty input gives an empty array.
	 */
	public static String[] split(String s,char c){

		ArrayList arr = new ArrayList();

		StringBuilder sb = new StringBuilder();

		for(int i=0;i<s.length();i++){

			if(s.charAt(i) == c){

				if(sb.length()  > 0 ){
					arr.add(sb.toString());
					sb = new StringBuilder();
				}

				continue;
			}else{
				sb.append(s.charAt(i));
			}
		}

		if(sb.length() > 0){
			arr.add(sb.toString());
			sb = new StringBuilder();
		}

		String[] result = new String[arr.size()];

		for(int iter = 0; iter < arr.size(); iter++){
			result[iter] = (String)arr.get(iter);
		}

		return result;
	}
	
	public static String trim(String s){
		return s == null ? null : s.trim();
	}
	
	/**
	 * Null becomes an empty string, so callers can chain string calls without a null check;
	 * trimToEmpty is the same call under another name.
	 */
	public static String trimEmpty(String s){
		return s == null ? "" : s.trim();
	}
	
	public static String trimToEmpty(String s){
		return trimEmpty(s);
	}
}

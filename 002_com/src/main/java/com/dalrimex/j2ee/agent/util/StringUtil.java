/*
 * String helpers for the agent: emptiness checks, number formatting, address and number pattern
 * tests, literal replacement, charset re-decoding, tokenizing, padding, splitting, and a
 * 13-character id derived from an MD5 digest. The methods are static and share no state.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.config.Config;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 문자열 관련 함수 구현 클래스 
 */
public class StringUtil
{
	
	public static boolean isEmpty(String str) {
		// Blank strings count as empty, and so does the exact text "null", though " null " with
		// spaces does not.
		if( str == null || str.trim().length() == 0 ) return true;
		if(str.equals("null")) return true;
		return false;
	}	
	
	public static String objectToString(Object param) {
		if( param == null ) return "";
		if (param instanceof Number) {    
			Number number = (Number)param;    
			// Formats with the default locale's number format, so 1234567 may print as
			// "1,234,567", and fractions are rounded to that format's default of three digits.
			return NumberFormat.getNumberInstance().format(number);
		}
		else {
			return param.toString();
		}
	}	
	
	/**
	    * IP인지 아닌지 체크한다.
	    */
	   public static boolean isIp(String text){
		   boolean result = false;
		   if(text==null || text.equals("")){
			   return result;
		   }
		   
		   if(isIpv4(text)||isIpv6(text))
		   result = true;
		   return result;
	   }
	   
	   private static boolean isIpv6(String text){
		   Pattern p = Pattern.compile("\\[([a-zA-Z0-9:]+)\\]:(\\d+)");
		   Matcher m = p.matcher(text);
		   return m.matches();
	   }
	   
	   public static boolean isIpv4(String text){
		   // Each dotted part is one to three digits, and matches() requires the whole text to
		   // fit.
		   Pattern p = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):(\\d+)");
		   Matcher m = p.matcher(text);
		   return m.matches();
	   }
	   
	   public static boolean isNumber(String text){
			   boolean result = false;
		   if(text==null || text.equals("")){
			   return result;
		   }
		   
		   // A digits-only text such as "123" matches, since the group after the digits is
		   // optional.
		   Pattern p = Pattern.compile("([\\p{Digit}]+)(([.]?)([\\p{Digit}])+(\\p{Alpha}])+)?");
		   Matcher m = p.matcher(text);
		   return m.matches();
	   }

	/**
	 * Replaces every occurrence literally, left to right, without regular expressions:
	 * replace("a-b-c", "-", "+") gives "a+b+c", and an empty str returns "".
	 */
	public static String replace(String str, String findString, String replaceString) {
		String remain = new String(str);
		StringBuffer buff = new StringBuffer();
		while (remain.length() != 0) {
			int idx = remain.indexOf(findString);
			if (idx == -1) {
				buff.append(remain); break;
			}
			else {
				idx += findString.length();
				buff.append(remain.substring(0, idx - findString.length()));
				buff.append(replaceString);
				remain = remain.substring(idx);
			}
		}
		return new String(buff);
	}

	public static String encoding(String msg, String charSet) {
		try {
			// A blank or "null" charset returns msg unchanged. So does any decoding failure, since
			// msg is only reassigned once the new String is built.
			if( isEmpty( charSet ) ) return msg;
			msg = new String(msg.getBytes( Config.fileEncoding ), charSet);
		} catch(Exception e) {
			return msg;
		}
		return msg;
	}

	private static String normalizeEncoding(String enc) {
        String result=enc.toLowerCase();
        if (result.equals("ksc5601")) result="euc-kr";
        else if (result.equals("utf-8")) result="euc-kr";
        else if (result.equals("iso-8859-1")) result="euc-kr";
        else result="euc-kr";
		return result;
	}

	public static ArrayList getStringsToArrayList(String rawData, String separator) {
		return getStringsToArrayList(rawData, separator, null);
	}

	public static ArrayList getStringsToArrayList(String rawData, String separator,
			String excepWord) {
		if (rawData == null) { return null; }
		ArrayList newArray = new ArrayList();
		String newString = null;
		// StringTokenizer treats every character of separator as a delimiter and skips empty
		// tokens, so "a, b,,c" with "," gives [a, b, c].
		StringTokenizer st = new StringTokenizer(rawData, separator);
		while (st.hasMoreTokens()) {
			newString = st.nextToken().trim();
			// Tokens containing excepWord anywhere are dropped; a token of only spaces survives as
			// an empty string.
			if (excepWord != null) {
				if (newString.indexOf(excepWord) == -1) {
					newArray.add(newString);
				}
			} else {
				newArray.add(newString);
			}
		}
		return newArray;
	}
	
	/**
	 * 문자열을 Hash화를 시켜서 64비트 길이가 되도록 연산처리한다.
	 */
	public static String getTextId(String keyStr) throws Exception {
		if (null == keyStr) {
			return null;
		}
		// The trailing NUL character is part of the hashed input, and getBytes uses the platform
		// default charset.
		byte[] bytesOfMessage = (keyStr + "\0").getBytes();
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(bytesOfMessage);
		long hi = 0, lo = 0;
		// Only digest bytes 8 to 15 are used: lo gathers 24 bits from bytes 11, 10 and 9, and hi
		// gathers 40 bits from bytes 8, 15, 14, 13 and 12.
		lo = (lo * 256 + (thedigest[11] & 0xff)) * 256 + (thedigest[10] & 0xff);
		lo =  lo * 256 + (thedigest[ 9] & 0xff);
		hi = (hi * 256 + (thedigest[ 8] & 0xff)) * 256 + (thedigest[15] & 0xff);
		hi = (hi * 256 + (thedigest[14] & 0xff)) * 256 + (thedigest[13] & 0xff);
		hi = (hi * 256 + (thedigest[12] & 0xff));
		
		String c = "0123456789abcdfghjkmnpqrstuvwxyz";
		String limitByteString = ""; // 13글자
		long l2 = hi;
		
		// Eight base-32 digits of five bits each use up hi's 40 bits exactly. Both values are
		// non-negative, so every % 32 indexes within the 32-character alphabet.
		for (int i = 1; i <= 8; i++) {
		   limitByteString = c.substring((int) (l2 % 32), (int) (l2 % 32) + 1) + limitByteString;
		   l2 = l2 / 32;
		}
		// Five more digits from lo's 24 bits are prepended, so lo's top digit lands leftmost and
		// falls within the first 16 characters of the alphabet; the result is always 13
		// characters.
		for (int i = 9; i <= 13; i++) {
		   limitByteString = c.substring((int) (lo % 32), (int) (lo % 32) + 1) + limitByteString;
		   lo = lo / 32;
		}
		return limitByteString;
	}
	
	/**
	 * Times 100 getTextId calls on a long repeated text and prints the elapsed milliseconds.
	 */
	public static void main(String a[]) {
		String test = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36"+
				"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36"+
				"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36"+
				"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36";
		    try { 

		    long start = System.currentTimeMillis();
		      
		      for(int i=0;i<100;i++)
		      getTextId(test);
		      
		    System.out.println("Time="+(System.currentTimeMillis()-start));
		    }catch(Exception e) {
		      e.printStackTrace();
		    }
	}

	public static String getRightPadding(String str, int padlen, String pad) {
		StringBuffer b = new StringBuffer();
		b.append(str);
	
		// Appends pad once per missing character, so a multi-character pad overshoots: ("ab", 4,
		// "xy") gives "abxyxy". A str already padlen long or longer is returned as is.
		for(int i=str.length();i<padlen;i++) {
			b.append(pad);
		}
		return b.toString();
	}

	
	public static String[] split(String name,char separator) {
		ArrayList al = new ArrayList();
		StringBuilder sb = new StringBuilder();
		
		// Runs of separators collapse, and leading or trailing ones yield nothing: split("a..b.",
		// '.') gives {"a", "b"}, and an empty name gives an empty array.
		for(int j=0;j<name.length();j++) {
			if(name.charAt(j) == separator) {
				if(sb.length()>0) {
					al.add(sb.toString());
					sb = new StringBuilder();
				}
			} else {
				sb.append(name.charAt(j));
			}
		}
		if(sb.length()>0) {
			al.add(sb.toString());
			sb = new StringBuilder();
		}

		String token[] = new String[al.size()];
		for(int j=0;j<al.size();j++) {
			token[j] = (String)al.get(j);
		}
		return token;
	}
	
	public static String trim(String param){
		return param==null?null:param.trim();
	}
	/**
	 * Unlike trim, maps null to an empty string; trimToEmpty is only another name for this.
	 */
	public static String trimEmpty(String param){
		return param==null?"":param.trim();
	}
	public static String trimToEmpty(String param){
		return trimEmpty(param);
	}
}

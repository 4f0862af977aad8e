package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.config.Config;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    public StringUtil() {
    }

    public static boolean isEmpty(String val) {
        return val != null && val.trim().length() != 0 && !val.equals("null") ? false : true;
    }

    public static String objectToString(Object obj) {
        if(obj == null) return "";
        if(obj instanceof Number) {
            Number n = (Number)obj;
            return NumberFormat.getNumberInstance().format(n);
        } else {
            return obj.toString();
        }
    }

    public static boolean isIp(String ip) {
        return ip != null && !ip.equals("")?isIpv4(ip) || isBracketedIpv6(ip):false;
    }

    private static boolean isBracketedIpv6(String ip) {
        Pattern pattern = Pattern.compile("\\[([a-zA-Z0-9:]+)\\]:(\\d+)");
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    public static boolean isIpv4(String ip) {
        Pattern pattern = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):(\\d+)");
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    public static boolean isNumber(String number) {
        if(number != null && !number.equals("")) {
            Pattern pattern = Pattern.compile("([\\p{Digit}]+)(([.]?)([\\p{Digit}])+(\\p{Alpha}])+)?");
            Matcher matcher = pattern.matcher(number);
            return matcher.matches();
        } else {
            return false;
        }
    }

    public static String replace(String source, String pattern, String replace) {
        String result = new String(source);
        StringBuffer rs = new StringBuffer();

        int i1;
        while(result.length() != 0) {
            if((i1 = result.indexOf(pattern)) == -1) {
                rs.append(result);
                break;
            }

            int i2 = i1 + pattern.length();
            rs.append(result.substring(0, i1));
            rs.append(replace);
            result = result.substring(i2);
        }

        return new String(rs);
    }

    public static String encoding(String args, String url) {
        try {
            return isEmpty(url)?args: new String(args.getBytes(Config.fileEncoding), getCompatibleEncoding(Config.fileEncoding));
        } catch (Exception e) {
            return args;
        }
    }

    private static String getCompatibleEncoding(String fileEncoding) {
        String encode = fileEncoding.toLowerCase();
        return encode.equals("ksc5601")?"euc-kr":(encode.equals("utf-8")? "euc-kr" : (encode.equals("iso-8859-1")? "euc-kr" : "euc-kr"));
    }

    public static ArrayList getStringsToArrayList(String inStr, String delimiter) {
        return getStringsToArrayList(inStr, delimiter, (String)null);
    }

    public static ArrayList getStringsToArrayList(String inStr, String delimiter, String deletePattern) {
        if(inStr == null) return null;
        ArrayList list = new ArrayList();
        StringTokenizer st = null;

        String token;
        for(st = new StringTokenizer(inStr, delimiter); st.hasMoreTokens(); ) {
            token = st.nextToken().trim();
            if(deletePattern == null || token.indexOf(deletePattern) == -1) {
                list.add(token);
            }
        }

        return list;
    }

    public static String getTextId(String text) throws Exception {
        if(text == null) return null;
        text = (new StringBuffer(String.valueOf(text))).append("\u0000").toString();
        byte[] hash = text.getBytes();
        hash = MessageDigest.getInstance("MD5").digest(hash);
        long s1 = 0L;
        long s2 = 0L;

        s1 = ((long)(hash[11] & 255) << 16) + ((long)(hash[10] & 255) << 8) + ((long)(hash[9] & 255));

        s2 = ((long)(hash[8] & 255) << 32) + ((long)(hash[15] & 255) << 24) + ((long)(hash[14] & 255) << 16) + ((long)(hash[13] & 255) << 8) + ((long)(hash[12] & 255));

        String dic = "0123456789abcdfghjkmnpqrstuvwxyz";
        String id = "";
        for(int i = 1; i <= 8; ++i) {
            id = (new StringBuffer(String.valueOf(dic.substring((int)(s2 % 32L), (int)(s2 % 32L) + 1)))).append(id).toString();
            s2 /= 32L;
        }

        for(int i = 9; i <= 13; ++i) {
            id = (new StringBuffer(String.valueOf(dic.substring((int)(s1 % 32L), (int)(s1 % 32L) + 1)))).append(id).toString();
            s1 /= 32L;
        }

        return id;
    }

    public static void main(String[] args) {
        String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML-like Gecko) Chrome/44.0.2403.157 Safari/537.36";
        long time = System.currentTimeMillis();

        try {
            for(int i = 0; i < 100; ++i) {
                getTextId(userAgent);
            }

            System.out.println((new StringBuffer("Time=")).append(System.currentTimeMillis() - time).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public static String getRightPadding(String value, int length, String text) {
		StringBuffer sb = new StringBuffer();
		sb.append(value);
		for(int i=value.length();i<length;i++) {
			sb.append(text);
		}
		return sb.toString();
    }
    
    public static String[] split(String msg, char c) {
		ArrayList list = new ArrayList();
		
		StringBuilder builder = new StringBuilder();
		
		for(int i=0;i<msg.length();i++) {
			char t = msg.charAt(i);
			if(t == c) {
				if(builder.length() > 0) {
					list.add(builder.toString());
					builder = new StringBuilder();
				}
			}else {
				builder.append(msg.charAt(i));
			}
		}
		
		if(builder.length() > 0) {
			list.add(builder.toString());
			builder = new StringBuilder();
		}
		
		String[] values = new String[list.size()];
		
		for(int i=0;i<list.size();i++) {
			values[i] = (String) list.get(i);
		}
    	
    	return values;
    }
}

/*
 * Decodes a license key string of base-32 segments into seed, issue, expiry, checksum and IPv4
 * values, and turns them into a key status kept in static fields. loadLic stores the key and runs
 * checkLicenseKey, which strips each field with XOR, checks the checksum, classifies the key by
 * its expiry day count, expires old trial keys and, for a nonzero IP, requires a matching local
 * IPv4 address. The getters and is*Key methods only read this shared state, so loadLic must run
 * first; until then the status is KEY_INVALID.
 */
package com.dalrimex.j2ee.agent.lic;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class L {

	/**
	 * Java Standard DateFormat
	 */
	protected static SimpleDateFormat	dateFormat	= new SimpleDateFormat("yyyy-MM-dd");
	protected static SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:MM:SS");
	public static final int INGORE_FALG = 0;
	public static final int TRAIL_FALG = 1;
	public static final int PROJECT_FALG = 2;
	public static final int PRODUCT_J2EE_SERIAL_FLAG = 0;
	public static final int PRODUCT_ORACLE_SERIAL_FLAG = 1;
	public static final int PRODUCT_TIBERO_SERIAL_FLAG = 2;
	public static final int PRODUCT_CUBRID_SERIAL_FLAG = 3;	
	public static final int PRODUCT_SYSMON_SERIAL_FLAG = 4;
	

	protected static final long[]	charBits	= new long[91];
	static {
		charBits['E'] = 0;
		charBits['T'] = 1;
		charBits['Y'] = 2;
		charBits['D'] = 3;
		charBits['P'] = 4;
		charBits['V'] = 5;
		charBits['M'] = 6;
		charBits['X'] = 7;

		charBits['R'] = 8;
		charBits['K'] = 9;
		charBits['N'] = 10;
		charBits['6'] = 11;
		charBits['U'] = 12;
		charBits['L'] = 13;
		charBits['A'] = 14;
		charBits['7'] = 15;

		charBits['Z'] = 16;
		charBits['G'] = 17;
		charBits['5'] = 18;
		charBits['B'] = 19;
		charBits['J'] = 20;
		charBits['Q'] = 21;
		charBits['H'] = 22;
		charBits['3'] = 23;

		charBits['S'] = 24;
		charBits['4'] = 25;
		charBits['8'] = 26;
		charBits['F'] = 27;
		charBits['C'] = 28;
		charBits['9'] = 29;
		charBits['W'] = 30;
		charBits['2'] = 31;
	}

	protected static final long		ONE_DAY_MILLIS		= 24 * 60 * 60 * 1000L;
	protected static final long		KEY_PERMANENT_DAYS	= 376200L;
	protected static final long		KEY_LITE_DAYS	= 375835L;

	public static final int			KEY_INVALID			= -1;
	public static final int			KEY_PERMANENT		= 1;
	public static final int			KEY_TRIAL			= 2;
	public static final int			KEY_EXPIRED			= 3;

	public static final int 			KEY_LITE				= 4;
	public static final int 			KEY_CORE_OVER			= 5;	
	public static final int 			KEY_PROJECT			= 6;	
	public static final int 			KEY_MATE			= 7;	

	/**
	 * Shared result of the last check; isExpired may later move it from KEY_TRIAL to KEY_EXPIRED.
	 */
	protected static int			KEY_STATUS			= KEY_INVALID;
	protected static long			seed				= 0;
	protected static long			issue				= 0;
	protected static long			expire				= 0;
	protected static long			checkSum			= 0;
	protected static long			ipl					= 0;
	protected static String			ip					= "";
	protected static String			licenseKeyMessage	= "";
	protected static String			licenseKey			= null;

	/**
	 * Any exception escaping the check is reported as KEY_INVALID, but KEY_STATUS itself is left
	 * as the check set it.
	 */
	public static int loadLic(String licKey){
		try{
			licenseKey	= licKey;
			checkLicenseKey(licKey);
			return KEY_STATUS;
		}catch(Exception e){
			return KEY_INVALID;
		}
	}
	
	/**
	 * Get number of cores of the server
	 * @return number of available Cores
	 */
	protected static int getServerCoreNum(){
		return Runtime.getRuntime().availableProcessors();
	}
	
	protected static synchronized String getServerHostName(){
		try {
			String host = InetAddress.getLocalHost().getHostName();
			return host;
		} catch (UnknownHostException e) {
			return "Unknown";
		}
		
	}

	protected L(){
		super();
	}
	/**
	 * Fills the 13-slot array from the right, 5 bits per character via sBitChars, so the most
	 * significant digit comes first. After max characters it stops once no bits remain, and trim()
	 * drops the unused leading '\0' slots. Example: k=33, max=2 writes digit 1, shifts to 1,
	 * writes digit 1, reaches 0 and stops, giving two characters.
	 */
	protected static String longToBase32(long k, int max){
		final char[]	base32	= new char[13];
		for (int i = 0; i < base32.length; i++){
			base32[base32.length - i - 1] = sBitChars[(int)( k & 0x1f)];
			k = k >>> 5;
			if (i >= max - 1){
				if (k == 0)
					break;
			}
		}
		return new String(base32).trim();
	}
	/**
	 * Reads at most 13 characters, most significant first, each worth 5 bits from charBits.
	 * Characters absent from the table count as 0, while any char code of 91 or more, such as a
	 * lowercase letter, throws ArrayIndexOutOfBoundsException.
	 */
	protected static long base32ToLong(String base32){
		long k = 0;
		int length = base32.length() <= 13 ? base32.length() : 13;
		for (int i = 0; i < length; i++){
			char c = base32.charAt(i);
			k += charBits[c] << (length - i - 1) * 5;
		}
		return k;
	}
	public static int getKeyState(){
		return KEY_STATUS;
	}
	public static boolean isValidKey(){
		if (KEY_STATUS != KEY_INVALID)
			return true;
		return false;
	}
	public static boolean isTrialKey(){
		if (KEY_STATUS == KEY_TRIAL)
			return true;
		return false;
	}
	public static boolean isPermanentKey(){
		if (KEY_STATUS == KEY_PERMANENT)
			return true;
		return false;
	}

	public static boolean isLiteKey(){
		if (KEY_STATUS == KEY_LITE)
			return true;
		return false;
	}


	public static boolean isExpired(String licKey){
		// Re-checks a trial key against the current clock, so a key that was valid at load time
		// can become expired later; expire is a count of days since the epoch.
		if (KEY_STATUS == KEY_TRIAL && (expire * ONE_DAY_MILLIS) < System.currentTimeMillis())
			KEY_STATUS = KEY_EXPIRED;
		if (KEY_STATUS == KEY_EXPIRED)
			return true;
		return false;
	}
	protected static String getDateString(long time){
		return dateFormat.format(new Date(time));
	}
	/**
	 * Returns "key^ip^status^message"; every path sets KEY_STATUS, and the finally block refreshes
	 * licenseKeyMessage even on the early returns.
	 */
	private synchronized static String checkLicenseKey(String key){
		int newKeyStatus = KEY_TRIAL;
        long nowTime = System.currentTimeMillis();
        String subMsg = null;
		licenseKey = key;
		ip = "0.0.0.0";
		try {
			if (licenseKey == null){
				KEY_STATUS = KEY_INVALID;
                subMsg = "License Key is null";
                return licenseKey + "^"+ip + "^"+KEY_STATUS + "^"+subMsg;
			}
			// 해당 필드는 변조시 제한된기능이 성공할수 있는 부분이므로 예외 메시지를 보여주지 않고 인벨리드로 처리한다.
			seed = base32ToLong(licenseKey.substring(10, 14));
			issue = base32ToLong(licenseKey.substring(0, 4)) ^ seed;
			expire = base32ToLong(licenseKey.substring(5, 9)) ^ seed ^ issue;
			final String key3 = longToBase32((base32ToLong(licenseKey.substring(20, 24)) ^ seed ^ issue ^ expire), 4);
			checkSum = base32ToLong(licenseKey.substring(15, 19)) ^ expire;
			ipl = base32ToLong(licenseKey.substring(25)) ^ seed;

			ip = "";
			for (int i = 0; i < 4; i++){
				if (i != 0){
					ip = ip+'.';
				}
				ip = ip+((ipl >> (i * 8)) & 255);
			}
			long cs = 0;
			// The checksum is the sum of the table values of the first four characters of key3;
			// longToBase32 with max 4 always yields at least four characters.
			for (int i = 0; i < 4; i++){
				cs += charBits[key3.charAt(i)];
			}
			if (cs != checkSum){
				newKeyStatus = KEY_INVALID;
			}

			// newKeyStatus is only ever KEY_TRIAL or KEY_INVALID; the real tier is chosen below
			// from expire.
			if (newKeyStatus == KEY_INVALID) {
				KEY_STATUS = KEY_INVALID;
				subMsg = "License Key is Invaid";
				return licenseKey + "^"+ip + "^"+KEY_STATUS + "^"+subMsg;
			}
			KEY_STATUS = newKeyStatus;
			// Thresholds are day counts: at or above KEY_PERMANENT_DAYS is permanent, at or above
			// KEY_LITE_DAYS is lite, anything lower is a dated trial.
			if (expire >= KEY_PERMANENT_DAYS){
				KEY_STATUS = KEY_PERMANENT;
			}else if (expire >= KEY_LITE_DAYS){
				KEY_STATUS = KEY_LITE;				
			}else{
				KEY_STATUS = KEY_TRIAL;
			}

			if (KEY_STATUS == KEY_TRIAL && (expire * ONE_DAY_MILLIS) < nowTime){
				KEY_STATUS = KEY_EXPIRED;
			}
			if (!ip.equals("0.0.0.0")){
				String[] allLocalIps = getAllLocalHostAddress();
				boolean matched = false;
				for (int i = 0; i < allLocalIps.length; i++){
					if (allLocalIps[i].equals(ip)){
						matched = true;
						break;
					}
				}
				if (!matched){
					KEY_STATUS = KEY_INVALID;
                    subMsg = "IP Not match";
				}
			}
		}catch (Exception e) {
			KEY_STATUS = KEY_INVALID;
		}finally{
			// readable message for the resulting key status
			switch (KEY_STATUS){
			case KEY_INVALID:
				licenseKeyMessage = "License key is invalid";
				if (subMsg != null){
					licenseKeyMessage = licenseKeyMessage + "(" + subMsg + ")";
				}
				break;
			case KEY_PERMANENT:
				licenseKeyMessage = "License key is permanent";
				break;
			case KEY_TRIAL:
				licenseKeyMessage = "License key is trial (expire=" + dateFormat2.format(new Date(ONE_DAY_MILLIS * expire)) + ")";
				break;
			case KEY_EXPIRED:
				licenseKeyMessage = "trial license key is expired (expired=" + dateFormat2.format(new Date(ONE_DAY_MILLIS * expire)) + ")";
				break;
			case KEY_LITE:
				licenseKeyMessage = "License key is Lite Edition";
				break;
			// Other statuses leave licenseKeyMessage as it was.
			default:
				break;
			}
		}

		return licenseKey + "^"+ip + "^"+KEY_STATUS + "^"+licenseKeyMessage;
	}
	public static String getLicenseKeyMessage(){
		return licenseKeyMessage;
	}
	public static String getLicenseKey(){
		return licenseKey;
	}
	public static String getLicenseToString(){
		return (isEmpty(licenseKey) ? "Unknown" : licenseKey) + "^"+ KEY_STATUS + "^"+ licenseKeyMessage;
	}
	/**
	 * The literal text "null" also counts as empty.
	 */
	public static boolean isEmpty(String string){
		if (string == null || string.trim().length() == 0
				|| string.equals("null"))
			return true;
		else
			return false;
	}
	
	/**
	 * Resolves the host name to all of its addresses; if that fails it falls back to the single
	 * local address, and then to an empty array.
	 */
	protected static synchronized String[] getAllLocalHostAddress(){
		InetAddress[] addrs = (InetAddress[])null;
		String host = null;
		try{
			host = InetAddress.getLocalHost().getHostName();
			addrs = InetAddress.getAllByName(host);
		}catch(Exception e){
			if (host == null){
				System.out.println("InetAddress.getLocalHost().getHostName():"+e.toString());
			}else{
				System.out.println("InetAddress.getAllByName("+host+"):"+e.toString());
			}
			try{
				addrs = new InetAddress[1];
				addrs[0] = InetAddress.getLocalHost();
				System.out.println("InetAddress.getLocalHost().getHostAddress():"+addrs[0].getHostAddress());
				
			}catch(Exception e2){
				System.out.println("InetAddress.getLocalHost():"+e2.toString());
				addrs = new InetAddress[0];
			}
		}
		String[] addr_names = new String[addrs.length];
		try{
			String ip = "";
			int ipCnt = 0;
			for (int i = 0; i < addrs.length; i++){
				ip = addrs[i].getHostAddress();
				// Addresses containing ':' are IPv6 and are skipped, so only IPv4 entries are
				// compacted to the front.
				if (ip.indexOf(":") == -1){
					addr_names[ipCnt] = ip;
					ipCnt++;
				}
			}
			// Copies into an exactly sized array so callers never see null slots.
			if (ipCnt < addrs.length){
				String[] addrNamesTmp = new String[ipCnt];
				for(int i = 0; i < addrNamesTmp.length; i++){
					addrNamesTmp[i] = addr_names[i];
				}
				addr_names = addrNamesTmp;
				
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return addr_names;
	}
	private static final char[]	sBitChars	= new char[] { 'E', 'T', 'Y', 'D', 'P', 'V', 'M', 'X', 'R', 'K', 'N', '6', 'U', 'L', 'A', '7', 'Z', 'G', '5', 'B', 'J', 'Q', 'H', '3', 'S', '4', '8', 'F', 'C', '9', 'W', '2'};
}

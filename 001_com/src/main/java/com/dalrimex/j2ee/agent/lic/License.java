/*
 * Validates a license key and keeps the outcome in static fields that every query method reads.
 * loadLic hands the key to checkLicense, which cuts fixed-position groups out of the key and
 * decodes each with a custom base-32 alphabet. It XORs the groups against one another to recover
 * two seeds, an expiry day count, a checksum and an IPv4 address, then sets keyState and
 * keyMessage. The getters and is* predicates only read that shared state, so they reflect the last
 * key loaded; before any load keyState stays STATE_INVALID.
 */
package com.dalrimex.j2ee.agent.lic;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class License {
	protected static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	protected static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:MM:SS");
	public static final int STATE_NONE = 0;
	public static final int STATE_PERMANENT = 1;
	public static final int STATE_TRIAL = 2;
	public static final int KIND_NONE = 0;
	public static final int KIND_PERMANENT = 1;
	public static final int KIND_TRIAL = 2;
	public static final int KIND_EXPIRED = 3;
	public static final int KIND_LITE = 4;
	// Maps a key character to its 5-bit value (inverse of ENCODING_ALPHABET)
	protected static final long[] CHAR_VALUES = new long[91];
	protected static final long MILLIS_PER_DAY = 86400000L;
	/**
	 * In checkLicense a decoded day count at or above this value ranks as permanent; it is tested
	 * before LITE_THRESHOLD.
	 */
	protected static final long PERMANENT_THRESHOLD = 376200L;
	protected static final long LITE_THRESHOLD = 375835L;
	public static final int STATE_INVALID = -1;

	public static final int STATE_ONE = 1;

	public static final int STATE_TWO = 2;

	public static final int STATE_THREE = 3;

	public static final int STATE_FOUR = 4;
	
	public static final int STATE_FIVE = 5;

	public static final int STATE_SIX = 6;

	public static final int STATE_SEVEN = 7;

	/**
	 * Shared result of the last checkLicense call; isExpired can also move it from STATE_TRIAL to
	 * STATE_THREE.
	 */
	protected static int keyState = STATE_INVALID;
	protected static long seedA = 0L;
	protected static long seedB = 0L;
	/**
	 * Expiry as whole days since the epoch; it is multiplied by 86400000 before any comparison
	 * with the clock.
	 */
	protected static long trialDays = 0L;
	protected static long checksum = 0L;
	/**
	 * Octets are stored low byte first: bits 0-7 become the first dotted part of hostIp.
	 */
	protected static long ipBits = 0L;
	protected static String hostIp = "";
	protected static String keyMessage = "";
	protected static String licenseKey = null;

	protected License() {
	}

	protected static int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	protected static synchronized String getHostName2() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
		}
		return "Unknown";
	}

	// Encodes a value as base-32 digits, at least nIps digits long
	protected static String encode(long value, int nIps) {
		// Digits are filled right to left, 5 bits each. Slots never written stay '\0' and are
		// removed by trim. For example, value 33 with nIps 4 writes alphabet entries 1, 1, 0, 0
		// from the right and yields entries 0,0,1,1.
		char[] digit = new char[13];
		int i;
		for (i = 0; i < 13; i++) {
			digit[13 - i - 1] = ENCODING_ALPHABET[(int) (value & 0x1F)];
			value >>>= 5;
			if ((i >= nIps - 1) && (value == 0L)) {
				break;
			}
		}

		return new String(digit).trim();
	}

	protected static long decode(String key) {
		long value = 0L;
		// Reads at most 13 characters, most significant first. Characters outside the alphabet
		// count as 0, and a character code above 90 throws ArrayIndexOutOfBoundsException. For
		// example, a two-character key gives first*32 + second.
		int len = key.length() <= 13 ? key.length() : 13;
		for (int i = 0; i < len; i++) {
			char digit = key.charAt(i);
			value += (CHAR_VALUES[digit] << (len - i - 1) * 5);
		}
		return value;
	}

	public static int getKeyState() {
		return keyState;
	}

	public static boolean isValidKey() {
		if (keyState != STATE_INVALID) {
			return true;
		}
		return false;
	}

	public static boolean isTrialKey() {
		if (keyState == STATE_TRIAL) {
			return true;
		}
		return false;
	}

	public static boolean isPermanentKey() {
		if (keyState == STATE_PERMANENT) {
			return true;
		}
		return false;
	}
	
	public static boolean isLiteKey() {
		if (keyState == STATE_FOUR) {
			return true;
		}
		return false;		
	}
	
	/**
	 * Re-checks a trial against the current clock, so a trial that lapses after loading is
	 * switched to STATE_THREE in the shared state.
	 */
	public static boolean isExpired(String key) {
		if (keyState == STATE_TRIAL) {
			if (trialDays * 86400000L < System.currentTimeMillis()) {
				keyState = STATE_THREE;
			}
		}
		if (keyState == STATE_THREE) {
			return true;
		}
		return false;
	}

	protected static String formatDate(long time) {
		return dateFormat.format(new Date(time));
	}

	public static int loadLic(String key) {
		try {
			// checkLicense catches its own exceptions, so the catch here only covers failures
			// escaping its finally block.
			licenseKey = key;
			checkLicense(key);
			return keyState;
		} catch (Exception e) {
		}
		return STATE_INVALID;
	}

	// Decodes the key's dash-separated groups into seeds, expiry day, checksum and bound IP
	private static synchronized String checkLicense(String key) {
		String InvalidMessage = null;
		long now = System.currentTimeMillis();
		// Starts as trial; before the day-count ranking, only a checksum mismatch changes it.
		int state = STATE_TRIAL;
		licenseKey = key;
		hostIp = "0.0.0.0";
		try {
			if (licenseKey == null) {
				keyState = STATE_INVALID;
				InvalidMessage = "License Key is null";

				return licenseKey + "^" + hostIp + "^" + keyState + "^"
						+ InvalidMessage;
			}
			// A key shorter than 25 characters makes substring throw; the catch below then marks
			// it invalid. seedA is decoded first because seedB, trialDays and ipBits are all
			// unmasked with it.
			seedA = decode(licenseKey.substring(10, 14));
			seedB = (decode(licenseKey.substring(0, 4)) ^ seedA);
			trialDays = (decode(licenseKey.substring(5, 9)) ^ seedB ^ seedA);
			// Padded to at least 4 digits; only its first four characters feed the checksum sum.
			String chk = encode(seedB ^ trialDays ^ seedA
					^ decode(licenseKey.substring(20, 24)), 4);
			checksum = (decode(licenseKey.substring(15, 19)) ^ trialDays);
			ipBits = (decode(licenseKey.substring(25)) ^ seedA);

			hostIp = "";
			for (int i = 0; i < 4; i++) {
				if (i != 0) {
					hostIp = hostIp + '.';
				}
				hostIp = hostIp + ((ipBits >> i * 8) & 0xFF);
			}

			// Each CHAR_VALUES entry lies in 0..31, so a matching checksum must lie in 0..124.
			long val = 0L;
			for (int i = 0; i < 4; i++) {
				val += CHAR_VALUES[chk.charAt(i)];
			}
			if (val != checksum) {
				state = STATE_INVALID;
			}

			if (state == STATE_INVALID) {
				keyState = STATE_INVALID;
				InvalidMessage = "License Key is Invaid";

				return licenseKey + "^" + hostIp + "^" + keyState + "^"
						+ InvalidMessage;
			}
			keyState = state;
			// A count of 376200 or more is permanent, 375835 to 376199 is lite, and anything lower
			// is a trial.
			if (trialDays >= 376200L) {
				keyState = STATE_PERMANENT;
			} else if (trialDays >= 375835L) {
				keyState = STATE_FOUR;
			} else {
				keyState = STATE_TRIAL;
			}

			// A trial whose expiry, in milliseconds, is before now becomes STATE_THREE.
			if ((keyState == STATE_TRIAL) && (trialDays * 86400000L < now)) {
				keyState = STATE_THREE;
			}

			// A key bound to an IP is only valid on a host having that address
			if (!hostIp.equals("0.0.0.0")) {
				// The match is an exact string comparison against the dotted IPv4 form.
				String[] hostIps = getLocalIpAddresses();
				boolean bExist = false;
				for (int i = 0; i < hostIps.length; i++) {
					if (hostIps[i].equals(hostIp)) {
						bExist = true;
						break;
					}
				}
				if (!bExist) {
					keyState = STATE_INVALID;
					InvalidMessage = "IP Not match";
				}
			}
		} catch (Exception e) {
			// Reached on a short key or a bad character; the finally block still writes
			// keyMessage.
			keyState = STATE_INVALID;
		} finally {
			// finally also runs after the early returns, so keyMessage is updated for a null key
			// and for a checksum failure too.
			switch (keyState) {
			case STATE_INVALID:
				keyMessage = "License key is invalid";
				if (InvalidMessage != null)
					keyMessage = keyMessage + "(" + InvalidMessage + ")";
				break;
			case STATE_PERMANENT:
				keyMessage = "License key is permanent";
				break;
			case STATE_TRIAL:
				keyMessage = ("License key is trial (expire=" + dateTimeFormat
						.format(new Date(trialDays * 86400000L)) + ")");
				break;
			case STATE_THREE:
				keyMessage = ("trial license key is expired (expired="
						+ dateTimeFormat
								.format(new Date(trialDays * 86400000L)) + ")");
				break;
			case STATE_FOUR:
				keyMessage = "License key is Lite Edition";
				break;
			}
		}

		// Caret-separated key, IP, state and message; loadLic discards this string.
		return licenseKey + "^" + hostIp + "^" + keyState + "^" + keyMessage;
	}

	public static String getLicenseKeyMessage() {
		return keyMessage;
	}

	public static String getLicenseKey() {
		return licenseKey;
	}

	public static String getLicenseToString() {
		// isEmpty also treats the literal text "null" as empty.
		String info = isEmpty(licenseKey) ? "Unknown" : licenseKey;
		return info + "^" + keyState + "^" + keyMessage;
	}

	public static boolean isEmpty(String value) {
		if ((value == null) || (value.trim().length() == 0)
				|| (value.equals("null"))) {
			return true;
		}
		return false;
	}

	// Returns the local host's IPv4 addresses
	protected static synchronized String[] getLocalIpAddresses() {
		InetAddress[] addrs = (InetAddress[]) null;
		String name = null;
		try {
			name = InetAddress.getLocalHost().getHostName();
			addrs = InetAddress.getAllByName(name);
		} catch (Exception ex) {
			if (name == null)
				System.out
						.println("InetAddress.getLocalHost().getHostName():"
								+ ex.toString());
			else {
				System.out.println("InetAddress.getAllByName(" + name + "):"
						+ ex.toString());
			}
			// Falls back to the single local host address. If that also fails, the empty array
			// makes a bound key fail the IP match.
			try {
				InetAddress inet = InetAddress.getLocalHost();
				addrs = new InetAddress[1];
				addrs[0] = inet;
				System.out
						.println("InetAddress.getLocalHost().getHostAddress():"
								+ addrs[0].getHostAddress());
			} catch (Exception ex1) {
				System.out.println("InetAddress.getLocalHost():"
						+ ex1.toString());
				addrs = new InetAddress[0];
			}
		}
		String[] results = new String[addrs.length];
		try {
			String addr = "";
			String str = "";
			int count = 0;
			for (int i = 0; i < addrs.length; i++) {
				addr = addrs[i].getHostAddress();
				// Addresses containing a colon are IPv6 and are skipped.
				if (addr.indexOf(":") == -1) {
					results[count] = addr;
					count++;
				}
			}

			// Copies the filled prefix so that no null slots are returned.
			if (count < addrs.length) {
				String[] _results = new String[count];
				for (int i = 0; i < _results.length; i++) {
					_results[i] = results[i];
				}
				return _results;
			}
			return results;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	static {
		// Each entry is the inverse of one ENCODING_ALPHABET position; indexes that are not set
		// stay 0.
		CHAR_VALUES[69] = 0L;
		CHAR_VALUES[84] = 1L;
		CHAR_VALUES[89] = 2L;
		CHAR_VALUES[68] = 3L;
		CHAR_VALUES[80] = 4L;
		CHAR_VALUES[86] = 5L;
		CHAR_VALUES[77] = 6L;
		CHAR_VALUES[88] = 7L;
		CHAR_VALUES[82] = 8L;
		CHAR_VALUES[75] = 9L;
		CHAR_VALUES[78] = 10L;
		CHAR_VALUES[54] = 11L;
		CHAR_VALUES[85] = 12L;
		CHAR_VALUES[76] = 13L;
		CHAR_VALUES[65] = 14L;
		CHAR_VALUES[55] = 15L;
		CHAR_VALUES[90] = 16L;
		CHAR_VALUES[71] = 17L;
		CHAR_VALUES[53] = 18L;
		CHAR_VALUES[66] = 19L;
		CHAR_VALUES[74] = 20L;
		CHAR_VALUES[81] = 21L;
		CHAR_VALUES[72] = 22L;
		CHAR_VALUES[51] = 23L;
		CHAR_VALUES[83] = 24L;
		CHAR_VALUES[52] = 25L;
		CHAR_VALUES[56] = 26L;
		CHAR_VALUES[70] = 27L;
		CHAR_VALUES[67] = 28L;
		CHAR_VALUES[57] = 29L;
		CHAR_VALUES[87] = 30L;
		CHAR_VALUES[50] = 31L;
	}

	/**
	 * The position of each character is its digit value; it must stay in step with the CHAR_VALUES
	 * assignments.
	 */
	private static final char[] ENCODING_ALPHABET = { 'E', 'T', 'Y', 'D', 'P',
			'V', 'M', 'X', 'R', 'K', 'N', '6', 'U', 'L', 'A', '7', 'Z', 'G',
			'5', 'B', 'J', 'Q', 'H', '3', 'S', '4', '8', 'F', 'C', '9', 'W',
			'2' };
}

/*
 * Validates a license key string for a named product and leaves the result in static state
 * inherited from License: keyState, keyMessage and the decoded expiry day licEDate. loadLic stores
 * the key and calls validateLicense. validateLicense XOR-decodes fixed substrings with a seed and
 * checks a checksum that also selects the product. It then sorts the key by its expiry day and
 * compares decoded detail values with a hash of the local hostname. matchHostname can overwrite
 * keyState, and getExipreDay and getExpireMessage read the shared fields, so they reflect only the
 * last validation.
 */
package com.dalrimex.j2ee.agent.lic;

import java.util.Date;

public class LicenseChecker extends License {

	// Product Name
	private static String productName(int product) {
		String name = "";

		switch (product) {
		case 0:
			name = "J2EE";
			break;
		case 1:
			name = "ORACLE";
			break;
		case 2:
			name = "TIBERO";
			break;
		case 3:
			name = "CUBRID";
			break;
		case 4:
			name = "SYSMON";
			break;
		default:
			name = "Unknown";
			break;
		}

		return name;
	}

	/**
	 * Decodes the key detail part with the seed and splits it into four
	 * values; the last one holds the hostname / project flag.
	 */
	private static long[] decodeKey(String enDecKey, long seed) {
		long left;
		long[] longKey = new long[4];
		long enKey;

		try {
			enKey = decode(enDecKey);

			// XOR with the seed unmasks the value. Bits 32 to 59 become element 1, and bytes 0, 2
			// and 3 become elements 0, 2 and 3, so left 0x0000000A02010007 gives {7, 10, 1, 2}.
			left = enKey ^ seed;

			for (int i = 0; i < 4; i++) {
				if (i == 0) {
					longKey[i] = left >> i * 8 & 0xFF; /* [8bit] 255 */
				} else if (i == 1) {
					longKey[i] = left >> i * 32 & 0xFFFFFFF; /* [28bit] */
				} else if (i == 2) {
					longKey[i] = left >> i * 8 & 0xFF; /* [8bit] */
				} else if (i == 3) {
					longKey[i] = left >> i * 8 & 0xFF; /* [8bit] = hostname */
				}
			}

		} catch (Exception e) {
			// A null result makes validateLicense fail at its first read of dePname and end in its
			// catch with keyState -1.
			longKey = null;
		}

		return longKey;

	}

	/*
	 * split HashCode
	 */
	private static long[] splitHashCode(long longHash) {
		long[] longSplName = new long[4];

		try {
			for (int i = 0; i < 4; i++) {
				if (i == 0) {
					// Uses the same bit layout as decodeKey, so the result lines up element by
					// element with the decoded key detail values.
					longSplName[i] = longHash >> i * 8 & 0xFF; /* [8bit] */
				} else if (i == 1) {
					longSplName[i] = longHash >> i * 32 & 0xFFFFFFF; /* [28bit] */
				} else if (i == 2) {
					longSplName[i] = longHash >> i * 8 & 0xFF; /* [8bit] */
				} else if (i == 3) {
					longSplName[i] = longHash >> i * 8 & 0xFF; /* [8bit] */
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			longSplName = null;
		}

		return longSplName;
	}

	/**
	 * Builds a hash from the first character, the character sum, the last
	 * character and the given key of the lower-cased message.
	 */
	private static long hashCode(String message, long key) {
		long hashCode = 0;
		int len;
		long[] split = new long[4];

		message = message.toLowerCase();
		len = message.length();

		// An empty message throws here, which validateLicense turns into keyState -1.
		long left0 = message.charAt(0);
		long left16 = 0;
		long left8 = message.charAt(len - 1);
		long left7 = key;

		for (int i = 0; i < len; i++) {
			left16 += message.charAt(i);
		}

		// Places the first char at bit 0, the char sum at bit 32, the last char at bit 16 and the
		// key at bit 24. For "ab" with key 0 this is 97 + (195<<32) + (98<<16), which
		// splitHashCode returns as {97, 195, 98, 0}.
		for (int i = 0; i < 4; i++) {
			if (i == 0) {
				split[i] = left0 << i * 8;
			} else if (i == 1) {
				split[i] = left16 << i * 32;
			} else if (i == 2) {
				split[i] = left8 << i * 8;
			} else if (i == 3) {
				split[i] = left7 << i * 8;
			}

			hashCode += split[i];

		}

		return hashCode;
	}

	/**
	 * Loads the license key and returns the resulting key state.
	 * 
	 * @param licenseKey
	 *            , product
	 */
	public static int loadLic(String licenseKey, String product) {
		int rtn = 0;
		try {
			licKey = licenseKey;
			// The returned status string is ignored; only the keyState left behind by
			// validateLicense and matchHostname is reported.
			LicenseChecker.validateLicense(licKey, product);
			rtn = keyState;
		} catch (Exception e) {
			rtn = -1;
		}
		return rtn;
	}

	/**
	 * This function checks license key and set status message.
	 * 
	 */
	private static synchronized String validateLicense(String licenseKey,
			String product) {
		int checkState = 2;
		long currTime = 0;
		long[] dePname = new long[4];
		long enDecKey;
		String enKey = null;
		String InHost = null;
		long tmpLongKey = 0;
		String failMessage = null;
		boolean useState = false;

		currTime = System.currentTimeMillis();
		licKey = licenseKey;
		// Fields come from the four-character slices at 0-4, 5-9, 10-14, 15-19, 20-24 and 25-29,
		// plus everything from 30 on. Characters 4, 9, 14, 19, 24 and 29 are never read, and a key
		// shorter than 30 throws into the catch below.
		try {
			// Early returns still run the finally block, so keyMessage is set even though the
			// returned string has a different shape that includes hostIpAddr.
			if (licKey == null) {
				keyState = -1;
				failMessage = "License Key is null";
				return licKey + "^" + hostIpAddr + "^" + keyState + "^"
						+ failMessage;
			}
			/****************************************************** seed ******************************************************/
			decSeed = decode(licKey.substring(10, 14));
			/************************************************* en/decode key **************************************************/
			licSeed = decode(licKey.substring(0, 4)) ^ (decSeed);

			/****************************************************** 릴리즈 기간 ******************************************************/
			licEDate = decode(licKey.substring(5, 9)) ^ (licSeed) ^ decSeed;

			/****************************************************** 문자열 변환 ******************************************************/
			// 1. check sum - 1
			enDecKey = decode(licKey.substring(20, 24))
					^ ((licSeed) ^ licEDate ^ decSeed);
			// Re-encodes the unmasked value to four characters whose CHAR_VALUES sum must equal
			// the decoded checksum.
			enKey = encode(enDecKey, 4);

			/***************************************************** check sum *****************************************************/
			checksum = decode(licKey.substring(15, 19)) ^ licEDate;

			// core limit
			long keyCore = decode(licKey.substring(25, 29)) ^ decSeed;

			/**************************************************** key 상세 정보 ****************************************************/
			tmpLongKey = 0;
			dePname = decodeKey(licKey.substring(30), decSeed);

			// 2. check sum - 2
			for (int i = 0; i < 4; i++) {
				tmpLongKey += CHAR_VALUES[enKey.charAt(i)];

			}

			// Compare CheckSum
			if (tmpLongKey != checksum) {
				checkState = -1;
			}

			if (checkState == -1) {
				keyState = -1;
				failMessage = " License Key is CheckSum Invaid";
				return licKey + "^" + hostIpAddr + "^" + keyState + "^"
						+ failMessage;
			}

			// The checksum sum doubles as the product index, so a key for ORACLE must sum to
			// exactly 1.
			if (productName((int) tmpLongKey).equalsIgnoreCase(product)
					&& !productName((int) tmpLongKey).equalsIgnoreCase(
							"Unknown")) {
				keyState = checkState;

			} else {
				keyState = -1;
				failMessage = "License Key is Product Invaid";
				return licKey + "^" + hostIpAddr + "^" + keyState + "^"
						+ failMessage;
			}

			// Expiry-day thresholds pick permanent (1) or Lite (4) before any date check; only the
			// remaining trial keys are tested against the clock.
			if (licEDate >= 376200L) {
				keyState = 1;
			} else if (licEDate >= 375835L) {
				keyState = 4;
			} else {
				keyState = 2;
			}
			if (keyState == 2) {
				// licEDate counts days and is multiplied by 86400000 milliseconds per day so it
				// can be compared with currentTimeMillis.
				boolean expired = licEDate * 86400000L < currTime;
				if (expired) {
					keyState = 3;
				}
				// project license flag
				if (!expired && dePname[3] == 2L) {
					keyState = 6;
				}
			}
			/********************************************* Cpu Check ***********************************************/
			String hostNameTemp = getHostName2();
			int coreCount = getCpuCount();
			InHost = hostNameTemp;
			long[] split = splitHashCode(hashCode(InHost, 0));

			// A key whose first three detail values equal this fixed triple skips the hostname
			// comparison.
			long[] tmpHost = { 0x75, 0x3CB, 0x64 };

			useState = (dePname[3] == 0) ? false : true;

			// Lite keys check the hostname only when the detail flag is non-zero; the two keyCore
			// branches below together cover every other key and always check it unless the triple
			// matches.
			if (keyState == 4) {

				if (useState == true) {
					if (!hostnameMatches(dePname, tmpHost)) {
						failMessage = matchHostname(split, dePname);
					}
				}

			} else if ((keyCore >= 1)) {
				if (!hostnameMatches(dePname, tmpHost)) {
					// Reached only for keyCore of at least 1 whose detail values differ from the
					// fixed triple; a limit below the local CPU count gives state 5.
					if (keyCore > -1 && keyCore < coreCount) {
						keyState = 5;
						failMessage = "License is core Over";
					}

					failMessage = matchHostname(split, dePname);
				}
			}

			else if (keyCore < 1) {
				if (!hostnameMatches(dePname, tmpHost)) {
					failMessage = matchHostname(split, dePname);
				}
			}
		} catch (Exception e) {
			keyState = -1;
		} finally {
			// Builds keyMessage from the final keyState, including a -1 set by matchHostname;
			// expiry dates are formatted from licEDate days.
			switch (keyState) {
			case -1:
				keyMessage = "License key is invalid";
				if (failMessage != null)
					keyMessage += "(" + failMessage + ")";

				break;

			case 1:
				keyMessage = "License key is permanent";
				break;
			case 2:
				keyMessage = "License key is trial" + " (expire="
						+ dateTimeFormat.format(new Date((licEDate * 86400000L)))
						+ ")";
				break;
			case 3:
				keyMessage = "trial license key is expired"
						+ " (expired="
						+ dateTimeFormat.format(new Date(
								((licEDate) * 86400000L))) + ")";
				break;
			case 4:
				keyMessage = "License key is Lite Edition";
				break;
			case 5:
				keyMessage = "license key is core over"
						+ " (expired="
						+ dateTimeFormat.format(new Date(
								((licEDate) * 86400000L))) + ")";
				break;
			case 6:
				keyMessage = "license key is project"
						+ " (expired="
						+ dateTimeFormat.format(new Date(
								((licEDate) * 86400000L))) + ")";

				break;
			default:
				break;
			}
		}
		return licKey + "^" + keyState + "^" + keyMessage;
	}

	/**
	 * Compares indexes 0 to 2 of the two arrays; any difference sets the shared keyState to -1 and
	 * returns the failure message, otherwise an empty string.
	 */
	private static String matchHostname(long[] ha, long[] hb) {
		boolean A = false, B = false, C = false;
		String rtnMsg = "";
		A = ((ha[0] == hb[0])) ? true : false;
		B = ((ha[1] == hb[1])) ? true : false;
		C = ((ha[2] == hb[2])) ? true : false;

		if (!A || !B || !C) {
			keyState = -1;
			StringBuffer failMessage = new StringBuffer();
			failMessage.append("Hostname is not a match");
			rtnMsg = failMessage.toString();
		}

		return rtnMsg;
	}

	/**
	 * Performs the same three-element comparison as matchHostname but without side effects, and is
	 * used to test the detail values against the fixed triple.
	 */
	private static boolean hostnameMatches(long[] ha, long[] hb) {
		boolean A = false, B = false, C = false;

		A = ((hb[0] == ha[0])) ? true : false;
		B = ((hb[1] == ha[1])) ? true : false;
		C = ((hb[2] == ha[2])) ? true : false;

		if (A && B && C)
			return true;

		return false;
	}

	/**
	 * Milliseconds since the epoch for the expiry day of the most recently validated key.
	 */
	public static long getExipreDay() {
		return licEDate * 86400000L;
	}

	public static String getExpireMessage() {
		String rtnMsg = "";
		String licType = "trial";
		// Only state 6 is worded as project; every other state, including permanent, is worded as
		// trial.
		if (keyState == 6) {
			licType = "project";
		}

		rtnMsg = "license key is " + licType + " expired" + " = " + "(expired ="
				+ dateTimeFormat.format(new Date((licEDate * 86400000L)))
				+ ")";
		return rtnMsg;

	}

}

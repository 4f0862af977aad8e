/*
 * Validates a license key string for one product and records the outcome in shared static state
 * (licenseKey, KEY_STATUS, expire, licenseKeyMessage) inherited from L. loadLic calls
 * checkLicenseKey, which XOR-decodes fixed base32 fields of the key, checks a checksum that also
 * selects the product, then sets a status from the expire value and compares the key's encoded
 * host name and core count with this server. Host values from the key and from the server are
 * packed by makeHostName and split by getHostNameToLong, so both sides compare the same fields.
 */
package com.dalrimex.j2ee.agent.lic;

import java.util.Date;

public class L26 extends L{
	 
	/**
	 * serial 번호에 해당하는 제품명을 반환한다.
	 * @param serial
	 * @return
	 */
	private static String getProductName(int serial){
		String result = "";
		// A serial outside 0 to 4 maps to "Unknown", which checkLicenseKey always rejects even if
		// the caller passes "Unknown".
		switch(serial){
		case 0 : result = "J2EE"; break;
		case 1 : result = "ORACLE"; break;
		case 2 : result = "TIBERO"; break;
		case 3 : result = "CUBRID"; break;
		case 4 : result = "SYSMON"; break;
		default : result = "Unknown";
		}
		return result;
	}
	/**
	 * 호스트명을  시딩하여 배열을  [0]start string char, [1]total sum char, [2]last stirng ,[3]server flag를 생성한다.
	 * @param hostName
	 * @return long[]
	 */
	private static long[] getHostNameToLong(String hostName,long seed){
		long[] result = new long[4];
		try{
			// The host part is decoded with the same seed as the other key fields, then split with
			// the bit layout makeHostName writes. Any exception, for example from base32ToLong,
			// gives null, and the caller's later index into the array then lands in its catch.
			long hostNameL = (base32ToLong(hostName) ^ seed);
			for(int iter = 0;iter<result.length;iter++){
				// Field 0 is bits 0 to 7, field 1 is bits 32 to 59 (28-bit mask), field 2 is bits
				// 16 to 23 and field 3 is bits 24 to 31.
				if(iter ==0)result[iter] = ((hostNameL >> (iter*8))&0xFFL);
				else if(iter == 1)result[iter] = ((hostNameL >> (iter*32))&0xFFFFFFFL);
				else if(iter == 2)result[iter] = ((hostNameL >> (iter*8))&0xFFL);
				else if(iter == 3)result[iter] = ((hostNameL >> (iter*8))&0xFFL);
			}
			return result;
		}catch(Exception e){
			return null;
		}
	}

	/**
   * 호스트명 데이터를 배열  [0]start string char, [1]total sum char, [2]last stirng ,[3]server flag로 분리한다.
   * @param hostNameL
   * @return long[]
   */
  private static long[] getHostNameToLong(long hostNameL){
    long[] result = new long[4];
    
    try{
      for(int iter = 0;iter<result.length;iter++){
        // Same split as the seeded overload, applied to a value already built by makeHostName. For
        // "ab" packed with flag 0 it returns [97, 195, 98, 0].
        if(iter ==0)result[iter] = ((hostNameL >> (iter*8))&0xFFL);
        else if(iter == 1)result[iter] = ((hostNameL >> (iter*32))&0xFFFFFFFL);
        else if(iter == 2)result[iter] = ((hostNameL >> (iter*8))&0xFFL);
        else if(iter == 3)result[iter] = ((hostNameL >> (iter*8))&0xFFL);
      }
      return result;
    }catch(Exception e){
      e.printStackTrace();
      return null;
    }
  }

	/**
	 * 호스트명의 데이터를 생성한다.
	 * bit 0~7 : 시작 char ASCII
	 * bit 16~23 : 끝 char ASCII
	 * bit 24~31 : licenseFlag
	 * bit 32~ : 전체 char합
	 * @param hostName
	 * @param licenseFlag
	 */
	@SuppressWarnings("unused")
  private static long makeHostName(String hostName,long licenseFlag){
		long result = 0L;
		// Lowercasing first makes the comparison case-insensitive. An empty name throws at
		// charAt(0), which checkLicenseKey's catch turns into status -1.
		hostName = hostName.toLowerCase();
		int endLen = hostName.length();
		long startChar = (long) hostName.charAt(0);
		long endChar = (long) hostName.charAt(endLen-1);
		long totalChar = 0L;
		// For "ab" the total is 97 + 98 = 195, which ends up at bit 32 and above.
		for(int iter = 0;iter<endLen;iter++)totalChar += (long) hostName.charAt(iter);
		for(int iter = 0;iter<4;iter++){
			if(iter == 0)result = result + (startChar << (iter*8));
			else if(iter == 1)result = result + (totalChar << (iter*32));
			else if(iter == 2)result = result + (endChar << (iter*8));
			else if(iter == 3)result = result + (licenseFlag << (iter*8));
		}
		return result;
	}

	/**
	 * Returns the status left by checkLicenseKey and discards its result string. -1 is returned
	 * only if an exception escapes.
	 */
	public static int loadLic(String licKey,String productName){
		int result = 0;
		try{
			licenseKey = licKey;
			checkLicenseKey(licKey,productName);
			result = KEY_STATUS;
		}catch(Exception e){
			return -1;
		}
		return result;
	}
	/**
	 * 라이센스키와 제품을 비교하여 라이센스 만료확인 한다.
	 * @param productName
	 * @return
	 */
	private synchronized static String checkLicenseKey(String _licenseKey,String productName){
	  // Status codes: -1 invalid, 1 permanent, 2 trial, 3 trial expired, 4 Lite, 5 core over, 6
	  // project. Each one picks a message in the finally block.
	  int newKeyStatus = 2;
	  long nowTime = System.currentTimeMillis();
	  String subMsg = null;
	  licenseKey = _licenseKey;
	  try{
	    if (licenseKey == null) {
	      KEY_STATUS = -1;
	      subMsg = "License Key is null";
	      return new StringBuffer(String.valueOf(licenseKey)).append("^").append(ip).append("^").append(KEY_STATUS).append("^").append(subMsg).toString();
	    } 
	    // The key is read as five-character groups, where characters 0-3, 5-8, 10-13, 15-18, 20-23
	    // and 25-28 are fields and index 30 onward is the host. The seed group must be decoded
	    // first because issue and expire depend on it, and expire is also part of the serial and
	    // checksum.
	    seed=base32ToLong(licenseKey.substring(10, 14));
	    issue=(base32ToLong(licenseKey.substring(0, 4)) ^ seed);
	    expire=(base32ToLong(licenseKey.substring(5, 9)) ^ issue ^ seed);
	    String serialCode = longToBase32((base32ToLong(licenseKey.substring(20, 24)) ^ issue ^ expire ^ seed),4);
	    checkSum=(base32ToLong(licenseKey.substring(15, 19)) ^ expire);
	    
	    long licenseCore=(base32ToLong(licenseKey.substring(25, 29)) ^ seed);
	    
	    long[] hostCheckSum = getHostNameToLong(licenseKey.substring(30),seed);
	   
		long chkNumber = 0L;
			for (int i = 0; i < 4; i++){
				// The sum of charBits over the four serial characters must equal the decoded
				// checksum, and the same sum is then used as the product index.
				chkNumber += charBits[serialCode.charAt(i)];
			}
		  if(chkNumber!=checkSum){
		    newKeyStatus = -1;
		  }
		
	    if(newKeyStatus == -1){
	      KEY_STATUS=-1;
	      subMsg = " License Key is CheckSum Invaid";
	      return new StringBuffer(String.valueOf(licenseKey)).append("^").append(ip).append("^").append(KEY_STATUS).append("^").append(subMsg).toString();
	    }
	    
	    if(!getProductName((int) chkNumber).equalsIgnoreCase(productName) || getProductName((int) chkNumber).equalsIgnoreCase("Unknown")){
	      KEY_STATUS=-1;
	      subMsg = "License Key is Product Invaid";
	      return new StringBuffer(String.valueOf(licenseKey)).append("^").append(ip).append("^").append(KEY_STATUS).append("^").append(subMsg).toString();
	    }
	    
	    KEY_STATUS = newKeyStatus;
	   
	    // Thresholds are compared with expire as a day count. At or above the first threshold the
	    // key is permanent, between the two it is Lite, and anything else is a dated trial.
	    if(expire >= 376200L){
	      KEY_STATUS = 1;
	    }else if(expire >= 375835L){
	      KEY_STATUS = 4;
	    }else{
	      KEY_STATUS = 2;
	    }
	    
	    
	    if(KEY_STATUS == 2){
	      // expire counts days since the epoch, so multiplying by 86400000 gives milliseconds
	      // comparable with currentTimeMillis.
	      boolean isExpire = (expire*86400000L < nowTime);
	      
	      if(isExpire) KEY_STATUS = 3;

        if (!isExpire) {
          boolean isProject = hostCheckSum[3] == 2; // 프로젝트 라이센스의 경우 체크섬이 2
          if(isProject) KEY_STATUS = 6;
        }

	    }
	    
	    String serverHostName = getServerHostName();
	    int serverCore = getServerCoreNum();

	    long[] serverHostSum = getHostNameToLong(makeHostName(serverHostName,0L));
	    //호스트명 검사를 생략하는 라이센스 호스트 값
	    long[] unlimited= new long[]{117L,971L,100L};
	    
	    // A zero flag in field 3 lets a Lite key skip the host comparison. For other statuses the
	    // host is checked whenever the bypass triple does not match.
	    boolean isHostNameCheck = (hostCheckSum[3] != 0L);
	    
	    if(KEY_STATUS == 4){
	      if(isHostNameCheck && !isLicenseHostByPass(hostCheckSum, unlimited)){
	        subMsg = checkHostName(serverHostSum,hostCheckSum);
	      }
	    }else if(licenseCore >= 1L && !isLicenseHostByPass(hostCheckSum, unlimited)){
	    	// A core count from the key below the server's count sets status 5. The host check
	    	// that follows replaces subMsg and can still drop the status to -1.
	    	if((licenseCore >-1L) && (licenseCore < serverCore)){
	    		KEY_STATUS = 5;
	    		subMsg = "License is core Over";
	    	}
	      subMsg = checkHostName(serverHostSum,hostCheckSum);
	    }else if(licenseCore < 1L && !isLicenseHostByPass(hostCheckSum, unlimited)){
	      subMsg = checkHostName(serverHostSum,hostCheckSum);
	    }
	    
	  }catch(Exception exception){
	    KEY_STATUS=-1;
	  }finally{
	    
	    // The finally block runs after the early returns too, so licenseKeyMessage is always set.
	    // Those early returns still produce their own result string, which includes ip.
	    switch(KEY_STATUS){
	    case -1 : 
	      licenseKeyMessage = "License key is invalid";
	      if (subMsg != null) {
	        licenseKeyMessage = new StringBuffer(String.valueOf(licenseKeyMessage)).append("(").append(subMsg).append(")").toString();
	      }
	      break;
	    case 1 : 
	      licenseKeyMessage = "License key is permanent";
	      break;
	    case 2 : 
	      licenseKeyMessage = new StringBuffer("License key is trial (expire=").append(dateFormat2.format(new Date(86400000L * expire))).append(")").toString();
	      break;
	    case 3 : 
	      licenseKeyMessage = new StringBuffer("trial license key is expired (expired=").append(dateFormat2.format(new Date(86400000L * expire))).append(")").toString();
	      break;
	    case 4 : 
	      licenseKeyMessage = "License key is Lite Edition";
	      break;
	    case 5 : 
	      licenseKeyMessage = new StringBuffer("license key is core over (expired=").append(dateFormat2.format(new Date(86400000L * expire))).append(")").toString();
	      break;
	    case 6 : 
	    	licenseKeyMessage = new StringBuffer("license key is project (expired=").append(dateFormat2.format(new Date(86400000L * expire))).append(")").toString();
	    	break;
	    default : 
	      break;
	    }
	  }
	  return new StringBuffer(String.valueOf(licenseKey)).append("^").append(KEY_STATUS).append("^").append(licenseKeyMessage).toString();
	}

	/**
	 * 인자값이 같은지 비교한다. 
	 * @param serverHostSum : 서버의 호스트명 시딩값
	 * @param hostCheckSum : 라이센스의 호스트명 시딩값
	 * @return
	 */
	private static String checkHostName(long[] serverHostSum,long[] hostCheckSum) {
		String result = "";
    // Field 3, the server flag, is not compared. Only start char, character sum and end char must
    // match.
    boolean isStartMatch = serverHostSum[0] == hostCheckSum[0];
    boolean isTotalMatch = serverHostSum[1] == hostCheckSum[1];
    boolean isEndMatch = serverHostSum[2] == hostCheckSum[2];
		if(!(isStartMatch&&isTotalMatch&&isEndMatch)){
			// On mismatch this overrides whatever status the caller had already set.
			KEY_STATUS=-1;
      StringBuffer sb = new StringBuffer();
      sb.append("Hostname is not a match");
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * pass license host인지 확인
	 * @param hostCheckSum :  라이센스 Host값의 시딩값 배열
	 * @param unlimited	: Number구분값
	 * @return
	 */
	private static boolean isLicenseHostByPass(long[] hostCheckSum,long[] unlimited){
	  // True only when the key's start, sum and end fields all equal the given triple.
	  boolean isStartMatch = unlimited[0] == hostCheckSum[0];
    boolean isTotalMatch = unlimited[1] == hostCheckSum[1];
    boolean isEndMatch = unlimited[2] == hostCheckSum[2];
		if(isStartMatch&&isTotalMatch&&isEndMatch)return true;
		else return false;
	}

	public static long getExipreDay(){
		// Converts the stored day count to epoch milliseconds, not days.
		return (long)(expire*86400000L);
	}
	public static String getExpireMessage(){
	  String name = "trial";
	  
	  // Only status 6 reports as a project key. Every other status, including permanent, is worded
	  // as trial.
	  if(KEY_STATUS == 6) name = "project";
		return new StringBuffer("license key is ").append(name).append(" expired = (expired =")
		.append(dateFormat2.format(new Date(86400000L * expire))).append(")")
		.toString();
	}
}

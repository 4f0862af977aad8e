/*
 * Computes 32-bit hashes of strings and byte arrays with a byte-at-a-time table lookup, plus a
 * long-valued hash that treats 4- and 8-byte arrays specially. The 256-entry table is filled once
 * when the class is initialised, and after that only hash(byte[]) reads it. hash(String) always
 * ends in hash(byte[]), and hashAddr falls back to it for other lengths. For arrays of length 4
 * and 8, hashAddr instead builds numbers directly with the big-endian helpers toInt and toLong.
 */
package com.quavilix.j2ee.agent.asm.util;

/**
 * Has only static members and static state, so no instance is ever needed.
 */
public class HashUtil {
	/**
	 * Lookup table indexed by one byte value (0–255); the static block below sets its entries
	 * once, before any method can read it.
	 */
	private static int[] table        = new int[256];
	static {
		                   
		    // Entry 0 is never assigned and keeps the int array default of 0, so a lookup at index
		    // 0 leaves the shifted value unchanged.
		    table[    1] =   1996959894;
		    table[    2] =  -301047508;
		    table[    3] = -1727442502;
		    table[    4] =    124634137;
		    table[    5] =   1886057615;
		    table[    6] =  -379345611;
		    table[    7] = -1637575261;
		    table[    8] =    249268274;
		    table[    9] =   2044508324;
		    table[    10] =  -522852066;
		    table[    11] = -1747789432;
		    table[    12] =    162941995;
		    table[    13] =   2125561021;
		    table[    14] =  -407360249;
		    table[    15] = -1866523247;
		    table[    16] =    498536548;
		    table[    17] =   1789927666;
		    table[    18] =  -205950648;
		    table[    19] = -2067906082;
		    table[    20] =    450548861;
		    table[    21] =   1843258603;
		    table[    22] =  -187386543;
		    table[    23] = -2083289657;
		    table[    24] =    325883990;
		    table[    25] =   1684777152;
		    table[    26] =   -43845254;
		    table[    27] = -1973040660;
		    table[    28] =    335633487;
		    table[    29] =   1661365465;
		    table[    30] =   -99664541;
		    table[    31] = -1928851979;
		    table[    32] =    997073096;
		    table[    33] =   1281953886;
		    table[    34] =   -715111964;
		    table[    35] = -1570279054;
		    table[    36] =   1006888145;
		    table[    37] =   1258607687;
		    table[    38] =   -770865667;
		    table[    39] = -1526024853;
		    table[    40] =    901097722;
		    table[    41] =   1119000684;
		    table[    42] =   -608450090;
		    table[    43] = -1396901568;
		    table[    44] =    853044451;
		    table[    45] =   1172266101;
		    table[    46] =   -589951537;
		    table[    47] = -1412350631;
		    table[    48] =    651767980;
		    table[    49] =   1373503546;
		    table[    50] =   -925412992;
		    table[    51] = -1076862698;
		    table[    52] =    565507253;
		    table[    53] =   1454621731;
		    table[    54] =   -809855591;
		    table[    55] = -1195530993;
		    table[    56] =    671266974;
		    table[    57] =   1594198024;
		    table[    58] =   -972236366;
		    table[    59] = -1324619484;
		    table[    60] =    795835527;
		    table[    61] =   1483230225;
		    table[    62] = -1050600021;
		    table[    63] = -1234817731;
		    table[    64] =   1994146192;
		    table[    65] =     31158534;
		    table[    66] = -1731059524;
		    table[    67] =   -271249366;
		    table[    68] =   1907459465;
		    table[    69] =    112637215;
		    table[    70] = -1614814043;
		    table[    71] =   -390540237;
		    table[    72] =   2013776290;
		    table[    73] =    251722036;
		    table[    74] = -1777751922;
		    table[    75] =   -519137256;
		    table[    76] =   2137656763;
		    table[    77] =    141376813;
		    table[    78] = -1855689577;
		    table[    79] =   -429695999;
		    table[    80] =   1802195444;
		    table[    81] =    476864866;
		    table[    82] = -2056965928;
		    table[    83] =   -228458418;
		    table[    84] =   1812370925;
		    table[    85] =    453092731;
		    table[    86] = -2113342271;
		    table[    87] =   -183516073;
		    table[    88] =   1706088902;
		    table[    89] =    314042704;
		    table[    90] = -1950435094;
		    table[    91] =    -54949764;
		    table[    92] =   1658658271;
		    table[    93] =    366619977;
		    table[    94] = -1932296973;
		    table[    95] =    -69972891;
		    table[    96] =   1303535960;
		    table[    97] =    984961486;
		    table[    98] = -1547960204;
		    table[    99] =   -725929758;
		    table[   100] =   1256170817;
		    table[   101] =   1037604311;
		    table[   102] = -1529756563;
		    table[   103] =   -740887301;
		    table[   104] =   1131014506;
		    table[   105] =    879679996;
		    table[   106] = -1385723834;
		    table[   107] =   -631195440;
		    table[   108] =   1141124467;
		    table[   109] =    855842277;
		    table[   110] = -1442165665;
		    table[   111] =   -586318647;
		    table[   112] =   1342533948;
		    table[   113] =    654459306;
		    table[   114] = -1106571248;
		    table[   115] =   -921952122;
		    table[   116] =   1466479909;
		    table[   117] =    544179635;
		    table[   118] = -1184443383;
		    table[   119] =   -832445281;
		    table[   120] =   1591671054;
		    table[   121] =    702138776;
		    table[   122] = -1328506846;
		    table[   123] =   -942167884;
		    table[   124] =   1504918807;
		    table[   125] =    783551873;
		    table[   126] = -1212326853;
		    table[   127] = -1061524307;
		    table[   128] =   -306674912;
		    table[   129] = -1698712650;
		    table[   130] =     62317068;
		    table[   131] =   1957810842;
		    table[   132] =   -355121351;
		    table[   133] = -1647151185;
		    table[   134] =     81470997;
		    table[   135] =   1943803523;
		    table[   136] =   -480048366;
		    table[   137] = -1805370492;
		    table[   138] =    225274430;
		    table[   139] =   2053790376;
		    table[   140] =   -468791541;
		    table[   141] = -1828061283;
		    table[   142] =    167816743;
		    table[   143] =   2097651377;
		    table[   144] =   -267414716;
		    table[   145] = -2029476910;
		    table[   146] =    503444072;
		    table[   147] =   1762050814;
		    table[   148] =   -144550051;
		    table[   149] = -2140837941;
		    table[   150] =    426522225;
		    table[   151] =   1852507879;
		    table[   152] =    -19653770;
		    table[   153] = -1982649376;
		    table[   154] =    282753626;
		    table[   155] =   1742555852;
		    table[   156] =   -105259153;
		    table[   157] = -1900089351;
		    table[   158] =    397917763;
		    table[   159] =   1622183637;
		    table[   160] =   -690576408;
		    table[   161] = -1580100738;
		    table[   162] =    953729732;
		    table[   163] =   1340076626;
		    table[   164] =   -776247311;
		    table[   165] = -1497606297;
		    table[   166] =   1068828381;
		    table[   167] =   1219638859;
		    table[   168] =   -670225446;
		    table[   169] = -1358292148;
		    table[   170] =    906185462;
		    table[   171] =   1090812512;
		    table[   172] =   -547295293;
		    table[   173] = -1469587627;
		    table[   174] =    829329135;
		    table[   175] =   1181335161;
		    table[   176] =   -882789492;
		    table[   177] = -1134132454;
		    table[   178] =    628085408;
		    table[   179] =   1382605366;
		    table[   180] =   -871598187;
		    table[   181] = -1156888829;
		    table[   182] =    570562233;
		    table[   183] =   1426400815;
		    table[   184] =   -977650754;
		    table[   185] = -1296233688;
		    table[   186] =    733239954;
		    table[   187] =   1555261956;
		    table[   188] =  -1026031705;
		    table[   189] = -1244606671;
		    table[   190] =    752459403;
		    table[   191] =   1541320221;
		    table[   192] =  -1687895376;
		    table[   193] =  -328994266;
		    table[   194] =   1969922972;
		    table[   195] =     40735498;
		    table[   196] =  -1677130071;
		    table[   197] =  -351390145;
		    table[   198] =   1913087877;
		    table[   199] =     83908371;
		    table[   200] = -1782625662;
		    table[   201] =  -491226604;
		    table[   202] =   2075208622;
		    table[   203] =    213261112;
		    table[   204] = -1831694693;
		    table[   205] =  -438977011;
		    table[   206] =   2094854071;
		    table[   207] =    198958881;
		    table[   208] = -2032938284;
		    table[   209] =  -237706686;
		    table[   210] =   1759359992;
		    table[   211] =    534414190;
		    table[   212] = -2118248755;
		    table[   213] =  -155638181;
		    table[   214] =   1873836001;
		    table[   215] =    414664567;
		    table[   216] = -2012718362;
		    table[   217] =   -15766928;
		    table[   218] =   1711684554;
		    table[   219] =    285281116;
		    table[   220] = -1889165569;
		    table[   221] =  -127750551;
		    table[   222] =   1634467795;
		    table[   223] =    376229701;
		    table[   224] = -1609899400;
		    table[   225] =  -686959890;
		    table[   226] =   1308918612;
		    table[   227] =    956543938;
		    table[   228] = -1486412191;
		    table[   229] =  -799009033;
		    table[   230] =   1231636301;
		    table[   231] =   1047427035;
		    table[   232] = -1362007478;
		    table[   233] =  -640263460;
		    table[   234] =   1088359270;
		    table[   235] =    936918000;
		    table[   236] = -1447252397;
		    table[   237] =  -558129467;
		    table[   238] =   1202900863;
		    table[   239] =    817233897;
		    table[   240] = -1111625188;
		    table[   241] =  -893730166;
		    table[   242] =   1404277552;
		    table[   243] =    615818150;
		    table[   244] = -1160759803;
		    table[   245] =  -841546093;
		    table[   246] =   1423857449;
		    table[   247] =    601450431;
		    table[   248] = -1285129682;
		    table[   249] = -1000256840;
		    table[   250] =   1567103746;
		    table[   251] =    711928724;
		    table[   252] = -1274298825;
		    table[   253] = -1022587231;
		    table[   254] =   1510334235;
		    table[   255] =    755167117;
		    
	}
	/**
	 * Hashes the string's bytes in the platform default charset, so text with non-ASCII characters
	 * can hash differently on machines with different defaults; a null string throws
	 * NullPointerException.
	 */
	public static int hash(String str) {
		return hash(str.getBytes());
	}
	
	/**
	 * Folds each byte into a running 32-bit value that starts with all bits set and is inverted at
	 * the end; an empty array therefore returns -1 ^ 0xFFFFFFFF = 0.
	 */
	public static int hash(byte[] bytes){
		int crc =-1;
		for(int iter=0;iter<bytes.length;iter++){
			byte b = bytes[iter];
			// The low eight bits of crc XOR the byte pick a table entry, and the unsigned shift
			// drops the byte just consumed while bringing in zeros; widening a negative byte
			// sign-extends only bits that & 0xff then clears, so it indexes the same as its
			// unsigned value.
			crc =  (crc >>> 8) ^ table[(crc ^ b) & 0xff];
        }
		// XOR with all ones flips every bit, the same as ~crc, so the returned value is the
		// complement of the final running value.
		crc ^= 0xFFFFFFFF;
		return crc;
	}
	/**
	 * Chooses by length: a 4-byte array becomes its big-endian int squared, an 8-byte array
	 * becomes its big-endian long, and any other length becomes the 32-bit hash widened to long; a
	 * null array throws NullPointerException at src.length.
	 */
	public static long hashAddr(byte[] src){
		switch(src.length){
		case 4:
			int c = toInt(src);
			// c*c is computed in int arithmetic and wraps before being widened to long, so the
			// result stays within the int range: bytes {0,0,1,0} give 256*256 = 65536, but
			// {0,1,0,0} give 65536*65536 = 2^32, which wraps to 0.
			return c*c;
		case 8:
			return toLong(src);
		default:
			// The int from hash is sign-extended, so a hash with the top bit set becomes a
			// negative long.
			return hash(src);
		}
		
	}
	
	/**
	 * Reads the first four bytes as a big-endian int; masking each with 0xff stops sign extension,
	 * and because the shifted bytes never overlap, + gives the same as |. Example:
	 * {0x01,0x02,0x03,0x04} gives 0x01020304 = 16909060. Only indexes 0–3 are read, so a shorter
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	private static int toInt(byte[] buf) {
		int ch1 = (int) buf[0] & 0xff;
		int ch2 = (int) buf[1] & 0xff;
		int ch3 = (int) buf[2] & 0xff;
		int ch4 = (int) buf[3] & 0xff;
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}
	/**
	 * Reads the first eight bytes as a big-endian long; example {0,0,0,0,0,0,1,0} gives 256.
	 */
	private static long toLong(byte[] buf) {
		// Byte 0 needs no mask because its sign-extended bits are shifted out past bit 63; byte 4
		// is widened to long before shifting so 0xff << 24 cannot turn negative as an int; bytes
		// 5–7 stay below 2^24, so int arithmetic is enough for them.
		return ((long) buf[0] << 56) + ((long) (buf[1] & 255) << 48) + ((long) (buf[2] & 255) << 40)
				+ ((long) (buf[3] & 255) << 32) + ((long) (buf[4] & 255) << 24) + ((buf[5] & 255) << 16)
				+ ((buf[6] & 255) << 8) + ((buf[7] & 255) << 0);
	}
	/**
	 * Prints the hashes of two sample strings to standard output, using only hash(String).
	 */
	public static void main(String[] args){
		System.out.println(hash("hello world"));
		System.out.println(hash("**&^%hello world"));
	}
}

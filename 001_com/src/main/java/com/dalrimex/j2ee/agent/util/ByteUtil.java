package com.dalrimex.j2ee.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 *	Converts numbers and strings to and from byte arrays.
 *	Ints use little-endian order, longs big-endian order.
 */ 
public class ByteUtil {
	
	public static byte[] toBytes(int i) {
		byte[] result = new byte[4];
		result[0] = (byte) (i & 0x000000FF);
		result[1] = (byte) ((i & 0x0000FF00) >> 8);
		result[2] = (byte) ((i & 0x00FF0000) >> 16);
		result[3] = (byte) ((i & 0xFF000000) >> 24);
		return result;
	}

    public static void writeInt(ByteArrayOutputStream out, int i) throws IOException{
        byte[] b = toBytes(i);
        out.write(b,0,b.length);
    }

	public static byte[] toBytes(long i) {
		byte[] result = new byte[8];
		result[7] = (byte) i;
		result[6] = (byte) (i >>>= 8);
		result[5] = (byte) (i >>>= 8);
		result[4] = (byte) (i >>>= 8);
		result[3] = (byte) (i >>>= 8);
		result[2] = (byte) (i >>>= 8);
		result[1] = (byte) (i >>>= 8);
		result[0] = (byte) (i >>> 8);
		return result;
	}

    public static void writeLong(ByteArrayOutputStream out, long i) throws IOException{
        byte[] b = toBytes(i);
        out.write(b,0,b.length);
    }

	public static void writePadded(ByteArrayOutputStream out, byte[] bytes,
			int finalSize) throws IOException {
		if (bytes.length <= finalSize) {
			out.write(bytes, 0, bytes.length);
		} else {
			out.write(bytes, 0, finalSize);
		}

		int gapLength = finalSize - bytes.length;
		for (int i = 0; i < gapLength; i++) {
			out.write(0x00);
		}
	}

	public static int readInt(byte[] b)
	{
		return readIntAt( b, 0);		
	}
	
	/*
	 * reads a little-endian int at the given offset
	 */
    public static int readIntAt(byte[] bb, int offset){
        return (bb[offset+3] << 24) & 0xff000000 |
        	   (bb[offset+2] << 16) & 0x00ff0000 |
        	   (bb[offset+1] <<  8) & 0x0000ff00 |
        	   (bb[offset+0] <<  0) & 0x000000ff;
    }


    public static long readLong(byte[] b, int offset) {
        return (((long)b[7+offset]       ) & 0xffl     ) +
                (((long)b[6+offset] << 8 ) & 0xff00l   ) +
                (((long)b[5+offset] << 16) & 0xff0000l ) +
                (((long)b[4+offset] << 24) & 0xff000000l) +
                (((long)b[3+offset] << 32) & 0xff00000000l) +
                (((long)b[2+offset] << 40) & 0xff0000000000l) +
                (((long)b[1+offset] << 48) & 0xff000000000000l) +
                (((long)b[0+offset] << 56) & 0xff00000000000000l);

    }

	/*
	* read string from byte array, cut at the first padded 0x00  
	*/	
	@SuppressWarnings("deprecation")
	public static String readString(byte[] b,int offset){
		String str= new String(b,offset,b.length-offset);
		 int n = str.indexOf('\u0000');
	     if (n == -1) {
	         return str;
	     }
	     return str.substring(0, n);
	}

}

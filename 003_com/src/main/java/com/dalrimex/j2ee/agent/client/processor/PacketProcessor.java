/*
 * Base class for every request handler. Processor picks a subclass by protocol name, and the
 * caller may attach the client socket. process then fills inBytes with readRequest or
 * readReqeustSize and answers through sendResponse. Each response is a 54-byte header holding the
 * protocol name from offset 0, zero-padded, and the payload length as an int at
 * Constants.COMMON_HEADER_LEN, followed by the payload.
 */
package com.dalrimex.j2ee.agent.client.processor;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.util.ConvUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * <pre>
 * 설명 :  client와의 송수신 패킷 
 * </pre>
 * 
 */
public abstract class PacketProcessor {
	/**
	 * Holds the request body, replaced on each read. Subclasses parse it with ConvUtil.
	 */
	protected byte[] inBytes;
  protected String protocolName;
  private Socket client = null;

  public PacketProcessor(String protocolName)
  {
    this.protocolName = protocolName;
  }

  public abstract void process(BufferedInputStream bis, BufferedOutputStream bos, int requestDataSize)
    throws IOException;

  /**
   * Loops until exactly size bytes are in, since one read may return fewer. End of stream first
   * throws EOFException. A size of 0 leaves inBytes unchanged.
   */
  protected void readRequest(BufferedInputStream bis, BufferedOutputStream bos, int size) throws IOException {
    if (size == 0) {
    	return ;
    }
    inBytes = new byte[size];
    int off = 0;
    while (off < size) {
      int n = bis.read(inBytes, off, size - off);
      if (n < 0) {
        throw new EOFException();
      }
      off += n;
    }
  }
  
  /**
   * Makes a single read and returns how many bytes arrived, which may be fewer than size. Returns
   * -1 at end of stream, or when size is 0.
   */
  protected int readReqeustSize(BufferedInputStream bis, BufferedOutputStream bos, int size) throws IOException {
	    if (size == 0) {
	    	return -1;
	    }
	    inBytes = new byte[size];
	    return bis.read(inBytes);
  }

  protected void sendResponse(BufferedOutputStream bos, byte[] protocolStream)
    throws IOException
  {
    byte[] protocolNameByte = this.protocolName.getBytes();
    // header: protocol name from offset 0, payload length as 4 bytes at offset 50
    byte[] commonHeader = new byte[54];

    // The name's bytes must fit in the header ahead of the length field, or arraycopy throws.
    System.arraycopy(protocolNameByte, 0, commonHeader, 0, protocolNameByte.length);
    
	int len = 0;
	// A null or empty payload is sent as a header only, with length 0.
	if ( protocolStream != null && protocolStream.length != 0)  len = protocolStream.length ;
	System.arraycopy(ConvUtil.intToBytes(len),0,commonHeader,Constants.COMMON_HEADER_LEN,Constants.INTERGER_SIZE);
	
	bos.write(commonHeader);
	if ( protocolStream != null && protocolStream.length > 0)
		bos.write(protocolStream);
	bos.flush();
  }
  public void setClient(Socket inClient) {
  	client = inClient;
  }
  
  /**
   * Returns null until setClient has been called.
   */
  public String getClientIp(){
  	if ( client != null )
  		return client.getInetAddress().getHostAddress();
  	else 
  		return null;
  }

}

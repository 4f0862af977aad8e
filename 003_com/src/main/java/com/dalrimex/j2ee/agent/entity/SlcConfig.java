package com.dalrimex.j2ee.agent.entity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Holds a URI with a limit and a hit counter that hit raises by one; toString prints all three as
 * labelled lines.
 */
public class SlcConfig {

	public String  uri = "";
	public int   limit = 0;
	public int   cnt = 0;
	
	public SlcConfig(String sUri, int limit){
		this.uri = sUri;
		this.limit = limit;
	}
	
	@Override
	public String toString()
    {
        StringWriter writer = new StringWriter();
        PrintWriter buffer = new PrintWriter(writer);
        buffer.print("uri :");
        buffer.println(this.uri);
        buffer.print("limit :");
        buffer.println(this.limit);
        buffer.print("cnt :");
        buffer.println(this.cnt);
        return writer.toString();

    }
	
	/**
	 * No comparison with limit happens here.
	 */
	public void hit(){
		cnt++;
	}
	
}

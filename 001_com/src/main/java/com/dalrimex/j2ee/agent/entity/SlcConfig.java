/*
 * Pairs a URI prefix with a limit and a hit counter; hit() only increments cnt, unsynchronized,
 * and nothing here compares it with limit.
 */
package com.dalrimex.j2ee.agent.entity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SlcConfig {
    public String uri = "";
    public int limit = 0;
    public int cnt = 0;

    public SlcConfig(String perfix, int limit) {
        this.uri = perfix;
        this.limit = limit;
    }

    /*
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Produces three lines such as "uri :/a", "limit :5", "cnt :0", each ended by println's
        // line separator.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.print("uri :");
        pw.println(uri);
        pw.print("limit :");
        pw.println(limit);
        pw.print("cnt :");
        pw.println(cnt);
        return sw.toString();
    }

    public void hit() {
        cnt++;
    }
}

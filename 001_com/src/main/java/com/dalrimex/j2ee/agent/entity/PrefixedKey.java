/*
 * Holds a prefix/suffix pair with status flags; hash is the decimal String.hashCode of the
 * concatenation, so "a"+"bc" and "ab"+"c" get the same hash.
 */
package com.dalrimex.j2ee.agent.entity;

public class PrefixedKey {
    public String prefix = null;
    public boolean failed = false;
    public boolean closed = false;
    public String suffix = null;
    public String hash = null;
    public Exception lastError = null;

    public PrefixedKey(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
        StringBuffer sb = new StringBuffer();
        sb.append(prefix);
        sb.append(suffix);
        hash = Integer.toString(sb.toString().hashCode());
    }
}

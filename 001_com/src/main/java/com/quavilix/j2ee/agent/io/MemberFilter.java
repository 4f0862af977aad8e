/*
 * Describes which members of a class are selected, by bare name or by name plus descriptor, with a
 * "*" wildcard that selects all of them; a filter can also carry an int value per member. The
 * static parsers turn comma-separated "package.Class.member" strings into maps keyed by slash
 * class names, or into lists of filters that each carry a ClassNameMatcher. addToList then merges
 * further members into the first filter whose matcher accepts a class. Filters in such lists must
 * have nameMatcher set, and parseMemberList and addToListWithModifier both set it.
 */
package com.quavilix.j2ee.agent.io;

import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.ClassNameMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MemberFilter {

    public byte modifiers = 0;
    public ClassNameMatcher nameMatcher = null;
    
    /**
     * Values are "" for entries from addMember and Integer for entries from putValue; getValue
     * casts to Integer, so use it only on filters filled by putValue.
     */
    protected Map members = new HashMap();
    private boolean matchAll = false;
    private int matchValue;
    private boolean newOnly = false;

    public MemberFilter() {
    }
    public MemberFilter(boolean newOnly) {
        this.newOnly = newOnly;
    }

    public boolean matches(String name, String desc) {
        // The bare name is checked first, so an entry "read" selects every overload; then name
        // plus descriptor is checked, so "read(I)V" selects only that one.
        if (matchAll) {
            return true;
        }
        if (containsMember(name)) {
            return true;
        }
        return containsMember(name + desc);
    }

    public boolean containsMember(String member) {
        return members.containsKey(member);
    }

    public void addMember(String member) {
        if ("*".equals(member)) {
            matchAll = true;
        } else {
            members.put(member, "");
        }
    }
    
    public boolean isNewOnly() {
		return newOnly;
	}

    public void putValue(String member, int value) {
        if ("*".equals(member)) {
            // A wildcard value overrides every per-member value in getValue, whether that value
            // was set before or after it.
            matchAll = true;
            matchValue = value;
        } else {
            members.put(member, value);
        }
    }

    public int getValue(String member, String descriptor) {
        if (matchAll) {
            return matchValue;
        }
        Integer v = (Integer) members.get(member);
        if (v != null) {
            return v.intValue();
        }
        v = (Integer) members.get(member + descriptor);
        if (v != null) {
            return v.intValue();
        }
        // -1 means the member is not listed.
        return -1;
    }
    /**
     * 格式：a.b.c.Cls.a,a.b.c.Cls.d Make member map.
     * 
     * @param str
	 *            member list parts.
     * @return member map.
     */
    public static Map parseMemberMap(String str) {
        String[] parts = StringUtil.split(str, ',');
        Map map = new HashMap();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];

            // The last dot splits class from member: "a.b.Cls.m" yields key "a/b/Cls" and member
            // "m". Parts with no dot or with a leading dot (idx <= 0) are skipped. Unlike
            // parseMemberList, nothing is trimmed here.
            int idx = part.lastIndexOf(".");
            if (idx > 0) {
                String className = part.substring(0, idx).replace('.', '/');
                String memberName = part.substring(idx + 1);

                // Several parts for the same class accumulate into one filter.
                MemberFilter elem = (MemberFilter) map.get(className);
                if (elem == null) {
                    elem = new MemberFilter();
                    map.put(className, elem);
                }
                elem.addMember(memberName);
            }
        }
        return map;
    }
	/**
     * 格式：a.b.c.Cls.a,a.b.c.Cls.d Make member list.
     * 
     * @param str
	 *            member list parts.
     * @return member list.
     */
    public static List parseMemberList(String str) {
        String[] parts = StringUtil.split(str, ',');
        Map map = new HashMap();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];

            int idx = part.lastIndexOf(".");
            if (idx > 0) {
                String className = part.substring(0, idx).replace('.', '/').trim();
                String memberName = part.substring(idx + 1).trim();

                MemberFilter elem = (MemberFilter) map.get(className);
                if (elem == null) {
                    elem = new MemberFilter();
                    map.put(className, elem);
                }
                elem.addMember(memberName);
            }
        }
        List rtn = new ArrayList();
        // Each class key becomes the ClassNameMatcher of its filter; the list order follows
        // HashMap iteration and is unspecified.
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Entry e = (Entry) i.next();
            ((MemberFilter) e.getValue()).nameMatcher = new ClassNameMatcher(
                    (String) e.getKey());
            rtn.add(e.getValue());
        }
        return rtn;
    }

    /**
     * Unlike AsmHelper.addMember, the name is used as given, without turning dots into slashes.
     */
    public static void addToMap(Map members, String name, String member) {
        MemberFilter e = (MemberFilter) members.get(name);
        if (e == null) {
            e = new MemberFilter();
            members.put(name, e);
        }
        e.addMember(member);
    }
    public static void addToList(List ret, String cls, String member) {
        addToListWithModifier(ret, cls, member, (byte) 0);
    }
    public static void addToListWithModifier(List ret, String cls, String member, byte modifiers) {
        boolean found = false;
        // Only the first filter whose matcher accepts cls receives the member, and its modifiers
        // are left as they are; modifiers apply only when a new filter is created.
        for (int i = 0; i < ret.size(); i++) {
            MemberFilter mf = (MemberFilter) ret.get(i);
            if (mf.nameMatcher.matches(cls)) {
                mf.addMember(member);
                found = true;
                break;
            }
        }

        if (!found) {
            MemberFilter mf = new MemberFilter();
            mf.modifiers = modifiers;
            mf.nameMatcher = new ClassNameMatcher(cls);
            mf.addMember(member);
            ret.add(mf);
        }
    }

    /**
     * 格式：a.b.c,d,e Make a HashSet from comma split strings.
     * 
     * @param str
	 *            class name parts.
     * @return set of class name.
     */
    public static HashSet parseNameSet(String str) {
        List parts = StringUtil.getStringsToArrayList(str, ",");
        HashSet nameSet = new HashSet();

        if (parts == null) {
            return nameSet;
        }

        for (int i = 0; i < parts.size(); i++) {
            String part = (String) parts.get(i);

            // Dots become slashes before trimming, so " a.b.C " is stored as "a/b/C".
            part = part.replace('.', '/');
            nameSet.add(part.trim());
        }
        return nameSet;
    }

    /**
     * 解析字符串将其转为string map。
     * 
     * <pre>
     *       1. a.b.c.Cls.aa=A 
     *       2. a.d.aa.b.c=B
     * </pre>
     * 
     * <pre>
     * 
     *       1. entry o = { key = 'a/b/c/Cls', value='aa=A' }
     *       2. entry o = { key = 'a/d/aa/b', value='c=B' }
     * </pre>
     * 
     * @param str
	 *            map parts.
     * @return map.
     */
    public static Map parseNameMapping(String str) {
        String[] parts = StringUtil.split(str, ',');
        Map map = new HashMap();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            int idx = part.lastIndexOf(".");
            // A later part for the same class key replaces an earlier one.
            if (idx > 0) {
                map.put(part.substring(0, idx).replace('.', '/').trim(), part
                        .substring(idx + 1).trim());
            }
        }
        return map;
    }

    /**
     * 格式：a.b.c.Cls,a.b.c.C,a.b.c.ds Make a Set from comma split strings.
     * 
     * @param str
	 *            class parts.
     * @return set.
     */
    public static Set parseSlashNameSet(String str) {
        String[] parts = StringUtil.split(str, ',');
        Set set = new HashSet();
        for (int i = 0; i < parts.length; i++) {
            set.add(parts[i].replace('.', '/'));
        }
        return set;
    }
}

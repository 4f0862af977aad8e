/*
 * Holds rule names, optionally with int values, that decide whether an owner class and method name
 * match. Static parsers turn comma-separated 'package.Class.member' strings into maps, lists and
 * sets of rules, converting class names to slash form in most cases. A '*' name makes a rule match
 * everything. Rules kept in a list also carry a ClassNameMatcher and a kind byte, which
 * addToListWithKind uses to choose the rule a new name joins.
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
import java.util.Set;

/**
 * 해당 메서드가 hooking 할 대상인지 보관 및 판단합니다.
 * 
 */
public class MemberRule {

    /**
     * Set only by addToListWithKind when it creates a rule; rules made elsewhere keep 0.
     */
    public byte kind = 0;
    /**
     * Set by parseRules and addToListWithKind; addToListWithKind calls matches on every rule in
     * its list, so each rule there must have one.
     */
    public ClassNameMatcher    matcher = null;

    /**
     * Values are "" for names added by addMethod and Integer for names added by putValue; getValue
     * casts to Integer, so the names it reads must come from putValue.
     */
    protected Map<String, Object> methods = new HashMap<String, Object>();

    private boolean  matchAll = false;
    /**
     * Only putValue assigns this, so after addMethod("*") getValue returns 0.
     */
    private int matchAllValue;
    /**
     * Set only by the constructors; the no-argument constructor leaves it false.
     */
    private boolean  enabled;

    public MemberRule() {
        this.enabled = false;
    }

    public MemberRule(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 해당 메서드가 규정된것인지 판단합니다.
     * 
     * @param owner class name
     * @param mname method name
     * @return 규정된 메서드이면 true
     */
    public boolean matches(String owner, String mname) {
        // Matches when the owner alone is registered, which covers the whole class, or when owner
        // and method name joined without a separator are registered; for example, a/B with run is
        // looked up as a/Brun.
        if( matchAll ) return true;
        // name is classname + attribute
        if (hasName(owner) || hasName(owner + mname)) return true;
        return false;
    }

    /**
     * 해당 이름이 규정된것인지 판단합니다.
     * 
     * @param name 규정명
     * @return 규정된 이름이면 true
     */
    public boolean hasName(String name) {
        return methods.containsKey(name);
    }

    /**
     * 규정을 추가합니다. "*" 이면 모든 이름이 규정된것으로 봅니다.
     * 
     * @param name 규정명
     */
    public void addMethod(String name) {
        if ("*".equals(name)) {
            matchAll = true;
        }
        else methods.put(name, "");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void putValue(String param, int value) {
        if ("*".equals(param)) {
            matchAll = true;
            matchAllValue = value;
        } else
        methods.put(param, new Integer(value));
    }

    /**
     * Lookup order is the match-all value, then owner, then owner+mname; -1 means there is no
     * entry.
     */
    public int getValue(String owner, String mname) {
        if( matchAll ) return matchAllValue;
        Integer value = (Integer) methods.get(owner);
        if (value != null) return value.intValue();
        value = (Integer) methods.get(owner + mname);
        if (value != null) return value.intValue();
        return -1;
    }

    /**
     * Splits on commas and uses the last dot to separate class from member, so
     * 'java.io.File.delete,java.io.File.exists' yields one rule under java/io/File holding delete
     * and exists. Tokens with no dot or a leading dot are skipped, and whitespace is kept.
     */
    public static Map parseClassMethods(String classesAndMethod) {
        String arr[] = StringUtil.split(classesAndMethod, ',');
        Map<String, MemberRule> map = new HashMap<String, MemberRule>();

        for (int i = 0; i < arr.length; i++) {
            String classAndMethod = arr[i];
            int dot = classAndMethod.lastIndexOf(".");
            if (dot > 0) {
                String classname = classAndMethod.substring(0, dot).replace('.', '/');
                String name = classAndMethod.substring(dot + 1);

                MemberRule mrule = map.get(classname);
                if (mrule == null) {
                    mrule = new MemberRule();
                    map.put(classname, mrule);
                }
                mrule.addMethod(name);
            }
        }
        return map;
    }
    
    /**
     * 스트링에서 MemberRule 의 리스트를 파싱합니다.
     */
    public static List parseRules(String classesAndMethod) {
        String arr[] = StringUtil.split(classesAndMethod, ',');
        Map<String, MemberRule> map = new HashMap<String, MemberRule>();

        for (int i = 0; i < arr.length; i++) {
            String classAndMethod = arr[i];
            int dot = classAndMethod.lastIndexOf(".");
            if (dot > 0) {
                // Unlike parseClassMethods, this trims both the class part and the member part.
                String classname = classAndMethod.substring(0, dot).replace('.', '/').trim();
                String name = classAndMethod.substring(dot + 1).trim();
                MemberRule mrule = map.get(classname);
                if (mrule == null) {
                    mrule = new MemberRule();
                    map.put(classname, mrule);
                }
                mrule.addMethod(name);
            }
        }
        List list = new ArrayList();
        Iterator i = map.entrySet().iterator();
        while( i.hasNext() ) {
        	Map.Entry e = (Map.Entry) i.next();
        	MemberRule mr = (MemberRule) e.getValue();
        	String k = (String) e.getKey();
        	// Each rule's matcher is built from its slash-form class key; list order follows
        	// HashMap iteration and is not defined.
        	mr.matcher = new ClassNameMatcher(k);
        	list.add(e.getValue());
        }
        return list;
    }
    
    /**
     * Uses classname exactly as given, with no dot-to-slash conversion.
     */
    public static void addToMap(Map map , String classname , String name) {
        MemberRule mrule = (MemberRule) map.get(classname);
        if (mrule == null) {
            mrule = new MemberRule();
            map.put(classname, mrule);
        }
        mrule.addMethod(name);
    }
    
    public static void addToList(List list , String classname , String name) {
        addToListWithKind(list, classname, name, (byte) 0);
    }
    
    /**
     * The first rule whose matcher accepts classname takes the name and keeps its own kind; only a
     * new rule, appended at the end, receives the kind argument.
     */
    public static void addToListWithKind(List list , String classname , String name , byte kind) {
        for( int i = 0 ; i < list.size() ; i++ ) {
            MemberRule mrule = (MemberRule) list.get(i);
            if( mrule.matcher.matches(classname) ) {
                mrule.addMethod(name);
                return;
            }
        }
        MemberRule mrule = new MemberRule();
        mrule.kind = kind;
        mrule.matcher = new ClassNameMatcher(classname);
        mrule.addMethod(name);
        list.add(mrule);
    }

    public static HashSet parseSet(String content) {
        List enumeration = StringUtil.getStringsToArrayList(content, ",");
        HashSet set = new HashSet();
        // A null token list yields an empty set rather than null.
        if (enumeration == null) {
        	return set;
        }
        for(int i = 0 ; i < enumeration.size() ; i++) {
            String token = (String) enumeration.get(i);
            set.add(token.replace('.', '/').trim());
        }
        return set;
    }
    

    /**
     * Keeps one member per class, so a later token replaces an earlier one for the same class:
     * 'a.B.x,a.B.y' maps a/B to y.
     */
    public static Map parseMap(String content) {
        String arr[] = StringUtil.split(content, ',');
        Map<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < arr.length; i++) {
            String classAndMethod = arr[i];
            int dot = classAndMethod.lastIndexOf(".");
            if (dot > 0) {
                String classname = classAndMethod.substring(0, dot).replace('.', '/').trim();
                String name = classAndMethod.substring(dot + 1).trim();
                map.put(classname, name);
            }
        }
        return map;
    }

    /**
     * Converts every token, with or without a dot, and does not trim.
     */
    public static Set parseSlashSet(String content) {
        String arr[] = StringUtil.split(content, ',');
        Set<String> set = new HashSet<String>();

        for (int i = 0; i < arr.length; i++) {
            String classAndMethod = arr[i];
            set.add(classAndMethod.replace('.', '/'));
        }
        return set;
    }

}

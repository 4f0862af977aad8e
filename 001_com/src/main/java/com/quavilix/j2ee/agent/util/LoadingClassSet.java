/*
 * A process-wide registry of class-loading records keyed by class name, created lazily by
 * getInstance. Loaders report each load through update, which skips names matching a configured
 * ignore pattern, counts the load and records the byte size. set later compares instrumented bytes
 * against that size to mark injection.
 */
package com.quavilix.j2ee.agent.util;

import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class loading threads call this at once, so each method holds the lock.
 */
public class LoadingClassSet {
    private Map loadClasses = new HashMap();
    private static LoadingClassSet instance = null;
    private LoadingClassSet() {
    }

    public static synchronized LoadingClassSet getInstance() {
        if (instance == null) {
            instance = new LoadingClassSet();
        }
        return instance;
    }

    public synchronized void put(String name, LoadClass loadClass) {
        // The first record for a name wins and later puts are ignored, unlike demo, which always
        // replaces.
        if (!loadClasses.containsKey(name)) {
            loadClasses.put(name, loadClass);
        }
    }

    public synchronized void update(String name, String jarfile, boolean isinjection, byte[] b) {
        // A pattern matches as a substring anywhere in the name, e.g. pattern "Proxy" skips
        // "a.b.$Proxy12".
        if (Config.loadingClassIgnorePattens != null) {
            for (int i = 0; i < Config.loadingClassIgnorePattens.size(); i++) {
                if (name.indexOf((String) Config.loadingClassIgnorePattens.get(i)) > -1)
                    return;
            }
        }
        LoadClass loadClass = (LoadClass) loadClasses.get(name);
        if (loadClass == null) {
            loadClass = new LoadClass(name, jarfile);
            loadClasses.put(name, loadClass);
        }
        loadClass.loadingCount++;
        loadClass.setInjection(isinjection);
        // Size and instrumented size both start as the incoming byte length, or 0 for null bytes,
        // so set can later detect growth.
        loadClass.setSize(b != null ? b.length : 0);
        loadClass.setInstSize(b != null ? b.length : 0);
    }

    public synchronized void set(String name, boolean isinjection, byte[] b) {
        LoadClass loadClass = (LoadClass) loadClasses.get(name);
        if (loadClass != null) {
            // Injection is true only when the new bytes are longer than the recorded size, e.g.
            // 1200 against 1000 gives true and 1000 against 1000 gives false; null bytes give
            // false and an instrumented size of 0.
            loadClass.setInjection(b != null ? (b.length > loadClass.getSize() ? true : false) : false);
            loadClass.setInstSize(b != null ? b.length : 0);
        }
    }

    public synchronized List toList() {
        return new ArrayList(loadClasses.values());
    }

    public synchronized boolean isAPC(String name) {
        LoadClass lc = (LoadClass) loadClasses.get(name);
        // An unknown name returns false.
        return lc != null ? lc.isWebAppClass() : false;
    }

    public synchronized LoadClass get(String name) {
        return (LoadClass) loadClasses.get(name);
    }

    public synchronized void demo(LoadClass lic){
        loadClasses.put(lic.getClassName(),lic);
    }

}

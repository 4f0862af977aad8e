/*
 * Finds the dynamic-profile config item that applies to a class described by a ClassDesc, using
 * the item list held by the wrapped DynamicProfileConfig. match picks one item by trying gubun
 * values in a fixed priority order. classNameMatch only asks whether any item matches the class
 * name.
 */
package com.quavilix.j2ee.agent.asm.config;

import com.quavilix.j2ee.agent.ClassDesc;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfigItem;

import java.util.List;

/**
 * 此工具检测指定 className 是否为要 Profile 的对象
 */
public class DynamcProfileWarpConf {
    final DynamicProfileConfig config;

    public DynamcProfileWarpConf( DynamicProfileConfig config ) {
        this.config = config;
    }


    /**
     * Scans the item list once per gubun value, in the order 4, 3, 2, 1, and returns the first
     * item whose match succeeds. Gubun 4 items are tried only when isFilter is set, and that same
     * flag is passed to every match call. Items with any other gubun are never returned. Example:
     * if a gubun 2 item at index 0 and a gubun 3 item at index 5 both match, the gubun 3 item
     * wins.
     */
    public DynamicProfileConfigItem match( ClassDesc classDesc ) {
        List items = config.getDynamicProfileConfigItemList();

        if ( config.isFilter ) {
            for ( int i = 0; i < items.size(); i++ ) {
                DynamicProfileConfigItem dpci = (DynamicProfileConfigItem) items.get( i );
                if ( dpci.gubun == 4 ) {
                    if ( dpci.match( classDesc, config.isFilter ) ) {
                        return dpci;
                    }
                }
            }
        }


        for ( int i = 0; i < items.size(); i++ ) {
            DynamicProfileConfigItem dpci = (DynamicProfileConfigItem) items.get( i );
            if ( dpci.gubun == 3 ) {
                if ( dpci.match( classDesc, config.isFilter ) ) {
                    return dpci;
                }
            }
        }


        for ( int i = 0; i < items.size(); i++ ) {
            DynamicProfileConfigItem dpci = (DynamicProfileConfigItem) items.get( i );
            if ( dpci.gubun == 2 ) {
                if ( dpci.match( classDesc, config.isFilter ) ) {
                    return dpci;
                }
            }
        }

        for ( int i = 0; i < items.size(); i++ ) {
            DynamicProfileConfigItem dpci = (DynamicProfileConfigItem) items.get( i );
            if ( dpci.gubun == 1 ) {
                if ( dpci.match( classDesc, config.isFilter ) ) {
                    return dpci;
                }
            }
        }
       

        // Null means no item matched, and DynamicProfileCV then leaves the method unwrapped.
        return null;
    }


    /**
     * Returns true at the first item whose classNameMatch succeeds, ignoring gubun and isFilter;
     * an empty list gives false.
     */
    public boolean classNameMatch( ClassDesc classDesc ) {
        List items = config.getDynamicProfileConfigItemList();

        for ( int i = 0; i < items.size(); i++ ) {
            DynamicProfileConfigItem dpci = (DynamicProfileConfigItem) items.get( i );
            if ( dpci.classNameMatch( classDesc ) ) {
                return true;
            }
        }

        return false;
    }
}

/*
 * A daemon thread calls Config.licenseExpireChk every 60 seconds, with the first check made after
 * the first full sleep.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.codec.Sleeper;

public class LicenseCheckThread extends Thread {

    public  LicenseCheckThread(String Name) {
        super.setName(Name);
        this.setDaemon(true);
    }

    public void run() {
        long time = 60000;
        while (true) {
            Sleeper.sleep(time);
            Config.licenseExpireChk();
        }
    }
}

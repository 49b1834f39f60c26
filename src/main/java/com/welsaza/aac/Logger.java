package com.welsaza.aac;

/**
 * A very simple switchable Logging tool.
 */
public class Logger {

    public static boolean doLog = false;

    /**
     * Checks doLog itself, so unguarded calls print nothing while logging is off.
     */
    static void debug(String msg) {
        if(doLog) {
            System.out.print("aac-dbg: ");
            System.out.println(msg);
        }
    }
}

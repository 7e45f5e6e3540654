package com.ibm.jsse2;

import java.util.Locale;

/**
 * Debug output, switched on by the standard javax.net.debug system property: "all" turns on
 * every option, any other value the options that it names.
 */
final class Debug {

    private static final String OPTIONS =
            System.getProperty("javax.net.debug", "").toLowerCase(Locale.ENGLISH);

    private Debug() {
    }

    /** Returns a Debug object when debugging is on for the option, null otherwise. */
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        if (OPTIONS.isEmpty()) {
            return false;
        }
        return OPTIONS.equals("all") || OPTIONS.contains(option.toLowerCase(Locale.ENGLISH));
    }

    void println(String message) {
        System.out.println(message);
    }
}

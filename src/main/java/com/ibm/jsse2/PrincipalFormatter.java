package com.ibm.jsse2;

import java.security.Principal;

/**
 * Formats a principal as the host name that it names.
 */
public final class PrincipalFormatter {

    private PrincipalFormatter() {
    }

    /** {@code service/host@REALM} gives {@code host}; a plain name stays as it is. */
    public static String format(Principal principal) {
        String name = principal.getName();
        int slash = name.indexOf('/');
        if (slash < 0) {
            return name;
        }
        int at = name.indexOf('@', slash);
        return name.substring(slash + 1, at < 0 ? name.length() : at);
    }
}

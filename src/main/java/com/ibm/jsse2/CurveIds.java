package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The TLS named-curve ids of the curves that the policy checks know.
 */
final class CurveIds {

    private static final String[] NAMES = { "secp256r1", "secp384r1", "secp521r1" };
    private static final int[] IDS = { 23, 24, 25 };
    private static final ECParameterSpec[] SPECS = new ECParameterSpec[NAMES.length];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            try {
                AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
                params.init(new ECGenParameterSpec(NAMES[i]));
                SPECS[i] = params.getParameterSpec(ECParameterSpec.class);
            } catch (GeneralSecurityException e) {
                // curve not offered: it has no id here
            }
        }
    }

    private CurveIds() {
    }

    /** The named-curve id of the parameters, or -1 for a curve that is not known. */
    static int idOf(ECParameterSpec spec) {
        for (int i = 0; i < SPECS.length; i++) {
            if (SPECS[i] != null && SPECS[i].getCurve().equals(spec.getCurve())
                    && SPECS[i].getOrder().equals(spec.getOrder())) {
                return IDS[i];
            }
        }
        return -1;
    }
}

// Stand-in for Tink's helper: its static calls throw the errors the builders report, and an
// instance serves as the logger that KeyStateHolder.logFormatted checks for.
package com.google.crypto.tink.shaded.protobuf;

import java.security.GeneralSecurityException;

public class s0_2 {
    public static void s(String message) throws GeneralSecurityException {
        throw new GeneralSecurityException(message);
    }

    public static void v(Object key, String prefix) throws GeneralSecurityException {
        throw new GeneralSecurityException(prefix + key);
    }

    public static void r(Object value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }
}

// Stand-in for a helper in Tink's package: its static calls throw the errors the builders report,
// and an instance serves as the logger that KeyStateHolder.logFormatted checks for.
package com.google.crypto.tink.shaded.protobuf;

import java.security.GeneralSecurityException;

public class Diagnostics {
    public static void throwSecurityError(String message) throws GeneralSecurityException {
        throw new GeneralSecurityException(message);
    }

    public static void throwSecurityError(Object subject, String prefix) throws GeneralSecurityException {
        throw new GeneralSecurityException(prefix + subject);
    }

    public static void throwIllegalState(Object value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }
}

package unnamed;

import android.security.keystore.KeyGenParameterSpec;

public final class Api24Helper {
    /** A new fingerprint enrolment invalidates the key. */
    public static void configureUserAuth(KeyGenParameterSpec.Builder spec) { spec.setInvalidatedByBiometricEnrollment(true); }
}

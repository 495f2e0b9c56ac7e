package unnamed;

import javax.crypto.Cipher;

/**
 * Result of one biometric prompt. onError gets "" for a cancel, which the callers keep silent.
 */
public interface BiometricCallback {
    void onSuccess(Cipher cipher);

    void onError(String message);
}

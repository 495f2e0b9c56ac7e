/*
 * Pairs the AuthListener fixed at construction with two authentication callbacks that are assigned
 * later.
 */
package unnamed;

import android.hardware.biometrics.BiometricPrompt;

public final class CallbackHolder {
    public AuthCallbackBridge cryptoCallback;
    public BiometricPrompt.AuthenticationCallback authCallback;

    public final AuthListener host;

    public CallbackHolder(AuthListener host) {
        this.host = host;
    }
}

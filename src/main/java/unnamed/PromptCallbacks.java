package unnamed;

import android.hardware.biometrics.BiometricPrompt;

import javax.crypto.Cipher;

/**
 * Hands a prompt result to the helper's callback once; the callback is taken before the call.
 */
public final class PromptCallbacks {
    public final BiometricPromptHelper helper;

    public PromptCallbacks(BiometricPromptHelper helper) {
        this.helper = helper;
    }

    /** The authenticated cipher is the one the helper launched the prompt with. */
    public final void onSuccess() {
        BiometricCallback callback = (BiometricCallback) helper.callback;
        Cipher cipher = (Cipher) helper.cipher;
        helper.callback = null;
        helper.cipher = null;
        if (callback != null) callback.onSuccess(cipher);
    }

    /**
     * Cancellation by the system or the user and 13 (negative button) are silent: the message is
     * "".
     */
    public final void onError(int code, CharSequence message) {
        BiometricCallback callback = (BiometricCallback) helper.callback;
        helper.callback = null;
        helper.cipher = null;
        if (callback != null) callback.onError(code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED || code == 13 ? "" : String.valueOf(message));
    }
}

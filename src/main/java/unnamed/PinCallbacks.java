package unnamed;

import javax.crypto.Cipher;

/**
 * Hands a prompt result to the helper's callback once; the callback is taken before the call.
 */
public final class PinCallbacks {
    public final BiometricPromptHelper helper;

    public PinCallbacks(BiometricPromptHelper helper) {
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
     * 5 (cancelled), 10 (cancelled by the user) and 13 (negative button) are silent: the message
     * is "".
     */
    public final void onError(int code, CharSequence message) {
        BiometricCallback callback = (BiometricCallback) helper.callback;
        helper.callback = null;
        helper.cipher = null;
        if (callback != null) callback.onError(code == 5 || code == 10 || code == 13 ? "" : String.valueOf(message));
    }
}

package unnamed;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

/**
 * One running prompt: its cancellation signal and the platform callback. Each result removes
 * its tag and goes to the model's callbacks.
 */
public final class BiometricFragment extends BiometricPrompt.AuthenticationCallback implements DialogInterface.OnClickListener {
    public final CancellationSignal signal = new CancellationSignal();
    public final FragmentActivityHost manager;
    public final BiometricViewModel model;
    public final CharSequence negativeButtonText;

    public BiometricFragment(FragmentActivityHost manager, BiometricViewModel model, CharSequence negativeButtonText) {
        this.manager = manager;
        this.model = model;
        this.negativeButtonText = negativeButtonText;
    }

    public final void cancelAuthentication(int reason) {
        signal.cancel();
        manager.tags.remove("androidx.biometric.BiometricFragment", this);
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        manager.tags.remove("androidx.biometric.BiometricFragment", this);
        model.callbacks.onSuccess();
    }

    /** A missing message is replaced with the text for the code. */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        manager.tags.remove("androidx.biometric.BiometricFragment", this);
        model.callbacks.onError(errorCode, errString != null ? errString : FontCompatHelper.getBiometricErrorString(manager.host.activity, errorCode));
    }

    /** The negative button: 13, as the support library reports it. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        manager.tags.remove("androidx.biometric.BiometricFragment", this);
        model.callbacks.onError(13, negativeButtonText);
    }
}

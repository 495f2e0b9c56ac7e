package unnamed;

import android.hardware.biometrics.BiometricPrompt;

import ru.calrafen.app.MainActivity;

/**
 * Launches the platform biometric prompt for a cipher. The prompt is tagged in the fragment
 * manager before it starts, so a launch failure can find and cancel it.
 */
public final class PinFlow {
    public FragmentActivityHost fragmentManager;

    public final void authenticate(PromptInfo info, ActionModeWrapper crypto) {
        MainActivity activity = fragmentManager.host.activity;
        PinViewModel model = (PinViewModel) new StyledAttributes(activity).get(PinViewModel.class);
        BiometricFragment fragment = new BiometricFragment(fragmentManager, model, info.negativeButtonText);
        FragmentActivityHost manager = fragmentManager;
        // The fragment is added as a transaction and run at once, as the prompt needs it tagged.
        manager.pendingActions.add(() -> manager.tags.put("androidx.biometric.BiometricFragment", fragment));
        manager.execPendingActions(true);
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(info.title)
                .setSubtitle(info.subtitle)
                .setNegativeButton(info.negativeButtonText, model.activityHelper, fragment)
                .setAllowedAuthenticators(info.allowedAuthenticators)
                .build();
        prompt.authenticate(new BiometricPrompt.CryptoObject(crypto.cipher), fragment.signal, model.activityHelper, fragment);
    }
}

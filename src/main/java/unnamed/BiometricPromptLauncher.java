package unnamed;

import android.hardware.biometrics.BiometricPrompt;

import ru.calrafen.app.MainActivity;

/**
 * Launches the platform biometric prompt for a cipher. The prompt is tagged in the fragment
 * manager before it starts, so a launch failure can find and cancel it.
 */
public final class BiometricPromptLauncher {
    public FragmentActivityHost fragmentManager;

    public final void authenticate(PromptInfo info, ActionModeWrapper crypto) {
        MainActivity activity = fragmentManager.host.activity;
        BiometricViewModel model = (BiometricViewModel) new StyledAttributes(activity).get(BiometricViewModel.class);
        BiometricFragment fragment = new BiometricFragment(fragmentManager, model, info.negativeButtonText);
        // The fragment is added as a transaction and run at once, as the prompt needs it tagged.
        fragmentManager.pendingActions.add(() -> fragmentManager.tags.put("androidx.biometric.BiometricFragment", fragment));
        fragmentManager.execPendingActions(true);
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(info.title)
                .setSubtitle(info.subtitle)
                .setNegativeButton(info.negativeButtonText, model.executor, fragment)
                .setAllowedAuthenticators(info.allowedAuthenticators)
                .build();
        prompt.authenticate(new BiometricPrompt.CryptoObject(crypto.cipher), fragment.signal, model.executor, fragment);
    }
}

/*
 * Runs one of three jobs chosen by mode. The type of target depends on the mode, so pairing a mode
 * with the wrong target fails with a ClassCastException at the cast. Any mode other than 3 or 4
 * falls to the default branch.
 */
package unnamed;

/**
 * 3 (executor) turns biometrics off, 4 (executor) wipes the stored credentials, 5 tells the user
 * that biometrics are connected (target is the enrolment callback).
 */
public final class ResetTask implements Runnable {
    public final int mode;
    public final Object target;

    public ResetTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 3: {
                PinLoginController controller = (PinLoginController) target;
                controller.credentials.clearBiometricCredential();
                // The credential is cleared on the executor first, and only then is the UI
                // follow-up queued, so the UI already sees it gone.
                controller.runOnUi(new DeferredAction(controller, 2));
                break;
            }
            case 4:
                ((CredentialStore) target).clearCredentials();
                break;
            default: {
                // Here target must be a CredentialStore whose payload holds the
                // PinLoginController.
                PinLoginController controller = (PinLoginController) ((CredentialStore) target).payload;
                controller.setBusy(false);
                controller.showMessage("Биометрия подключена. PIN остаётся запасным способом входа.");
                break;
            }
        }
    }
}

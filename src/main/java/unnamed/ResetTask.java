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
                PinLoginController c = (PinLoginController) target;
                c.credentials.clearBiometricCredential();
                c.runOnUi(new DeferredAction(c, 2));
                break;
            }
            case 4:
                ((CredentialStore) target).clearCredentials();
                break;
            default: {
                PinLoginController c = (PinLoginController) ((CredentialStore) target).payload;
                c.setBusy(false);
                c.showMessage("Биометрия подключена. PIN остаётся запасным способом входа.");
                break;
            }
        }
    }
}

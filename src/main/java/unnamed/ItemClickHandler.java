package unnamed;

import android.content.DialogInterface;

/**
 * Mode 1 is the PIN settings list (change, biometrics on/off, turn off). Modes 2-4 are what each
 * item does once the current PIN has given the device token.
 */
public final class ItemClickHandler implements DialogInterface.OnClickListener, PinCallback {
    public final PinLoginController controller;
    public final int mode;

    public ItemClickHandler(PinLoginController controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PinLoginController c = controller;
        if (which == 1 && c.credentials.hasBiometricCredential()) {
            // Turning biometrics off needs no token.
            c.setBusy(true);
            c.executor.execute(new ResetTask(3, c));
            return;
        }
        c.confirmCurrentPin(new ItemClickHandler(c, which + 2));
    }

    @Override
    public final void accept(Object token) {
        PinLoginController c = controller;
        switch (mode) {
            case 2:
                c.showLengthDialog(true, new PayloadTask(c, token, 5));
                break;
            case 3:
                c.enableBiometrics((String) token);
                break;
            default:
                c.setBusy(true);
                c.executor.execute(new SessionTask(c, (String) token, 2));
                break;
        }
    }
}

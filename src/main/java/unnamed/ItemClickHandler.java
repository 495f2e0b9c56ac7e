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
        if (which == 1 && controller.credentials.hasBiometricCredential()) {
            // Turning biometrics off needs no token.
            controller.setBusy(true);
            controller.executor.execute(new ResetTask(3, controller));
            return;
        }
        controller.confirmCurrentPin(new ItemClickHandler(controller, which + 2));
    }

    @Override
    public final void accept(Object token) {
        switch (mode) {
            case 2:
                controller.showLengthDialog(true, new PayloadTask(controller, token, 5));
                break;
            case 3:
                controller.enableBiometrics((String) token);
                break;
            default:
                controller.setBusy(true);
                controller.executor.execute(new SessionTask(controller, (String) token, 2));
                break;
        }
    }
}

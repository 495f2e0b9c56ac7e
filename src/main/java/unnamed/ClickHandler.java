package unnamed;

import android.view.View;

/**
 * Lock screen buttons: 0 PIN, 1 biometrics, 2 forgotten PIN (the stored PIN is wiped once the
 * login page is reached).
 */
public final class ClickHandler implements View.OnClickListener {
    public final PinLoginController controller;
    public final int mode;

    public ClickHandler(PinLoginController controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                controller.submitPin();
                break;
            case 1:
                controller.startBiometricLogin();
                break;
            default:
                controller.resetOnLogin = true;
                controller.startRelogin();
                break;
        }
    }
}

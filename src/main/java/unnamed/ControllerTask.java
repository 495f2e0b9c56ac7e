package unnamed;

import android.view.View;

import javax.crypto.Cipher;

/**
 * Controller steps that need nothing but the controller. 3 and 10 run on the executor, the rest
 * on the UI thread.
 */
public final class ControllerTask implements Runnable {
    public final PinLoginController controller;
    public final int mode;

    public ControllerTask(PinLoginController controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 3:
                // The decrypt cipher for the biometric login; the prompt itself starts on the UI
                // thread.
                try {
                    Cipher cipher = controller.credentials.createBiometricCipher(false);
                    controller.runOnUi(new PayloadTask(controller, cipher, 0));
                } catch (Exception e) {
                    controller.onDeviceAccessError("prepare_open", e);
                }
                break;
            case 4:
                controller.showLoginScreen();
                break;
            case 7:
                controller.setBusy(false);
                if (controller.biometricButton != null) controller.biometricButton.setVisibility(View.GONE);
                controller.showMessage("Биометрию не удалось использовать, и она отключена. Входите по PIN или подключите биометрию заново в настройках.");
                break;
            case 8:
                // A 401 or a broken stored credential: both are already wiped. The message goes to the
                // relogin screen.
                controller.setBusy(false);
                controller.startRelogin();
                controller.showMessage("Быстрый вход недоступен. Войдите с логином и паролем.");
                break;
            case 10:
                // Setup is started off the UI thread with busy set; the portal is asked only after
                // the new PIN is entered, so the first step goes straight back to the UI.
                controller.runOnUi(new ControllerTask(controller, 11));
                break;
            default:
                // Setup without a PIN: length, then the new PIN twice, then enrolment.
                controller.setBusy(false);
                controller.showLengthDialog(false, new PayloadTask(controller, null, 5));
                break;
        }
    }
}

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
        PinLoginController c = controller;
        switch (mode) {
            case 3:
                // The decrypt cipher for the biometric login; the prompt itself starts on the UI
                // thread.
                try {
                    Cipher cipher = c.credentials.createBiometricCipher(false);
                    c.runOnUi(new PayloadTask(c, cipher, 0));
                } catch (Exception e) {
                    c.onDeviceAccessError("prepare_open", e);
                }
                break;
            case 4:
                c.showLoginScreen();
                break;
            case 7:
                c.setBusy(false);
                if (c.biometricButton != null) c.biometricButton.setVisibility(View.GONE);
                c.showMessage("Биометрию не удалось использовать, и она отключена. Входите по PIN или подключите биометрию заново в настройках.");
                break;
            case 8:
                // A 401 or a broken stored credential: both are already wiped. The message goes to the
                // relogin screen.
                c.setBusy(false);
                c.startRelogin();
                c.showMessage("Быстрый вход недоступен. Войдите с логином и паролем.");
                break;
            case 10:
                // Setup is started off the UI thread with busy set; the portal is asked only after
                // the new PIN is entered, so the first step goes straight back to the UI.
                c.runOnUi(new ControllerTask(c, 11));
                break;
            default:
                // Setup without a PIN: length, then the new PIN twice, then enrolment.
                c.setBusy(false);
                c.showLengthDialog(false, new PayloadTask(c, null, 5));
                break;
        }
    }
}

/*
 * Moves one value through the PIN and biometric login steps, passing work between the controller's
 * executor and runOnUi. Modes 1 and 3 turn a cipher or a PIN into the device token, and login then
 * posts the portal response back as mode 2. Errors go back to the controller through its own
 * handlers.
 */
package unnamed;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Controller steps that carry one value. 1, 3 and 5 run on the executor (network and key
 * work), the rest on the UI thread. Mode 0 is also the callback of the biometric login prompt,
 * and mode 5 the callback of the new-PIN dialog.
 */
public final class PayloadTask implements Runnable, PinCallback, BiometricCallback {
    public final PinLoginController controller;
    public final Object payload;
    public final int mode;
    /**
     * Set by accept just before the task is queued; only mode 5 reads it.
     */
    public char[] pin;

    public PayloadTask(PinLoginController controller, Object payload, int mode) {
        this.controller = controller;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // While a relock is pending or the controller is paused, no prompt is shown and
                // only busy is cleared.
                if (!controller.relockPending && !controller.paused) controller.biometrics.authenticate((Cipher) payload, false, this);
                else controller.setBusy(false);
                break;
            case 1: {
                String token;
                try {
                    token = controller.credentials.unwrapBiometricId((Cipher) payload);
                } catch (Exception e) {
                    // An unwrap failure is reported and no login is tried.
                    controller.onDeviceAccessError("open", e);
                    break;
                }
                login(token);
                break;
            }
            case 2:
                controller.onLoginSuccess((JSONObject) payload);
                break;
            case 3: {
                String token;
                try {
                    token = controller.credentials.unlockWithPin((char[]) payload);
                } catch (RetryLimitException e) {
                    // A refused PIN from the lock screen is LoginErrorTask mode 0.
                    controller.runOnUi(new LoginErrorTask(controller, e, 0));
                    break;
                } catch (CredentialInvalidatedException e) {
                    controller.runOnUi(new ControllerTask(controller, 8));
                    break;
                } catch (Exception e) {
                    controller.handleSessionError(e);
                    break;
                }
                login(token);
                break;
            }
            case 4:
                // Skipped once the controller is destroyed, so a deferred action never runs after
                // teardown.
                if (!controller.destroyed) ((Runnable) payload).run();
                break;
            default: {
                // The new PIN: a first setup enrols at the portal for the device token, a change
                // keeps the token it confirmed.
                String token = (String) payload;
                try {
                    // A null payload is first setup: the portal's enrolment reply supplies the
                    // token.
                    if (token == null) token = FontCompatHelper.callApi("POST", "/api/mobile/access/enroll", new JSONObject(), null, null, true, "").optString("token");
                    controller.credentials.enrollPin(token, pin);
                    // The mode follows the original payload, not the token. After enrolment the
                    // payload is null, giving SessionTask mode 0; a PIN change gives 1.
                    controller.runOnUi(new SessionTask(controller, token, payload == null ? 0 : 1));
                } catch (Exception e) {
                    controller.handleSessionError(e);
                } finally {
                    // Runs on success and failure alike, so the new PIN's chars are cleared in
                    // every case.
                    Arrays.fill(pin, '\0');
                }
                break;
            }
        }
    }

    /** Opens the web session with the device token; Set-Cookie is applied by callApi. */
    public final void login(String token) {
        try {
            JSONObject response = FontCompatHelper.callApi("POST", "/api/mobile/access/login", new JSONObject(), token, null, true, "");
            // The response is processed on the UI thread as a new mode 2 task.
            controller.runOnUi(new PayloadTask(controller, response, 2));
        } catch (Exception e) {
            controller.handleSessionError(e);
        }
    }

    @Override
    public final void accept(Object value) {
        pin = (char[]) value;
        controller.setBusy(true);
        controller.executor.execute(this);
    }

    @Override
    public final void onSuccess(Cipher cipher) {
        // The cipher goes to a fresh mode 1 task on the executor; nothing is queued after the
        // controller is destroyed.
        if (!controller.destroyed) controller.executor.execute(new PayloadTask(controller, cipher, 1));
    }

    @Override
    public final void onError(String message) {
        controller.runOnUi(new DeferredAction(controller, message, 8));
    }
}

/*
 * Runs one step for its controller, chosen by the action code. Codes 0 and 1 both end the busy
 * state and offer biometrics for the token. Code 2 revokes access on the server and clears stored
 * credentials. Any other code creates a biometric cipher and passes it to the controller's runOnUi
 * together with the token.
 */
package unnamed;

import javax.crypto.Cipher;

import org.json.JSONObject;

public final class SessionTask implements Runnable {
    public final int action;
    public final PinLoginController controller;
    public final String token;

    public SessionTask(PinLoginController controller, String token, int action) {
        this.action = action;
        this.controller = controller;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                controller.setBusy(false);
                controller.offerBiometrics(token);
                break;
            case 1:
                controller.setBusy(false);
                controller.offerBiometrics(token);
                break;
            case 2:
                try {
                    // Revokes access on the server first; local credentials are cleared only when
                    // the call succeeds or fails with 401.
                    FontCompatHelper.callApi("POST", "/api/mobile/access/revoke", new JSONObject(), token, null, true, "");
                    controller.credentials.clearCredentials();
                    controller.runOnUi(new DeferredAction(controller, 0));
                    break;
                } catch (ApiException e) {
                    // A 401 means the server no longer accepts the token, so credentials are
                    // cleared locally as well. The follow-up is DeferredAction 1 here and
                    // DeferredAction 0 after a successful revoke.
                    if (e.statusCode == 401) {
                        controller.credentials.clearCredentials();
                        controller.runOnUi(new DeferredAction(controller, 1));
                        break;
                    } else {
                        // Any other failure leaves credentials in place and goes to
                        // handleSessionError.
                        controller.handleSessionError(e);
                        break;
                    }
                } catch (Exception e) {
                    controller.handleSessionError(e);
                    break;
                }
            default:
                try {
                    // If creating the cipher fails, the error is reported under prepare_save and
                    // nothing is posted through runOnUi.
                    Cipher biometricCipher = controller.credentials.createBiometricCipher(true);
                    controller.runOnUi(new BackgroundTask(controller, biometricCipher, token, 0));
                    break;
                } catch (Exception e) {
                    controller.onDeviceAccessError("prepare_save", e);
                    break;
                }
        }
    }
}

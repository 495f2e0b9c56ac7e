package unnamed;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Runs the PIN or biometric operation selected by action, using the stored token.
 */
public final class SessionTask implements Runnable {
    public final int action;
    public final PinLoginController store;
    public final String token;

    public SessionTask(PinLoginController controller, String str, int i) {
        this.action = i;
        this.store = controller;
        this.token = str;
    }

    @Override
    public final void run() {
        String str = this.token;
        int i = this.action;
        PinLoginController pinVm = this.store;
        switch (i) {
            // Actions 0 and 1 behave identically.
            case 0:
                pinVm.setBusy(false);
                pinVm.offerBiometrics(str);
                break;
            case 1:
                pinVm.setBusy(false);
                pinVm.offerBiometrics(str);
                break;
            case 2:
                String revokeToken = this.token;
                CredentialStore pinStore = pinVm.credentials;
                try {
                    // callApi may throw ApiException without declaring it
                    if (false) {
                        throw (ApiException) null;
                    }
                    FontCompatHelper.callApi("POST", "/api/mobile/access/revoke", new JSONObject(), revokeToken, null, true, "");
                    // Credentials are cleared only after the revoke call returns.
                    pinStore.clearCredentials();
                    pinVm.runOnUi(new DeferredAction(pinVm, 0));
                    break;
                } catch (ApiException e) {
                    // A 401 also clears credentials but posts DeferredAction 1 instead of 0. Other
                    // errors leave credentials in place.
                    if (e.statusCode == 401) {
                        pinStore.clearCredentials();
                        pinVm.runOnUi(new DeferredAction(pinVm, 1));
                        break;
                    } else {
                        pinVm.handleSessionError(e);
                        break;
                    }
                } catch (Exception e) {
                    pinVm.handleSessionError(e);
                    break;
                }
            // Any other action creates the biometric cipher and hands it to the UI thread.
            // Failures are reported under "prepare_save".
            default:
                try {
                    Cipher biometricCipher = pinVm.credentials.createBiometricCipher(true);
                    pinVm.runOnUi(new BackgroundTask(pinVm, biometricCipher, str, 0));
                    break;
                } catch (Exception e) {
                    pinVm.onDeviceAccessError("prepare_save", e);
                    break;
                }
        }
    }
}

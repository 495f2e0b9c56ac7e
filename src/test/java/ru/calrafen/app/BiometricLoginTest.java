/*
 * Runs the biometric login flows end to end on Robolectric, driving MainActivity's real dialogs,
 * prompts and lock screen against the portal. Each test builds its state through helpers: setupPin
 * signs in on the web and sets a PIN, enableBiometrics accepts the offer that follows, and
 * restartApp rebuilds the activity so the lock screen appears. The shadow BiometricManager decides
 * what canAuthenticate answers, and the shadow BiometricPrompt plays success, error or cancel.
 * Work moves onto the app's executors, so checks wait with waitFor rather than a single idle.
 */
package ru.calrafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.RadioButton;
import java.security.KeyStore;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Biometric login: availability, enabling, login with the prompt, turning off, an invalidated key. */
public class BiometricLoginTest extends AppHarness {
    static final String PIN = "2580";
    static final String START = PORTAL + "/mobile/start";

    @Test
    public void unavailableDeviceGivesItsReasonAndThePinStillWorks() throws Exception {
        // No biometric hardware (12) while the PIN is set: the PIN-set notice carries the reason.
        device().setCanAuthenticate(false);
        setupPin();
        assertEquals("PIN подключён. Он будет запрошен при следующем запуске и после 30 секунд в фоне. "
                + "На устройстве нет совместимой защищённой биометрии. Используйте PIN.", alert());
        // The other answers of canAuthenticate (the shadow answers a non-zero authenticator type as
        // the result), each given when biometrics are asked for in the settings.
        Object[][] reasons = {
            {11, "Добавьте отпечаток или защищённую биометрию в настройках Android. PIN уже работает."},
            {15, "Для биометрии требуется обновление безопасности Android. Пока используйте PIN."},
            {1, "Сканер биометрии временно недоступен. Повторите позже или используйте PIN."}};
        for (Object[] reason : reasons) {
            device().setAuthenticatorType((Integer) reason[0]);
            settingsItem(1, "Подключить отпечаток / биометрию");
            // The latest dialog is captured before confirming because the reason arrives as a new
            // alert after the executor runs; comparing identities keeps the stale one from being
            // read.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            confirmPin();
            waitFor("reason " + reason[0], () -> ShadowAlertDialog.getLatestAlertDialog() != before);
            assertEquals(reason[1], alert());
        }
        // None of the refusals stored a credential, so after the restart the lock screen must
        // offer only the PIN and start no prompt.
        assertFalse(pin.credentials.hasBiometricCredential());
        restartApp();
        assertEquals(View.GONE, pin.biometricButton.getVisibility());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        pin.pinInput.setText(PIN);
        pin.pinButton.performClick();
        // lockVisible turning false marks the end of the background PIN check, after which the
        // start page must be the one loaded.
        waitFor("PIN unlock", () -> !pin.lockVisible);
        assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void enableAfterSetupAndFromSettings() throws Exception {
        deviceReady();
        setupPin();
        // With a ready device, a successful setup ends on the saved-PIN dialog, whose positive
        // button starts the enrolment prompt.
        assertEquals("PIN сохранён", shadowOf(pin.activeDialog).getTitle().toString());
        positive(pin.activeDialog);
        BiometricPrompt prompt = prompt(null);
        assertEquals("Подключить биометрию", prompt.getTitle().toString());
        assertEquals("Не сейчас", prompt.getNegativeButtonText().toString());
        // An error is shown and leaves the PIN as it was.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Слишком много попыток. Повторите позже.");
        // busy dropping signals that the error path finished before its alert is read.
        waitFor("error", () -> !pin.busy);
        assertEquals("Слишком много попыток. Повторите позже.", alert());
        assertFalse(pin.credentials.hasBiometricCredential());
        assertTrue(pin.credentials.isPinSet());
        // From the PIN settings, behind the current PIN.
        settingsItem(1, "Подключить отпечаток / биометрию");
        confirmPin();
        // The earlier prompt is passed so the wait matches only a freshly started prompt, not the
        // one that already ended.
        prompt = prompt(prompt);
        assertEquals("Подключить биометрию", prompt.getTitle().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor("saved", () -> pin.credentials.hasBiometricCredential() && !pin.busy);
        assertEquals("Биометрия подключена. PIN остаётся запасным способом входа.", alert());
    }

    @Test
    public void lockScreenLogsInWithThePrompt() throws Exception {
        enableBiometrics();
        restartApp();
        // The lock screen starts the prompt by itself; the page waits under it.
        BiometricPrompt prompt = prompt(null);
        assertEquals("Вход в Sample App", prompt.getTitle().toString());
        assertEquals("Использовать PIN", prompt.getNegativeButtonText().toString());
        assertEquals(View.VISIBLE, pin.biometricButton.getVisibility());
        // No URL has been loaded yet: the start page is held back while the lock shows.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        // A cancel is silent.
        ShadowBiometricPrompt.cancelCurrentSession();
        waitFor("cancel", () -> !pin.busy);
        // The empty status matches the silent empty message that cancellations produce.
        assertEquals("", pin.statusText.getText().toString());
        assertTrue(pin.lockVisible);
        // An error shows its text; the PIN stays the fallback.
        pin.biometricButton.performClick();
        prompt = prompt(prompt);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Слишком много попыток. Повторите позже.");
        waitFor("error", () -> !pin.busy);
        assertEquals("Слишком много попыток. Повторите позже.", pin.statusText.getText().toString());
        assertTrue(pin.lockVisible);
        // After an error the PIN field and button stay usable, so either way in can still be
        // taken.
        assertTrue(pin.pinInput.isShown() && pin.pinInput.isEnabled() && pin.pinButton.isEnabled());
        // Success: the device token opens a portal session, the lock goes and the page loads.
        CookieManager.getInstance().removeAllCookies(null);
        pin.biometricButton.performClick();
        prompt(prompt);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor("unlock", () -> !pin.lockVisible);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(PORTAL).contains("session="));
    }

    @Test
    public void turnOffFromPinSettings() throws Exception {
        enableBiometrics();
        // With a credential stored, item 1 turns biometrics off and, unlike turning them on, asks
        // for no PIN before the executor clears it.
        settingsItem(1, "Выключить биометрию");
        waitFor("off", () -> !pin.credentials.hasBiometricCredential() && !pin.busy);
        assertEquals("Биометрия выключена. Вход по PIN остаётся.", alert());
        assertTrue(pin.credentials.isPinSet());
        restartApp();
        // The lock still appears because the PIN remains, but the biometric button is hidden and
        // no prompt starts.
        assertTrue(pin.lockVisible);
        assertEquals(View.GONE, pin.biometricButton.getVisibility());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void invalidatedDeviceKeyClearsBiometricsAndIsReported() throws Exception {
        enableBiometrics();
        // The system drops the key (new fingerprint enrolled): the cipher cannot be prepared.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // A keystore instance must be loaded before any entry can be deleted.
        keys.load(null);
        keys.deleteEntry("ll.device.bio.v66");
        restartApp();
        // The app finds the loss by itself at the lock screen and clears the credential without
        // showing a prompt.
        waitFor("invalidated", () -> !pin.busy && !pin.credentials.hasBiometricCredential());
        assertEquals("Биометрию не удалось использовать, и она отключена. Входите по PIN или подключите "
                + "биометрию заново в настройках.", pin.statusText.getText().toString());
        assertEquals(View.GONE, pin.biometricButton.getVisibility());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        pin.pinInput.setText(PIN);
        pin.pinButton.performClick();
        waitFor("PIN unlock", () -> !pin.lockVisible);
    }

    ShadowBiometricManager device() {
        // Shadow.extract reaches the Robolectric state behind the activity's BiometricManager so
        // the test can set its answers.
        return (ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class));
    }

    void deviceReady() {
        device().setCanAuthenticate(true);
        // canAuthenticate true together with the strong type is the device state in which these
        // tests expect biometrics to be offered.
        device().setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /** First PIN setup from the settings, after the web login: length, the PIN twice, enrolment. */
    void setupPin() throws Exception {
        webLogin("anna");
        pin.showPinSettings();
        waitFor("length dialog", () -> pin.activeDialog != null && pin.activeDialog.isShowing());
        // The first radio button has to be the four-digit choice, since PIN has four digits.
        find(pin.activeDialog, RadioButton.class).get(0).performClick();
        positive(pin.activeDialog);
        // Every EditText gets the same PIN, so the new and repeated entries match.
        for (EditText field : find(pin.activeDialog, EditText.class)) field.setText(PIN);
        positive(pin.activeDialog);
        // Both conditions must settle because the PIN is stored on an executor.
        waitFor("PIN set", () -> pin.credentials.isPinSet() && !pin.busy);
    }

    /** PIN setup, then biometrics connected from the offer that follows it. */
    void enableBiometrics() throws Exception {
        deviceReady();
        setupPin();
        positive(pin.activeDialog);
        prompt(null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor("biometrics saved", () -> pin.credentials.hasBiometricCredential() && !pin.busy);
    }

    void settingsItem(int index, String label) {
        pin.showPinSettings();
        idle();
        // Checking the label first makes a shifted menu fail clearly instead of clicking an
        // unintended item.
        assertEquals(label, pin.activeDialog.getListView().getAdapter().getItem(index));
        shadowOf(pin.activeDialog).clickOnItem(index);
        idle();
    }

    void confirmPin() {
        // Only the first EditText is filled, which is all the one-field confirm step reads.
        find(pin.activeDialog, EditText.class).get(0).setText(PIN);
        positive(pin.activeDialog);
    }

    /** Waits for a prompt other than the given one. */
    static BiometricPrompt prompt(BiometricPrompt before) throws InterruptedException {
        // Comparing identity with before lets callers wait past a prompt that already ended; null
        // accepts any prompt.
        waitFor("prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null && ShadowBiometricPrompt.getCurrentPrompt() != before);
        return ShadowBiometricPrompt.getCurrentPrompt();
    }

    static String alert() {
        // String.valueOf turns a missing message into the text null, so a wrong alert fails as a
        // readable mismatch.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The app closed and started again: with a PIN it opens on the lock screen. */
    void restartApp() {
        // Only the activity is rebuilt; the keystore, cookies and stored credentials carry over,
        // which lets a test change them before the restart.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        // pin is read again because the new activity has its own controller.
        pin = activity.pageController;
        idle();
    }
}

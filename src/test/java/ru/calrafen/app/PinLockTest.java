/*
 * Drives the app's PIN lock end to end against the portal: setting up a PIN, unlocking with it,
 * relocking after time in the background, changing or turning off the PIN, recovering from a
 * forgotten one, and the page links that open these flows. Private helpers act as the user,
 * clicking the toolbar menu, dialog buttons and the lock form, and as the page, passing portal
 * URLs to the WebView client. PIN checks run on pin.executor, so the tests wait with waitFor on
 * busy, lockVisible or the stored credentials rather than relying on idle alone. Raw HTTP POSTs
 * with the stored token confirm what the portal accepts.
 */
package ru.calrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

public class PinLockTest extends AppHarness {
    // ---- the jobs ----

    @Test
    public void setUpEnrolsAtThePortalAndOffersBiometrics() throws Exception {
        setUpPin("2580");
        assertBiometricsOffered();
        // The stored credentials record the chosen length of 4 digits.
        assertEquals(4, pin.credentials.getPinLength());
        // The token unlocked with the same digits logs in at the portal, which shows that
        // enrolment registered it there.
        assertEquals(200, portal("/api/mobile/access/login", storedToken("2580")));
    }

    @Test
    public void startWithPinShowsLockAndRightPinLogsInWithTheDeviceToken() throws Exception {
        setUpPin("2580");
        controller.pause().stop().destroy();
        // Destroying the activity and dropping the session cookies together stand for the process
        // ending.
        CookieManager.getInstance().removeSessionCookies(null); // the process ends
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pin = activity.pageController;
        idle();
        assertTrue(pin.lockVisible);
        assertEquals(View.VISIBLE, pin.loginView.getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        // While locked, the WebView stays hidden and no URL has been loaded.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());

        enterPin("2580");
        waitFor("unlock", () -> !pin.lockVisible);
        // The correct PIN logs in with the device token, sets a session cookie, and only then
        // loads the start page.
        assertTrue(CookieManager.getInstance().getCookie(PORTAL).contains("session="));
        assertEquals(View.GONE, pin.loginView.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(PORTAL + "/mobile/start", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void thirtySecondsInTheBackgroundLocksAgain() throws Exception {
        setUpPin("2580");
        // The background time is counted per trip away. 29 s stays unlocked, and 30 s reaches the
        // limit and locks.
        away(29);
        assertFalse(pin.lockVisible);
        away(30);
        assertTrue(pin.lockVisible);
        assertEquals(View.VISIBLE, pin.pinInput.getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        enterPin("2580");
        waitFor("unlock", () -> !pin.lockVisible);
    }

    @Test
    public void relockWhileBusyCoversThePageAtOnceAndShowsTheFormWhenTheCheckEnds() throws Exception {
        setUpPin("2580");
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the executor until the latch opens, so the current-PIN check queued next stays
        // pending and busy stays true.
        pin.executor.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        settings(0);
        confirmCurrent("2580");
        assertTrue(pin.busy);
        // Relocking while a check is running covers the page at once. The PIN form appears only
        // after the check ends and relockPending clears.
        away(31);
        assertTrue(pin.lockVisible);
        assertEquals(View.VISIBLE, pin.loginView.getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        hold.countDown();
        waitFor("form", () -> !pin.busy && !pin.relockPending);
        assertTrue(pin.lockVisible);
        assertEquals(View.VISIBLE, pin.pinInput.getVisibility());
    }

    @Test
    public void loginThatEndsInTheBackgroundLeavesTheFormUsableOnReturn() throws Exception {
        setUpPin("2580");
        away(30);
        CountDownLatch hold = new CountDownLatch(1);
        pin.executor.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        enterPin("2580");
        // The login check finishes while the activity is stopped. On return, the form must still
        // be enabled, not stuck in a busy state.
        controller.pause().stop();
        hold.countDown();
        waitFor("check", () -> !pin.busy);
        controller.restart().start().resume();
        idle();
        assertTrue(pin.lockVisible);
        assertTrue(pin.pinInput.isEnabled());
        enterPin("2580");
        waitFor("unlock", () -> !pin.lockVisible);
    }

    @Test
    public void forgottenPinWipesWebStateOpensLoginAndClearsThePinThere() throws Exception {
        setUpPin("2580");
        page("/mobile/unlock");
        // Finds the forgotten-PIN button by the start of its label.
        for (Button b : find(pin.loginView, Button.class)) if (b.getText().toString().startsWith("Забыли PIN")) b.performClick();
        idle();
        assertEquals("Открываем безопасный вход…", pin.statusText.getText().toString());
        assertEquals(View.GONE, pin.pinInput.getVisibility());
        assertNull(CookieManager.getInstance().getCookie(PORTAL));
        assertEquals(PORTAL + "/login", shadowOf(activity.webView).getLastLoadedUrl());
        // The web state is wiped and the login page is loading, but the PIN stays stored until
        // that page finishes.
        assertTrue(pin.credentials.isPinSet());

        // Finishing the login page load is what removes the PIN and tears down the lock view.
        client().onPageFinished(activity.webView, PORTAL + "/login");
        waitFor("PIN wiped", () -> !pin.credentials.isPinSet());
        assertFalse(pin.lockVisible);
        assertNull(pin.loginView);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void changeAsksTheCurrentPinThenTakesTheNewOne() throws Exception {
        setUpPin("2580");
        settings(0);
        confirmCurrent("2580");
        // After the current PIN is confirmed, a dialog with length radio buttons appears.
        waitFor("length dialog", () -> pin.activeDialog.isShowing() && !find(pin.activeDialog, RadioButton.class).isEmpty());
        assertEquals("Длина нового PIN", shadowOf(pin.activeDialog).getTitle().toString());
        chooseLength(6);
        enterNew("135790", "135790");
        waitFor("PIN changed", () -> pin.credentials.getPinLength() == 6 && !pin.busy);
        assertBiometricsOffered();

        page("/mobile/unlock");
        // The lock label now reflects the new length of 6 digits.
        assertEquals("PIN приложения · 6 цифр", pin.pinLabel.getText().toString());
        enterPin("135790");
        waitFor("unlock", () -> !pin.lockVisible);
    }

    @Test
    public void turnOffRevokesAtThePortalAndWipesThePin() throws Exception {
        setUpPin("2580");
        // The token is read before the PIN is turned off, so it can be tried against the portal
        // afterwards.
        String token = storedToken("2580");
        settings(2);
        confirmCurrent("2580");
        waitFor("revoked", () -> !pin.credentials.isPinSet() && !pin.busy);
        assertEquals("Быстрый вход отключён. PIN и биометрия удалены с этого устройства.", message());
        // A 401 shows the portal revoked the token, not just the device forgetting it.
        assertEquals(401, portal("/api/mobile/access/login", token));
    }

    @Test
    public void pageLinksUnlockAndDeviceAccessWithAndWithoutPin() throws Exception {
        assertTrue(page("/mobile/unlock"));
        // Without a PIN, the unlock link is handled by the app, which shows a message and does not
        // lock.
        assertTrue(message().startsWith("Сначала войдите с логином и паролем."));
        assertFalse(pin.lockVisible);
        assertTrue(page("/mobile/device-access"));
        // Without a PIN, the device-access link opens PIN setup at the length dialog.
        waitFor("length dialog", () -> pin.activeDialog != null && pin.activeDialog.isShowing());
        assertEquals("Длина PIN приложения", shadowOf(pin.activeDialog).getTitle().toString());
        pin.activeDialog.dismiss();

        setUpPin("2580");
        assertTrue(page("/mobile/device-access"));
        assertEquals("Вход по PIN и отпечатку", shadowOf(pin.activeDialog).getTitle().toString());
        // With a PIN, device access opens a settings dialog with three items.
        assertEquals(3, shadowOf(pin.activeDialog).getItems().length);
        assertTrue(page("/mobile/unlock"));
        assertTrue(pin.lockVisible);
        // The unlock link locks the app and closes the open settings dialog.
        assertFalse(pin.activeDialog.isShowing());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        page("/mobile/device-access");
        // Device access is refused while locked, with a status message on the lock form.
        assertEquals("Сначала разблокируйте приложение.", pin.statusText.getText().toString());
    }

    // ---- the rules they rest on ----

    @Test
    public void setUpRefusesWrongLengthEasyPinsAndEntriesThatDiffer() throws Exception {
        openPinMenu();
        waitFor("length dialog", () -> pin.activeDialog != null && pin.activeDialog.isShowing());
        // The positive button stays disabled until a length is chosen.
        assertFalse(pin.activeDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        chooseLength(4);
        AlertDialog entry = pin.activeDialog;
        enterNew("258", "258");
        // Three digits are refused when 4 were chosen.
        assertEquals("Введите ровно 4 цифры.", message());
        enterNew("1111", "1111");
        // Repeated digits and a simple run are both refused as easy to guess.
        assertTrue(message().startsWith("Такой PIN легко подобрать."));
        enterNew("1234", "1234");
        assertTrue(message().startsWith("Такой PIN легко подобрать."));
        enterNew("2580", "2581");
        assertEquals("PIN не совпадают. Введите новый PIN ещё раз.", message());
        // When the two entries differ, the dialog stays open, its first field is cleared and
        // nothing is stored.
        assertTrue(entry.isShowing());
        assertEquals("", find(entry, EditText.class).get(0).getText().toString());
        assertFalse(pin.credentials.isPinSet());
    }

    @Test
    public void wrongPinsCountDownDelayFromTheThirdAndTheTenthWipes() throws Exception {
        setUpPin("2580");
        page("/mobile/unlock");
        enterPin("25");
        // Too short an entry does not use up an attempt, so the first wrong PIN leaves 9 of 10.
        assertEquals("Введите ровно 4 цифры.", pin.statusText.getText().toString());
        assertEquals("Неверный PIN. Осталось попыток: 9.", wrongPin("1111"));
        assertEquals("Неверный PIN. Осталось попыток: 8.", wrongPin("1111"));
        // From the third wrong PIN onward, a 15 s delay is added before the next try.
        assertEquals("PIN не принят. Осталось попыток: 7. Следующая попытка через 15 с.", wrongPin("1111"));
        // Even the correct PIN is refused during the delay, and the count stays at 7: the delay
        // blocks an attempt without using one.
        assertTrue(wrongPin("2580").startsWith("PIN не принят. Осталось попыток: 7. Следующая попытка через "));
        // Loops i = 4 to 9, six more wrong PINs for nine in total, each after ending the delay.
        for (int i = 4; i < 10; i++) { delayOver(); wrongPin("1111"); }
        delayOver();
        // The tenth wrong PIN removes the PIN and sends the user to the login page.
        assertEquals("PIN введён неверно 10 раз. Быстрый вход отключён, войдите с логином и паролем.", wrongPin("1111"));
        assertFalse(pin.credentials.isPinSet());
        assertEquals(View.GONE, pin.pinInput.getVisibility());
        assertEquals(PORTAL + "/login", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void tokenRevokedAtThePortalWipesAndOpensLogin() throws Exception {
        setUpPin("2580");
        // Revokes the token directly at the portal, so the next unlock with the correct PIN fails
        // there.
        assertEquals(200, portal("/api/mobile/access/revoke", storedToken("2580")));
        page("/mobile/unlock");
        enterPin("2580");
        waitFor("wiped", () -> !pin.credentials.isPinSet() && !pin.busy);
        assertEquals("Быстрый вход недоступен. Войдите с логином и паролем.", pin.statusText.getText().toString());
        assertEquals(View.GONE, pin.pinInput.getVisibility());
        assertEquals(PORTAL + "/login", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void noNetworkGivesAMessageAndKeepsThePin() throws Exception {
        setUpPin("2580");
        // Kept so the real factory can be put back once the test is done.
        javax.net.ssl.SSLSocketFactory online = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.SSLContext refusing = javax.net.ssl.SSLContext.getInstance("TLS");
        refusing.init(null, new javax.net.ssl.TrustManager[] {new javax.net.ssl.X509TrustManager() {
            @Override public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String type) {}
            // Rejecting every server certificate makes each HTTPS handshake fail, which the app
            // sees as the portal being unreachable.
            @Override public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String type) throws java.security.cert.CertificateException { throw new java.security.cert.CertificateException("offline"); }
            @Override public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
        }}, null);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(refusing.getSocketFactory());
        try {
            page("/mobile/unlock");
            enterPin("2580");
            waitFor("answer", () -> !pin.busy && pin.statusText.getText().length() > 0);
        } finally {
            // Restored in finally, so later tests can reach the portal even if this one fails.
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(online);
        }
        assertEquals("Нет связи с порталом. Проверьте подключение к сети и повторите.", pin.statusText.getText().toString());
        // A network failure shows a message but leaves the PIN stored and the app locked.
        assertTrue(pin.credentials.isPinSet());
        assertTrue(pin.lockVisible);
    }

    // ---- the user's and the page's part ----

    private void setUpPin(String digits) throws Exception {
        // A web login comes first, because enrolment needs a portal session.
        webLogin("anna");
        openPinMenu();
        waitFor("length dialog", () -> pin.activeDialog != null && pin.activeDialog.isShowing());
        chooseLength(digits.length());
        enterNew(digits, digits);
        waitFor("PIN set", () -> pin.credentials.isPinSet() && !pin.busy);
    }

    private void openPinMenu() {
        // The first toolbar button opens the menu, and item id 1 opens the PIN settings.
        find(activity.toolbar, Button.class).get(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        idle();
    }

    private void settings(int item) {
        openPinMenu();
        // Picks an item in the settings dialog. The tests use 0 to change the PIN and 2 to turn it
        // off.
        shadowOf(pin.activeDialog).clickOnItem(item);
        idle();
    }

    private void chooseLength(int length) {
        AlertDialog dialog = pin.activeDialog;
        // Radio 0 selects 4 digits, and any other length selects the second radio.
        find(dialog, RadioButton.class).get(length == 4 ? 0 : 1).performClick();
        positive(dialog);
    }

    private void enterNew(String first, String again) {
        List<EditText> fields = find(pin.activeDialog, EditText.class);
        fields.get(0).setText(first);
        fields.get(1).setText(again);
        positive(pin.activeDialog);
    }

    private void confirmCurrent(String digits) {
        find(pin.activeDialog, EditText.class).get(0).setText(digits);
        positive(pin.activeDialog);
    }

    private void enterPin(String digits) {
        pin.pinInput.setText(digits);
        pin.pinButton.performClick();
        idle();
    }

    private String wrongPin(String digits) throws InterruptedException {
        // The status is cleared first, so waitFor only sees the message produced by this attempt.
        pin.statusText.setText("");
        enterPin(digits);
        waitFor("refusal", () -> !pin.busy && pin.statusText.getText().length() > 0);
        return pin.statusText.getText().toString();
    }

    /** The lock delay runs on the wall clock, which the test cannot move: end it in the store. */
    private void delayOver() { activity.getSharedPreferences("device_access_v66", 0).edit().putLong("retry_at", 0).commit(); }

    /** Leaves the app in the background for the given seconds and comes back. */
    private void away(int seconds) {
        controller.pause().stop();
        // Moves the clock that Robolectric reports while the activity is stopped, and the lock
        // measures the background time against it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        controller.restart().start().resume();
        idle();
    }

    private WebViewClient client() { return shadowOf(activity.webView).getWebViewClient(); }

    private boolean page(String path) {
        // Returns whether the client took over the link instead of letting WebView load it.
        boolean handled = client().shouldOverrideUrlLoading(activity.webView, PORTAL + path);
        idle();
        return handled;
    }

    private static void assertBiometricsOffered() {
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PIN сохранён", shadowOf(offer).getTitle().toString());
        assertTrue(message().startsWith("Подключить отпечаток"));
        assertTrue(offer.isShowing());
    }

    /**
     * String.valueOf turns a missing message into the text "null" instead of throwing.
     */
    private static String message() { return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); }

    /**
     * Unlocks the stored credentials with the digits to read the device token saved at enrolment.
     */
    private String storedToken(String digits) throws Exception { return pin.credentials.unlockWithPin(digits.toCharArray()); }

    private static int portal(String path, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(PORTAL + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = http.getOutputStream()) { out.write("{}".getBytes()); }
        // Sends an empty JSON POST with the token as a bearer header, and returns the portal's
        // status code.
        return http.getResponseCode();
    }
}

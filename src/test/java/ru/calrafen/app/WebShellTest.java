package ru.calrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupMenu;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class WebShellTest extends AppHarness {
    static final String DEVICE_ACCESS = "0123456789abcdef0123456789abcdef." + "A".repeat(43);

    WebView web() { return activity.webView; }
    WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
    String loaded() { return shadowOf(web()).getLastLoadedUrl(); }
    String error() { return activity.errorScroll.getVisibility() == View.VISIBLE ? activity.errorMessage.getText().toString() : null; }

    static WebResourceRequest req(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    boolean link(String url) { return client().shouldOverrideUrlLoading(web(), req(url, true, "GET")); }

    void http(String method, int status, Map<String, String> headers) {
        client().onReceivedHttpError(web(), req(PORTAL + "/cabinet/tasks", true, method), new WebResourceResponse("text/html", "utf-8", status, "x", headers, null));
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static String title() { return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getTitle()); }
    static String message() { return String.valueOf(shadowOf(dialog()).getMessage()); }

    Button button(String text) {
        for (Button b : find(activity.errorContainer, Button.class)) if (text.equals(b.getText().toString())) return b;
        throw new AssertionError(text);
    }

    @Test
    public void startClearsSessionCookiesLoadsStartPageAndRestoresOnlyAllowedPages() {
        assertEquals(PORTAL + "/mobile/start", loaded());
        client().onPageStarted(web(), PORTAL + "/cabinet/courses", null);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        CookieManager.getInstance().setCookie(PORTAL, "session=abc");
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).create(saved).start().resume().get();
        idle();
        assertEquals(PORTAL + "/cabinet/courses", shadowOf(restored.webView).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(PORTAL));
        for (String page : new String[] {PORTAL + "/mobile/unlock", "https://evil.example/cabinet"}) {
            saved.putString("page", page);
            MainActivity other = Robolectric.buildActivity(MainActivity.class).create(saved).start().resume().get();
            idle();
            assertEquals(page, PORTAL + "/mobile/start", shadowOf(other.webView).getLastLoadedUrl());
        }
    }

    @Test
    public void portalLinksStayInAppOrGoToStartPage() {
        assertFalse(link(PORTAL + "/cabinet/courses"));
        assertTrue(link(PORTAL + "/wp-admin"));
        assertEquals(PORTAL + "/mobile/start", loaded());
        client().onPageStarted(web(), PORTAL + "/announcements", null);
        assertEquals(PORTAL + "/cabinet/announcements", loaded());
        assertFalse(client().shouldOverrideUrlLoading(web(), req(PORTAL + "/wp-admin", false, "GET")));
    }

    @Test
    public void offOriginUserLinksLeaveTheAppOrAreRefused() {
        assertTrue(link("https://docs.example/file"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://docs.example/file", browser.getAction() + " " + browser.getDataString());
        assertTrue(link("mailto:office@learning-portal.example"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(link("tel:+70000000000"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(link("http://docs.example/file"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Эта ссылка заблокирована."));
    }

    @Test
    public void offOriginLoadsThePageStartsAreBlockedExceptJitsi() {
        assertTrue(client().shouldOverrideUrlLoading(web(), req("https://ads.example/frame", false, "GET")));
        assertFalse(client().shouldOverrideUrlLoading(web(), req("https://meet.jit.si/lesson-42", false, "GET")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mobilePathsOpenPinSettingsLockScreenAndDiagnostics() throws Exception {
        assertTrue(link(PORTAL + "/mobile/diagnostics"));
        assertEquals("Техническая диагностика", title());
        dialog().dismiss();
        assertTrue(link(PORTAL + "/mobile/unlock"));
        assertTrue(message().startsWith("Сначала войдите"));
        dialog().dismiss();
        assertTrue(link(PORTAL + "/mobile/device-access"));
        waitFor("PIN setup", () -> "Длина PIN приложения".equals(title()));
        dialog().dismiss();
        pin.credentials.enrollPin(DEVICE_ACCESS, "2580".toCharArray());
        assertTrue(link(PORTAL + "/mobile/unlock"));
        assertTrue(pin.loginView.isShown());
        assertEquals(View.INVISIBLE, web().getVisibility());
    }

    @Test
    public void logoutResetsTheDeviceCredentialOnTheNextLogin() throws Exception {
        pin.credentials.enrollPin(DEVICE_ACCESS, "2580".toCharArray());
        client().onPageFinished(web(), PORTAL + "/login");
        idle();
        assertTrue(pin.credentials.isPinSet());
        client().onPageStarted(web(), PORTAL + "/logout", null);
        client().onPageFinished(web(), PORTAL + "/login");
        waitFor("credential reset", () -> !pin.credentials.isPinSet());
    }

    @Test
    public void returnFromExternalAppReloadsTheRememberedPage() {
        String payment = PORTAL + "/cabinet/payments/abcdefghij0123456789";
        client().onPageStarted(web(), payment, null);
        assertTrue(link("https://pay.example/checkout"));
        controller.pause().stop();
        assertEquals(PORTAL + "/mobile/start", loaded());
        controller.restart().resume();
        assertEquals(payment, loaded());
    }

    @Test
    public void failedMainFrameLoadsShowTheErrorScreen() {
        WebResourceError offline = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client().onReceivedError(web(), req(PORTAL + "/static/app.js", false, "GET"), offline);
        assertNull(error());
        client().onReceivedError(web(), req(PORTAL + "/cabinet", true, "GET"), offline);
        assertTrue(error().startsWith("Не удалось открыть страницу."));
        assertEquals(View.GONE, web().getVisibility());

        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() { public void cancel() { cancelled[0] = true; } };
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PORTAL + "/cabinet"));
        assertTrue(cancelled[0]);
        assertTrue(error().startsWith("Не удалось проверить сертификат"));

        http("GET", 401, Map.of("x-request-id", "0123456789abcdef"));
        assertTrue(error().contains("(HTTP 401)") && error().endsWith("\nНомер запроса: 0123456789abcdef"));
        http("GET", 403, Map.of("X-Request-ID", "<b>not an id</b>"));
        assertTrue(error().endsWith("ограничения сервера."));
        http("GET", 404, null);
        assertTrue(error().startsWith("Страница не найдена (HTTP 404)."));
        http("GET", 503, null);
        assertTrue(error().startsWith("Сайт временно недоступен (HTTP 503)."));
    }

    @Test
    public void formErrorsKeepThePage() {
        http("POST", 422, null);
        assertNull(error());
        http("GET", 500, Map.of("X-LL-Form-Response", "1"));
        assertNull(error());
        assertEquals(View.VISIBLE, web().getVisibility());
        http("POST", 500, null);
        assertTrue(error().contains("HTTP 500"));
    }

    @Test
    public void errorScreenRetriesAndOpensLogin() {
        client().onPageStarted(web(), PORTAL + "/cabinet/tasks", null);
        http("GET", 503, null);
        button("Повторить").performClick();
        assertNull(error());
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(PORTAL + "/cabinet/tasks", loaded());
        http("GET", 404, null);
        button("Открыть вход").performClick();
        assertNull(error());
        assertEquals(PORTAL + "/login", loaded());
    }

    @Test
    public void deadRenderProcessShowsTheErrorScreenAndRetryRebuilds() {
        WebView dead = web();
        assertTrue(client().onRenderProcessGone(dead, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(activity.webView == null && shadowOf(dead).wasDestroyCalled());
        assertEquals("Страница перестала отвечать. Нажмите «Повторить».", error());
        button("Повторить").performClick();
        idle();
        MainActivity rebuilt = controller.get();
        assertNotSame(activity, rebuilt);
        assertEquals(PORTAL + "/mobile/start", shadowOf(rebuilt.webView).getLastLoadedUrl());
    }

    @Test
    public void errorColumnStaysCentredOnWideScreens() {
        int dp = activity.dp(1);
        activity.errorContainer.layout(0, 0, 1200 * dp, 800 * dp);
        assertEquals(360 * dp, activity.errorContainer.getPaddingLeft());
        activity.errorContainer.layout(0, 0, 360 * dp, 800 * dp);
        assertEquals(28 * dp, activity.errorContainer.getPaddingLeft());
    }

    @Test
    public void windowInsetsPadTheRoot() {
        activity.rootLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 16))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(24, activity.rootLayout.getPaddingTop());
        assertEquals(300, activity.rootLayout.getPaddingBottom());
    }

    @Test
    public void pageFinishedHidesProgressClearsHistoryAfterLoginAndAppliesTheShell() {
        client().onPageStarted(web(), PORTAL + "/cabinet", null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        client().onPageFinished(web(), PORTAL + "/cabinet");
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertFalse(shadowOf(web()).wasClearHistoryCalled());
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        chrome.onShowCustomView(new View(activity), () -> { });
        chrome.onHideCustomView();
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        http("GET", 404, null);
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());

        client().onPageFinished(web(), PORTAL + "/login");
        assertTrue(shadowOf(web()).wasClearHistoryCalled() && shadowOf(web()).didClearCacheIncludeDiskFiles());
    }

    @Test
    public void formResubmissionLoadsTheMappedPageElseWarns() {
        Handler handler = new Handler(Looper.getMainLooper());
        web().loadUrl(PORTAL + "/admin/price-builder/apply");
        client().onFormResubmission(web(), Message.obtain(handler, 1), Message.obtain(handler, 2));
        idle();
        assertEquals(PORTAL + "/admin/price-builder", loaded());
        web().loadUrl(PORTAL + "/cabinet/tasks");
        client().onFormResubmission(web(), Message.obtain(handler, 1), Message.obtain(handler, 2));
        idle();
        assertEquals(PORTAL + "/cabinet/tasks", loaded());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Повторная отправка формы отменена."));
    }

    @Test
    public void menuReloadsAndOpensPinSettingsAndDiagnostics() throws Exception {
        client().onPageStarted(web(), PORTAL + "/cabinet/tasks", null);
        find(activity.toolbar, Button.class).get(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        String titles = "";
        for (int i = 0; i < menu.size(); i++) titles += menu.getItem(i).getTitle() + ";";
        assertEquals("Обновить страницу;Вход по PIN и отпечатку;Техническая диагностика;", titles);
        PopupMenu.OnMenuItemClickListener pick = shadowOf(popup).getOnMenuItemClickListener();
        pick.onMenuItemClick(menu.getItem(0));
        assertEquals(PORTAL + "/cabinet/tasks", loaded());
        pick.onMenuItemClick(menu.getItem(2));
        assertEquals("Техническая диагностика", title());
        dialog().dismiss();
        pick.onMenuItemClick(menu.getItem(1));
        waitFor("PIN setup", () -> "Длина PIN приложения".equals(title()));
    }

    @Test
    public void backWalksHistoryThenAsksBeforeClosing() {
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertNull(dialog());
        shadowOf(web()).setCanGoBack(false);
        activity.savingFile = true;
        activity.onBackPressed();
        assertEquals("Закрыть Lingo Campus?", title());
        assertEquals("Сохранение файла ещё не завершено.", message());
        activity.savingFile = false;
        activity.onBackPressed();
        assertTrue(message().startsWith("Несохранённый текст"));
        positive(dialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenVideoCoversThePageAndKeepsTheScreenOn() {
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        View video = new View(activity);
        int[] hidden = {0, 0};
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertTrue(video.isShown());
        assertEquals(View.GONE, web().getVisibility());
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

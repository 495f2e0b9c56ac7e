/*
 * Keeps the activity's WebView on one origin and on allowed app paths, and turns main-frame load
 * failures into the activity's error screen after logging them. onPageStarted clears errorShown,
 * sends off-origin URLs to the activity's URL handler and disallowed paths to a start URL, and
 * records startUrl. onPageFinished flushes cookies, runs a page check and tells pageController the
 * path. The WebView stays hidden while errorShown is set. A form is never resubmitted; a chain of
 * redirect lookups runs instead.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import ru.calrafen.app.MainActivity;

public class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.resolveJsDialog(false);
        activity.errorShown = false;
        // Leaving through /logout marks the controller so it resets on the next login.
        if (activity.pageController != null && "/logout".equals(Uri.parse(url).getPath())) {
            activity.pageController.resetOnLogin = true;
        }
        // An off-origin URL is stopped and passed to the activity's override handler as a
        // main-frame load.
        if (!FontCompatHelper.isSameOrigin(url, "https://learning-portal.example")) {
            view.stopLoading();
            MainActivity.handleUrlOverride(activity, url, true);
            return;
        }
        // A same-origin URL outside the allowed paths is replaced by the start URL that
        // getStartUrl derives from it.
        if (!FontCompatHelper.isAllowedAppPath(url)) {
            view.stopLoading();
            view.loadUrl(FontCompatHelper.getStartUrl(url));
            return;
        }
        String resolvedUrl = FontCompatHelper.resolveRedirectUrl(url);
        // An empty result from resolveRedirectUrl means the loading URL itself is kept as
        // startUrl.
        activity.startUrl = resolvedUrl.isEmpty() ? url : resolvedUrl;
        // A load that passes both checks hides the error panel and shows the page and the progress
        // bar.
        activity.errorScroll.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Flushing writes the session cookies to storage once each page finishes.
        CookieManager.getInstance().flush();
        activity.progressBar.setVisibility(View.GONE);
        // The check runs only on allowed paths with no error showing, and its boolean result goes
        // to ShellCheckCallback.
        if (FontCompatHelper.isAllowedAppPath(url) && !activity.errorShown) {
            // Checks whether the page declares one of the listed mobile shell versions
            view.evaluateJavascript(
                    "['65','66','67','68','69','70','70.1'].includes(document.querySelector('meta[name=ll-mobile-shell]')?.content)",
                    new ShellCheckCallback(this, view));
        }
        // On /login the history and cache are cleared, so Back cannot return to pages from the
        // earlier session.
        if ("/login".equals(Uri.parse(url).getPath())) {
            view.clearHistory();
            view.clearCache(true);
        }
        // An error raised during this load keeps the WebView hidden behind the error panel.
        if (activity.errorShown) {
            view.setVisibility(View.GONE);
        }
        if (activity.pageController != null) {
            activity.pageController.onNavigate(Uri.parse(url).getPath());
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The legacy overload has no frame information, so every URL is handled as a main-frame
        // load.
        return MainActivity.handleUrlOverride(activity, url, true);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return MainActivity.handleUrlOverride(activity, request.getUrl().toString(),
                request.isForMainFrame());
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        // Subresource failures are ignored. A main-frame failure is logged with the WebView error
        // code and a zero HTTP status.
        if (request.isForMainFrame()) {
            MainActivity.logError("network_error", request.getUrl().toString(), 0,
                    error.getErrorCode(), "", null);
            MainActivity.showErrorState(activity,
                    "Не удалось открыть страницу. Проверьте интернет и доступность сайта. Технический отчёт сохранён для отправки, если диагностика включена.");
        }
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        // Only main-frame responses are handled; errors from images, scripts and other
        // subresources do not change the screen.
        if (!request.isForMainFrame()) {
            return;
        }
        int statusCode = errorResponse.getStatusCode();
        String requestId = "";
        boolean hasFormResponse = false;
        // Header names are matched case-insensitively, and the last matching header wins.
        // X-LL-Form-Response counts only when its value is exactly "1".
        if (errorResponse.getResponseHeaders() != null) {
            for (Map.Entry<String, String> header :
                    errorResponse.getResponseHeaders().entrySet()) {
                if ("X-Request-ID".equalsIgnoreCase(header.getKey())) {
                    requestId = header.getValue();
                }
                if ("X-LL-Form-Response".equalsIgnoreCase(header.getKey())) {
                    hasFormResponse = "1".equals(header.getValue());
                }
            }
        }
        MainActivity.logError("http_error", request.getUrl().toString(), statusCode, 0,
                requestId, null);
        // Example: a same-origin POST answered with 422 counts as expected, so the page stays
        // visible. A GET answered with 422 and no form header falls through, and since 422 matches
        // none of the later branches, it is only logged.
        if (FontCompatHelper.isSameOrigin(request.getUrl().toString(), "https://learning-portal.example")) {
            String method = request.getMethod();
            boolean canBeExpectedRevalidation = "POST".equalsIgnoreCase(method)
                    || "PUT".equalsIgnoreCase(method) || "PATCH".equalsIgnoreCase(method)
                    || "DELETE".equalsIgnoreCase(method);
            boolean isKnownMutationResponse = statusCode == 400 || statusCode == 401
                    || statusCode == 403 || statusCode == 409 || statusCode == 413
                    || statusCode == 422 || statusCode == 429;
            boolean isExpectedRevalidation = statusCode >= 400 && statusCode <= 599
                    && (hasFormResponse
                    || (canBeExpectedRevalidation && isKnownMutationResponse));
            if (isExpectedRevalidation) {
                // The page itself shows such form errors, so keep it visible
                activity.errorShown = false;
                activity.errorScroll.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                activity.progressBar.setVisibility(View.GONE);
                return;
            }
        }
        // The request id is appended only when it is 16 to 64 hex characters; any other value adds
        // nothing.
        if (statusCode == 401 || statusCode == 403) {
            String safeRequestId = requestId != null && requestId.matches("[a-fA-F0-9]{16,64}")
                    ? "\nНомер запроса: " + requestId
                    : "";
            MainActivity.showErrorState(activity,
                    "Сервер не разрешил открыть страницу (HTTP "
                            + statusCode
                            + "). Попробуйте открыть вход. Если ошибка повторяется, администратору нужно проверить маршруты и ограничения сервера."
                            + safeRequestId);
        } else if (statusCode >= 500) {
            MainActivity.showErrorState(activity,
                    "Сайт временно недоступен (HTTP "
                            + statusCode
                            + "). Повторите попытку или свяжитесь с администратором.");
        } else if (statusCode == 404) {
            MainActivity.showErrorState(activity,
                    "Страница не найдена (HTTP 404). Откройте вход или обновите приложение.");
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The handler is always cancelled, so the page never loads over a certificate that failed
        // validation.
        handler.cancel();
        MainActivity.logError("tls_error", error.getUrl(), 0, error.getPrimaryError(), "", null);
        MainActivity.showErrorState(activity,
                "Не удалось проверить сертификат сайта. Проверьте дату устройства и обратитесь к администратору. Небезопасное подключение заблокировано.");
    }

    @Override
    public final void onFormResubmission(WebView view, Message dontResend,
                                   Message resend) {
        // dontResend is sent first, so the browser never re-posts the form.
        dontResend.sendToTarget();
        // Lookups run in order: auth, admin price and admin user on the current URL, and admin
        // errors and review on startUrl. The first non-empty result wins.
        String redirectUrl = FontCompatHelper.authRedirectUrl(view.getUrl());
        if (redirectUrl.isEmpty()) {
            redirectUrl = FontCompatHelper.adminPriceRedirectUrl(view.getUrl());
        }
        if (redirectUrl.isEmpty()) {
            redirectUrl = FontCompatHelper.adminErrorsRedirectUrl(activity.startUrl);
        }
        if (redirectUrl.isEmpty()) {
            redirectUrl = FontCompatHelper.reviewRedirectUrl(activity.startUrl);
        }
        if (redirectUrl.isEmpty()) {
            redirectUrl = FontCompatHelper.adminUserRedirectUrl(view.getUrl());
        }
        if (!redirectUrl.isEmpty()) {
            // The redirect is posted to the view rather than loaded inside this callback.
            view.post(new BackgroundTask(this, view, redirectUrl, 5));
            return;
        }
        // A toast is shown only when no lookup produced a redirect.
        activity.showToast(
                "Повторная отправка формы отменена. Обновите страницу и проверьте результат действия.");
    }
}

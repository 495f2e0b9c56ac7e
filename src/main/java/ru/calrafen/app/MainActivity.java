/*
 * Hosts a portal's web pages in one WebView inside a layout built in code: a toolbar, a thin
 * progress bar, and a content frame that stacks the WebView under an error screen. Local PIN
 * unlock is handed to a PinLoginController overlay. Link loads pass through handleUrlOverride,
 * which sends special same-origin paths to that controller and off-origin taps to openExternal.
 * openExternal records pendingUrl, onPause marks it ready and onResume reloads it through
 * loadPendingUrl. File choosing and camera capture start activities with request codes 100 and
 * 101, whose results onActivityResult returns to fileChooserCallback. Each lifecycle callback also
 * forwards through a dispatch method to a fragment host and a lifecycle tracker.
 */
package ru.calrafen.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityDelegate;
import unnamed.ActivityEventListener;
import unnamed.Api30Helper;
import unnamed.AppComponents;
import unnamed.BackPressHandler;
import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.ButtonClickListener;
import unnamed.Compat;
import unnamed.ContextReadyListener;
import unnamed.ContextTracker;
import unnamed.CookieCallback;
import unnamed.DelegateView;
import unnamed.Diagnostics;
import unnamed.DownloadListenerImpl;
import unnamed.ExitDialogListener;
import unnamed.FragmentActivityHost;
import unnamed.FragmentRecord;
import unnamed.LayoutChangeListener;
import unnamed.LifecycleEvent;
import unnamed.LifecycleState;
import unnamed.LifecycleStateSaver;
import unnamed.LifecycleTracker;
import unnamed.LoaderArray;
import unnamed.LoaderRegistry;
import unnamed.MainWebChromeClient;
import unnamed.MainWebViewClient;
import unnamed.MenuClickListener;
import unnamed.ModelProvider;
import unnamed.ModelStore;
import unnamed.ModernWebViewClient;
import unnamed.PendingDownload;
import unnamed.PinLoginController;
import unnamed.FontCompatHelper;
import unnamed.WindowInsetsListener;

/** Главный экран приложения: WebView личного кабинета и локальный вход по PIN. */
public final class MainActivity extends BaseActivity {
    public static final int INITIAL_STATE = 0;

    /**
     * Appended to the WebView user agent in onCreate, after a slash following the app's agent
     * token.
     */
    private static final String APP_VERSION = "70.2.3.214308958";

    /**
     * Created in onCreate and set back to null in onDestroy, which is why nearly every method
     * checks it for null first.
     */
    public WebView webView;
    public LinearLayout rootLayout;
    public LinearLayout toolbar;
    public LinearLayout errorContainer;
    public FrameLayout contentFrame;
    public ScrollView errorScroll;
    public ProgressBar progressBar;
    public TextView errorMessage;

    /**
     * Created in onCreate; its lockVisible flag gates JS dialog confirmation and pending-URL
     * loading.
     */
    public PinLoginController pageController;

    /**
     * Set to true by showErrorState.
     */
    public boolean errorShown;
    public boolean pageLoaded;
    public boolean destroyed;
    public boolean toolbarHidden;
    /**
     * Receives exactly one onReceiveValue per chooser session: null from clearFileChooser, or the
     * picked URIs from onActivityResult. openFilePicker and openCamera do nothing while it is
     * null.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Together with captureFile, filled by openCamera. Both are cleared by clearFileChooser, which
     * deletes the file, or by a successful request 101, which keeps the file.
     */
    public Uri captureUri;
    public File captureFile;
    /**
     * A page's media request waiting for request code 202. It is resolved by
     * resolvePermissionRequest or denied in onDestroy.
     */
    public PermissionRequest permissionRequest;
    /**
     * Consumed and cleared on the request 102 result, whether or not the user picked a
     * destination.
     */
    public PendingDownload pendingDocument;
    /**
     * Set when a background save starts. confirmExit uses it to warn that saving has not finished.
     */
    public boolean savingFile;

    /**
     * Full-screen view shown over the content frame. hideCustomView removes it and restores the
     * toolbar and WebView.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Together with pendingJsResult and pendingDialogUrl, this describes one open page dialog.
     * resolveJsDialog clears all three.
     */
    public AlertDialog jsDialog;
    public JsResult pendingJsResult;

    /**
     * created makes the fragment host's move to state 4 in onStart run only once. All three flags
     * are printed by dump.
     */
    public boolean created;
    public boolean resumed;
    /**
     * Its delegate's state is the fragment host that the dispatch methods move between numbered
     * states.
     */
    public final AppComponents lifecycleHelper = new AppComponents(new ActivityDelegate(this));
    /**
     * Receives the activity-level lifecycle events: ON_CREATE, ON_START, ON_RESUME, ON_PAUSE,
     * ON_STOP and ON_DESTROY.
     */
    public final LifecycleTracker lifecycleRegistry = new LifecycleTracker(this);
    public boolean stopped = true;

    /**
     * The page saved under "page" by onSaveInstanceState. onCreate may replace it with a restored
     * page.
     */
    public String startUrl = "https://learning-portal.example/mobile/start";
    public boolean initialLoad = true;
    /**
     * A two-step flag pair. openExternal fills pendingUrl, and onPause sets hasPendingUrl only if
     * pendingUrl is not empty. loadPendingUrl needs both, so a URL stored without an intervening
     * pause is not loaded.
     */
    public String pendingUrl = "";
    public boolean hasPendingUrl;
    /**
     * A single thread, so document saves run one after another. It is shut down in onDestroy.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The page URL captured when a JS dialog opened. resolveJsDialog checks its origin before
     * confirming.
     */
    public String pendingDialogUrl = "";

    public MainActivity() {
        // Состояние вложенных компонентов сохраняется и восстанавливается вместе с активностью.
        savedStateController.registry.registerProvider("android:support:lifecycle", new LifecycleStateSaver(this, 1));
        // Index 0 and index 1 select the configuration-change handler and the new-intent handler
        // in ActivityEventListener.
        configurationListeners.add(new ActivityEventListener(this, 0));
        newIntentListeners.add(new ActivityEventListener(this, 1));
        // The listener runs at once if the tracker already holds an activity, and it is also
        // registered for later context-ready events.
        ContextReadyListener listener = new ContextReadyListener(this, 1);
        ContextTracker tracker = this.contextTracker;
        BaseActivity current = tracker.activity;
        if (current != null) listener.onContextReady(current);
        tracker.listeners.add(listener);
    }

    /**
     * Does nothing until onCreate has created Diagnostics.instance, so errors reported before then
     * are dropped.
     */
    public static void logError(String kind, String route, int httpStatus, int errorCode, String requestId, Exception error) {
        Diagnostics log = Diagnostics.instance;
        if (log != null) log.report(kind, route, httpStatus, errorCode, requestId, error);
    }

    /**
     * Brings the error scroll to the front of the content frame, where it covers the WebView at
     * index 0, and also hides the WebView. The page controller is told about an empty navigation.
     */
    public static void showErrorState(MainActivity activity, String message) {
        activity.errorShown = true;
        activity.toolbar.setVisibility(View.VISIBLE);
        activity.progressBar.setVisibility(View.GONE);
        activity.errorMessage.setText(message);
        activity.errorScroll.setVisibility(View.VISIBLE);
        activity.errorScroll.bringToFront();
        if (activity.webView != null) activity.webView.setVisibility(View.GONE);
        if (activity.pageController != null) activity.pageController.onNavigate("");
    }

    /**
     * Returns true when the load is consumed and false when the WebView should load the URL
     * itself. For example, a user tap on the same-origin path /mobile/unlock with a PIN set shows
     * the login screen and returns true. The special paths are honoured only for user taps.
     */
    public static boolean handleUrlOverride(MainActivity activity, String rawUrl, boolean fromUser) {
        if (FontCompatHelper.isSameOrigin(rawUrl, "https://learning-portal.example")) {
            if (fromUser && activity.pageController != null) {
                String path = Uri.parse(rawUrl).getPath();
                if ("/mobile/device-access".equals(path)) { activity.pageController.showPinSettings(); return true; }
                if ("/mobile/unlock".equals(path)) {
                    PinLoginController controller = activity.pageController;
                    if (controller.credentials.isPinSet()) controller.showLoginScreen();
                    else controller.showMessage("Сначала войдите с логином и паролем. Затем откройте «Разделы» → «Вход по PIN и отпечатку» и подключите это устройство.");
                    return true;
                }
                if ("/mobile/diagnostics".equals(path)) { activity.pageController.showDiagnosticsSettings(); return true; }
            }
            // A same-origin link to a path outside FontCompatHelper.isAllowedAppPath is replaced by
            // FontCompatHelper.getStartUrl(rawUrl) rather than blocked outright.
            if (fromUser && !FontCompatHelper.isAllowedAppPath(rawUrl)) {
                if (activity.webView != null) activity.webView.loadUrl(FontCompatHelper.getStartUrl(rawUrl));
                return true;
            }
            return false;
        }
        // Off-origin loads the page starts itself are blocked (true) unless FontCompatHelper.isJitsiUrl
        // accepts them. Off-origin links the user taps are always consumed and handed to
        // openExternal.
        if (!fromUser) return !FontCompatHelper.isJitsiUrl(rawUrl);
        activity.openExternal(rawUrl);
        return true;
    }

    /**
     * Moves every active fragment at STARTED or above down to CREATED, after first recursing into
     * the child managers of fragments whose delegate has an activity. It returns whether any
     * fragment moved, so dispatchStop repeats it until a full pass changes nothing.
     */
    public static boolean downgradeStartedStates(FragmentActivityHost manager) {
        Iterator iterator = manager.fragmentStore.getActiveFragments().iterator();
        boolean any = false;
        while (iterator.hasNext()) {
            FragmentRecord f = (FragmentRecord) iterator.next();
            if (f == null) continue;
            ActivityDelegate delegate = f.delegate;
            if ((delegate == null ? null : delegate.activity) != null) any |= downgradeStartedStates(f.getChildFragmentManager());
            // Fragments already at CREATED or below are left as they are.
            if (f.lifecycleRegistry.currentState.compareTo(LifecycleState.STARTED) >= 0) {
                LifecycleTracker tracker = f.lifecycleRegistry;
                tracker.enforceMainThread("setCurrentState");
                tracker.moveToState(LifecycleState.CREATED);
                any = true;
            }
        }
        return any;
    }

    /**
     * Builds an ACTION_OPEN_DOCUMENT intent from the page's accept types. Multiple selection is
     * allowed only for MODE_OPEN_MULTIPLE. For example, accept ".PDF, image/png" becomes
     * application/pdf and image/png, and the two are sent as EXTRA_MIME_TYPES.
     */
    public final void openFilePicker() {
        if (fileChooserCallback == null) return;
        WebChromeClient.FileChooserParams params = fileChooserParams;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        String[] labels = params == null ? null : params.getAcceptTypes();
        // A LinkedHashSet drops duplicates such as ".jpg" and ".jpeg" while keeping the page's
        // order.
        Set<String> allowed = new LinkedHashSet<>();
        if (labels != null) for (String label : labels) {
            if (label == null) continue;
            for (String raw : label.split(",")) {
                // Locale.ROOT keeps lowercasing independent of the device language.
                String type = raw.trim().toLowerCase(Locale.ROOT);
                if (".pdf".equals(type)) type = "application/pdf";
                else if (".jpg".equals(type) || ".jpeg".equals(type)) type = "image/jpeg";
                else if (".png".equals(type)) type = "image/png";
                else if (".webp".equals(type)) type = "image/webp";
                else if (".docx".equals(type)) type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                else if (".pptx".equals(type)) type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                else if (".xlsx".equals(type)) type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                // В системный выбор файлов передаются только корректно записанные MIME-типы.
                if (type.matches("[a-z0-9!#$&^_.+-]+/(?:[a-z0-9!#$&^_.+-]+|\\*)")) allowed.add(type);
            }
        }
        // If nothing valid remains, including when the page gave no accept types, this fixed list
        // is offered instead.
        String[] picks = allowed.isEmpty()
                ? new String[]{"image/jpeg", "image/png", "image/webp", "application/pdf", "audio/mpeg",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"}
                : allowed.toArray(new String[0]);
        if (picks.length == 1) intent.setType(picks[0]);
        else intent.putExtra(Intent.EXTRA_MIME_TYPES, picks);
        // If no picker app exists, clearFileChooser hands null to the page so its file input is
        // released.
        try { startActivityForResult(intent, 100); }
        catch (ActivityNotFoundException error) { clearFileChooser(); showToast("На устройстве нет системного приложения выбора файлов."); }
    }

    /**
     * Clears the stored dialog state before acting, so a repeated call finds nothing and each
     * stored JsResult is resolved once.
     */
    public final void resolveJsDialog(boolean accepted) {
        JsResult result = pendingJsResult;
        Dialog dialog = jsDialog;
        String origin = pendingDialogUrl;
        pendingJsResult = null;
        jsDialog = null;
        pendingDialogUrl = "";
        if (dialog != null) dialog.dismiss();
        if (result == null) return;
        // Confirmation also requires a live activity, no visible PIN lock, and both the dialog's
        // page and the current page on the portal origin. Otherwise even an accepted dialog is
        // cancelled.
        boolean safe = !destroyed && !isFinishing() && webView != null
                && (pageController == null || !pageController.lockVisible)
                && FontCompatHelper.isSameOrigin(origin, "https://learning-portal.example")
                && FontCompatHelper.isSameOrigin(webView.getUrl(), "https://learning-portal.example");
        if (accepted && safe) result.confirm(); else result.cancel();
    }

    /**
     * Clears both fields before loading, so a load that triggers another pause does not replay the
     * same URL.
     */
    public final void loadPendingUrl() {
        if (webView == null || !hasPendingUrl || pendingUrl.isEmpty()) return;
        String next = pendingUrl;
        pendingUrl = "";
        hasPendingUrl = false;
        webView.loadUrl(next);
    }

    /**
     * Writes the photo to a new file in the app cache. The camera app reaches it through a content
     * URI whose authority is the package name plus ".capture", with temporary read and write
     * grants.
     */
    public final void openCamera() {
        if (fileChooserCallback == null) return;
        try {
            File folder = new File(getCacheDir(), "captures");
            // If the directory is missing and cannot be created, the IOException goes to the catch
            // below.
            if (!folder.exists() && !folder.mkdirs()) throw new IOException("Capture directory unavailable");
            // Случайное имя файла не содержит пользовательских данных.
            captureFile = new File(folder, UUID.randomUUID().toString().replace("-", "") + ".jpg");
            // Only the file name goes into the URI path, so the provider must resolve names inside
            // the captures folder.
            captureUri = new Uri.Builder().scheme("content").authority(getPackageName() + ".capture").appendPath(captureFile.getName()).build();
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, captureUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // ClipData carries the URI on the intent so the grant flags apply to the EXTRA_OUTPUT
            // target.
            intent.setClipData(ClipData.newRawUri("homework", captureUri));
            startActivityForResult(intent, 101);
        } catch (IOException | ActivityNotFoundException | SecurityException error) {
            // Any capture file already assigned is deleted and the page's callback receives null.
            clearFileChooser();
            showToast("Не удалось открыть камеру. Выберите готовое фото через «Выбрать файлы».");
        }
    }

    /**
     * After the base output, prints this activity's creation, resume and stop flags, then
     * delegates to the fragment host's own dump.
     */
    @Override
    public final void dump(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args) {
        super.dump(prefix, descriptor, writer, args);
        if (args != null && args.length != 0) {
            // Эти режимы обрабатываются системой на поддерживающих их версиях Android.
            switch (args[0]) {
                case "--translation":
                    // For each listed argument, on the API level shown or later only the base dump
                    // runs. On older levels the activity state is printed too.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;
                    break;
                case "--dump-dumpable":
                case "--list-dumpables":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
                    break;
                case "--contentcapture":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return;
                    break;
                case "--autofill":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
                    break;
                default:
                    break;
            }
        }
        writer.print(prefix);
        writer.print("Local FragmentActivity ");
        writer.print(Integer.toHexString(System.identityHashCode(this)));
        writer.println(" State:");
        String inner = prefix + "  ";
        writer.print(inner);
        writer.print("mCreated=");
        writer.print(created);
        writer.print(" mResumed=");
        writer.print(resumed);
        writer.print(" mStopped=");
        writer.print(stopped);
        // The loader section is attempted only once the activity is attached to an application.
        if (getApplication() != null) {
            ModelStore store = getViewModels();
            LoaderArray loaders = ((LoaderRegistry) new ModelProvider(store, LoaderRegistry.FACTORY).get(LoaderRegistry.class)).loaders;
            if (loaders.size > 0) {
                writer.print(inner);
                writer.println("Loaders:");
                if (loaders.size > 0) {
                    if (loaders.values[0] != null) throw new ClassCastException();
                    writer.print(inner);
                    writer.print("  #");
                    writer.print(loaders.keys[0]);
                    writer.print(": ");
                    throw null;
                }
            }
        }
        ((ActivityDelegate) lifecycleHelper.delegate).state.dump(prefix, descriptor, writer, args);
    }

    /**
     * Cancels a chooser session: the page gets null, and any capture file is deleted and its URI
     * grant revoked. Calling it with nothing pending is harmless.
     */
    public final void clearFileChooser() {
        if (fileChooserCallback != null) { fileChooserCallback.onReceiveValue(null); fileChooserCallback = null; }
        fileChooserParams = null;
        if (captureFile != null) captureFile.delete();
        if (captureUri != null) revokeUriPermission(captureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        captureFile = null; captureUri = null;
    }

    /**
     * Converts density-independent pixels to pixels with rounding. At density 2.75, dp(12) is 33
     * and dp(3) is round(8.25), which is 8.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Returns early when no custom view is shown. Otherwise the toolbar goes back to the
     * visibility recorded in toolbarHidden and the keep-screen-on flag is dropped.
     */
    public final void hideCustomView() {
        if (customView == null) return;
        contentFrame.removeView(customView); customView = null;
        if (customViewCallback != null) customViewCallback.onCustomViewHidden(); customViewCallback = null;
        toolbar.setVisibility(toolbarHidden ? View.GONE : View.VISIBLE);
        if (webView != null) webView.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A null value is ignored. A blocked scheme produces a toast and never reaches startActivity.
     */
    public final void openExternal(String value) {
        if (value == null) return;
        Uri uri = Uri.parse(value);
        String urlScheme = uri.getScheme();
        // Only links accepted by FontCompatHelper.getHttpsOrigin, plus mailto and tel, leave the app.
        // tel opens the dialer, not a call.
        if (FontCompatHelper.getHttpsOrigin(value).isEmpty()
                && !"mailto".equalsIgnoreCase(urlScheme) && !"tel".equalsIgnoreCase(urlScheme)
        ) {
            showToast("Эта ссылка заблокирована. Используйте защищённую HTTPS-ссылку.");
            return;
        }
        try {
            // Запоминаем текущую страницу, чтобы вернуть её после возврата из внешнего приложения.
            pendingUrl = FontCompatHelper.resolveRedirectUrl(startUrl);
            // When FontCompatHelper.reviewRedirectUrl returns anything for the current page, nothing is
            // restored on return.
            if (!FontCompatHelper.reviewRedirectUrl(startUrl).isEmpty()) {
                pendingUrl = "";
                hasPendingUrl = false;
            }
            // The BROWSABLE category limits handlers to apps that accept links from a browser.
            String action = "tel".equalsIgnoreCase(urlScheme) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW;
            startActivity(new Intent(action, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException error) {
            // On failure nothing is queued for reload, because the activity never left.
            pendingUrl = "";
            showToast("Установите приложение для открытия этой ссылки или используйте браузер.");
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatched first so the fragment host sees every result before the chooser codes are
        // handled.
        dispatchActivityResult(requestCode, resultCode, data);
        // Request 100: only content URIs are kept and others are dropped silently. An empty
        // selection passes null to the page.
        if (requestCode == 100) {
            ArrayList<Uri> files = new ArrayList<>();
            if (resultCode == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    ClipData clip = data.getClipData();
                    // Принимаются не более 8 файлов за один выбор.
                    for (int i = 0; i < Math.min(8, clip.getItemCount()); i++) {
                        Uri uri = clip.getItemAt(i).getUri();
                        if (uri != null && "content".equals(uri.getScheme())) files.add(uri);
                    }
                    if (clip.getItemCount() > 8) showToast("Выбраны первые 8 файлов. Остальные отправьте отдельно.");
                } else if (data.getData() != null && "content".equals(data.getData().getScheme())) files.add(data.getData());
            }
            Uri[] result = files.isEmpty() ? null : files.toArray(new Uri[0]);
            // The fields are cleared before the callback runs, so anything the page does next
            // starts a fresh session.
            ValueCallback<Uri[]> callback = fileChooserCallback; fileChooserCallback = null; fileChooserParams = null;
            if (callback != null) callback.onReceiveValue(result);
        } else if (requestCode == 101) {
            Uri uri = captureUri;
            // A result counts only if the file exists and is non-empty. The grant is revoked but
            // the file is kept and handed over. Any other outcome deletes it through
            // clearFileChooser.
            if (resultCode == RESULT_OK && captureFile != null && captureFile.isFile() && captureFile.length() > 0) { if (uri != null) revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); captureFile = null; captureUri = null; Uri[] result = new Uri[]{uri}; ValueCallback<Uri[]> callback = fileChooserCallback; fileChooserCallback = null; fileChooserParams = null; if (callback != null) callback.onReceiveValue(result); }
            else clearFileChooser();
        } else if (requestCode == 102) {
            PendingDownload file = pendingDocument; pendingDocument = null;
            // The page's file is written to the picked content URI on the executor, and savingFile
            // is set so exit warns the user.
            if (resultCode == RESULT_OK && data != null && data.getData() != null && file != null && "content".equals(data.getData().getScheme())) { Uri destination = data.getData(); savingFile = true; showToast("Файл сохраняется. Не закрывайте приложение."); executor.execute(new BackgroundTask(this, file, destination, 4)); }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Runs the base creation and moves the fragment host to state 1 before any views are
        // built.
        dispatchCreate(savedInstanceState);
        if (Diagnostics.instance == null) Diagnostics.instance = new Diagnostics(getApplicationContext());
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Api30Helper.applyWindowFlags(getWindow());

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.rgb(245, 248, 250));
        // The insets listener lets the root layout react to system bar and keyboard insets.
        rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsListener());

        toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(12), 0, dp(6), 0);
        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Lingo Campus");
        title.setTextSize(17);
        title.setTextColor(Color.rgb(16, 43, 63));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        TextView subtitle = new TextView(this);
        subtitle.setText("Личный кабинет");
        subtitle.setTextSize(11);
        subtitle.setTextColor(Color.rgb(78, 100, 115));
        subtitle.setSingleLine(true);
        titleBox.setGravity(Gravity.CENTER_VERTICAL);
        titleBox.addView(title);
        titleBox.addView(subtitle);
        // Weight 1 with zero width lets the title fill what the 48dp menu button leaves.
        toolbar.addView(titleBox, new LinearLayout.LayoutParams(0, dp(54), 1));
        Button menu = new Button(this);
        FontCompatHelper.styleButton(menu, false);
        menu.setText("⋮");
        menu.setTextSize(24);
        menu.setContentDescription("Меню приложения");
        toolbar.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
        menu.setOnClickListener(new MenuClickListener(this, menu));
        rootLayout.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        rootLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));

        contentFrame = new FrameLayout(this);
        // Zero height with weight 1 gives the content frame all the height below the toolbar and
        // progress bar.
        rootLayout.addView(contentFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        errorScroll = new ScrollView(this);
        errorScroll.setFillViewport(true);
        errorContainer = new LinearLayout(this);
        errorContainer.setOrientation(LinearLayout.VERTICAL);
        errorContainer.setGravity(Gravity.CENTER);
        errorContainer.setPadding(dp(28), dp(24), dp(28), dp(24));
        errorContainer.setBackgroundColor(Color.rgb(245, 248, 250));
        ImageView errorIcon = FontCompatHelper.createIconView(this, R.drawable.ic_connection);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(72), dp(72));
        iconLp.bottomMargin = dp(22);
        errorContainer.addView(errorIcon, iconLp);
        TextView errorTitle = new TextView(this);
        errorTitle.setText("Связь с учебным центром");
        errorTitle.setTextSize(24);
        errorTitle.setGravity(Gravity.CENTER);
        errorTitle.setTextColor(Color.rgb(23, 46, 64));
        errorTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        errorContainer.addView(errorTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        errorMessage = new TextView(this);
        errorMessage.setTextSize(16);
        errorMessage.setGravity(Gravity.CENTER);
        errorMessage.setTextColor(Color.rgb(82, 103, 122));
        errorMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        errorMessage.setPadding(0, dp(16), 0, dp(20));
        errorContainer.addView(errorMessage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button retry = new Button(this);
        retry.setText("Повторить");
        retry.setOnClickListener(new ButtonClickListener(0, this));
        FontCompatHelper.styleButton(retry, true);
        errorContainer.addView(retry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button openLogin = new Button(this);
        openLogin.setText("Открыть вход");
        openLogin.setOnClickListener(new ButtonClickListener(1, this));
        FontCompatHelper.styleButton(openLogin, false);
        LinearLayout.LayoutParams loginOpenLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loginOpenLp.topMargin = dp(12);
        errorContainer.addView(openLogin, loginOpenLp);
        // The error screen starts hidden until showErrorState reveals it.
        errorScroll.setVisibility(View.GONE);
        errorContainer.addOnLayoutChangeListener(new LayoutChangeListener(this));
        errorScroll.addView(errorContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        contentFrame.addView(errorScroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(rootLayout);
        rootLayout.requestApplyInsets();

        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        // The WebView keeps no view state of its own, so after recreation only the "page" key
        // decides what loads.
        webView.setSaveEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Доступ к file:-адресам закрыт, чтобы веб-страницы не читали файлы приложения.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Compat.applySettings(settings);
        // LOAD_NO_CACHE makes every load go to the network instead of the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Страница подстраивается под реальную ширину экрана без общего уменьшения.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        // Системный размер шрифта учитывается в пределах 100–200 %.
        float systemFont = getResources().getConfiguration().fontScale;
        // For example, font scale 1.3 gives 130, while 0.85 is raised to 100 and 2.5 is capped at
        // 200.
        settings.setTextZoom(Math.max(100, Math.min(200, Math.round(systemFont * 100))));
        settings.setUserAgentString(settings.getUserAgentString() + " LingoCampusAndroid/" + APP_VERSION);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies keep the session, and third-party cookies are refused for this
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        WebView.setWebContentsDebuggingEnabled(false);
        // API 26 and later get ModernWebViewClient.
        webView.setWebViewClient(Build.VERSION.SDK_INT >= 26 ? new ModernWebViewClient(this) : new MainWebViewClient(this));
        webView.setWebChromeClient(new MainWebChromeClient(this));
        webView.setDownloadListener(new DownloadListenerImpl(this));
        // Index 0 places the WebView beneath the error scroll added earlier.
        contentFrame.addView(webView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        getBackDispatcher().addCallback(new BackPressHandler(this), this);
        // Удаляются только снимки камеры с именем из UUID, сделанные больше суток назад.
        File[] oldCaptures = new File(getCacheDir(), "captures").listFiles();
        // The name pattern matches exactly the 32-hex-digit names openCamera creates from a
        // dash-free UUID. The age limit is 86,400,000 ms.
        if (oldCaptures != null) for (File old : oldCaptures) if (
                old.getName().matches("[a-f0-9]{32}\\.jpg")
                && System.currentTimeMillis() - old.lastModified() > 24 * 60 * 60 * 1000L
        ) old.delete();

        // Восстанавливается только допустимая внутренняя страница; служебные страницы
        // заменяются стартовой.
        if (savedInstanceState != null && FontCompatHelper.isAllowedAppPath(savedInstanceState.getString("page"))) {
            startUrl = savedInstanceState.getString("page");
            String restoredPath = Uri.parse(startUrl).getPath();
            if ("/mobile/device-access".equals(restoredPath)
                    || "/mobile/unlock".equals(restoredPath)
                    || "/mobile/diagnostics".equals(restoredPath)
                    || "/app".equals(restoredPath)
            ) {
                startUrl = "https://learning-portal.example/mobile/start";
            }
            // An empty result from resolveRedirectUrl keeps the URL chosen above.
            String restored = FontCompatHelper.resolveRedirectUrl(startUrl);
            if (!restored.isEmpty()) startUrl = restored;
        }

        // pendingSetup set here is the condition onResume checks before relocking after time away.
        PinLoginController controller = new PinLoginController(this, contentFrame, new AppComponents(this));
        pageController = controller;
        controller.pendingSetup = true;
        // With a PIN stored, the login screen is shown and session cookies are kept.
        if (controller.credentials.isPinSet()) {
            controller.showLoginScreen();
            return;
        }
        // Without a PIN, session cookies are cleared first. The controller continues in
        // CookieCallback once removal finishes.
        CookieManager.getInstance().removeSessionCookies(new CookieCallback(0, controller));
    }

    /**
     * The fragment factory gets the first chance to create the view. A null result falls back to
     * the platform inflater.
     */
    @Override public final View onCreateView(String name, Context context, AttributeSet attrs) { DelegateView view = (DelegateView) ((ActivityDelegate) lifecycleHelper.delegate).state.fragmentFactory.onCreateView(null, name, context, attrs); return view == null ? super.onCreateView(name, context, attrs) : view; }

    /**
     * destroyed is set first so showToast goes silent and resolveJsDialog cancels any open dialog.
     * The PIN text, pending permission and chooser are then cleared, the WebView is detached and
     * destroyed, and dispatchDestroy runs last.
     */
    @Override
    public final void onDestroy() { destroyed = true; resolveJsDialog(false); PinLoginController controller = pageController; if (controller != null) { controller.destroyed = true; if (controller.pinInput != null) controller.pinInput.getText().clear(); Dialog dialog = controller.activeDialog; if (dialog != null) dialog.dismiss(); controller.executor.shutdownNow(); } if (permissionRequest != null) { permissionRequest.deny(); permissionRequest = null; } clearFileChooser(); hideCustomView(); executor.shutdownNow(); if (webView != null) { contentFrame.removeView(webView); webView.stopLoading(); webView.destroy(); webView = null; } dispatchDestroy(); }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Context-menu items the activity did not handle are offered to the fragment host.
        if (super.onMenuItemSelected(featureId, item)) return true;
        return featureId == Window.FEATURE_CONTEXT_MENU && ((ActivityDelegate) lifecycleHelper.delegate).state.dispatchContextItemSelected();
    }

    /**
     * Marks a URL recorded by openExternal as ready for the next resume. The cookie flush keeps
     * the session through a process kill.
     */
    @Override
    public final void onPause() { if (!pendingUrl.isEmpty()) hasPendingUrl = true; if (webView != null) webView.onPause(); CookieManager.getInstance().flush(); dispatchPause(); }

    /**
     * State 7 is the fragment host's last step, taken only after the activity has resumed.
     */
    @Override
    public final void onPostResume() { super.onPostResume(); lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_RESUME); FragmentActivityHost manager = ((ActivityDelegate) lifecycleHelper.delegate).state; manager.stateSaved = false; manager.stopped = false; manager.retainedState.stateSaved = false; manager.moveToState(7); }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        dispatchRequestPermissions(requestCode, permissions, grantResults);
        // 201: if the camera is granted the capture starts, and if it is refused the picker opens
        // so the chooser still completes. 202 resolves the page's media request.
        if (requestCode == 201) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) { openCamera(); return; }
            showToast("Камера не разрешена. Можно выбрать уже сделанное фото.");
            openFilePicker();
        } else if (requestCode == 202) resolvePermissionRequest();
    }

    /**
     * For example, a stop at elapsed time 1,000,000 ms and a resume at 1,045,000 ms give away =
     * 45,000, which is at least 30,000 and so relocks. A backgroundSince of 0 means no stop was
     * recorded, so away is 0.
     */
    @Override
    public final void onResume() { dispatchResume(); PinLoginController controller = pageController; if (controller != null) {
        // paused is true only between onStop and the next onResume.
        controller.paused = false;
        if (controller.relockPending && controller.credentials.isPinSet() && !controller.busy) controller.showLoginScreen();
        long away = controller.backgroundSince == 0 ? 0 : SystemClock.elapsedRealtime() - controller.backgroundSince;
        controller.backgroundSince = 0;
        // После долгого отсутствия снова запрашивается локальный вход.
        if (controller.pendingSetup && controller.credentials.isPinSet() && !controller.lockVisible && away >= 30000) {
            // While the controller is busy the form cannot be shown, so the overlay blocks the
            // page instead. The relockPending flag makes the next resume show the form.
            if (controller.busy) { controller.relockPending = true; if (controller.loginView == null) controller.buildContent(); controller.lockVisible = true; controller.loginView.setVisibility(View.VISIBLE); controller.loginView.bringToFront(); controller.components.setLockScreenVisible(true); }
            else controller.showLoginScreen();
        }
        // Each resume asks diagnostics to send its reports.
        Diagnostics log = Diagnostics.instance; if (log != null) log.requestUpload();
    } if (webView != null) { webView.onResume(); PinLoginController current = pageController; if (current == null || !current.lockVisible) loadPendingUrl(); } }

    /**
     * Read back in onCreate, where the value must pass FontCompatHelper.isAllowedAppPath to be
     * used.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) { outState.putString("page", startUrl); super.onSaveInstanceState(outState); }

    /**
     * The first start moves the fragment host to state 4, and every start then ends at state 5
     * after ON_START.
     */
    @Override public final void onStart() { AppComponents components = lifecycleHelper; components.initialize(); ActivityDelegate delegate = (ActivityDelegate) components.delegate; super.onStart(); stopped = false; if (!created) { created = true; FragmentActivityHost manager = delegate.state; manager.stateSaved = false; manager.stopped = false; manager.retainedState.stateSaved = false; manager.moveToState(4); } delegate.state.execPendingActions(true); lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_START); FragmentActivityHost manager = delegate.state; manager.stateSaved = false; manager.stopped = false; manager.retainedState.stateSaved = false; manager.moveToState(5); }

    /**
     * Lets the lifecycle helper set up again when the system reports that state was not saved.
     */
    @Override public final void onStateNotSaved() { lifecycleHelper.initialize(); }

    /**
     * Open JS dialogs are cancelled, the stop time is stored for onResume, and any typed PIN is
     * wiped before the app goes to the background.
     */
    @Override
    public final void onStop() { resolveJsDialog(false); PinLoginController controller = pageController; if (controller != null) { controller.paused = true; controller.backgroundSince = SystemClock.elapsedRealtime(); if (controller.pinInput != null) controller.pinInput.getText().clear(); } dispatchStop(); }

    /**
     * The request is taken and cleared at once, so each request is granted or denied once.
     * Off-origin pages are always denied.
     */
    public final void resolvePermissionRequest() {
        PermissionRequest request = permissionRequest; if (request == null) return; permissionRequest = null;
        if (webView == null || !FontCompatHelper.isSameOrigin(webView.getUrl(), "https://learning-portal.example")) { request.deny(); return; }
        ArrayList<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            // Странице выдаются только ресурсы, на которые у приложения уже есть разрешение Android.
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) granted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) granted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        }
        // For example, video and audio requested with only CAMERA granted yields a grant for video
        // alone. Other resource types are never granted.
        if (granted.isEmpty()) request.deny(); else request.grant(granted.toArray(new String[0]));
    }

    /**
     * Suppressed after onDestroy so late background results do not show toasts.
     */
    public final void showToast(final String text) { if (!destroyed) Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    /**
     * Back steps through WebView history first. The exit dialog appears only when there is no
     * earlier page.
     */
    public final void confirmExit() {
        if (webView != null && webView.canGoBack()) { webView.goBack(); return; }
        new AlertDialog.Builder(this)
                .setTitle("Закрыть Lingo Campus?")
                .setMessage(savingFile
                        ? "Сохранение файла ещё не завершено."
                        : "Несохранённый текст останется только до закрытия страницы.")
                .setNegativeButton("Остаться", null)
                .setPositiveButton("Закрыть", new ExitDialogListener(this, 3)).show();
    }

    /**
     * The lifecycle helper is prepared before the base class dispatches the result.
     */
    public final void dispatchActivityResult(int requestCode, int resultCode, Intent data) { lifecycleHelper.initialize(); super.onActivityResult(requestCode, resultCode, data); }

    public final void dispatchCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_CREATE); FragmentActivityHost manager = ((ActivityDelegate) lifecycleHelper.delegate).state; manager.stateSaved = false; manager.stopped = false; manager.retainedState.stateSaved = false; manager.moveToState(1); }

    public final void dispatchDestroy() { super.onDestroy(); ((ActivityDelegate) lifecycleHelper.delegate).state.dispatchDestroy(); lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_DESTROY); }

    /**
     * The host drops back to state 5 and ON_PAUSE is sent.
     */
    public final void dispatchPause() { super.onPause(); resumed = false; ((ActivityDelegate) lifecycleHelper.delegate).state.moveToState(5); lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE); }

    public final void dispatchRequestPermissions(int requestCode, String[] permissions, int[] grantResults) { lifecycleHelper.initialize(); super.onRequestPermissionsResult(requestCode, permissions, grantResults); }

    /**
     * After the base resume, the host's queued transactions run at once.
     */
    public final void dispatchResume() { AppComponents components = lifecycleHelper; components.initialize(); super.onResume(); resumed = true; ((ActivityDelegate) components.delegate).state.execPendingActions(true); }

    /**
     * Fragments are lowered to CREATED first, then the host is marked stopped with its state saved
     * and moved to 4 before ON_STOP.
     */
    public final void dispatchStop() { super.onStop(); stopped = true; while (downgradeStartedStates(((ActivityDelegate) lifecycleHelper.delegate).state)) { } FragmentActivityHost manager = ((ActivityDelegate) lifecycleHelper.delegate).state; manager.stopped = true; manager.retainedState.stateSaved = true; manager.moveToState(4); lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_STOP); }

    /**
     * Same factory-first lookup as the three-argument overload, but with the parent view passed
     * through.
     */
    @Override public final View onCreateView(View parent, String name, Context context, AttributeSet attrs) { DelegateView view = (DelegateView) ((ActivityDelegate) lifecycleHelper.delegate).state.fragmentFactory.onCreateView(parent, name, context, attrs); return view == null ? super.onCreateView(parent, name, context, attrs) : view; }
}

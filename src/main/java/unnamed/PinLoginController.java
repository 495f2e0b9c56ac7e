/*
 * Runs the app's PIN and biometric lock screen on top of an Android activity. It builds the lock
 * view into the given root layout, shows the dialogs that choose, set and confirm a PIN, and hands
 * slow work to a single-thread executor. UI entry points call setBusy(true) before queuing a task,
 * and results come back through runOnUi or direct calls such as onLoginSuccess and
 * handleSessionError, which clear busy again. The flags lockVisible, busy, paused and
 * relockPending are shared state that entry points such as showLengthDialog and
 * startBiometricLogin check first. The lock view is built lazily by buildContent and reused until
 * onNavigate drops it after a relogin.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.calrafen.app.MainActivity;
import ru.calrafen.app.R;

public final class PinLoginController {
    public ScrollView loginView;
    public EditText pinInput;
    public TextView statusText;
    public TextView pinLabel;
    public Button pinButton;
    public Button biometricButton;
    /**
     * True while the lock view covers the app. showMessage then writes into statusText instead of
     * opening a dialog, and the PIN dialogs refuse to open.
     */
    public boolean lockVisible;
    /**
     * Set while a PIN, biometric or session task is queued. submitPin, startBiometricLogin,
     * showLoginScreen and showPinSettings return early while it is true.
     */
    public boolean busy;
    public boolean pendingSetup;
    /**
     * When set, the next navigation to exactly "/login" clears it and queues a ResetTask on the
     * credential store.
     */
    public boolean resetOnLogin;
    /**
     * Marks that a relock arrived while work was in flight. setBusy(false) posts the relock task
     * while this is set and a PIN exists; showLoginScreen and startRelogin clear it.
     */
    public boolean relockPending;
    /**
     * Set by startRelogin and cleared by onNavigate once navigation reaches the login route.
     */
    public boolean reloginPending;
    /**
     * While true, onLoginSuccess keeps the lock up instead of unlocking, and the dialog and
     * biometric entry points do nothing.
     */
    public boolean paused;
    /**
     * Volatile, so a write from one thread is visible to the others; showMessage and the PIN
     * dialog builders stop once it is set.
     */
    public volatile boolean destroyed;
    public long backgroundSince;
    /**
     * Last dialog opened by the settings, PIN and biometric offers; showLoginScreen dismisses it
     * before raising the lock view. Message dialogs from showMessage are not stored here.
     */
    public AlertDialog activeDialog;
    /**
     * One worker thread, so PIN checks, biometric, session and reset tasks run in the order they
     * were queued and never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final MainActivity activity;
    public final FrameLayout root;
    public final AppComponents components;
    public final CredentialStore credentials;
    public final BiometricPromptHelper biometrics;

    /**
     * Creates the credential store and wires the biometric helper. The prompt launcher gets the
     * activity's fragment state, and the view model obtained for the activity gets a main-thread
     * executor and callbacks bound to the helper.
     */
    public PinLoginController(MainActivity activity, FrameLayout root, AppComponents components) {
        this.activity = activity;
        this.root = root;
        this.components = components;
        this.credentials = new CredentialStore(activity);
        BiometricPromptHelper helper = new BiometricPromptHelper();
        helper.activity = activity;
        AppComponents coordinator = activity.lifecycleHelper;
        FragmentActivityHost manager = ((ActivityDelegate) coordinator.host).state;
        // Register the lifecycle observer before the prompt is wired up.
        LifecycleHolder biometricsObserver = new LifecycleHolder(6);
        CredentialStore dispatcher = manager.lifecycleDispatcher;
        ((CopyOnWriteArrayList) dispatcher.payload).add(new CallbackEntry(biometricsObserver));
        MainThreadExecutor mainThreadExecutor = new MainThreadExecutor(activity);
        PromptCallbacks promptCallbacks = new PromptCallbacks(helper);
        BiometricPromptLauncher prompt = new BiometricPromptLauncher();
        FragmentActivityHost flowManager = ((ActivityDelegate) coordinator.host).state;
        BiometricViewModel model = (BiometricViewModel) new StyledAttributes(activity).get(BiometricViewModel.class);
        prompt.fragmentManager = flowManager;
        model.executor = mainThreadExecutor;
        model.callbacks = promptCallbacks;
        helper.client = prompt;
        biometrics = helper;
    }

    /**
     * The top margin is given in dp.
     */
    public final void addRow(LinearLayout p, View child, int top) { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin=dp(top); p.addView(child,params); }

    /**
     * Drops the stored biometric credential, then reports with a code chosen from the operation:
     * "prepare_save" gives 1002, "save" 1003, "prepare_open" 1004, and any other value, null
     * included, 1005.
     */
    public final void onDeviceAccessError(String operation, Exception error) {
        credentials.clearBiometricCredential();
        Diagnostics reporter = Diagnostics.instance;
        int code = "prepare_save".equals(operation) ? 1002 : "save".equals(operation) ? 1003 : "prepare_open".equals(operation) ? 1004 : 1005;
        if (reporter != null) {
            reporter.report("device_access_error", "/mobile/device-access", 0, code, "", error);
        }
        // The UI task is posted even when no Diagnostics instance exists and reporting was
        // skipped.
        runOnUi(new ControllerTask(this, 7));
    }

    /**
     * Builds the lock view and adds it to root at full size. It assigns pinLabel, pinInput,
     * statusText, pinButton and biometricButton, which other methods use once loginView is
     * non-null. Callers run it only when loginView is null, then set visibility themselves.
     */
    public final void buildContent() {
        loginView=new ScrollView(activity); loginView.setFillViewport(true); loginView.setBackgroundColor(Color.rgb(0xf4,0xf7,0xfa)); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)Compat.configureRootAutofill(loginView);
        final LinearLayout content=new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER_VERTICAL); content.setPadding(dp(24),dp(24),dp(24),dp(24));
        ImageView shield=FontCompatHelper.createIconView(activity,R.drawable.ic_security); LinearLayout.LayoutParams shieldParams=new LinearLayout.LayoutParams(dp(72),dp(72)); shieldParams.bottomMargin=dp(22); content.addView(shield,shieldParams);
        addRow(content,createText("Word Harbor",16,true),0);
        addRow(content,createText("С возвращением",27,true),12);
        TextView description=createText("Войдите без пароля и одноразового кода. Используйте PIN приложения или подключённую биометрию устройства.",15,false); description.setTextColor(Color.rgb(0x52,0x67,0x7a)); description.setLineSpacing(dp(3),1f); addRow(content,description,10);
        // The label uses the PIN length stored at build time; showLoginScreen rewrites it in case
        // the length has changed since.
        pinLabel=createText("PIN приложения · ".concat(FontCompatHelper.getPinLengthLabel(credentials.getPinLength())),14,true);
        addRow(content,pinLabel,24);
        pinInput=createPinField("PIN приложения",credentials.getPinLength());
        // A generated id lets setLabelFor tie the label to the field for accessibility services.
        pinInput.setId(View.generateViewId());
        pinLabel.setLabelFor(pinInput.getId());
        // The keyboard's Done action goes to EditorActionHandler mode 0, bound to this controller.
        addRow(content,pinInput,8); pinInput.setOnEditorActionListener(new EditorActionHandler(0,this));
        // A polite live region makes screen readers announce each new status text without
        // interrupting current speech.
        statusText=createText("",14,false); statusText.setTextColor(Color.rgb(0x9b,0x28,0x28)); statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); addRow(content,statusText,10);
        // The three buttons share ClickHandler and are told apart by the index 0, 1 or 2.
        pinButton=createButton("Войти по PIN",true); pinButton.setOnClickListener(new ClickHandler(this,0)); addRow(content,pinButton,14);
        biometricButton=createButton("Отпечаток / биометрия",false); biometricButton.setOnClickListener(new ClickHandler(this,1)); addRow(content,biometricButton,10);
        Button forgot=createButton("Забыли PIN? Войти заново",false); forgot.setOnClickListener(new ClickHandler(this,2)); addRow(content,forgot,22);
        TextView note=createText("PIN остаётся на устройстве. После 10 неверных попыток быстрый вход отключается. Для входа нужна сеть.",12,false); note.setTextSize(13); note.setTextColor(Color.rgb(0x52,0x67,0x7a)); note.setLineSpacing(dp(2),1f); addRow(content,note,18);
        // The layout change listener receives the content column, so it runs on every relayout of
        // the scroll view.
        loginView.addOnLayoutChangeListener(new CenteredPaddingListener(this,content)); loginView.addView(content,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); root.addView(loginView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Only a change to not-busy can post the relock task, and only when relockPending is set and a
     * PIN exists. Posting through the decor view runs it after the current UI work has finished.
     */
    public final void setBusy(boolean busy) {
        this.busy = busy;
        if (!busy && relockPending && credentials.isPinSet()) {
            activity.getWindow().getDecorView().post(new ControllerTask(this, 4));
        }
        // The controls exist only after buildContent, so before that only the flag changes.
        if (pinButton != null) {
            boolean enabled=!busy; pinButton.setEnabled(enabled); biometricButton.setEnabled(enabled); pinInput.setEnabled(enabled); pinButton.setText(busy?"Проверяем…":"Войти по PIN");
        }
    }

    public final Button createButton(String textValue, boolean primary) {
        Button button = new Button(activity);
        button.setText(textValue);
        FontCompatHelper.styleButton(button, primary);
        return button;
    }

    /**
     * First step of setting a PIN, choosing 4 or 6 digits. The positive button gets no listener
     * here; the show listener receives the group, both options, replacing and the callback, and
     * handles the choice once the dialog is up.
     */
    public final void showLengthDialog(boolean replacing, PinCallback callback) {
        if (destroyed || paused || relockPending || lockVisible) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(8), dp(24), dp(12));
        TextView hint = createText("Сначала выберите длину. На следующем шаге введите и повторите новый PIN. Он используется только на этом устройстве.", 14, false);
        hint.setLineSpacing(dp(3), 1f);
        addRow(content, hint, 0);
        RadioGroup group = new RadioGroup(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        // With saving disabled on the group and each option, a recreated activity does not restore
        // the selection.
        group.setSaveEnabled(false);
        RadioButton fourDigits = new RadioButton(activity);
        RadioButton sixDigits = new RadioButton(activity);
        fourDigits.setId(View.generateViewId());
        sixDigits.setId(View.generateViewId());
        fourDigits.setText("4 цифры\nБыстрее вводить");
        sixDigits.setText("6 цифр\nБольше возможных комбинаций");
        RadioButton[] options = {fourDigits, sixDigits};
        for (int index = 0; index < 2; index++) {
            RadioButton option = options[index];
            option.setMinHeight(dp(72));
            option.setTextSize(16f);
            option.setTextColor(Color.rgb(24, 52, 70));
            option.setPadding(dp(10), dp(12), dp(10), dp(12));
            option.setButtonTintList(ColorStateList.valueOf(Color.rgb(23, 92, 131)));
            option.setBackground(FontCompatHelper.createRoundedDrawable(option, Color.rgb(244, 248, 251), Color.rgb(205, 220, 230), 12));
            option.setSaveEnabled(false);
            // Touches are dropped while another window covers this one.
            option.setFilterTouchesWhenObscured(true);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(10);
            group.addView(option, params);
        }
        addRow(content, group, 12);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(replacing ? "Длина нового PIN" : "Длина PIN приложения")
                .setView(wrapInScroll(content)).setPositiveButton("Далее", null)
                .setNegativeButton("Отмена", null).create();
        activeDialog = dialog;
        // The check listener gets the dialog and both options, so it can respond to each change of
        // selection.
        group.setOnCheckedChangeListener(new PinLengthCheckListener(dialog, fourDigits, sixDigits));
        dialog.setOnShowListener(new PinLengthShowListener(this, dialog, group, fourDigits, sixDigits, replacing, callback));
        showSecureDialog(dialog);
    }

    /**
     * Raises the lock view in a waiting state with the PIN field and both buttons hidden, then
     * wipes WebView storage and cookies. The cookie callback continues the flow once removal has
     * finished, and reloginPending stays set until onNavigate sees the login route.
     */
    public final void startRelogin() {
        // Any open biometric prompt is cancelled before the relogin starts.
        biometrics.cancelAuthentication();
        relockPending = false;
        reloginPending = true;
        if (loginView == null) buildContent();
        lockVisible = true;
        loginView.setVisibility(View.VISIBLE); loginView.bringToFront();
        pinInput.setVisibility(View.GONE); pinButton.setVisibility(View.GONE);
        biometricButton.setVisibility(View.GONE); statusText.setText("Открываем безопасный вход…");
        components.setLockScreenVisible(true);
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(new CookieCallback(1,this));
    }

    /**
     * If the app was paused or a relock came in while the request ran, the success is not applied.
     * The lock screen stays visible, relockPending is set again and setBusy posts the relock task.
     */
    public final void onLoginSuccess(JSONObject response) {
        // Unlocks only when neither paused nor a relock is pending. setBusy(false) runs while
        // relockPending is false, so it posts no relock here.
        if (!paused && !relockPending) {
            setBusy(false);
            lockVisible = false;
            if (loginView != null) loginView.setVisibility(View.GONE);
            components.setLockScreenVisible(false);
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(root.getWindowToken(), 0);
            // A missing or non-boolean "resume" value gives false.
            components.onUnlocked(response.optBoolean("resume", false));
            return;
        }
        lockVisible = true;
        // relockPending must be set before setBusy(false), because setBusy reads it to decide
        // whether to post the relock.
        relockPending = true;
        if (loginView == null) buildContent();
        setBusy(false);
        loginView.setVisibility(View.VISIBLE);
        loginView.bringToFront();
        components.setLockScreenVisible(true);
    }

    /**
     * Converts dp to pixels with the screen density, rounded to the nearest pixel: 24 dp at
     * density 2.75 gives 66 px.
     */
    public final int dp(int value) { return Math.round(value*activity.getResources().getDisplayMetrics().density); }

    /**
     * Turns on biometrics from settings. An unavailability reason is shown instead of starting
     * work; otherwise session task mode 3 runs on the executor with the PIN while busy holds the
     * other entry points back.
     */
    public final void enableBiometrics(String pin) {
        if (paused || relockPending) return;
        if (!biometrics.getAvailabilityMessage().isEmpty()) { showMessage(biometrics.getAvailabilityMessage()); return; }
        setBusy(true);
        executor.execute(new SessionTask(this, pin, 3));
    }

    /**
     * Only ApiException carries a status and request id; any other exception reports status 0 with
     * an empty id and takes the non-401 branch. A 401 clears all stored credentials before its UI
     * task, and other statuses go to StatusTask. Both UI steps go through runOnUi.
     */
    public final void handleSessionError(Exception error) {
        boolean apiError = error instanceof ApiException;
        int status = apiError ? ((ApiException) error).statusCode : 0;
        String requestId = apiError ? ((ApiException) error).requestId : "";
        Diagnostics reporter = Diagnostics.instance;
        if (reporter != null) reporter.report("device_access_error", "/api/mobile/access/login", status, 0, requestId, error);
        if (status == 401) { credentials.clearCredentials(); runOnUi(new ControllerTask(this, 8)); return; }
        runOnUi(new StatusTask(this, status, 1));
    }

    public final void showMessage(String text) {
        if (destroyed) return;
        // On the lock screen the text replaces the status line; before buildContent has run, it
        // falls back to a dialog.
        if (lockVisible && statusText != null) { statusText.setText(text); return; }
        new AlertDialog.Builder(activity).setTitle("Word Harbor").setMessage(text).setPositiveButton("Понятно",null).show();
    }

    /**
     * Called with the PIN that was just saved. If biometrics are unavailable, the reason is
     * appended to the PIN-saved notice; otherwise the confirm button passes the PIN to
     * DialogClickHandler mode 0.
     */
    public final void offerBiometrics(String pin) {
        if (paused || relockPending) return;
        if (!biometrics.getAvailabilityMessage().isEmpty()) {
            showMessage("PIN подключён. Он будет запрошен при следующем запуске и после 30 секунд в фоне. ".concat(biometrics.getAvailabilityMessage()));
            return;
        }
        activeDialog = new AlertDialog.Builder(activity).setTitle("PIN сохранён")
                .setMessage("Подключить отпечаток или другую защищённую биометрию устройства? PIN останется запасным способом входа.")
                .setNegativeButton("Только PIN", null)
                .setPositiveButton("Подключить", new DialogClickHandler(this, pin, 0)).show();
    }

    public final void onNavigate(String path) {
        // The empty path counts as login here, but only for the relogin branch.
        boolean login = "/login".equals(path) || "".equals(path);
        // Removing and nulling loginView makes the next buildContent create fresh views instead of
        // reusing the waiting-state screen.
        if (reloginPending && login) { reloginPending = false; lockVisible = false; if (loginView != null){root.removeView(loginView);loginView=null;} components.setLockScreenVisible(false); }
        // Only the exact "/login" path triggers the reset; the empty path does not.
        if (resetOnLogin && "/login".equals(path)) { resetOnLogin=false; executor.execute(new ResetTask(4,credentials)); }
        // Keeps the lock above any views added to root since it was shown.
        if (lockVisible && loginView != null) loginView.bringToFront();
    }

    /**
     * The length filter stops input at the PIN length.
     */
    public final EditText createPinField(String description, int length) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        // The key listener accepts only the digits 0 to 9, and the input type asks for a numeric
        // keyboard that masks what is typed.
        field.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        String lengthLabel = FontCompatHelper.getPinLengthLabel(length);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        field.setHint(lengthLabel);
        field.setTextSize(24f);
        field.setGravity(Gravity.CENTER);
        field.setMinHeight(dp(60));
        field.setPadding(dp(16), dp(14), dp(16), dp(14));
        field.setLetterSpacing(0.18f);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. Disabled comes first, then
        // focused, and the empty set, which matches every state, must come last.
        background.addState(new int[]{-android.R.attr.state_enabled},
                FontCompatHelper.createRoundedDrawable(field, Color.rgb(238, 243, 247), Color.rgb(205, 220, 230), 14));
        background.addState(new int[]{android.R.attr.state_focused}, FontCompatHelper.createRoundedDrawable(field, Color.WHITE, Color.rgb(23, 92, 131), 14));
        background.addState(new int[0], FontCompatHelper.createRoundedDrawable(field, Color.WHITE, Color.rgb(190, 210, 224), 14));
        field.setBackground(background);
        // Saving is disabled so the typed PIN is not written into saved instance state.
        field.setSaveEnabled(false);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Compat.configureFieldAutofill(field);
        field.setContentDescription(description);
        field.setFilterTouchesWhenObscured(true);
        return field;
    }

    /**
     * Dialog content goes inside a scroll view so it stays reachable when the keyboard shrinks the
     * window. WRAP_CONTENT height without fill lets the content keep its natural size.
     */
    public final ScrollView wrapInScroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /**
     * Returns silently when no Diagnostics instance exists. The checkbox starts from the current
     * setting; Save hands the reporter and checkbox to DialogClickHandler mode 1, and Cancel
     * changes nothing.
     */
    public final void showDiagnosticsSettings() {
        Diagnostics reporter = Diagnostics.instance;
        if (reporter == null) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(12), dp(24), dp(12));
        CheckBox autoSend = new CheckBox(activity);
        autoSend.setText("Автоматически отправлять технические отчёты");
        autoSend.setChecked(reporter.isEnabled());
        addRow(content, autoSend, 0);
        addRow(content, createText("Тип ошибки, стек без текста сообщений, модель устройства и версии приложения, Android и WebView. Без паролей, PIN, токенов, переписки и биометрии.\n\nБез сети: до 40 событий, не более 14 дней. Отключение удаляет очередь.", 14, false), 14);
        activeDialog = new AlertDialog.Builder(activity)
                .setTitle("Техническая диагностика")
                .setView(wrapInScroll(content)).setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", new DialogClickHandler(reporter, autoSend, 1)).show();
    }

    public final void showLoginScreen() {
        // Nothing happens while busy, so a running check is never reset mid-flight.
        if (destroyed || paused || !credentials.isPinSet() || busy) return;
        Dialog dialog = activeDialog;
        // The reference stays in activeDialog after dismissal.
        if (dialog != null) dialog.dismiss();
        relockPending = false;
        if (loginView == null) buildContent();
        lockVisible = true; busy = false;
        pinInput.setText(""); statusText.setText("");
        int length = credentials.getPinLength();
        String lengthLabel = FontCompatHelper.getPinLengthLabel(length);
        // The filter and hint are reapplied because the PIN length may have changed since build.
        // After a switch from 4 to 6 digits, the old filter would still cut input at 4.
        pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)}); pinInput.setHint(lengthLabel);
        pinLabel.setText("PIN приложения · ".concat(FontCompatHelper.getPinLengthLabel(credentials.getPinLength())));
        pinInput.setVisibility(View.VISIBLE); pinButton.setVisibility(View.VISIBLE); pinButton.setEnabled(true); pinButton.setText("Войти по PIN"); biometricButton.setEnabled(true);
        // The biometric button and the automatic prompt both require a stored biometric credential
        // and an empty availability message.
        biometricButton.setVisibility(credentials.hasBiometricCredential()&&biometrics.getAvailabilityMessage().isEmpty()?View.VISIBLE:View.GONE);
        loginView.setVisibility(View.VISIBLE); loginView.bringToFront(); components.setLockScreenVisible(true);
        if (credentials.hasBiometricCredential()&&biometrics.getAvailabilityMessage().isEmpty()) startBiometricLogin();
    }

    /**
     * FLAG_SECURE is added before show(), which keeps the dialog out of screenshots and screen
     * recordings. The width is set after show() to min(480 dp, screen width − 32 dp): 1080 px at
     * density 3 gives min(1440, 984) = 984 px.
     */
    public final void showSecureDialog(AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        if (dialog.getWindow() != null) {
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            dialog.getWindow().setLayout(Math.min(dp(480), screenWidth - dp(32)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * While locked, the message lands in statusText. Without a PIN, it sets busy and queues
     * controller task 10 instead of showing the list.
     */
    public final void showPinSettings() {
        if (lockVisible) { showMessage("Сначала разблокируйте приложение."); return; }
        if (busy) return;
        if (!credentials.isPinSet()) {
            setBusy(true);
            executor.execute(new ControllerTask(this, 10));
            return;
        }
        // ItemClickHandler mode 1 gets the item index: 0 changes the PIN, 1 toggles biometrics
        // with a label that depends on the stored credential, and 2 turns quick login off.
        activeDialog = new AlertDialog.Builder(activity)
                .setTitle("Вход по PIN и отпечатку")
                .setItems(new String[]{"Изменить PIN · ".concat(FontCompatHelper.getPinLengthLabel(credentials.getPinLength())),
                        credentials.hasBiometricCredential() ? "Выключить биометрию" : "Подключить отпечаток / биометрию",
                        "Отключить быстрый вход"},
                        new ItemClickHandler(this, 1)).setNegativeButton("Закрыть", null).show();
    }

    public final TextView createText(String text, int size, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        // The int size is widened to float and read as sp.
        view.setTextSize(size);
        view.setTextColor(Color.rgb(24, 52, 70));
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Each action is wrapped in PayloadTask mode 4 before posting. runOnUiThread runs it at once
     * when already on the UI thread and queues it otherwise.
     */
    public final void runOnUi(Runnable action) { activity.runOnUiThread(new PayloadTask(this, action, 4)); }

    public final void startBiometricLogin() {
        // Requires a stored biometric credential and no running task; busy is set before queuing,
        // so a second call returns early.
        if (paused || busy || !credentials.hasBiometricCredential()) return;
        setBusy(true); executor.execute(new ControllerTask(this, 3));
    }

    public final void submitPin() {
        if (busy || !credentials.isPinSet()) return;
        // The field is emptied right after reading, so the PIN does not stay on screen while it is
        // checked.
        char[] characters = pinInput.getText().toString().toCharArray();
        pinInput.setText("");
        // Digits and length must both match; with a 6-digit PIN, "1234" fails and its array is
        // overwritten with '\0' before the message.
        if (!FontCompatHelper.isDigitsOfLength(characters, credentials.getPinLength())) {
            Arrays.fill(characters, '\0');
            showMessage("Введите ровно " + FontCompatHelper.getPinLengthLabel(credentials.getPinLength()) + ".");
            return;
        }
        // On success the char array itself goes to PayloadTask mode 3 and is not wiped here.
        setBusy(true); statusText.setText(""); executor.execute(new PayloadTask(this, characters, 3));
    }

    /**
     * Asks for the current PIN before settings change, under the same guards as the other PIN
     * dialogs. Continue has no listener of its own; the show listener gets the field, length,
     * label and callback.
     */
    public final void confirmCurrentPin(PinCallback callback) {
        if (destroyed || paused || relockPending || lockVisible) return;
        int length = credentials.getPinLength();
        String lengthLabel = FontCompatHelper.getPinLengthLabel(length);
        EditText field = createPinField("Текущий PIN · ".concat(lengthLabel), length);
        field.setId(View.generateViewId());
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(12), dp(24), dp(12));
        TextView hint = createText("Для защиты настроек введите действующий PIN приложения. Его длина: " + lengthLabel + ".", 14, false);
        hint.setLineSpacing(dp(3), 1f);
        addRow(content, hint, 0);
        View label = createText("Текущий PIN · ".concat(lengthLabel), 14, true);
        label.setLabelFor(field.getId());
        addRow(content, label, 16);
        addRow(content, field, 6);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Подтвердите текущий PIN")
                .setView(wrapInScroll(content))
                .setPositiveButton("Продолжить", null)
                .setNegativeButton("Отмена", null).create();
        activeDialog = dialog;
        dialog.setOnShowListener(new PinConfirmShowListener(this, dialog, field, length, lengthLabel, callback));
        // Done on the keyboard goes to EditorActionHandler mode 1 with the dialog.
        field.setOnEditorActionListener(new EditorActionHandler(1, dialog));
        // The dismiss listener receives the field, so it runs however the dialog closes.
        dialog.setOnDismissListener(new PinFieldDismissListener(field));
        showSecureDialog(dialog);
    }

    /**
     * The step after showLengthDialog: the new PIN is entered and repeated under the same guards.
     * The callback gets it as a char array.
     */
    public final void showNewPinDialog(int length, boolean replacing, PinCallback callback) {
        if (destroyed || paused || relockPending || lockVisible) return;
        String lengthLabel = FontCompatHelper.getPinLengthLabel(length);
        EditText field = createPinField("Новый PIN · ".concat(lengthLabel), length);
        EditText repeat = createPinField("Повторите PIN · ".concat(lengthLabel), length);
        field.setId(View.generateViewId());
        repeat.setId(View.generateViewId());
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(12), dp(24), dp(12));
        TextView hint = createText("Введите новый PIN и повторите его. Не используйте одинаковые цифры или цифры подряд.", 14, false);
        hint.setLineSpacing(dp(3), 1f);
        addRow(content, hint, 0);
        View label = createText("Новый PIN · ".concat(lengthLabel), 14, true);
        label.setLabelFor(field.getId());
        addRow(content, label, 16);
        addRow(content, field, 6);
        View repeatLabel = createText("Повторите PIN", 14, true);
        repeatLabel.setLabelFor(repeat.getId());
        addRow(content, repeatLabel, 12);
        addRow(content, repeat, 6);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(replacing ? "Новый PIN" : "PIN приложения")
                .setView(wrapInScroll(content))
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null).create();
        activeDialog = dialog;
        dialog.setOnShowListener(new PinConfirmShowListener(this, dialog, field, repeat, length, lengthLabel, callback));
        // Only the repeat field routes Done to the dialog; the first field has no editor listener.
        repeat.setOnEditorActionListener(new EditorActionHandler(1, dialog));
        // The dismiss listener receives both fields.
        dialog.setOnDismissListener(new PinFieldDismissListener(field, repeat));
        showSecureDialog(dialog);
    }
}

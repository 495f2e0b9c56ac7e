/*
 * Runs a strong-biometric prompt for a cipher and reports each refusal, launch failure or
 * cancellation to one pending callback as a PIN-fallback message. authenticate checks availability
 * and host state, stores the callback and cipher, then launches through client;
 * cancelAuthentication clears that state and cancels the prompt fragment. dispatchNestedScroll
 * reads the same Object fields as a scroll view, a reusable int pair and two parents, with
 * cancelled as its enable flag.
 */
package unnamed;

import android.hardware.biometrics.BiometricManager;
import android.util.Log;
import android.view.ViewParent;

import androidx.core.widget.NestedScrollView;

import javax.crypto.Cipher;

import ru.calrafen.app.MainActivity;

public final class BiometricPromptHelper {
    public Object activity;
    public Object callback;
    public Object cipher;
    public Object client;
    /**
     * Set by a failed launch or a real cancellation; nothing in this class clears it, so once true
     * every later authenticate call is refused.
     */
    public boolean cancelled;

    public void authenticate(
            final Cipher cipher, final boolean forEnrollment, final BiometricCallback callback) {
        final String availabilityMessage = getAvailabilityMessage();
        BiometricCallback activeCallback = (BiometricCallback) this.callback;
        // Refuses when a prompt is already pending, after a cancellation, when biometrics are
        // unavailable, or once the host state is saved and fragment transactions would fail; the
        // refusal goes to the new callback, not the pending one.
        if (activeCallback != null
                || this.cancelled
                || !availabilityMessage.isEmpty()
                || ((ActivityDelegate) ((MainActivity) this.activity).lifecycleHelper.host)
                        .state.isStateSaved()) {
            // An empty availability message means biometrics are ready, so a refusal for another
            // reason gets the generic PIN message.
            callback.onError(availabilityMessage.isEmpty()
                    ? "Биометрия недоступна. Используйте PIN."
                    : availabilityMessage);
            return;
        }

        // Stored before launching so a second request is refused and cancelAuthentication can find
        // the callback to notify.
        this.callback = callback;
        this.cipher = cipher;
        try {
            final PromptInfo builder = new PromptInfo();
            builder.title = null;
            builder.subtitle = null;
            builder.negativeButtonText = null;
            builder.allowedAuthenticators = 0;
            builder.title = forEnrollment ? "Подключить биометрию" : "Вход в Sample App";
            builder.subtitle = "Подтвердите биометрию устройства";
            builder.allowedAuthenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG;
            builder.negativeButtonText = forEnrollment ? "Не сейчас" : "Использовать PIN";
            final PromptInfo promptInfo = builder.build();
            ((BiometricPromptLauncher) client).authenticate(promptInfo, new ActionModeWrapper(cipher));
        } catch (final RuntimeException launchFailure) {
            // Captured before clearing so it can still be notified in the finally block, after
            // reporting and cancellation are attempted.
            final BiometricCallback failedCallback = (BiometricCallback) this.callback;
            this.callback = null;
            this.cipher = null;
            cancelled = true;
            try {
                final Diagnostics reporter = Diagnostics.instance;
                if (reporter != null) {
                    reporter.report("device_access_error", "/mobile/device-access", 0, 1001, "", launchFailure);
                }
            } catch (final RuntimeException ignored) {
                // Reporting is best-effort.
            }
            try {
                final FragmentActivityHost fragmentManager = ((BiometricPromptLauncher) client).fragmentManager;
                if (fragmentManager == null) {
                    Log.e("BiometricPromptCompat",
                            "Unable to start authentication. Client fragment manager was null.");
                } else {
                    final BiometricFragment fragment = (BiometricFragment)
                            fragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment");
                    if (fragment == null) {
                        Log.e("BiometricPromptCompat",
                                "Unable to cancel authentication. BiometricFragment not found.");
                    } else {
                        // Tears down any prompt fragment the failed launch may have added.
                        fragment.cancelAuthentication(3);
                    }
                }
            } catch (final RuntimeException ignored) {
                // Cancellation is best-effort; the PIN fallback is still offered.
            } finally {
                if (failedCallback != null) {
                    // Runs even if cancellation threw, so the caller always learns it must fall
                    // back to PIN.
                    failedCallback.onError("Биометрия недоступна. Используйте PIN.");
                }
            }
        }
    }

    public void cancelAuthentication() {
        // Reading and clearing in one step means a second call finds no callback and returns
        // without notifying twice.
        final BiometricCallback currentCallback = (BiometricCallback) callback;
        callback = null;
        cipher = null;
        if (currentCallback == null) {
            return;
        }
        cancelled = true;
        try {
            final FragmentActivityHost fragmentManager = ((BiometricPromptLauncher) client).fragmentManager;
            if (fragmentManager == null) {
                Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.");
            } else {
                final BiometricFragment fragment = (BiometricFragment)
                        fragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment");
                if (fragment == null) {
                    Log.e("BiometricPromptCompat", "Unable to cancel authentication. BiometricFragment not found.");
                } else {
                    fragment.cancelAuthentication(3);
                }
            }
        } catch (final RuntimeException ignored) {
            // Cancellation is best-effort.
        } finally {
            // Always sent, with an empty message unlike the failure paths, even when fragment
            // lookup threw.
            currentCallback.onError("");
        }
    }

    /**
     * Returns an empty string when strong biometrics can be used, otherwise a user-facing reason;
     * a finishing or destroyed activity or a RuntimeException from the check gives the generic PIN
     * message.
     */
    public String getAvailabilityMessage() {
        final MainActivity activity = (MainActivity) this.activity;
        try {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return "Биометрия недоступна. Используйте PIN.";
            }
            final AppComponents components = new AppComponents(activity);
            final int result = new StyledAttributes(components).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            if (result == BiometricManager.BIOMETRIC_SUCCESS) {
                return "";
            } else if (result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                return "Добавьте отпечаток или защищённую биометрию в настройках Android. PIN уже работает.";
            } else if (result == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                return "На устройстве нет совместимой защищённой биометрии. Используйте PIN.";
            } else if (result == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED) {
                return "Для биометрии требуется обновление безопасности Android. Пока используйте PIN.";
            } else {
                return "Сканер биометрии временно недоступен. Повторите позже или используйте PIN.";
            }
        } catch (final RuntimeException ignored) {
            return "Биометрия недоступна. Используйте PIN.";
        }
    }

    /**
     * Forwards a nested scroll from the view held in callback to the parent for the touch (type 0)
     * or non-touch (type 1) stream, returning true only when a nonzero delta was dispatched.
     */
    public boolean dispatchNestedScroll(
            final int dxConsumed,
            final int dyConsumed,
            final int dxUnconsumed,
            final int dyUnconsumed,
            final int[] offsetInWindow,
            final int type,
            final int[] consumed) {
        final NestedScrollView scrollView = (NestedScrollView) callback;
        if (!cancelled) {
            return false;
        }
        final ViewParent parent = getParentForType(type);
        if (parent == null) {
            return false;
        }
        if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
            int startX = 0;
            int startY = 0;
            if (offsetInWindow != null) {
                scrollView.getLocationInWindow(offsetInWindow);
                startX = offsetInWindow[0];
                startY = offsetInWindow[1];
            }
            int[] resultConsumed = consumed;
            if (resultConsumed == null) {
                // With no consumed array from the caller, a two-element scratch array is created
                // once, kept in cipher and zeroed for each reuse.
                if (cipher == null) {
                    cipher = new int[2];
                }
                resultConsumed = (int[]) cipher;
                resultConsumed[0] = 0;
                resultConsumed[1] = 0;
            }
            if (parent instanceof NestedScrollingParent3) {
                ((NestedScrollingParent3) parent).onNestedScroll(
                        scrollView,
                        dxConsumed,
                        dyConsumed,
                        dxUnconsumed,
                        dyUnconsumed,
                        type,
                        resultConsumed);
            } else {
                // Older parents cannot report consumption, so all unconsumed distance counts as
                // consumed: dyUnconsumed 30 turns (0, 0) into (0, 30).
                resultConsumed[0] += dxUnconsumed;
                resultConsumed[1] += dyUnconsumed;
                if (parent instanceof NestedScrollingParent2) {
                    ((NestedScrollingParent2) parent).onNestedScroll(
                            scrollView, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
                } else if (type == 0) {
                    // The legacy ViewParent method covers touch scrolls only, so non-touch scrolls
                    // reach no older parent.
                    try {
                        parent.onNestedScroll(
                                scrollView, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                    } catch (AbstractMethodError methodError) {
                        Log.e(
                                "ViewParentCompat",
                                "ViewParent "
                                        + parent
                                        + " does not implement interface method onNestedScroll",
                                methodError);
                    }
                }
            }
            // offsetInWindow ends as how far the view moved during dispatch: a location of (0,
            // 200) before and (0, 150) after gives (0, -50).
            if (offsetInWindow != null) {
                scrollView.getLocationInWindow(offsetInWindow);
                offsetInWindow[0] -= startX;
                offsetInWindow[1] -= startY;
            }
            return true;
        } else if (offsetInWindow != null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
        }
        return false;
    }

    /**
     * Type 0 maps to the parent kept in activity and type 1 to the one in client; other types get
     * null, so dispatch returns false.
     */
    public ViewParent getParentForType(final int type) {
        switch (type) {
            case 0:
                return (ViewParent) activity;
            case 1:
                return (ViewParent) client;
            default:
                return null;
        }
    }
}

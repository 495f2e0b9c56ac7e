package unnamed;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.Window;
import java.util.List;

public final class Api30Helper {
    /** The app pads its root by the insets itself (WindowInsetsListener). */
    public static void applyWindowFlags(Window window) { window.setDecorFitsSystemWindows(false); }

    /** Every use of the key needs a fresh strong biometric. */
    public static void configureUserAuth(KeyGenParameterSpec.Builder spec) { spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG); }

    public static List<ApplicationExitInfo> getExitReasons(ActivityManager manager) { return manager.getHistoricalProcessExitReasons(null, 0, 0); }
}

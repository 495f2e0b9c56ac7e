package unnamed;

import android.view.View;
import android.webkit.WebSettings;

/** API 26 calls. */
public final class Compat {
    public static void applySettings(WebSettings settings) { settings.setSafeBrowsingEnabled(true); }

    /** The PIN screen is kept out of autofill. */
    public static void configureRootAutofill(View view) { view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); }

    public static void configureFieldAutofill(View field) { field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); }
}

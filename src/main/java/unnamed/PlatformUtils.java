/*
 * Static wrappers around two platform calls: whether the app's notifications are enabled, and the
 * ICU decimal format symbols for a locale.
 */
package unnamed;

import android.app.NotificationManager;
import android.icu.text.DecimalFormatSymbols;

import java.util.Locale;

public abstract class PlatformUtils {
    public static boolean isNotificationEnabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }

    public static DecimalFormatSymbols getDecimalSymbols(Locale locale) {
        return DecimalFormatSymbols.getInstance(locale);
    }
}
